package app.network.connection.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.sync2.SyncService;

/**
 * Rates the active connection from its type: Ethernet and Wi-Fi are excellent and good, mobile
 * data by its generation; no connection (or no app context yet) is unknown.
 */
public class QualityManager {

    public static class Holder {
        public static final QualityManager instance = new QualityManager();
    }

    @SuppressWarnings("deprecation")
    public NetworkQuality getQuality() {
        Context context = SyncService.INSTANCE.context;
        if (context == null) {
            return NetworkQuality.UNKNOWN;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkQuality.UNKNOWN;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkQuality.EXCELLENT;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkQuality.GOOD;
            case ConnectivityManager.TYPE_MOBILE:
                return mobileQuality(info.getSubtype());
            default:
                return NetworkQuality.MODERATE;
        }
    }

    public static NetworkQuality mobileQuality(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_NR:
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkQuality.GOOD;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkQuality.POOR;
            default:
                return NetworkQuality.MODERATE;
        }
    }
}
