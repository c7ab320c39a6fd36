/*
 * Checks ModuleInformation's parsing rules directly, with no port or window: configuration checks
 * and names, legacy names and their refusals, version and product text, the name bytes kept by
 * setConfig, and the 120-character notes limit.
 */
package my.PridaBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.text.Document;

import org.junit.Test;

/**
 * The rules that reading the module rests on: checksums, configuration names, versions and the
 * notes limit.
 */
public class ModuleInformationTest {

    private final ModuleInformation info = new ModuleInformation();

    @Test
    public void configurationNameNeedsItsChecksumAndLength() {
        byte[] config = TestKit.config("FLEET", 1, 40);
        assertTrue(ModuleInformation.checkFile(config));
        // The name is the 16 bytes from byte 10: FLEET followed by eleven NULs.
        assertEquals("FLEET\0\0\0\0\0\0\0\0\0\0\0", info.formatConfigName(config));

        // Byte 20 lies inside that name, so one changed bit breaks the stored sum.
        config[20] ^= 1;
        assertEquals("Unknown(Checksum)", info.formatConfigName(config));

        // The name ends at byte 25; 34 bytes is accepted here and 33 is refused.
        assertFalse(ModuleInformation.checkFile(TestKit.config("FLEET", 1, 33)));
        assertTrue(ModuleInformation.checkFile(TestKit.config("FLEET", 1, 34)));
    }

    @Test
    public void legacyNameByProduct() {
        byte[] config = TestKit.legacyConfig(170, 0x9e, "ABC", 42, 0x21);
        assertTrue(ModuleInformation.checkFileL(config));
        // The letters and number at 0x9e give ABC042; mode 0x21 with product MODULE adds NAT
        // AFISII and a trailing space.
        assertEquals("ABC042 NAT AFISII ", info.getConfigNameL(config, "MODULE"));

        byte[] modeless = TestKit.legacyConfig(40, 34, "DEF", 9, 0);
        // A 40-byte block gets no mode byte, and for product CAM805 the name is the letters and a
        // three-digit number only.
        assertEquals("DEF009", info.getConfigNameL(modeless, "CAM805"));
    }

    @Test
    public void legacyNameRefusals() {
        byte[] blank = new byte[170];
        Arrays.fill(blank, (byte) 0xFF);
        blank[0] = 0;
        assertEquals("Standard", info.getConfigNameL(blank, "MODULE"));

        byte[] badSum = TestKit.legacyConfig(170, 0x9e, "ABC", 42, 0x21);
        badSum[169] ^= 1;
        assertFalse(ModuleInformation.checkFileL(badSum));
        assertEquals("Unknown(Checksum)", info.formatConfigNameL(badSum, 0x9e));

        // A digit among the letters, or the number 200, gives its own refusal.
        assertEquals("Unknown(Name)", info.formatConfigNameL(TestKit.legacyConfig(170, 0x9e, "A1C", 42, 0x21), 0x9e));
        assertEquals("Unknown(Number)", info.formatConfigNameL(TestKit.legacyConfig(170, 0x9e, "ABC", 200, 0x21), 0x9e));
    }

    @Test
    public void versionsAndProduct() {
        // Each byte reads as two decimal digits: 0x01 gives 1 and 0x12 gives 12; a nibble above 9
        // in either byte gives Unknown.
        assertEquals("1.23", info.determineVersion((char) 0x01, (char) 0x23));
        assertEquals("12.23", info.determineVersion((char) 0x12, (char) 0x23));
        assertEquals("Unknown", info.determineVersion((char) 0x1A, (char) 0x23));
        assertEquals("Unknown", info.determineVersion((char) 0x01, (char) 0xF3));

        // Keeps A, B, - and 1, and drops 0, 0x7F and 0x19; with nothing kept, the result is
        // Unknown.
        assertEquals("AB-1", info.determineProduct(new char[] {'A', 0, 'B', '-', '1', 0x7F, 0x19}));
        assertEquals("Unknown", info.determineProduct(new char[] {0, 0x7F, 0xFF}));
    }

    @Test
    public void setConfigThenGetConfigGivesTheSameBytes() {
        byte[] config = new byte[20];
        byte[] name = {'A', 'b', 0, (byte) 200, (byte) 0xFF, '9', 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};
        System.arraycopy(name, 0, config, 4, 16);
        // setConfig(4, ...) takes the 16 bytes from index 4, and getConfig gives them back
        // unchanged, NULs and high bytes included.
        info.setConfig(4, config);
        assertArrayEquals(name, info.getConfig());
    }

    @Test
    public void notesRefuseAnInsertPast120Characters() throws Exception {
        // An inner class, so it is created through the shared info instance.
        Document notes = info.new JTextFieldLimit(120, 5, 28);
        notes.insertString(0, repeat(100), null);
        // 100 + 21 = 121 is past 120, so the whole insert is dropped rather than cut to fit; the
        // 100 + 20 below is taken.
        notes.insertString(100, repeat(21), null);
        assertEquals(100, notes.getLength());
        notes.insertString(100, repeat(20), null);
        assertEquals(120, notes.getLength());
    }

    private static String repeat(int n) {
        char[] text = new char[n];
        Arrays.fill(text, 'x');
        return new String(text);
    }
}
