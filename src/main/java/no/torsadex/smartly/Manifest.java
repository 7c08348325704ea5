/*
 * Holds the name of the custom C2D_MESSAGE permission as a constant.
 */
package no.torsadex.smartly;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="no.torsadex.com.permission.C2D_MESSAGE";
    }
}
