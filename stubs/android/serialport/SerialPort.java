/*
 * Stand-in for the serial-port library, which needs a device and its native code:
 * the "device" is any readable file, opened for reading and left unchanged; the baud rate is not applied.
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {

    private final FileInputStream mFileInputStream;

    public SerialPort(File device, int baudrate) throws IOException {
        mFileInputStream = new FileInputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
        } catch (IOException ignored) {
        }
    }
}
