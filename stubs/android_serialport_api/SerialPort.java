package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port library, whose JNI part needs the device. It opens the device file
 * for reading and writing, under the directory that the system property serialport.root names
 * (empty by default), so that a run can point /dev/ttyS1 at a pseudo-terminal. The baud rate and
 * flags are left to the device.
 */
public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File file = new File(System.getProperty("serialport.root", "") + device.getPath());
        mFileInputStream = new FileInputStream(file);
        mFileOutputStream = new FileOutputStream(file);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
