package prirario.main;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the app package prirario.main.
         */
        public static final String C2D_MESSAGE = "prirario.main.permission.C2D_MESSAGE";
    }
}
