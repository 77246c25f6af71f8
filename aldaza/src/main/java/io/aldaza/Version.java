/*
 * Holds three integer parts and orders versions by major, then minor, then patch.
 */
package io.aldaza;

/**
 * A version number major.minor.patch, such as 3.1.0.
 */
public class Version {

    public final int major;
    public final int minor;
    public final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public Version(String version) {
        // Exactly three dot-separated parts are required. For example, "3.1" throws
        // IllegalArgumentException, and "3.x.0" throws NumberFormatException from parseInt.
        String[] parts = version.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException(String.format("Malformed version %s.", version));
        }
        major = Integer.parseInt(parts[0]);
        minor = Integer.parseInt(parts[1]);
        patch = Integer.parseInt(parts[2]);
    }

    /**
     * The first differing part decides. For example, 3.1.0 against 2.9.9 is true at major, and
     * 3.1.0 against 3.1.0 reaches patch and is true through >=.
     */
    public boolean newerOrSame(int major, int minor, int patch) {
        if (this.major != major) return this.major > major;
        if (this.minor != minor) return this.minor > minor;
        return this.patch >= patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }

}
