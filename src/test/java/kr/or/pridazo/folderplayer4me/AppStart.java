package kr.or.pridazo.folderplayer4me;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here (not a test; mvn's default test run leaves it
 * out): launches the app as Android would, with storage permission granted and sample files in
 * the storage root, taps the first audio file, prints the main screen and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = new Host().grantStorage();
        File root = host.root();
        File music = new File(root, "Music");
        music.mkdirs();
        for (String name : new String[] {"Track 10.mp3", "Track 2.mp3", "song.ogg", "cover.jpg", "notes.txt"}) {
            write(new File(root, name));
        }
        write(new File(music, "inside.mp3"));

        host.launch();
        Activity activity = host.follow();
        host.until(() -> ((ListView) activity.findViewById(R.id.main_lv_file_items)).getCount() > 0);
        activity.getWindow().getDecorView().findViewById(R.id.permission_set_btn);
        ListView list = activity.findViewById(R.id.main_lv_file_items);
        int first = -1;
        for (int i = 0; i < list.getCount() && first < 0; i++) {
            if (((FileItem) list.getItemAtPosition(i)).getFileName().endsWith(".mp3")) {
                first = i;
            }
        }
        list.performItemClick(list.getChildAt(first), first, first);
        Button play = activity.findViewById(R.id.main_btn_play);
        host.until(() -> play.getText().toString().equals("PAUSE"));

        System.out.println("Folder: " + text(activity, R.id.main_tv_currpath) + " (" + text(activity, R.id.main_tv_currpath_items) + ")");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + ((FileItem) list.getItemAtPosition(i)).getFileName());
        }
        System.out.println("Playing: " + text(activity, R.id.main_tv_filename));
        System.out.println("Play button: " + play.getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        host.close();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void write(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
    }
}
