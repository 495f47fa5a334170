// Host side of running the app under Robolectric (stands in for the phone): starts activities,
// lets their timers, database callbacks and network replies run, follows the activities they start
// and reads what a screen shows.
package stubs.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

public final class AppRunner {
    private AppRunner() {
    }

    /**
     * Creates, starts and resumes the activity, as the launcher or another screen would. Media the
     * app plays is taken as a one second recording, as a device would decode it.
     */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * Runs the main looper for the given real time, moving its clock along with it, so that
     * delayed posts, Rx timers and replies from the server all arrive.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to the given time for the app to start another activity; null when none came. */
    public static Intent nextStartedActivity(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            settle(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Starts the activity the intent names, as Android would for a startActivity call. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        // An intent that names no component fails here, where Android would resolve it; the
        // starting activity is not paused or stopped, as Android would do.
        Class<? extends Activity> target =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(target, intent);
    }

    /** The visible texts of the activity's window and of the dialog on top, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static String describe(Activity activity) {
        return activity.getClass().getName() + " " + visibleTexts(activity);
    }
}
