package com.quanetix.android.sync;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quanetix.android.utility.Logr;

/**
 * The state of one content download, shared by UpdateService and SQLiteUpdatingDB's thread: sends
 * the progress (UpdateService.MSG_SET_PROGRESS, arg1 percent, 100 when done) while the client's
 * screen is active, and a failure (MSG_FAIL) to the registered client.
 */
public class UpdateStatus {

	private Messenger client = null;
	private boolean activityIsActive = true;
	private boolean allThreadsDone = false;
	private boolean failed = false;
	private int progress = -1;

	public synchronized void setClient(Messenger client) {
		this.client = client;
	}

	public synchronized void removeClient() {
		client = null;
	}

	/** A screen that becomes active again gets the latest progress. */
	public synchronized void setActivityIsActive(boolean active) {
		activityIsActive = active;
		if (active && progress >= 0)
			send(UpdateService.MSG_SET_PROGRESS, progress);
	}

	public synchronized boolean getAllThreadsDone() {
		return allThreadsDone;
	}

	/** A download begins: nothing done, nothing failed. */
	synchronized void begin() {
		allThreadsDone = false;
		failed = false;
		progress = 0;
		send(UpdateService.MSG_SET_PROGRESS, 0);
	}

	synchronized void setProgress(int percent) {
		progress = percent;
		if (activityIsActive)
			send(UpdateService.MSG_SET_PROGRESS, percent);
	}

	synchronized void setFailed() {
		failed = true;
		send(UpdateService.MSG_FAIL, 0);
	}

	/** The download's threads are done; without a failure that is progress 100. */
	synchronized void setAllThreadsDone() {
		if (!failed)
			setProgress(100);
		allThreadsDone = true;
	}

	private void send(int what, int arg1) {
		if (client == null)
			return;
		try {
			client.send(Message.obtain(null, what, arg1, 0));
		} catch (RemoteException e) {
			Logr.w("UB_Sync", "client gone: " + e);
			client = null;
		}
	}
}
