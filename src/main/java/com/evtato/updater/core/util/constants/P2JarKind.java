/*
 * Names the two jar files of a p2 repository, with each constant carrying its file name.
 */
package com.evtato.updater.core.util.constants;

public enum P2JarKind {
	
	CONTENTS_JAR("contents.jar"), ARTIFACTS_JAR("artifacts.jar")
	;

	private String file;
	
	private P2JarKind(String file) {
		this.file = file;
	}
	
	public String getFile() {
		return file;
	}
}
