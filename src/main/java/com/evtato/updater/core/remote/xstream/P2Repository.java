package com.evtato.updater.core.remote.xstream;

import java.util.List;

/**
 * The repository element of a p2 artifacts.xml, read by P2Deserializer.
 */
public class P2Repository {

    private String name;
    private String type;
    private String version;
    private List<P2Property> properties;
    private List<P2Artifact> artifacts;

    public List<P2Artifact> getArtifacts() {
        return artifacts;
    }
}
