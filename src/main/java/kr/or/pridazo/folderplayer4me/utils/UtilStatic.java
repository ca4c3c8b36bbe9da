/*
 * Static helpers for a folder-based audio player. It holds the string keys the app shares, opens
 * its two preference stores, reads the installed package's own version and name, and loads AdMob
 * banner and interstitial ads. It also classifies files by the MIME type guessed from their names
 * and formats sizes, dates and durations. Other helpers count files through folder trees, find or
 * create a storage-framework DocumentFile for a plain path, and read text assets. The only shared
 * state is preferences: getDocumentFile works only after a tree URI has been stored under
 * EXTERNAL_STORAGE_TREE_URI in the generals store.
 */
package kr.or.pridazo.folderplayer4me.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kr.or.pridazo.folderplayer4me.R;

public class UtilStatic {
    private final static String TAG = "UtilStatic";

    /**
     * Changing the value of a key that is used for preferences, such as EXTERNAL_STORAGE_TREE_URI,
     * leaves data saved under the old string unreadable.
     */
    public static final String ACTION_NOTIFICATION = "kr.or.pridazo.folderplayer4me.PlayerService.Notification";
    public static final String ACTION = "kr.or.pridazo.folderplayer4me.PlayerService.Action.Local";
    public static final String LAST_DIRECTORY = "Last_Directory";
    public static final String PLAY_LIST = "Play_List";
    public static final String CURR_POSITION_LIST = "Curr_Position_List";
    public static final String REMAIN_TIME = "Remain_Time";
    public static final String PLAYING_FILE_PATH = "Playing_Directory";
    public static final String PLAYING_NOW = "Playing_Now";
    public static final String REPEAT = "Repeat";
    public static final String PROGRESS = "Progress";
    public static final String CB_SPPED_ENABLE = "Cb_Speed_Enable";
    public static final String CURR_DURATION_MEDIA = "Curr_Duration_Media";
    public static final String VIEW_STORAGE_STATE = "View_Storage_State";
    public static final String SPEED_VALUE = "Speed_Value";
    public static final String DESTROY_MAINACTIVITY = "Destroy_MainActivity";
    public static final String COMMAND = "Command";
    public static final String SEEK_POSITION = "Seek_Position";
    public static final int NOTIFICATION_ID_NUMBER = 7002;
    public static final String NOTIFICATION_ID = "Notification_Id";
    public static final String EXTERNAL_STORAGE_TREE_URI = "External_Storage_Tree_Uri";
    public static final String SLEEP_TIME = "Sleep_Time";
    public static final String SLEEP_TIMER_COMMAND = "Sleep_Timer_Command";
    public static final String SLEEP_TIMER_ISCHECKED = "Sleep_Timer_Ischecked";
    public static final String SLEEP_TIMER_REMAIN_TIME = "Sleep_Timer_Remain_TIme";
    public static final String USE_FILE_MANAGER = "Use_File_Manager";
    public static final String USE_SLEEP_TIMER = "Use_Sleep_Timer";
    public static final String SB_PROGRESS_TRACKING = "Sb_Progress_Tracking";
    public static final String ADMOB_INTERSTITIALAD_DATEHOUR = "Admob_InterstitialAd_DateHour";
    public static final String STOP_SERVICE = "Stop_Service";

    /**
     * Name of a private preference file, kept apart from the default store that getPrefSettings
     * returns.
     */
    private static final String PREF_GENERALS = "folderplayer4me_Generals";

    public static SharedPreferences getPrefSettings(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static SharedPreferences getPrefGenerals(Context c) {
        return c.getSharedPreferences(PREF_GENERALS, Context.MODE_PRIVATE);
    }

    /**
     * Looks up this app's own package; if the lookup throws, the fallback "1.0.0" is returned and
     * the stack trace is printed.
     */
    public static String getVersionName(Context context)
    {
        String vName = "1.0.0";
        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            vName = info.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return vName;
    }

    /**
     * Returns 0 when the lookup throws, and the exception is swallowed without any log.
     */
    public static int getVersionCode(Context context)
    {
        int vCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            vCode = info.versionCode;
        }
        catch (Exception e)
        {
        }

        return vCode;
    }

    /**
     * Because the lookup uses context.getPackageName(), a successful result equals that name; on
     * failure it is the empty string.
     */
    public static String getPackageName(Context context)
    {
        String pName = "";
        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            pName = info.packageName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return pName;
    }

