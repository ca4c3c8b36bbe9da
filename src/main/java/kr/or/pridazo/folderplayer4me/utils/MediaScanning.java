package kr.or.pridazo.folderplayer4me.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;

/**
 * Asks the system's media scanner to scan a file, or every file under a folder, so that the media
 * store knows it.
 */
public class MediaScanning {
    public MediaScanning(Context context, File file) {
        ArrayList<String> paths = new ArrayList<>();
        addPaths(file, paths);
        MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
    }

    private void addPaths(File file, ArrayList<String> paths) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                addPaths(f, paths);
            }
        } else if (file.isFile()) {
            paths.add(file.getAbsolutePath());
        }
    }
}
