/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package com.evtato.updater.core.remote.p2.version;

public class VersionFormatException extends Exception {
	private static final long serialVersionUID = -867104101610941043L;

	public VersionFormatException(String formatString) {
		super(formatString);
	}
}
