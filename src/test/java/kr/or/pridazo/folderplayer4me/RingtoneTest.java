/*
 * Drives the main screen's change-ringtone button through Robolectric. The tests check the toast,
 * the confirmation dialog, the dialog's sound-settings and media-scan buttons, and what its
 * positive button writes. mediaStore() registers a fake media store provider for each test that
 * needs one. The provider records inserted rows in a static list and answers every query with one
 * row titled Bell, and the tests read that list afterwards. Each test builds its screens through a
 * shared Host, which tearDown closes after the test.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Making the played file the ringtone, the media scan and the sound settings. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();

    /** The device's media store, as far as the ringtone needs it: rows in a list. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance stored. It outlives each test
         * and is emptied only when a provider is created, in onCreate.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every uri and selection with exactly one row over the requested columns.
            // TITLE holds Bell and every other column is null, which is where the dialog's current
            // ringtone name comes from.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.MediaColumns.TITLE) ? "Bell" : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(100 + rows.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports that no rows were deleted and leaves the stored list as it is.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as audio/mpeg, whatever it points to.
            return "audio/mpeg";
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void nothingPlayedGivesTheEmptyListToast() {
        MainActivity main = host.main();
        host.click(main.findViewById(R.id.main_btn_change_ringtone));
        // With no track played yet, the button's result checked here is this toast.
        assertEquals("Nothing has been played yet.", ShadowToast.getTextOfLatestToast());
    }

    /** The device's media store and its default ringtone, which MediaPlayer can play. */
    private void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        Uri bell = Uri.parse("content://media/internal/audio/media/7");
        // The system default ringtone points at row 7, and the provider's single-row query answers
        // it with the title Bell.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.RINGTONE, bell.toString());
        // MediaInfo takes a duration of 3000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, bell), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void yesMakesThePlayedFileTheDefaultRingtone() {
        mediaStore();
        MainActivity main = host.main();
        host.play(main, "Music", "Track 2.mp3");

        host.click(main.findViewById(R.id.main_btn_change_ringtone));
        AlertDialog dialog = Host.dialog(AlertDialog.class);
        assertEquals("Current ringtone: Bell", ((TextView) dialog.findViewById(R.id.tv_change_ringtone_current)).getText().toString());
        assertEquals("New ringtone: Track 2.mp3", ((TextView) dialog.findViewById(R.id.tv_change_ringtone_new)).getText().toString());

        host.click(dialog.findViewById(R.id.btn_go_sound_settings));
        // The sound-settings button starts the system sound settings screen, seen here as the next
        // started intent.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, host.shadowApp.getNextStartedActivity().getAction());
        // The played track's file under the host's storage root. Its absolute path is what both
        // the scan and the inserted row are checked against.
        File track = new File(host.root(), "Music/Track 2.mp3");
        host.click(dialog.findViewById(R.id.btn_change_ringtone_mediascanning));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(track.getAbsolutePath()));

        host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("The ringtone is now\nTrack 2.mp3", ShadowToast.getTextOfLatestToast());
        // rows holds only this test's inserts, because mediaStore() recreated the provider. Index
        // 0 is the row the positive button inserted.
        ContentValues row = MediaStoreHost.rows.get(0);
        assertEquals(track.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone is now the uri that insert returned for that first row, 100 + 1.
        assertEquals(Uri.parse("content://media/internal/audio/media/101"),
                RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutTheWriteSettingsGrantYesAsksForItAndWritesNothing() {
        mediaStore();
        // Denies the write-settings app op for this app's uid and package before the main screen
        // is created, so the positive button finds no write grant.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity main = host.main();
        host.play(main, "Music", "Track 2.mp3");

        host.click(main.findViewById(R.id.main_btn_change_ringtone));
        host.click(Host.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Allow this app to modify system settings.", ShadowToast.getTextOfLatestToast());
        Intent intent = host.shadowApp.getNextStartedActivity();
        // The grant request opens the manage-write-settings screen for this package alone, named
        // through a package: uri.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:kr.or.pridazo.folderplayer4me"), intent.getData());
        // No row is inserted while the grant is missing.
        assertTrue(MediaStoreHost.rows.isEmpty());
    }
}
