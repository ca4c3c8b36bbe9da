/*
 * Drives MainActivity through Host under Robolectric. The first test opens Music, checks how the
 * listing is ordered and counted, goes up to the root and checks the top-folder message. The
 * second checks that a list row reused while a thumbnail is loading keeps the icon of the item it
 * now shows.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The listing, opening a folder and going up to the root. */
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
        // Sub is listed first although "sub" sorts after "notes" as text, so folders come first;
        // Track 2 precedes Track 10 because digits compare by value; .hidden.mp3 is left out.
        assertEquals(Arrays.asList("Sub", "notes.txt", "Track 1.ogg", "Track 2.mp3", "Track 10.mp3"), Host.names(main));
        // Five items, since the hidden file is not counted.
        assertEquals("5 Items", Host.text(main, R.id.main_tv_currpath_items));

        host.click(main.findViewById(R.id.main_btn_up));
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(host.root().getAbsolutePath()));
        // Going up from Music to the root is a normal step, so the top-folder text is not shown
        // yet.
        assertNull(Host.find(main.getWindow().getDecorView(), "This is the top folder."));

        // At the root the second up button cannot go higher: it shows the text in the window and
        // the path stays the same.
        host.click(main.findViewById(R.id.main_btn_up_2));
        assertNotNull(Host.find(main.getWindow().getDecorView(), "This is the top folder."));
        assertEquals(host.root().getAbsolutePath(), Host.text(main, R.id.main_tv_currpath));
    }

    @Test
    public void rowReusedWhileItsPictureLoadsKeepsItsOwnIcon() throws IOException {
        File pictures = new File(host.root(), "Pictures");
        host.write(new File(pictures, "a.mp3"));
        // Thirty text files, n10 to n39, push z.png to the end of the list and off screen.
        for (int i = 10; i < 40; i++) {
            host.write(new File(pictures, "n" + i + ".txt"));
        }
        // A real 8x8 PNG, so a thumbnail can actually be decoded.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "z.png"));
        MainActivity main = host.main();
        host.tap(main, "Pictures");
        host.until(() -> Host.names(main).contains("z.png"));
        // Off screen, so the list has not asked for the picture yet.
        assertNull(Host.row(main, "z.png"));

        ListView list = Host.list(main);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        // In the order a.mp3, n10 to n39, z.png, this is index 31.
        int picture = Host.names(main).indexOf("z.png");
        // Two rows wait for the same load; the first is reused for a.mp3, as the list reuses rows,
        // before the picture arrives.
        View row = adapter.getView(picture, null, list);
        // A second row for the same position also waits for the picture; its drawable turning into
        // a TransitionDrawable signals that the load has finished.
        ImageView other = adapter.getView(picture, null, list).findViewById(R.id.iv_fileitem_directory);
        // The first row is bound again to position 0, which is a.mp3.
        adapter.getView(0, row, list);
        host.until(() -> other.getDrawable() instanceof TransitionDrawable);
        ImageView icon = row.findViewById(R.id.iv_fileitem_directory);
        // Once the load is done, the reused row must still show the audio icon and not the
        // picture.
        assertEquals(R.drawable.audio_72, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
