/*
 * Static helpers for Android runtime permissions. Each ...Granted check returns true below API 23,
 * where permissions are granted at install, and otherwise asks ContextCompat.checkSelfPermission
 * about every permission it covers. requestPermissions uses the storage and phone checks to choose
 * between a toast and a system prompt. The prompt's result goes to the calling activity's
 * onRequestPermissionsResult with the given request code.
 */
package kr.or.pridazo.folderplayer4me.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import kr.or.pridazo.folderplayer4me.R;

public class PermissionUtil {
    /**
     * Lists exactly the permissions that requestPermissions checks before prompting: both storage
     * permissions and phone state.
     */
    public static String[] REQUEST_PERMISSIONS_ARRAY = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    public static final int REQUEST_PERMISSION_INT = 0;

    public static void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions,
                                          int requestCode) {

        // Below API 23 nothing is requested; the user only sees a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(activity, UtilStatic.getResources(activity.getApplicationContext()).
                    getString(R.string.permission_marshmallow), Toast.LENGTH_SHORT).show();
        } else {

            // The skip test is fixed to storage and phone, not the permissions argument; for
            // example, a call asking for RECORD_AUDIO while storage and phone are granted shows
            // the toast and prompts for nothing.
            if (isPermissionStorageGranted(activity) && isPermissionPhoneGranted(activity)) {

                Toast.makeText(activity.getApplicationContext(),
                        UtilStatic.getResources(activity.getApplicationContext()).
                        getString(R.string.permission_grant_all), Toast.LENGTH_SHORT).show();
            } else {
                // Activity.requestPermissions exists only from API 23, which the outer version
                // branch guarantees.
                activity.requestPermissions(permissions, requestCode);
            }
        }
    }

    public static boolean checkPermission(Activity activity, String permission){
        // No version branch here; the result is whatever checkSelfPermission reports for the
        // application context.
        int permissionResult = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission);

        boolean permissionGranted = false;
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        } else {
            permissionGranted = false;
        }

        return permissionGranted;
    }

    public static boolean isPermissionStorageGranted(Activity activity) {
        boolean permissionGranted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionGranted = true;
        } else {
            int readPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Both storage permissions must be granted; either one denied gives false.
            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            } else {
                permissionGranted = false;
            }
        }

        return permissionGranted;
    }

    public static boolean isPermissionPhoneGranted(Activity activity) {
        boolean permissionGranted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionGranted = true;
        } else {
            int readPhonePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                    Manifest.permission.READ_PHONE_STATE);

            if (readPhonePermission == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            } else {
                permissionGranted = false;
            }
        }

        return permissionGranted;
    }

    /**
     * Same pattern for RECORD_AUDIO, which requestPermissions never checks.
     */
    public static boolean isPermissionRecordAudioGranted(Activity activity) {
        boolean permissionGranted = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionGranted = true;
        } else {
            int recordAudioPermission = ContextCompat.checkSelfPermission(
                    activity.getApplicationContext(),
                    Manifest.permission.RECORD_AUDIO);

            if (recordAudioPermission == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            } else {
                permissionGranted = false;
            }
        }

        return permissionGranted;
    }
}
