/*
 * Shared constants and static helpers for the sample app. The device type strings are compared
 * with Preferences.getDeviceType to choose a serial device, and the hex formatters render byte
 * arrays for logs. The remaining helpers decode strings, check whether a package is installed, and
 * run a shell command through su. execRootCmd keeps the working directory in the static curPwd, so
 * successive calls depend on the order they are made in.
 */
package com.sylanor.audiosourceapi.sample.utils;

import android.content.pm.PackageManager;

import com.sylanor.audiosourceapi.sample.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Constant {
    /**
     * AndroidportUtil compares rk3128, rk3566, U62mic and DEVICE_U9 against the stored device type
     * to pick /dev/ttyS1, /dev/ttyS9 or /dev/ttyS2.
     */
    public final static String rk3128 = "rk3128";
    public final static String rk3566 = "rk3566";
    public final static String U62mic = "U6-2mic";
    public static final String DEVICE_DFZTYK = "DFZTYK";
    public static final String DEVICE_86D = "86D";
    public static final String DEVICE_86E = "86E";
    public static final String DEVICE_U8 = "U8";
    public static final String DEVICE_U6 = "U6";
    public static final String DEVICE_80 = "80";
    public static final String DEVICE_U9 = "U9";
    public static final String DEVICE_168 = "168";
    public static final String DEVICE_188 = "188";
    public static final String DEVICE_double = "YJYSFQ7INCH";
    public static final String I5 = "I5";
    public static final String ACTION_CHANG_TO_BLUETOOTH = "com.sylanor.audiosource.bluetooth";
    public static final String ACTION_CHANG_TO_AUX = "com.sylanor.audiosource.aux";
    public static final String ACTION_CHANG_TO_LOCAL = "com.sylanor.audiosource.local";
    /**
     * Formats only the first size bytes, so size must not exceed data.length. Each byte is masked
     * to 0 to 255 and padded to two upper-case digits: 0x0A becomes "a", then "A", then "0A", and
     * -1 becomes "FF".
     */
    public static String bytesToHex(byte[] data, int size) {
        StringBuffer sb = new StringBuffer(data.length);
        String sTemp;
        for (int i = 0; i < size; i++) {
            sTemp = Integer.toHexString(0xFF & data[i]);
            sTemp = sTemp.toUpperCase();
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp);
        }
        return sb.toString();
    }
    /**
     * Same formatting over the whole array; an empty array gives "".
     */
    public static String bytesToHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length);
        String sTemp;
        for (int i = 0; i < data.length; i++) {
            sTemp = Integer.toHexString(0xFF & data[i]);
            sTemp = sTemp.toUpperCase();
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp);
        }
        return sb.toString();
    }

    /**
     * Reads the bytes as a zero-terminated string: it stops at the first 0 byte or at the array
     * end, turning each byte into one char.
     */
    public static String ByteToString(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        int i=0;
        while(i<data.length&&data[i]!=0)
        {
            sb.append((char)data[i]);
            i++;
        }
        return sb.toString();
    }

    public static String unicode2String(String unicodeStr) {
        StringBuilder stringbuild = new StringBuilder();
        String[] hex = unicodeStr.split("\\\\u");
        for (int i = 1; i < hex.length; i++) {
            int data = Integer.parseInt(hex[i], 16);
            stringbuild.append((char) data);
        }
        return stringbuild.toString();
    }

    /**
     * Holds the working directory across calls. Each call starts a new su shell, so the shell
     * would otherwise begin elsewhere every time.
     */
    static String curPwd = "/";
    //检测应用是否已安装
    public static boolean isApplicationAvilible(String appPackageName) {
        PackageManager pm = Application.getInstance().getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages that were removed with their data
            // kept. NameNotFoundException is the normal not-installed case and returns false
            // quietly.
            pm.getApplicationInfo(appPackageName,    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a header line naming cmd, then each line the shell prints to stdout. On any failure
     * it returns what was gathered so far.
     */
    public static ArrayList<String> execRootCmd(String cmd)
    {
        Process p = null;
        DataOutputStream os = null;
        DataInputStream is = null;
        ArrayList<String> cmdlist = new ArrayList<String>();
        try {
            p = Runtime.getRuntime().exec("su");//获取系统权限

            os = new DataOutputStream(p.getOutputStream());
            is = new DataInputStream(p.getInputStream());
            // do the thing that we need root to do.
            os.writeBytes("cd "+ curPwd + "\n");
            os.flush();
            cmdlist.add("执行命令： " + cmd);
            // Only a command that starts with "cd " changes the directory; the path follows it.
            // For "cd /sdcard", pos is 0 and "/sdcard" is kept.
            int pos = cmd.startsWith("cd ") ? 0 : -1;
            if(-1 != pos){
                char[] c = new char[cmd.length() - (pos + 3)];
                System.arraycopy(cmd.toCharArray(), pos + 3, c, 0, cmd.length() - (pos + 3));
                curPwd = new String(c);
            }
            os.writeBytes(cmd + "\n");
            os.flush();
            // exit ends the shell, which closes its output so readLine reaches null and the loop
            // stops.
            os.writeBytes("exit\n");
            os.flush();
            String line = null;
            while ((line = is.readLine()) != null)
            {
                cmdlist.add(line);
            }
            // Called after all output is read, so the shell has already ended.
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null)
            {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cmdlist;
    }

}
