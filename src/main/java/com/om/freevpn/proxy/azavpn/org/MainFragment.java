/*
 * The main screen: binds AppVpnService and is the client its ServiceBinder serves. It shows the
 * state and last message of the "anonytun.connectionstate" broadcasts, the session time left and
 * the traffic totals, and offers the node choice, Connect/Disconnect and more time.
 */
package com.om.freevpn.proxy.azavpn.org;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainFragment extends Fragment {
    static final String STATE_ACTION = "anonytun.connectionstate";
    static final long ADDED_TIME_MILLIS = 600000L;
    private static final int PREPARE_REQUEST = 1;

    AppVpnService.ServiceBinder binder;
    private TextView stateView, messageView, timeView, bytesView;
    private Spinner nodeView;
    private Button connectButton, addTimeButton;
    private boolean connected;

    /** The context handed to ServiceBinder.setContext; the service calls tick() on revoke and destroy. */
    private class Client extends ContextWrapper implements ServiceClient {
        Client(Context base) {
            super(base);
        }

        @Override
        public void tick() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (AppVpnService.ServiceBinder) service;
            binder.setContext(new Client(getActivity()));
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("CONNECTION_STATE").substring(STATE_ACTION.length());
            String message = intent.getStringExtra("CONNECTION_MESSAGE");
            if (state.equals("connectiontimemillis")) {
                long seconds = Long.parseLong(message) / 1000;
                timeView.setText(String.format("%d:%02d left", seconds / 60, seconds % 60));
            } else if (message != null) {
                messageView.setText(message);
            } else {
                stateView.setText(state);
                connected = state.equals("connected");
            }
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        stateView = (TextView) view.findViewById(R.id.state);
        messageView = (TextView) view.findViewById(R.id.message);
        timeView = (TextView) view.findViewById(R.id.time_left);
        bytesView = (TextView) view.findViewById(R.id.bytes);
        nodeView = (Spinner) view.findViewById(R.id.node);
        connectButton = (Button) view.findViewById(R.id.connect);
        addTimeButton = (Button) view.findViewById(R.id.add_time);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (binder == null) return;
                if (binder.isConnected()) {
                    binder.disconnectTunnel();
                } else {
                    Intent prepare = VpnService.prepare(getActivity());
                    if (prepare != null) {
                        startActivityForResult(prepare, PREPARE_REQUEST);
                    } else {
                        onActivityResult(PREPARE_REQUEST, Activity.RESULT_OK, null);
                    }
                }
            }
        });
        addTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binder.addTime(ADDED_TIME_MILLIS);
            }
        });
        refresh();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        LocalBroadcastManager.getInstance(activity).registerReceiver(stateReceiver, new IntentFilter(STATE_ACTION));
        activity.bindService(new Intent(activity, AppVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        getActivity().unbindService(connection);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PREPARE_REQUEST || resultCode != Activity.RESULT_OK || binder == null) return;
        Activity activity = getActivity();
        activity.startService(new Intent(activity, AppVpnService.class));
        try {
            binder.startConnection(buildConfig((String) nodeView.getSelectedItem()));
        } catch (IOException | JSONException e) {
            messageView.setText(e.toString());
        }
        refresh();
    }

    /** The config file shipped in res/raw with the chosen node. */
    ServerConfig buildConfig(String node) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = getResources().openRawResource(R.raw.config)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        json.put("node", node);
        ServerConfig config = new ServerConfig();
        config.configJson = json.toString();
        return config;
    }

    void refresh() {
        if (connectButton == null) return;
        boolean running = binder != null && binder.isConnected();
        connectButton.setText(running ? "Disconnect" : "Connect");
        addTimeButton.setEnabled(connected);
        if (binder != null) {
            bytesView.setText("Up " + binder.getUploadBytes() + " B, down " + binder.getDownloadBytes() + " B");
        }
    }
}
