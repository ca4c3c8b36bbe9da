package kr.or.pridazo.folderplayer4me;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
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
    private int mStartId = 0;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    Host grantStorage() {
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return this;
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

    /** Runs the main looper and delivers what was asked of the service, until nothing is left. */
    void idle() {
        boolean busy = true;
        while (busy) {
            // A millisecond lets the Choreographer lay out and draw what changed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            busy = false;
            Intent stopped;
            while ((stopped = shadowApp.getNextStoppedService()) != null) {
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
