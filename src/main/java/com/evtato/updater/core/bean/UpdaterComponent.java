package com.evtato.updater.core.bean;

import com.google.common.base.Objects;

/**
 * A file of the updater program, as listed by the server (JSON) or found under
 * {@code <install>/updater}. path is its folder relative to the updater folder ("" on top).
 */
public class UpdaterComponent {

    private String name;
    private String path;
    private String md5;
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UpdaterComponent)) {
            return false;
        }
        UpdaterComponent other = (UpdaterComponent) obj;
        // All four fields count, so a file whose content changed (other md5 or size) no longer
        // equals the entry for the same name and path.
        return Objects.equal(name, other.name) && Objects.equal(path, other.path)
                && Objects.equal(md5, other.md5) && size == other.size;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, path, md5, size);
    }
}
