/*
 * Hosts MainFragment in R.id.fragment_container and sends the task to the background on Back
 * instead of finishing. pushReceiver is registered for two actions in onResume and removed in
 * onPause, so push broadcasts sent while paused are not shown.
 */
package com.om.freevpn.proxy.azavpn.org;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    Menu menu = null;
    int pendingCount = 0;
    static String FRAGMENT_TAG = "MAIN_FRAGMENT";
    MainFragment homeFragment;

    private BroadcastReceiver pushReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the saved state already holds the fragment, so a new one is added
            // only on a fresh start.
            if (savedInstanceState == null) {
                homeFragment = new MainFragment();
                getFragmentManager().beginTransaction().add(R.id.fragment_container, homeFragment, FRAGMENT_TAG).commit();
            }
        }

        pushReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // registration complete:
                    // now subscribe to `global` topic to receive app wide notifications
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("global");

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");

                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        };

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu reference; nothing is inflated, and returning true still lets the menu
        // show.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first press of Back, not auto-repeats, moves the task behind others; the activity
        // and its fragment stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // One call removes the receiver from both actions registered in onResume.
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(pushReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("pushNotification"));

        com.notif.NotificationHelper.onAppResumed(this);
    }
}
