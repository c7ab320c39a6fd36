/*
 * Opens SerialIO on the program end of a fresh socat pair for each test and checks two rules: a
 * second open of a busy port fails, and receive blocks until every byte asked for has arrived.
 */
package my.PridaBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The serial port rules that the transfers rest on, on a socat serial pair.
 */
public class SerialIOTest {

    private TestKit.Device device;
    private final SerialIO serial = new SerialIO();

    @Before
    public void openPort() throws Exception {
        device = new TestKit.Device();
        serial.setPort(serial, device.port);
        assertTrue(serial.openPort());
    }

    @After
    public void closePort() throws Exception {
        serial.close();
        device.close();
    }

    @Test
    public void openWithABaudRateRefusesABusyPort() {
        SerialIO other = new SerialIO();
        other.setPort(other, device.port);
        assertFalse(other.openPort(1000000));
    }

    @Test
    public void receiveWaitsForEveryByteAsked() throws Exception {
        device.send(1, 2);
        new Thread() {
            public void run() {
                try {
                    // The second pair of bytes arrives 700 ms after the first.
                    Thread.sleep(700);
                    device.send(3, 4);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }.start();
        // receive(4) returns only once all four bytes are in, across the gap.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, serial.receive(4));
    }
}
