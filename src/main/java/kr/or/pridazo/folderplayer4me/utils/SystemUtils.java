/*
 * Static checks of the default locale's language and of the SDK level; each version check is true
 * on its own release and on every later one.
 */
package kr.or.pridazo.folderplayer4me.utils;

import android.os.Build;

import java.util.Locale;

public class SystemUtils {

    public static boolean isLocale_ko() {
        return Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage());
    }

    public static boolean isLollipop_Over() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow_Over() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougat_Over() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
