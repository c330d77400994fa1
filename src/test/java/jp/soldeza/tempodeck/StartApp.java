/*
 * Launches the app through Host and prints the visible text to standard output. It then draws the
 * window's decor view into a bitmap of the same size and writes it out as a PNG.
 */
package jp.soldeza.tempodeck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: Robolectric hosts MainActivity and PlaybackService; prints the first screen and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Host host = new Host().launch();
        System.out.println(host.screen());
        View root = host.activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap throws for a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // PNG is lossless, so the quality value has no effect. The target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
