/*
 * Runs the app as on the box against a socat peer and feeds it the module's replies once. It then
 * lets three seconds of main-looper time pass, renders the window to target/bluetooth.png and
 * prints the bytes the app sent.
 */
package com.sylanor.audiosourceapi.sample;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app as the box would for three seconds, with the module answering its
 * queries once, then shows what it did.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Launch {

    @Test
    public void start() throws Exception {
        try (Host.Page page = new Host.Page()) {
            // Replies in order: a 42-byte name frame with flag 00, four zero password bytes and a
            // name; connection state 01; a 37-byte connected-device frame; play state 01; and
            // volume 0x64, which is 100.
            int[][] replies = {Host.padded(42, 0xfd, 0xfd, 0x10, 0x00, 0, 0, 0, 0, 'S', 'y', 'l', 'a', 'n', 'o', 'r'),
                    {0xfd, 0xfd, 0x12, 0x01, 0xfe, 0xfe}, Host.padded(37, 0xfd, 0xfd, 0x11, 'P', 'h', 'o', 'n', 'e'),
                    {0xfd, 0xfd, 0x13, 0x01, 0xfe, 0xfe}, {0xfd, 0xfd, 0x15, 0x64, 0xfe, 0xfe}};
            for (int[] reply : replies) {
                page.peer.send(reply);
                // The pause gives the service's reader time to take in each reply before the
                // looper runs what it posted.
                Thread.sleep(100);
                Host.idle();
            }
            // Thirty rounds advance the looper clock by 100 ms each, three seconds in all, so
            // delayed polling runs. The real sleeps let the serial writes and reads keep up.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            View window = page.activity.getWindow().getDecorView();
            // The NATIVE graphics mode set on the class makes this draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/bluetooth.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Page written to target/bluetooth.png");
            System.out.println("Sent on the serial line: " + page.peer.hex());
        }
    }
}
