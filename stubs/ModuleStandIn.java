/*
 * Stand-in for the module: a plain stand-in for the device's bootloader, not its firmware. It
 * plays the module's side of FileTransfer on one end of a virtual serial pair made by socat, so
 * that the program can be run without hardware.
 *
 *     java stubs/ModuleStandIn.java PORT [CONFIG] [--legacy] [--id NAME] [--boot MMmm] [--out FILE]
 *
 * CONFIG holds the configuration the module has at start (none without it); uploads replace it in
 * memory only. --legacy plays the older 'E' bootloader. --out writes the records of each
 * application upload to FILE. It serves one session after another until it is killed.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ModuleStandIn {

    private final InputStream in;
    private final OutputStream out;
    private final boolean legacy;
    private final byte[] boot;
    private final byte[] app = {0x01, 0x00};
    private final byte[] id = new byte[10];
    private final byte[] assembly = {0x01, 0x2C};
    private final String outFile;
    private byte[] config = new byte[0];

    private ModuleStandIn(String port, boolean legacy, String name, String bootVersion, String outFile)
            throws IOException {
        in = new FileInputStream(port);
        out = new FileOutputStream(port);
        this.legacy = legacy;
        this.outFile = outFile;
        if (bootVersion == null)
            bootVersion = legacy ? "0102" : "0401";
        boot = new byte[] {(byte) Integer.parseInt(bootVersion.substring(0, 2), 16),
                (byte) Integer.parseInt(bootVersion.substring(2, 4), 16)};
        byte[] chars = name.getBytes("US-ASCII");
        System.arraycopy(chars, 0, id, 0, Math.min(chars.length, id.length));
    }

    public static void main(String[] args) throws Exception {
        String port = null, configFile = null, name = "MODULE", bootVersion = null, outFile = null;
        boolean legacy = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--legacy"))
                legacy = true;
            else if (args[i].equals("--id"))
                name = args[++i];
            else if (args[i].equals("--boot"))
                bootVersion = args[++i];
            else if (args[i].equals("--out"))
                outFile = args[++i];
            else if (port == null)
                port = args[i];
            else
                configFile = args[i];
        }
        if (port == null) {
            System.err.println("usage: java stubs/ModuleStandIn.java PORT [CONFIG] [--legacy] [--id NAME] [--boot MMmm] [--out FILE]");
            System.exit(2);
        }
        ModuleStandIn module = new ModuleStandIn(port, legacy, name, bootVersion, outFile);
        if (configFile != null)
            module.config = Files.readAllBytes(Paths.get(configFile));
        System.out.println("module on " + port + (legacy ? " (legacy)" : "") + ", configuration of "
                + module.config.length + " bytes");
        while (true) {
            try {
                System.out.println(module.session());
            } catch (IOException e) {
                System.out.println("session ended: " + e.getMessage());
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Announces the bootloader until the program answers, then serves one command.
     */
    private String session() throws IOException {
        char hello = legacy ? 'E' : 'F';
        char answer = legacy ? 'Z' : 'Y';
        do {
            send(hello);
        } while (!waitFor(answer, 100));
        if (legacy)
            return legacySession(read(5000));

        sendIdentity();
        out.write(config.length >= 6 ? new byte[] {config[4], config[5]} : new byte[] {0, 1});
        int command;
        while ((command = read(5000)) == 'Y') {
        }
        if (command == '5') {
            if ((boot[0] & 0xFF) >= 4)
                out.write(new byte[] {0, 0});
            send('C');
            sendConfig();
            return "read: sent configuration of " + config.length + " bytes";
        } else if (command == '3') {
            byte[] data = takeConfiguration();
            int code = 2, found = 0, computed = 0;
            if (data.length >= 10) {
                int length = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
                found = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                computed = checksum(data, Math.min(length, data.length), true);
                code = length != data.length ? 2 : found != computed ? 1 : 0;
            }
            if (code == 0)
                config = data;
            out.write(new byte[] {'E', (byte) code, (byte) found, (byte) computed});
            return "configuration upload: " + data.length + " bytes, code " + code;
        } else if (command == '4') {
            send('B');
            pause(500);
            send(0x06);
            return hexUpload(false);
        }
        return "unknown command " + command;
    }

    private String legacySession(int command) throws IOException {
        if (command == '5') {
            sendIdentity();
            sendConfig();
            return "legacy read: sent configuration of " + config.length + " bytes";
        } else if (command == '3') {
            byte[] data = takeConfiguration();
            boolean kept = data.length >= 2
                    && checksum(data, data.length - 2, false) == (((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF));
            if (kept)
                config = data;
            return "legacy configuration upload: " + data.length + " bytes, " + (kept ? "kept" : "bad checksum");
        } else if (command == '4') {
            send('C');
            return hexUpload(true);
        }
        return "unknown legacy command " + command;
    }

    /**
     * Takes Intel HEX records up to the end-of-file record. A ":S" line ends a segment, which is
     * acknowledged with 0x06, or refused with 0x05 when one of its records is bad.
     */
    private String hexUpload(boolean perLine) throws IOException {
        List<String> taken = new ArrayList<String>();
        List<String> segment = new ArrayList<String>();
        boolean segmentGood = true;
        String line;
        do {
            if (perLine)
                send(0x06);
            line = readRecord();
            if (line.equals(":S")) {
                if (segmentGood) {
                    taken.addAll(segment);
                    send(0x06);
                } else {
                    send(0x05);
                    send(0x06);
                }
                segment.clear();
                segmentGood = true;
                line = "";
                continue;
            }
            segment.add(line);
            segmentGood &= recordGood(line);
        } while (!line.startsWith("01", 7));
        readUntilQuiet();
        taken.addAll(segment);
        int good = 0;
        StringBuilder records = new StringBuilder();
        for (String record : taken) {
            good += recordGood(record) ? 1 : 0;
            records.append(record).append('\n');
        }
        if (outFile != null)
            Files.write(Paths.get(outFile), records.toString().getBytes("US-ASCII"));
        int code = good == taken.size() ? 0 : 1;
        if (!perLine)
            out.write(new byte[] {'E', (byte) code, (byte) taken.size(), (byte) good});
        return (perLine ? "legacy " : "") + "application upload: " + taken.size() + " records, " + good
                + " good, code " + code;
    }

    private static boolean recordGood(String line) {
        if (line.length() < 11 || line.length() % 2 == 0)
            return false;
        int sum = 0;
        try {
            for (int i = 1; i < line.length(); i += 2)
                sum += Integer.parseInt(line.substring(i, i + 2), 16);
            return (sum & 0xFF) == 0 && Integer.parseInt(line.substring(1, 3), 16) * 2 + 11 == line.length();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The module's 16-bit sum: rotate right by one, then add the next byte. The configuration
     * form skips its own checksum at bytes 6 and 7.
     */
    private static int checksum(byte[] data, int length, boolean skipStored) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            if (skipStored && (i == 6 || i == 7))
                continue;
            sum = (((sum >> 1) | ((sum & 1) << 15)) + (data[i] & 0xFF)) & 0xFFFF;
        }
        return sum;
    }

    /** 'C', then the boot and application versions, the product id and the assembly number. */
    private void sendIdentity() throws IOException {
        send('C');
        out.write(boot);
        out.write(app);
        out.write(id);
        out.write(assembly);
    }

    /** Reads the access level, answers 'C' and takes the bytes that follow. */
    private byte[] takeConfiguration() throws IOException {
        read(5000);
        send('C');
        return readUntilQuiet();
    }

    private void sendConfig() throws IOException {
        out.write(new byte[] {(byte) (config.length >> 8), (byte) config.length});
        out.write(config);
    }

    /** Skips bytes up to a ':' and returns the line from it, without its line end. */
    private String readRecord() throws IOException {
        while (read(5000) != ':') {
        }
        StringBuilder line = new StringBuilder(":");
        int c;
        while ((c = read(5000)) != '\n')
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    private byte[] readUntilQuiet() throws IOException {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        int c;
        while ((c = read(300)) >= 0)
            data.write(c);
        return data.toByteArray();
    }

    private boolean waitFor(char wanted, long millis) throws IOException {
        int c;
        while ((c = read(millis)) >= 0)
            if (c == wanted)
                return true;
        return false;
    }

    /**
     * Reads one byte; -1 when none came within the time, and for a wait of 5 seconds (a
     * program that stopped talking) the session ends.
     */
    private int read(long millis) throws IOException {
        long end = System.currentTimeMillis() + millis;
        while (in.available() == 0) {
            if (System.currentTimeMillis() > end) {
                if (millis >= 5000)
                    throw new IOException("the program stopped answering");
                return -1;
            }
            pause(1);
        }
        return in.read();
    }

    private void send(int b) throws IOException {
        out.write(b);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
