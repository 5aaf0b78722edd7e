package com.evtato.updater.core.bean;

import com.google.common.base.Objects;

/**
 * A feature or plug-in, installed or listed by a p2 repository. Two components are equal when
 * bundleId, version and plugin match: p2 never says whether a bundle is unpacked.
 */
public class EclipseComponent {

    private String bundleId;
    private String version;
    private boolean plugin;
    private boolean unpack;

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPlugin(boolean plugin) {
        this.plugin = plugin;
    }

    public void setUnpack(boolean unpack) {
        this.unpack = unpack;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EclipseComponent)) {
            return false;
        }
        EclipseComponent other = (EclipseComponent) obj;
        // unpack is left out, so a component found in the installation equals the same one listed
        // by p2.
        return Objects.equal(bundleId, other.bundleId) && Objects.equal(version, other.version)
                && plugin == other.plugin;
    }

    @Override
    public int hashCode() {
        // This uses the same fields as equals; adding unpack to only one of the two would break
        // set lookups.
        return Objects.hashCode(bundleId, version, plugin);
    }
}
