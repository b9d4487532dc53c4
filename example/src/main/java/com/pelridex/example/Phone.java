/*
 * Drives MainActivity under Robolectric through a script of steps read from the ad.steps property.
 * screens is a stack of activity controllers, with the host at the bottom, and each step acts on
 * the top screen. After the start and after each step, settle pumps the main looper for a
 * wall-clock window. In that window it opens the activities the SDK starts, runs started services
 * as DownloadService and closes finishing screens. It also prints new toasts, changed notification
 * text and changes to the shared player's volume.
 */
package com.pelridex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.pelridex.sdk.ad.component.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone for the example host under Robolectric: it starts the host, then every screen
 * and service the SDK asks for, and carries out the steps in the ad.steps setting, one by one:
 * prepare and complete (the player's listeners), wait:SECONDS, tap:VIEW_ID (in the open dialog,
 * else on the front screen), dialog:ok and dialog:cancel, back, leave and return (pause and resume
 * the front screen), and notification (tap the latest notification). Not a test: the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index 0 is the host; settle pops finishing screens only while more than one is left.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final MediaPlayer player = new MediaPlayer();
    /**
     * How many toasts have been printed so far, used as the starting index into the shown list.
     */
    int toasts;
    /**
     * The last volume printed; it starts at 0.0, so the first non-zero volume is printed.
     */
    float volume;
    /**
     * The last notification text printed, so that an unchanged notification is not printed on
     * every pass.
     */
    String notification = "";

    @Test
    public void run() throws Exception {
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        settle(2000);
        // The default script prepares the video, completes it and taps the view named
        // reward_ad_close.
        for (String step : System.getProperty("ad.steps", "prepare,complete,tap:reward_ad_close").split(",")) {
            System.out.println("phone: " + step);
            Activity front = screens.get(screens.size() - 1).get();
            // For "wait:3" this gives "3"; a step without a colon gets itself back, because
            // indexOf returns -1, and it is not used.
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.equals("prepare")) {
                shadowOf(video(front)).getOnPreparedListener().onPrepared(player);
            } else if (step.equals("complete")) {
                shadowOf(video(front)).getOnCompletionListener().onCompletion(player);
            } else if (step.startsWith("wait:")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
            } else if (step.startsWith("tap:")) {
                // Ids are looked up by name at run time; a name that is not found gives 0.
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A view in the showing dialog wins; otherwise the id is looked up on the front
                // screen.
                View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
                (view != null ? view : front.findViewById(id)).performClick();
            } else if (step.startsWith("dialog:")) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(arg.equals("ok")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            } else if (step.equals("back")) {
                // Goes through the front activity's own back handling, not the controller.
                front.onBackPressed();
            } else if (step.equals("leave")) {
                // Only pauses the screen; "return" resumes the same controller.
                screens.get(screens.size() - 1).pause();
            } else if (step.equals("return")) {
                screens.get(screens.size() - 1).resume();
            } else if (step.equals("notification")) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                List<Notification> posted = shadowOf(manager).getAllNotifications();
                // Fires the latest notification's PendingIntent; the next settle picks up any
                // activity or service it starts.
                posted.get(posted.size() - 1).contentIntent.send();
            }
            // Gives whatever the step set off time to run before the next step reads the front
            // screen.
            settle(1500);
        }
        System.out.println("phone: done");
    }

    static VideoView video(Activity screen) {
        // Resolved by name, because this module does not refer to the SDK's R class.
        return screen.findViewById(screen.getResources().getIdentifier("reward_ad_video", "id", screen.getPackageName()));
    }

    /** Runs the main thread for a while, starting what the SDK asks for and printing what it shows. */
    void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes one intent per pass: an activity with a component is built and pushed, while
            // one without a component is only printed.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("phone: opens " + started.getComponent().getShortClassName());
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                screens.add(Robolectric.buildActivity(screen, started).setup());
            } else if (started != null) {
                System.out.println("phone: hands to the system " + started.getAction() + " " + started.getData() + " " + started.getPackage());
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                System.out.println("phone: runs " + service.getComponent().getShortClassName());
                // Built as DownloadService whatever the intent names; handleIntent runs its work
                // on this thread, inside settle.
                Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
            }
            // Pops every finishing screen from the top, taking each through pause, stop and
            // destroy; the host at index 0 is never popped.
            while (screens.size() > 1 && screens.get(screens.size() - 1).get().isFinishing()) {
                System.out.println("phone: closes " + screens.remove(screens.size() - 1).pause().stop().destroy().get().getLocalClassName());
            }
            List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
            // Prints one line for each toast shown since the last pass.
            for (; toasts < shown.size(); toasts++) {
                System.out.println("phone: toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification posted : shadowOf(manager).getAllNotifications()) {
                String text = shadowOf(posted).getContentTitle() + " " + shadowOf(posted).getContentText();
                if (!text.equals(notification)) {
                    notification = text;
                    System.out.println("phone: notification " + text);
                }
            }
            // Reads the left volume of the player that prepare handed to the video's listener.
            if (shadowOf(player).getLeftVolume() != volume) {
                volume = shadowOf(player).getLeftVolume();
                System.out.println("phone: player volume " + volume);
            }
            // Gives background threads, such as network and download work, time to run between
            // passes.
            Thread.sleep(20);
        }
    }
}
