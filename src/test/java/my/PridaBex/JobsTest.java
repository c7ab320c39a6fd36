/*
 * Drives the PridaBex window through its buttons and dialogs while the test thread plays the
 * module's bytes on the device end of a fresh socat pair. Clicks are posted to the event thread
 * without waiting, because a job may open a modal dialog. The test then waits on label texts and
 * showing dialogs, reading the window's private Swing fields by reflection. Each exchange is
 * written out in order: the announce, the program's answer and command bytes, the identity, then
 * data and result codes. Every test gets its own pair and window, and teardown cancels a job still
 * under way before anything is closed.
 */
package my.PridaBex;

import static my.PridaBex.TestKit.await;
import static my.PridaBex.TestKit.config;
import static my.PridaBex.TestKit.onEdt;
import static my.PridaBex.TestKit.showing;
import static my.PridaBex.TestKit.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program's jobs through its own window, with the module played by a script on a socat
 * serial pair and every dialog answered as a user would.
 */
public class JobsTest {

    /** Segments [04 record, 04E0, 04F0], [0500, 0510] and [end of file], as getSegment cuts them. */
    private static final String HEX = ":020000040000FA\n:0404E000E0E1E2E392\n:0404F000F0F1F2F342\n"
            + ":0405000000010203F1\n:0405100010111213A1\n:00000001FF\n";
    /**
     * Indices into fileTypeComboBox that open() selects: 1 for the .ims configurations and 0 for
     * the .hex applications, as the tests use them.
     */
    private static final int CONFIGURATION = 1;
    private static final int APPLICATION = 0;

    /**
     * A new socat pair for each test, so bytes left over from an earlier test cannot reach this
     * one.
     */
    private TestKit.Device device;
    private PridaBex window;

    @Before
    public void openWindow() throws Exception {
        device = new TestKit.Device();
        // invokeAndWait, so the window exists and is showing before any test step runs.
        onEdt(new Runnable() {
            public void run() {
                window = new PridaBex();
                window.setVisible(true);
                // The pty path is added and selected here, so the program opens the program end of
                // this test's pair.
                JComboBox ports = field("portComboBox");
                ports.addItem(device.port);
                ports.setSelectedItem(device.port);
            }
        });
    }

