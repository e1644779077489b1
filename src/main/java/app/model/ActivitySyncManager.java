package app.model;

import android.content.Context;

/**
 * The Google client of one screen. Google sign-in is a stand-in here: connecting succeeds at once
 * and tells the connect and sync callbacks; signing out tells the provider callback.
 */
public class ActivitySyncManager {

	public interface ConnectCallback {
		void onConnected();
	}

	public interface ProviderCallback {
		void onComplete();
	}

	public interface SyncCallback {
		void onSynced();
	}

	public class Client {
		private boolean connected = false;

		public boolean isConnected() {
			return connected;
		}

		public void connect() {
			connected = true;
			ConnectCallback onConnect = connectCallback;
			if (onConnect != null) onConnect.onConnected();
			SyncCallback onSync = syncCallback;
			if (onSync != null) onSync.onSynced();
		}
	}

	public Client client = null;
	private ConnectCallback connectCallback = null;
	private ProviderCallback providerCallback = null;
	private SyncCallback syncCallback = null;

	/**
	 * context is the screen the client belongs to; the stand-in keeps nothing of it.
	 */
	public ActivitySyncManager(Context context) {
	}

	public void initialize() {
		client = new Client();
	}

	public void signOut() {
		ProviderCallback onComplete = providerCallback;
		if (onComplete != null) onComplete.onComplete();
	}

	public void setConnectCallback(ConnectCallback callback) {
		connectCallback = callback;
	}

	public void setProviderCallback(ProviderCallback callback) {
		providerCallback = callback;
	}

	public void setSyncCallback(SyncCallback callback) {
		syncCallback = callback;
	}
}
