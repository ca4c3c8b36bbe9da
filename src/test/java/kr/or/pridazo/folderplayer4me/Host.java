package kr.or.pridazo.folderplayer4me;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: grants permissions, gives MediaPlayer its
 * media info, launches activities from their intents and hands started services their intents.
 */
class Host {
    static final int DURATION = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    ServiceController<PlayerService> service;
    /** The Command extra of every intent delivered to the service, in order. */
    final List<String> commands = new ArrayList<>();
    private int mStartId = 0;

    /** Writes a small file; an audio name also gets the media info that MediaPlayer plays. */
    File write(File file) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        if (file.getName().endsWith(".mp3") || file.getName().endsWith(".ogg")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        return file;
    }

    /** Sample files: Music holds three tracks, a hidden one, a text file and a folder. */
    void music() {
        for (String name : new String[] {"Track 10.mp3", "Track 2.mp3", "Track 1.ogg", ".hidden.mp3", "notes.txt", "Sub/inside.mp3"}) {
            write(new File(root(), "Music/" + name));
        }
    }

    /** Launches the app with storage granted and answers the first start's permission dialog. */
    MainActivity main() {
        grantStorage();
        music();
        launch();
        MainActivity main = (MainActivity) follow();
        click(dialog(DialogPermission.class).findViewById(R.id.permission_set_btn));
        until(() -> list(main).getCount() > 0);
        return main;
    }

    /** The newest dialog of that class that is showing, or null. */
    static <T extends Dialog> T dialog(Class<T> cls) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (cls.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return cls.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /** Clicks a button of the newest AlertDialog. */
    void answer(int which) {
        click(dialog(AlertDialog.class).getButton(which));
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.main_lv_file_items);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names that the list shows, in order. */
    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileItem) list.getItemAtPosition(i)).getFileName());
        }
        return names;
    }

    /** The TextView under root that shows that text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row or button that shows that text, as a finger would. */
    void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** Presses and releases the Back key. */
    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    void back(Activity activity) {
        pressBack(activity);
        idle();
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    /** Opens the folder, taps the track and waits until it plays. */
    void play(Activity activity, String folder, String track) {
        tap(activity, folder);
        tap(activity, track);
        until(() -> text(activity, R.id.main_btn_play).equals("PAUSE"));
    }

    /** Presses the row with that name until the list takes it as a long press, then lifts. */
    void longPress(Activity activity, String name) {
        ListView list = list(activity);
        View row = scrollTo(activity, name);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The laid out row that shows that name, or null. */
    static View row(Activity activity, String name) {
        ListView list = list(activity);
        return list.getChildAt(names(activity).indexOf(name) - list.getFirstVisiblePosition());
    }

    /** Scrolls the list until the row with that name is laid out, and returns it. */
    View scrollTo(Activity activity, String name) {
        until(() -> names(activity).contains(name));
        if (row(activity, name) == null) {
            list(activity).setSelection(names(activity).indexOf(name));
        }
        until(() -> row(activity, name) != null);
        return row(activity, name);
    }

    /** Taps the row with that name. */
    void tap(Activity activity, String name) {
        View row = scrollTo(activity, name);
        int position = names(activity).indexOf(name);
        list(activity).performItemClick(row, position, position);
        idle();
    }

    void grantStorage() {
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** The storage root MainActivity shows: four folders above the app's external files folder. */
    File root() {
        return ContextCompat.getExternalFilesDirs(app, null)[0].getParentFile().getParentFile()
                .getParentFile().getParentFile();
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER filter names. */
    Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the app's next activity that an activity asked for. */
    Activity follow() {
        idle();
        Intent intent = shadowApp.getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens Settings through the main screen's sleep timer button. */
    SettingsActivity settings(MainActivity main) {
        click(main.findViewById(R.id.main_btn_sleep_timer));
        return (SettingsActivity) follow();
    }

    /** Pauses and resumes the activity, as when the user comes back to it. */
    void resume(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        idle();
    }

    /** Runs the main looper and delivers what was asked of the service, until nothing is left. */
    void idle() {
        boolean busy = true;
        while (busy) {
            // A millisecond lets the Choreographer lay out and draw what changed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            busy = false;
            while (shadowApp.getNextStoppedService() != null) {
                if (service != null) {
                    ServiceController<PlayerService> s = service;
                    service = null;
                    s.destroy();
                }
                busy = true;
            }
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(PlayerService.class, started).create();
                }
                commands.add(started.getStringExtra("Command"));
                service.withIntent(started).startCommand(0, ++mStartId);
                busy = true;
            }
        }
    }

    /** Idles until the condition holds, giving background threads time to post their work. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the activities and the service, so no receiver or thread outlives the run. */
    void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
        idle();
    }
}
