/*
 * Detects the operating system and processor width once, when INSTANCE is created, and derives a
 * platform prefix string from them; none of the values change afterwards.
 */
package com.dorroren.migrate;

/**
 * Class to hold various environmental variables (such as arch, 64-bit, etc.)
 */

public class InstallEnvironment {

    public static final InstallEnvironment INSTANCE = new InstallEnvironment();

    private final boolean isLinux;
    private final boolean is64Bit;
    private final String archPrefix;

    private InstallEnvironment() {
        isLinux = runsLinux();
        is64Bit = runs64Bit();
        // Must run after the two assignments above, because setPrefix reads both fields.
        archPrefix = setPrefix();
    }

    private String setPrefix() {
        // Any OS not reported as Linux gets a windows prefix: Linux gives linux64 or linux32, and
        // everything else gives windows64 or windows32.
        String prefix = "windows32";
        if (isLinux) {
            prefix = "linux64";
            if (!is64Bit) {
                prefix = "linux32";
            } 
            return prefix;
        }
        if (!is64Bit) {
            return prefix;
        }
        return "windows64";
        
    }

    private boolean runs64Bit() {
        String arch = System.getProperty("os.arch");
        // For example, amd64 counts as 64-bit, while x86 does not.
        return arch.contains("64");
    }

    private boolean runsLinux() {
        return System.getProperty("os.name").toLowerCase().contains("linux");

    }

    public boolean isLinux() {
        return isLinux;
    }

    public boolean isIs64Bit() {
        return is64Bit;
    }

    public String getArchPrefix() {
        return archPrefix;
    }

    @Override
    public String toString() {
        return "IsLinux: " + this.isLinux + "\r\n is64bit: " + this.is64Bit
                + "\r\n archPrefix: " + this.archPrefix;
    }

}
