/*
 * Holds the name of the app's GCM C2D_MESSAGE permission as a constant.
 */
package br.com.fendenor.mkmanager;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.fendenor.mkmanager.gcm.permission.C2D_MESSAGE";
    }
}
