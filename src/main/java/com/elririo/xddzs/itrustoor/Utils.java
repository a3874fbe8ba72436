/*
 * Builds fixed-format command frames for a device reached over UDP and sends them through a
 * caller-supplied DatagramSocket. Every frame has the same layout: 7E 3E, a length byte, an
 * address byte, a command byte, an optional payload, a two-byte CRC-XMODEM checksum (high byte
 * first) and a closing 3C. The length byte counts itself plus address, command and payload, which
 * is exactly the span the checksum covers. Most builders send to the shared HOSTIP and HOSTPORT,
 * so those must be set first; repeatGetIpPacket instead replies to the sender of a received
 * packet.
 */
package com.elririo.xddzs.itrustoor;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {
    /**
     * Destination port for every builder except repeatGetIpPacket; stays 0 until assigned.
     */
    public static int HOSTPORT;
    /**
     * Destination host as a name or literal address, resolved again on each send by
     * InetAddress.getByName.
     */
    public static String HOSTIP="";
    /**
     * Command 83 to broadcast address FF with no payload, so the length byte is 03 for length,
     * address and command.
     */
    public static void sendHeartbeatPacket(DatagramSocket dsend,TransferType trans){
        byte[] content = new byte[8];
        content[0]=trans.HexStringToBinary("7E");
        content[1]=trans.HexStringToBinary("3E");
        content[2]=trans.HexStringToBinary("03");
        content[3]=trans.HexStringToBinary("FF");
        content[4]=trans.HexStringToBinary("83");
        // Copies content[2..4] so the checksum covers exactly the bytes the length byte counts.
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        // Checksum is stored big-endian: a CRC of 0x1234 is written as 0x12 then 0x34.
        content[5]=(byte) ((crc >> 8) & 0xFF);
        content[6]=(byte) (crc & 0xFF);
        content[7]=trans.HexStringToBinary("3C");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Same 8-byte frame as the heartbeat, with command 8E.
     */
    public static void sendCloseApPacket(DatagramSocket dsend,TransferType trans){
        byte[] content = new byte[8];
        content[0]=trans.HexStringToBinary("7E");
        content[1]=trans.HexStringToBinary("3E");
        content[2]=trans.HexStringToBinary("03");
        content[3]=trans.HexStringToBinary("FF");
        content[4]=trans.HexStringToBinary("8E");
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[5]=(byte) ((crc >> 8) & 0xFF);
        content[6]=(byte) (crc & 0xFF);
        content[7]=trans.HexStringToBinary("3C");
        Log.e("SOCKET","发送关闭热点信息");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Same 8-byte frame with command 8A and no payload.
     */
    public static void queryWifiPacket(DatagramSocket dsend,TransferType trans){
        byte[] content = new byte[8];
        content[0]=trans.HexStringToBinary("7E");
        content[1]=trans.HexStringToBinary("3E");
        content[2]=trans.HexStringToBinary("03");
        content[3]=trans.HexStringToBinary("FF");
        content[4]=trans.HexStringToBinary("8A");
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[5]=(byte) ((crc >> 8) & 0xFF);
        content[6]=(byte) (crc & 0xFF);
        content[7]=trans.HexStringToBinary("3C");
        Log.e("socket","查询WIFI命令");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Addresses the frame to adr instead of FF; only the low 8 bits are kept, so 300 becomes 44
     * (0x2C).
     */
    public static void setCardMachineAddrPacket(DatagramSocket dsend,int adr,TransferType trans){
        byte[] content = new byte[8];
        content[0]=trans.HexStringToBinary("7E");
        content[1]=trans.HexStringToBinary("3E");
        content[2]=trans.HexStringToBinary("03");
        content[3]=(byte)adr;
        content[4]=trans.HexStringToBinary("8D");
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[5]=(byte) ((crc >> 8) & 0xFF);
        content[6]=(byte) (crc & 0xFF);
        content[7]=trans.HexStringToBinary("3C");
        Log.e("SOCKET","设置刷卡机地址");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Sends one datagram; unknown hosts and I/O errors are only printed, so callers get no signal
     * that the send did not happen.
     */
    public static void sendPacket(DatagramSocket dsend,String ip,int port,byte[] content){
        try {
            dsend.send(new DatagramPacket(content, content.length, InetAddress.getByName(ip), port));

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * 发送数据包，设置WIFI
     * @param dsend
     * @param ssid
     * @param password
     */
    public static void setWifiPacket(DatagramSocket dsend,String ssid,String password,TransferType trans){
        // 48 bytes: 5 header bytes, a 40-byte payload, 2 CRC bytes and the 3C terminator; the
        // length byte 2B is 43, that is length, address and command plus the 40 payload bytes.
        byte[] content = new byte[48];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("2B");
        content[3] = trans.HexStringToBinary("FF");
        content[4] = trans.HexStringToBinary("8B");
        //填空字符
        for(int i=0;i<40;i++){
            content[5+i] = 0;
        }
        // getBytes uses the platform default charset, so non-ASCII characters take more than one
        // byte each.
        byte[] strbytea = ssid.getBytes();
        byte[] strbyteb = password.getBytes();
        // SSID occupies bytes 5–24 and password 25–44, both zero-padded; an SSID over 20 bytes
        // runs into the password field and is then overwritten by the password, while an SSID over
        // 43 bytes or a password over 23 bytes throws ArrayIndexOutOfBoundsException.
        for(int i=0;i<strbytea.length;i++){
            content[5+i]=strbytea[i];
        }
        for(int i=0;i<strbyteb.length;i++){
            content[25+i]=strbyteb[i];
        }
        // Checksum spans content[2..44], the 43 bytes counted by the length byte.
        byte[] temp = new byte[43];
        for (int i = 0; i < 43; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[45] = (byte) ((crc >> 8) & 0xFF);
        content[46] = (byte) (crc & 0xFF);
        content[47] = trans.HexStringToBinary("3C");
        Log.e("socket","设置WIFI信息");

        sendPacket(dsend,HOSTIP,HOSTPORT,content);
    }
    /**
     * Command 8C to address FF, no payload.
     */
    public static void queryCardMachineAddrPacket(DatagramSocket dsend,TransferType trans){
        byte[] content = new byte[8];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("03");
        content[3] = trans.HexStringToBinary("FF");
        content[4] = trans.HexStringToBinary("8C");
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[5] = (byte) ((crc >> 8) & 0xFF);
        content[6] = (byte) (crc & 0xFF);
        content[7] = trans.HexStringToBinary("3C");
        Log.e("SOCKET","查询刷卡机地址");

        sendPacket(dsend,HOSTIP,HOSTPORT,content);
    }
    /**
     * Command 84 to address FF, no payload.
     */
    public static void queryFingerPacket(DatagramSocket dsend,TransferType trans){
        byte[] content = new byte[8];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("03");
        content[3] = trans.HexStringToBinary("FF");
        content[4] = trans.HexStringToBinary("84");
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[5] = (byte) ((crc >> 8) & 0xFF);
        content[6] = (byte) (crc & 0xFF);
        content[7] = trans.HexStringToBinary("3C");
        Log.e("SOCKET","查询指纹机参数");

        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * CRC校验方法(CRC-XMODEM)
     * @param bytes
     * @return
     */
    public static int getCRCXmodem(byte[] bytes) {
        // Bitwise CRC-16 with polynomial 0x1021, initial value 0, data read most significant bit
        // first and no final XOR; an empty array returns 0.
        int crc = 0x0000; // initial value
        int polynomial = 0x1021; // poly value
        for (int index = 0; index < bytes.length; index++) {
            byte b = bytes[index];
            for (int i = 0; i < 8; i++) {
                // Takes data bits from the top of the byte down; b is sign-extended by the shift
                // but only bit 0 of the result is tested.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // Bits pushed above bit 15 never move back into the low 16 bits, so they only need
                // masking off at the end.
                crc <<= 1;
                // Applying the polynomial when the outgoing top bit differs from the incoming data
                // bit folds the data in directly, without appending 16 zero bits.
                if (c15 ^ bit)
                    crc ^= polynomial;
            }
        }
        crc &= 0xffff; return crc;
    }
    /**
     * Answers a received frame by sending an IP report back to that packet's source address and
     * port; j is the offset in packet.getData() where the received frame starts, and its header
     * and address bytes are echoed.
     */
    public static void repeatGetIpPacket(DatagramSocket dsend,DatagramPacket packet,int localip,TransferType trans,int j){
        byte[] content= packet.getData();
        String ip = packet.getAddress().getHostAddress();
        int port = packet.getPort();
        byte[] send = new byte[12];
        send[0]=content[0+j];
        send[1]=content[1+j];
        send[2]=trans.HexStringToBinary("07");
        // Echoes the received frame's address byte so the reply carries the same address.
        send[3]=content[3+j];
        send[4]=trans.HexStringToBinary("85");
        // localip is written low byte first: 0x0101A8C0 becomes C0 A8 01 01.
        send[5]=(byte)(localip&0xFF);
        send[6]=(byte)((localip>>8)&0xFF);
        send[7]=(byte)((localip>>16)&0xFF);
        send[8]=(byte)((localip>>24)&0xFF);
        // Checksum over length, address, command and the four IP bytes, matching the length byte
        // 07.
        byte[]temp=new byte[7];
        temp[0]=send[2];
        temp[1]=send[3];
        temp[2]=send[4];
        temp[3]=send[5];
        temp[4]=send[6];
        temp[5]=send[7];
        temp[6]=send[8];
        int crc=getCRCXmodem(temp);
        send[9]=(byte)((crc>>8)&0xFF);
        send[10]=(byte)(crc&0xFF);
        send[11]=trans.HexStringToBinary("3C");
        sendPacket(dsend, ip, port, send);
    }
    /**
     * Command 86 to address FF, no payload.
     */
    public static void queryControllerPacket(DatagramSocket dsend,TransferType trans){
        byte[] content = new byte[8];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("03");
        content[3] = trans.HexStringToBinary("FF");
        content[4] = trans.HexStringToBinary("86");
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[5] = (byte) ((crc >> 8) & 0xFF);
        content[6] = (byte) (crc & 0xFF);
        content[7] = trans.HexStringToBinary("3C");
        Log.e("socket","查询总控参数");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Length 04 because one payload byte, hubcount, follows command 87; adr and hubcount are each
     * cut to their low 8 bits.
     */
    public static void setControllerPacket(DatagramSocket dsend,int adr,int hubcount, TransferType trans){
        byte[] content = new byte[9];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("04");
        content[3] = (byte)adr;
        content[4] = trans.HexStringToBinary("87");
        content[5] = (byte)hubcount;
        byte[] temp = new byte[4];
        for (int i = 0; i < 4; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[6] = (byte) ((crc >> 8) & 0xFF);
        content[7] = (byte) (crc & 0xFF);
        content[8] = trans.HexStringToBinary("3C");
        Log.e("SOCKET","设置总控参数");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Command 85 to address FF with two payload bytes, security then filter, hence length 05 and a
     * 10-byte frame.
     */
    public static void setFingerPacket(DatagramSocket dsend,int security,int filter,TransferType trans){
        byte[] content = new byte[10];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("05");
        content[3] = trans.HexStringToBinary("FF");
        content[4] = trans.HexStringToBinary("85");
        content[5] = (byte)security;
        content[6] = (byte)filter;
        byte[] temp = new byte[5];
        for (int i = 0; i < 5; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[7] = (byte) ((crc >> 8) & 0xFF);
        content[8] = (byte) (crc & 0xFF);
        content[9] = trans.HexStringToBinary("3C");
        Log.e("SOCKET","设置指纹机参数");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Command 88 to address FF, no payload.
     */
    public static void queryHubPacket(DatagramSocket dsend,TransferType trans){
        byte[] content = new byte[8];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("03");
        content[3] = trans.HexStringToBinary("FF");
        content[4] = trans.HexStringToBinary("88");
        byte[] temp = new byte[3];
        for (int i = 0; i < 3; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[5] = (byte) ((crc >> 8) & 0xFF);
        content[6] = (byte) (crc & 0xFF);
        content[7] = trans.HexStringToBinary("3C");
        Log.e("socket","查询集线器参数");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }
    /**
     * Command 89 addressed to adr, carrying hubadr and paradr as two payload bytes; each int is
     * cut to its low 8 bits.
     */
    public static void setHubPacket(DatagramSocket dsend,int adr,int hubadr,int paradr, TransferType trans){
        byte[] content = new byte[10];
        content[0] = trans.HexStringToBinary("7E");
        content[1] = trans.HexStringToBinary("3E");
        content[2] = trans.HexStringToBinary("05");
        content[3] = (byte)adr;
        content[4] = trans.HexStringToBinary("89");
        content[5] = (byte)hubadr;
        content[6] = (byte)paradr;
        byte[] temp = new byte[5];
        for (int i = 0; i < 5; i++) {
            temp[i] = content[i+2];
        }
        int crc = getCRCXmodem(temp);
        content[7] = (byte) ((crc >> 8) & 0xFF);
        content[8] = (byte) (crc & 0xFF);
        content[9] = trans.HexStringToBinary("3C");
        Log.e("SOCKET","设置总控参数");
        sendPacket(dsend, HOSTIP, HOSTPORT, content);
    }

    /**
     * Converts between single bytes and two-character uppercase hex text using the lookup table
     * hexStr; it holds no other state, so one instance can serve every builder.
     */
    public static class TransferType {
        private String hexStr = "0123456789ABCDEF";
        public String BinaryToHexString(byte bytes) {
            // The byte is sign-extended to int, but masking with F0 before shifting keeps the
            // index in 0–15: (byte)0x8A gives 8 then A, so "8A".
            String hex = String.valueOf(hexStr.charAt((bytes & 0xF0) >> 4));
            hex += String.valueOf(hexStr.charAt(bytes & 0x0F));
            return hex;
        }
        public byte HexStringToBinary(String hexString) {
            //只转换前两个字符
            byte high = (byte) (hexStr.indexOf(hexString.charAt(0)) << 4);//字节高四位
            // Digits are looked up in hexStr, which has only uppercase letters; for "7E" high is
            // 0x70 and low is 14, giving 0x7E, and for "8A" high becomes the negative byte 0x80
            // yet the OR still yields 0x8A because low stays within 0–15.
            byte low = (byte) hexStr.indexOf(hexString.charAt(1));//字节低四位
            return (byte) (high | low);//高地位做或运算
        }
    }
}
