/*
 * Reads a feature XML file into a Feature object with XStream, configured once in the constructor.
 * Only Feature and types in its package may be built, the root "feature" maps to Feature, and id
 * and version come from attributes. loadFeature returns null when the file cannot be opened or
 * parsed.
 */
package com.evtato.updater.core.local.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;

public class FeatureDeserializer {

	private XStream xstream;

	public FeatureDeserializer() {
		xstream = new XStream(new DomDriver());

		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] { Feature.class });
		xstream.allowTypesByWildcard(new String[] { Feature.class.getPackage().getName() + ".*" });

		xstream.alias("feature", Feature.class);

		// id and version are read from attributes of the feature element, not from child elements.
		xstream.useAttributeFor(Feature.class, "id");
		xstream.useAttributeFor(Feature.class, "version");

		// Elements with these names are skipped while reading.
		xstream.omitField(Feature.class, "description");
		xstream.omitField(Feature.class, "label");
		xstream.omitField(Feature.class, "copyright");
		xstream.omitField(Feature.class, "license");

		xstream.omitField(Feature.class, "includes");
		xstream.omitField(Feature.class, "requires");
		xstream.omitField(Feature.class, "plugin");

		xstream.omitField(Feature.class, "url");
		xstream.omitField(Feature.class, "install-handler");
	}

	public Feature loadFeature(File featureModuleXML) {
		Feature feature = null;

		try (FileInputStream fIS = new FileInputStream(featureModuleXML);) {
			feature = (Feature) xstream.fromXML(fIS);
		} catch (Exception e) {
			System.err.println("Impossible de déserialiser : " + featureModuleXML.toString());
			e.printStackTrace();
		}

		return feature;
	}
}
