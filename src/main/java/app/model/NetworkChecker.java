/*
 * Reports whether the active network is both available and connected. If the lookup throws, it
 * logs the error and returns the previous result, which starts as false.
 */
package app.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garnera.dranenix.MainActivity;

public class NetworkChecker {

	private ConnectivityManager connectivity = null;
	public boolean connected = false;

	public boolean isOnline(MainActivity a) {
		try {
		connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivity.getActiveNetworkInfo();
		connected = ((ni != null) && ni.isAvailable() && ni.isConnected());
		}
		catch (Exception e) {
			MainActivity.logError(e);
		}
		return connected;
	}
}
