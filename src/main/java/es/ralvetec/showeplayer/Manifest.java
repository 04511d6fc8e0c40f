/*
 * Holds the platform REBOOT permission name as a string constant.
 */
package es.ralvetec.showeplayer;

public final class Manifest {
    public static final class permission {
        public static final String REBOOT = "android.permission.REBOOT";
    }
}
