/*
 * Holds the string name of this package's C2D_MESSAGE permission.
 */
package kr.or.pridazo.folderplayer4me;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kr.or.pridazo.folderplayer4me.permission.C2D_MESSAGE";
    }
}
