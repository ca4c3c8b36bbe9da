/*
 * Checks MainActivity's storage-permission flow. After a plain launch, DialogPermission appears.
 * Its set button requests PermissionUtil's array, and an all-granted answer lists the storage
 * root; its view button opens the app's details page in system settings. On the host.main() path a
 * toast confirms the grant and no dialog returns on resume, while the Permissions entry in
 * settings reopens the dialog.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import kr.or.pridazo.folderplayer4me.utils.PermissionUtil;

/** The permission dialog on the first resume, its two buttons and the setting. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void setButtonAsksAndTheGrantListsTheRoot() {
        host.launch();
        MainActivity main = (MainActivity) host.follow();
        DialogPermission dialog = Host.dialog(DialogPermission.class);
        host.click(dialog.findViewById(R.id.permission_set_btn));
        // The set button closes the dialog as well as making the request.
        assertNull(Host.dialog(DialogPermission.class));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PermissionUtil.REQUEST_PERMISSIONS_ARRAY, request.requestedPermissions);
        // Nothing is listed while the request is unanswered.
        assertEquals(0, Host.list(main).getCount());

        // The system's answer: the user allowed all three.
        host.grantStorage();
        // The shadow is granted first, so later permission checks agree with the result array.
        // That array must match requestedPermissions entry for entry.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.until(() -> Host.list(main).getCount() > 0);
        assertEquals(host.root().getAbsolutePath(), Host.text(main, R.id.main_tv_currpath));
    }

    @Test
    public void grantedShowsToastAndNextResumeShowsNoDialog() {
        MainActivity main = host.main();
        assertEquals("All permissions are granted.", ShadowToast.getTextOfLatestToast());
        host.resume(main);
        assertNull(Host.dialog(DialogPermission.class));
    }

    @Test
    public void viewButtonOpensAppSettings() {
        host.launch();
        host.follow();
        host.click(Host.dialog(DialogPermission.class).findViewById(R.id.permission_view_btn));
        Intent intent = host.shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The package URI carrying the app id targets this app's own details page.
        assertEquals("package:kr.or.pridazo.folderplayer4me", intent.getDataString());
    }

    @Test
    public void settingShowsTheDialog() {
        MainActivity main = host.main();
        SettingsActivity settings = host.settings(main);
        host.clickText(settings, "Permissions");
        assertNotNull(Host.dialog(DialogPermission.class));
    }
}
