/*
 * Runs the activity under Robolectric with a temporary file as its device. A missing path must log
 * an IOException and start neither thread. Bytes appended to the file must then reach the message
 * log as text or hex and be saved to data.txt as hex. The reader thread must end after destroy.
 * The helpers build the activity from an intent, append to the device file, count info-log lines
 * equal to a command, and poll a condition.
 */
package com.garnotia.serialtool.comn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnotia.serialtool.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SerialPortManagerTest {

    private static ActivityController<SerialPortManager> start(String device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerialPortManager.class).putExtra("device", device);
        return Robolectric.buildActivity(SerialPortManager.class, intent).setup();
    }

    private static void write(File device, byte[] bytes) throws IOException {
        // Append mode keeps the earlier bytes, so new ones follow them in the file the reader
        // holds open.
        try (FileOutputStream out = new FileOutputStream(device, true)) {
            out.write(bytes);
        }
    }

    private static long posted(String command) {
        return ShadowLog.getLogsForTag("LogManager").stream().filter(item -> item.msg.equals(command)).count();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 500 rounds, about 10 seconds, and the final assert fails the
        // test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    // the read and data threads are single instances: one port can be opened in this JVM, so the start is one test
    @Test
    public void opensNamedPortShowsTextOrHexSavesDataAndClosesAll() throws Exception {
        ActivityController<SerialPortManager> missing = start("/no/such/tty");
        assertTrue(ShadowLog.getLogsForTag("LogPlus").get(0).throwable instanceof IOException);
        assertFalse(missing.get().isFinishing());
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SerialReadThread || t instanceof DataManagerThread));
        missing.destroy();

        File device = File.createTempFile("ttyS", null);
        ActivityController<SerialPortManager> controller = start(device.getPath());
        write(device, "hello".getBytes());
        // With the hex flag off, "hello" is expected once as text and once as its hex 68656C6C6F.
        await(() -> posted("hello") == 1 && posted("68656C6C6F") == 1);
        write(device, "world".getBytes());
        await(() -> posted("world") == 1);

        // The click sets the shared hex flag, so the two bytes 01 AB are expected as hex.
        controller.get().findViewById(R.id.hex_sendData).performClick();
        write(device, new byte[]{0x01, (byte) 0xAB});
        // shown as hex by the read thread, and posted by the data thread
        await(() -> posted("01AB") == 2);
        File data = new File(DataManagerThread.rootOriPath, "data.txt");
        // Hex of every chunk in order: hello, world, then 01AB, 24 characters in all.
        String saved = "68656C6C6F776F726C6401AB";
        await(() -> data.length() == saved.length());
        assertEquals(saved, new String(Files.readAllBytes(data.toPath())));

        controller.destroy();
        // Destroy closes the single reader thread, which must then stop within 5 seconds.
        SerialReadThread.getInstance().join(5000);
        assertFalse(SerialReadThread.getInstance().isAlive());
    }
}
