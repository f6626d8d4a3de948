/*
 * Holds the name of the app's own C2DM message permission as a constant.
 */
package reka.ecg.uploader;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "reka.ecg.uploader.permission.C2D_MESSAGE";
    }
}
