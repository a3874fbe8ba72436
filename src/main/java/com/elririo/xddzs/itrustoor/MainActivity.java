/*
 * Turns the phone into a configuration console for devices reached over UDP. It can toggle the
 * phone's hotspot, then send query and setting requests for Wi-Fi credentials, card reader
 * address, controller, hub and fingerprint parameters. Button handlers check the input, hand the
 * shared socket and values to Utils, clear the shared reply flag bolrec and arm a five-second
 * timeout. A background udpServerThread receives datagrams on the same socket, parses frames, sets
 * bolrec and posts codes to MyHandler, which alone updates the widgets on the main thread.
 * Requests go out only after a heartbeat or controller frame has filled Utils.HOSTIP with the
 * sender's address.
 */
package com.elririo.xddzs.itrustoor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private String TAG = MainActivity.class.getSimpleName();
    private Button mOpenAp;
    private Button mQueryWlan;
    private Button mSettingWlan;
    private Button mQueryCardMachineAdr;
    private Button mSettingCardMachineAdr;
    private Button mFingerSet;
    private Button mFingerQuery;
    private Button mQueryController;
    private Button mSettingController;
    private Button mQueryHub;
    private Button mSettingHub;
    private EditText mHubAdr;
    private EditText mHubParAdr;
    private EditText mControllerAdr;
    private EditText mControllerHubs;
    private Button mExit;
    private EditText mWlanSsid;
    private EditText mWlanPassword;
    private EditText mCardMachineAdr;
    private Spinner mFingerSecurity;
    private Spinner mFingerFilter;
    /**
     * Latest Wi-Fi scan results, read again each time scanWifi runs.
     */
    List<ScanResult> list;
    private WifiManager wifiManager;
    /**
     * Converter passed to every Utils send call on the request side; the receive thread keeps its
     * own instance.
     */
    private Utils.TransferType transferType = new Utils.TransferType();
    /**
     * Cleared just before each request and set by the receive thread whenever a frame with a valid
     * trailer arrives, whatever its command; MyTimerTask reads it five seconds later. It is
     * volatile because request workers, the receive thread and the timer thread all touch it.
     */
    private volatile Boolean bolrec = false;
    /**
     * One socket serves all sends and the receive thread; only the receive thread closes it, when
     * it leaves its loop.
     */
    private DatagramSocket socket = null;
    /**
     * A single timer thread is reused for every request timeout; mTimerTask holds the one pending
     * check.
     */
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask = null;
    /**
     * Created in onCreate and told to stop through closeThread on every exit path.
     */
    private udpServerThread serverThread;

    /**
     * Distinct from PERMISSION_REQUEST_CODE so onActivityResult can tell the write-settings screen
     * apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 1;

    /**
     * Message codes for MyHandler: the receive thread, the request workers and the timer post
     * them, and handleMessage switches on them.
     */
    private static final int RECHEARTBEAT = 0x00;
    private static final int SOCKETTIMEOUT = 0x01;
    private static final int RECCLOSEAP = 0x02;
    private static final int RECWIFICONFIG = 0x03;
    private static final int SETWIFICONFIG = 0x04;
    private static final int SENDCARDADR = 0x05;
    private static final int RECCARDADR = 0x06;
    private static final int NOSOCKETHOST = 0x07;
    private static final int ERRADDRESS = 0x08;
    private static final int ERRSSID = 0x09;
    private static final int RECDATA = 0x0A;
    private static final int RECCONTROLLER = 0x0B;
    private static final int RECHUB = 0x0C;
    private static final int RECSETTINGCONTROLLER = 0x0D;
    private static final int RECSETTINGHUB = 0x0E;
    private static final int RECFINGER = 0x0F;
    private static final int RECSETFINGER = 0x10;

    /**
     * Both location permissions are requested together at runtime; checkPermission walks the same
     * array.
     */
    static private final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private static final int PERMISSION_REQUEST_CODE = 0;
    /**
     * Starts true and is only ever cleared, so one denied result keeps it false for the life of
     * the activity.
     */
    private boolean hasAllPermission = true;

    /**
     * Created on the main thread in onCreate, so the messages it receives are handled there.
     */
    MyHandler myHandler;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the drawer closed ends the whole process: the receive thread is told to stop,
        // the activity finishes and System.exit ends the VM, so the super call below is not
        // reached. With the drawer open the event goes to super, and onBackPressed closes the
        // drawer.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && !((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            serverThread.closeThread();
            finish();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean checkPermission() {
        // Returns false at the first permission not granted; with this two-entry array, true means
        // both location permissions are held.
        for (String permission : NEEDED_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean mHasPermission;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result for any other request code is ignored. Any single denial clears
        // hasAllPermission, and the else branch then shows the failure toast.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermission = false;
                    break;
                }
            }
            if (hasAllPermission) {
                mHasPermission = true;
                if (!mHasPermission) {
                    Toast.makeText(this, "WIFI处于关闭状态或权限获取失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                mHasPermission = false;
                Toast.makeText(this, "获取权限失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        // Asks only while coarse location is missing and mHasPermission is false; the answer
        // arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && !mHasPermission) {
            requestPermissions(NEEDED_PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the drawer, finds the widgets, opens the UDP socket, starts the receive thread and
        // installs one click handler per request button. myHandler and serverThread are built
        // before the socket error dialog and the handlers that use them. The socket is opened
        // before the thread starts so both share it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Asks the system to stop the background processes of two other packages before this
        // screen is set up.
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses("com.sign.itrustoor");
        activityManager.killBackgroundProcesses("com.library.itrustoor");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle drives the toolbar's drawer icon; syncState after adding the listener draws
        // its initial state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item clicks land in onNavigationItemSelected, which switches the visible panel.
        navigationView.setNavigationItemSelectedListener(this);

        // Bound to the main looper here; worker, timer and receive threads reach the UI only
        // through it.
        myHandler = new MyHandler();

        serverThread = new udpServerThread();

        mOpenAp = findViewById(R.id.ap_open);
        mQueryWlan = findViewById(R.id.wlan_query);
        mSettingWlan = findViewById(R.id.wlan_setting);
        mQueryCardMachineAdr = findViewById(R.id.cardmachine_query);
        mSettingCardMachineAdr = findViewById(R.id.cardmachine_setting);
        mFingerSet = findViewById(R.id.fingermachine_setting);
        mFingerQuery = findViewById(R.id.fingermachine_query);
        mQueryController = findViewById(R.id.controller_query);
        mSettingController = findViewById(R.id.controller_setting);
        mQueryHub = findViewById(R.id.hub_query);
        mSettingHub = findViewById(R.id.hub_setting);
        mHubAdr = findViewById(R.id.hub_adr);
        mHubParAdr = findViewById(R.id.hub_par_adr);
        mControllerAdr = findViewById(R.id.controller_adr);
        mControllerHubs = findViewById(R.id.controller_hubs);
        mExit = findViewById(R.id.exit);
        mWlanSsid = findViewById(R.id.wlan_ssid);
        mWlanPassword = findViewById(R.id.wlan_password);
        mCardMachineAdr = findViewById(R.id.cardmachine_adr);
        mFingerSecurity = findViewById(R.id.spin_security);
        mFingerFilter = findViewById(R.id.spin_filter);

        // The application context keeps the Wi-Fi service reference independent of this activity
        // instance.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // OpenAp reads the button label as the hotspot state, so the label is aligned with the
        // real state at start.
        if (getWifiApState()) {
            mOpenAp.setText("关闭热点");
        }
        try {
            // Binds the shared socket to a fixed local port. If binding fails, a dialog whose
            // confirm stops the thread and exits is shown. The thread still starts and tries the
            // bind again itself, returning without receiving if that also fails.
            if (socket == null) {
                socket = new DatagramSocket(60016);
            }
        } catch (SocketException e1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("创建SOCKET失败,退出后重试.");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    serverThread.closeThread();
                    finish();
                    System.exit(0);
                }
            });
            builder.create().show();
        }
        // Starting after the bind attempt lets the thread reuse this socket instead of binding its
        // own.
        serverThread.start();//开启线程

        mOpenAp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On M and later, toggling the hotspot needs write-settings access. Without it,
                // the system settings screen opens and onActivityResult calls OpenAp once access
                // is granted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(v.getContext())) {
                        requestWriteSettings();
                    } else {
                        OpenAp();
                    }
                } else {
                    OpenAp();
                }
            }
        });

        mExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit button: stops the receive loop, finishes, then ends the process.
                serverThread.closeThread();
                finish();
                System.exit(0);
            }
        });

        // Runtime location permission is requested only on M and later; older releases grant it at
        // install.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermission();
        }

        mQueryWlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every request handler follows one pattern on a new thread. While no device
                // address has been learned it posts NOSOCKETHOST. Otherwise it clears bolrec,
                // sends the request and arms the five-second timeout. The worker keeps the network
                // send off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // HOSTIP is a shared static that the receive thread fills from heartbeat
                        // and controller frames.
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            // Cleared before sending so that only a frame received after this
                            // request can keep the timeout from reporting.
                            bolrec = false;
                            Utils.queryWifiPacket(socket, transferType);
                            startTimer();
                        }
                    }
                }).start();
            }
        });

        mQueryController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for controller parameters; the reply arrives as command "06" and
                // fills the controller fields.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            bolrec = false;
                            Utils.queryControllerPacket(socket, transferType);
                            startTimer();
                        }
                    }
                }).start();
            }
        });

        mQueryHub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for hub parameters; the reply arrives as command "08" and fills the
                // hub, controller and parent address fields.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            bolrec = false;
                            Utils.queryHubPacket(socket, transferType);
                            startTimer();
                        }
                    }
                }).start();
            }
        });

        mSettingWlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            String strssid = mWlanSsid.getText().toString();
                            String strpassword = mWlanPassword.getText().toString();
                            // Every space is removed, not just leading and trailing ones, so "my
                            // net" is sent as "mynet".
                            strssid = strssid.replace(" ", "");
                            strpassword = strpassword.replace(" ", "");

                            // Limits count bytes in the default charset, not characters. Under
                            // UTF-8, seven three-byte characters give 21 bytes and are rejected,
                            // while 20 ASCII characters pass. An SSID left empty after space
                            // removal is rejected; an empty password is allowed.
                            if (strssid.equals("") || strssid.getBytes().length > 20 || strpassword.getBytes().length > 20) {
                                Message msg = new Message();
                                msg.what = ERRSSID;
                                myHandler.sendMessage(msg);
                            } else {
                                bolrec = false;
                                Utils.setWifiPacket(socket, strssid, strpassword, transferType);
                                startTimer();
                            }
                        }
                    }
                }).start();
            }
        });

        mQueryCardMachineAdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the card reader address; the reply arrives as command "0C" and
                // fills the address field.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            bolrec = false;
                            Utils.queryCardMachineAddrPacket(socket, transferType);
                            startTimer();
                        }
                    }
                }).start();
            }
        });

        mFingerQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both spinners return to their first entry before the query, so earlier choices
                // are not taken for the reply; RECFINGER later selects entries from the received
                // values.
                mFingerSecurity.setSelection(0);
                mFingerFilter.setSelection(0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            bolrec = false;
                            Utils.queryFingerPacket(socket, transferType);
                            startTimer();
                        }
                    }
                }).start();
            }
        });

        mSettingCardMachineAdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            try {
                                // A blank or non-numeric field throws NumberFormatException, which
                                // the catch turns into the same ERRADDRESS message as an
                                // out-of-range value. The accepted range is 0 to 254, so 255 is
                                // refused.
                                Integer addr = Integer.parseInt(mCardMachineAdr.getText().toString());
                                if (addr < 0 || addr > 254) {
                                    Message msg = new Message();
                                    msg.what = ERRADDRESS;
                                    myHandler.sendMessage(msg);
                                } else {

                                    bolrec = false;
                                    Utils.setCardMachineAddrPacket(socket, addr, transferType);
                                    startTimer();

                                }
                            } catch (Exception e) {
                                Message msg = new Message();
                                msg.what = ERRADDRESS;
                                myHandler.sendMessage(msg);
                            }
                        }
                    }
                }).start();
            }
        });

        mSettingController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {

                            try {
                                // The controller address must be 0 to 254 and the hub count 1 to
                                // 255. The hub field is parsed only after the address passes, and
                                // any parse failure or range miss posts ERRADDRESS.
                                Integer addr = Integer.parseInt(mControllerAdr.getText().toString());
                                if (addr < 0 || addr > 254) {
                                    Message msg = new Message();
                                    msg.what = ERRADDRESS;
                                    myHandler.sendMessage(msg);
                                } else {
                                    Integer hubs = Integer.parseInt(mControllerHubs.getText().toString());
                                    if (hubs < 1 || hubs > 255) {
                                        Message msg = new Message();
                                        msg.what = ERRADDRESS;
                                        myHandler.sendMessage(msg);
                                    }else {
                                        bolrec = false;
                                        Utils.setControllerPacket(socket, addr, hubs, transferType);
                                        startTimer();
                                    }

                                }
                            } catch (Exception e) {
                                Message msg = new Message();
                                msg.what = ERRADDRESS;
                                myHandler.sendMessage(msg);
                            }
                        }
                    }
                }).start();
            }
        });

        mFingerSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both spinner choices are checked on the main thread before any worker starts. If
                // either shows an entry other than its two accepted labels, a dialog asks for a
                // choice and nothing is sent.
                if (mFingerSecurity.getSelectedItem().toString().equals("适中") || mFingerSecurity.getSelectedItem().toString().equals("增强")) {
                    if (mFingerFilter.getSelectedItem().toString().equals("直通") || mFingerFilter.getSelectedItem().toString().equals("过滤")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (Utils.HOSTIP.equals("")) {
                                    Message msg = new Message();
                                    msg.what = NOSOCKETHOST;
                                    myHandler.sendMessage(msg);
                                } else {
                                    try {
                                        int security = 0;
                                        int filter = 0;
                                        // Maps labels to wire values: the two security labels give
                                        // 0x03 and 0x05, and the two filter labels give 0x00 and
                                        // 0x01. RECFINGER reverses this, so a reply of security 5
                                        // and filter 0 selects spinner entries 2 and 1.
                                        if (mFingerSecurity.getSelectedItem().toString().equals("适中")) {
                                            security = 0x03;
                                        } else if (mFingerSecurity.getSelectedItem().toString().equals("增强")) {
                                            security = 0x05;
                                        }

                                        if (mFingerFilter.getSelectedItem().toString().equals("直通")) {
                                            filter = 0x00;
                                        } else if (mFingerFilter.getSelectedItem().toString().equals("过滤")) {
                                            filter = 0x01;
                                        }

                                        bolrec = false;
                                        Utils.setFingerPacket(socket, security, filter, transferType);
                                        startTimer();
                                    } catch (Exception e) {
                                        Message msg = new Message();
                                        msg.what = ERRADDRESS;
                                        myHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }).start();
                    } else {
                        Dialog alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("请选择辨识过滤参数!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                            }
                        }).create();
                        alertDialog.show();
                    }
                } else {
                    Dialog alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("请选择辨识级别参数!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                        }
                    }).create();
                    alertDialog.show();
                }
            }
        });

        mSettingHub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.HOSTIP.equals("")) {
                            Message msg = new Message();
                            msg.what = NOSOCKETHOST;
                            myHandler.sendMessage(msg);
                        } else {
                            try {
                                // Checks run in order: controller address 0 to 254, hub address 0
                                // to 254, parent address 1 to 255. The first bad or unparsable
                                // field stops the chain with ERRADDRESS.
                                Integer ctrlAdr = Integer.parseInt(mControllerAdr.getText().toString());
                                if (ctrlAdr < 0 || ctrlAdr > 254) {
                                    Message msg = new Message();
                                    msg.what = ERRADDRESS;
                                    myHandler.sendMessage(msg);
                                } else {
                                    Integer hubAdr = Integer.parseInt(mHubAdr.getText().toString());
                                    if (hubAdr < 0 || hubAdr > 254) {
                                        Message msg = new Message();
                                        msg.what = ERRADDRESS;
                                        myHandler.sendMessage(msg);
                                    } else {
                                        // The parent range ends at 255, which the hub reply
                                        // display treats as having no parent.
                                        Integer parAdr = Integer.parseInt(mHubParAdr.getText().toString());
                                        if (parAdr < 1 || parAdr > 255) {
                                            Message msg = new Message();
                                            msg.what = ERRADDRESS;
                                            myHandler.sendMessage(msg);
                                        } else {
                                            bolrec = false;
                                            Utils.setHubPacket(socket, ctrlAdr, hubAdr, parAdr, transferType);
                                            startTimer();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Message msg = new Message();
                                msg.what = ERRADDRESS;
                                myHandler.sendMessage(msg);
                            }
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; otherwise default back handling runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    public void OpenAp() {
        // The direction comes from the button label, not from querying the hotspot: the open label
        // means enable, and any other text means disable. On success the label flips. A failed
        // disable leaves the close label in place.
        if (mOpenAp.getText().toString().equals("打开热点")) {
            if (setWifiApEnabled(true) == true) {
                Toast.makeText(getApplicationContext(), "打开热点成功", Toast.LENGTH_LONG).show();
                mOpenAp.setText("关闭热点");
            } else {
                Toast.makeText(getApplicationContext(), "打开热点失败", Toast.LENGTH_LONG).show();
            }
        } else {
            if (setWifiApEnabled(false) == true) {
                // Resets the button background to the colour that SOCKETTIMEOUT and RECCLOSEAP
                // also use.
                mOpenAp.setBackgroundColor(Color.parseColor("#22b14c"));
                Toast.makeText(getApplicationContext(), "关闭热点成功", Toast.LENGTH_LONG).show();
                mOpenAp.setText("打开热点");
            } else {
                Toast.makeText(getApplicationContext(), "关闭热点失败", Toast.LENGTH_LONG).show();
                mOpenAp.setText("关闭热点");
            }
        }
    }

    private void requestWriteSettings() {
        // Opens the system screen where write-settings access is granted for this package; the
        // result returns under REQUEST_CODE_WRITE_SETTINGS.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Access is checked again with canWrite. When present, the hotspot toggle runs at
            // once; otherwise a toast is shown.
            if (Settings.System.canWrite(this)) {
                OpenAp();
            } else {
                Toast.makeText(this, "没有此权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Exactly one of the four panels is shown for the chosen item and the other three are
        // hidden. The exit item stops the thread and ends the process; after any other item the
        // drawer closes.
        LinearLayout llWifi = findViewById(R.id.ll_wifi);
        LinearLayout llAddress = findViewById(R.id.ll_address);
        LinearLayout llFingerprint = findViewById(R.id.ll_fingerprint);
        LinearLayout llBookshelf = findViewById(R.id.ll_bookshelf);

        if (id == R.id.nav_wifi) {
            llWifi.setVisibility(View.VISIBLE);
            llAddress.setVisibility(View.GONE);
            llFingerprint.setVisibility(View.GONE);
            llBookshelf.setVisibility(View.GONE);
        } else if (id == R.id.nav_fingerprint) {
            llWifi.setVisibility(View.GONE);
            llAddress.setVisibility(View.GONE);
            llFingerprint.setVisibility(View.VISIBLE);
            llBookshelf.setVisibility(View.GONE);

        } else if (id == R.id.nav_address) {
            llWifi.setVisibility(View.GONE);
            llAddress.setVisibility(View.VISIBLE);
            llFingerprint.setVisibility(View.GONE);
            llBookshelf.setVisibility(View.GONE);

        } else if (id == R.id.nav_bookshelf) {
            llWifi.setVisibility(View.GONE);
            llAddress.setVisibility(View.GONE);
            llFingerprint.setVisibility(View.GONE);
            llBookshelf.setVisibility(View.VISIBLE);

        } else if (id == R.id.nav_exit) {
            serverThread.closeThread();
            finish();
            System.exit(0);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void startTimer() {
        // Cancels the earlier pending check, so when two requests go out within five seconds only
        // the later one can report a timeout, 5000 ms after it was sent.
        if (mTimer != null) {
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimerTask = new MyTimerTask();
            mTimer.schedule(mTimerTask, 5000);
        }
    }

    class MyTimerTask extends TimerTask {
        public void run() {
            // Runs on the timer thread and posts SOCKETTIMEOUT only if no valid frame has set
            // bolrec since the request.
            if(!bolrec) {
                Message msg = new Message();
                msg.what = SOCKETTIMEOUT;
                myHandler.sendMessage(msg);
            }
        }
    }

    public void scanWifi(View view) {
        // getScanResults returns the results of the last completed scan; this method does not
        // start a new one.
        list = wifiManager.getScanResults();
        // States below WIFI_STATE_ENABLING are disabling and disabled, so only those block the
        // list; while Wi-Fi is enabling, whatever results are held are listed.
        if (wifiManager.getWifiState() < WifiManager.WIFI_STATE_ENABLING) {
            Dialog alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("WIFI开关未打开,无法查询WIFI列表.").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                }
            }).create();
            alertDialog.show();
        } else {
            // SSIDs appear in scan order, with repeats as often as they were scanned. Tapping one
            // copies it into the SSID field, and the confirm button only closes the dialog.
            List<String> data = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                data.add(list.get(i).SSID);
            }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
            alertBuilder.setTitle("Wifi列表");
            alertBuilder.setSingleChoiceItems(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, data), -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    mWlanSsid.setText(data.get(index));

                }
            });
            alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertBuilder.show();
        }

    }

    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        /**
         * The no-argument constructor binds to the looper of the creating thread, the main thread
         * in onCreate. Every widget update below therefore runs there, whichever thread posted the
         * message.
         */
        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message is prefixed with the local time as HH:mm:ss plus a colon, for example
            // "14:05:09:".
            SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");
            Date curDate =  new Date(System.currentTimeMillis());
            String strtime = formatter.format(curDate) + ":";

            super.handleMessage(msg);
            // Snackbars anchor on the floating button's view hierarchy.
            FloatingActionButton fab = findViewById(R.id.fab);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case RECHEARTBEAT: {
                    // A heartbeat recolours the AP button to show a live link; SOCKETTIMEOUT and
                    // RECCLOSEAP set it back.
                    mOpenAp.setBackgroundColor(Color.parseColor("#FF8000"));
                    Snackbar.make(fab, strtime + "收到刷卡机心跳", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;
                case SOCKETTIMEOUT:
                    mOpenAp.setBackgroundColor(Color.parseColor("#22b14c"));
                    Snackbar.make(fab, strtime + "设备失联", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    break;
                case RECCLOSEAP:
                    mOpenAp.setBackgroundColor(Color.parseColor("#22b14c"));
                    Snackbar.make(fab, strtime + "收到关闭热点命令", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    break;
                case RECWIFICONFIG: {
                    String ssid = bundle.getString("sid");
                    String password = bundle.getString("pwd");
                    // analyse has already stripped zero characters from both fields. An empty SSID
                    // is reported instead of overwriting the form, and both password branches
                    // store the same text.
                    if (ssid.equals("")) {
                        Snackbar.make(fab, strtime + "Wifi参数为空", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        mWlanSsid.setText(ssid);
                        if (password.equals("")) {
                            mWlanPassword.setText("");
                        } else {
                            mWlanPassword.setText(password);
                        }
                        Snackbar.make(fab, strtime + "收到刷卡机WIFI数据", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
                break;
                case SETWIFICONFIG: {
                    Snackbar.make(fab, strtime + "WIFI设置OK!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;

                case RECCARDADR: {
                    // The address comes from the frame's address byte, masked to 0..255.
                    int adr = bundle.getInt("addr");
                    mCardMachineAdr.setText(String.valueOf(adr));
                    Snackbar.make(fab, strtime + "收到刷卡机地址数据.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;

                case SENDCARDADR: {
                    int cardadr = bundle.getInt("addr");
                    Snackbar.make(fab, strtime + ":地址设置OK!地址:" + cardadr, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;

                case NOSOCKETHOST: {
                    // The only message shown without the time prefix.
                    Snackbar.make(fab, "错误,接收地址为空", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;

                case ERRADDRESS: {
                    Snackbar.make(fab, strtime + "错误,接收地址必须为0-254的值", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;
                // Posted by the Wi-Fi setting handler for an empty SSID or an over-long SSID or
                // password.
                case ERRSSID:
                    Snackbar.make(fab, strtime +"错误,ssid与密码必须小于20位", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    break;
                case RECCONTROLLER: {
                    Snackbar.make(fab, strtime + "收到总控参数", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // Fills both controller fields from the reply.
                    int adr = bundle.getInt("addr");
                    int hc = bundle.getInt("hubs");
                    mControllerHubs.setText(String.valueOf(hc));
                    mControllerAdr.setText(String.valueOf(adr));
                }
                break;
                case RECHUB: {
                    Snackbar.make(fab, strtime + "收到集线器参数", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // All three fields are first filled with the raw numbers.
                    int adr = bundle.getInt("addr");
                    int hubadr = bundle.getInt("hubaddr");
                    int paradr = bundle.getInt("paraddr");
                    mHubAdr.setText(String.valueOf(hubadr));
                    mControllerAdr.setText(String.valueOf(adr));
                    mHubParAdr.setText(String.valueOf(paradr));
                    // A parent of 255 shows the text "null" in the parent field. A hub address of
                    // 0 or 0xFF then also shows "null" in the hub field, each with its own
                    // snackbar.
                    if (paradr == 255){
                        mHubParAdr.setText("null");
                        mHubAdr.setText(String.valueOf(hubadr));
                        mControllerAdr.setText(String.valueOf(adr));
                        if (hubadr == 0) {
                            Snackbar.make(fab, strtime + "集线器无参数", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            mHubAdr.setText("null");
                        } else if (hubadr == 0xFF ){
                            Snackbar.make(fab, strtime + "总控与集线器失联", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            mHubAdr.setText("null");
                        }
                    }
                }
                break;
                case RECSETTINGCONTROLLER :
                {
                    int adr = bundle.getInt("addr");
                    Snackbar.make(fab, strtime + "总控参数设置完成.总控地址:" + String.valueOf(adr), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;

                case RECSETTINGHUB:{
                    // Same display rules as RECHUB; only the text for a hub address of 0 differs.
                    Snackbar.make(fab, strtime + "收到集线器参数", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    int adr = bundle.getInt("addr");
                    int hubadr = bundle.getInt("hubaddr");
                    int paradr = bundle.getInt("paraddr");
                    mHubAdr.setText(String.valueOf(hubadr));
                    mControllerAdr.setText(String.valueOf(adr));
                    mHubParAdr.setText(String.valueOf(paradr));
                    if (paradr == 255){
                        mHubParAdr.setText("null");
                        mHubAdr.setText(String.valueOf(hubadr));
                        mControllerAdr.setText(String.valueOf(adr));
                        if (hubadr == 0) {
                            Snackbar.make(fab, strtime + "设置集线器参数失败", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            mHubAdr.setText("null");
                        } else if (hubadr == 0xFF ){
                            Snackbar.make(fab, strtime + "总控与集线器失联", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            mHubAdr.setText("null");
                        }
                    }
                }
                break;

                case RECSETFINGER :
                {
                    Snackbar.make(fab, strtime +"指纹机参数设置完成", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                break;

                case RECFINGER :
                {
                    Snackbar.make(fab, strtime +"收到指纹机参数.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // The address goes into the controller address field, which the fingerprint
                    // panel shares.
                    int adr = bundle.getInt("addr");
                    mControllerAdr.setText(String.valueOf(adr));
                    // Security 3 and 5 select entries 1 and 2, and filter 0 and 1 select entries 1
                    // and 2. Any other value selects entry 0, the entry the query handler reset
                    // to.
                    if (bundle.getInt("security") == 3) {
                        mFingerSecurity.setSelection(1);
                    } else if (bundle.getInt("security") == 5) {
                        mFingerSecurity.setSelection(2);
                    } else {
                        mFingerSecurity.setSelection(0);
                    }

                    if (bundle.getInt("filter") == 0) {
                        mFingerFilter.setSelection(1);
                    }else if (bundle.getInt("filter") == 1) {
                        mFingerFilter.setSelection(2);
                    } else {
                        mFingerFilter.setSelection(0);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }


    /**
     * Owns the receive side: it blocks on the shared socket, hands each datagram to analyse, and
     * runs until closeThread is called or a receive fails. In both cases it closes the socket.
     */
    private class udpServerThread extends Thread {
        private Utils.TransferType transferType = new Utils.TransferType();
        /**
         * A 48-byte receive buffer. Longer datagrams are cut to this size, and analyse's bounds
         * checks use this length.
         */
        private byte[] content = new byte[48];
        private DatagramPacket packet = null;
        /**
         * Checked once per pass, before each blocking receive, so a stop takes effect only after
         * the next datagram arrives or receive throws.
         */
        private boolean threadRun = true;

        private void closeThread() {
            threadRun = false;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Binds again if the bind in onCreate failed; if this fails too, the thread
                // returns without receiving.
                if (socket == null) {
                    socket = new DatagramSocket(60016);
                }
                packet = new DatagramPacket(content, content.length);
            } catch (SocketException e) {
                return;
            }

            while (true) {
                if (threadRun != true) {
                    socket.close();
                    break;
                } else {
                    //接收msg
                    try {
                        // Blocks until a datagram arrives. The packet and buffer are reused, so
                        // analyse finishes before the next receive overwrites them.
                        socket.receive(packet);
                        analyse(socket, packet);
                    } catch (IOException e) {
                        // Any I/O error, including the socket being closed, ends the loop.
                        e.printStackTrace();
                        socket.close();
                        break;
                    }
                }
            }
        }

        private boolean checknull(byte[] buffer) {
            // True only when every byte is zero; an empty array also gives true.
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] != 0x00) {
                    return false;
                }
            }
            return true;
        }

        public int getSubCount(String string, String subStr) {
            int count = 0;
            int start = 0;
            // Counts non-overlapping matches by cutting the string after each one: "7E3E7E3E"
            // gives 2, and "7E3E3E" gives 1.
            while ((start = string.indexOf(subStr)) != -1) {
                string = string.substring(start + subStr.length());
                count++;
            }
            return count;
        }

        public int inetAddressToInt(InetAddress inetAddr) throws IllegalArgumentException {
            // Packs IPv4 bytes with the first byte lowest, the order WifiInfo.getIpAddress uses:
            // bytes 0x0A,0x00,0x00,0x02 give 0x0200000A. A non-IPv4 address throws
            // IllegalArgumentException.
            byte[] addr = inetAddr.getAddress();
            if (addr.length != 4) { //判断是否是 ipv4
                throw new IllegalArgumentException("Not an IPv4 address");
            }
            return ((addr[3] & 0xFF) << 24) |
                    ((addr[2] & 0xFF) << 16) |
                    ((addr[1] & 0xFF) << 8) |
                    (addr[0] & 0xFF);
        }

        public int getWifiIp() {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi off and the hotspot on, a fixed literal address is packed and returned.
            // Otherwise, or if that lookup throws, the connected Wi-Fi address from WifiInfo is
            // returned in the same int form.
            if (!wifiManager.isWifiEnabled() && getWifiApState()) {
                try {
                    return inetAddressToInt(InetAddress.getByName("192.168.43.1"));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getIpAddress();
        }

        private boolean analyse(DatagramSocket socket, DatagramPacket packet) {
            // Turns the received bytes into a hex string, finds frame headers "7E3E" at even
            // positions, checks each frame's trailer, and dispatches on the command byte by
            // posting to myHandler. The return value is always true.
            String recstr = "";
            byte[] data = packet.getData();
            int p = 0;
            // Only the received length is converted, two hex characters per byte as the division
            // by 2 below assumes; bytes 7E 3E become "7E3E".
            for (p = 0; p < packet.getLength(); p++) {
                recstr = recstr + transferType.BinaryToHexString(data[p]);
            }
            // Caps the number of frames tried; a match at an odd position can make it larger than
            // the real frame count, and the h < 0 check below covers that.
            int rcount = getSubCount(recstr, "7E3E");
            int h = 0;
            for (int i = 0; i < rcount; i++) {
                // A match at an odd character index spans two bytes, so the search restarts one
                // character later. indexOf's -1 is not odd, so a failed search leaves the loop
                // with h < 0.
                while ((h = recstr.indexOf("7E3E", h)) % 2 == 1) {
                    h++;
                }
                if (h < 0) {
                    break;
                }
                // Converts a character index to a byte index: a header at character 6 starts at
                // byte 3. h then moves past the four header characters so the next search starts
                // after this header.
                int j = h / 2;
                h += 4;
                Message msg = new Message();
                Bundle msgdata = new Bundle();

                // Frame layout from j: two header bytes, a length byte at j+2, an address byte at
                // j+3, the command at j+4, a payload, then a trailer at j+length+4. A length of 2
                // at j=0 puts the trailer at byte 6. Frames whose fields fall outside the 48-byte
                // buffer are skipped.
                if (j < 0 || j + 4 >= data.length) {
                    continue;
                }
                // Masked to 0..255, so the trailer index can reach j+259, well past the buffer;
                // the next check skips such frames.
                int strlength = data[j + 2] & 0xFF;
                if (j + strlength + 4 >= data.length) {
                    continue;
                }
                // Only frames ending in "3C" are handled.
                if (transferType.BinaryToHexString(data[j + strlength + 4]).equals("3C")) {

                    String cmd = transferType.BinaryToHexString(data[j + 4]);
                    // Any trailer-checked frame sets the flag, including an unsolicited heartbeat
                    // or an unknown command, and so keeps a pending timeout from reporting.
                    bolrec = true;


                    switch (cmd) {
                        case "03":  // 心跳信息
                        {
                            // The sender becomes the target of all later requests, and a heartbeat
                            // reply goes back before the UI is told.
                            Utils.HOSTIP = packet.getAddress().getHostAddress();
                            Utils.HOSTPORT = packet.getPort();
                            Utils.sendHeartbeatPacket(socket, transferType);
                            msg.what = RECHEARTBEAT;
                            myHandler.sendMessage(msg);
                        }
                        break;

                        case "0E": //关闭热点
                        {
                            msg.what = RECCLOSEAP;
                            myHandler.sendMessage(msg);
                        }
                        break;

                        case "0A": // 接收WIFI信息
                        {
                            // The payload holds two 20-byte fields: the SSID at j+5..j+24 and the
                            // password at j+25..j+44. With j=0 the last byte read is 44, inside
                            // the buffer.
                            byte[] rssid = new byte[20];
                            byte[] rpassword = new byte[20];
                            for (p = 0; p < 20; p++) {
                                rssid[p] = data[j + p + 5];
                            }
                            for (p = 0; p < 20; p++) {
                                rpassword[p] = data[j + p + 25];
                            }
                            // Bytes are decoded with the default charset, then zero characters are
                            // dropped wherever they appear, not only as trailing padding.
                            String ssid = new String(rssid);
                            String newssid = "";
                            String newpassword = "";
                            for (p = 0; p < ssid.length(); p++) {
                                if (ssid.charAt(p) != 0x00) {
                                    newssid = newssid + ssid.substring(p, p + 1);
                                }

                            }
                            String password = new String(rpassword);
                            for (int q = 0; q < password.length(); q++) {
                                if (password.charAt(q) != 0x00) {
                                    newpassword = newpassword + password.substring(q, q + 1);
                                }

                            }

                            msgdata.putString("sid", newssid);
                            msgdata.putString("pwd", newpassword);
                            msg.setData(msgdata);
                            msg.what = RECWIFICONFIG;
                            myHandler.sendMessage(msg);
                        }
                        break;

                        case "0B": // 设置WIFI成功
                        {
                            msg.what = SETWIFICONFIG;
                            myHandler.sendMessage(msg);
                        }
                        break;

                        case "0C": // 收到刷卡机地址
                        {
                            msg.what = RECCARDADR;
                            // Taken from the frame's address byte rather than from the payload.
                            msgdata.putInt("addr", data[j + 3] & 0XFF);
                            msg.setData(msgdata);
                            myHandler.sendMessage(msg);
                        }
                        break;

                        case "0D": // 刷卡机地址设置成功
                        {
                            msg.what = SENDCARDADR;
                            msgdata.putInt("addr", data[j + 3] & 0XFF);
                            msg.setData(msgdata);
                            myHandler.sendMessage(msg);
                        }
                        break;

                        case "06": // 收到总控参数
                        {
                            // A controller reply also sets the target address, so either this
                            // frame or a heartbeat enables later requests.
                            Utils.HOSTIP = packet.getAddress().getHostAddress();
                            Utils.HOSTPORT = packet.getPort();

                            msg.what = RECCONTROLLER;
                            msgdata.putInt("addr", data[j + 3] & 0XFF);
                            // The hub count is the first payload byte, at j+5.
                            msgdata.putInt("hubs", data[j + 5] & 0XFF);
                            msg.setData(msgdata);
                            myHandler.sendMessage(msg);

                        }
                        break;

                    case "08": // 查询集线器参数回复
                    {
                        // Payload bytes j+5 and j+6 carry the hub and parent addresses; MyHandler
                        // reads a parent of 255 as no parent.
                        msg.what = RECHUB;
                        msgdata.putInt("addr", data[j + 3] & 0XFF);
                        msgdata.putInt("hubaddr", data[j + 5] & 0XFF);
                        msgdata.putInt("paraddr", data[j + 6] & 0XFF);
                        msg.setData(msgdata);
                        myHandler.sendMessage(msg);
                    }

                    break;

                    case "07": // 设置总控参数回复
                    {
                        // Only the frame's address byte is passed on, and it is shown in the
                        // confirmation.
                        msg.what = RECSETTINGCONTROLLER;
                        msgdata.putInt("addr", data[j + 3] & 0XFF);
                        msg.setData(msgdata);
                        myHandler.sendMessage(msg);
                    }
                    break;

                case "09": // 设置集线器参数回复
                {
                    // Same three fields as the hub query reply, under a different code so
                    // MyHandler can word the outcome.
                    msg.what = RECSETTINGHUB;
                    msgdata.putInt("addr", data[j + 3] & 0XFF);
                    msgdata.putInt("hubaddr", data[j + 5] & 0XFF);
                    msgdata.putInt("paraddr", data[j + 6] & 0XFF);
                    msg.setData(msgdata);
                    myHandler.sendMessage(msg);
                }
                break;

                    case "04":  // 指纹机参数回复
                {
                    // Bytes j+5 and j+6 carry the security and filter values that RECFINGER maps
                    // back to spinner entries.
                    msg.what = RECFINGER;
                    msgdata.putInt("addr", data[j + 3] & 0XFF);
                    msgdata.putInt("security", data[j + 5] & 0XFF);
                    msgdata.putInt("filter", data[j + 6] & 0XFF);
                    msg.setData(msgdata);
                    myHandler.sendMessage(msg);
                }
                    break;

                    case "05":  // 指纹机参数设置
                    {
                        // The acknowledgement carries no fields; an empty bundle is attached
                        // anyway.
                        msg.what = RECSETFINGER;
                        msg.setData(msgdata);
                        myHandler.sendMessage(msg);
                    }
                    break;

                        // Unknown commands post nothing, but bolrec was already set above.
                        default:
                            break;
                    }
                }
            }
            return true;
        }
    }

    //打开关闭wifiAP的方法
    public boolean getWifiApState() {
        // Reads the hotspot state through a reflected getWifiApState call and returns true only
        // for the value 13. Any reflection failure, including the method being absent, gives
        // false.
        try {
            WifiManager localWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = localWifiManager.getClass().getMethod("getWifiApState");
            int i = (Integer) method.invoke(localWifiManager);
            if (13 == i) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setWifiApEnabled(boolean enabled) {
        // Enabling first turns Wi-Fi off; disabling does not turn it back on.
        if (enabled) { //disable WiFi is in the hotspot state
            wifiManager.setWifiEnabled(false);
        }

        try {
            //配置wifi
            WifiConfiguration apConfig = new WifiConfiguration();

            // A fresh configuration with only its SSID set goes to the reflected setWifiApEnabled,
            // and its Boolean result is returned. Each caught reflection failure is printed and
            // gives false.
            apConfig.SSID = "12345678";
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            //返回热点打开状态
            return (Boolean) method.invoke(wifiManager, apConfig, enabled);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }
}
