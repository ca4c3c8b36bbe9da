/*
 * Finds the app-specific external files directories and reports storage space.
 * getExternalFilesDirs lists the primary shared storage first, treated as internal here, then any
 * secondary volumes; getExternalFileDir picks a removable one or returns null. The size helpers
 * return bytes from File.getTotalSpace and getFreeSpace, with the external ones returning -1 when
 * no secondary volume is found. formatSizeLong turns a byte count into MB or GB text.
 */
package kr.or.pridazo.folderplayer4me.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;

public class Storage {

    public static File getInternalFileDir(Context context) {
        return ContextCompat.getExternalFilesDirs(context, null)[0];
    }

    public static File getExternalFileDir(Context context) {
        File externalFileDir = null;

        try {
            File[] storages = ContextCompat.getExternalFilesDirs(context, null);
            // A single entry means only primary storage exists, so the result stays null.
            if (storages.length > 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Pick the first removable storage
                    for (File f : storages) {
                        // Null entries, for volumes not currently available, are skipped.
                        if (f != null) {
                            if (Environment.isExternalStorageRemovable(f)) {
                                externalFileDir = f;
                                break;
                            }
                        }
                    }
                } else {
                    // Before API 21 the removable test is not available, so the second entry is
                    // taken as the secondary volume.
                    externalFileDir = storages[1];
                }
            } else {
                externalFileDir = null;
            }
        } catch (Exception e) {
            // Any exception is logged and the method returns what was found so far, or null if
            // nothing was.
            Log.w("getExternalFileDir(): ", e.toString());
        }
        return externalFileDir;
    }

    public static long getInternalStorageTotalSize(String intPath) {
        File f = new File(intPath);
        // getTotalSpace returns 0 when the path names no partition.
        long totalBytes = f.getTotalSpace();

        return totalBytes;
    }

    public static long getInternalStorageAvailableSize(String intPath) {
        File f = new File(intPath);
        long availableBytes = f.getFreeSpace();

        return availableBytes;
    }

    // Call getExternalFileDir
    public static long getExternalStorageTotalSize(String extPath, Context context) {
        long externalTotalBytes;
        // The lookup only checks that a secondary volume exists; the size comes from extPath as
        // given, and -1 marks no secondary volume, distinct from the 0 File returns for a missing
        // path.
        if (getExternalFileDir(context) != null) {
            File f = new File(extPath);
            externalTotalBytes = f.getTotalSpace();

        } else {
            externalTotalBytes = -1;
        }

        return externalTotalBytes;
    }

    // Call getExternalFileDir
    public static long getExternalStorageAvailableSize(String extPath, Context context) {
        long availableExternalBytes;
        if (getExternalFileDir(context) != null) {
            File f = new File(extPath);
            availableExternalBytes = f.getFreeSpace();

        } else {
            availableExternalBytes = -1;
        }

        return availableExternalBytes;
    }

    public static String formatSizeLong(long numLong) {

        // ".##" prints at most two decimals and no leading zero, so 0.5 shows as ".5" and 512.0 as
        // "512".
        DecimalFormat format = new DecimalFormat(".##");

        float sizeValue;

        String result = "";

        sizeValue = (float) numLong / (1024 * 1024);
        // Example: 1,572,864 bytes is 1.5 MB and prints "1.5 MB"; 2,147,483,648 bytes is 2048 MB,
        // over 1000, so it is divided by 1024^3 and prints "2 GB". The cast truncates, so values
        // up to 1000.99 MB stay in MB.
        if ((int) sizeValue <= 1000) {
            result = format.format(sizeValue) + " MB";
        } else {
            sizeValue = (float) numLong / (1024 * 1024 * 1024);
            result = format.format(sizeValue) + " GB";
        }

        return result;
    }
}
