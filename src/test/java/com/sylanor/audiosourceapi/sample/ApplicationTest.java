/*
 * Checks the app's start-up: device detection from the files under /system/vendor/auth, the
 * launcher bind, and when a source change ends the process. Detection is driven by writing the
 * files, clearing the stored type and mode, and calling onCreate again. Its result is read back
 * from Preferences as "type/mode" once the shared executor has drained. Files, and the directories
 * made for them, are removed after each test.
 */
package com.sylanor.audiosourceapi.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sylanor.audiosourceapi.sample.services.bluetoothService;
import com.sylanor.audiosourceapi.sample.utils.Preferences;
import com.sylanor.tv.launcher.AudioSourceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * Absolute path on the machine running the tests; detect() creates it and removeFiles()
     * deletes it again.
     */
    private static final File AUTH = new File("/system/vendor/auth");
    /**
     * The same instance that TestApplication serves for the launcher bind, so tests can set its
     * zone fields and compare identity.
     */
    private final AudioSourceService launcher = TestApplication.launcher;

    @After
    public void removeFiles() {
        new File(AUTH, "authorization.txt").delete();
        new File(AUTH, "AboutDeviceInfo.txt").delete();
        // Deletes auth, then vendor, then system, and stops at the first directory that is not
        // empty or cannot be deleted, so directories that already held other content stay.
        for (File dir = AUTH; dir != null && dir.delete(); dir = dir.getParentFile()) {
        }
    }

    /** Runs the start's detection on these files (null: none) with nothing stored; type/mode. */
    private static String detect(String authorization, String about) throws Exception {
        AUTH.mkdirs();
        if (authorization != null) {
            Files.write(new File(AUTH, "authorization.txt").toPath(), authorization.getBytes("GB2312"));
        }
        if (about != null) {
            Files.write(new File(AUTH, "AboutDeviceInfo.txt").toPath(), about.getBytes(StandardCharsets.UTF_8));
        }
        // Empty type and mode make the next onCreate run detection again;
        // detectionIsSkippedOnceTypeAndModeAreStored shows that it is skipped when both are set.
        Preferences.saveDeviceType("");
        Preferences.saveDeviceMode("");
        return rerun();
    }

    private static String rerun() throws Exception {
        Application.getInstance().onCreate();
        // Shutdown plus awaitTermination waits up to ten seconds for the detection task that
        // onCreate handed to the executor. A shut-down executor takes no new tasks, so a fresh one
        // replaces it for later onCreate calls and tests.
        Application.mExecutor.shutdown();
        Application.mExecutor.awaitTermination(10, TimeUnit.SECONDS);
        Application.mExecutor = Executors.newCachedThreadPool();
        return Preferences.getDeviceType() + "/" + Preferences.getDeviceMode();
    }

    @Test
    public void smallScreenIsDetectedByTheFirstMarkerFound() throws Exception {
        // A text holding several markers still yields one type. With only the second text the type
        // is U6-2mic, and with no files at all it falls back to U6 with an empty mode.
        assertEquals("rk3566/", detect("YJYDFZTI5 YJYU5 YJY2023-3566", null));
        assertEquals("U6-2mic/", detect("YJY4INCH2020U6", null));
        removeFiles();
        assertEquals("U6/", detect(null, null));
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp")
    public void largeScreenNeedsTheHeaderText() throws Exception {
        // On a 600dp-wide screen the same U9 marker gives U9 only when the header text is also
        // present, and DFZTYK otherwise.
        assertEquals("U9/", detect("亿佳音 YJYU5 YJY8INCH2020U9", null));
        assertEquals("DFZTYK/", detect("YJY8INCH2020U9", null));
    }

    @Test
    public void modeIsSavedInLowerCaseOnlyFromModelEng() throws Exception {
        // Only the model_eng value is stored, lower-cased; a file with only a model key leaves the
        // mode empty. The type is U6 because there is no authorization.txt.
        assertEquals("U6/yjy-u6 pro", detect(null, "{\"model_eng\":\"YJY-U6 Pro\"}"));
        assertEquals("U6/", detect(null, "{\"model\":\"YJY-U6\"}"));
    }

    @Test
    public void detectionIsSkippedOnceTypeAndModeAreStored() throws Exception {
        detect("YJY2023-3566", "{\"model_eng\":\"A\"}");
        // Overwriting the type by hand and rerunning returns it unchanged, so detection did not
        // run while both values were stored.
        Preferences.saveDeviceType("rk3128");
        assertEquals("rk3128/a", rerun());
    }

    @Test
    public void launcherIsBoundAgainAfterUnbinding() {
        Application.unbindservice_audio();
        assertNull(Application.getAudiosourceapi());
        // Idling the main looper lets the new bind connect, which must give back the very same
        // launcher object.
        Host.idle();
        assertSame(launcher, Application.getAudiosourceapi());
    }

    @Test
    public void sourceSwitchInTheBackgroundEndsTheProcessUnlessTheOtherZonePlaysBluetooth() throws Exception {
        Host.idle();
        MainMenu.isfront = false;
        // When not in front, switching to source 3 ends the process and stops bluetoothService.
        // With zone two on source 2 and double zone open the process stays, as it also does
        // whenever the page is in front.
        assertTrue(Host.exits(() -> launcher.setAudioSource(3)));
        assertEquals(bluetoothService.class.getName(),
                shadowOf(Application.getInstance()).getNextStoppedService().getComponent().getClassName());
        launcher.audioSource2 = 2;
        launcher.doubleZoneOpen = true;
        assertFalse(Host.exits(() -> launcher.setAudioSource(1)));
        launcher.doubleZoneOpen = false;
        MainMenu.isfront = true;
        assertFalse(Host.exits(() -> launcher.setAudioSource(4)));
    }

    @Test
    public void zoneTwoSwitchInTheBackgroundLooksAtZoneOne() throws Exception {
        Host.idle();
        MainMenu.isfront = false;
        launcher.audioSource = 2;
        launcher.doubleZoneOpen = true;
        // Here zone one's source decides: 2 with double zone open keeps the process, and closing
        // double zone makes the next zone-two change end it.
        assertFalse(Host.exits(() -> Application.callback.audioSource2Change(4)));
        launcher.doubleZoneOpen = false;
        assertTrue(Host.exits(() -> Application.callback.audioSource2Change(1)));
    }
}
