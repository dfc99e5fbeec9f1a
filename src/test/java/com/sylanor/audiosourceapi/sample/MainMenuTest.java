/*
 * Checks MainMenu against a Host.Page: which views show for the stored baud rate and screen size,
 * and how the switch sets the audio source. It also checks the bytes each button and dialog sends
 * on the serial line, and how frames from the module update the page. Frames are either written by
 * the socat peer and pass through bluetoothService, or are handed straight to the page's listener
 * by frame(), which skips the serial line. Serial output is checked as the hex of all the peer
 * received; in these tests it begins with the name query FBFB10FEFE.
 */
package com.sylanor.audiosourceapi.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sylanor.audiosourceapi.R;
import com.sylanor.audiosourceapi.sample.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static void frame(Host.Page page, int... bytes) {
        byte[] data = Host.bytes(bytes);
        // Calls the page's listener directly, as bluetoothService would for a whole frame; the
        // idle then runs the UI updates it posts.
        page.activity.dataReceiverListener.onDataReceiver(data, data.length);
        Host.idle();
    }

    private static String text(Host.Page page, int id) {
        return ((TextView) page.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pageOpensBoundWithTheStoredNameAndHidesTheCoverOnASmallScreen() throws Exception {
        // This static field is set before the page opens and is shown as the name. The default
        // qualifiers give a small screen, so the cover is gone, and the 115200 stored by
        // TestApplication leaves the volume label visible.
        MainMenu.bluetoothname = "Box";
        try (Host.Page page = new Host.Page()) {
            assertEquals(page.service.get(), page.activity.btservice);
            assertEquals("Box", text(page, R.id.bluetooth_name_txt));
            assertEquals(View.VISIBLE, page.activity.findViewById(R.id.current_volume_txt).getVisibility());
            assertEquals(View.GONE, page.activity.findViewById(R.id.album_cover_view).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void volumeLabelIsHiddenAt9600AndTheCoverShownOnALargeScreen() throws Exception {
        // At 9600 the volume label is hidden; the 480×800 dp screen counts as large, so the cover
        // is shown.
        Preferences.saveBaudRateBle(9600);
        try (Host.Page page = new Host.Page()) {
            assertEquals(View.GONE, page.activity.findViewById(R.id.current_volume_txt).getVisibility());
            assertEquals(View.VISIBLE, page.activity.findViewById(R.id.album_cover_view).getVisibility());
        }
    }

    @Test
    public void switchSetsTheSourceAndTheButtonsTakeClicksOnlyWhenOn() throws Exception {
        try (Host.Page page = new Host.Page()) {
            AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
            // Music is muted first, so the later check shows that turning the switch on unmutes
            // it.
            audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
            // Off selects source 1 and makes the buttons unclickable; on selects source 2 and
            // makes them clickable.
            page.activity.switchbutton.setChecked(false);
            Host.idle();
            assertEquals(1, TestApplication.launcher.getAudioSource());
            assertFalse(page.activity.findViewById(R.id.next_imageview).isClickable());
            page.activity.switchbutton.setChecked(true);
            Host.idle();
            assertEquals(2, TestApplication.launcher.getAudioSource());
            assertTrue(page.activity.findViewById(R.id.next_imageview).isClickable());
            assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
            // Without the launcher, the choice goes out as a broadcast.
            Application.unbindservice_audio();
            // Toggling off and then on without the launcher yields exactly the local and bluetooth
            // broadcasts, in that order; the earlier toggles, made while bound, added none.
            page.activity.switchbutton.setChecked(false);
            page.activity.switchbutton.setChecked(true);
            Host.idle();
            List<String> actions = new ArrayList<>();
            for (Intent intent : shadowOf(Application.getInstance()).getBroadcastIntents()) {
                actions.add(intent.getAction());
            }
            assertEquals("[com.sylanor.audiosource.local, com.sylanor.audiosource.bluetooth]", actions.toString());
        }
    }

    @Test
    public void buttonsSendTheirFramesOverTheSerialLine() throws Exception {
        try (Host.Page page = new Host.Page()) {
            for (int id : new int[]{R.id.prev_imageview, R.id.next_imageview, R.id.volume_down_imageview,
                    R.id.volume_up_imageview, R.id.disconnectbt, R.id.playorstop_imageview}) {
                page.activity.findViewById(id).performClick();
            }
            // After the name query the frames come in click order: 22 prev, 21 next, 24 volume
            // down, 23 volume up, 14 disconnect, then 20 and 13 for play. No poll frames appear
            // because the looper clock is not advanced.
            Host.await(() -> page.peer.hex().equals("FBFB10FEFE"
                    + "FBFB22FEFEFBFB21FEFEFBFB24FEFEFBFB23FEFEFBFB14FEFEFBFB20FEFEFBFB13FEFE"));
        }
    }

    @Test
    public void baudDialogStoresTheChoiceShowsItAndConfirmEndsTheProcess() throws Exception {
        try (Host.Page page = new Host.Page()) {
            AlertDialog confirm = null;
            for (int item : new int[]{0, 1}) {
                // Item 0 stores 9600 and item 1 stores 115200; each is followed by a confirmation
                // dialog whose message is the rate.
                page.activity.findViewById(R.id.ble_btl).performClick();
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
                Host.idle();
                confirm = ShadowAlertDialog.getLatestAlertDialog();
                int rate = item == 0 ? 9600 : 115200;
                assertEquals(rate, Preferences.getBaudRateBle());
                assertEquals(String.valueOf(rate), shadowOf(confirm).getMessage().toString());
            }
            final AlertDialog last = confirm;
            // Only the dialog from the last round is confirmed, and its positive button ends the
            // process.
            assertTrue(Host.exits(() -> last.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        }
    }

    private static void rename(Host.Page page, String name, String password, int choice) {
        page.activity.findViewById(R.id.edit_bluetoothname).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.bluetooth_name_edit)).setText(name);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        ((RadioButton) dialog.findViewById(choice)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void renameSendsTheCutNamePasswordAndFlagAndShowsWhatWasSent() throws Exception {
        try (Host.Page page = new Host.Page()) {
            rename(page, "abcdefghijklmnopqrstuvwxyz0123456789", "123456", R.id.withpassword);
            // The 36-character name is cut to its first 32 characters, and an empty name is shown
            // as empty.
            assertEquals("abcdefghijklmnopqrstuvwxyz012345", text(page, R.id.bluetooth_name_txt));
            rename(page, "", "99", R.id.nopassword);
            assertEquals("", text(page, R.id.bluetooth_name_txt));
            String zeros = "00".repeat(32);
            // Each rename frame is FBFB40, a flag byte (01 with password, 00 without), four
            // password bytes, 32 name bytes, then FEFE. From 123456 only 31323334, the ASCII of
            // 1234, is kept. 99 becomes 39390000, padded with zeros, and the empty name becomes 32
            // zero bytes.
            Host.await(() -> page.peer.hex().equals("FBFB10FEFE"
                    + "FBFB400131323334" + "6162636465666768696A6B6C6D6E6F707172737475767778797A303132333435" + "FEFE"
                    + "FBFB400039390000" + zeros + "FEFE"));
        }
    }

    @Test
    public void nameAndConnectionFramesUpdateThePage() throws Exception {
        try (Host.Page page = new Host.Page()) {
            // Sent through the serial line: flag 01, password 1234, name Box, and zeros up to 42
            // bytes.
            page.peer.send(Host.padded(42, 0xfd, 0xfd, 0x10, 0x01, '1', '2', '3', '4', 'B', 'o', 'x'));
            Host.await(() -> text(page, R.id.bluetooth_name_txt).equals("Box"));
            assertTrue(page.activity.isencryption);
            assertEquals("1234", page.activity.password);
            page.controller.pause().resume();
            // Any non-zero flag, such as 02, counts as encrypted; only 00 clears it.
            frame(page, Host.padded(42, 0xfd, 0xfd, 0x10, 0x02));
            assertTrue(page.activity.isencryption);
            frame(page, Host.padded(42, 0xfd, 0xfd, 0x10, 0x00));
            assertFalse(page.activity.isencryption);
            frame(page, Host.padded(37, 0xfd, 0xfd, 0x11, 'P', 'h', 'o', 'n', 'e'));
            assertEquals("Connected device: Phone", text(page, R.id.connect_name_txt));
            View disconnect = page.activity.findViewById(R.id.disconnectbt);
            // State 01 shows the disconnect button and the connected text; 00 hides the button and
            // clears the device name.
            frame(page, 0xfd, 0xfd, 0x12, 0x01, 0xfe, 0xfe);
            assertEquals(View.VISIBLE, disconnect.getVisibility());
            assertEquals("State: connected", text(page, R.id.connect_state_txt));
            // The line carries the name query twice and then FBFB11FEFE; there are no polling
            // frames because no looper time has passed.
            Host.await(() -> page.peer.hex().equals("FBFB10FEFEFBFB10FEFEFBFB11FEFE"));
            frame(page, 0xfd, 0xfd, 0x12, 0x00, 0xfe, 0xfe);
            assertEquals(View.INVISIBLE, disconnect.getVisibility());
            assertEquals("State: disconnected", text(page, R.id.connect_state_txt));
            assertEquals("Connected device: ", text(page, R.id.connect_name_txt));
            frame(page, 0xfd, 0xfd, 0x12, 0x01, 0xfe, 0xfe);
            // A state other than 01, here 05, is taken as not connected, so the button is hidden
            // again.
            frame(page, 0xfd, 0xfd, 0x12, 0x05, 0xfe, 0xfe);
            assertEquals(View.INVISIBLE, disconnect.getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void playVolumeAndRenameFramesUpdateThePage() throws Exception {
        try (Host.Page page = new Host.Page()) {
            ImageView play = page.activity.findViewById(R.id.playorstop_imageview);
            View cover = page.activity.findViewById(R.id.album_cover_view);
            // Playing shows the stop drawable and starts the cover turning; a second of looper
            // time moves its rotation off zero.
            frame(page, 0xfd, 0xfd, 0x13, 0x01, 0xfe, 0xfe);
            assertEquals(R.drawable.stopmusic_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNotEquals(0f, cover.getRotation());
            frame(page, 0xfd, 0xfd, 0x13, 0x00, 0xfe, 0xfe);
            assertEquals(R.drawable.playmusic_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
            // 0xc8 is shown as 200, so the byte is read unsigned.
            frame(page, 0xfd, 0xfd, 0x15, 0xc8, 0xfe, 0xfe);
            assertEquals("Volume: 200", text(page, R.id.current_volume_txt));
            // Rename result 05 shows no toast; 00 gives the failure toast and 01 the success
            // toast.
            frame(page, 0xfd, 0xfd, 0x40, 0x05, 0xfe, 0xfe);
            assertNull(ShadowToast.getTextOfLatestToast());
            frame(page, 0xfd, 0xfd, 0x40, 0x00, 0xfe, 0xfe);
            assertEquals("Change failed", ShadowToast.getTextOfLatestToast());
            frame(page, 0xfd, 0xfd, 0x40, 0x01, 0xfe, 0xfe);
            assertEquals("Changed", ShadowToast.getTextOfLatestToast());
            // The last two frames on the line are the volume query and then a name query.
            Host.await(() -> page.peer.hex().endsWith("FBFB15FEFEFBFB10FEFE"));
        }
    }
}
