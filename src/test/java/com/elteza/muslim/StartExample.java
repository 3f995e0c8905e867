/*
 * Starts the app the way a device would. It sets up MainActivity, hands MainService the very
 * intent the activity asked to start it with, and lets the main looper run. Then it reads back
 * what the screen ended up showing. Native graphics and a fixed portrait size make the printed
 * texts and the picture come out the same from run to run.
 */
package com.elteza.muslim;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteza.muslim.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: Robolectric, as the host, launches MainActivity, creates the MainService it
 * starts and runs the main looper; then the texts on the screen are printed and a picture of it is
 * written to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records startService calls instead of running them. The next recorded intent
        // is taken here and matched by class name, so only a request for MainService creates one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null && MainService.class.getName().equals(started.getComponent().getClassName()))
            Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        // Advances the main looper's clock by one second and runs everything posted or delayed up
        // to then, so the screen is read after that work.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        System.out.println("== menu ==");
        android.widget.ListAdapter menu = ((android.widget.ListView) activity.findViewById(R.id.menu_drawer)).getAdapter();
        for (int i = 0; i < menu.getCount(); i++)
            System.out.println(menu.getItem(i));
        System.out.println("== screen ==");
        // Walks the whole window, so texts from the action bar and drawer are printed along with
        // the content.
        print(activity.getWindow().getDecorView());
        // The latest dialog may already be dismissed, so it is printed only while showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Real pixels are drawn only because the
        // class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that is INVISIBLE or GONE is skipped together with its whole
     * subtree. Any TextView subclass, such as a Button, counts as text. Empty texts and texts
     * starting with the inverted exclamation mark are not printed.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0
                && !((TextView) v).getText().toString().startsWith("¡"))
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
