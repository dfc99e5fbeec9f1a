/*
 * Drives an external Bluetooth audio module from one screen and shows what the module reports
 * back. Button presses become five-byte frames (fb fb, a command byte, fe fe) that go through the
 * bound bluetoothService. Frames coming back (fd fd, a command byte, a payload, fe fe) arrive in
 * dataReceiverListener, which updates the name, connected-device, connection, play-state and
 * volume views on the UI thread. onCreate starts and binds the service, sConnection keeps the
 * service reference and registers the listener, and onResume registers it again each time the
 * screen returns. A switch sends audio to the Bluetooth or the local channel, either through the
 * Application's audio-source object or, when that object is null, by broadcast.
 */
package com.sylanor.audiosourceapi.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.sylanor.audiosourceapi.R;
import com.sylanor.audiosourceapi.sample.services.bluetoothService;
import com.sylanor.audiosourceapi.sample.utils.AndroidportUtil;
import com.sylanor.audiosourceapi.sample.utils.Constant;
import com.sylanor.audiosourceapi.sample.utils.Preferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MainMenu extends Activity implements View.OnClickListener {
    /**
     * Working directory that execRootCmd changes into before each command; it starts at the root
     * and is replaced whenever a command passed in begins with "cd ".
     */
    static String curPwd = "/";
    Button disconnectbt;
    /**
     * Static, so the module name from the last 0x10 frame outlives this activity instance and is
     * shown again by onResume; an empty value means no name has been received yet.
     */
    static String bluetoothname = "";
    TextView ble_btl;
    ImageView prev_imageview;
    ImageView playorstop_imageview;
    ImageView next_imageview;
    TextView bluetooth_name_txt;
    ImageView volume_down_imageview;
    ImageView volume_up_imageview;
    TextView current_volume_txt;
    ImageView edit_bluetoothname;
    SwitchButton switchbutton;
    /**
     * Encryption choice from the last 0x10 frame; showDialog uses it to preselect a radio button
     * and to enable or disable the password field.
     */
    boolean isencryption = false;
    /**
     * Password from bytes 4 to 7 of the last 0x10 frame, trimmed; showDialog prefills the password
     * field with it.
     */
    String password = "";
    TextView connect_name_txt;
    /**
     * Last label text for the connected device, set from 0x11 and 0x12 frames and cleared in
     * onPause.
     */
    String mobilename = "";
    TextView connect_state_txt;
    String connect_state = "";
    String play_state = "";
    AlbumCoverView album_cover_view;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, which is why every
     * send below checks it first and otherwise drops the command.
     */
    bluetoothService btservice;
    /**
     * Set to true in onResume and when the service binds, and to false in onPause.
     */
    public static boolean isfront = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Inflates the layout and wires the views, then starts and binds the service. Because the
     * service is also started, not only bound, Android keeps it running after onDestroy unbinds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth);
        initview();

        if (btservice == null) {
            Intent intent = new Intent(MainMenu.this,
                    bluetoothService.class); // 创建一个Intent对象
            startService(intent);
            bindService(intent, sConnection, BIND_AUTO_CREATE);
        }

    }


    /**
     * Shows the stored module name, reapplies Bluetooth routing (changetobluetooth does nothing
     * unless the switch is on) and hands the listener to the service again, so frames reach this
     * instance after it returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (bluetoothname != null && !bluetoothname.isEmpty()) {
                bluetooth_name_txt.setText(bluetoothname);
            } else {
                Log.i("蓝牙mainmenu", "bluetoothname: null");
            }
            changetobluetooth();
            isfront = true;
            // The service may not be bound yet on the first resume; in that case sConnection
            // registers the listener once binding finishes.
            if (btservice != null) {
                btservice.SetDataRvL(dataReceiverListener);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // isencryption and password are kept, so the rename dialog opens with the module's last
        // reported encryption choice and password until a new 0x10 frame arrives.
        mobilename = "";
        connect_state = "";
        play_state = "";
        // The listener stays registered with the service here, so frames that arrive while the
        // screen is paused still update the fields and views.
        isfront = false;
    }


    /**
     * Only unbinds. The service was also started in onCreate, so this call alone does not stop it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("蓝牙", "onDestroy");
        unbindService(sConnection);
    }


    /**
     * Looks up every view, makes this activity the click handler, hooks the routing switch, and
     * chooses which optional views to show from the saved baud rate and the screen size.
     */
    private void initview() {
        ble_btl = findViewById(R.id.ble_btl);
        ble_btl.setOnClickListener(this);
        prev_imageview = findViewById(R.id.prev_imageview);
        prev_imageview.setOnClickListener(this);
        playorstop_imageview = findViewById(R.id.playorstop_imageview);
        playorstop_imageview.setOnClickListener(this);
        next_imageview = findViewById(R.id.next_imageview);
        next_imageview.setOnClickListener(this);
        bluetooth_name_txt = findViewById(R.id.bluetooth_name_txt);
        connect_name_txt = findViewById(R.id.connect_name_txt);
        connect_state_txt = findViewById(R.id.connect_state_txt);
        volume_down_imageview = findViewById(R.id.volume_down_imageview);
        volume_down_imageview.setOnClickListener(this);
        volume_up_imageview = findViewById(R.id.volume_up_imageview);
        volume_up_imageview.setOnClickListener(this);
        edit_bluetoothname = findViewById(R.id.edit_bluetoothname);
        edit_bluetoothname.setOnClickListener(this);
        disconnectbt = findViewById(R.id.disconnectbt);
        disconnectbt.setOnClickListener(this);
        // Stays hidden until a 0x12 frame with status 0x01 reports a connection.
        disconnectbt.setVisibility(View.INVISIBLE);
        switchbutton = findViewById(R.id.switchbutton);
        // Turning the switch on routes audio to Bluetooth and lets the transport and volume
        // buttons send commands. Turning it off routes audio locally and makes those buttons
        // unclickable, so they send nothing.
        switchbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    changetobluetooth();
                    setButtonclickable(true);
                } else {
                    changetolocal();
                    setButtonclickable(false);
                }
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;        // 屏幕宽（像素，如：480px）
        int screenHeight = dm.heightPixels;    // 屏幕高（像素，如：800px）
        album_cover_view = findViewById(R.id.album_cover_view);
        current_volume_txt = findViewById(R.id.current_volume_txt);

        // The rate comes from the ble_btl dialog. At 9600 the volume label is hidden; at any other
        // stored rate it is shown.
        if (Preferences.getBaudRateBle() == 9600) {
            current_volume_txt.setVisibility(View.GONE);
        } else {
            current_volume_txt.setVisibility(View.VISIBLE);
        }
        // The cover is hidden only when both sides are 500 px or less. For example, a 480x480
        // screen hides it while a 480x800 screen keeps it.
        if (screenWidth <= 500 && screenHeight <= 500) {
            album_cover_view.setVisibility(View.GONE);
        }
    }

    /**
     * Covers only the five playback and volume views; the rename, disconnect and baud-rate
     * controls stay clickable whatever the switch state.
     */
    private void setButtonclickable(boolean isclickable) {
        prev_imageview.setClickable(isclickable);
        playorstop_imageview.setClickable(isclickable);
        next_imageview.setClickable(isclickable);
        volume_down_imageview.setClickable(isclickable);
        volume_up_imageview.setClickable(isclickable);
    }

    /**
     * Each button case builds a five-byte frame, fb fb, the command byte, fe fe, and passes it to
     * the service only when it is bound. Any exception is printed and the click is otherwise
     * ignored.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.disconnectbt:
                    byte[] disconnectCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x14, (byte) 0xfe, (byte) 0xfe};
                    if (btservice != null) {
                        btservice.sendCMD(disconnectCmd);
                    }
                    break;
                // Passing -1 as the checked item leaves both rates unselected. Picking the first
                // entry stores 9600 and any other entry stores 115200. A non-cancelable dialog
                // then shows the stored value, and confirming it ends the process with
                // System.exit(0), so initview reads the new rate the next time the activity is
                // created.
                case R.id.ble_btl:
                    new AlertDialog.Builder(MainMenu.this)
                            .setTitle("")
                            .setCancelable(true)
                            .setSingleChoiceItems(new String[]{"9600", "115200"}, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        Preferences.saveBaudRateBle(9600);
                                    } else {
                                        Preferences.saveBaudRateBle(115200);
                                    }

                                    dialog.dismiss();
                                    AlertDialog.Builder dialog_baudrate = new AlertDialog.Builder(MainMenu.this);
                                    dialog_baudrate.setTitle(MainMenu.this.getResources().getString(R.string.changesucced)).setMessage(Preferences.getBaudRateBle() + "").setPositiveButton(MainMenu.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            System.exit(0);
                                            MainMenu.this.startActivity(new Intent(MainMenu.this, MainMenu.class));
                                        }
                                    });
                                    AlertDialog confirmDialog = dialog_baudrate.create();
                                    confirmDialog.setCancelable(false);
                                    confirmDialog.show();

                                }
                            })
                            .create().show();
                    break;
                // Sends the command frame with byte 0x22 for the previous-button view.
                case R.id.prev_imageview:
                    byte[] prevCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x22, (byte) 0xfe, (byte) 0xfe};
                    if (btservice != null) {
                        btservice.sendCMD(prevCmd);
                    }

                    break;
                case R.id.playorstop_imageview:// fbfb20fefe, then query state with fbfb13fefe
                    byte[] playCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x20, (byte) 0xfe, (byte) 0xfe};
                    if (btservice != null) {
                        btservice.sendCMD(playCmd);
                    }
                    // Waits 1500 ms on a background thread, not the UI thread, before asking for
                    // the play state. The module's 0x13 reply then swaps the play/stop image and
                    // starts or pauses the cover.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1500);
                                byte[] stateCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x13, (byte) 0xfe, (byte) 0xfe};
                                if (btservice != null) {
                                    btservice.sendCMD(stateCmd);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                // Sends the command frame with byte 0x21 for the next-button view.
                case R.id.next_imageview:
                    byte[] nextCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x21, (byte) 0xfe, (byte) 0xfe};
                    if (btservice != null) {
                        btservice.sendCMD(nextCmd);
                    }

                    break;
                // Sends byte 0x24 for volume down and, below, 0x23 for volume up. Any 0x15 frame
                // the module sends back updates the volume label.
                case R.id.volume_down_imageview:
                    byte[] volumeDownCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x24, (byte) 0xfe, (byte) 0xfe};
                    if (btservice != null) {
                        btservice.sendCMD(volumeDownCmd);
                    }

                    break;
                case R.id.volume_up_imageview:
                    byte[] volumeUpCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x23, (byte) 0xfe, (byte) 0xfe};
                    if (btservice != null) {
                        btservice.sendCMD(volumeUpCmd);
                    }
                    break;
                case R.id.edit_bluetoothname:
                    showDialog();
                    break;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Builds the rename dialog from the changename layout and presets it from isencryption,
     * password and the name label. On confirm it packs everything into one 42-byte frame sent
     * through the service.
     */
    private void showDialog() {
        try {
            LayoutInflater layout = LayoutInflater.from(MainMenu.this);
            View v = layout.inflate(R.layout.changename, null);
            final EditText bluetooth_name_edit = v.findViewById(R.id.bluetooth_name_edit);
            final EditText password_edit = v.findViewById(R.id.password_edit);
            RadioGroup radioGroup = v.findViewById(R.id.radioGroup);
            RadioButton nopassword = v.findViewById(R.id.nopassword);
            RadioButton withpassword = v.findViewById(R.id.withpassword);

            // The initial radio state comes from the last 0x10 frame.
            if (isencryption) {
                withpassword.setChecked(true);
                nopassword.setChecked(false);
                password_edit.setEnabled(true);
            } else {
                withpassword.setChecked(false);
                nopassword.setChecked(true);
                password_edit.setEnabled(false);

            }
            // Both fields start with the current values, and the cursor is placed after the last
            // character so the user can append or delete at once.
            bluetooth_name_edit.setText(bluetooth_name_txt.getText());
            bluetooth_name_edit.setSelection(bluetooth_name_txt.getText().length());
            password_edit.setText(password);
            password_edit.setSelection(password.length());

            // Only the enabled state of the password field changes here; on confirm that state
            // alone decides the encryption flag byte.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroups, int i) {
                    switch (i) {

                        case R.id.nopassword:
                            password_edit.setEnabled(false);
                            break;
                        case R.id.withpassword:
                            password_edit.setEnabled(true);
                            break;

                    }

                }
            });
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainMenu.this);
            dialog.setTitle(getString(R.string.changename));
            dialog.setView(v);
            dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("111111", bluetooth_name_edit.getText().toString());
                    // fbfb40, encryption flag, 4-byte password, 32-byte name, fefe
                    byte[] packet = new byte[42];
                    packet[0] = (byte) 0xfb;
                    packet[1] = (byte) 0xfb;
                    packet[2] = (byte) 0x40;
                    // The password text is still copied when the field is disabled, so a flag of
                    // 0x00 can go out next to non-zero password bytes.
                    if (password_edit.isEnabled()) {
                        packet[3] = (byte) 0x01;
                    } else {
                        packet[3] = (byte) 0x00;
                    }
                    try {

                        byte[] temp_bluetoothname = bluetooth_name_edit.getText().toString().getBytes("utf-8");
                        byte[] temp_password = password_edit.getText().toString().getBytes("utf-8");
                        // The password is cut to its first 4 UTF-8 bytes. For example, "123456"
                        // sends "1234", while "12" sends "12" followed by two zero bytes.
                        if (temp_password.length <= 4) {
                            System.arraycopy(temp_password, 0, packet, 4, temp_password.length);
                        } else {
                            System.arraycopy(temp_password, 0, packet, 4, 4);
                        }
                        // The name is cut to 32 UTF-8 bytes. A 40-byte name keeps its first 32
                        // bytes, and a 10-byte name leaves bytes 18 to 39 at zero.
                        if (temp_bluetoothname.length <= 32) {
                            System.arraycopy(temp_bluetoothname, 0, packet, 8, temp_bluetoothname.length);
                        } else {
                            System.arraycopy(temp_bluetoothname, 0, packet, 8, 32);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    packet[40] = (byte) 0xfe;
                    packet[41] = (byte) 0xfe;

                    if (btservice != null) {
                        btservice.sendCMD(packet);
                    }
                    try {
                        // The label is rebuilt from the bytes actually sent, not from the text
                        // field, so it shows any cut. trim strips the zero padding because it
                        // removes every character at or below a space, including the zero
                        // character.
                        bluetooth_name_txt.setText(new String(packet, 8, 32, "utf-8").trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // Cancel only closes the dialog; nothing is sent and no field changes.
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Acts only while the switch is on. It unmutes the music stream first. If the Application has
     * no audio-source object, it broadcasts the bluetooth action, adding flag 0x01000000 when
     * either of two other packages is installed; otherwise it selects source 2 directly.
     */
    private void changetobluetooth() {
        try {
            if (switchbutton.isChecked()) {
                Log.e("蓝牙广播", "changetobluetooth");
                // Calls run() directly, so the unmute happens on this thread before the routing
                // change, not on a new thread.
                cancelmute.run();
                if (Application.getInstance().getAudiosourceapi() == null) {
                    Intent intent = new Intent("com.sylanor.audiosource.bluetooth");
                    if (Constant.isApplicationAvilible("com.sylanor.kgxuanfu")) {
                        intent.addFlags(0x01000000);
                    } else {
                        if (Constant.isApplicationAvilible("com.sylanor.effectsetting")) {
                            intent.addFlags(0x01000000);
                        }
                    }
                    Application.application.sendBroadcast(intent);
                } else {
                    Application.getInstance().getAudiosourceapi().setAudioSource(2);//蓝牙通道
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Mirrors changetobluetooth with the local broadcast action and source 1. It does not check
     * the switch and does not touch muting.
     */
    private void changetolocal() {
        try {
            Log.e("本地广播", "changetolocal");
            if (Application.getInstance().getAudiosourceapi() == null) {
                Intent intent = new Intent("com.sylanor.audiosource.local");
                if (Constant.isApplicationAvilible("com.sylanor.kgxuanfu")) {
                    intent.addFlags(0x01000000);
                } else {
                    if (Constant.isApplicationAvilible("com.sylanor.effectsetting")) {
                        intent.addFlags(0x01000000);
                    }
                }
                Application.application.sendBroadcast(intent);
            } else {
                Application.getInstance().getAudiosourceapi().setAudioSource(1);//本地通道
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Opens a root shell with "su" and changes into curPwd. It then runs cmd, sends "exit" and
     * collects every line the shell writes to standard output. The returned list always begins
     * with the label line for the command and ends with whatever output was read before an
     * exception or end of stream; standard error is not read.
     */
    public static ArrayList<String> execRootCmd(String cmd) {
        Log.i("执行命令", cmd);
        ArrayList<String> result = new ArrayList<String>();
        DataOutputStream dos = null;
        DataInputStream dis = null;
        String line = null;

        try {
            //获取一个具备超级权限的进程
            Process process = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(process.getOutputStream());
            dis = new DataInputStream(process.getInputStream());
            //依次输入需要执行的命令
            String cdCmd = "cd " + curPwd + "\n";
            dos.writeBytes(cdCmd);
            dos.flush();

            result.add("执行命令： " + cmd);
            // A cmd that starts with "cd " updates curPwd to the text after it. For "cd /sdcard",
            // index is 0 and the new curPwd is the 7 characters "/sdcard".
            int index = cmd.startsWith("cd ") ? 0 : -1;
            if (-1 != index) {
                // Copies every character after the three-character "cd " prefix. For "cd
                // /data/local" that is 14 minus 3, or 11 characters.
                char[] buff = new char[cmd.length() - (index + 3)];
                System.arraycopy(cmd.toCharArray(), (index + 3), buff, 0, cmd.length() - (index + 3));
                String pwd = new String(buff);
                // curPwd is set from the command text alone, before the shell runs it, so later
                // calls change into this directory even if this cd fails.
                curPwd = pwd;
            }

            dos.writeBytes(cmd + "\n");
            dos.flush();
            // Sending "exit" makes the shell close its output, which lets the readLine loop below
            // reach end of stream and stop.
            dos.writeBytes("exit\n");
            dos.flush();
            //读取命令的执行结果
            while (null != (line = dis.readLine())) {
                result.add(line);
            }
            // Runs only after all output is read, so the process has already closed its stream and
            // this wait returns once it exits.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are closed separately, so a failure to close the first one still lets
            // the second be closed.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Receives raw bytes from the service. Field updates happen on the calling thread, and every
     * view change is posted with runOnUiThread. Only the first size bytes form the frame, and
     * frames whose command byte matches no branch are ignored.
     */
    AndroidportUtil.OnDataReceiverListener dataReceiverListener = new AndroidportUtil.OnDataReceiverListener() {
        @Override
        public void onDataReceiver(final byte[] buffer, final int size) {

            Log.i("蓝牙mainmenu", "buffer:" + Constant.bytesToHex(buffer, size) + " size:" + size);
            // frames start with fdfd and end with fefe; byte 2 is the command
            if (size > 3 && buffer[0] == (byte) 0xfd && buffer[1] == (byte) 0xfd && buffer[size - 1] == (byte) 0xfe && buffer[size - 2] == (byte) 0xfe) {
                // Module info: byte 3 sets the encryption flag (other values leave it unchanged),
                // bytes 4 to 7 hold the password and bytes 8 to 39 hold the name, each trimmed of
                // zero padding. The reads are bounded by the array, not by size; a failed read is
                // caught and the label shows whatever bluetoothname then holds.
                if (buffer[2] == (byte) 0x10) {
                    if (buffer[3] == (byte) 0x01) {
                        Log.i("蓝牙", "加密模式");
                        isencryption = true;
                    } else if (buffer[3] == (byte) 0x00) {
                        Log.i("蓝牙", "不加密模式");
                        isencryption = false;
                    }
                    try {
                        password = new String(buffer, 4, 4, "utf-8").trim();
                        bluetoothname = new String(buffer, 8, 32, "utf-8").trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bluetooth_name_txt.setText(bluetoothname);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Log.e("buffer" + size, password + "  -/- " + bluetoothname);
                } else if (buffer[2] == (byte) 0x11) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mobilename = getResources().getString(R.string.con_device_name) + (new String(buffer, 3, 32, "utf-8").trim());
                                connect_name_txt.setText(mobilename);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Log.e("buffer" + size, mobilename);
                } else if (buffer[2] == (byte) 0x12) {//连接状态
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (buffer[3] == (byte) 0x01) {
                                disconnectbt.setVisibility(View.VISIBLE);
                                connect_state = getResources().getString(R.string.connect_state) + getResources().getString(R.string.connected);
                                connect_state_txt.setText(connect_state);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(300);
                                            byte[] nameCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x11, (byte) 0xfe, (byte) 0xfe};
                                            if (btservice != null) {
                                                btservice.sendCMD(nameCmd);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } else if (buffer[3] == (byte) 0x00) {
                                disconnectbt.setVisibility(View.INVISIBLE);
                                connect_state = getResources().getString(R.string.connect_state) + getResources().getString(R.string.disconnected);
                                connect_state_txt.setText(connect_state);
                                mobilename = getResources().getString(R.string.con_device_name);
                                connect_name_txt.setText(mobilename);
                                Log.i("蓝牙", "已断开连接");
                            } else {
                                disconnectbt.setVisibility(View.INVISIBLE);
                                Log.i("蓝牙", "状态未知");
                            }
                        }
                    });
                } else if (buffer[2] == (byte) 0x13) {//播放状态
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (buffer[3] == (byte) 0x01) {
                                Log.i("蓝牙", "正在播放");
                                if (album_cover_view != null && album_cover_view.getVisibility() == View.VISIBLE) {
                                    album_cover_view.start();
                                }
                                playorstop_imageview.setImageResource(R.drawable.stopmusic_selector);

                            } else {
                                Log.i("蓝牙", "未播放");
                                if (album_cover_view != null && album_cover_view.getVisibility() == View.VISIBLE) {
                                    album_cover_view.pause();
                                }

                                playorstop_imageview.setImageResource(R.drawable.playmusic_selector);
                            }
                        }
                    });
                } else if (buffer[2] == (byte) 0x15) {// 设备当前音量
                    // The mask reads the byte as unsigned 0 to 255. For example, byte 0xC8 gives
                    // 200 rather than -56.
                    final int currentvolume = buffer[3] & 0xFF;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String current_volume = getResources().getString(R.string.current_volume) + currentvolume;
                            current_volume_txt.setText(current_volume);
                        }
                    });
                } else if (buffer[2] == (byte) 0x40) {//修改蓝牙名称密码状态
                    // Reply to the rename frame. On success the module is asked for its info again
                    // with 0x10, so the name, password and encryption flag reload from what it
                    // actually stored; the toast is posted to the UI thread. Failure shows a
                    // different toast, and any other status is only logged.
                    if (buffer[3] == (byte) 0x01) {
                        Log.i("蓝牙", "名称和密码更改成功");

                        byte[] infoCmd = new byte[]{(byte) 0xfb, (byte) 0xfb, (byte) 0x10, (byte) 0xfe, (byte) 0xfe};
                        if (btservice != null) {
                            btservice.sendCMD(infoCmd);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainMenu.this, getResources().getString(R.string.changesucced), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (buffer[3] == (byte) 0x00) {
                        Log.i("蓝牙", "名称和密码更改失败");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainMenu.this, getResources().getString(R.string.changefailed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Log.i("蓝牙", "名称和密码状态未知");
                    }
                }
            }
        }
    };
    /**
     * The cast only works for the binder returned by bluetoothService's ServiceBinder. Once it
     * succeeds, the reference is stored and the listener registered, so frames flow even before
     * the first onResume registration takes effect.
     */
    public ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            btservice = ((bluetoothService.ServiceBinder) service)
                    .getService();// 绑定成功返回自定义IBinder对象，获得Service的引用
            Log.e("蓝牙", "绑定service");
            isfront = true;
            btservice.SetDataRvL(dataReceiverListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("蓝牙", "解除绑定service");
            btservice.SetDataRvL(null);
            btservice = null;
        }
    };
    /**
     * Unmutes the music stream through AudioManager; changetobluetooth runs it before each switch
     * to the Bluetooth channel.
     */
    Runnable cancelmute = new Runnable() {
        @Override
        public void run() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            Log.e("取消静音", "setStreamMute" + Preferences.getDeviceType());
        }
    };

}
