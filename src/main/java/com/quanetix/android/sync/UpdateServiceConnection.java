package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quanetix.android.utility.Logr;

/**
 * The client side of UpdateService: on connection it registers the client Messenger (which gets
 * MSG_SET_PROGRESS and MSG_FAIL) with the bundle of download values, and tells the service whether
 * the client's screen is active and when the client leaves.
 */
public class UpdateServiceConnection implements ServiceConnection {

	/** The keys of the register message's bundle. */
	public enum BundleValues { CUSTOMER_KEY, CREATOR_ID, DATA_DIR, BASE_URL, UPDATE_DECKS }

	private final Messenger client;
	private final Bundle values;
	private Messenger service = null;

	public UpdateServiceConnection(Messenger client, Bundle values) {
		this.client = client;
		this.values = values;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = new Messenger(binder);
		Message msg = Message.obtain(null, UpdateService.MSG_REGISTER_CLIENT);
		msg.replyTo = client;
		msg.setData(values);
		send(msg);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	public void setActivityIsActive(boolean active) {
		send(Message.obtain(null, UpdateService.MSG_ACTIVITY_IS_ACTIVE, active ? 1 : 0, 0));
	}

	public void unregister() {
		send(Message.obtain(null, UpdateService.MSG_UNREGISTER_CLIENT));
	}

	private void send(Message msg) {
		if (service == null)
			return;
		try {
			service.send(msg);
		} catch (RemoteException e) {
			Logr.w("UB_Sync", "service gone: " + e);
			service = null;
		}
	}
}
