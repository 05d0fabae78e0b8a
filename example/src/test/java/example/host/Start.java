package example.host;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import co.gartania.sdk.R;
import stub.cysato.ChatServer;

/**
 * The start (README): boots the example app under Robolectric with the API stand-in and the chat
 * stand-in running, prints what the first screen shows and saves a picture of it as
 * example/target/start.png. Not part of the test run (example/pom.xml leaves it out); run it with
 * -Dtest=Start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends GartaNiaHost {

    @Test
    public void start() throws Exception {
        ChatServer chat = new ChatServer().start(ChatServer.HTTP_PORT, ChatServer.WS_PORT);
        try {
            launch();
            // Splash asks the API stand-in about this device; a new device goes on to sign-up
            waitUntil("the first screen after Splash", () -> find(R.id.progress_splash) == null);
            System.out.println("Start: the first screen shows: " + texts());

            View decor = activity.getWindow().getDecorView();
            // Real pixels are drawn here only because of the NATIVE graphics mode on the class.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // Maven sets basedir; without it the file goes under the working directory.
            File file = new File(System.getProperty("basedir", "."), "target/start.png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // compress returns false when writing fails. PNG is lossless, so the quality of
                // 100 is ignored.
                assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Start: screenshot " + file.getCanonicalPath() + " (" + picture.getWidth() + "x"
                    + picture.getHeight() + ")");
        } finally {
            chat.stop();
        }
    }
}
