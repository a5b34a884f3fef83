/*
 * Starts the local gym server on port 8080, opens the login screen under Robolectric, and renders
 * it to a PNG. It then walks the view tree and prints every visible text, or the hint in brackets
 * when a field is empty.
 */
package com.belvidex.OMeuGinasio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;

import gymserver.GymServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: starts the stand-in server on the
 * default address (Constants.BASE_URL), opens the launcher screen, saves target/launcher.png and
 * prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GymServer server = GymServer.start(8080);
        Activity activity = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at an exact 1080x1920 gives the drawing a fixed size that
        // matches the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream cannot be opened.
        // Try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream(new File("target/launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
        System.out.println("Screenshot: target/launcher.png");
        // Reached only if nothing above throws, so a failure leaves the server running until the
        // JVM exits.
        server.stop();
    }

    private static void printTexts(View view) {
        // isShown also requires every ancestor to be visible. TextView subclasses such as buttons
        // and edit fields are printed too.
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            System.out.println(textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
