package com.quanetix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ProgressBar;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.sync.UpdateServiceConnection;
import com.quanetix.android.sync.UpdateServiceConnection.BundleValues;
import com.quanetix.android.utility.PropsLoader;

/**
 * Downloads the content the stored customer key may have: binds UpdateService, shows the progress
 * it sends, and goes home when done. Without a key, or given an in-app action (extra
 * IN_APP_ACTION), it first shows CentralsSignIn in its initial dialog: the sign-in, or the store
 * page of that action. The home screen extends it for its members and runs neither of its own.
 */
public class SyncActivity extends UBActivity {

	/** The extra holding the InAppAction whose store page opens. */
	public static final String IN_APP_ACTION = "in_app_action";

	private UpdateServiceConnection connection = null;
	/** The dialog the screen opened with (sign-in or store, or no connection), if any. */
	private Dialog initialDialog = null;

	/** Stores a non-null ck as the customer key; returns the stored key ("" when none). */
	public static String loadCustomerKeyIfNeeded(Context context, String ck) {
		PropsLoader props = PropsLoader.getProperties(context);
		if (ck != null)
			props.setPreliminaryCustomerKey(context, ck);
		return props.getCustomerKey();
	}

	public void dismissInitialDialogIfShowing() {
		if (initialDialog != null && initialDialog.isShowing())
			initialDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this instanceof MainActivity)
			return;
		setContentView(R.layout.sync_activity_ll);
		final InAppAction action = getIntent().getParcelableExtra(IN_APP_ACTION);
		if (action == null && !loadCustomerKeyIfNeeded(this, null).isEmpty())
			startDownload();
		else
			Billing.init(this, false, new Handler(Looper.getMainLooper(), m -> { showSignIn(action); return true; }));
	}

	private void showSignIn(InAppAction action) {
		// only whether the store knows any purchase of this user matters here
		StringBuilder unused = new StringBuilder();
		Billing billing = Billing.getInstance();
		boolean hasPurchases = billing != null
				&& billing.getMostRecentPurchaseDataAndSignature(unused, unused, unused, unused, unused, unused, unused);
		final CentralsSignIn signIn = new CentralsSignIn(this, hasPurchases, action, postBillingHandler);
		initialDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {
			@Override
			@SuppressWarnings("deprecation")
			public void onBackPressed() {
				if (!signIn.goBack())
					SyncActivity.this.finish();
			}
		};
		initialDialog.setContentView(signIn);
		initialDialog.show();
	}

	/**
	 * A purchase was reported: with a customer key now that the purchase service answered active
	 * (is_key_active), its content downloads; else the reason shows.
	 */
	private final Handler postBillingHandler = new Handler(Looper.getMainLooper(), msg -> {
		PropsLoader props = PropsLoader.getProperties(this);
		if (msg.what == Billing.BILLING_RESPONSE_RESULT_OK && !props.getCustomerKey().isEmpty()
				&& Boolean.parseBoolean(props.getProperty(PropsLoader.Property.is_key_active, "false"))) {
			dismissInitialDialogIfShowing();
			openSyncActivity(this);
		} else {
			String reason = msg.obj instanceof String ? (String) msg.obj : "";
			showMessageDialog(this, reason.isEmpty() ? getString(R.string.purchase_not_confirmed_message) : reason, null, null);
		}
		return true;
	});

	private void startDownload() {
		if (getConnectionType(this) == -1) {
			initialDialog = getNoConnectionDialog(this, new Handler(Looper.getMainLooper(), m -> { finish(); return true; }), true);
			initialDialog.show();
			return;
		}
		PropsLoader props = PropsLoader.getProperties(this);
		// the service keeps downloading in the foreground when this screen closes
		props.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
		props.save(this);
		startService(new Intent(this, UpdateService.class));
		connection = bindUpdateService(new Bundle(), new Handler(Looper.getMainLooper(), this::onServiceMessage));
	}

	/**
	 * Binds UpdateService with a connection that gives it values plus the stored customer key, the
	 * creator id, the data directory and the base URL, and hands its messages to handler; returns
	 * the connection, for releaseUpdateService.
	 */
	protected UpdateServiceConnection bindUpdateService(Bundle values, Handler handler) {
		PropsLoader props = PropsLoader.getProperties(this);
		values.putString(BundleValues.CUSTOMER_KEY.name(), props.getCustomerKey());
		values.putString(BundleValues.CREATOR_ID.name(), PropsLoader.getCreatorId(this));
		values.putString(BundleValues.DATA_DIR.name(), getDataDir(this));
		values.putString(BundleValues.BASE_URL.name(), props.getBaseUrl(this));
		UpdateServiceConnection c = new UpdateServiceConnection(new Messenger(handler), values);
		bindService(new Intent(this, UpdateService.class), c, BIND_AUTO_CREATE);
		return c;
	}

	/** Unregisters from and unbinds a connection bindUpdateService returned; null: nothing to do. */
	protected void releaseUpdateService(UpdateServiceConnection c) {
		if (c != null) {
			c.unregister();
			unbindService(c);
		}
	}

	private boolean onServiceMessage(Message msg) {
		if (msg.what == UpdateService.MSG_SET_PROGRESS) {
			((ProgressBar) findViewById(R.id.sync_pb)).setProgress(msg.arg1);
			if (msg.arg1 >= 100)
				goHome(this);
		} else if (msg.what == UpdateService.MSG_FAIL) {
			showMessageDialog(this, getString(R.string.sync_failed_message), null,
					new Handler(Looper.getMainLooper(), m -> { goHome(this); return true; }));
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (connection != null)
			connection.setActivityIsActive(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (connection != null)
			connection.setActivityIsActive(false);
	}

	@Override
	protected void onDestroy() {
		releaseUpdateService(connection);
		super.onDestroy();
	}
}
