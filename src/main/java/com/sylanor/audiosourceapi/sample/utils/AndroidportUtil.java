/*
 * Opens one serial device and exchanges raw bytes with it. The device path comes from the device
 * type in Preferences, and the baud rate comes from Preferences too. openCOM stores the port and
 * its two streams, then starts ReadCOMThread. That thread reads incoming chunks and passes each
 * one to the registered OnDataReceiverListener. sendCMD writes through the same port, so it
 * returns false until openCOM has succeeded; closeCOM stops the reader and clears the port so
 * openCOM can open it again.
 */
package com.sylanor.audiosourceapi.sample.utils;

import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * 串口工具类
 *
 */

public class AndroidportUtil {
    private String mDeviceName;
    private int mBaudRate;
    private static final String TAG = "AndroidportUtil";
    public SerialPortFinder mSerialPortFinder;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadCOMThread mReadCOMThread;
    /**
     * A null value means the port is closed; openCOM, closeCOM and getSerialPort all test it to
     * decide whether to act.
     */
    private SerialPort mSerialPort = null;

    /**
     * The reader thread checks this on every chunk, so it may be set before or after openCOM;
     * while it is null, received data is only logged.
     */
    private OnDataReceiverListener onDataReceiverListener;

    public AndroidportUtil()
    {
        mSerialPortFinder = new SerialPortFinder();
        mSerialPort = null;
    }

    /**
     * Opens the port and starts the reader thread. Returns true only when both succeed, or when
     * the port is open already. Any exception is printed and turned into false, so callers see no
     * exception.
     */
    public boolean openCOM() {
        // A repeated call returns true at once and starts no second reader thread.
        if (mSerialPort != null) {
            return true;
        }
        try {
            mSerialPort = getSerialPort();
            if (mSerialPort == null) {
                return false;
            }
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            /* Create a receiving thread */
            mReadCOMThread = new ReadCOMThread();
            // The thread starts only after both streams are assigned, so its first read finds
            // mInputStream set.
            mReadCOMThread.start();

            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The interrupt only sets the flag the read loop checks before each read. Setting mSerialPort
     * to null afterwards lets a later openCOM open the port again.
     */
    public void closeCOM() {
        if (mSerialPort != null) {
            this.mReadCOMThread.interrupt();
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * U6-2mic or rk3128 maps to /dev/ttyS1, U9 to /dev/ttyS2 and rk3566 to /dev/ttyS9. A baud rate
     * of -1 means not configured and throws InvalidParameterException, which openCOM turns into
     * false.
     */
    private SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        if (mSerialPort == null) {
            /* Read serial port parameters */
            if(Preferences.getDeviceType().equals(Constant.U62mic) || Preferences.getDeviceType().equals(Constant.rk3128))
               mDeviceName = "/dev/ttyS1";
            else if(Preferences.getDeviceType().equals(Constant.DEVICE_U9))
               mDeviceName = "/dev/ttyS2";
            else if(Preferences.getDeviceType().equals(Constant.rk3566))
               mDeviceName = "/dev/ttyS9";

            mBaudRate = Preferences.getBaudRateBle();

            /* Check parameters */
            if ( (mDeviceName.length() == 0) ||
                    (mBaudRate == -1)) {
                Log.e(TAG,"没有配置端口");
                throw new InvalidParameterException();
            }

            /* Open the serial port */
            mSerialPort = new SerialPort(new File(mDeviceName), mBaudRate, 0);
        }
        return mSerialPort;
    }

    /**
     * 发送数据
     * @param data 发送的数据
     **/
    public boolean sendCMD(byte[] data) {
        // Returns false when the port was never opened (no output stream) or when the write
        // throws.
        boolean result = true;
        try {
            if (mOutputStream != null) {
                mOutputStream.write(data);
                Log.i(TAG, Constant.bytesToHex(data));
                mOutputStream.flush();
            } else {
                result = false;
                Log.e(TAG, "mOutputStream is null");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            result = false;
        }
        return result;
    }

    private class ReadCOMThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                int size;
                try {
                    // A fresh buffer is made for each read, so a listener that keeps the array
                    // does not see later data overwrite it.
                    byte[] buffer = new byte[1024];
                    if (mInputStream != null) {
                        size = mInputStream.read(buffer);
                        // read returns -1 at end of stream and 0 when nothing arrived; only
                        // positive counts reach the listener. The size tells it how many leading
                        // bytes of the 1024 are valid.
                        if (size > 0) {
                            Log.i(TAG, "recv buffer:" + Constant.bytesToHex(buffer,size) + " size:" + size);
                            if(onDataReceiverListener!=null){
                                onDataReceiverListener.onDataReceiver(buffer, size);
                            }
                        }
                    } else {
                        Log.e(TAG, "mInputStream is null");
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called on the reader thread, not on the thread that opened the port.
     */
    public interface OnDataReceiverListener{
        void onDataReceiver(final byte[] buffer, final int size);
    }
    public void setOnDataReceiverListener(OnDataReceiverListener onDataReceiverListener){
        this.onDataReceiverListener=onDataReceiverListener;
    }
}
