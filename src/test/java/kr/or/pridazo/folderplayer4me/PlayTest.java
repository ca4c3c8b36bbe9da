/*
 * Plays "Track 2.mp3" from Music and checks that the service, the notification and the main screen
 * agree. The service's playing list equals the folder listing, the current index is the tapped
 * row, and the notification is ongoing. The screen shows the name, a red play button, the duration
 * and a highlighted row.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A tapped audio file plays through PlayerService and the main screen follows it. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tappedTrackPlaysWithTheListingAsPlayingList() {
        MainActivity main = host.main();
        host.play(main, "Music", "Track 2.mp3");
        Button play = main.findViewById(R.id.main_btn_play);

        PlayerService service = host.service.get();
        List<String> playing = new ArrayList<>();
        for (FileItem item : service.mPlayingList) {
            playing.add(item.getFileName());
        }
        assertEquals(Host.names(main), playing);
        // Index 3 is the tapped track's row in the listing, which the playing list copies entry
        // for entry.
        assertEquals(3, service.mCurrPosition);
        assertTrue(service.mPlayer.isPlaying());

        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7002);
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertEquals("Track 2.mp3", Host.text(main, R.id.main_tv_filename));
        assertEquals(ContextCompat.getColor(main, R.color.Red), play.getCurrentTextColor());
        // Waits for the duration label, which appears later than the name; the seek bar's max
        // holds the same length in milliseconds.
        host.until(() -> Host.text(main, R.id.main_tv_duration_max).equals("00:10"));
        assertEquals(Host.DURATION, ((SeekBar) main.findViewById(R.id.main_sb_progress)).getMax());
        ListView list = Host.list(main);
        // Row 3 exists as a child only once it is laid out and in view, and child indexes count
        // from the first visible position, so the index is offset by it.
        host.until(() -> list.getChildAt(3 - list.getFirstVisiblePosition()) != null);
        // The playing row is marked with a WhiteSmoke background.
        assertEquals(ContextCompat.getColor(main, R.color.WhiteSmoke),
                ((ColorDrawable) list.getChildAt(3 - list.getFirstVisiblePosition()).getBackground()).getColor());
    }
}
