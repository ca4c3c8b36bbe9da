/*
 * Before each test, setUp writes three tracks into Album, launches the app and opens Album. Each
 * test then clicks real buttons through Host and waits on screen text, on the service's
 * MediaPlayer and on the commands Host delivered. The tests cover pause, continue and stop,
 * wrapping of previous and next, seeking, the three repeat states and the stored playback speed.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

/** Play, pause, continue, stop, previous, next, seeking, repeat and speed. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Host, service and
     * command list.
     */
    private final Host host = new Host();
    private MainActivity main;
    private Button play;

    @Before
    public void setUp() {
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            host.write(new File(host.root(), "Album/" + name));
        }
        main = host.main();
        play = main.findViewById(R.id.main_btn_play);
        host.tap(main, "Album");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits both for the file name label and for the player to be playing, so a test never runs
     * ahead of a track that has not started yet.
     */
    private void playAndWait(String name) {
        host.tap(main, name);
        host.until(() -> Host.text(main, R.id.main_tv_filename).equals(name) && host.service.get().mPlayer.isPlaying());
    }

    private String playing() {
        return Host.text(main, R.id.main_tv_filename);
    }

    /** Lets the track play to its end. */
    private void finishTrack() {
        // Each shadow track lasts Host.DURATION, 10000 ms; idling 10 ms past that lets the
        // completion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION + 10));
        host.idle();
    }

    @Test
    public void pauseContinueStopAndPlayAgain() {
        playAndWait("b.mp3");
        host.click(play);
        host.until(() -> play.getText().toString().equals("PLAY"));
        // The text PLAY alone cannot tell pause from stop; pause shows it in Blue and stop in
        // Black.
        assertEquals(ContextCompat.getColor(main, R.color.Blue), play.getCurrentTextColor());
        assertFalse(host.service.get().mPlayer.isPlaying());

        host.click(play);
        host.until(() -> play.getText().toString().equals("PAUSE"));
        assertTrue(host.service.get().mPlayer.isPlaying());

        host.click(main.findViewById(R.id.main_btn_stop));
        host.until(() -> play.getText().toString().equals("PLAY"));
        assertEquals(ContextCompat.getColor(main, R.color.Black), play.getCurrentTextColor());
        // Stop also resets the elapsed time to 00:00.
        assertEquals("00:00", Host.text(main, R.id.main_tv_duration_0));
        assertFalse(host.service.get().mPlayer.isPlaying());

        // Play after stop starts the same track, b.mp3, again.
        host.click(play);
        host.until(() -> play.getText().toString().equals("PAUSE"));
        assertEquals("b.mp3", playing());
    }

    @Test
    public void previousAndNextWrapAtBothEnds() {
        playAndWait("a.mp3");
        // Previous from the first track, a.mp3, wraps to the last one, c.mp3, and next from c.mp3
        // wraps back to a.mp3.
        host.click(main.findViewById(R.id.main_btn_prev));
        host.until(() -> playing().equals("c.mp3"));
        host.click(main.findViewById(R.id.main_btn_next));
        host.until(() -> playing().equals("a.mp3"));
        host.click(main.findViewById(R.id.main_btn_next));
        host.until(() -> playing().equals("b.mp3"));
        assertTrue(host.service.get().mPlayer.isPlaying());
    }

    @Test
    public void seekBarMovesThePlayer() {
        playAndWait("a.mp3");
        SeekBar progress = main.findViewById(R.id.main_sb_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(progress).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(progress);
        // While the finger is down the service's progress thread ends.
        host.until(() -> !host.service.get().mThreadProgress.isAlive());
        // 6000 ms into the 10000 ms track.
        progress.setProgress(6000);
        listener.onStopTrackingTouch(progress);
        host.idle();
        // Releasing the thumb sends the SEEK command to the service.
        assertEquals("SEEK", host.commands.get(host.commands.size() - 1));
        host.until(() -> host.service.get().mPlayer.getCurrentPosition() >= 6000);
        // The window from 6000 to under 6100 allows only for the little play time that passes
        // while waiting.
        assertTrue(host.service.get().mPlayer.getCurrentPosition() < 6100);
    }

    @Test
    public void repeatSteersWhatPlaysNext() {
        ButtonThree repeat = main.findViewById(R.id.main_btn_repeat);
        playAndWait("b.mp3");
        // With repeat off, b.mp3 runs into c.mp3, but the end of c.mp3 stops playback without
        // wrapping, and c.mp3 stays shown.
        finishTrack();
        host.until(() -> playing().equals("c.mp3"));
        finishTrack();
        host.until(() -> play.getText().toString().equals("PLAY"));
        assertEquals("c.mp3", playing());

        // One click sets ONE, so a finished track plays again instead of moving on, for both c.mp3
        // and b.mp3.
        host.click(repeat);
        assertEquals(ButtonThree.ButtonEnum.ONE, repeat.getState());
        playAndWait("c.mp3");
        finishTrack();
        host.until(() -> host.service.get().mPlayer.isPlaying());
        assertEquals("c.mp3", playing());
        playAndWait("b.mp3");
        finishTrack();
        host.until(() -> host.service.get().mPlayer.isPlaying());
        assertEquals("b.mp3", playing());

        // The second click sets ALL, stored as the string "ALL", so the end of c.mp3 wraps to
        // a.mp3.
        host.click(repeat);
        assertEquals("ALL", UtilStatic.getPrefGenerals(main).getString(UtilStatic.REPEAT, null));
        playAndWait("c.mp3");
        finishTrack();
        host.until(() -> playing().equals("a.mp3"));

        // The third click returns to OFF, so the three states cycle.
        host.click(repeat);
        assertEquals("OFF", UtilStatic.getPrefGenerals(main).getString(UtilStatic.REPEAT, null));
    }

    @Test
    public void speedIsStoredAndSentToTheService() {
        CheckBox enable = main.findViewById(R.id.main_cb_speed_enable);
        SeekBar speed = main.findViewById(R.id.main_sb_speed);
        // The speed bar stays disabled until its checkbox is ticked, and ticking it sends SPEED.
        assertFalse(speed.isEnabled());
        host.click(enable);
        assertTrue(speed.isEnabled());
        assertEquals("SPEED", host.commands.get(host.commands.size() - 1));

        // The bar's progress is the speed times ten: 15 is shown and stored as 1.5.
        speed.setProgress(15);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        host.idle();
        assertEquals("1.5", Host.text(main, R.id.main_tv_speed));
        assertEquals(1.5f, UtilStatic.getPrefGenerals(main).getFloat(UtilStatic.SPEED_VALUE, 0), 0.001);

        // Progress 0 comes back as 1, so the lowest speed is 0.1 and never zero.
        speed.setProgress(0);
        assertEquals(1, speed.getProgress());

        // Unticking resets the bar to 10, stores 1.0 and sends SPEED again.
        host.click(enable);
        assertEquals(10, speed.getProgress());
        assertEquals(1.0f, UtilStatic.getPrefGenerals(main).getFloat(UtilStatic.SPEED_VALUE, 0), 0.001);
        assertEquals("SPEED", host.commands.get(host.commands.size() - 1));
    }
}
