/*
 * Stand-in for a contactless payment card, not a card emulator: it plugs into the virtual reader
 * of vsmartcard-vpcd so that the program's own javax.smartcardio code runs unchanged on a machine
 * without a reader or a card. It answers only with the data that CARDFILE holds; every summary is
 * the program's own work.
 *
 * Run: java stubs/VirtualCard.java CARDFILE [PORT]   (port 35963 is the first reader, 35964 the
 * second). While it stays connected the card is in the reader; stopping it takes the card away.
 *
 * CARDFILE, one item a line, hex values, '#' starts a comment:
 *   atr HEX                  the answer to reset
 *   ppse HEX                 the PPSE FCI (absent: SELECT of the PPSE gives 6A82)
 *   app AID                  starts an application; the lines below belong to it
 *   fci HEX | gpo HEX        its SELECT answer and its GET PROCESSING OPTIONS answer
 *   record SFI NUMBER HEX    its record NUMBER of short file SFI (both decimal)
 *   data TAG HEX             its GET DATA answer for TAG
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VirtualCard {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final byte[] PPSE_NAME = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);

    private static final class Application {
        byte[] fci = new byte[0];
        byte[] gpo;
        final Map<String, byte[]> records = new HashMap<>();
        final Map<String, byte[]> data = new HashMap<>();
    }

    private byte[] atr;
    private byte[] ppse;
    private final Map<String, Application> applications = new LinkedHashMap<>();
    private Application selected;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/VirtualCard.java CARDFILE [PORT]");
            System.exit(64);
        }
        VirtualCard card = new VirtualCard();
        card.load(Path.of(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        try (Socket socket = new Socket("127.0.0.1", port)) {
            System.out.println("card in the reader at 127.0.0.1:" + port);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = message.length == 1 ? card.control(message[0]) : card.command(message);
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (EOFException closed) {
            System.out.println("the reader closed the connection");
        }
    }

    private void load(Path file) throws Exception {
        Application current = null;
        for (String raw : Files.readAllLines(file)) {
            String line = raw.replaceFirst("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] part = line.split("\\s+");
            switch (part[0]) {
                case "atr" -> atr = hex(part[1]);
                case "ppse" -> ppse = hex(part[1]);
                case "app" -> {
                    current = new Application();
                    applications.put(part[1].toUpperCase(), current);
                }
                case "fci" -> current.fci = hex(part[1]);
                case "gpo" -> current.gpo = hex(part[1]);
                case "record" -> current.records.put(
                        Integer.parseInt(part[1]) + "/" + Integer.parseInt(part[2]), hex(part[3]));
                case "data" -> current.data.put(part[1].toUpperCase(), hex(part[2]));
                default -> throw new IllegalArgumentException("unknown line: " + raw);
            }
        }
        if (atr == null) {
            throw new IllegalArgumentException("the card file has no atr line");
        }
    }

    /** 0 power off, 1 power on, 2 reset and 4 ATR request; only the last is answered. */
    private byte[] control(byte code) {
        if (code == 0 || code == 2) {
            selected = null;
        }
        return code == 4 ? atr : null;
    }

    private byte[] command(byte[] apdu) {
        if (apdu.length < 4) {
            return status(null, 0x6700);
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (ins) {
            case 0xA4 -> {
                byte[] name = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
                if (Arrays.equals(name, PPSE_NAME) && ppse != null) {
                    selected = null;
                    return status(ppse, 0x9000);
                }
                Application application = applications.get(HEX.formatHex(name));
                if (application == null) {
                    return status(null, 0x6A82);
                }
                selected = application;
                return status(application.fci, 0x9000);
            }
            case 0xA8 -> {
                return selected == null || selected.gpo == null ? status(null, 0x6985) : status(selected.gpo, 0x9000);
            }
            case 0xB2 -> {
                byte[] record = selected == null ? null : selected.records.get((p2 >> 3) + "/" + p1);
                return record == null ? status(null, 0x6A83) : status(record, 0x9000);
            }
            case 0xCA -> {
                byte[] value = selected == null ? null : selected.data.get(String.format("%02X%02X", p1, p2));
                return value == null ? status(null, 0x6A88) : status(value, 0x9000);
            }
            default -> {
                return status(null, 0x6D00);
            }
        }
    }

    private static byte[] status(byte[] data, int sw) {
        byte[] body = data == null ? new byte[0] : data;
        byte[] out = Arrays.copyOf(body, body.length + 2);
        out[body.length] = (byte) (sw >> 8);
        out[body.length + 1] = (byte) sw;
        return out;
    }

    private static byte[] hex(String text) {
        return HEX.parseHex(text);
    }
}
