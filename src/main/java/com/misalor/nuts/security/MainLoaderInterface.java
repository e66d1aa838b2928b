package com.misalor.nuts.security;

import java.io.File;

/**
 * Where the checked web app lives: its folder and its entry page.
 */
public class MainLoaderInterface {
    private final File launchDirectory;
    private final String entryPoint;

    public MainLoaderInterface(File launchDirectory, String entryPoint) {
        this.launchDirectory = launchDirectory;
        this.entryPoint = entryPoint;
    }

    /** The web app's folder (a path, no scheme). */
    public String getLaunchDirectory() {
        // Absolute, not canonical, path.
        return launchDirectory.getAbsolutePath();
    }

    /** The entry page as a file URL. */
    public String getLaunchEntryPointPath() {
        return "file://" + new File(launchDirectory, entryPoint).getAbsolutePath();
    }
}
