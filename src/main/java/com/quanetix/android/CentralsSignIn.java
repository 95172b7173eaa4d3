/*
 * A RelativeLayout that runs sign-in and purchase screens as stacked child web views. The
 * constructor either opens a catalog for one given in-app action or loads the onboarding page. The
 * onboarding web view reports results through overrideUrlHandler, which stores a customer key and
 * then reloads onboarding, opens the catalog or starts the sync activity. The restore dialog
 * reports through restoreHandler. goBack unwinds the stack using the shared fields awv, cwv and
 * cwvViewIndex.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.AuthWebView;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CatalogWebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CentralsSignIn extends RelativeLayout {
	private static final String TAG = "ub-CentralsSignIn";

	/**
	 * Passed to OnBoardingWebView as its request id; overrideUrlHandler compares msg.arg1 with
	 * HANDLER_FLAG_CREATE_ACCT to pick the account-creation failure text over the sign-in text.
	 */
	public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
	public static final int HANDLER_FLAG_CREATE_ACCT = 1;
	public static final int HANDLER_FLAG_SIGN_IN = 2;

	private SyncActivity activity = null;
	private AuthWebView awv = null;
	private CatalogWebView cwv = null;
	/**
	 * Child index where openCatalog added the catalog view, or -1 before that; goBack removes that
	 * child only when the index is above 0.
	 */
	private int cwvViewIndex = -1;

	private int numButtons = 0;
	private String baseUrl = null;
	private String bundle_id = null;
	private Handler postBillingHandler = null;
	private boolean hasPurchases;

	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public CentralsSignIn(Context c) {
		super(c);
	}

	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------
	public CentralsSignIn(SyncActivity a, boolean hasPurchases, InAppAction iaa, Handler postBillingHandler) {
		super(a);

		activity = a;
		this.postBillingHandler = postBillingHandler;
		PropsLoader p = PropsLoader.getProperties(a);
		this.baseUrl = p.getBaseUrl(a);
		bundle_id = activity.getApplicationContext().getPackageName();
		this.hasPurchases = hasPurchases;

		// A given action goes straight to openCatalog with result code 0, which always takes its
		// catalog branch, so no onboarding page is loaded.
		if (iaa != null) {
			ArrayList<InAppAction> al = new ArrayList<InAppAction>();
			al.add(iaa);
			openCatalog(0, al, null, false);
		} else {
			addOnboardingWebView("");
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------

	private void addOnboardingWebView(String pageQueryParam) {
		// Clears every child so the onboarding page is the only view, including when it is
		// reloaded with a destination page.
		removeAllViews();

		// The constructor passes "", so the URL has no page parameter; a destination like
		// "&page=x" is placed before "&pl=".
		String url = baseUrl + UBActivity.getMainServletName() + "/apponboard?" +
				"bid=" + bundle_id +
				"&pid=" + UBActivity.getPartnerId(this.activity) +
				"&dk=46" +
				pageQueryParam +
				"&pl=" + UBActivity.getPlatform(activity);

		Logr.i("ub-bil", "CentralsSignIn addOnboardingWebView, webview url: " + url);

		awv = new OnBoardingWebView(activity, url, hasPurchases, this.overrideUrlHandler, this.restoreHandler, HANDLER_FLAG_USE_JSON_MESSAGE);
		addView(awv.getView());
	}

	/**
	 * Removes the topmost child, which is taken to be the auth view, and clears awv so goBack no
	 * longer asks it to go back.
	 */
	private void dismissAuthWebView() {
		try {
			removeViewAt(getChildCount()-1);
		} catch (NullPointerException e) {}
		awv = null;
	}

	/**
	 * Create handler to deal with a url override from the webview. This allows us
	 * to capture parameters sent through the webview (like the ck) and modify the
	 * app as a result (store the ck).
	 */
	private Handler overrideUrlHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// obj carries the JSON reply, arg1 the request id and arg2 a SignInFlag ordinal; an
			// out-of-range ordinal becomes none.
			String json = (String) msg.obj;
			int requestId = msg.arg1;
			SignInFlag flag = getSignInFlagFromOrdinal(msg.arg2);
			Logr.i("ub-bil", "CentralsSignIn overrideUrlHandler, sif: " + flag.toString() + ", json: "
					+ ((json != null && json.length() > 0) ? json.length() + " chars" : "empty or null json"));
			if (flag == SignInFlag.complete) {
				// Passing null loads the already stored key rather than setting a new one.
				SyncActivity.loadCustomerKeyIfNeeded(activity, null);
				activity.dismissInitialDialogIfShowing();
				dismissAuthWebView();
				UBActivity.openSyncActivity(activity);
			} else if (flag == SignInFlag.open_catalog) {

				// Reuses the actions the web view already fetched; awv must still be set here.
				int resultCode = awv.getInAppActionsResultCode();
				ArrayList<InAppAction> iaas = awv.getInAppActions();

				openCatalog(resultCode, iaas, null, false);

			} else if (json != null && json.length() > 0) {
				try {

					JSONObject jo = new JSONObject(json);
					int status = jo.optInt("status");

					// Any status other than 1, including a missing one (optInt gives 0), fails
					// before anything is stored.
					if (status != 1) {
						if (requestId == HANDLER_FLAG_CREATE_ACCT) {
							UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_create_acct_failure_message), null, null);
						} else {
							String message = jo.optString("message");
							if (message != null && message.length() > 0) {
								UBActivity.showMessageDialog(activity, message, null, null);
							} else {
								UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_sign_in_failure_message), null, null);
							}
						}

						return false;
					}

					String customer_key = jo.optString("customer_key");
					// optString returns "" for a missing field, so an absent key also shows the
					// invalid key dialog.
					if (customer_key == null || customer_key.length() == 0) {
						UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_invalid_key_message), null, null);
						return false;
					}

					String accountingCode = jo.optString("accounting_code");
					if (accountingCode != null && !accountingCode.isEmpty()) {
						Logr.i("ub-bil", "CentralsSignIn overrideUrlHandler, accountingCode: " + accountingCode);
					}

					SyncActivity.loadCustomerKeyIfNeeded(activity, customer_key);

					PropsLoader props = PropsLoader.getProperties(activity);
					// Stored as the ordinal string; getSignInFlagFromOrdinal turns it back into a
					// flag.
					props.setProperty(PropsLoader.Property.sign_in_flag, "" + flag.ordinal());
					props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
					props.save(activity);

					if (flag == SignInFlag.load_play_store_with_key) {
						// Actions are read before dismissAuthWebView clears awv, and restore=true
						// makes openCatalog fetch them again through Billing with the new key.
						int resultCode = awv.getInAppActionsResultCode();
						ArrayList<InAppAction> iaas = awv.getInAppActions();

						dismissAuthWebView();
						openCatalog(resultCode, iaas, customer_key, true);

					} else {

						dismissAuthWebView();

						// A destination reloads onboarding on that page; with none, sign-in ends
						// in the sync activity.
						String destination = jo.optString("destination", "");
						if (destination != null && destination.length() > 0) {
							addOnboardingWebView("&page=" + destination);
						} else {   // open the sync activity
							activity.dismissInitialDialogIfShowing();
							UBActivity.openSyncActivity(activity);
						}
					}


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return false;
		}
	});


	/**
	 * Used as the option handler of the restore dialog in openCatalog and given to
	 * OnBoardingWebView; it opens sync only when hasPurchases is true and a stored key is
	 * non-empty.
	 */
	private Handler restoreHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (activity != null) {
				Logr.i("ub-bil", "CentralsSignIn restore handler");
				String customerKey = SyncActivity.loadCustomerKeyIfNeeded(activity, null);
				if (hasPurchases) {
					if (customerKey != null && !customerKey.isEmpty()) {
						Logr.i("ub-bil", " starting sync");
						activity.dismissInitialDialogIfShowing();
						UBActivity.openSyncActivity(activity);
					} else {
						Logr.i("ub-bil", " no ck found");
						Toast.makeText(activity, "Purchase info could not be found", Toast.LENGTH_SHORT).show();
					}
				} else {
					Logr.i("ub-bil", " no purchases found");
					Toast.makeText(activity, "No purchases found", Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
	});

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order is catalog view first, then the auth web view's history, then a second child; true
	 * means the back press was handled.
	 */
	public boolean goBack() {
		if (this.cwv != null) {
			if (!this.cwv.canGoBack()) {
				// Index 0 means the catalog was the only child, as on the constructor path, so
				// leaving it ends the activity.
				if (cwvViewIndex > 0) {
					removeViewAt(cwvViewIndex);
					this.cwv = null;
				} else {
					activity.finish();
				}
				return true;
			} else {
				cwv.goBack();
				return true;
			}
		}

		if (awv != null) {
			if (awv.goBackInWebView()) {
				return true;
			}
		}

		// dismiss auth webview if not back at onboarding screen
		if (getChildCount() == 2) {
			// With two children, index 1 is the view stacked on the first one.
			try { removeViewAt(1);	} catch (NullPointerException e) {}
			return true;
		}

		return false;
	}

	public static OnBoardingWebView.SignInFlag getSignInFlagFromOrdinal(int ordinal) {
		SignInFlag flagToReturn = SignInFlag.none;
		// For example, -1 or any value not below values().length gives none.
		if (ordinal >= 0 && ordinal < SignInFlag.values().length) {
			flagToReturn = SignInFlag.values()[ordinal];
		}
		return flagToReturn;
	}

	/**
	 * Handles the resultCode from fetching the available InAppActions. Will display error
	 * messages or open the catalog when applicable.
	 * @param resultCode Get this by calling awv.getInAppActionsResultCode
	 * @param iaas Get this by calling awv.getInAppActions
	 * @param custKey The customer key, if one has just been acquired
	 * @param restore If true, this will call Billing.init and Billing.getInAppActions before opening the catalog
	 */
	private void openCatalog(int resultCode, ArrayList<InAppAction> iaas, final String custKey, boolean restore) {
		// Example: with hasPurchases false, result 1 or 2 shows a dialog and stops, and result 3
		// goes on to the catalog. With hasPurchases true, any result other than 0 shows the
		// restore dialog instead.
		if (resultCode == 0 || !this.hasPurchases) {
			// 1: fetching the actions failed on the Unbound side
			if (resultCode == 1) {
				UBActivity.showMessageDialog(this.activity, activity.getString(R.string.no_actions_message_unbound), null, null);
				return;
			}

			// 2: fetching the actions failed on the Google Play side
			if (resultCode == 2) {
				UBActivity.showMessageDialog(this.activity, activity.getString(R.string.no_actions_message_google), null, null);
				return;
			}

			if (restore) {
				// reinitialize billing and refetch the in-app actions
				Billing.init(activity, false, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						Billing b = Billing.getInstance();
						// If no Billing instance exists, nothing opens.
						if (b != null) {
							b.getInAppActions(activity, new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message message) {
									Bundle data = message.getData();
									ArrayList<InAppAction> iaas = data.getParcelableArrayList("ACTION_LIST");
									openCatalog(0, iaas, custKey, false);
									return false;
								}
							}));
						}
						return false;
					}
				}));
			} else {
				if (iaas != null && iaas.size() > 0) {
					// Only the first purchase or catalog action gets a view; other actions are
					// only logged.
					for (InAppAction iaa : iaas) {
						Log.i("Ub_SignInWV", " OnBoardingWebView client iaa: " + iaa.toString());
						if (iaa.getType() == InAppAction.InAppActionType.purchase || iaa.getType() == InAppAction.InAppActionType.catalog) {
							// The view's close handler runs goBack, which steps back in its
							// history or removes it.
							cwv = new CatalogWebView(activity, iaa, postBillingHandler, new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message message) {
									goBack();
									return false;
								}
							}));
							// Read before addView, so it equals the index the new view receives.
							cwvViewIndex = this.getChildCount();
							addView(cwv.getView());
							break;
						}
					}
				} else {
					Toast.makeText(activity, "There's nothing for you to purchase or subscribe to.", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (activity != null) {
				UBActivity.showMessageDialogCancelAndOption(activity, activity.getString(R.string.buy_but_purchased_option), activity.getString(R.string.restore), null, restoreHandler, null);
			}
		}
	}
}
