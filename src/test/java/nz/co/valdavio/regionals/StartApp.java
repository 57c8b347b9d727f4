/*
 * Starts the stub backend on the sample data, with uploads kept under target, and then starts the
 * home screen. After giving the image downloads time to arrive, it prints the drawer and on-screen
 * texts and renders the decor view into a PNG. Native graphics mode makes the drawing produce real
 * pixels.
 */
package nz.co.valdavio.regionals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;
import stubs.StubBackend;

/**
 * The README's start command (mvn test -Dtest=StartApp): the stub backend on the sample data in
 * stubs/data, then the app as Android starts it, until its home screen shows the news. It prints
 * the texts on screen and writes a screenshot to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubBackend.start(new File("stubs/data"), new File("target/stub-uploads"));
        RegHomeScreenActivity home = AppHost.startHome();
        // the story images come down on the bitmap cache's own thread
        AppHost.runUntil(() -> false, 2000);

        System.out.println("Sections in the drawer:\n" + AppHost.rows(home.findViewById(R.id.content)));
        System.out.println("On screen:\n" + AppHost.texts(home.getWindow().getDecorView()));

        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png");
        AppHost.endActivities();
    }
}
