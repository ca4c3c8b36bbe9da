/*
 * Checks the storage panel on the main screen. Tapping the creator line toggles it, and while
 * shown it gives the total, used and free space of the host's storage root, plus the used share on
 * two progress views. A second test turns the panel on through SettingsActivity and expects it
 * after resuming.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import kr.or.pridazo.folderplayer4me.utils.Storage;

/** Total, used and free space, and the used share on the circles. */
@RunWith(RobolectricTestRunner.class)
public class StorageStateTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private static int progress(MainActivity main, int id) {
        // Reads the view's private mProgress field by reflection, so any view passed in must
        // declare that field.
        return ReflectionHelpers.getField(main.findViewById(id), "mProgress");
    }

    @Test
    public void creatorLineShowsSpaceAndUsedShare() {
        MainActivity main = host.main();
        View storage = main.findViewById(R.id.main_include_layout_storage);
        assertEquals(View.GONE, storage.getVisibility());

        host.click(main.findViewById(R.id.main_tv_creator));
        assertEquals(View.VISIBLE, storage.getVisibility());
        File root = host.root();
        long total = root.getTotalSpace();
        assertEquals("Total: " + Storage.formatSizeLong(total), Host.text(main, R.id.main_tv_int_storage_total));
        assertTrue(Host.text(main, R.id.main_tv_int_storage_used).startsWith("Used: "));
        assertTrue(Host.text(main, R.id.main_tv_int_storage_avail).startsWith("Free: "));
        // Used share in whole percent, truncated: a total of 200 GB with 50 GB free gives 150 *
        // 100 / 200 = 75.
        int percent = (int) ((total - root.getFreeSpace()) * 100.0 / total);
        // Accepts one point below the test's figure, so a rounding difference or a change in free
        // space between the two readings does not fail it.
        host.until(() -> progress(main, R.id.main_circle_progress_internal) >= percent - 1);
        assertEquals(progress(main, R.id.main_circle_progress_internal), progress(main, R.id.main_btn_int));
        // The external storage button stays hidden in this setup.
        assertEquals(View.GONE, main.findViewById(R.id.main_btn_ext).getVisibility());

        host.click(main.findViewById(R.id.main_tv_creator));
        assertEquals(View.GONE, storage.getVisibility());
    }

    @Test
    public void settingShowsItOnResume() {
        MainActivity main = host.main();
        SettingsActivity settings = host.settings(main);
        host.clickText(settings, "Show the storage state");
        host.resume(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_include_layout_storage).getVisibility());
    }
}
