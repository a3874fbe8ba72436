/*
 * Stand-in for the device: the card machine (刷卡机) with the fingerprint machine, master
 * controller (总控) and hubs (集线器) behind it. Not the device itself, only enough of it for the
 * app to run against. Written from the app's own frames:
 *   7E 3E LEN ADDR CMD PAYLOAD... CRC_HI CRC_LO 3C, CRC-16/XMODEM over the LEN bytes from index 2.
 * It sends a heartbeat (03) on start and every 5 s, answers each command of the app with the
 * matching reply and keeps what the set commands set. A line "closeap" on the console sends 0E.
 * Every frame sent and received is printed in hex.
 *
 *   java stubs/CardMachine.java [appHost] [appPort]      (defaults 127.0.0.1 60016)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CardMachine {
    private static DatagramSocket socket;
    private static int cardAddr = 1;
    private static byte[] wifi = new byte[40]; // SSID (20 bytes) then password (20 bytes), zero-padded
    private static int security = 0x03;
    private static int filter = 0x00;
    private static int controllerAddr = 1;
    private static int hubs = 1;
    private static int hubAddr = 0;    // 0 with parameter address 255: the hub has no parameters
    private static int parAddr = 255;

    public static void main(String[] args) throws IOException {
        SocketAddress app = new InetSocketAddress(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 60016);
        socket = new DatagramSocket();
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                send(app, 0x03, cardAddr);
            }
        }, 0, 5000);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().equals("closeap")) {
                        send(app, 0x0E, cardAddr);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        console.setDaemon(true);
        console.start();
        System.out.println("device stand-in: heartbeats to " + app + "; type closeap to send 0E");
        byte[] buffer = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
            System.out.println("<- " + hex(frame));
            if (valid(frame)) {
                answer(packet.getSocketAddress(), frame);
            } else {
                System.out.println("   not a frame, or a bad CRC: ignored");
            }
        }
    }

    private static void answer(SocketAddress to, byte[] f) {
        switch (f[4] & 0xFF) {
            case 0x8A: // query WiFi
                send(to, 0x0A, cardAddr, wifi);
                break;
            case 0x8B: // set WiFi
                wifi = Arrays.copyOfRange(f, 5, 45);
                send(to, 0x0B, cardAddr);
                break;
            case 0x8C: // query card machine address
                send(to, 0x0C, cardAddr);
                break;
            case 0x8D: // set card machine address
                cardAddr = f[3] & 0xFF;
                send(to, 0x0D, cardAddr);
                break;
            case 0x84: // query fingerprint machine
                send(to, 0x04, cardAddr, (byte) security, (byte) filter);
                break;
            case 0x85: // set fingerprint machine
                security = f[5] & 0xFF;
                filter = f[6] & 0xFF;
                send(to, 0x05, cardAddr);
                break;
            case 0x86: // query controller
                send(to, 0x06, controllerAddr, (byte) hubs);
                break;
            case 0x87: // set controller
                controllerAddr = f[3] & 0xFF;
                hubs = f[5] & 0xFF;
                send(to, 0x07, controllerAddr);
                break;
            case 0x88: // query hub
                send(to, 0x08, controllerAddr, (byte) hubAddr, (byte) parAddr);
                break;
            case 0x89: // set hub, through the controller at the address in byte 3
                if ((f[3] & 0xFF) == controllerAddr) {
                    hubAddr = f[5] & 0xFF;
                    parAddr = f[6] & 0xFF;
                    send(to, 0x09, controllerAddr, (byte) hubAddr, (byte) parAddr);
                } else {
                    System.out.println("   no controller at address " + (f[3] & 0xFF));
                }
                break;
            default: // 83, the app's answer to a heartbeat, needs no reply
                break;
        }
    }

    private static boolean valid(byte[] f) {
        if (f.length < 8 || f[0] != 0x7E || f[1] != 0x3E) {
            return false;
        }
        int len = f[2] & 0xFF;
        return f.length >= len + 5 && f[len + 4] == 0x3C
                && crc(f, len) == (((f[len + 2] & 0xFF) << 8) | (f[len + 3] & 0xFF));
    }

    private static void send(SocketAddress to, int cmd, int addr, byte... payload) {
        int len = 3 + payload.length;
        byte[] f = new byte[len + 5];
        f[0] = 0x7E;
        f[1] = 0x3E;
        f[2] = (byte) len;
        f[3] = (byte) addr;
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int crc = crc(f, len);
        f[len + 2] = (byte) (crc >> 8);
        f[len + 3] = (byte) crc;
        f[len + 4] = 0x3C;
        try {
            socket.send(new DatagramPacket(f, f.length, to));
            System.out.println("-> " + hex(f));
        } catch (IOException e) {
            System.out.println("-> failed: " + e);
        }
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0) over the len bytes from index 2. */
    private static int crc(byte[] f, int len) {
        int crc = 0;
        for (int i = 2; i < 2 + len; i++) {
            crc ^= (f[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static String hex(byte[] f) {
        StringBuilder s = new StringBuilder();
        for (byte b : f) {
            s.append(String.format("%02X ", b));
        }
        return s.toString().trim();
    }
}
