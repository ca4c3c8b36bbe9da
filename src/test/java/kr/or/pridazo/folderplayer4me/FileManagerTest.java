/*
 * Exercises the file manager bar inside Music. A long press starts selecting and later taps toggle
 * checks; copy, paste with an optional move, delete, rename and new folder each act on the checked
 * items, mostly after an AlertDialog that Host answers. Empty or invalid input is reported by
 * toasts. The last test turns the feature off in Settings and checks that the bar and selecting go
 * away.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Selecting, copy and paste (or move), delete, rename and new folder. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * A new Host for each test, so files written or moved by one test do not reach the next.
     */
    private final Host host = new Host();
    private MainActivity main;
    private File music;

    @Before
    public void setUp() {
        main = host.main();
        music = new File(host.root(), "Music");
        // Every test starts inside Music.
        open(music);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void open(File folder) {
        // Clicks up at most once, so the target folder must lie in the current folder or in its
        // parent; if the path still differs, the wait below times out.
        if (!Host.text(main, R.id.main_tv_currpath).equals(folder.getParent())) {
            host.click(main.findViewById(R.id.main_btn_up));
        }
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(folder.getParent()));
        host.tap(main, folder.getName());
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(folder.getAbsolutePath()));
    }

    /**
     * Reads the checked flags from the adapter's FileItems, not from checkbox views, so rows that
     * are off screen count too.
     */
    private List<String> checked() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Host.list(main).getCount(); i++) {
            FileItem item = (FileItem) Host.list(main).getItemAtPosition(i);
            if (item.isChecked()) {
                names.add(item.getFileName());
            }
        }
        return names;
    }

    /**
     * The first name is long-pressed to start selecting; later taps then toggle checks instead of
     * opening anything.
     */
    private void select(String... names) {
        host.longPress(main, names[0]);
        for (int i = 1; i < names.length; i++) {
            host.tap(main, names[i]);
        }
    }

    private AlertDialog dialog() {
        return Host.dialog(AlertDialog.class);
    }

    private void yes() {
        host.answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void button(int id) {
        host.click(main.findViewById(id));
    }

    @Test
    public void longPressStartsSelectingAndUncheckingAllEndsIt() {
        select("notes.txt", "Sub");
        // Returned in list order, so Sub comes before notes.txt even though it was checked second.
        assertEquals(List.of("Sub", "notes.txt"), checked());
        // Child 0 is the Sub row, whose checkbox shows while selecting.
        CheckBox box = Host.list(main).getChildAt(0).findViewById(R.id.cb_fileitem_checked);
        assertEquals(View.VISIBLE, box.getVisibility());

        // Unchecking both items ends selecting: the checkboxes hide and the next tap on Sub opens
        // it.
        host.tap(main, "Sub");
        host.tap(main, "notes.txt");
        assertTrue(checked().isEmpty());
        assertEquals(View.GONE, box.getVisibility());
        host.tap(main, "Sub");
        host.until(() -> Host.text(main, R.id.main_tv_currpath).endsWith("Sub"));
    }

    @Test
    public void buttonsWithNothingCheckedToast() {
        // With nothing checked, each button only toasts; rename also refuses two checked items,
        // because it needs exactly one.
        button(R.id.main_btn_file_copy);
        assertEquals("Check the items to copy.", ShadowToast.getTextOfLatestToast());
        button(R.id.main_btn_file_paste);
        assertEquals("Nothing to paste. Copy first.", ShadowToast.getTextOfLatestToast());
        button(R.id.main_btn_file_delete);
        assertEquals("Check the items to delete.", ShadowToast.getTextOfLatestToast());
        button(R.id.main_btn_file_rename);
        assertEquals("Check one item to rename.", ShadowToast.getTextOfLatestToast());
        select("notes.txt", "Sub");
        button(R.id.main_btn_file_rename);
        assertEquals("Check one item to rename.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPasteCopiesAndMoveMoves() {
        File dest = new File(host.root(), "Dest");
        dest.mkdirs();
        select("notes.txt", "Sub");
        button(R.id.main_btn_file_copy);
        Button paste = main.findViewById(R.id.main_btn_file_paste);
        // After copy the paste button turns IndianRed to show something is waiting, and the checks
        // are cleared.
        assertEquals(ContextCompat.getColor(main, R.color.IndianRed), paste.getCurrentTextColor());
        assertEquals("Copied. Open a folder and paste.", ShadowToast.getTextOfLatestToast());
        assertTrue(checked().isEmpty());

        open(dest);
        // Paste asks first; Sub is copied with its content, the sources stay in Music, and the
        // button turns Black again.
        button(R.id.main_btn_file_paste);
        yes();
        host.until(() -> Host.names(main).contains("notes.txt") && Host.names(main).contains("Sub"));
        assertTrue(new File(dest, "Sub/inside.mp3").isFile());
        assertTrue(new File(music, "notes.txt").isFile());
        assertEquals(ContextCompat.getColor(main, R.color.Black), paste.getCurrentTextColor());

        // The same copied items are pasted again, so the copy outlives the first paste; with move
        // ticked, the sources leave Music.
        File moved = new File(host.root(), "Moved");
        moved.mkdirs();
        open(moved);
        button(R.id.main_btn_file_paste);
        host.click(dialog().findViewById(R.id.cb_paste_ismove));
        yes();
        host.until(() -> Host.names(main).contains("notes.txt"));
        assertTrue(new File(moved, "Sub/inside.mp3").isFile());
        assertFalse(new File(music, "notes.txt").exists());
        assertFalse(new File(music, "Sub").exists());
    }

    @Test
    public void moveThatCannotCopyKeepsTheSource() {
        // Pastes back into Music, the folder the items came from, with move ticked; both sources
        // must survive, and the button's return to Black marks the end of the paste.
        select("notes.txt", "Sub");
        button(R.id.main_btn_file_copy);
        button(R.id.main_btn_file_paste);
        host.click(dialog().findViewById(R.id.cb_paste_ismove));
        yes();
        Button paste = main.findViewById(R.id.main_btn_file_paste);
        host.until(() -> paste.getCurrentTextColor() == ContextCompat.getColor(main, R.color.Black));
        assertTrue(new File(music, "notes.txt").isFile());
        assertTrue(new File(music, "Sub/inside.mp3").isFile());
    }

    @Test
    public void deleteRemovesAfterTheQuestion() {
        select("notes.txt", "Sub");
        button(R.id.main_btn_file_delete);
        // Answering no keeps the files; answering yes removes notes.txt and the non-empty Sub,
        // while the other files stay.
        host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(music, "notes.txt").exists());

        button(R.id.main_btn_file_delete);
        yes();
        host.until(() -> !Host.names(main).contains("notes.txt"));
        assertFalse(new File(music, "notes.txt").exists());
        assertFalse(new File(music, "Sub").exists());
        assertTrue(new File(music, "Track 2.mp3").exists());
    }

    @Test
    public void renameNeedsANameOfTheRightLength() {
        select("notes.txt");
        button(R.id.main_btn_file_rename);
        EditText name = dialog().findViewById(R.id.et_rename_filename);
        assertEquals("notes.txt", name.getText().toString());
        name.setText("a.tx");
        yes();
        assertEquals("A file name needs five characters or more.", ShadowToast.getTextOfLatestToast());

        button(R.id.main_btn_file_rename);
        ((EditText) dialog().findViewById(R.id.et_rename_filename)).setText("todo.txt");
        yes();
        host.until(() -> Host.names(main).contains("todo.txt"));
        assertFalse(new File(music, "notes.txt").exists());

        select("Sub");
        button(R.id.main_btn_file_rename);
        ((EditText) dialog().findViewById(R.id.et_rename_filename)).setText("");
        yes();
        assertEquals("A folder needs a name.", ShadowToast.getTextOfLatestToast());
        button(R.id.main_btn_file_rename);
        ((EditText) dialog().findViewById(R.id.et_rename_filename)).setText("B");
        yes();
        host.until(() -> Host.names(main).contains("B"));
        assertTrue(new File(music, "B/inside.mp3").isFile());
    }

    @Test
    public void newFolderNeedsAName() {
        button(R.id.main_btn_file_mkdir);
        // Confirming with the name left empty only toasts; "New" is then created as a folder.
        yes();
        assertEquals("Enter a folder name.", ShadowToast.getTextOfLatestToast());

        button(R.id.main_btn_file_mkdir);
        ((EditText) dialog().findViewById(R.id.et_makefolder_foldername)).setText("New");
        yes();
        host.until(() -> Host.names(main).contains("New"));
        assertTrue(new File(music, "New").isDirectory());
    }

    @Test
    public void fileManagerOffHidesTheBarAndSelecting() {
        // Settings opens through the sleep timer button; clicking the row turns the file manager
        // off, and the resume lets MainActivity pick up the change.
        SettingsActivity settings = host.settings(main);
        host.clickText(settings, "Use the file manager");
        host.resume(main);
        assertEquals(View.GONE, main.findViewById(R.id.main_include_layout_filemanager).getVisibility());
        host.longPress(main, "notes.txt");
        assertTrue(checked().isEmpty());
    }
}
