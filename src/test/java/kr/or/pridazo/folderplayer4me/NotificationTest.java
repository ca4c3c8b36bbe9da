/*
 * Plays a three-track album and drives PlayerService through the buttons of its posted
 * notification. The notification's RemoteViews are rendered again for each press, so the current
 * view is the one clicked. Each effect is checked only after host.until sees the main screen
 * reflect it. A second test checks that the play button pauses a track reached after a speed
 * change, and the last checks that the close button tears everything down.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The notification's buttons drive the service, and its close button ends the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Host host = new Host();
    private MainActivity main;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            host.write(new File(host.root(), "Album/" + name));
        }
        main = host.main();
        notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        host.play(main, "Album", "a.mp3");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The notification as the status bar shows it. */
    private View shown() {
        // Re-reads the notification posted under id 7002, so each call reflects the latest update.
        Notification notification = shadowOf(notifications).getNotification(7002);
        // Inflates the RemoteViews into a throwaway FrameLayout, so its views can be found and
        // clicked like ordinary views.
        return notification.contentView.apply(main, new FrameLayout(main));
    }

    private void press(int id) {
        // Rebuilds the view on every press, so the click hits the actions of the current
        // notification.
        host.click(shown().findViewById(id));
    }

    @Test
    public void buttonsDriveTheService() {
        assertEquals("a.mp3", ((TextView) shown().findViewById(R.id.noti_tv_filename)).getText().toString());
        assertEquals("PAUSE", ((TextView) shown().findViewById(R.id.noti_btn_play)).getText().toString());

        press(R.id.noti_btn_next);
        host.until(() -> Host.text(main, R.id.main_tv_filename).equals("b.mp3"));
        // Prev from the first track wraps to the last: next takes a to b, prev returns to a, and
        // prev again gives c.
        press(R.id.noti_btn_prev);
        host.until(() -> Host.text(main, R.id.main_tv_filename).equals("a.mp3"));
        press(R.id.noti_btn_prev);
        host.until(() -> Host.text(main, R.id.main_tv_filename).equals("c.mp3"));

        press(R.id.noti_btn_play);
        host.until(() -> Host.text(main, R.id.main_btn_play).equals("PLAY"));
        assertFalse(host.service.get().mPlayer.isPlaying());
        assertEquals("PLAY", ((TextView) shown().findViewById(R.id.noti_btn_play)).getText().toString());
        press(R.id.noti_btn_play);
        host.until(() -> host.service.get().mPlayer.isPlaying());

        press(R.id.noti_btn_stop);
        host.until(() -> Host.text(main, R.id.main_btn_play).equals("PLAY"));
        assertFalse(host.service.get().mPlayer.isPlaying());
    }

    @Test
    public void playButtonPausesTheNextTrackAfterASpeedChange() {
        host.click(main.findViewById(R.id.main_cb_speed_enable));
        // Advances the main looper just past one track's length (Host.DURATION plus 10 ms), so
        // playback reaches the end and moves on to b.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION + 10));
        host.until(() -> Host.text(main, R.id.main_tv_filename).equals("b.mp3"));
        // After the automatic advance the button still reads PAUSE, and pressing it must pause the
        // new track.
        assertEquals("PAUSE", ((TextView) shown().findViewById(R.id.noti_btn_play)).getText().toString());
        press(R.id.noti_btn_play);
        host.until(() -> Host.text(main, R.id.main_btn_play).equals("PLAY"));
        assertFalse(host.service.get().mPlayer.isPlaying());
    }

    @Test
    public void closeStopsTheServiceAndFinishesTheApp() {
        press(R.id.noti_btn_close);
        // The host's service reference is cleared and the notification is removed along with it.
        assertNull(host.service);
        assertNull(shadowOf(notifications).getNotification(7002));
        assertTrue(main.isFinishing());
    }
}
