package net.londatiga.android;

public final class Manifest {

    public static final class permission {

        /** Permission for receiving google push notifications. */
        public static final String C2D_MESSAGE = "it.alvovan.attsa.littlest.permission.C2D_MESSAGE";
    }

}
