package android_serialport_api;

/**
 * Stand-in for the serial port library's device lister; the app only constructs it.
 */
public class SerialPortFinder {
}
