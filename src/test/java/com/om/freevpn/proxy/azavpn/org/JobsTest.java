package com.om.freevpn.proxy.azavpn.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.TunDevice;
import standin.VpnServer;

/** One test per job of ../shared/JOBS.md, through the app as it joins its parts, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static VpnServer server;
    private final List<String> states = new CopyOnWriteArrayList<>();
    private Application app;
    private AppVpnService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = new VpnServer(19443, 19444);
        server.capacity = 10;
        server.message = null;
        server.hostMap = "{\"us\":[\"127.0.0.1\"],\"de\":[\"127.0.0.1\"]}";
        System.setProperty("hostlist.host", "127.0.0.1");
        System.setProperty("hostlist.port", "19444");
        VpnTunnel.hostSelector.reset();
        VpnTunnel.hostSelector.clearPrimaryHosts();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AppVpnService.class).create().startCommand(0, 0).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppVpnService.class), service.onBind(null));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("CONNECTION_STATE").substring("anonytun.connectionstate".length()));
            }
        }, new IntentFilter("anonytun.connectionstate"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        ((AppVpnService.ServiceBinder) service.binder).disconnectTunnel();
        waitFor(() -> !((AppVpnService.ServiceBinder) service.binder).isConnected());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapConnect() {
        activity.findViewById(R.id.connect).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }

    private void connect() throws InterruptedException {
        tapConnect();
        waitFor(() -> states.contains("connected"));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void mainScreenShowsStateMessageAndTimeLeft() {
        assertEquals(6, ((Spinner) activity.findViewById(R.id.node)).getCount());
        assertFalse("adding time needs a running timer", activity.findViewById(R.id.add_time).isEnabled());
        service.broadcastStateMessage("anonytun.connectionstateconnecting", null);
        service.broadcastStateMessage("anonytun.connectionstateconnectionmessage", "hello");
        service.broadcastStateMessage("anonytun.connectionstateconnectiontimemillis", "65000");
        idle();
        assertEquals("connecting", text(R.id.state));
        assertEquals("hello", text(R.id.message));
        assertEquals("1:05 left", text(R.id.time_left));
    }

    @Test
    public void connectShowsFlagNotificationAndStartsTimer() throws Exception {
        ((Spinner) activity.findViewById(R.id.node)).setSelection(4);
        connect();
        assertEquals("connecting", states.get(0));
        assertEquals("connected", text(R.id.state));
        assertEquals("Disconnect", text(R.id.connect));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(BitmapFactory.decodeResource(app.getResources(), R.drawable.de_64).sameAs(n.getLargeIcon().getBitmap()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.time_left).endsWith(" left"));
    }

    @Test
    public void packetsGoBothWaysThroughTheTun() throws Exception {
        connect();
        long up = ((AppVpnService.ServiceBinder) service.binder).getUploadBytes();
        byte[] packet = "an IP packet".getBytes();
        TunDevice.device().write(ByteBuffer.wrap(packet));
        ByteBuffer back = ByteBuffer.allocate(100);
        while (back.position() < packet.length) TunDevice.device().read(back);
        assertEquals("an IP packet", new String(back.array(), 0, back.position()));
        assertTrue(((AppVpnService.ServiceBinder) service.binder).getUploadBytes() > up);
    }

    @Test
    public void disconnectBroadcastsAndStopsTimer() throws Exception {
        connect();
        tapConnect();
        waitFor(() -> states.contains("disconnected"));
        assertTrue(states.indexOf("disconnecting") < states.indexOf("disconnected"));
        assertEquals("Disconnected", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String left = text(R.id.time_left);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(left, text(R.id.time_left));
    }

    @Test
    public void busyServerEndsTheLoopWithAMessage() throws Exception {
        server.capacity = 0;
        tapConnect();
        waitFor(() -> states.contains("disconnected"));
        assertEquals("Server Busy. Try again later.", text(R.id.message));
        assertFalse(states.contains("connected"));
    }

    @Test
    public void refusedConnectionRetriesElevenTimesThenTimesOut() throws Exception {
        server.hostMap = "{\"us\":[\"127.0.0.2\"]}";
        tapConnect();
        waitFor(() -> states.contains("reconnectionerror"));
        assertEquals(11, states.stream().filter("reconnecting"::equals).count());
        assertNotNull(notification(48998));
    }

    @Test
    public void serverMessageReachesTheScreen() throws Exception {
        server.message = "maintenance at noon";
        connect();
        waitFor(() -> text(R.id.message).equals("maintenance at noon"));
    }

    @Test
    public void offlineWaitsForNetworkAndWakesOnConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tapConnect();
        waitFor(() -> states.contains("waitingnetwork"));
        assertEquals("Waiting for network", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        long woken = System.currentTimeMillis();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> states.contains("connected"));
        assertTrue(System.currentTimeMillis() - woken < 4000);
    }

    @Test
    public void timerWarnsTakesAddedTimeAndDisconnectsAtZero() throws Exception {
        connect();
        for (int i = 0; i < 100 && notification(9201) == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(notification(9201));
        String before = text(R.id.time_left);
        activity.findViewById(R.id.add_time).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int minutesBefore = Integer.parseInt(before.split(":")[0]);
        assertEquals(minutesBefore + 10, Integer.parseInt(text(R.id.time_left).split(":")[0]), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutesBefore + 11));
        waitFor(() -> states.contains("disconnected"));
    }

    private String startedAt(long remaining) throws Exception {
        Field field = AppVpnService.class.getDeclaredField("remainingMillis");
        field.setAccessible(true);
        field.set(null, remaining);
        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String left = text(R.id.time_left).split(":")[0];
        tapConnect();
        waitFor(() -> states.contains("disconnected"));
        states.clear();
        return left;
    }

    @Test
    public void timerStartsFreshRaisesLowTimeAndResumesTheRest() throws Exception {
        assertEquals("14", startedAt(0));
        assertEquals("4", startedAt(120000));
        assertEquals("9", startedAt(600000));
    }

    @Test
    public void revokeDisconnectsAndTicksTheClient() throws Exception {
        connect();
        service.onRevoke();
        waitFor(() -> states.contains("disconnected"));
        assertEquals("Connect", text(R.id.connect));
    }

    @Test
    public void serviceRestartedWithoutAClientRevokesAndStopsCleanly() {
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        AppVpnService restarted = Robolectric.buildService(AppVpnService.class).create().startCommand(0, 0).get();
        restarted.onRevoke();
        restarted.onDestroy();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void pushMessagesShowWhileResumedAndResumeClearsWarning() {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("pushNotification").putExtra("message", "hi there"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("registrationComplete"));
        idle();
        assertEquals("hi there", ShadowToast.getTextOfLatestToast());
        assertTrue(com.google.firebase.messaging.FirebaseMessaging.getInstance().topics.contains("global"));
        service.showDisconnectWarning(200000);
        controller.pause().resume();
        assertNull(notification(9201));
        controller.recreate();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("pushNotification").putExtra("message", "after rotation"));
        idle();
        assertEquals("after rotation", ShadowToast.getTextOfLatestToast());
    }

    /** Connects with the shipped config changed by the given settings, sends a packet both ways, then disconnects. */
    private void connectWith(String... settings) throws Exception {
        ServerConfig config = ((MainFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container)).buildConfig("us");
        org.json.JSONObject json = new org.json.JSONObject(config.configJson);
        for (int i = 0; i < settings.length; i += 2) json.put(settings[i], settings[i + 1]);
        config.configJson = json.toString();
        AppVpnService.ServiceBinder binder = (AppVpnService.ServiceBinder) service.binder;
        binder.startConnection(config);
        waitFor(() -> states.contains("connected"));
        TunDevice.device().write(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        ByteBuffer back = ByteBuffer.allocate(10);
        while (back.position() < 3) TunDevice.device().read(back);
        binder.disconnectTunnel();
        waitFor(() -> states.contains("disconnected"));
        states.clear();
    }

    @Test
    public void directModeConnectsPlainThroughProxyAndWithCustomRequests() throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0");
        connectWith("using_proxy", "1", "proxy_host", "127.0.0.1", "proxy_port", "19443");
        connectWith("using_http_headers", "1", "http_headers", "CONNECT [host_port] HTTP/1.1[crlf]User-Agent: [ua][crlf][crlf]");
        connectWith("using_http_headers", "1", "http_inject_method", "1",
                "http_headers", "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]CONNECT [host_port] HTTP/1.1[crlf][crlf]");
    }

    @Test
    public void httpTunnelModeConnectsAndReopensSpentChannels() throws Exception {
        connectWith("connection_mode", "1", "tune_get_min", "0", "tune_get_max", "99", "tune_post_min", "50", "tune_post_max", "90");
        connectWith("connection_mode", "1", "using_proxy", "1", "proxy_host", "127.0.0.1", "proxy_port", "19443");
    }

    @Test
    public void tlsModeConnectsDirectAndThroughProxy() throws Exception {
        connectWith("connection_mode", "2", "server_port", "19444");
        connectWith("connection_mode", "2", "server_port", "19444", "using_proxy", "1", "proxy_host", "127.0.0.1", "proxy_port", "19443");
    }

    @Test
    public void trueSslModeConnectsDirectAndSpoofed() throws Exception {
        // On Android, https URLs go to the platform's HttpsURLConnection, not the JVM's.
        try {
            java.net.URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) {
        }
        connectWith("connection_mode", "2", "server_port", "19444", "using_advssl", "1", "using_advssl_truessl", "1");
        connectWith("connection_mode", "2", "server_port", "19444", "using_advssl", "1", "using_advssl_truessl", "1",
                "using_advssl_spoofssl", "1", "adv_ssl_spoofhost", "127.0.0.1", "adv_ssl_spoofport", "19444");
    }

    @Test
    public void backKeyKeepsTheActivity() {
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }
}
