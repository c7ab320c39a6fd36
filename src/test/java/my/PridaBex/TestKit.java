package my.PridaBex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test helpers: module files, the device end of a socat serial pair, and the showing dialogs.
 */
class TestKit {

    /** The module's rotate-right-and-add sum; the configuration form skips bytes 6 and 7. */
    static int sum(byte[] data, int length, boolean skipStored) {
        // For each byte, rotate right by one in 16 bits, then add. Example: sum 0x0001 and next
        // byte 0x02 give 0x8000 + 2 = 0x8002.
        int sum = 0;
        for (int i = 0; i < length; i++)
            if (!skipStored || (i != 6 && i != 7))
                sum = (((sum >> 1) | ((sum & 1) << 15)) + (data[i] & 0xFF)) & 0xFFFF;
        return sum;
    }

    /** A configuration: "IMCF", product number, checksum, length, then the name at byte 10. */
    static byte[] config(String name, int prodNum, int size) {
        byte[] c = new byte[size];
        // Bytes from 26 on get non-zero filler, so the sum covers real data. Bytes 10 to 25 hold
        // the name with NUL padding.
        for (int i = 26; i < size; i++)
            c[i] = (byte) i;
        System.arraycopy("IMCF".getBytes(), 0, c, 0, 4);
        System.arraycopy(name.getBytes(), 0, c, 10, name.length());
        c[4] = (byte) (prodNum >> 8);
        c[5] = (byte) prodNum;
        // Length is big-endian. It must equal size for checkFile to accept the file.
        c[8] = (byte) (size >> 8);
        c[9] = (byte) size;
        // Computed last, over every other field, skipping bytes 6 and 7 where it is stored.
        int sum = sum(c, size, true);
        c[6] = (byte) (sum >> 8);
        c[7] = (byte) sum;
        return c;
    }

    /** A legacy configuration: the name's letters and number at pos, the mode at 0x9a, the sum last. */
    static byte[] legacyConfig(int size, int pos, String letters, int number, int mode) {
        byte[] c = new byte[size];
        for (int i = 0; i < size; i++)
            c[i] = (byte) (i * 7 + 1);
        // A file of 0x9a bytes or fewer has no mode byte.
        if (size > 0x9a)
            c[0x9a] = (byte) mode;
        // Exactly three letter bytes, then the number as one unsigned byte, so 200 still fits.
        System.arraycopy(letters.getBytes(), 0, c, pos, 3);
        c[pos + 3] = (byte) number;
        return withLegacySum(c);
    }

    static byte[] withLegacySum(byte[] c) {
        // Covers all but the last two bytes, which then take the sum big-endian.
        int sum = sum(c, c.length - 2, false);
        c[c.length - 2] = (byte) (sum >> 8);
        c[c.length - 1] = (byte) sum;
        return c;
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Polls until the call gives a non-null value; fails after 10 seconds. */
    static <T> T await(String what, Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T value = call.call();
            // Boolean.FALSE counts as not ready, so Callable<Boolean> conditions can be awaited.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
        // fail throws, so this return is never reached; it only gives the method its result.
        return null;
    }

    /**
     * The first component of the type in a showing dialog, waited for, once the dialog's own
     * shown event has run (a JOptionPane clears its value then).
     */
    static <T> T showing(final Class<T> type) throws Exception {
        T found = await("a dialog with " + type.getSimpleName(), new Callable<T>() {
            public T call() {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        T found = find(w, type);
                        if (found != null)
                            return found;
                    }
                return null;
            }
        });
        // Lets the dialog's shown event run before the caller acts. The empty call returns only
        // after events queued before it have run.
        Thread.sleep(200);
        onEdt(new Runnable() {
            public void run() {
            }
        });
        return found;
    }

    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The device end of a virtual serial pair made by socat; the program opens {@link #port}. */
    static class Device {
        final File dir;
        final String port;
        private final Process socat;
        private final InputStream in;
        private final OutputStream out;

        Device() throws Exception {
            dir = Files.createTempDirectory("pair").toFile();
            port = dir + "/program";
            final File device = new File(dir, "device");
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                    "pty,raw,echo=0,link=" + device).start();
            // socat makes its links after starting, so the device end is opened only once both
            // exist.
            await("socat", new Callable<Boolean>() {
                public Boolean call() {
                    return new File(port).exists() && device.exists();
                }
            });
            in = new FileInputStream(device);
            out = new FileOutputStream(device);
        }

        int read() throws Exception {
            // Polls available instead of blocking, so a byte that never comes fails the test after
            // 5 s.
            long end = System.currentTimeMillis() + 5000;
            while (in.available() == 0) {
                assertTrue("the program sent nothing", System.currentTimeMillis() < end);
                Thread.sleep(2);
            }
            return in.read();
        }

        byte[] read(int n) throws Exception {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++)
                data[i] = (byte) read();
            return data;
        }

        /** Reads up to and with the next '\n'. */
        String line() throws Exception {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            do {
                line.write(c = read());
            } while (c != '\n');
            return line.toString("US-ASCII");
        }

        void skipTo(int wanted) throws Exception {
            while (read() != wanted) {
            }
        }

        /** True when nothing arrives within the time. */
        boolean quiet(long millis) throws Exception {
            // Only bytes already waiting after the sleep count. One that arrives later is not
            // seen.
            Thread.sleep(millis);
            return in.available() == 0;
        }

        void send(int... bytes) throws IOException {
            for (int b : bytes)
                out.write(b);
        }

        void send(byte[] bytes) throws IOException {
            out.write(bytes);
        }

        void close() throws IOException {
            in.close();
            out.close();
            socat.destroy();
        }
    }
}
