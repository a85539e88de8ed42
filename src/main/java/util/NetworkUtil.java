/*
 * Reports whether a Wi-Fi or mobile network is connected by asking ConnectivityManager for that
 * type's NetworkInfo. It also writes debug log lines under a fixed tag.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
        // A missing service or no info for the type counts as disconnected. HybridWebViewTest
        // disconnects both types to get the no-internet page.
        return info != null && info.isConnected();
    }

    public static void log(String message) {
        Log.d("RosterApp", message);
    }
}
