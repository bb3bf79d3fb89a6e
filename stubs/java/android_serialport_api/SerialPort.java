package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the native serial-port library, whose native part cannot load on the JVM: it opens
 * the device path's streams for reading and writing. The baud rate and flags do not apply to the
 * pseudo-terminals and FIFOs it is used with here.
 */
public class SerialPort {
    private final RandomAccessFile device;
    private final FileInputStream input;
    private final FileOutputStream output;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // Unlike the library, this makes no permission check or chmod; a denied path throws
        // IOException rather than SecurityException.
        this.device = new RandomAccessFile(device, "rw");
        this.input = new FileInputStream(this.device.getFD());
        this.output = new FileOutputStream(this.device.getFD());
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            device.close();
        } catch (IOException ignored) {
        }
    }
}