    @After
    public void closeWindow() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // A button that reads "Cancel" marks a job still under way; clicking it ends the
                // job before the pair is taken down.
                for (String name : new String[] {"loadButton", "getButton"}) {
                    JButton button = field(name);
                    if (button.getText().equals("Cancel"))
                        button.doClick();
                }
                // Dialogs left open by a failing test are disposed too, so showing() in the next
                // test cannot find them.
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
        // The device closes only after the event-thread work above has finished, since onEdt waits
        // for it.
        device.close();
    }

    @Test
    public void openChecksTheFileType() throws Exception {
        open(CONFIGURATION, write(device.dir, "c.ims", config("FLEET", 1, 40)));
        label("fileLabel", "c.ims");
        assertTrue(this.<JButton>field("loadButton").isEnabled());

        open(APPLICATION, write(device.dir, "a.hex", HEX.getBytes()));
        label("fileLabel", "a.hex");

        // Choosing the .ims file as an application is refused: a message appears, the earlier file
        // name stays, and Load is disabled.
        open(APPLICATION, new File(device.dir, "c.ims"));
        assertEquals("The file is not of the chosen type.", answer(0));
        label("fileLabel", "a.hex");
        assertFalse(this.<JButton>field("loadButton").isEnabled());
    }

    @Test
    public void uploadConfiguration() throws Exception {
        byte[] config = config("FLEET", 1, 40);
        open(CONFIGURATION, write(device.dir, "c.ims", config));
        click("loadButton");
        greet("FF", 4, 1);
        // '3' is the command byte for a configuration upload, sent after the greeting.
        assertEquals('3', device.read());
        assertEquals(1, device.read());
        device.send('C');
        assertArrayEquals(config, device.read(config.length));
        // Exactly the file's bytes go out, then nothing until the module reports its result.
        assertTrue(device.quiet(200));
        // The result is 'E', code 0 and two sum bytes; code 0 is what gives the success message.
        device.send('E', 0, 0x26, 0x26);
        assertEquals("File loaded successfully.", answer(0));
        label("statusLabel", "Done!");
        label("loadButton", "Load");
    }

    @Test
    public void uploadConfigurationErrors() throws Exception {
        // The file carries product number 2, while greet below reports 1.
        open(CONFIGURATION, write(device.dir, "c.ims", config("FLEET", 2, 40)));
        click("loadButton");
        greet("FF", 4, 1);
        assertTrue(answer(0).contains("incompatible with target module"));
        // The mismatch is refused before any command byte goes out.
        assertTrue(device.quiet(300));
        label("statusLabel", "Transfer Error.");

        click("loadButton");
        greet("FF", 4, 2);
        // Skips the command byte and the byte after it.
        device.read(2);
        device.send('C');
        device.read(40);
        // Code 1 is what gives the checksum message.
        device.send('E', 1, 0x26, 0x27);
        assertTrue(answer(0).contains("Invalid checksum"));

        // A module that falls silent after the data: the wait for its result ends after 10 s.
        label("loadButton", "Load");
        click("loadButton");
        greet("FF", 4, 2);
        device.read(2);
        device.send('C');
        device.read(40);
        // answer() then waits up to 10 s more, so the timeout dialog must appear within about 20 s
        // of the data, whether before or after this sleep.
        Thread.sleep(10000);
        assertTrue(answer(0).contains("File transfer timeout"));
        label("statusLabel", "Transfer Error.");
        label("loadButton", "Load");
    }

    @Test
    public void uploadApplicationInSegments() throws Exception {
        open(APPLICATION, write(device.dir, "a.hex", HEX.getBytes()));
        click("loadButton");
        greet("FF", 4, 1);
        // '4' starts an application upload.
        assertEquals('4', device.read());
        device.send('B');
        // The program sends records only after the 0x06 that follows 'B'.
        Thread.sleep(300);
        device.send(0x06);
        // skipTo consumes the first record's ':', so it is put back in front of the first segment.
        device.skipTo(':');
        String first = ":" + segment();
        // 0x05 then 0x06 refuses the segment, and the program sends the same segment again, which
        // is compared here.
        device.send(0x05, 0x06);
        assertEquals(first, segment());
        // A 0x06 alone accepts a segment and brings the next one: second is [0500, 0510, :S] and
        // last is the end-of-file record with its own :S.
        device.send(0x06);
        String second = segment();
        device.send(0x06);
        String last = segment();
        // Code 0, then counts 6 and 6, the number of records in HEX.
        device.send('E', 0, 6, 6);
        assertEquals("File loaded successfully.", answer(0));
        // With every :S removed, the three segments rebuild HEX exactly, so no record is lost or
        // repeated.
        assertEquals(":020000040000FA\n:0404E000E0E1E2E392\n:0404F000F0F1F2F342\n:S\n", first);
        assertEquals(HEX, (first + second + last).replace(":S\n", ""));
    }

    @Test
    public void legacyUploadWaitsForEachAcknowledge() throws Exception {
        open(APPLICATION, write(device.dir, "a.hex", HEX.getBytes()));
        click("loadButton");
        label("statusLabel", "Waiting...");
        // Two 'E' announces; a legacy handshake has the program answer 'Z', then '4', with no
        // identity exchange.
        device.send('E', 'E');
        assertEquals('Z', device.read());
        assertEquals('4', device.read());
        device.send('C');
        // The lookbehind split keeps each '\n' with its line, giving six records.
        String[] lines = HEX.split("(?<=\n)");
        for (int i = 0; i < lines.length; i++) {
            // Nothing may arrive before the 0x06: the program waits for an acknowledge before each
            // record, including the first.
            assertTrue(device.quiet(50));
            device.send(0x06);
            // The end-of-file record is not read in the loop; see the check after the status.
            if (i < lines.length - 1)
                assertEquals(lines[i], device.line());
        }
        label("statusLabel", "Done!");
        // The port is closed right after the last record. jSerialComm drains each write, which
        // on a real port sends it, but the flush at close can drop it from a pty before socat
        // reads it; what comes through must be the whole record.
        if (!device.quiet(100))
            assertEquals(lines[lines.length - 1], device.line());
    }

    @Test
    public void readShowsTheModuleAndSavesItsConfiguration() throws Exception {
        byte[] config = config("FLEET", 1, 40);
        click("getButton");
        greet("F", 4, 1);
        assertEquals('5', device.read());
        // A boot-4 module sends two bytes, shown as feature set 0x1234, before 'C' and the
        // two-byte length 40.
        device.send(0x12, 0x34, 'C', 0, 40);
        device.send(config);
        String shown = answer(JOptionPane.YES_OPTION);
        // Bytes 6 and 7 hold the configuration's stored sum, shown as 0xHHLL.
        String sum = String.format("0x%02X%02X", config[6], config[7]);
        // v4.01 and v2.10 come from greet's version bytes, 300 from 0x01 0x2C, and 0x0001 from
        // product number 1.
        for (String part : new String[] {"v4.01", "v2.10", "300", "MODULE", "0x0001", "Feature Set:", "0x1234", "FLEET", sum})
            assertTrue(part, shown.contains(part));
        File saved = new File(device.dir, "saved.ims");
        // Yes leads to a save dialog; the chosen file must then hold exactly the bytes received.
        choose(saved);
        label("statusLabel", "Done!");
        assertEquals("0%", this.<JProgressBar>field("progressBar").getString());
        assertArrayEquals(config, Files.readAllBytes(saved.toPath()));

        click("getButton");
        // With boot major 3, no feature-set bytes come before 'C' and no Feature Set line is
        // shown.
        greet("F", 3, 1);
        assertEquals('5', device.read());
        device.send('C', 0, 40);
        device.send(config);
        // No declines the save, so no chooser follows.
        shown = answer(JOptionPane.NO_OPTION);
        assertTrue(shown.contains("FLEET"));
        assertFalse(shown.contains("Feature Set"));
        label("statusLabel", "Done!");

        // No configuration: a plain message, and no save dialog follows it.
        click("getButton");
        greet("F", 4, 1);
        assertEquals('5', device.read());
        // Length 0 means no configuration bytes follow.
        device.send(0x12, 0x34, 'C', 0, 0);
        assertFalse(answer(0).contains("Configuration"));
        label("statusLabel", "Done!");

        // A configuration whose own length field (288) is longer than the bytes sent.
        config[8] = 1;
        config[9] = 0x20;
        click("getButton");
        greet("F", 4, 1);
        assertEquals('5', device.read());
        device.send(0x12, 0x34, 'C', 0, 40);
        device.send(config);
        assertTrue(answer(JOptionPane.NO_OPTION).contains("Unknown(Checksum)"));
        label("statusLabel", "Done!");
    }

    @Test
    public void legacyReadShowsTheLegacyNameAndSavesImc() throws Exception {
        // 170 bytes with ABC and 42 at 0x9e and mode byte 0x21, shown as ABC042 NAT AFISII.
        byte[] config = TestKit.legacyConfig(170, 0x9e, "ABC", 42, 0x21);
        legacyRead(config);
        assertTrue(answer(JOptionPane.YES_OPTION).contains("ABC042 NAT AFISII"));
        // The name is given without an extension, and the file is saved as legacy.imc.
        choose(new File(device.dir, "legacy"));
        label("statusLabel", "Done!");
        assertArrayEquals(config, Files.readAllBytes(new File(device.dir, "legacy.imc").toPath()));

        // A standard (all-0xFF) block: a plain message, and no save dialog follows it.
        byte[] standard = new byte[170];
        Arrays.fill(standard, (byte) 0xFF);
        legacyRead(standard);
        assertTrue(answer(0).contains("Standard"));
        label("statusLabel", "Done!");
    }

    @Test
    public void cancelEndsAWaitingUpload() throws Exception {
        open(CONFIGURATION, write(device.dir, "c.ims", config("FLEET", 1, 40)));
        click("loadButton");
        label("statusLabel", "Waiting...");
        label("loadButton", "Cancel");
        // This click ends the wait for an announce: the status reads Canceled, Load returns, and
        // Get is usable again.
        click("loadButton");
        label("statusLabel", "Canceled");
        label("loadButton", "Load");
        assertTrue(this.<JButton>field("getButton").isEnabled());
    }

    @Test
    public void cancelInALegacyHandshakeRestoresTheWindow() throws Exception {
        click("getButton");
        label("statusLabel", "Waiting...");
        device.send('E');
        assertEquals('Z', device.read());
        assertEquals('5', device.read());
        // A second click on Get during the handshake, after 'Z' and '5', leaves Transfer Error!
        // and a Get button again.
        click("getButton");
        label("getButton", "Get");
        label("statusLabel", "Transfer Error!");

        open(APPLICATION, write(device.dir, "a.hex", HEX.getBytes()));
        click("loadButton");
        label("statusLabel", "Waiting...");
        // One 'E' starts the legacy handshake for the upload; cancelling it must leave Open
        // usable.
        device.send('E');
        label("loadButton", "Cancel");
        click("loadButton");
        label("loadButton", "Load");
        assertTrue(this.<JButton>field("openButton").isEnabled());
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        click("helpButton");
        assertTrue(showing(JEditorPane.class).getText().contains("Loading a PRPC Configuration File"));
        answer(0);
    }

    /** Announces 'F', answers the program's 'Y' with 'C' and the module's identity. */
    private void greet(String announce, int bootMajor, int prodNum) throws Exception {
        // Waiting for this status ensures the job is listening before the announce is sent.
        label("statusLabel", "Waiting...");
        device.send(announce.getBytes());
        // Drops any bytes that come before the program's 'Y'.
        device.skipTo('Y');
        // 'C', then the boot version's major and minor, the application version 0x02 0x10, and
        // below a 10-byte name.
        device.send('C', bootMajor, 0x01, 0x02, 0x10);
        device.send("MODULE\0\0\0\0".getBytes());
        // Assembly 0x01 0x2C (300), then the product number, high byte first.
        device.send(0x01, 0x2C, prodNum >> 8, prodNum & 0xFF);
    }

    /** Starts a Get and plays a legacy module that holds the configuration (under 256 bytes). */
    private void legacyRead(byte[] config) throws Exception {
        click("getButton");
        label("statusLabel", "Waiting...");
        device.send('E');
        assertEquals('Z', device.read());
        assertEquals('5', device.read());
        device.send('C', 0x01, 0x02, 0x01, 0x00);
        device.send("MODULE\0\0\0\0".getBytes());
        // Assembly 0x01 0x2C, then the block length as two bytes with a high byte of 0.
        device.send(0x01, 0x2C, 0, config.length);
        device.send(config);
    }

    /** Reads lines up to and with a ":S" line. */
    private String segment() throws Exception {
        StringBuilder lines = new StringBuilder();
        String line;
        do {
            // The ':S' line itself is kept in the result.
            lines.append(line = device.line());
        } while (!line.equals(":S\n"));
        return lines.toString();
    }

    private void open(final int fileType, File file) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                JComboBox<?> types = field("fileTypeComboBox");
                // The type is chosen before Open, and the file is checked against it (see
                // openChecksTheFileType).
                types.setSelectedIndex(fileType);
            }
        });
        click("openButton");
        choose(file);
    }

    private void choose(final File file) throws Exception {
        // Waits for the chooser the click opened; selecting and approving on the event thread acts
        // as the user's Open or Save.
        final JFileChooser chooser = showing(JFileChooser.class);
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Answers the showing message dialog and gives its message. */
    private String answer(final int value) throws Exception {
        final JOptionPane pane = showing(JOptionPane.class);
        onEdt(new Runnable() {
            public void run() {
                // Setting the value is what a button press does: the dialog closes and the program
                // goes on with that answer.
                pane.setValue(value);
            }
        });
        // Read after answering; the message object is turned into text, so a component message
        // gives its toString.
        return String.valueOf(pane.getMessage());
    }

    private void click(final String button) {
        // invokeLater rather than onEdt, because the click may open a modal dialog, and waiting
        // for it would block the test thread that must answer it.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JButton b = field(button);
                b.doClick();
            }
        });
    }

    /** Waits until the label or button shows the text. */
    private void label(final String name, final String text) throws Exception {
        await(name + " showing " + text, new Callable<Boolean>() {
            public Boolean call() {
                Object c = field(name);
                // Only JLabel and JButton fields are expected; any other type ends in a
                // ClassCastException.
                return text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((JButton) c).getText());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            // Looks up the window's private field by name; the cast to T is unchecked, so a wrong
            // type fails only where the caller uses it.
            Field f = PridaBex.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(window);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
