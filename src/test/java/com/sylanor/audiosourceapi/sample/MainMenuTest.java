package com.sylanor.audiosourceapi.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylanor.audiosourceapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void buttonsSendTheirFramesOverTheSerialLine() throws Exception {
        try (Host.Page page = new Host.Page()) {
            for (int id : new int[]{R.id.prev_imageview, R.id.next_imageview, R.id.volume_down_imageview,
                    R.id.volume_up_imageview, R.id.disconnectbt, R.id.playorstop_imageview}) {
                page.activity.findViewById(id).performClick();
            }
            Host.await(() -> page.peer.hex().contains(
                    "FBFB22FEFEFBFB21FEFEFBFB24FEFEFBFB23FEFEFBFB14FEFEFBFB20FEFEFBFB13FEFE"));
        }
    }
}
