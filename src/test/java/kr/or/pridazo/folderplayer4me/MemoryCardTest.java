/*
 * Simulates a removable memory card under Robolectric and checks how MainActivity reaches it
 * through a document tree. setUp adds an external directory, marks its app folder removable and
 * writes one audio file into it. The ContextImpl shadow then reports that folder as the second
 * external files dir. pickTree answers the tree picker once, and the tree URI is kept in
 * preferences. openCard then waits until the card root is listed. CardDocuments, registered only
 * by the two file-operation tests, turns document ids into paths under the card, so created
 * folders land on disk and a refused open makes a move fail.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

/** A removable volume, its tree asked for once through the system picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCardTest.ShadowCardContext.class)
public class MemoryCardTest {
    /**
     * The URI returned as the picker's result. Its authority is the one CardDocuments is
     * registered under, and the test expects it stored verbatim.
     */
    static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/CARD-1234%3A");
    /**
     * Static so that the static nested shadow and provider can reach it. setUp assigns it before
     * each test.
     */
    static File card;
    private final Host host = new Host();

    /** The device's app folders: the primary one and one on the removable card. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowCardContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The second entry is the card's app folder, created so that it exists. The first
            // comes from the inherited getExternalFilesDir.
            File files = new File(card, "Android/data/kr.or.pridazo.folderplayer4me/files");
            files.mkdirs();
            return new File[] {getExternalFilesDir(type), files};
        }
    }

    /**
     * The system's documents provider for the card, as far as Robolectric can host one: it makes
     * and deletes documents. Robolectric's ContentResolver asks providers in the pre-O query form,
     * which DocumentsProvider refuses, so no document can be looked up or listed here. It opens
     * none either, so a copy onto the card fails as on a full card.
     */
    public static class CardDocuments extends DocumentsProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        private static File file(String documentId) {
            // Strips the fixed root prefix and resolves the rest under the card, so
            // "CARD-1234:Card Music/x.mp3" maps to card/Card Music/x.mp3. The substring call
            // throws for ids shorter than the prefix.
            return new File(card, documentId.substring("CARD-1234:".length()));
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) {
            // The root id ends in a colon, so a child name is appended there directly and after a
            // slash elsewhere. For example, "CARD-1234:" with "Made" gives "CARD-1234:Made", and
            // that with "Sub" gives "CARD-1234:Made/Sub". Every created document becomes a
            // directory, whatever the mimeType.
            String id = parentId.endsWith(":") ? parentId + displayName : parentId + "/" + displayName;
            file(id).mkdirs();
            return id;
        }

        @Override
        public void deleteDocument(String documentId) {
            file(documentId).delete();
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            // A plain prefix test, so the root id counts as the parent of every id on the card.
            return documentId.startsWith(parentId);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) {
            throw new UnsupportedOperationException();
        }
    }

    @Before
    public void setUp() {
        card = ShadowEnvironment.addExternalDir("card");
        // Marks the same folder the shadow returns second as removable, so the app treats it as a
        // card.
        ShadowEnvironment.setExternalStorageRemovable(new File(card, "Android/data/kr.or.pridazo.folderplayer4me/files"), true);
        // The one audio file that the listing and move tests look for.
        host.write(new File(card, "Card Music/x.mp3"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Taps the card's button, agrees to pick its tree, and answers as the system picker. */
    private void pickTree(MainActivity main) {
        // The same card button starts the tree request here and, once a tree is stored, opens the
        // card in openCard.
        host.click(main.findViewById(R.id.main_btn_ext));
        // Agrees in the dialog shown before the picker. Only after that is
        // ACTION_OPEN_DOCUMENT_TREE expected as the next intent started for a result.
        host.answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Hands the picker's own intent back with RESULT_OK and TREE as data, as the system picker
        // would.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE));
    }

    private void openCard(MainActivity main) {
        host.click(main.findViewById(R.id.main_btn_ext));
        // The path label showing the card's absolute path means the listing has switched to the
        // card root.
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(card.getAbsolutePath()));
    }

    @Test
    public void cardButtonAsksOnceForTheTreeThenListsTheCard() {
        MainActivity main = host.main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_ext).getVisibility());
        pickTree(main);
        assertEquals(TREE.toString(), UtilStatic.getPrefGenerals(main).getString(UtilStatic.EXTERNAL_STORAGE_TREE_URI, null));

        openCard(main);
        // No dialog after this tap shows that the tree is not asked for again once it is stored.
        assertNull(Host.dialog(AlertDialog.class));
        assertEquals("Card Music", Host.names(main).get(1));
        host.click(main.findViewById(R.id.main_btn_up));
        // At the card root, Up goes no higher and instead shows a message found in the window's
        // view tree.
        assertNotNull(Host.find(main.getWindow().getDecorView(), "This is the top folder."));
    }

    private void cardDocuments() {
        // Registers CardDocuments under the tree's authority, with MANAGE_DOCUMENTS for both read
        // and write, so requests for URIs under TREE reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = TREE.getAuthority();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(CardDocuments.class).create(info);
    }

    @Test
    public void newFolderOnTheCardGoesThroughItsDocuments() {
        cardDocuments();
        MainActivity main = host.main();
        pickTree(main);
        openCard(main);

        host.click(main.findViewById(R.id.main_btn_file_mkdir));
        ((EditText) Host.dialog(AlertDialog.class).findViewById(R.id.et_makefolder_foldername)).setText("Made");
        host.answer(DialogInterface.BUTTON_POSITIVE);
        host.until(() -> Host.names(main).contains("Made"));
        // Checked on disk as well, since createDocument is what makes the directory under the
        // card.
        assertTrue(new File(card, "Made").isDirectory());
    }

    @Test
    public void moveOnTheCardThatCannotCopyKeepsTheSource() {
        cardDocuments();
        MainActivity main = host.main();
        pickTree(main);
        openCard(main);
        host.tap(main, "Card Music");
        // The long press selects x.mp3 and copy marks it. Up then returns to the card root, where
        // the paste goes.
        host.longPress(main, "x.mp3");
        host.click(main.findViewById(R.id.main_btn_file_copy));
        host.click(main.findViewById(R.id.main_btn_up));
        host.until(() -> Host.text(main, R.id.main_tv_currpath).equals(card.getAbsolutePath()));

        Button paste = main.findViewById(R.id.main_btn_file_paste);
        host.click(paste);
        // Ticks the move box so the paste is a move rather than a copy.
        host.click(Host.dialog(AlertDialog.class).findViewById(R.id.cb_paste_ismove));
        host.answer(DialogInterface.BUTTON_POSITIVE);
        // The paste button's text turning black is taken as the end of the operation.
        host.until(() -> paste.getCurrentTextColor() == ContextCompat.getColor(main, R.color.Black));
        // The source stays because the copy step fails at openDocument, so nothing is deleted.
        assertTrue(new File(card, "Card Music/x.mp3").isFile());
    }
}
