/*
 * Plays a track, changes repeat and speed, closes the host and launches again, then checks that
 * MainActivity restores the folder, track name, repeat state and speed. During the first run the
 * playlist table, read by rows(), must hold the tapped folder's listing. After the restart,
 * pressing play must give the service a playing list equal to that same listing.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The playing list in the database, and the state that comes back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class RememberTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void nextStartBringsBackFolderRepeatSpeedAndPlayingList() {
        MainActivity main = host.main();
        File music = new File(host.root(), "Music");
        host.tap(main, "Music");
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(music.getAbsolutePath()));
        List<String> listing = Host.names(main);
        host.tap(main, "Track 2.mp3");
        host.until(() -> Host.text(main, R.id.main_btn_play).equals("PAUSE"));
        // The table is filled after playback starts, so the test waits for its row count to reach
        // the listing's size.
        host.until(() -> rows(main).size() == listing.size());
        assertEquals(listing, rows(main));

        host.click(main.findViewById(R.id.main_btn_repeat));
        host.click(main.findViewById(R.id.main_cb_speed_enable));
        SeekBar speed = main.findViewById(R.id.main_sb_speed);
        // The touch callback is invoked by hand because setProgress alone makes no touch. Progress
        // 15 then reads back as "1.5" after the restart.
        speed.setProgress(15);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // Closing ends this run, so the next launch starts from stored state only.
        host.close();

        host.launch();
        MainActivity next = (MainActivity) host.follow();
        host.until(() -> Host.list(next).getCount() > 0);
        assertEquals(music.getAbsolutePath(), Host.text(next, R.id.main_tv_currpath));
        assertEquals("Track 2.mp3", Host.text(next, R.id.main_tv_filename));
        // A single tap on repeat moves it to ONE, and that state survives the restart.
        assertEquals(ButtonThree.ButtonEnum.ONE, ((ButtonThree) next.findViewById(R.id.main_btn_repeat)).getState());
        assertTrue(((CheckBox) next.findViewById(R.id.main_cb_speed_enable)).isChecked());
        assertEquals("1.5", Host.text(next, R.id.main_tv_speed));

        host.click(next.findViewById(R.id.main_btn_play));
        host.until(() -> Host.text(next, R.id.main_btn_play).equals("PAUSE"));
        List<String> playing = new ArrayList<>();
        for (FileItem item : host.service.get().mPlayingList) {
            playing.add(item.getFileName());
        }
        assertEquals(listing, playing);
        assertEquals("Track 2.mp3", Host.text(next, R.id.main_tv_filename));
    }

    /** The file names stored in the playlist table. */
    private static List<String> rows(MainActivity main) {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor. getColumnIndexOrThrow fails if the result has no
        // file_name column.
        try (Cursor cursor = main.mDbOpenHelper.getAllRows()) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
            }
        }
        return names;
    }
}
