/*
 * Abstract version made of major, minor, micro and qualifier parts. Subclasses supply these parts,
 * the string forms written into a buffer (with or without the qualifier) and the comparable
 * vector.
 */
package com.evtato.updater.core.remote.p2.version;

public abstract class BasicVersion extends Version {

	private static final long serialVersionUID = -2983093417537485027L;

	public abstract int getMajor();

	public abstract int getMinor();

	public abstract int getMicro();

	public abstract String getQualifier();

	public abstract void originalToString(StringBuffer result, boolean addQualifier);

	public abstract void rawToString(StringBuffer result, boolean addQualifier);

	abstract Comparable<?>[] getVector();
}
