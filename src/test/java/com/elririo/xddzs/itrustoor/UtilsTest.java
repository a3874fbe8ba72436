/*
 * Checks Utils' frame encoding by letting each send method write through the app socket and
 * reading the datagram on a second socket, the device, which Utils.HOSTIP and HOSTPORT point at.
 * Every expected frame is built by frame, which MainActivityTest also uses to play the device, so
 * the layout and CRC checked here are the ones both test classes rely on.
 */
package com.elririo.xddzs.itrustoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class) // for android.util.Log
public class UtilsTest {
    private final Utils.TransferType trans = new Utils.TransferType();
    private DatagramSocket app;
    private DatagramSocket device;

    @Before
    public void setUp() throws IOException {
        app = new DatagramSocket();
        device = new DatagramSocket();
        device.setSoTimeout(5000);
        // Pointing the static address at the device socket is what makes frames from the send
        // methods arrive there; the 5 s timeout turns a missing frame into a failure.
        Utils.HOSTIP = "127.0.0.1";
        Utils.HOSTPORT = device.getLocalPort();
    }

    @After
    public void tearDown() {
        app.close();
        device.close();
    }

    @Test
    public void crcIsXmodem() {
        // 0x31C3 is the standard check value of CRC-16/XMODEM for the ASCII digits 1 to 9.
        assertEquals(0x31C3, Utils.getCRCXmodem("123456789".getBytes()));
    }

    @Test
    public void transferTypeConvertsBytesAndHexBothWays() {
        // Hex text is two upper-case digits, with a leading zero for values below 0x10.
        assertEquals("8E", trans.BinaryToHexString((byte) 0x8E));
        assertEquals("05", trans.BinaryToHexString((byte) 0x05));
        // 8E comes back as a negative byte, so the expected value is cast to byte as well.
        assertEquals((byte) 0x8E, trans.HexStringToBinary("8E"));
        assertEquals(0x7E, trans.HexStringToBinary("7E"));
    }

    @Test
    public void queriesHeartbeatAnswerAndCloseApAreBareFrames() throws IOException {
        Utils.queryWifiPacket(app, trans);
        // Each query is a bare frame from address FF with no payload, for example 7E 3E 03 FF 8A,
        // two CRC bytes, then 3C, 8 bytes in all.
        assertFrame(0xFF, 0x8A);
        Utils.queryCardMachineAddrPacket(app, trans);
        assertFrame(0xFF, 0x8C);
        Utils.queryFingerPacket(app, trans);
        assertFrame(0xFF, 0x84);
        Utils.queryControllerPacket(app, trans);
        assertFrame(0xFF, 0x86);
        Utils.queryHubPacket(app, trans);
        assertFrame(0xFF, 0x88);
        Utils.sendHeartbeatPacket(app, trans);
        assertFrame(0xFF, 0x83);
        Utils.sendCloseApPacket(app, trans);
        assertFrame(0xFF, 0x8E);
    }

    @Test
    public void setCommandsCarryTheirValues() throws IOException {
        Utils.setWifiPacket(app, "lab", "pw", trans);
        assertFrame(0xFF, 0x8B, wifi("lab", "pw"));
        Utils.setCardMachineAddrPacket(app, 9, trans);
        // Setting the card machine address puts it in the address byte and leaves no payload; the
        // controller and hub setters likewise put the controller address there.
        assertFrame(9, 0x8D);
        Utils.setFingerPacket(app, 0x05, 0x01, trans);
        assertFrame(0xFF, 0x85, 0x05, 0x01);
        Utils.setControllerPacket(app, 5, 6, trans);
        assertFrame(5, 0x87, 6);
        Utils.setHubPacket(app, 2, 3, 255, trans);
        // 255 goes in as an int and comes out as the byte FF.
        assertFrame(2, 0x89, 3, 255);
    }

    @Test
    public void getIpAnswerGoesToTheSenderWithTheLocalIpLowByteFirst() throws IOException {
        // HOSTPORT 1 points nowhere, so the frame reaching device shows that the answer uses the
        // request packet's address and port.
        Utils.HOSTPORT = 1;
        byte[] request = {0x7E, 0x3E, 0x03, 0x04, 0x05, 0, 0, 0x3C};
        DatagramPacket packet = new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), device.getLocalPort());
        Utils.repeatGetIpPacket(app, packet, 0x0100A8C0, trans, 0);
        // The request's address 04 comes back in the reply, and 0x0100A8C0 is written low byte
        // first, as C0 A8 00 01.
        assertFrame(0x04, 0x85, 0xC0, 0xA8, 0x00, 0x01);
    }

    /** The next frame that the device gets must be frame(addr, cmd, payload). */
    private void assertFrame(int addr, int cmd, int... payload) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        device.receive(packet);
        assertArrayEquals(frame(addr, cmd, payload), Arrays.copyOf(packet.getData(), packet.getLength()));
    }

    /** 7E 3E LEN ADDR CMD PAYLOAD CRC_HI CRC_LO 3C, the CRC over the LEN bytes from index 2. */
    static byte[] frame(int addr, int cmd, int... payload) {
        // LEN counts ADDR, CMD and the payload, so a bare frame has LEN 3 and 8 bytes in all; the
        // array adds the two start bytes, the two CRC bytes and the end byte.
        int len = 3 + payload.length;
        byte[] frame = new byte[len + 5];
        frame[0] = 0x7E;
        frame[1] = 0x3E;
        frame[2] = (byte) len;
        frame[3] = (byte) addr;
        frame[4] = (byte) cmd;
        for (int i = 0; i < payload.length; i++) {
            // Payload ints are cast, so only the low 8 bits of each are kept, and 255 becomes FF.
            frame[5 + i] = (byte) payload[i];
        }
        // The CRC runs over LEN, ADDR, CMD and the payload, and its high byte is stored first.
        int crc = Utils.getCRCXmodem(Arrays.copyOfRange(frame, 2, 2 + len));
        frame[len + 2] = (byte) (crc >> 8);
        frame[len + 3] = (byte) crc;
        frame[len + 4] = 0x3C;
        return frame;
    }

    /** The 40 payload bytes of 0A and 8B: SSID then password, each zero-padded to 20. */
    static int[] wifi(String ssid, String password) {
        int[] payload = new int[40];
        for (int i = 0; i < ssid.length(); i++) {
            // Each char is stored as its int value and frame keeps only its low 8 bits, so the
            // bytes match the text only for characters below 256.
            payload[i] = ssid.charAt(i);
        }
        for (int i = 0; i < password.length(); i++) {
            payload[20 + i] = password.charAt(i);
        }
        return payload;
    }
}
