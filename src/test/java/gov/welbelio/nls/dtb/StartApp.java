/*
 * Starts the HTTP service, builds the splash activity, then keeps letting the main looper run two
 * seconds at a time. After each wait it builds the next started activity, until none with a
 * component is pending or its class can't be loaded. The last activity built is the one printed.
 * Its view tree is walked depth-first, printing visible text.
 */
package gov.welbelio.nls.dtb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import bard.BardServer;
import gov.welbelio.nls.dtb.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under its host (Robolectric): starts the library-service stand-in, launches the
 * launcher activity, follows the activities it starts and prints the screen that shows with its texts.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        BardServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        while (true) {
            // Advancing the looper by two seconds lets posts delayed up to that long run, so
            // activities started after a delay are seen.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            next = shadowOf(app).getNextStartedActivity();
            // An implicit intent has no component to build, so it ends the walk.
            if (next == null || next.getComponent() == null) break;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The intent is passed on so the new activity sees its extras.
                shown = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                break;
            }
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, if it has one.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
