/*
 * Drives the app from its launcher entry onward and reports the screen it ends on. It resolves the
 * package's MAIN/LAUNCHER activity, builds it, and then pumps the main looper until that activity
 * starts another activity of this package. It follows that chain until no further activity starts
 * within the polling window. printTexts walks the last screen's decor view and prints its visible
 * texts. The view is then drawn into a bitmap and saved as a PNG; native graphics mode is what
 * gives the bitmap real pixels, and the qualifiers fix the screen size.
 */
package com.vallerio.notificationhub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would: the MAIN/LAUNCHER activity from the manifest, then each
 * activity it starts. Prints the texts on the screen it reaches and saves
 * target/screenshots/launch.png. Run with: mvn -q test -Dtest=LaunchMain
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchMain {

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // get(0) takes the first match only; a package with no launcher activity gives an empty
        // list, and this throws IndexOutOfBoundsException.
        ResolveInfo ri = ctx.getPackageManager().queryIntentActivities(intent, 0).get(0);
        // The explicit component is what lets the loop below load each activity class by its name.
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Activity activity = null;
        while (intent != null) {
            // setup() takes the activity through create, start and resume to visible; asSubclass
            // throws if the named class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            Intent next = null;
            // Splash waits a second on its own thread; lists load in the background.
            for (int i = 0; i < 30 && next == null; i++) {
                // The loop makes at most 30 tries of 100 ms, so it waits about three seconds per
                // screen. The sleep lets background threads finish, and idle() then runs whatever
                // they posted to the main looper.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity consumes the intent it returns, and gives null when
                // nothing was started.
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Only an explicit intent into this app's own package is followed. An implicit intent,
            // such as one to a settings screen, ends the chain, so the activity built last is the
            // one reported.
            intent = next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(ctx.getPackageName()) ? next : null;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        // The size comes from the layout done in setup; a zero width or height makes createBitmap
        // throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File file = new File("target/screenshots/launch.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips a hidden or off-screen view together with its whole
     * subtree. A TextView that has text is printed. An empty TextView is not a ViewGroup, so it
     * falls through to its content description, which prints in brackets. A ViewGroup's own
     * content description is never printed, only what its children give.
     */
    private static void printTexts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        } else if (v.getContentDescription() != null) {
            System.out.println("  [" + v.getContentDescription() + "]");
        }
    }
}
