/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package cyberpunk.android.techvideos;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cyberpunk.android.techvideos.permission.C2D_MESSAGE";
    }
}
