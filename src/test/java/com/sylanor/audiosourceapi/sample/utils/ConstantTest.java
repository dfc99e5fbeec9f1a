/*
 * Tests the Constant helpers under Robolectric: hex formatting with an optional byte count,
 * reading a string up to a zero byte, decoding unicode escapes, checking whether a package name is
 * installed, and the root shell helper that MainMenu also provides.
 */
package com.sylanor.audiosourceapi.sample.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylanor.audiosourceapi.sample.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class ConstantTest {

    @Test
    public void bytesToHexPadsSmallBytesAndMasksLargeOnes() {
        // 0xff is negative as a Java byte, yet the expected "FF" shows it is masked, while 0x0a is
        // padded to two digits as "0A".
        assertEquals("FF0A", Constant.bytesToHex(new byte[]{(byte) 0xff, 0x0a}));
        // The count argument limits output to the first byte, so 0x0a is ignored.
        assertEquals("C8", Constant.bytesToHex(new byte[]{(byte) 0xc8, 0x0a}, 1));
    }

    @Test
    public void byteToStringStopsAtAZeroByte() {
        // The 'c' after the zero byte is dropped.
        assertEquals("ab", Constant.ByteToString(new byte[]{'a', 'b', 0, 'c'}));
    }

    @Test
    public void unicode2StringReadsEscapes() {
        assertEquals("AB", Constant.unicode2String("\\u0041\\u0042"));
    }

    @Test
    public void isApplicationAvilibleAsksThePackageManager() {
        assertTrue(Constant.isApplicationAvilible("com.sylanor.audiosourceapi"));
        assertFalse(Constant.isApplicationAvilible("com.sylanor.kgxuanfu"));
    }

    @Test
    public void execRootCmdRemembersTheDirectoryOfACdAndOnlyOfACd() {
        // Both helpers run the same sequence and must agree.
        for (Function<String, ArrayList<String>> exec : List.<Function<String, ArrayList<String>>>of(
                Constant::execRootCmd, MainMenu::execRootCmd)) {
            exec.apply("cd /tmp");
            // Each result lists the command line first, then its output lines.
            assertEquals("[执行命令： echo abcd, abcd]", exec.apply("echo abcd").toString());
            exec.apply("echo abcde");
            // pwd still reports /tmp after an intervening echo, so the cd's directory persists
            // across calls.
            assertEquals("[执行命令： pwd, /tmp]", exec.apply("pwd").toString());
        }
    }
}
