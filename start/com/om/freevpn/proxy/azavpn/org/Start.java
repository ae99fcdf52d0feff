/*
 * The start: runs the app in Robolectric, its host here, with the stand-ins of stubs/ on this
 * machine, and does what a user does: picks a node, taps Connect, sends a packet through the tun,
 * adds time and taps Disconnect. It prints each state broadcast, message, notification and byte
 * count as it happens. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.om.freevpn.proxy.azavpn.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TunDevice;
import standin.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private AppVpnService service;
    private MainActivity activity;
    private Notification shown;
    private String lastState = "";
    private String lastBytes = "";

    @Test
    public void run() throws Exception {
        VpnServer server = new VpnServer(19443, 19444);
        // On Android, https URLs go to the platform's HttpsURLConnection (the true-SSL mode uses it).
        java.net.URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
        System.setProperty("hostlist.host", "127.0.0.1");
        System.setProperty("hostlist.port", "19444");
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric Build/AP3A)");
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(AppVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppVpnService.class), service.onBind(null));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("CONNECTION_STATE").substring("anonytun.connectionstate".length());
                String message = intent.getStringExtra("CONNECTION_MESSAGE");
                if (!state.equals("connectiontimemillis")) System.out.println("state: " + state + (message == null ? "" : " \"" + message + "\""));
            }
        }, new IntentFilter("anonytun.connectionstate"));

        activity = Robolectric.setupActivity(MainActivity.class);
        show();
        Spinner node = (Spinner) activity.findViewById(R.id.node);
        node.setSelection(1);
        System.out.println("user: picks " + node.getSelectedItem() + ", taps " + text(R.id.connect));
        activity.findViewById(R.id.connect).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            System.out.println("user: accepts the VPN request");
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        waitFor(() -> text(R.id.state).equals("connected") && TunDevice.device() != null);
        wait(Duration.ofSeconds(2));

        byte[] packet = "an IP packet from the tun".getBytes();
        System.out.println("tun: writes " + packet.length + " bytes");
        TunDevice.device().write(ByteBuffer.wrap(packet));
        ByteBuffer back = ByteBuffer.allocate(1500);
        while (back.position() < packet.length) TunDevice.device().read(back);
        System.out.println("tun: reads back \"" + new String(back.array(), 0, back.position()) + "\"");
        wait(Duration.ofSeconds(1));

        System.out.println("user: taps " + text(R.id.add_time) + " at " + text(R.id.time_left));
        activity.findViewById(R.id.add_time).performClick();
        wait(Duration.ofSeconds(1));

        System.out.println("user: taps " + text(R.id.connect));
        activity.findViewById(R.id.connect).performClick();
        waitFor(() -> text(R.id.state).equals("disconnected"));
        server.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            show();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Lets the given time pass on the main looper, a second at a time, showing what changes. */
    private void wait(Duration time) throws InterruptedException {
        for (long s = 0; s < time.getSeconds(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            show();
        }
    }

    private void show() {
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(service).getLastForegroundNotification();
        if (n != null && n != shown) {
            shown = n;
            String flag = "";
            for (String node : activity.getResources().getStringArray(R.array.nodes)) {
                int id = activity.getResources().getIdentifier(node + "_64", "drawable", activity.getPackageName());
                if (BitmapFactory.decodeResource(activity.getResources(), id).sameAs(n.getLargeIcon().getBitmap())) flag = ", flag " + node;
            }
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + flag);
        }
        String state = text(R.id.state) + ", " + text(R.id.time_left);
        if (!state.equals(lastState)) System.out.println("screen: " + (lastState = state));
        if (!text(R.id.bytes).equals(lastBytes)) System.out.println("screen: " + (lastBytes = text(R.id.bytes)));
    }
}
