/*
 * Runs the sleep timer end to end. It goes from the main screen's timer button into
 * SettingsActivity, where the minutes are chosen and the timer switched on, then back to the
 * countdown on that button. Finally it runs the timer's task by hand to check that playback stops
 * and the setting resets. Button images are told apart by the resource id their background was
 * created from. A second test checks that switching the setting off again cancels the timer.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

/** The sleep timer set in Settings, its countdown on the main screen and its end. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private static int background(Button button) {
        // Robolectric records which drawable resource built the background, so the on and off
        // images can be compared by id.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void timerCountsDownAndStopsPlaybackAtZero() {
        MainActivity main = host.main();
        host.play(main, "Music", "Track 2.mp3");
        Button timer = main.findViewById(R.id.main_btn_sleep_timer);
        assertEquals(R.drawable.btn_sleep_timer, background(timer));

        host.click(timer);
        SettingsActivity settings = (SettingsActivity) host.follow();
        assertNotNull(Host.find(settings.getWindow().getDecorView(), "30 minutes"));
        host.clickText(settings, "Sleep time");
        ListView minutes = Host.dialog(AlertDialog.class).getListView();
        // Picks the first entry of the minutes list, which the next check shows to be 1 minute.
        minutes.performItemClick(minutes.getChildAt(0), 0, 0);
        host.idle();
        assertNotNull(Host.find(settings.getWindow().getDecorView(), "1 minute"));

        host.clickText(settings, "Use the sleep timer");
        assertEquals("Sleep timer started: 1  minutes", ShadowToast.getTextOfLatestToast());
        // One second into a one-minute countdown, the button reads 00:00:59.
        host.until(() -> timer.getText().toString().equals("00:00:59"));
        host.resume(main);
        assertEquals(R.drawable.btn_sleep_timer_on, background(timer));

        // The timer's end, run now instead of a minute later.
        ((java.util.TimerTask) host.service.get().mTimerTask).run();
        host.until(() -> Host.text(main, R.id.main_btn_play).equals("PLAY"));
        assertFalse(host.service.get().mPlayer.isPlaying());
        // The default of true makes this pass only if false was actually stored.
        assertFalse(UtilStatic.getPrefSettings(main).getBoolean(UtilStatic.USE_SLEEP_TIMER, true));
        assertEquals(R.drawable.btn_sleep_timer, background(timer));
        assertEquals("Sleep timer", timer.getText().toString());
    }

    @Test
    public void switchingOffCancelsTheTimer() {
        MainActivity main = host.main();
        SettingsActivity settings = host.settings(main);
        host.clickText(settings, "Use the sleep timer");
        // The default of false means true must have been stored by the first click.
        assertTrue(UtilStatic.getPrefSettings(main).getBoolean(UtilStatic.USE_SLEEP_TIMER, false));
        host.clickText(settings, "Use the sleep timer");
        assertEquals("Sleep timer canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(UtilStatic.getPrefSettings(main).getBoolean(UtilStatic.USE_SLEEP_TIMER, true));
        host.resume(main);
        assertEquals(R.drawable.btn_sleep_timer, background(main.findViewById(R.id.main_btn_sleep_timer)));
    }
}
