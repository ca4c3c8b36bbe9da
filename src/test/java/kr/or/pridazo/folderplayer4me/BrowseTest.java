package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Job 3: the listing, opening a folder and going up to the root. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void folderOpensSortedAndUpStopsAtRoot() {
        MainActivity main = host.main();
        assertEquals(host.root().getAbsolutePath(), Host.text(main, R.id.main_tv_currpath));
        File music = new File(host.root(), "Music");

        host.tap(main, "Music");
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(music.getAbsolutePath()));
        assertEquals(Arrays.asList("Sub", "notes.txt", "Track 1.ogg", "Track 2.mp3", "Track 10.mp3"), Host.names(main));
        assertEquals("5 Items", Host.text(main, R.id.main_tv_currpath_items));

        host.click(main.findViewById(R.id.main_btn_up));
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(host.root().getAbsolutePath()));
        assertNull(Host.find(main.getWindow().getDecorView(), "This is the top folder."));

        host.click(main.findViewById(R.id.main_btn_up_2));
        assertNotNull(Host.find(main.getWindow().getDecorView(), "This is the top folder."));
        assertEquals(host.root().getAbsolutePath(), Host.text(main, R.id.main_tv_currpath));
    }
}
