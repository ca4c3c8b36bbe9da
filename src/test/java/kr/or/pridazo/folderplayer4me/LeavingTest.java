/*
 * Drives MainActivity and SettingsActivity through the Back key under Robolectric and checks how
 * each screen leaves. The main-screen tests read the close dialog's images by resource id, which
 * pins both the English and the Korean drawable sets. They then leave the dialog by a button or by
 * its close image. The settings test checks that a first Back stores a date-hour preference and
 * finishes only once queued work runs, while a second Back in the same run finishes at once. Each
 * test uses its own Host, which is closed after it.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

/** Back on the main screen asks before closing; Back in Settings takes the ad path. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the resource id that a dialog ImageView's drawable was created from, read through
     * Robolectric's drawable shadow. The cast fails if the view with that id is not an ImageView.
     */
    private static int image(AlertDialog dialog, int id) {
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backAsksAndYesOrCloseImageFinishes() {
        MainActivity main = host.main();
        host.back(main);
        AlertDialog dialog = Host.dialog(AlertDialog.class);
        assertEquals(R.drawable.dialog_alert_close_en, image(dialog, R.id.iv_dialog_close));
        assertEquals(R.drawable.dialog_alert_info_en, image(dialog, R.id.iv_dialog_info));
        assertEquals(R.drawable.dialog_alert_go_blog_en, image(dialog, R.id.iv_dialog_go_blog));
        assertNotNull(dialog.findViewById(R.id.adview_admob_dialog));
        // The negative button only dismisses: the dialog hides but the activity keeps running, so
        // the next Back opens a fresh dialog whose positive button then finishes it.
        host.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        host.back(main);
        host.click(Host.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanImagesAndTheCloseImageFinishes() {
        host.grantStorage();
        Activity gate = host.launch();
        // Launches the first screen, taps its agree button and waits until it starts the next
        // activity, which is then followed and taken as MainActivity.
        host.click(gate.findViewById(R.id.privacy_agree_ok_btn));
        host.until(() -> host.shadowApp.peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) host.follow();
        host.back(main);
        AlertDialog dialog = Host.dialog(AlertDialog.class);
        assertEquals(R.drawable.dialog_alert_close_ko, image(dialog, R.id.iv_dialog_close));
        assertEquals(R.drawable.dialog_alert_info_ko, image(dialog, R.id.iv_dialog_info));
        assertEquals(R.drawable.dialog_alert_go_blog_ko, image(dialog, R.id.iv_dialog_go_blog));
        // Tapping the close image finishes the activity by itself, without any dialog button.
        host.click(dialog.findViewById(R.id.iv_dialog_close));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsBackTakesTheAdPathOnceAnHour() {
        MainActivity main = host.main();
        SettingsActivity settings = host.settings(main);
        Host.pressBack(settings);
        // The first Back leaves a non-empty date-hour string in the general preferences. The
        // second Back below, in the same run, finishes the screen straight away instead.
        assertNotEquals("", UtilStatic.getPrefGenerals(main).getString(UtilStatic.ADMOB_INTERSTITIALAD_DATEHOUR, ""));
        // The interstitial finishes the screen once it has loaded.
        assertFalse(settings.isFinishing());
        // Until queued work runs, the first settings screen stays open, so idling the looper is
        // what brings the finish.
        host.idle();
        assertTrue(settings.isFinishing());

        SettingsActivity again = host.settings(main);
        Host.pressBack(again);
        assertTrue(again.isFinishing());
    }
}
