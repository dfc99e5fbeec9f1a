/*
 * Runs a bound Android service that talks to an external module over a serial port through
 * AndroidportUtil. It sends fixed five-byte commands framed as FB FB, code, FE FE, and it rebuilds
 * replies framed as FD FD … FE FE. A client binds, gets the service from ServiceBinder and calls
 * SetDataRvL, which stores its listener and queues a staggered series of status queries on
 * mhandler. App-wide broadcasts drive the rest: source actions set state and may end the process,
 * while the volume, track and disconnect actions each send one command. Each complete reply may
 * toggle a hardware mute or rebroadcast a volume, and is then handed to the client as a copy.
 */
package com.sylanor.audiosourceapi.sample.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.sylanor.audiosourceapi.sample.Application;
import com.sylanor.audiosourceapi.sample.MainMenu;
import com.sylanor.audiosourceapi.sample.utils.AndroidportUtil;
import com.sylanor.audiosourceapi.sample.utils.Constant;
import com.sylanor.audiosourceapi.sample.utils.Preferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class bluetoothService extends Service {
    private static final String TAG = "bluetoothService";

    /**
     * A single binder instance is returned to every bind.
     */
    private ServiceBinder sBinder = new ServiceBinder();
    ServiceBroadcastReceiver receiver;

    AndroidportUtil.OnDataReceiverListener dataReceiverCallback = null;

    /**
     * Holds the current source as set by the broadcasts: 1 for the local action, 2 for bluetooth
     * and 3 for AUX. It starts at 2, and the play-state mute handling in dataReceiverListener runs
     * only while it is 2.
     */
    int state = 2;
    /**
     * Each query runnable runs on mhandler, whose looper is that of the thread that built the
     * service. A failed send is only printed, so later posts still run.
     */
    Runnable runnableconnect = new Runnable() {
        public void run() {
            try {
                byte[] connectStateCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x12, (byte) 0xfe, (byte) 0xfe};
                mAndroidportUtil.sendCMD(connectStateCmd);
             } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable runnablevolume = new Runnable() {
        public void run() {
            try {
                byte[] volumeCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x15, (byte) 0xfe, (byte) 0xfe};
                mAndroidportUtil.sendCMD(volumeCmd);
             } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * At 9600 baud this reposts itself every 800 ms, so polling goes on until removeCallbacks runs
     * in the local or AUX branch or in onDestroy. At any other rate it runs once per post.
     */
    Runnable runnableplay = new Runnable() {
        public void run() {
            try {
                byte[] playStateCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x13, (byte) 0xfe, (byte) 0xfe};
                mAndroidportUtil.sendCMD(playStateCmd);

                if (Preferences.getBaudRateBle() == 9600) // 9600 波特率时需要一直获取
                    mhandler.postDelayed(runnableplay, 800);

             } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends the opening command at once, then queues the connect-state, play-state and volume
     * queries at 300, 600 and 900 ms so they reach the port one at a time. Removing runnableplay
     * first keeps a repeated call from starting a second 9600-baud polling chain beside the first.
     * It needs onCreate to have set mAndroidportUtil.
     */
    public void SetDataRvL(final AndroidportUtil.OnDataReceiverListener listener) {
        dataReceiverCallback = listener;
         mAndroidportUtil.sendCMD(new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x10, (byte) 0xfe, (byte) 0xfe});
        mhandler.postDelayed(runnableconnect, 300);
        mhandler.removeCallbacks(runnableplay);
        mhandler.postDelayed(runnableplay, 600);
        mhandler.postDelayed(runnablevolume, 900);
    }

    AndroidportUtil mAndroidportUtil;

    /**
     * Shared by the broadcast receiver and bound clients. Like SetDataRvL, it needs onCreate to
     * have run first.
     */
    public void sendCMD(byte[] cmd) {
         mAndroidportUtil.sendCMD(cmd);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sBinder;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "bluetoothService onCreate");

         mAndroidportUtil = new AndroidportUtil();
         mAndroidportUtil.setOnDataReceiverListener(dataReceiverListener);
        try {
            // A failed open only shows a toast. The service keeps running, and later commands
            // still go to the same mAndroidportUtil.
            if (! mAndroidportUtil.openCOM())
                Toast.makeText(getApplicationContext(), "open fail", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        receiver = new ServiceBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sylanor.audiosource.local");
        filter.addAction("com.sylanor.audiosource.bluetooth");
        filter.addAction(Constant.ACTION_CHANG_TO_AUX);
        filter.addAction("com.sylanor.audiosource.volume");
        filter.addAction("com.sylanor.audiosource.music");
        filter.addAction("com.sylanor.audiosource.disconnect");
        registerReceiver(receiver, filter);
    }

    /**
     * Pending queries are removed before the port is closed, so none of them is left to send on a
     * closed port.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Application.getInstance().unbindservice_audio();
        unregisterReceiver(receiver);
        mhandler.removeCallbacks(runnableplay);
        mhandler.removeCallbacks(runnableconnect);
        mhandler.removeCallbacks(runnablevolume);
         mAndroidportUtil.closeCOM();
    }

    /**
     * Hands the service object itself to a client that binds, so the client can call SetDataRvL
     * and sendCMD directly.
     */
    public class ServiceBinder extends Binder {
        public bluetoothService getService() {
            return bluetoothService.this;
        }
    }

    private class ServiceBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            // Stops the polling queries. The process is ended only when MainMenu is not in front
            // and the audio API does not report source 2 with double zone open. canexit stays true
            // if the API is null or throws RemoteException.
            if (action.equals("com.sylanor.audiosource.local")) {
                state = 1;
                mhandler.removeCallbacks(runnableplay);
                mhandler.removeCallbacks(runnableconnect);
                boolean canexit = true;
                if (Application.getInstance().getAudiosourceapi() != null) {
                    try {
                        if (Application.getInstance().getAudiosourceapi().getAudioSource2() == 2 &&
                                Application.getInstance().getAudiosourceapi().isDoubleZoneOpen()) {
                            canexit = false;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (!MainMenu.isfront && canexit) {
                    bluetoothService.this.stopSelf();
                    System.exit(0);
                }
            } else if (action.equals("com.sylanor.audiosource.bluetooth")) {
                // Requeues only the connect-state and play-state queries; the volume query is not
                // resent here.
                state = 2;
                    mhandler.postDelayed(runnableconnect, 300);
                    mhandler.postDelayed(runnableplay, 600);
            } else if (action.equals(Constant.ACTION_CHANG_TO_AUX)) {
                // Follows the same exit rule as the local branch and differs only in the state
                // value.
                state = 3;
                mhandler.removeCallbacks(runnableplay);
                mhandler.removeCallbacks(runnableconnect);
                boolean canexit = true;
                if (Application.getInstance().getAudiosourceapi() != null) {
                    try {
                        if (Application.getInstance().getAudiosourceapi().getAudioSource2() == 2 &&
                                Application.getInstance().getAudiosourceapi().isDoubleZoneOpen()) {
                            canexit = false;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (!MainMenu.isfront && canexit) {
                    bluetoothService.this.stopSelf();
                    System.exit(0);
                }
            } else if (action.equals("com.sylanor.audiosource.volume")) {
                // A missing extra reads as false, so it sends the volume-down command.
                boolean isup = intent.getBooleanExtra("volume", false);

                if (isup) {
                    byte[] volumeUpCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x23, (byte) 0xfe, (byte) 0xfe};
                    sendCMD(volumeUpCmd);

                } else {
                    byte[] volumeDownCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x24, (byte) 0xfe, (byte) 0xfe};
                    sendCMD(volumeDownCmd);
                }
            } else if (action.equals("com.sylanor.audiosource.music")) {
                // A missing "next" extra reads as false and sends the previous-track command.
                boolean isnext = intent.getBooleanExtra("next", false);
                if (isnext) {
                    byte[] nextCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x21, (byte) 0xfe, (byte) 0xfe};
                    sendCMD(nextCmd);
                } else {
                    byte[] prevCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x22, (byte) 0xfe, (byte) 0xfe};
                    sendCMD(prevCmd);
                }
            } else if (action.equals("com.sylanor.audiosource.disconnect")) {
                byte[] disconnectCmd ={(byte) 0xfb, (byte) 0xfb, (byte) 0x14, (byte) 0xfe, (byte) 0xfe};
                sendCMD(disconnectCmd);
            }
        }
    }

    /**
     * Buffer that rebuilds replies split across several reads; size_copy counts the bytes it
     * holds. Only dataReceiverListener changes either of them.
     */
    byte[] array_copy = new byte[1024];
    int size_copy = 0;
    Handler mhandler = new Handler();
    /**
     * Records the last mute value written, so each change is written once. For example, two "not
     * playing" replies in a row write mute only on the first.
     */
    boolean ismute = false;
    AndroidportUtil.OnDataReceiverListener dataReceiverListener = new AndroidportUtil.OnDataReceiverListener() {
        @Override
        public void onDataReceiver(final byte[] buffer, final int size) {

            // A chunk larger than the 1024-byte buffer is rejected outright instead of being
            // split.
            if (buffer == null || size <= 0 || size > buffer.length || size > array_copy.length)
                return;
            // drop an unfinished frame when the new data would not fit
            if (size_copy + size > array_copy.length)
                size_copy = 0;
            System.arraycopy(buffer, 0, array_copy, size_copy, size);
            // For example, a reply arriving as FD FD 15 and then 20 FE FE. After the first chunk
            // size_copy is 3 and the test below fails. After the second it is 6, the frame
            // matches, and array_copy[3] yields volume 32. If the held bytes do not begin with FD
            // FD, nothing matches and they keep growing until the overflow reset drops them.
            size_copy += size;
            // a complete frame starts with FD FD and ends with FE FE
            if (size_copy > 3 && array_copy[0] == (byte) 0xfd && array_copy[1] == (byte) 0xfd && array_copy[size_copy - 1] == (byte) 0xfe && array_copy[size_copy - 2] == (byte) 0xfe) {
                Log.i("", "buffer:" + Constant.bytesToHex(array_copy, size_copy) + " size:" + size_copy);

                // 0x13 is the code byte that runnableplay sends. While state is 2 on an rk3566
                // device, byte 3 equal to 1 unmutes and any other value mutes.
                if (array_copy[2] == 0x13) {
                    if (state == 2) {
                        if (array_copy[3] == 1) {
                            Log.i("", "");
                            if (Preferences.getDeviceType().equals(Constant.rk3566) && ismute) {
                                Constant.execRootCmd("echo  \"unmute\" > /sys/class/rk809/mute_unmute");
                                ismute = false;
                            }
                        } else {
                            Log.i("", "");
                            if (Preferences.getDeviceType().equals(Constant.rk3566) && !ismute) {
                                Constant.execRootCmd("echo \"mute\" > /sys/class/rk809/mute_unmute");
                                ismute = true;
                            }
                        }
                    }
                } else if (array_copy[2] == 0x15) {
                    // Masking turns the signed byte into 0 to 255, so 0xC8 gives 200 and not -56.
                    int volume = array_copy[3] & 0xff;
                    sendBroadcast(new Intent("com.sylanor.audiosource.volume.feedback").putExtra("volume", volume));
                }

                // A copy, since the page reads it later on its UI thread while array_copy fills again.
                if (dataReceiverCallback != null && MainMenu.isfront)
                    dataReceiverCallback.onDataReceiver(array_copy.clone(), size_copy);
                else
                    Log.e("", "dataReceiverCallback: is null or Activity is not in front");

                // The buffer is cleared after every complete frame, whether or not the client was
                // called.
                size_copy = 0;
            }
        }
    };

    /**
     * Static, so its value is shared by every call to execRootCmd.
     */
    static String curPwd = "/";

    /**
     * Writes lines to the standard input of a started process, then reads its standard output line
     * by line until end of stream and waits for it to finish. Index 0 of the result holds the
     * command text, so output lines start at index 1. Any exception is printed, and the lines read
     * so far are returned.
     */
    public static ArrayList<String> execRootCmd(String cmd) {
        Log.i("", cmd);
        ArrayList<String> result = new ArrayList<String>();
        Process p = null;
        DataOutputStream os = null;
        DataInputStream read = null;

        try {

            p = Runtime.getRuntime().exec("");
            os = new DataOutputStream(p.getOutputStream());
            read = new DataInputStream(p.getInputStream());

            os.writeBytes("" + curPwd + "\n");
            os.flush();

            result.add("" + cmd);

            // remember the directory the command switches to
            int pos1 = cmd.indexOf("");
            if (-1 != pos1) {
                char[] cd = new char[cmd.length() - 3 - pos1];
                System.arraycopy(cmd.toCharArray(), pos1 + 3, cd, 0, cmd.length() - 3 - pos1);
                curPwd = new String(cd);
            }

            os.writeBytes(cmd + "\n");
            os.flush();

            os.writeBytes("exit\n");
            os.flush();

            String line;
            while (null != (line = read.readLine())) {
                result.add(line);
            }
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (read != null) {
                try {
                    read.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
