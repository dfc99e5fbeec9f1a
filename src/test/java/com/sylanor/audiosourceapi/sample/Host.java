/*
 * Test fixtures that stand in for the box around the app. A socat pseudo-terminal pair acts as the
 * bluetooth module on the app's serial device, and Page starts bluetoothService and MainMenu wired
 * together as Android would. Helpers build frames as bytes, run the Robolectric main looper until
 * a condition holds, and detect System.exit. Page builds a Peer first, so the serial device exists
 * when the service opens it, and closes everything in reverse order. Peer collects what the app
 * writes on a daemon thread, so tests poll hex() through await().
 */
package com.sylanor.audiosourceapi.sample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.sylanor.audiosourceapi.sample.services.bluetoothService;
import com.sylanor.audiosourceapi.sample.utils.Constant;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.function.BooleanSupplier;

/** What Android and the box do around the app in a test or the start. */
public class Host {

    /** The bluetooth module's end of a socat pair whose other end is the app's serial device. */
    public static class Peer implements Closeable {
        private final Process socat;
        private final FileOutputStream out;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        public Peer(String device) throws Exception {
            // Device paths such as /dev/ttyS1 are placed under the directory named by the
            // serialport.root system property.
            File root = new File(System.getProperty("serialport.root"));
            File dev = new File(root, device);
            File peer = new File(root, "peer");
            dev.getParentFile().mkdirs();
            // Stale links are deleted first, so the wait below sees only the links of this socat
            // run.
            dev.delete();
            peer.delete();
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, "pty,raw,echo=0,link=" + peer)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Waits at most 250 × 20 ms, five seconds, for socat to create both links; if they
            // never appear, opening the peer below throws.
            for (int i = 0; i < 250 && !(dev.exists() && peer.exists()); i++) {
                Thread.sleep(20);
            }
            out = new FileOutputStream(peer);
            final FileInputStream in = new FileInputStream(peer);
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    // read returns -1 at end of stream or throws once socat is destroyed, which
                    // ends the thread; as a daemon it never keeps the JVM alive.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // received is shared by this reader and by hex() on the test thread, so
                        // both lock it.
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (IOException ended) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** All that the app has sent, in hex. */
        public String hex() {
            synchronized (received) {
                return Constant.bytesToHex(received.toByteArray());
            }
        }

        public void send(int... bytes) throws IOException {
            out.write(bytes(bytes));
            out.flush();
        }

        @Override
        public void close() {
            socat.destroy();
        }
    }

    /** bluetoothService as Android creates it for the page's bind, and MainMenu opened. */
    public static class Page implements Closeable {
        public final Peer peer;
        public final ServiceController<bluetoothService> service;
        public final ActivityController<MainMenu> controller;
        public final MainMenu activity;

        public Page(String device) throws Exception {
            peer = new Peer(device);
            // Binding to the launcher first and idling lets that connection finish before the page
            // starts.
            Application.getAudiosourceapi();
            idle();
            service = Robolectric.buildService(bluetoothService.class).create();
            Application app = Application.getInstance();
            // Registers the binder of this service instance for any bindService to
            // bluetoothService, so MainMenu's bind reaches the same object the test holds in
            // service.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, bluetoothService.class), service.get().onBind(null));
            // setup runs create, start and resume; the idle below then delivers the service
            // connection and whatever it posts.
            controller = Robolectric.buildActivity(MainMenu.class).setup();
            activity = controller.get();
            idle();
        }

        public Page() throws Exception {
            this("/dev/ttyS1");
        }

        @Override
        public void close() {
            // Closes the page first, then the service, then socat, the reverse of construction.
            controller.pause().stop().destroy();
            service.destroy();
            peer.close();
        }
    }

    public static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low eight bits are kept, so 0xfe becomes (byte) -2 and values above 0xff
            // wrap.
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** A frame of the given length: its first bytes, zeros, then fe fe. */
    public static int[] padded(int length, int... head) {
        int[] frame = new int[length];
        System.arraycopy(head, 0, frame, 0, head.length);
        // padded(6, 0xfd, 0xfd, 0x12) gives fd fd 12 00 fe fe. A head longer than length − 2 has
        // its last bytes overwritten by fe, and one longer than length makes arraycopy throw.
        frame[length - 2] = frame[length - 1] = 0xfe;
        return frame;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs 500 rounds of 10 ms; each round idles the looper so posted UI work runs, while the
        // serial threads get real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** Something a test does that may end the process. */
    public interface Action {
        void run() throws Exception;
    }

    /** Whether the action, and what it posts, ends the process. */
    public static boolean exits(Action action) throws Exception {
        // Allowing every permission keeps other checks working, including setting the manager back
        // to null in finally. Only exit is refused, which turns System.exit into a
        // SecurityException with message exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            // Idling runs what the action posted to the main looper, so an exit from a posted task
            // is caught too.
            idle();
            return false;
        } catch (Exception e) {
            // The exit exception can arrive wrapped in others, so the whole cause chain is
            // searched; anything else is rethrown.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if ("exit".equals(t.getMessage())) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }
}
