package com.misalor.nuts;

public final class Manifest {
    /**
     * Name of the read permission for the provider.
     */
    public static final class permission {
        /**
         * Allows read-only access
         */
        public static final String READ = "com.misalor.nuts.provider.SolnoLiaProvider.READ";
    }
}
