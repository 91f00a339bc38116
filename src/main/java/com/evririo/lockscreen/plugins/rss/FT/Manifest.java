package com.evririo.lockscreen.plugins.rss.FT;

/**
 * Wrapper class for the resource manifest.xml. Allows access to manifest constants
 * from within the library.
 *
 */
public final class Manifest {
    
    
    /**
     * Holds the C2D_MESSAGE permission name as a plain string constant for use from library code.
     */
    public static final class permission {

        /**
         * Permission to register
         */
        public static final String C2D_MESSAGE=
                "com.evririo.lockscreen.permission.C2D_MESSAGE";
    }

}
