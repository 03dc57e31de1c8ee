/*
 * Watches Android connectivity broadcasts and tells a listener when the connectivity status from
 * NetworkUtil changes. The constructor registers the receiver with the given context, so creating
 * it is enough to start receiving. onReceive treats the first broadcast as a baseline and ignores
 * repeats of the same status. On a real change it posts a listener call to the main thread,
 * networkChanged for a nonzero status and networkUnavailable for status 0. It also publishes a
 * Wi-Fi or mobile switch event on the default EventBus.
 */
package me.clique.sdk.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import me.clique.sdk.Log.LogNetworkInterfaceSwitch;

import org.greenrobot.eventbus.EventBus;

/**
 * {@link BroadcastReceiver} for tracking network state (connection/disconnection, changed interface).
 *
 */
class NetworkStateReceiver extends BroadcastReceiver{

    /**
     * Last status seen; -1 means no broadcast has been handled yet.
     */
    private int statusCode = -1;
    private static final String TAG = "Clique.SDK.CONNECTION";

    private Handler handler;
    private ConnectivityManager connectivityManager;
    NetworkStateReceiverListener listener;

    /**
     * Receiver for network status changes.
     * @param context base application context
     * @param listener network listener
     */
    public NetworkStateReceiver(Context context, NetworkStateReceiverListener listener) {
        // Handler on the main looper, so listener callbacks run on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
        this.connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;

        int status = NetworkUtil.getConnectivityStatus(context);
        // The first broadcast only records the baseline, so the listener is not called until the
        // status differs from it.
        if (statusCode == -1) {
            statusCode = status;
            return;
        }
        if (statusCode != status) {
            statusCode = status;
            Log.i("NetworkStateReciver", String.valueOf(status) + " " + intent.getAction());
            notifyState(listener);
            log(status);
        }
    }

    private void log(int conn){
        // Only Wi-Fi and mobile statuses are logged; any other status posts nothing.
        if (conn == NetworkUtil.TYPE_WIFI){
            EventBus.getDefault().post(new LogNetworkInterfaceSwitch(true));
        }
        else if (conn == NetworkUtil.TYPE_MOBILE){
            EventBus.getDefault().post(new LogNetworkInterfaceSwitch(false));
        }
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (statusCode < 0 || listener == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // statusCode is read when the runnable runs, so the callback follows the latest
                // recorded status, which may be newer than the one that posted it.
                if (statusCode != 0) {
                    Log.i("NetworkStateReciver", "Network changed");
                    listener.networkChanged();
                } else {
                    Log.i("NetworkStateReciver", "No internet");
                    listener.networkUnavailable();
                }
            }
        });
    }

    /**
     * Check if there is any connectivity
     * @return is online
     */
    public boolean isOnline() {
        // A network that is still connecting also counts as online.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    interface NetworkStateReceiverListener {
        void networkChanged();
        void networkUnavailable();
    }
}
