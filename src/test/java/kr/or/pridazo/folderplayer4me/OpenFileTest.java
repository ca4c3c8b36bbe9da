/*
 * Taps a text file in the Music folder and checks the VIEW intent started for it. The intent must
 * carry the plain-text type, a content URI under the app's provider authority and a read grant, so
 * the receiving app can open the file without storage access.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A file that is not audio is offered to other apps through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void textFileIsOfferedWithContentUriAndType() {
        MainActivity main = host.main();
        host.tap(main, "Music");
        host.tap(main, "notes.txt");
        // The activity start is observed only after the tap's queued work has run, so the test
        // waits for it.
        host.until(() -> host.shadowApp.peekNextStartedActivity() != null);

        Intent intent = host.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("kr.or.pridazo.folderplayer4me.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI path is "/root" followed by the file's absolute path, so /x/Music/notes.txt
        // would appear as /root/x/Music/notes.txt.
        assertEquals("/root" + new File(host.root(), "Music/notes.txt").getAbsolutePath(), intent.getData().getPath());
    }
}
