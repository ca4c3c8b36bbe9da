/*
 * Plain unit checks of shared helpers, run under Robolectric. They cover the name comparator's
 * order, a FileItem list parcelled and read back inside an Intent, the UtilStatic file-type, time
 * and size formatters, and the notification receiver ignoring an unknown command. No activity or
 * Host is involved, and each test builds its own inputs.
 */
package kr.or.pridazo.folderplayer4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.or.pridazo.folderplayer4me.utils.AlphaNumericStringComparator;
import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

/** Shared rules: name order, the list's trip to the service, file kinds. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void namesSortAsPeopleReadThem() {
        List<String> names = new ArrayList<>(Arrays.asList("track 10", "Track 2", "b", "Track 02b", "A", "Track", "Track 1"));
        names.sort(new AlphaNumericStringComparator());
        // Case is ignored, so b sorts after A and track 10 comes last. Digit runs compare by
        // value, so 2 comes before 10, and a name that is a prefix comes first, so Track comes
        // before Track 1. Track 02b follows Track 2 since 02 equals 2 and the b is extra.
        assertEquals(Arrays.asList("A", "b", "Track", "Track 1", "Track 2", "Track 02b", "track 10"), names);
    }

    @Test
    public void playingListSurvivesTheTripToTheService() {
        // The arguments match the getters checked below: position 4, path, name, length 61000 ms
        // and directory flag 0. The second item uses flag 1.
        FileItem item = new FileItem(4, "/music/a.mp3", "a.mp3", 61000, 0);
        item.setChecked(true);
        ArrayList<FileItem> list = new ArrayList<>(Arrays.asList(item, new FileItem(5, "/music/Sub", "Sub", 0, 1)));
        Intent intent = new Intent().putParcelableArrayListExtra("Play_List", list);
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and rebuilding it copies the list as a trip across
        // processes would. setDataPosition(0) rewinds so reading starts at the first byte written.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras need FileItem's class loader to rebuild FileItem objects.
        received.setExtrasClassLoader(FileItem.class.getClassLoader());
        ArrayList<FileItem> back = received.getParcelableArrayListExtra("Play_List");
        FileItem first = back.get(0);
        assertEquals(4, first.getPosition());
        assertEquals("/music/a.mp3", first.getFilePath());
        assertEquals("a.mp3", first.getFileName());
        assertEquals(61000, first.getTimeLength());
        assertEquals(0, first.getDirectory());
        assertTrue(first.isChecked());
        assertEquals(1, back.get(1).getDirectory());
        assertFalse(back.get(1).isChecked());
    }

    @Test
    public void fileKindsTimesAndSizes() {
        assertTrue(UtilStatic.isAudioFile(new File("a.mp3")));
        assertTrue(UtilStatic.isAudioFile(new File("a.ogg")));
        assertTrue(UtilStatic.isAudioFile(new File("a.wav")));
        assertFalse(UtilStatic.isAudioFile(new File("a.txt")));
        assertTrue(UtilStatic.isImageFile(new File("a.jpg")));
        // 125000 ms is 2 min 5 s, so 02:05, and 3725000 ms is 1 h 2 min 5 s, so 01:02:05. 1536
        // bytes over 1024 is 1.5, shown with two decimals.
        assertEquals("02:05", UtilStatic.getTimeString(125000));
        assertEquals("01:02:05", UtilStatic.getRemainTimeToString(3725000));
        assertEquals("1.50 KB", UtilStatic.getStringSizeLengthFile(1536));
    }

    @Test
    public void notificationReceiverActsOnlyOnStopService() {
        Intent intent = new Intent(UtilStatic.ACTION_NOTIFICATION).putExtra(UtilStatic.COMMAND, "Other");
        new ReceiverNotification().onReceive(RuntimeEnvironment.getApplication(), intent);
        // A command other than the stop-service one records no stop request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }
}
