/*
 * Maps the active network to a small int code for callers in this package.
 */
package me.clique.sdk.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtil {
    /**
     * These are this class's own codes; ConnectivityManager.TYPE_MOBILE is 0, which here means no
     * connection, so the two must not be mixed.
     */
    static final int TYPE_WIFI = 1;
    static final int TYPE_MOBILE = 2;

    /**
     * The kind of the active network: TYPE_WIFI, TYPE_MOBILE, or 0 with no connection.
     */
    static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is not connected, or any other type such as ethernet, also
        // yields 0.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return 0;
    }
}
