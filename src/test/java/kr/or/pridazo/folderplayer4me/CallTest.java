/*
 * Starts a track, then has the shadow TelephonyManager report a ringing call with a number. The
 * app should toast that number, put the play button back to PLAY and leave the service's player
 * stopped.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A ringing phone stops playback. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void ringingStopsPlaybackAndToastsTheNumber() {
        MainActivity main = host.main();
        host.play(main, "Music", "Track 2.mp3");

        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0101234");
        // Idling delivers the call-state change to the app and runs what it posts in reply.
        host.idle();
        assertEquals("Incoming call: 0101234", ShadowToast.getTextOfLatestToast());
        host.until(() -> Host.text(main, R.id.main_btn_play).equals("PLAY"));
        assertFalse(host.service.get().mPlayer.isPlaying());
    }
}
