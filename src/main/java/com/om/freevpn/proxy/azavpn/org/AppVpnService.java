/*
 * Runs the VPN connection as a bound Android service. A client binds, gets ServiceBinder and calls
 * startConnection with a ServerConfig, which launches VpnConnectTask on a thread pool. The task's
 * runConnection loop connects a VpnTunnel and retries after failures. While the network is down it
 * waits on the shared static lock, and ConnectivityReceiver or stopTunnel can wake that wait
 * early. Each state change goes out as an "anonytun.connectionstate" intent and as a foreground
 * notification. Once connected, a CountDownTimer limits the session and disconnects when it runs
 * out; the remaining time and traffic totals are static fields.
 */
package com.om.freevpn.proxy.azavpn.org;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class AppVpnService extends VpnService implements VpnBuilderProvider, SocketProtector {

    /**
     * Monitor shared by runConnection's network wait, ConnectivityReceiver and stopTunnel;
     * notifyAll on it cuts the wait of up to 5000 ms short.
     */
    public static final Object lock = new Object();
    private VpnConnectTask connectTask;
    private ConnectivityReceiver networkReceiver;
    /**
     * Client context set through ServiceBinder.setContext and read under contextLock. onRevoke and
     * onDestroy cast it to ServiceClient and tick it when a client has set one.
     */
    private Context context;
    private static CountDownTimer countDownTimer;
    /**
     * Updated on every timer tick, so addTime and a later startTimer continue from the last tick's
     * value, not the first duration.
     */
    private static long remainingMillis;
    /**
     * Running totals fed by the tunnel's traffic callbacks; they outlive a single connection and
     * are zeroed only in onDestroy.
     */
    private static long uploadBytes, downloadBytes;


    public class ConnectivityReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    try {
                        ConnectivityManager cm =
                                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        if (activeNetwork != null)  {// connected to the internet
                            // Only the CONNECTED state wakes the waiting loop; other states leave
                            // it to its 5000 ms timeout. Exceptions from the lookup are logged and
                            // the broadcast is ignored.
                            if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                                synchronized (AppVpnService.lock) {
                                    AppVpnService.lock.notifyAll();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d("ERROR", "NETWORK_OBJECT", e);
                    }
                    break;
            }
        }
    };

    /**
     * Handed to bound clients; it owns the session timer state and forwards connect and disconnect
     * requests to the current VpnConnectTask.
     */
    public class ServiceBinder extends android.os.Binder {
        /**
         * Makes the low-time warning appear once per timer run; stopTimer clears it.
         */
        boolean warningShown = false;
        boolean timerRunning = false;

        private void startTimer(long remainingMillis) {
            if (timerRunning) return;
            countDownTimer = new CountDownTimer(remainingMillis, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    timerRunning = true;
                    AppVpnService.remainingMillis = millisUntilFinished;
                    broadcastStateMessage("anonytun.connectionstateconnectiontimemillis", millisUntilFinished+""); // broadcast state change if a registered handler is already running

                    // 300000 ms is five minutes. Starting from 400000, the warning fires on the
                    // first tick at or below 300000 and not again until stopTimer resets
                    // warningShown.
                    if(millisUntilFinished <= 300000L){
                        if(!warningShown){
                            showDisconnectWarning(millisUntilFinished);
                            warningShown = true;
                        }
                    }
                }

                @Override
                public void onFinish() {
                    disconnectTunnel();
                    timerRunning = false;
                }
            }.start();
        }



        /**
         * Leaves remainingMillis at the last tick's value, so the next connect can resume from it.
         */
        private void stopTimer(){
            if(countDownTimer != null)
                countDownTimer.cancel();
            timerRunning = false;
            warningShown = false;
        }

        public Context getContext(){
            synchronized (contextLock) {
                return context;
            }
        }

        /**
         * Needs a timer already created by startTimer, since countDownTimer is used without a null
         * check. With 120000 left, adding 600000 restarts a 720000 ms countdown; warningShown is
         * not reset, so an already shown warning stays suppressed.
         */
        public void addTime(long millis){
            AppVpnService.countDownTimer.cancel();
            timerRunning = false;
            remainingMillis += millis;
            startTimer(remainingMillis);
        }

        public void setContext(Context ctx){
            synchronized (contextLock) {
                context = ctx;
            }
        }

        /**
         * An AsyncTask runs only once, so a FINISHED task is dropped and replaced. A PENDING task
         * is started and true returned; a still RUNNING task makes this return false and do
         * nothing. Only cfg[0] is used.
         */
        public boolean startConnection(ServerConfig... cfg) {
            if ((connectTask != null && connectTask.getStatus() == AsyncTask.Status.FINISHED)) {
                connectTask = null;
            }

            if (connectTask == null) {
                connectTask = new VpnConnectTask();
            }

            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cfg);
                return true;
            }

            return false;
        }

        public long getUploadBytes(){
            return uploadBytes;
        }

        public long getDownloadBytes() { return downloadBytes; }

        /**
         * True whenever a task exists and has not finished, which includes connecting, waiting for
         * the network and reconnecting, not only an up tunnel.
         */
        boolean isConnected() {
            if (connectTask == null)
                return false;
            return !(connectTask.getStatus() == AsyncTask.Status.FINISHED);
        }

        /**
         * Clearing failed matters because onConnectFinished broadcasts connectionerror only when
         * it is set; with no task this does nothing.
         */
        void disconnectTunnel() {
            if (connectTask != null) {
                connectTask.stopTunnel();
                connectTask.failed = false;
            }
        }

        void stop(){
            disconnectTunnel();
            stopSelf();
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A transaction with this code runs onRevoke and is reported as handled; all other
            // codes take Binder's default path.
            if(code == 0xFFFFFF){
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

    }

    /**
     * Guards context, which setContext may write on one thread while onRevoke or onDestroy read it
     * on another.
     */
    private Object contextLock = new Object();

    /**
     * One connect-and-retry cycle per instance; doInBackground runs runConnection off the main
     * thread, and the tunnel calls back into it for traffic, state and log text. Its AsyncTask
     * status is how ServiceBinder decides whether a connection exists.
     */
    private class VpnConnectTask extends AsyncTask implements TrafficListener, Callback, StatusListener {
        VpnTunnel tunnel;
        int retries = 0;
        /**
         * retries starts at 0 and grows after each failed round while it stays at or below 10, so
         * up to 11 attempts run in a row.
         */
        final int MAX_RETRIES = 10;
        final int RECONNECT_DELAY_MS = 1500;
        boolean failed = false;
        private ServerConfig config;

        protected String runConnection(ServerConfig... cfg) {
            config = cfg[0];

            try {
                tunnel = new VpnTunnel();
                tunnel.setProtector(AppVpnService.this);
                tunnel.setBuilderProvider(AppVpnService.this);
                tunnel.setTrafficListener(this);
                tunnel.setStateListener(this);
                tunnel.setLogListener(this);
                // Incremented before the check below, so every socket exception resets the host at
                // once.
                int failuresSinceReset = 0;

                // stopTunnel also sets serverBusy, so a user disconnect ends the loop the same way
                // a busy server does.
                while (!tunnel.serverBusy && !isCancelled() && retries <= MAX_RETRIES) {
                    failed = false;

                    // continue skips retries++, so time spent offline does not use up the retry
                    // budget.
                    if (!isNetworkConnected()) {
                        broadcastState("anonytun.connectionstatewaitingnetwork");
                        showStatusNotification(R.string.waiting_network);

                        synchronized (lock) {
                            lock.wait(5000);
                        }
                        continue;
                    }

                    try {
                        tunnel.connect(config);

                    } catch (Exception e) {
                        // A failure before the tunnel reported connected, or a timeout, clears the
                        // primary hosts; other socket errors keep them.
                        if(!tunnel.connected) {
                            onMessage("Failed to connect to primary server");
                            VpnTunnel.hostSelector.clearPrimaryHosts();
                        }
                        e.printStackTrace(new PrintStream(System.out));
                        failuresSinceReset++;

                        // SocketTimeoutException is not a SocketException subclass, so only one
                        // message is sent; either type resets the host and closes the tun, while
                        // other exceptions only log and retry.
                        if(e instanceof SocketTimeoutException || e instanceof SocketException) {
                            if(e instanceof SocketTimeoutException) {
                                onMessage("Connection Timeout");
                                VpnTunnel.hostSelector.clearPrimaryHosts();
                            }

                            if(e instanceof SocketException) {
                                onMessage("Connection Failed");
                            }

                            if (failuresSinceReset > 0) {
                                tunnel.resetHost();
                                tunnel.closeTun();
                                failuresSinceReset = 0;
                            }
                        }
                    }

                    // Checked again after the attempt, so a stop during connect exits without the
                    // 1500 ms sleep or a reconnecting broadcast.
                    if (tunnel.serverBusy || isCancelled() || retries > MAX_RETRIES) {
                        break;
                    }
                    retries++;

                    // An interruption here or in the network wait leaves through the outer catch,
                    // which marks the run as failed.
                    Thread.sleep(RECONNECT_DELAY_MS);

                    broadcastState("anonytun.connectionstatereconnecting");
                    showStatusNotification(R.string.is_reconnecting);
                }

            } catch (Exception ex) {
                ex.printStackTrace(new PrintStream(System.out));
                failed = true;
            } finally {
                // Runs on every exit path, so disconnecting is always broadcast and the tunnel
                // disconnected before onPostExecute reports disconnected.
                broadcastState("anonytun.connectionstatedisconnecting");
                if (tunnel != null)
                    tunnel.disconnect();
            }
            return "";
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because executeOnExecutor received the ServerConfig[] from
            // startConnection as its varargs array.
            return runConnection((ServerConfig[]) objects);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so clients see connecting before any
            // network work.
            broadcastState("anonytun.connectionstateconnecting");
        }

        /**
         * Reached on the main thread through publishProgress in onDone, so the countdown is
         * created on a thread with a Looper.
         */
        protected void onProgress(String... values) {
            super.onProgressUpdate(values);

            ServiceBinder binder = (ServiceBinder) AppVpnService.this.binder;

            try{
                // A stored 0 starts a fresh 900000 ms; 120000 is raised to 300000; 600000 is kept.
                // Because remainingMillis persists, a reconnect resumes the old countdown.
                binder.startTimer(remainingMillis >= 300000L
                        || remainingMillis <= 0 ? remainingMillis == 0 ? 900000L : remainingMillis : 300000L);
            } catch (Exception e) {
                Log.d("ERR", "ERR", e);
            }
        }

        /**
         * Runs on the main thread after runConnection returns; stops the timer, then reports
         * disconnected, a connection error if failed, and a reconnection timeout when the retry
         * budget ran out.
         */
        protected void onConnectFinished(String result) {
            super.onPostExecute(result);

            ((ServiceBinder)AppVpnService.this.binder).stopTimer();
            broadcastState("anonytun.connectionstatedisconnected");

            if(failed){
                broadcastState("anonytun.connectionstateconnectionerror");
            }

            showStatusNotification(R.string.is_disconnected);

            // retries reaches 11 when the loop uses up its attempts; a stop right after a
            // successful connect leaves it at 0.
            if(retries >= MAX_RETRIES){
                showStatusNotification(R.string.reconnection_timeout);
                broadcastState("anonytun.connectionstatereconnectionerror");
            }
        }

        /**
         * Marking the tunnel busy and stopped makes runConnection's loop exit; lock is then
         * notified so a network wait ends at once. The NullPointerException catch covers a task
         * whose tunnel does not exist yet.
         */
        void stopTunnel() {
            try {
                tunnel.serverBusy = true;
                tunnel.stopped = true;
                tunnel.disconnect();
            } catch (NullPointerException e) {}
                synchronized (AppVpnService.lock) {
                    AppVpnService.lock.notifyAll();
                }
        }

        /**
         * Adds to the static totals read by getUploadBytes and getDownloadBytes.
         */
        @Override
        public void onBytesReceived(long n) { downloadBytes += n; }

        @Override
        public void onBytesSent(long n) { uploadBytes += n; }

        @Override
        public void onDone() {
            // A success restores the full retry budget, so MAX_RETRIES limits failures in a row,
            // not failures per task.
            retries = 0;
            // Hands off to the main thread, where onProgress starts the session timer.
            publishProgress((String[]) null);
            broadcastState("anonytun.connectionstateconnected");

            int iconResource = 0;

            try{
                // An unknown node, a missing field or bad JSON leaves iconResource at 0, which
                // startForegroundNotification replaces with the launcher icon.
                JSONObject json = new JSONObject(config.configJson);
                String node = json.getString("node");
                switch(node){
                    case "us":
                        iconResource = R.drawable.us_64;
                        break;
                    case "gb":
                        iconResource = R.drawable.gb_64;
                        break;
                    case "nl":
                        iconResource = R.drawable.nl_64;
                        break;
                    case "ca":
                        iconResource = R.drawable.ca_64;
                        break;
                    case "de":
                        iconResource = R.drawable.de_64;
                        break;
                    case "sg":
                        iconResource = R.drawable.sg_64;
                        break;
                }
            } catch (Exception e){

            }

            startForegroundNotification(R.string.is_connected, iconResource);
        }

        @Override
        public void onError(String s) {

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onProgress((String[]) values);
        }

        @Override
        protected void onPostExecute(Object o) {
            onConnectFinished((String) o);
        }

        @Override
        public void onMessage(String text) {
            // Tunnel log text and the loop's failure messages reach clients as connectionmessage
            // broadcasts.
            broadcastStateMessage("anonytun.connectionstateconnectionmessage", text);
        }
    }

    /**
     * One binder per service; onRevoke, onDestroy and VpnConnectTask cast it back to ServiceBinder
     * to reach the timer and the task.
     */
    public IBinder binder = new ServiceBinder();

    /**
     * False both when there is no active network and when it exists but is not connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public VpnService.Builder createBuilder() {
        // The tunnel gets this builder through setBuilderProvider.
        return new Builder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the ConnectivityReceiver; START_STICKY asks the system to
        // recreate the service if it is killed.
        registerNetworkReceiver();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRevoke() {
        // Also reached through the custom transaction code in onTransact; stops the tunnel, then
        // notifies the client through ServiceClient.tick.
        super.onRevoke();
        ((ServiceBinder) binder).disconnectTunnel();
        Context client = ((AppVpnService.ServiceBinder)binder).getContext();
        if (client != null) ((ServiceClient) client).tick();
    }

    @Override
    public boolean protect(Socket socket) {
        // VpnService.protect keeps this socket's traffic out of the VPN, so the tunnel's own
        // server connection is not routed back into itself.
        return super.protect(socket);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Disconnects and notifies the client before zeroing the totals and removing the receiver,
        // then drops the foreground notification.
        super.onDestroy();
        ((ServiceBinder) binder).disconnectTunnel();
        Context client = ((AppVpnService.ServiceBinder)binder).getContext();
        if (client != null) ((ServiceClient) client).tick();

        uploadBytes = 0;
        downloadBytes = 0;

        unregisterNetworkReceiver();

        stopForeground(true);
    }

    protected static final String CHANNEL_ID = "48998";
    protected static final String CHANNEL_ID_AUX = "9201";

    /**
     * Passing 0 selects the launcher icon.
     */
    private void showStatusNotification(int message) {
        startForegroundNotification(message, 0);
    }

    private void startForegroundNotification(int message, int imageResource){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating one with an existing id leaves a single
        // channel, so repeating this on every update adds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, this.getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if(imageResource == 0) {
            imageResource = R.mipmap.ic_launcher;
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(), imageResource);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notification_savage)
                .setTicker(this.getString(message))
                .setWhen(System.currentTimeMillis()) // the time stamp
                .setContentTitle(getString(R.string.app_name)) // the label of the entry
                .setContentText(getString(message)) // the content of expanded view
                .setContentIntent(intent)
                .setOnlyAlertOnce(true)
                .build();

        // The same id on every call makes each status replace the previous foreground
        // notification.
        startForeground(48998, notification);
    }

    /**
     * Uses its own high-importance channel and id, so it appears beside the foreground status
     * notification instead of replacing it.
     */
    protected void showDisconnectWarning(long millisLeft) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_AUX, this.getText(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        String message = this.getString(R.string.app_name) + " will disconnect soon. Please get more time now!";

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Notification n = new Notification.Builder(this, CHANNEL_ID_AUX)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notification_savage)
                .setVibrate(new long[]{1000,1000,1000,1000,1000})
                .setContentTitle("Timer running out!")
                .setContentText("Click here to get more time.")
                .setTicker(message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();

        n.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(com.notif.NotificationHelper.DISCONNECT_WARNING_ID, n);
    }

    /**
     * The synchronized modifier serializes broadcastState calls from the worker and main threads;
     * direct broadcastStateMessage calls are not serialized.
     */
    private synchronized void broadcastState(String stateName) {
        broadcastStateMessage(stateName, null);
    }

    /**
     * Every state uses the one action, with the state name in CONNECTION_STATE; CONNECTION_MESSAGE
     * is added only for a non-null message.
     */
    public void broadcastStateMessage(String stateName, String message) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        Intent msg = new Intent("anonytun.connectionstate");
        msg.putExtra("CONNECTION_STATE", stateName);
        if(message != null) {
            msg.putExtra("CONNECTION_MESSAGE", message);
        }
        bm.sendBroadcast(msg);
    }

    private void registerNetworkReceiver(){
        unregisterNetworkReceiver();
        networkReceiver = new ConnectivityReceiver();
        registerReceiver(networkReceiver
                , new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkReceiver(){
        // Swallowing exceptions covers a receiver that was never registered or was already
        // removed.
        try{
            if(networkReceiver != null){
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e){
        }
    }
}
