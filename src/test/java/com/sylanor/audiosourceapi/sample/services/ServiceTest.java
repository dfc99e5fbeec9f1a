/*
 * Checks bluetoothService: which queries it polls on the serial line and when, and the frames that
 * broadcasts make it send. It also covers how source switches stop or restart polling and may end
 * the process, how incoming bytes are gathered into frames and passed on, and which serial device
 * each device type opens. Most tests run a Host.Page and watch the peer's hex; others build the
 * service alone and feed bytes to its listener. advance() moves the main looper clock to drive
 * timing, while Host.await gives the serial threads real time.
 */
package com.sylanor.audiosourceapi.sample.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sylanor.audiosourceapi.sample.Application;
import com.sylanor.audiosourceapi.sample.Host;
import com.sylanor.audiosourceapi.sample.MainMenu;
import com.sylanor.audiosourceapi.sample.TestApplication;
import com.sylanor.audiosourceapi.sample.utils.Constant;
import com.sylanor.audiosourceapi.sample.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The four queries as hex: name, connection state, play state and volume.
     */
    private static final String NAME = "FBFB10FEFE", STATE = "FBFB12FEFE", PLAY = "FBFB13FEFE", VOLUME = "FBFB15FEFE";

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(String action) {
        Application.getInstance().sendBroadcast(new Intent(action));
        Host.idle();
    }

    @Test
    public void attachingPollsNameStateAndVolumeAtTheirDelays() throws Exception {
        try (Host.Page page = new Host.Page()) {
            // The name query goes out at once, and each further 300 ms of looper time adds state,
            // then play, then volume. Awaiting each one before advancing keeps the order checked.
            Host.await(() -> page.peer.hex().equals(NAME));
            advance(300);
            Host.await(() -> page.peer.hex().equals(NAME + STATE));
            advance(300);
            Host.await(() -> page.peer.hex().equals(NAME + STATE + PLAY));
            advance(300);
            Host.await(() -> page.peer.hex().equals(NAME + STATE + PLAY + VOLUME));
        }
    }

    @Test
    public void playStateIsPolledAgainEvery800msAt9600Baud() throws Exception {
        Preferences.saveBaudRateBle(9600);
        try (Host.Page page = new Host.Page()) {
            // At 9600 the play query repeats: it is sent at 600 ms and again 800 ms later, at
            // 1400.
            advance(1400);
            Host.await(() -> page.peer.hex().equals(NAME + STATE + PLAY + VOLUME + PLAY));
        }
    }

    @Test
    public void broadcastsSendVolumeMusicAndDisconnectFrames() throws Exception {
        try (Host.Page page = new Host.Page()) {
            Application app = Application.getInstance();
            app.sendBroadcast(new Intent("com.sylanor.audiosource.volume").putExtra("volume", true));
            app.sendBroadcast(new Intent("com.sylanor.audiosource.volume").putExtra("volume", false));
            app.sendBroadcast(new Intent("com.sylanor.audiosource.music").putExtra("next", true));
            app.sendBroadcast(new Intent("com.sylanor.audiosource.music").putExtra("next", false));
            app.sendBroadcast(new Intent("com.sylanor.audiosource.disconnect"));
            // After the name query, in broadcast order: volume true sends 23 and false 24, next
            // true 21 and false 22, and disconnect 14.
            Host.await(() -> page.peer.hex().equals(NAME + "FBFB23FEFEFBFB24FEFEFBFB21FEFEFBFB22FEFEFBFB14FEFE"));
        }
    }

    @Test
    public void auxAndLocalStopThePollingAndBluetoothStartsItAgain() throws Exception {
        // Each action gets a fresh page, so the peer's hex starts again with the name query.
        for (String action : new String[]{Constant.ACTION_CHANG_TO_AUX, Constant.ACTION_CHANG_TO_LOCAL}) {
            try (Host.Page page = new Host.Page()) {
                send(action);
                advance(1000);
                // A second after aux or local, only the volume query has gone out, so state and
                // play polling stopped. Switching back to bluetooth sends state and play again
                // within 600 ms.
                Host.await(() -> page.peer.hex().equals(NAME + VOLUME));
                send(Constant.ACTION_CHANG_TO_BLUETOOTH);
                advance(600);
                Host.await(() -> page.peer.hex().equals(NAME + VOLUME + STATE + PLAY));
            }
        }
    }

    @Test
    public void auxAndLocalInTheBackgroundEndTheProcessUnlessTheOtherZonePlaysBluetooth() throws Exception {
        try (Host.Page page = new Host.Page()) {
            // Pausing puts the page in the background, where aux ends the process unless zone two
            // plays source 2 with double zone open.
            page.controller.pause();
            assertTrue(Host.exits(() -> send(Constant.ACTION_CHANG_TO_AUX)));
            TestApplication.launcher.audioSource2 = 2;
            TestApplication.launcher.doubleZoneOpen = true;
            assertFalse(Host.exits(() -> send(Constant.ACTION_CHANG_TO_LOCAL)));
        }
    }

    @Test
    public void volumeFramesWholeOrSplitAreBroadcastAsFeedback() throws Exception {
        try (Host.Page page = new Host.Page()) {
            page.peer.send(0xfd, 0xfd, 0x15, 0xc8, 0xfe, 0xfe);
            Host.await(() -> feedback().size() == 1);
            // A frame split over two writes, 200 ms apart so the service reads them separately, is
            // still gathered into one and broadcast as 7.
            page.peer.send(0xfd, 0xfd, 0x15);
            Thread.sleep(200);
            page.peer.send(0x07, 0xfe, 0xfe);
            Host.await(() -> feedback().size() == 2);
            assertEquals("[200, 7]", feedback().toString());
        }
    }

    private static List<Integer> feedback() {
        List<Integer> volumes = new ArrayList<>();
        for (Intent intent : shadowOf(Application.getInstance()).getBroadcastIntents()) {
            if ("com.sylanor.audiosource.volume.feedback".equals(intent.getAction())) {
                // -1 marks a feedback intent that has no volume extra.
                volumes.add(intent.getIntExtra("volume", -1));
            }
        }
        return volumes;
    }

    @Test
    public void playStateMutesTheRk809CodecOnRk3566() {
        Preferences.saveDeviceType(Constant.rk3566);
        bluetoothService service = Robolectric.buildService(bluetoothService.class).create().get();
        // mockStatic replaces every static method of Constant inside this block, so execRootCmd
        // runs nothing and only its arguments are checked, character for character.
        try (MockedStatic<Constant> constant = mockStatic(Constant.class)) {
            // With the stored type rk3566, play state 00 mutes and 01 unmutes.
            feed(service, 0xfd, 0xfd, 0x13, 0x00, 0xfe, 0xfe);
            constant.verify(() -> Constant.execRootCmd("echo \"mute\" > /sys/class/rk809/mute_unmute"));
            feed(service, 0xfd, 0xfd, 0x13, 0x01, 0xfe, 0xfe);
            constant.verify(() -> Constant.execRootCmd("echo  \"unmute\" > /sys/class/rk809/mute_unmute"));
        }
    }

    private static void feed(bluetoothService service, int... bytes) {
        byte[] data = Host.bytes(bytes);
        service.dataReceiverListener.onDataReceiver(data, data.length);
    }

    @Test
    public void framesAreGatheredOverReadsAndHandedOnOnlyWhileThePageIsInFront() {
        bluetoothService service = Robolectric.buildService(bluetoothService.class).create().get();
        List<String> frames = new ArrayList<>();
        List<byte[]> buffers = new ArrayList<>();
        // Records each frame handed on, both as hex of its given size and as the array itself.
        service.dataReceiverCallback = (buffer, size) -> {
            frames.add(Constant.bytesToHex(buffer, size));
            buffers.add(buffer);
        };
        MainMenu.isfront = true;
        feed(service, 0xfd, 0xfd, 0x15);
        // The two reads form one frame; hex of its six bytes gives FDFD15C8FEFE.
        feed(service, 0xc8, 0xfe, 0xfe);
        assertEquals("[FDFD15C8FEFE]", frames.toString());
        // Bytes that are no frame are held until a chunk would overflow the buffer.
        feed(service, 0x01, 0x02, 0x03);
        int[] big = new int[1022];
        big[0] = big[1] = 0xfd;
        big[2] = 0x11;
        big[1020] = big[1021] = 0xfe;
        // The three held bytes plus 1022 new ones would not fit, so the three are dropped and the
        // 1022-byte frame is passed on alone, which is 2044 hex digits.
        feed(service, big);
        assertEquals(2, frames.size());
        assertEquals(2044, frames.get(1).length());
        // The page reads a frame later on its UI thread, so a later frame must not overwrite it.
        assertEquals(frames.get(0), Constant.bytesToHex(buffers.get(0), 6));
        MainMenu.isfront = false;
        // With the page not in front, even a complete frame is not handed on.
        feed(service, 0xfd, 0xfd, 0x15, 0xc8, 0xfe, 0xfe);
        assertEquals(2, frames.size());
    }

    @Test
    public void portOpensOnTheDeviceOfEachTypeClosesOnDestroyAndFailsOtherwise() throws Exception {
        // Pairs of a device type and the serial device it opens; the peer is created on that path
        // before the service starts.
        String[][] devices = {{Constant.U62mic, "/dev/ttyS1"}, {Constant.rk3128, "/dev/ttyS1"},
                {Constant.DEVICE_U9, "/dev/ttyS2"}, {Constant.rk3566, "/dev/ttyS9"}};
        for (String[] device : devices) {
            Preferences.saveDeviceType(device[0]);
            try (Host.Peer peer = new Host.Peer(device[1])) {
                ServiceController<bluetoothService> service = Robolectric.buildService(bluetoothService.class).create();
                byte[] disconnect = Host.bytes(0xfb, 0xfb, 0x14, 0xfe, 0xfe);
                service.get().sendCMD(disconnect);
                Host.await(() -> peer.hex().equals("FBFB14FEFE"));
                service.destroy();
                // After destroy the port is closed, so sending returns false.
                assertFalse(service.get().mAndroidportUtil.sendCMD(disconnect));
            }
        }
        // None of the types above showed a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        try (Host.Peer peer = new Host.Peer("/dev/ttyS1")) {
            // DEVICE_U8 fails to open even with a peer on /dev/ttyS1, and so does U62mic once the
            // stored baud rate is -1, the value before any choice.
            Preferences.saveDeviceType(Constant.DEVICE_U8);
            Robolectric.buildService(bluetoothService.class).create();
            assertEquals("open fail", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            Preferences.saveDeviceType(Constant.U62mic);
            Preferences.saveBaudRateBle(-1);
            Robolectric.buildService(bluetoothService.class).create();
            assertEquals("open fail", ShadowToast.getTextOfLatestToast());
        }
    }
}
