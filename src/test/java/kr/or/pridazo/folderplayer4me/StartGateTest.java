/*
 * Checks the first screen that Host.launch() opens. Under the ko qualifier it shows an agreement
 * and waits: OK stores the consent and moves to MainActivity, while cancel closes without storing.
 * In the default locale it finishes at once and starts MainActivity. Each test relaunches to see
 * whether the choice was remembered.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The agreement screen in a Korean locale, and the way straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartGateTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanStartShowsAgreementAndOkRemembersIt() {
        Activity gate = host.launch();
        assertTrue(Host.text(gate, R.id.privacy_agree_policy_tv).startsWith("This app reads"));
        assertTrue(Host.text(gate, R.id.privacy_agree_content_1_tv).startsWith("Do you agree"));
        assertFalse(gate.isFinishing());

        host.click(gate.findViewById(R.id.privacy_agree_ok_btn));
        // The finish after OK is waited for rather than asserted at once.
        host.until(gate::isFinishing);
        assertEquals(MainActivity.class.getName(), host.shadowApp.getNextStartedActivity().getComponent().getClassName());

        Activity again = host.launch();
        // After OK, a second launch skips the agreement: it finishes at once and starts
        // MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), host.shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "ko")
    public void cancelClosesWithoutStoring() {
        Activity gate = host.launch();
        host.click(gate.findViewById(R.id.privacy_agree_cancel_btn));
        assertTrue(gate.isFinishing());
        assertNull(host.shadowApp.getNextStartedActivity());

        Activity again = host.launch();
        // The relaunch is still waiting for an answer after cancel, since nothing was stored.
        assertFalse(again.isFinishing());
    }

    @Test
    public void otherLocaleGoesStraightToMain() {
        Activity gate = host.launch();
        assertTrue(gate.isFinishing());
        Intent next = host.shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
