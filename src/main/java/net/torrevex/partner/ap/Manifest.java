/*
 * Holds the fully qualified C2D_MESSAGE permission name as a constant.
 */
package net.torrevex.partner.ap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.torrevex.partner.ap.permission.C2D_MESSAGE";
    }
}
