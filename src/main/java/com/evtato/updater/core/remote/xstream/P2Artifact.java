package com.evtato.updater.core.remote.xstream;

import java.util.List;

/**
 * An artifact element of a p2 artifacts.xml: a bundle, a feature or a binary.
 */
public class P2Artifact {

    /**
     * The kind of artifact, for instance osgi.bundle for a bundle, as in the test repositories.
     */
    private String classifier;
    private String id;
    private String version;
    private List<P2Property> properties;

    public String getClassifier() {
        return classifier;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
