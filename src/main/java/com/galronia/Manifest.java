/*
 * Names the app's custom C2D_MESSAGE permission as a string constant.
 */
package com.galronia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galronia.permission.C2D_MESSAGE";
    }
}
