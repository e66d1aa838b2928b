package com.misalor.nuts.plugin;

/**
 * A plugin's version, read from its file name "<name>_<major>_<minor>.apk".
 */
public class PluginVersion {
    private int major;
    private int minor;

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * Major decides, and minor counts only when the majors are equal. For example, 2_0 > 1_9 and
     * 1_10 > 1_9, because the parts compare as numbers.
     */
    public boolean isGreaterThan(PluginVersion other) {
        if (major != other.major) {
            return major > other.major;
        }
        return minor > other.minor;
    }

    /** The version as it stands in a plugin file name, e.g. "3_12". */
    public String toStringFileFormat() {
        return major + "_" + minor;
    }

    @Override
    public String toString() {
        // This is the display form, e.g. "3.12". File names use toStringFileFormat.
        return major + "." + minor;
    }
}
