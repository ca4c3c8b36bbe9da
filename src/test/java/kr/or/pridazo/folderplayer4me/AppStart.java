package kr.or.pridazo.folderplayer4me;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
        Host host = new Host();
        for (String name : new String[] {"Track 10.mp3", "Track 2.mp3", "song.ogg", "cover.jpg", "notes.txt"}) {
            host.write(new File(host.root(), name));
        }
        MainActivity main = host.main();
        String first = null;
        for (String name : Host.names(main)) {
            if (first == null && name.endsWith(".mp3")) {
                first = name;
            }
        }
        host.tap(main, first);
        host.until(() -> Host.text(main, R.id.main_btn_play).equals("PAUSE"));

        System.out.println("Folder: " + Host.text(main, R.id.main_tv_currpath) + " (" + Host.text(main, R.id.main_tv_currpath_items) + ")");
        for (String name : Host.names(main)) {
            System.out.println("  " + name);
        }
        System.out.println("Playing: " + Host.text(main, R.id.main_tv_filename));
        System.out.println("Play button: " + Host.text(main, R.id.main_btn_play));

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        host.close();
    }
}