    /**
     * Loading is asynchronous, so failures go to any listener set on the AdView and are not seen
     * by the caller.
     */
    public static void showAdmobBanner(AdView adView)
    {
        AdRequest adRequest_banner = new AdRequest.Builder().build();
        adView.loadAd(adRequest_banner);
    }

    /**
     * Builds a fresh interstitial from the application context and shows it as soon as it loads.
     * The calling activity is finished only in that case, so if loading fails the activity stays
     * open.
     */
    public static void showAdmobInterstialAd(final Activity activity)
    {
        Context context = activity.getApplicationContext();
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.full_screen_ad_unit_id));

        // Create ad request.
        AdRequest adRequestFull = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequestFull);

        // Set an AdListener on the InterstitialAd.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // show() comes before finish(), so the ad is launched while the activity that
                // asked for it closes.
                interstitialAd.show();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Guesses the type from the file name's extension using the JDK's FileNameMap, without reading
     * file contents. An unknown extension gives null, and "" is returned only if the lookup
     * throws.
     */
    public static String getMimeType(String filePath)
    {
        String mimeType = "";
        try
        {
            FileNameMap fileNameMap = URLConnection.getFileNameMap();
            mimeType = fileNameMap.getContentTypeFor(filePath);
        }catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
        return mimeType;
    }

    public static boolean isAudioFile(File file) {
        try
        {
            String mimeType = getMimeType(file.getAbsolutePath());
            // Matches substrings, so a type such as "audio/x-wav" counts through "wav"; which
            // extensions map at all depends on the platform's name map.
            if (mimeType!=null && (mimeType.contains("audio/mpeg") || mimeType.contains("flac") || mimeType.contains("ogg") || mimeType.contains("wav")))
            {
                return true;
            }
            else
            {
                return false;
            }
        } catch (Exception e)
        {
            Log.e(TAG, "isAudioFile(): " + e.toString());
            return false;
        }
    }


    public static boolean isImageFile(File file)
    {
        try
        {
            String mimeType = getMimeType(file.getAbsolutePath());
            // Any type containing "image" passes, for example "image/png" or "image/jpeg".
            if (mimeType!=null && mimeType.contains("image"))
            {
                return true;
            }
            else
            {
                return false;
            }
        } catch (Exception e)
        {
            Log.e(TAG, "isImageFile(): " + e.toString());
            return false;
        }
    }


    /**
     * Returns "" for a missing file instead of a size.
     */
    public static String getFileSize(File file)
    {
        String result = "";
        if (file.exists())
        {
            long length = file.length();
            result = getStringSizeLengthFile(length);
        }
        return result;
    }


    /**
     * Uses binary units with two decimals. For example, 1536 bytes gives 1536/1024 = 1.5, shown as
     * "1.50 KB", and 1,572,864 bytes gives "1.50 MB". Anything under 1 MB, even 0, is shown in KB,
     * so 512 bytes is "0.50 KB".
     */
    public static String getStringSizeLengthFile(long size)
    {
        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKB = 1024.0f;
        float sizeMB = sizeKB * sizeKB;
        float sizeGB = sizeMB * sizeKB;
        float sizeTerra= sizeGB * sizeKB;


        // The long size is promoted to float for these comparisons. Sizes of 1024 GB or more fall
        // through every branch.
        if(size < sizeMB)
            return df.format(size / sizeKB)+ " KB";
        else if(size < sizeGB)
            return df.format(size / sizeMB) + " MB";
        else if(size < sizeTerra)
            return df.format(size / sizeGB) + " GB";

        // Reached only for sizes of 1024 GB or more.
        return "";
    }

    public static String getDate(File file)
    {
        String result = "";
        if (file.exists())
        {
            Long lastModified = file.lastModified();
            Date date = new Date(lastModified);
            // The pattern gives month.day.two-digit-year in the device's time zone; the locale
            // affects only formatting symbols.
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yy", Locale.KOREA);
            result = sdf.format(date);
        }
        return result;

    }

    /**
     * Minutes are not wrapped at 60. For example, 3,725,000 ms is 62 minutes plus 3725 - 3720 = 5
     * seconds, giving "62:05".
     */
    public static String getTimeString(int duration)
    {
        String result = String.format("%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration),
            TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );

        return result;
    }

    /**
     * Each field subtracts the whole larger units. For example, 3,725,000 ms gives 1 hour, 62 - 60
     * = 2 minutes and 3725 - 3720 = 5 seconds, so "01:02:05". Hours are not wrapped at 24.
     */
    public static String getRemainTimeToString(long remain_time)
    {
        String result = String.format("%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(remain_time),
            TimeUnit.MILLISECONDS.toMinutes(remain_time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remain_time)),
            TimeUnit.MILLISECONDS.toSeconds(remain_time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remain_time))
        );

        return result;
    }

    /**
     * A path that is neither a directory nor a file, such as a missing one, adds nothing.
     * Overlapping entries, like a folder and a file inside it, are counted twice.
     */
    public static int getFileCountFromArrayListString(ArrayList<String> list_path)
    {
        int totalFileCount = 0;
        for (String filePath : list_path)
        {
            File file = new File(filePath);
            if (file.isDirectory())
            {
                totalFileCount += getFileCountInDirectory(file, 0);
            }
            else if(file.isFile())
            {
                totalFileCount ++;
            }
        }
        return totalFileCount;
    }

    /**
     * The running total is threaded through the recursion, so callers pass 0. Every non-directory
     * reached, a missing one included, counts as one.
     */
    public static int getFileCountInDirectory(File file, int fileCount)
    {
        if (file.isDirectory())
        {
            File[] fList = file.listFiles();
            // listFiles() returns null for unreadable directories
            if (fList != null)
            {
                for (File f: fList)
                {
                    fileCount = getFileCountInDirectory(f, fileCount);
                }
            }
        }
        else
        {
            fileCount++;
        }

        return fileCount;
    }

    /**
     * Maps a path under externalRootPath to a DocumentFile by walking down from the stored tree
     * root. Any missing segments are created as it goes, so this call can write to storage. It
     * returns null if the root is null, the canonical path fails, or no tree URI is saved.
     */
    public static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory, String externalRootPath) {
        if (externalRootPath == null) {
            return null;
        }

        String fullPath;
        String relativePath = null;
        boolean originalDirectory = false;

        try {
            fullPath = file.getCanonicalPath();
            if (!externalRootPath.equals(fullPath)) {
                // Strips the root and its separator. With root "/storage/ABCD-1234" and path
                // "/storage/ABCD-1234/Music/a.mp3", this gives "Music/a.mp3".
                relativePath = fullPath.substring(externalRootPath.length() + 1);
            } else {
                originalDirectory = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception f) {
            // Any non-IO exception here is handled as if the path were the root, so the tree root
            // itself is returned.
            originalDirectory = true;
        }

        SharedPreferences sp_generals = UtilStatic.getPrefGenerals(context);
        Uri treeUri = null;
        // should be something like content://com.android.externalstorage.documents/tree/ABCD-1234%3A
        String sUri = sp_generals.getString(UtilStatic.EXTERNAL_STORAGE_TREE_URI, null);
        if (sUri != null) {
            treeUri = Uri.parse(sUri);
        }


        if (treeUri == null) {
            return null;
        }

        // start with root of SD card and then parse through document tree.
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);

        if (!originalDirectory) {
            String[] parts = relativePath.split("\\/");
            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = documentFile.findFile(parts[i]);
                if (nextDocument == null) {
                    // Every segment before the last has to be a folder; the last one is a folder
                    // only when isDirectory is set. For "Music/a.mp3", "Music" is created as a
                    // directory and "a.mp3" as a file.
                    if (((i < parts.length - 1)) || isDirectory) {
                        nextDocument = documentFile.createDirectory(parts[i]);
                    } else {
                        // A new file gets the MIME type "image" no matter what its name is.
                        nextDocument = documentFile.createFile("image", parts[i]);
                    }
                }

                documentFile = nextDocument;
            }
        }


        return documentFile;
    }

    public static Resources getResources(Context context) {
        Resources res = context.getResources();
        return res;
    }

    /**
     * Reads the asset as UTF-8 line by line and appends "\n" after each line, so CRLF endings
     * become LF and a last line without a newline gains one. Errors are swallowed, so a missing
     * asset yields "" and a read failure yields whatever was read before it.
     */
    public static String readTextFileFromAssets(Context context, String filePathInAssets)
    {
        AssetManager assetManager = context.getAssets();

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        StringBuffer sb = new StringBuffer();

        try
        {
            inputStream = assetManager.open(filePathInAssets);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str = null;
            while((str = bufferedReader.readLine()) !=null )
            {
                sb.append(str + "\n");
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            if(inputStream !=null )
            {
                try
                {
                    // Closing the reader also closes the wrapped stream, so the second close is
                    // redundant but harmless.
                    bufferedReader.close();
                    inputStream.close();
                }
                catch (Exception e){}
            }
        }
        return sb.toString();
    }
}
