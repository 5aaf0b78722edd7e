package com.evtato.updater.core.local.xstream;

/**
 * The id and version attributes of a feature.xml, read by FeatureDeserializer.
 */
public class Feature {

	/**
	 * There are no setters, so only the reading code fills these fields.
	 */
	private String id;
	private String version;

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}
}
