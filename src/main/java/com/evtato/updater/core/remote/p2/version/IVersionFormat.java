package com.evtato.updater.core.remote.p2.version;

public interface IVersionFormat {

	/**
	 * Écrit la représentation du format dans le buffer indiqué
	 */
	public void toString(StringBuffer string);

	/**
	 * Analyse la version en fonction de l'implémentation.
	 */
	public Version parse(String version);

	/**
	 * Strings substituted for the maximum and minimum bounds when formatting.
	 */
	public static final String DEFAULT_MAX_STRING_TRANSLATION = "zzz";//$NON-NLS-1$
	public static final String DEFAULT_MIN_STRING_TRANSLATION = "-";//$NON-NLS-1$

}
