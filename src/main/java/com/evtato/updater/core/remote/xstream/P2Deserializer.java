/*
 * Reads a p2 artifacts XML file into a P2Repository through XStream and turns its artifacts into
 * EclipseComponent objects. The constructor sets up the shared XStream instance once: it limits
 * which types may be built, maps the repository, artifact and property elements to their classes,
 * reads the listed fields from XML attributes and skips mappings. loadP2JarFiles unmarshals the
 * file and passes the repository to parseP2Repository, which filters and converts each artifact.
 */
package com.evtato.updater.core.remote.xstream;

import com.evtato.updater.core.bean.EclipseComponent;
import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** Deserializer of p2 artifacts files. */
public class P2Deserializer {

    /** XStream engine. */
    private XStream xstream = new XStream(new DomDriver());

    public P2Deserializer() {
        // NONE clears every permission first, so only the types allowed on the following lines can
        // be instantiated from the XML.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypes(new Class[] {String.class, P2Repository.class, P2Artifact.class, P2Property.class});
        // The wildcard admits every class in P2Repository's package, not only the three listed
        // above.
        xstream.allowTypesByWildcard(new String[] {P2Repository.class.getPackage().getName() + ".*"});

        xstream.alias("repository", P2Repository.class);
        xstream.alias("artifact", P2Artifact.class);
        xstream.alias("property", P2Property.class);

        // These fields are read from attributes, e.g. <artifact classifier="osgi.bundle" id="..."
        // version="..."/>, rather than from child elements.
        xstream.useAttributeFor(P2Repository.class, "name");
        xstream.useAttributeFor(P2Repository.class, "type");
        xstream.useAttributeFor(P2Repository.class, "version");
        xstream.useAttributeFor(P2Artifact.class, "classifier");
        xstream.useAttributeFor(P2Artifact.class, "id");
        xstream.useAttributeFor(P2Artifact.class, "version");
        xstream.useAttributeFor(P2Property.class, "name");
        xstream.useAttributeFor(P2Property.class, "value");

        // A mappings element in the XML is ignored instead of being bound to a field.
        xstream.omitField(P2Repository.class, "mappings");
    }

    /**
     * Will load P2 jar files from p2 Artifact file.
     *
     * @param artifactXml The p2 artifactXml file
     * @return The list of eclipse components
     */
    public List<EclipseComponent> loadP2JarFiles(final File artifactXml) {
        List<EclipseComponent> jarFiles = Lists.newArrayList();
        try (FileInputStream fileInputStream = new FileInputStream(artifactXml)) {
            // The root element must map to P2Repository or the cast throws ClassCastException;
            // XStream's runtime exceptions are not caught here.
            P2Repository p2Repository = (P2Repository) xstream.fromXML(fileInputStream);
            jarFiles.addAll(parseP2Repository(p2Repository));
        } catch (IOException e) {
            // A read failure leaves the list empty, since addAll is never reached.
            e.printStackTrace();
        }
        return jarFiles;
    }

    /**
     * Will transform the p2 repository to a list of eclipse components.
     *
     * @param repository The p2 repository
     * @return The list of eclipse components
     */
    private Collection<EclipseComponent> parseP2Repository(final P2Repository repository) {
        List<EclipseComponent> eclipseComponents = Lists.newArrayList();
        if (repository == null) {
            return Lists.newArrayList();
        }

        for (P2Artifact artifact : repository.getArtifacts()) {
            // StringUtils returns false for a null id or classifier, so such artifacts are kept
            // rather than throwing.
            if (StringUtils.startsWith(artifact.getId(), "org.eclipse.rcp_root")
                    || StringUtils.equals(artifact.getClassifier(), "binary")) {
                continue;
            }
            EclipseComponent component = new EclipseComponent();
            component.setBundleId(artifact.getId());
            component.setVersion(artifact.getVersion());
            // Any other classifier, including null, marks the component as not a plugin.
            component.setPlugin(StringUtils.equals(artifact.getClassifier(), "osgi.bundle"));
            eclipseComponents.add(component);
        }
        return eclipseComponents;
    }

}
