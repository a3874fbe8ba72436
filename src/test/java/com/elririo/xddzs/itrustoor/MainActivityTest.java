/*
 * Drives a real MainActivity under Robolectric while a local DatagramSocket plays the device on
 * the far side of UDP port 60016. Tests send frames built by UtilsTest.frame to loopback 60016,
 * read the app's replies through receive, which also checks the command byte, and use Shown to run
 * the main looper until the expected message appears. Most tests call heartbeat first, because the
 * app only learns where to send once a heartbeat has arrived; without one, a button only reports
 * an empty address. Each test must close the activity's socket afterwards so that the next setUp
 * can bind the same port.
 */
package com.elririo.xddzs.itrustoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;

/** Each test plays the device with a socket of its own, as the stand-in in stubs/ does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Shown shown;
    /**
     * The device side of each exchange, bound to a free local port whose number the app learns
     * from the first heartbeat.
     */
    private DatagramSocket device;

    @Before
    public void setUp() throws IOException {
        // Utils keeps the device address in static fields that outlive a test, and UtilsTest sets
        // them too; clearing them makes every test start as if no heartbeat had been seen.
        Utils.HOSTIP = "";
        Utils.HOSTPORT = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown = new Shown(activity);
        device = new DatagramSocket();
        // Without a timeout, a receive for a frame the app never sends would hang the run; with
        // it, the test fails after 5 s.
        device.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        // The receive thread only ends when its socket closes; port 60016 is needed by the next test.
        ((DatagramSocket) ReflectionHelpers.getField(activity, "socket")).close();
        device.close();
    }

    @Test
    public void startShowsWifiSectionAndListensOnPort60016() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wifi).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_address).getVisibility());
        // 60016 is the app's fixed listening port, which is why send always targets it.
        assertEquals(60016, ((DatagramSocket) ReflectionHelpers.getField(activity, "socket")).getLocalPort());
    }

    @Test
    public void heartbeatIsAnsweredAndTheDeviceRemembered() throws Exception {
        heartbeat();
        // The app takes the heartbeat sender's port as the address to answer, so HOSTPORT ends up
        // as the device socket's port.
        assertEquals(device.getLocalPort(), Utils.HOSTPORT);
        // The hotspot button's background takes this value once a device is known; the lost-device
        // test checks that it changes again.
        assertEquals(0xFFFF8000, ((ColorDrawable) activity.findViewById(R.id.ap_open).getBackground()).getColor());
    }

    @Test
    public void buttonBeforeAnyHeartbeatSaysThereIsNoAddress() throws Exception {
        // HOSTIP is still empty from setUp, so the click is refused before anything is sent.
        click(R.id.wlan_query);
        shown.waitFor("错误,接收地址为空");
    }

    @Test
    public void frameNotClosedBy3CIsIgnored() throws Exception {
        byte[] frame = UtilsTest.frame(0x01, 0x03);
        // A bare frame is 8 bytes, so index 7 is the closing 0x3C; zeroing it leaves a heartbeat
        // with a good CRC but no end marker.
        frame[7] = 0;
        device.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 60016));
        // The valid 0E that follows shows that the receive loop carried on past the bad frame, and
        // HOSTIP staying empty shows that the bad heartbeat was not taken.
        send(0x01, 0x0E);
        shown.waitFor("收到关闭热点命令");
        assertEquals("", Utils.HOSTIP);
    }

    @Test
    public void queryWlanFillsSsidAndPassword() throws Exception {
        heartbeat();
        click(R.id.wlan_query);
        receive(0x8A);
        // The 40-byte payload holds the SSID and the password, each zero-padded to 20, and the app
        // fills the two fields from it.
        send(0x01, 0x0A, UtilsTest.wifi("lab", "pw"));
        shown.waitFor("收到刷卡机WIFI数据");
        assertEquals("lab", text(R.id.wlan_ssid));
        assertEquals("pw", text(R.id.wlan_password));
    }

    @Test
    public void setWlanSendsSsidAndPasswordWithoutSpaces() throws Exception {
        heartbeat();
        type(R.id.wlan_ssid, "my lab");
        type(R.id.wlan_password, "pass 1");
        click(R.id.wlan_setting);
        byte[] frame = receive(0x8B);
        // Bytes 5 to 24 are the SSID field and bytes 25 to 44 the password field; trim drops the
        // zero padding, leaving the typed text with its spaces removed.
        assertEquals("mylab", new String(frame, 5, 20).trim());
        assertEquals("pass1", new String(frame, 25, 20).trim());
        send(0x01, 0x0B);
        shown.waitFor("WIFI设置OK!");
    }

    @Test
    public void scanWifiPutsTheChosenNetworkIntoSsidOrSaysWifiIsOff() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Two scan results are enough to check both the list order in the dialog and that choosing
        // the second one writes its SSID.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("lab", "00:11:22:33:44:55", "", -50, 2412),
                ShadowScanResult.newInstance("office", "00:11:22:33:44:66", "", -60, 2437)));
        View scan = scanButton();
        scan.performClick();
        shown.waitFor("Wifi列表: lab, office");
        // Item 1 is the second entry, so office, not lab, must land in the SSID field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("office", text(R.id.wlan_ssid));

        // With WiFi off, the same button shows a message instead of a list.
        wifi.setWifiEnabled(false);
        scan.performClick();
        shown.waitFor("WIFI开关未打开");
    }

    @Test
    public void queryCardMachineAddressFillsIt() throws Exception {
        heartbeat();
        click(R.id.cardmachine_query);
        receive(0x8C);
        // The address travels in byte 3 of the reply, not in a payload, so a bare 0C frame from
        // address 7 fills the field with 7.
        send(0x07, 0x0C);
        shown.waitFor("收到刷卡机地址数据");
        assertEquals("7", text(R.id.cardmachine_adr));
    }

    @Test
    public void setCardMachineAddressSendsIt() throws Exception {
        heartbeat();
        type(R.id.cardmachine_adr, "9");
        click(R.id.cardmachine_setting);
        byte[] frame = receive(0x8D);
        // The set command puts the new address in byte 3, the address byte, and carries no
        // payload.
        assertEquals(9, frame[3]);
        send(0x09, 0x0D);
        shown.waitFor("地址设置OK!地址:9");
    }

    @Test
    public void queryFingerprintMachineSetsBothSpinners() throws Exception {
        heartbeat();
        click(R.id.fingermachine_query);
        receive(0x84);
        // The payload is security then filter, 05 then 01; the spinners are checked by the item
        // text that these values select.
        send(0x01, 0x04, 0x05, 0x01);
        shown.waitFor("收到指纹机参数");
        assertEquals("增强", spinner(R.id.spin_security).getSelectedItem());
        assertEquals("过滤", spinner(R.id.spin_filter).getSelectedItem());
    }

    @Test
    public void setFingerprintMachineSendsTheChosenValues() throws Exception {
        heartbeat();
        // Security position 1 and filter position 2 must come out as bytes 03 and 01, as the
        // assertion below checks.
        spinner(R.id.spin_security).setSelection(1);
        spinner(R.id.spin_filter).setSelection(2);
        click(R.id.fingermachine_setting);
        byte[] frame = receive(0x85);
        // Bytes 5 and 6 are the payload: security first, then filter.
        assertArrayEquals(new byte[]{0x03, 0x01}, Arrays.copyOfRange(frame, 5, 7));
        send(0x01, 0x05);
        shown.waitFor("指纹机参数设置完成");
    }

    @Test
    public void queryControllerFillsAddressAndHubCount() throws Exception {
        heartbeat();
        click(R.id.controller_query);
        receive(0x86);
        // The controller address is in byte 3 and the hub count is the single payload byte.
        send(0x03, 0x06, 0x04);
        shown.waitFor("收到总控参数");
        assertEquals("3", text(R.id.controller_adr));
        assertEquals("4", text(R.id.controller_hubs));
    }

    @Test
    public void setControllerSendsAddressAndHubCount() throws Exception {
        heartbeat();
        type(R.id.controller_adr, "5");
        type(R.id.controller_hubs, "6");
        click(R.id.controller_setting);
        byte[] frame = receive(0x87);
        assertEquals(5, frame[3]);
        assertEquals(6, frame[5]);
        send(0x05, 0x07);
        shown.waitFor("总控参数设置完成.总控地址:5");
    }

    @Test
    public void queryHubFillsItsFieldsOrSaysWhyThereAreNone() throws Exception {
        heartbeat();
        click(R.id.hub_query);
        receive(0x88);
        // A hub reply carries the controller address in byte 3, then the hub address and the
        // parameter address; the controller field is filled from it too.
        send(0x02, 0x08, 0x03, 0x04);
        shown.waitFor("收到集线器参数");
        assertEquals("2", text(R.id.controller_adr));
        assertEquals("3", text(R.id.hub_adr));
        assertEquals("4", text(R.id.hub_par_adr));

        // Hub address 00 with parameter address FF is reported as a hub without parameters, and
        // both fields show the text null; FF FF gets a separate message instead.
        send(0x02, 0x08, 0x00, 0xFF);
        shown.waitFor("集线器无参数");
        assertEquals("null", text(R.id.hub_adr));
        assertEquals("null", text(R.id.hub_par_adr));
        send(0x02, 0x08, 0xFF, 0xFF);
        shown.waitFor("总控与集线器失联");
    }

    @Test
    public void setHubSendsControllerHubAndParameterAddress() throws Exception {
        heartbeat();
        type(R.id.controller_adr, "2");
        type(R.id.hub_adr, "3");
        type(R.id.hub_par_adr, "4");
        click(R.id.hub_setting);
        byte[] frame = receive(0x89);
        // Byte 4 is the command, so the three values sit at indexes 3, 5 and 6.
        assertArrayEquals(new byte[]{2, 3, 4}, new byte[]{frame[3], frame[5], frame[6]});
        // The 09 reply echoes the hub's addresses; its parameter address 5 replacing the typed 4
        // shows that the field is refilled from the reply.
        send(0x02, 0x09, 0x03, 0x05);
        shown.waitFor("收到集线器参数");
        assertEquals("5", text(R.id.hub_par_adr));
    }

    @Test
    public void inputChecksRefuseBadValues() throws Exception {
        heartbeat();
        // An empty SSID is refused by the same length check as a 21-character one. Shown reports
        // each showing once, so each repeated wait below only passes if the check fires again.
        click(R.id.wlan_setting);
        shown.waitFor("错误,ssid与密码必须小于20位");
        type(R.id.wlan_ssid, "abcdefghijklmnopqrstu");
        click(R.id.wlan_setting);
        shown.waitFor("错误,ssid与密码必须小于20位");
        // 8 characters, 24 bytes: more than the frame's 20-byte field.
        type(R.id.wlan_ssid, "lab");
        type(R.id.wlan_password, "密码密码密码密码");
        click(R.id.wlan_setting);
        shown.waitFor("错误,ssid与密码必须小于20位");
        // Addresses must be 0 to 254, so 255 is refused, and so is text that is not a number.
        type(R.id.cardmachine_adr, "255");
        click(R.id.cardmachine_setting);
        shown.waitFor("错误,接收地址必须为0-254的值");
        type(R.id.cardmachine_adr, "ab");
        click(R.id.cardmachine_setting);
        shown.waitFor("错误,接收地址必须为0-254的值");
        type(R.id.controller_adr, "5");
        // A hub count of 0 is refused with the address message, even with a valid controller
        // address.
        type(R.id.controller_hubs, "0");
        click(R.id.controller_setting);
        shown.waitFor("错误,接收地址必须为0-254的值");

        // At their starting positions both spinners are refused, security first; once security is
        // set, only filter is reported.
        click(R.id.fingermachine_setting);
        shown.waitFor("请选择辨识级别参数!");
        spinner(R.id.spin_security).setSelection(1);
        click(R.id.fingermachine_setting);
        shown.waitFor("请选择辨识过滤参数!");
    }

    @Test
    public void noReplyWithinFiveSecondsMeansTheDeviceIsLost() throws Exception {
        heartbeat();
        click(R.id.wlan_query);
        // The device reads the query but never answers, and the lost message must come within
        // Shown's 8 s wait.
        receive(0x8A);
        shown.waitFor("设备失联");
        // The hotspot button's background moves away from the value that the heartbeat set.
        assertEquals(0xFF22B14C, ((ColorDrawable) activity.findViewById(R.id.ap_open).getBackground()).getColor());
    }

    @Test
    public void deviceClosingTheHotspotIsShown() throws Exception {
        // No heartbeat comes first, so 0E is acted on before the app knows any device address.
        send(0x01, 0x0E);
        shown.waitFor("收到关闭热点命令");
    }

    @Test
    public void hotspotAsksForWriteSettingsFirstThenTriesThePlatform() throws Exception {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // With the write-settings op ignored, the click must send the user to the system screen
        // that grants it instead of trying the hotspot.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        click(R.id.ap_open);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the op is allowed, the click goes on to the platform call, and its failure is
        // reported.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        click(R.id.ap_open);
        // SDK 35 has no WifiManager.setWifiApEnabled.
        shown.waitFor("打开热点失败");
    }

    @Test
    public void drawerItemsShowOnlyTheirSectionAndTheOptionsMenuInflates() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Items and sections are paired by index.
        int[] items = {R.id.nav_address, R.id.nav_fingerprint, R.id.nav_bookshelf, R.id.nav_wifi};
        int[] sections = {R.id.ll_address, R.id.ll_fingerprint, R.id.ll_bookshelf, R.id.ll_wifi};
        for (int item : items) {
            // Each drawer item must show its own section and hide the other three.
            nav.getMenu().performIdentifierAction(item, 0);
            for (int i = 0; i < items.length; i++) {
                assertEquals(items[i] == item ? View.VISIBLE : View.GONE, activity.findViewById(sections[i]).getVisibility());
            }
        }
        assertEquals(1, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void refusedLocationPermissionIsShown() throws Exception {
        // The activity asks for fine location when it starts.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A denial for coarse location alone is enough to produce the failure message.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shown.waitFor("获取权限失败");
    }

    @Test
    public void exitStopsTheReceiveThreadAndFinishes() {
        // System.exit would end the test JVM. This manager turns it into a SecurityException
        // carrying the status, and its empty checkPermission lets every other check through,
        // including removing the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(R.id.exit);
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removing the manager in finally keeps later tests free of it even when an assertion
            // fails.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        // The exit button must also clear serverThread's threadRun flag.
        assertFalse(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "serverThread"), "threadRun"));
    }

    /**
     * One heartbeat round: the device sends 03 from address 1, and the app must answer 83 and show
     * its message, after which it knows the device's address.
     */
    private void heartbeat() throws Exception {
        send(0x01, 0x03);
        receive(0x83);
        shown.waitFor("收到刷卡机心跳");
    }

    private void send(int addr, int cmd, int... payload) throws IOException {
        byte[] frame = UtilsTest.frame(addr, cmd, payload);
        device.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 60016));
    }

    /** The next frame that the app sends to the device, which must carry command cmd. */
    private byte[] receive(int cmd) throws IOException {
        // 64 bytes fit every frame these tests expect; the largest, a WiFi set, is 48.
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        device.receive(packet);
        // Byte 4 is the command; & 0xFF makes 0x8A compare as 138 rather than as a negative byte.
        assertEquals(cmd, packet.getData()[4] & 0xFF);
        // Only the received length is returned, so the indexes used in the tests follow the frame
        // layout exactly.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private View scanButton() {
        ArrayList<View> found = new ArrayList<>();
        // The scan button is looked up by the text it shows and the first match is taken; get(0)
        // throws if no view carries that text.
        activity.getWindow().getDecorView().findViewsWithText(found, "扫描", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
