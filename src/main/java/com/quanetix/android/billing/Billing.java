/*
 * Wraps the Play Billing client in a process-wide singleton that loads the customer's purchases
 * and subscription history when it connects, prices the store's in-app actions, launches purchase
 * flows and reports purchases to the back-end purchase service. init builds the instance, and its
 * constructor connects and then runs three chained async queries before signalling the caller.
 * getInAppActions fetches the store's action JSON over HTTP, asks Play for details of the product
 * ids it names, and turns both into InAppAction objects posted back in a Bundle. launchGooglePlay
 * keeps the caller's activity and handlers in static fields, and the resulting purchase reaches
 * processPurchases through onPurchasesUpdated, which posts it to the purchase service and
 * acknowledges it only after a success reply. queryPurchasedItems sends the cached purchases and
 * history to the same service instead.
 */
package com.quanetix.android.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the purchase listener through setListener in the constructor and as the consume
 * listener through consumeAsync, so Play's callbacks for both arrive on this object.
 */
public class Billing implements PurchasesUpdatedListener, ConsumeResponseListener{

	/**
	 * Appended after the main servlet name to form the purchase-service URL in
	 * callPurchaseService.
	 */
	private static final String PURCHASE_SERVICE_API_NAME = "google_in_app_purchase_service";
    public static final String TAG = "ub-bil";

    /**
     * These carry the same numbers as BillingClient.BillingResponseCode, so they are compared
     * directly with Play's results and also serve as what or arg1 values in the messages sent to
     * callers' handlers.
     */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Holds order ids whose purchase-service call is in flight. It is static, so every instance
     * shares it. The constructor clears it, and so does each completion in processPurchases'
     * handler, which removes every entry rather than just the finished one.
     */
    private static ArrayList<String> currentlyProcessingOrderIds =
    							new ArrayList<String>();

    /**
     * Set in the constructor to whether UBActivity.getSubData() returns data. When true,
     * launchGooglePlay sends subscription purchases to sihPurchase instead of the Play billing
     * flow.
     */
    private static boolean sih = false;
    /**
     * Maps each product id to its inv_type. getAndroidTypes rebuilds it on every product query,
     * and getGoogleTypeFromCache reads it.
     */
    public static HashMap<String,String> productTypeMapCache = new HashMap<String,String>();

    /**
     * These three are written by launchGooglePlay and read later by processPurchases, once Play
     * reports the purchase. syncActivity is reset to null after each purchase-service call, so an
     * activity from an earlier purchase is not reused.
     */
    private static SyncActivity syncActivity = null;
    private static Handler postBillingHandler = null;
    private static Handler cancelHandler = null;

    /**
     * Set by init. Because it is public and static, a forced init or resetInstance replaces it for
     * every caller.
     */
    public static Billing instance = null;
    
    /**
     * Overwritten in callPurchaseService whenever the service reply carries a non-empty
     * customer_key.
     */
    public static String ckBackup = null; // customer key returned by the purchase service

    private BillingClient billingClient;

    /**
     * These lists are replaced by the async queries run after setup and are never refreshed
     * afterwards. The earliest and most-recent lookups therefore reflect the state at connection
     * time until init builds a new instance.
     */
    private List<Purchase> customerINAPPPurchases = new ArrayList<Purchase>();
    private List<Purchase> customerSUBSPurchases = new ArrayList<Purchase>();
    private List<PurchaseHistoryRecord> customerExpiredSubs = new ArrayList<PurchaseHistoryRecord>();

    /**
     * Stays at -100 until onBillingSetupFinished runs. Any value other than 0 makes
     * queryPurchasedItems report an error with what = 2.
     */
    private int billingSetupResponseCode = -100;
    private boolean connectionStarted = false;
    
    // the productId and the ProductDetail object
    private HashMap<String,ProductDetails> iapsProductDetails = new HashMap<String,ProductDetails>();
    /**
     * Filled by the product-details queries that getInAppActions starts. launchGooglePlay looks up
     * the product to buy in one of these two maps, chosen by the action's Google type, so a
     * purchase can only start after the store list has been loaded.
     */
    private HashMap<String,ProductDetails> subsProductDetails = new HashMap<String,ProductDetails>();

    /**
     * Creates the client, connects it, and on a successful setup loads purchases and history
     * before signalling postQueryHandler.
     */
    private Billing( Context applicationContext, final Handler postQueryHandler  ) {
        // Decided once for this instance, so later changes to the sub data take effect only with a
        // new instance.
        sih = UBActivity.getSubData() != null;

        // Play Billing requires enablePendingPurchases before build. setListener(this) routes
        // every purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder( applicationContext )
                .enablePendingPurchases()
                .setListener( this )
                .build();

        Logr.i(TAG, "Billing clearing currentlyProcessingOrderIds");
        // Order ids left over from an earlier instance are dropped, so a purchase that stayed in
        // the list can be processed again.
        currentlyProcessingOrderIds.clear();

        // The result arrives asynchronously. postQueryHandler gets an empty message with what 0
        // whether setup succeeds or fails, so the caller must read getBillingResponseResult to
        // tell the two apart.
        this.billingClient.startConnection( new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished( BillingResult billingResult ) {

                // Recorded before branching, so getBillingResponseResult and queryPurchasedItems
                // see the setup outcome even when the purchase queries never run.
                billingSetupResponseCode = billingResult.getResponseCode();

                if ( billingSetupResponseCode == BillingClient.BillingResponseCode.OK ) {

                    // On success the handler is signalled only at the end of the three chained
                    // queries, so the purchase lists are filled by the time it runs.
                    queryPurchasesAndHistoryFromPlayAsync( postQueryHandler );

                } else {

                    Logr.e( TAG, "onBillingSetupFinished(), billingResult.getResponseCode() is: " + billingSetupResponseCode );
                    if ( postQueryHandler != null )
                        postQueryHandler.sendEmptyMessage( 0 );
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logr.i( TAG, "onBillingServiceDisconnected()" );
            }
        });
    }

    /**
     * Builds a new instance when none exists or reset is true. Otherwise it signals
     * postInitCallback at once with what 0. For a new instance that callback comes only after
     * setup and the purchase queries finish.
     */
    public static void init( Context applicationContext, boolean reset, Handler postInitCallback ) {

        if ( instance == null || reset ) {

            Logr.i( TAG, "Billing init(), app version: " + UBActivity.getBuildString( applicationContext ) );
            Logr.i( TAG, "Billing init(), instance: " + ( instance == null ? "is null" : "not null" ) + ", forceNewInstance: " + reset );

            instance = new Billing( applicationContext, postInitCallback );

        } else {

            Logr.i( TAG, "Billing init(), instance already set, postInitCallback: " + ( postInitCallback == null ? "is null" : "not null" ) );

            if ( postInitCallback != null )
                postInitCallback.sendEmptyMessage( 0 );
        }
    }

    /**
     * Returns null until init has run, and again after resetInstance.
     */
    public static Billing getInstance() {
        return instance;
    }

    /**
     * The next init call will then build a fresh instance and start a new connection.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Runs three queries in sequence, each started from the previous one's callback: active INAPP
     * purchases, active SUBS purchases, then SUBS purchase history. Nesting them guarantees all
     * three fields are set before postQueryHandler is signalled.
     */
    private void queryPurchasesAndHistoryFromPlayAsync( final Handler postQueryHandler ) {

        QueryPurchasesParams.Builder queryBuilder = QueryPurchasesParams.newBuilder();
        queryBuilder.setProductType( BillingClient.ProductType.INAPP );

        billingClient.queryPurchasesAsync( queryBuilder.build(), new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> purchases ) {

                // The list is stored as Play returns it and replaces whatever the field held
                // before.
                customerINAPPPurchases = purchases;
                Logr.i( TAG, "onBillingSetupFinished(), customerINAPPPurchases size: " + customerINAPPPurchases.size() );

                JSONObject json;
                for ( Purchase purchase : customerINAPPPurchases ) {

                    try {
                        // Each purchase's JSON is parsed only to pretty-print it into the log. A
                        // parse failure only prints the stack trace and skips that log entry.
                        json = new JSONObject( purchase.getOriginalJson() );
                        Logr.i( TAG, " purchase json: " + json.toString( 2 ) );
                        Logr.i(TAG, " signature: " + purchase.getSignature());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                QueryPurchasesParams.Builder queryBuilder = QueryPurchasesParams.newBuilder();
                queryBuilder.setProductType( BillingClient.ProductType.SUBS );

                // Started only after the INAPP result is stored, which keeps the three queries
                // strictly ordered.
                billingClient.queryPurchasesAsync( queryBuilder.build(), new PurchasesResponseListener() {

                    @Override
                    public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> purchases ) {

                        customerSUBSPurchases = purchases;
                        Logr.i( TAG, "onBillingSetupFinished(), customerSUBSPurchases size: " + customerSUBSPurchases.size() );

                        JSONObject json;
                        for ( Purchase purchase : customerSUBSPurchases ) {

                            try {
                                json = new JSONObject( purchase.getOriginalJson() );
                                Logr.i( TAG, " purchase json: " + json.toString( 2 ) );
                                Logr.i(TAG, " signature: " + purchase.getSignature());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        QueryPurchaseHistoryParams.Builder queryBuilder = QueryPurchaseHistoryParams.newBuilder();
                        queryBuilder.setProductType( BillingClient.ProductType.SUBS );

                        // History covers every subscription purchase Play has on record for the
                        // account, and getFirst/LastPurchaseHistoryRecord read the resulting list.
                        billingClient.queryPurchaseHistoryAsync(queryBuilder.build(),
                                new PurchaseHistoryResponseListener() {
                                    public void onPurchaseHistoryResponse(
                                            BillingResult billingResult,
                                            List<PurchaseHistoryRecord> purchaseHistoryRecordList) {

                                            // When Play returns null, the previous history list,
                                            // which starts empty, is kept.
                                            if ( purchaseHistoryRecordList != null ) {

                                                customerExpiredSubs = purchaseHistoryRecordList;
                                                Logr.i( TAG, "onBillingSetupFinished(), history list size: "
                                                        + purchaseHistoryRecordList.size() );

                                                JSONObject json;
                                                for ( PurchaseHistoryRecord record : purchaseHistoryRecordList ) {

                                                    try {
                                                        json = new JSONObject(record.getOriginalJson());
                                                        Logr.i( TAG, " - " + json.toString( 2 ) + ", signature: " + record.getSignature() );

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            // Sent after the last query whatever its result code,
                                            // so the caller is always signalled once the chain
                                            // completes.
                                            if ( postQueryHandler != null )
                                                postQueryHandler.sendEmptyMessage( 0 );
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Returns true only after ending the connection. It checks the singleton's connectionStarted
     * flag rather than this object's, and logs a warning and returns false when there is no
     * instance or the flag is unset.
     */
    public boolean endConnection() {

        if ( Billing.getInstance() != null )
        	if ( Billing.getInstance().connectionStarted ) {
        		billingClient.endConnection();
                Logr.i( TAG, "Billing connection ended" );
                return true;
        	} else
                Logr.w( TAG, "connection ending but Billing client hasn't been started" );
        else
            Logr.w( TAG, "connection ending but Billing instance hasn't been set");

        return false;
    }

    public List<Purchase> getCustomerInAppPurchases() {
        return customerINAPPPurchases;
    }

    /**
     * Play calls this for every purchase-flow result, including the user cancelling. Handling is
     * delegated to processPurchases.
     */
    @Override
    public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases ) {
        Logr.i( TAG, "onPurchasesUpdated(), billingResult.getResponseCode(): " + billingResult.getResponseCode() );
        processPurchases( billingResult, purchases );
    }

    /**
     * Receives the result of consumeAsync started in consumePurchasedItem. The result is only
     * logged, and no caller is notified.
     */
    @Override
    public void onConsumeResponse( BillingResult billingResult, String purchaseToken ) {
        Logr.i( TAG, "onConsumeResponse(), billingResult: " + billingResult + ", purchaseToken: " + purchaseToken );
    }


    /**
     * Sends a finished purchase to the purchase service. When the reply arrives, it acknowledges
     * the purchase with Play if needed and forwards the reply to postBillingHandler. Duplicate
     * callbacks for an order already in flight are ignored.
     */
    private void processPurchases( BillingResult billingResult, List<Purchase> purchases ) {

        // Only an OK result with a non-empty list goes on. USER_CANCELED notifies cancelHandler,
        // and any other code, for example ITEM_ALREADY_OWNED (7), is dropped without a callback.
        if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
             purchases != null && purchases.size() > 0 ) {

            Logr.i( TAG, "processPurchases(), purchases size: " + purchases.size() );

            // Only the last purchase in the list is handled. With three purchases, index 2 is
            // processed and the other two are ignored in this call.
            final Purchase purchase = purchases.get( purchases.size() - 1 );

            // Pending and other non-PURCHASED states are only logged. No service call is made and
            // no handler is notified.
            if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {

                try {
                    // track the order ids being processed so the same order
                    //  isn't processed concurrently
                    String orderId = purchase.getOrderId();
                    Logr.i( TAG, "currentlyProcessingOrderIds size: " + currentlyProcessingOrderIds.size() );
                    for ( String oid : currentlyProcessingOrderIds ) {
                        Logr.i( TAG, " - " + oid );
                    }

                    // Returning here means a second callback for the same order produces no
                    // message. The reply to the first callback is the one forwarded to
                    // postBillingHandler.
                    if ( currentlyProcessingOrderIds.contains( orderId ) ) {
                        Logr.w( TAG, "processPurchases(), already processing: " + orderId );
                        return;
                    } else {
                        Logr.i( TAG, "processPurchases(), adding to currentlyProcessingPurchases: " + orderId );
                        currentlyProcessingOrderIds.add( orderId );
                    }

                } catch (Exception e) {
                    // A failure while reading or tracking the order id is only logged, so
                    // processing continues without the duplicate guard.
                    Logr.w( TAG, "processPurchases(), exception: " + e.toString() );
                }

                final String purchaseJSONStr = purchase.getOriginalJson(); // json
                JSONObject json;

                // Parsing is only for the log. A malformed string still goes on to the purchase
                // service unchanged.
                try {
                    json = new JSONObject( purchaseJSONStr );
                    Logr.i( TAG, "processPurchases(), purchaseJSON: " + json.toString( 2 ) );
                    Logr.i( TAG, " signature: " + purchase.getSignature() );

                } catch (JSONException e) {
                    Logr.e( TAG, "processPurchases(), json error, purchaseJSONStr: " + purchaseJSONStr );
                }

                // Runs when callPurchaseService posts its result. what 0 means the service
                // accepted the purchase. Any other value is an error whose text is in obj: 3 for
                // an empty reply, or 4 when a trial-expired message exists.
                final Handler postCallPurchaseServiceHandler = new Handler(
                        new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message inMessage ) {

                                // A new Message is built because Android recycles the incoming one
                                // after handleMessage returns and refuses to send a message that
                                // is still in use.
                                Message msg = new Message();
                                msg.arg1 = inMessage.arg1;
                                msg.arg2 = inMessage.arg2;
                                msg.what = inMessage.what;
                                msg.obj = inMessage.obj;

                                // Reads the acknowledged flag from the purchase as Play reported
                                // it. It is not re-queried, so it reflects the state at purchase
                                // time.
                                boolean acknowledged = purchase.isAcknowledged();

                                Logr.i( TAG, "postCallPurchaseServiceHandler(), acknowledged: "
                                        + acknowledged + ", msg.what: " + msg.what );

                                // The purchase is acknowledged only when the service succeeded and
                                // Play has not already recorded an acknowledgement. After a
                                // service error, the purchase stays unacknowledged with Play.
                                if ( ! acknowledged && msg.what == 0 /* success */) {

                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken( purchase.getPurchaseToken() )
                                                    .build();

                                    // Acknowledgement is async, so the caller is notified from its
                                    // callback. postBillingHandler therefore runs only after Play
                                    // has answered, whatever that answer's code.
                                    billingClient.acknowledgePurchase(
                                            acknowledgePurchaseParams,
                                            new AcknowledgePurchaseResponseListener() {

                                                public void onAcknowledgePurchaseResponse( BillingResult billingResult ) {

                                                    Logr.i( TAG, "postCallPurchaseServiceHandler(), onAcknowledgePurchaseResponse, postBillingHandler: "
                                                            + ( postBillingHandler == null ? "is null" : "is not null" )
                                                            + ", billing result: "
                                                            + ( billingResult == null ? "is null" : "(" + billingResult.getDebugMessage() + ")"));

                                                    // the acknowledgement process is complete -> no longer necessary for this purchase
                                                    //  to be in this list
                                                    currentlyProcessingOrderIds.clear();

                                                    // Forwards the service result, not the
                                                    // acknowledgement result, so the caller sees what 0
                                                    // even if the acknowledgement itself failed.
                                                    if ( postBillingHandler != null ) {
                                                        postBillingHandler.sendMessage( msg );
                                                    }
                                                }
                                            });
                                
                                } else {

	                                // Errors arrive with the message text, possibly empty, in obj.
	                                if ( msg.what != 0 /* error */) {
	                                	String errStr = (String) msg.obj;
	                            		Logr.e( TAG, "postCallPurchaseServiceHandler(), error: "
	                                			+ (errStr == null ? "is null" : errStr));
	                                }

                                    Logr.i( TAG, "postCallPurchaseServiceHandler(), isAcknowledged: "
                                            + acknowledged + ( postBillingHandler == null ? "is null" : "is not null") );

                                    // the acknowledgement process is complete -> no longer necessary for this purchase
                                    //  to be in this list
                                    currentlyProcessingOrderIds.clear();

                                    // Reached when the purchase was already acknowledged or the
                                    // service reported an error. In both cases the caller gets the
                                    // service result straight away.
                                    if ( postBillingHandler != null ) {
                                        postBillingHandler.sendMessage( msg );
                                    }
                                }

                                return false;
                            }

                        });


                // syncActivity comes from the last launchGooglePlay call. If it is null,
                // callPurchaseServiceAfterPurchaseMade returns false, the handler above never
                // runs, and the order id stays in currentlyProcessingOrderIds until another
                // completion or a new instance clears it.
                if ( purchaseJSONStr != null ) {
                    // call the back-end
                    callPurchaseServiceAfterPurchaseMade(
                    		syncActivity,
                            billingResult.getResponseCode(),
                            purchaseJSONStr, purchase.getSignature(),
							postCallPurchaseServiceHandler);
                    
                    // Cleared right after the call, so a later purchase that does not pass through
                    // launchGooglePlay finds no activity.
                    syncActivity = null; // set it back to null so we know it's been set with the next purchase
                }

            } else {

                Logr.i( TAG, "onPurchasesUpdated(), purchase state is not PURCHASED, getPurchaseState: "
                        + purchase.getPurchaseState() );
            }	

        } else if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ) {

            // Signalled with what 0 and no details; the postBillingHandler path is not used for
            // cancellations.
            if ( cancelHandler != null )
                cancelHandler.sendEmptyMessage( 0 );
        }
    }

    /**
     * Splits the product ids named in the store JSON into INAPP and SUBS lists. It then queries
     * Play for INAPP details, then SUBS details, and finally posts the original json string to pth
     * with both detail maps filled. A JSONException from a missing field propagates to the caller.
     */
    private void queryProductsFromGoogle(Context context,
    		JSONArray jsonArray, final String json, final Handler pth) throws JSONException {

    	try {
			int arrayLen = jsonArray.length();
            final ArrayList<String> inappProdStringList = new ArrayList<String>();
            final ArrayList<String> subsProdStrList = new ArrayList<String>();
	    	JSONObject jo;
	    	String prodTypeStr, prodIDStr;
            String creatorId = PropsLoader.getCreatorId(context);
            // Called to refresh productTypeMapCache as a side effect. Its returned map is not used
            // here.
            getAndroidTypes(jsonArray, creatorId);

            for ( int index = 0; index  < arrayLen ; index++ ) {
	            jo = jsonArray.getJSONObject(index);
				prodTypeStr = jo.getString( "type" );
				// A catalog entry holds its own list of products, each classified separately. Any
				// other entry is a single product described by its own fields.
				if (prodTypeStr.equals( "catalog" )) {
	                JSONArray prodArr = getAndroidProductArrayFromJSON(jo);
 					if (prodArr != null) {
	                    int paLen = prodArr.length();
	                    for (int g = 0; g < paLen; g++) {

	                        jo = prodArr.getJSONObject(g);
                            prodIDStr = getProdIDFromJSON(jo);

                            // Entries with neither "id" nor "product_id", or with an empty id, are
                            // skipped and never queried.
                            if (prodIDStr == null || prodIDStr.isEmpty())
	                            continue;

                            // getString throws when inv_type is absent, which ends the whole scan
                            // with a JSONException.
                            String googleST = jo.getString("inv_type");
	                        // In catalog entries, "subs", INAPPSUB and INAPPADDON count as
	                        // subscriptions, compared case-insensitively. Every other inv_type is
	                        // queried as a one-time INAPP product.
	                        if (googleST.equalsIgnoreCase("subs") ||
                                    googleST.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
                                    googleST.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name())) {
	                            subsProdStrList.add( prodIDStr );
                            } else {
	                            inappProdStringList.add( prodIDStr );
                            }
	                    }
 					} else
                        Logr.e( TAG, "in_app_action json object has neither 'android-product-list' nor 'products'" );

				} else {
                    // Non-catalog entries use optString. A missing product_id therefore adds "" to
                    // the INAPP list, and a missing inv_type counts as INAPP.
                    jo = jsonArray.getJSONObject( index );
                    String invTypeStr = jo.optString( "inv_type" );
					String prodIDStr2 = jo.optString("product_id" );
					// Unlike catalog entries, INAPPBUNDLERENEWAL counts as a subscription here,
					// and the literal "subs" does not.
					if (invTypeStr.equalsIgnoreCase( InAppAction.InAppInventoryType.INAPPADDON.name() ) ||
						invTypeStr.equalsIgnoreCase( InAppAction.InAppInventoryType.INAPPSUB.name() ) ||
						invTypeStr.equalsIgnoreCase( InAppAction.InAppInventoryType.INAPPBUNDLERENEWAL.name() ))
						subsProdStrList.add( prodIDStr2 );
					else
						inappProdStringList.add( prodIDStr2 );
				}
			}
			
			// Both lists are logged before any query, so the log shows which ids Play was asked
			// about even if a query fails.
			Logr.i(TAG, "queryProductsFromGoogle(), subsProdStrList: " + subsProdStrList.size());
			for (String one : subsProdStrList )
				Logr.i(TAG, " " + one);
			
			Logr.i(TAG, "queryProductsFromGoogle(), inappProdStringList: " + inappProdStringList.size());
			for (String one : inappProdStringList )
				Logr.i(TAG, " " + one);
				
			// Last link of the chain. It runs after the SUBS query and hands the original json
			// string to pth, which builds the actions.
			Handler doneQueryingHandler = new Handler(new Handler.Callback(){
				@Override
				public boolean handleMessage(Message arg0) {
					/*
					 * both product queries are done - pass the json on to
					 * the final callback which populates the InAppAction objects
					 */
				    Message message = new Message();
				    message.obj = json;
				    pth.sendMessage(message);

					return false;
				}});
			
			// Middle link. It runs after the INAPP query and starts the SUBS query, so the two
			// queries never overlap.
			Handler h2 = new Handler(new Handler.Callback(){
				@Override
				public boolean handleMessage(Message arg0) {
					/*
					 * in-app query is done, now query the sub prices
					 */

				    queryProductsFromGoogle(subsProdStrList, BillingClient.ProductType.SUBS, subsProductDetails, json, doneQueryingHandler);
					return false;
				}});

	        // With no ids at all, Play is not contacted and pth gets the json at once. The detail
	        // maps keep whatever earlier queries left in them.
	        if ( inappProdStringList.size() == 0 && subsProdStrList.size() == 0 ) {
				Message message = new Message();
				message.obj = json;
				pth.sendMessage(message);
				
			} else
	        	queryProductsFromGoogle (inappProdStringList, BillingClient.ProductType.INAPP, iapsProductDetails, json, h2);

    	} catch (NullPointerException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Prefers "products" over "android-product-list". Returns null when neither key exists, and
     * the caller then logs an error and skips the entry.
     */
    private JSONArray getAndroidProductArrayFromJSON( JSONObject jo ) {

        try {
            if (jo.has( "products" ))
                return jo.getJSONArray("products");
            else if (jo.has( "android-product-list" ))
                return jo.getJSONArray("android-product-list");
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers "id" over "product_id". Returns null when neither key exists, and the caller then
     * skips that product.
     */
    private String getProdIDFromJSON( JSONObject jo ) {

        try {
            if (jo.has( "id" ))
                return jo.getString("id");
            else if (jo.has( "product_id" ))
                return jo.getString("product_id");
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries Play for details of one product type and stores them in prodMap, keyed by product
     * id. The json string is forwarded to pth unchanged in every outcome, so the chain in the
     * other overload always continues.
     */
    private void queryProductsFromGoogle( ArrayList<String> productStringList, String productType,
    		final HashMap<String,ProductDetails> prodMap, final String json, final Handler pth ) {

        QueryProductDetailsParams queryProductDetailsParams;

        Logr.i(TAG, "queryProductsFromGoogle()");
        Logr.i(TAG, " productStringList size: " + productStringList.size() );
        Logr.i(TAG, " productType: " + productType );

        // An empty list skips Play entirely, and prodMap is left untouched rather than cleared.
        if ( productStringList.size() == 0 ) {

            Message message = new Message();
            message.obj = json;
            pth.sendMessage( message );
            return;
        }

        // All ids go into one request and all use the same productType, so callers must not mix
        // INAPP and SUBS ids in one list.
        ImmutableList.Builder<QueryProductDetailsParams.Product> builder = ImmutableList.builder();
        for (String productId : productStringList) {

            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build();

            builder.add( product );
        }

        queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList( builder.build() ).build();

        billingClient.queryProductDetailsAsync( queryProductDetailsParams, new ProductDetailsResponseListener() {

            public void onProductDetailsResponse( BillingResult billingResult, List<ProductDetails> productDetailsList  ) {

                // The map is cleared before the result is checked. A failed query therefore leaves
                // it empty, and getInAppActions then finds no prices for that type.
                prodMap.clear();

                if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {

                    Logr.i( TAG, "queryProductsFromGoogle(), productDetailsList: "
                            + ( productDetailsList == null ? "is null" : productDetailsList.size() ) );

                    if ( productDetailsList != null && productDetailsList.size() > 0 ) {

                        for ( ProductDetails pd : productDetailsList ) {

                            String prodId = pd.getProductId();
                            // Ids that Play does not return, such as unknown or inactive products,
                            // get no entry. They later show up as a null price in getInAppActions.
                            prodMap.put( prodId, pd );

                            // Pulls the text between "jsonString='{" and "}'" out of
                            // ProductDetails.toString() purely for logging. It depends on that
                            // toString format.
                            String pdStr = "{" + PalmHelper.getStringBetween( pd.toString(), "jsonString='{", "}'" ) + "}";

                            if ( pdStr != null && ! pdStr.isEmpty() ) {
                                try {
                                    Logr.i( TAG, " pdStr detail: " + new JSONObject( pdStr ).toString( 2 ) );

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else
                                Logr.e( TAG, " pdStr detail: " + pd.toString() );
                        }
                    }

                } else {
                    Logr.e( TAG, "queryProductsFromGoogle(), error: " + billingResult.getDebugMessage() );
                }

                // Sent even after an error result, so the callers' handler chain proceeds with
                // whatever details were stored.
                Message message = new Message();
                message.obj = json;
                pth.sendMessage( message );

            }});
    }

    /**
     * Same as the full overload with no extra URL parameters and no exclusions.
     */
    public void getInAppActions( final Context context, final Handler postThreadHandler ) {
    	getInAppActions(context, postThreadHandler, null, null);
    }
    
    /**
     * Fetches the store's action list from the back-end, prices it with Play product details, and
     * posts the result to postThreadHandler. That message carries arg1 = 0 for success, 1 when no
     * JSON came back, or 2 for a parse or pricing failure, plus an "ACTION_LIST" parcelable list
     * in its data.
     */
    public void getInAppActions( final Context context, final Handler postThreadHandler,
    							String extraParams, ArrayList<String> productExclusions) {

        String customerKey;
        PropsLoader properties = PropsLoader.getProperties( context );
        customerKey = properties.getCustomerKey();
        final boolean isSandbox = UBActivity.isSandbox();
        
        // Final step. It receives the json string once the Play queries are done and turns it into
        // InAppAction objects.
        final Handler pth = new Handler(new Handler.Callback(){
        	
        	public boolean handleMessage(Message msg) {

                String json = (String) msg.obj;
                final ArrayList<InAppAction> actions = new ArrayList<InAppAction>();
                InAppAction inapp;
                StringBuffer sbErrors = new StringBuffer();
                // Starts at OK and moves to 1 or 2 as failures are met. An empty array therefore
                // yields OK with no actions.
                int resultCode = BILLING_RESPONSE_RESULT_OK;

                try {
                    Logr.i(TAG,"in-app-actions json length " + ( json == null ? "json is null" : json.length()));
                    if (json != null) {
                        JSONArray jsonArray = new JSONArray(json);
                        Logr.i(TAG, "in-app-actions json:");
                        Logr.i(TAG, jsonArray.toString(2));

                        int arrayLen = jsonArray.length();
                        String price = "", introPrice = "", fullPrice;
                        if (arrayLen > 0) {

                            // Only the first entry decides whether the result is a single
                            // related-products action or a single trialmessage action instead of
                            // priced actions.
                            JSONObject jo = jsonArray.getJSONObject(0);
                            boolean hasRelatedProducts = jo.optBoolean( "hasRelatedProducts", false );

                            if ( hasRelatedProducts ) {
                                // a related-products action is added only when the entry
                                //  has no product of its own
                                String relatedProductsUrl = jo.optString( "relatedProductsUrl", null );
                                String relatedCallToAction = jo.optString( "relatedCallToAction", null );

                                boolean hasAndroidList = jo.has( "android-product-list" );
                                boolean hasProductId = jo.has( "product_id" );

                                Logr.i( TAG, "Billing.getInAppActions(), relatedProductsUrl: "
                                        + ( relatedProductsUrl == null ? "is null" : relatedProductsUrl)
                                        + ", hasAndroidList: " + hasAndroidList + ", hasProductId: " + hasProductId );
                                // Example: an entry with hasRelatedProducts true and a non-empty
                                // relatedProductsUrl, but no "android-product-list" and no
                                // "product_id", becomes the only action. That action carries
                                // relatedCallToAction and the URL.
                                if ( relatedProductsUrl != null &&
                                     ! relatedProductsUrl.isEmpty() &&
                                     ! hasAndroidList &&
                                     ! hasProductId ) {
                                    // no purchase or trial
                                    actions.add( new InAppAction( relatedCallToAction, relatedProductsUrl ) );
                                    
                                }
                            } else
                                Logr.i( TAG, "Billing.getInAppActions(), hasRelatedProducts: " + hasRelatedProducts );

                            String prodType;
                            if ( actions.size() == 0 ) {
                                // getString throws when the first entry has no "type", which ends
                                // the build with result code 2.
                                prodType = jo.getString("type");
                                if ( prodType.equals("trialmessage") ) {
                                    inapp = new InAppAction(jo, "", "", "", customerKey, isSandbox);
                                    // the price of each subscription is appended to the trialmessage action's url
                                    String appendStr = "";
                                    // Each subscription id found by the last SUBS query adds one
                                    // price pair. For example, id "monthly" at "$4.99" appends
                                    // "&price=monthly|$4.99", and an unpriced id gets "-1234" in
                                    // place of the price.
                                    for (String subProdID : subsProductDetails.keySet()) {
                                        price = getSubscriptionPrice( subProdID, subsProductDetails, null, null );
                                        Logr.i(TAG, "Billing.getInAppActions(), trialmessage iaa url building, productId: "
                                                + subProdID + ", price: " + price );
                                        appendStr += (price != null ? "&price=" + subProdID + "|" + price :
                                                "&price=" + subProdID + "|-1234");
                                    }
                                    inapp.appendToUrl(appendStr);
                                    actions.add(inapp);
                                }

                            }

                            // neither a related-products nor a trialmessage action, build the priced actions
                            if ( actions.size() == 0 ) {

                                // Per-id price, intro price and full price. The plain price map
                                // covers both INAPP and SUBS ids, while the intro and full maps
                                // hold only subscriptions with two or more pricing phases.
                                HashMap<String,String> idToPriceMap = new HashMap<String,String> ();
                                HashMap<String,String> idToIntroPriceMap = new HashMap<String,String> ();
                                HashMap<String,String> idToFullPriceMap = new HashMap<String,String> ();

                                // get the iaps with non subscription prices
                                for ( String productId : iapsProductDetails.keySet() ) {

                                    // INAPP details are queried as one-time products, so their
                                    // one-time offer's formatted price is used.
                                    price = iapsProductDetails.get( productId ).getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    idToPriceMap.put( productId, price );
                                }

                                ArrayList<String> prodIds = new ArrayList<String>( subsProductDetails.keySet() );

                                for ( String productId : prodIds ) {

                                    StringBuilder priceSB = new StringBuilder(), fullPriceSB = new StringBuilder();
                                    // The builders receive the intro and full prices only when the
                                    // first offer has at least two pricing phases. Otherwise they
                                    // stay empty and no intro or full entry is stored.
                                    price = getSubscriptionPrice( productId, subsProductDetails, priceSB, fullPriceSB );
                                    idToPriceMap.put( productId, price );

                                    introPrice = priceSB.toString();
                                    fullPrice = fullPriceSB.toString();

                                    if (introPrice!=null && !introPrice.isEmpty())
                                        idToIntroPriceMap.put(productId, introPrice);

                                    if (fullPrice!=null && !fullPrice.isEmpty())
                                        idToFullPriceMap.put(productId, fullPrice);
                                }

                                // Without any price from Play, no priced action is built and the
                                // result code is 2.
                                if ( idToPriceMap.size() > 0 ) {

	                            	// Each entry becomes one action. A catalog entry's products
	                            	// are folded into a single action's URL parameters.
	                            	for (int index = 0; index < arrayLen; index++) {

	                                    JSONObject jsonObj = jsonArray.getJSONObject(index);
	                                    prodType = jsonObj.getString("type");

	                                    JSONArray catalogProductArray = null;
	                                    boolean productArray = false;
	                                    if (prodType.equals("catalog")) {
	                                        // "android-product-list" holds objects with a
	                                        // product_id field, and productArray marks that case
	                                        // for the loop below.
	                                        if (jsonObj.has("android-product-list")) {
	                                            catalogProductArray = jsonObj.getJSONArray("android-product-list");
	                                            productArray = true;
	                                        } else if (jsonObj.has("product_id")) {
	                                            catalogProductArray = jsonObj.getJSONArray("product_id");
	                                        } else {
	                                            Logr.e(TAG, "in_app_action json object has neither 'product_id' or 'android-product-list'");
	                                        }

	                                        if (catalogProductArray != null) {
	                                            String productIds = "";
	                                            String productId = "";
	                                            price = "";
	                                            introPrice = "";

	                                            // Example: product "p1" with intro "$0.99" and full
	                                            // "$4.99" adds
	                                            // "&introprice=p1|$0.99&price=p1|$4.99&pricinginbody=true".
	                                            // A product without an intro price adds only its
	                                            // price and the pricinginbody flag.
	                                            for (int h = 0; h < catalogProductArray.length(); h++) {

	                                                productId = catalogProductArray.getString(h);
	                                                if (productArray)
	                                                    productId = ((JSONObject) catalogProductArray.get(h)).getString("product_id");

	                                                price = idToPriceMap.get(productId);
	                                                introPrice = idToIntroPriceMap.get(productId);
	                                                fullPrice = idToFullPriceMap.get(productId);

	                                                Logr.i(TAG, "productId: " + productId + ", price: " + price + ", introPrice: " + introPrice + ", fullPrice: " + fullPrice);
	                                                if (introPrice != null && !introPrice.isEmpty()) {
	                                                    productIds += "&introprice=" + productId + "|" + introPrice;
	                                                    // With an intro price present, the price sent is the
	                                                    // later full phase rather than the first phase that
	                                                    // getSubscriptionPrice returned.
	                                                    price = fullPrice;
	                                                }

	                                                // A product Play did not price is left out of the
	                                                // URL and only logged. The catalog action is still
	                                                // built.
	                                                if (price != null) {
	                                                    productIds += "&price=" + productId + "|" + price;
	                                                    productIds += "&pricinginbody=true";
	                                                } else
	                                                    Log.e(TAG, "catalog price from Google is null, productId: " + productId);
	                                            }

	                                            // The action's own productId, price and introPrice
	                                            // are those of the last product the loop visited.
	                                            // The whole set reaches the action only through the
	                                            // appended parameters.
	                                            inapp = new InAppAction(jsonObj, productId, price, introPrice, customerKey, isSandbox);
	                                            inapp.appendToUrl(productIds);
	                                            inapp.setBuyButtonText(context);
	                                            actions.add(inapp);
	                                        }

	                                    } else {
	                                        // Non-catalog entries must have "product_id";
	                                        // getString throws otherwise and the result code
	                                        // becomes 2.
	                                        String productId = jsonObj.getString("product_id"); // not in android-product-list

	                                        // idToPriceMap contains subscriptions and iaps
	                                        price = idToPriceMap.get(productId);
	                                        introPrice = idToIntroPriceMap.get(productId);

	                                        // The break stops processing the remaining entries.
	                                        // Actions built so far are still returned, together
	                                        // with code 2.
	                                        if (price == null) {
	                                            Logr.e(TAG, "price from Google is null, productId: " + productId);
	                                            resultCode = 2;
	                                            break;

	                                        } else {
	                                            // For a subscription with an intro phase, price is
	                                            // the first phase, so here price and introPrice are
	                                            // equal.
	                                            inapp = new InAppAction(jsonObj, productId, price, introPrice, customerKey, isSandbox);
	                                            inapp.setBuyButtonText(context);
	                                            actions.add(inapp);
	                                        }
	                                    }
	                                }

                                } else {
                                    Logr.e(TAG, "Billing.getInAppActions() -> idToPriceMap from google is 0 sized");
                                    resultCode = 2;
                                }
                            }
                        }
                    } else
                        resultCode = 1; // no json

                } catch (JSONException e) {
                    // A JSON failure keeps any actions already built and reports code 2.
                    resultCode = 2;
                    e.printStackTrace();

                } finally {

                    // The result is sent from finally, so postThreadHandler gets exactly one
                    // message for every json this handler receives.
                    Logr.i(TAG, "putting actions into parcelableArrayList");
                    for (InAppAction a : actions )
                        Logr.i(TAG, " " + a.toString() );
                    Bundle resultBundle = new Bundle();

                    Logr.i(TAG, "resultCode: " + resultCode + ", num actions: " + actions.size() );
                    resultBundle.putParcelableArrayList("ACTION_LIST", actions);
                    Message resultMsg = new Message();
                    resultMsg.arg1 = resultCode;
                    // For a non-OK code obj holds the error buffer's text, which nothing here adds
                    // to, so it is empty.
                    if ( resultCode != BILLING_RESPONSE_RESULT_OK )
                        resultMsg.obj = sbErrors.toString();
                    resultMsg.setData( resultBundle );

                    postThreadHandler.sendMessage( resultMsg );
                }
                
                return false;        	
            }});
        
        // First step. It receives the HTTP body from HttpConn and starts the Play product queries.
        Handler h = new Handler(new Handler.Callback(){
            public boolean handleMessage(Message msg) {

                String json = (String)msg.obj;
                
                if ( json != null ) {
                    try {
                        JSONArray jsonArray = new JSONArray( json );
                        // When parsing or the catalog scan throws JSONException, it is only logged
                        // here, and postThreadHandler receives no result.
                        queryProductsFromGoogle( context, jsonArray, json, pth );

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }

                } else
                    pth.sendEmptyMessage( 0 );
                
				return false;
        }});
        
        String partnerId = UBActivity.getPartnerId( context );
        String hid = UBActivity.getDeviceID( context );
        String platform = UBActivity.getPlatform( context );
        String creatorId = PropsLoader.getCreatorId( context );
        String userId = UBActivity.getPartnerId( context );
        String packageName = context.getPackageName();
        // Every request goes to the inappstore endpoint under the main servlet of the configured
        // base URL.
        String baseURL = properties.getBaseUrl( context ) + UBActivity.getMainServletName() + "/";

        // The freetrial flag is added only for trial-enabled apps. The other parameters identify
        // the partner, creator and package.
        String url = baseURL + "inappstore?pid=" + partnerId + "&cid=" + creatorId + "&pkg=" + packageName + ( UBActivity.appIsTrialEnabled(context) ? "&freetrial=true" : "" ) + "&dk=46" + "&v=2";
        // The customer key is sent only when present and non-empty, which also decides the boolean
        // passed to getWebDataInThread.
        url += customerKey == null || customerKey.isEmpty() ? "" : "&ck=" + customerKey;
        url += isSandbox ? "&sb=true" : "";
        // extraParams is appended verbatim, so callers must begin it with "&".
        url += extraParams == null ? "" : extraParams;

        Logr.i( TAG, "getInAppActions(), url: " + url );
        HttpConn.getWebDataInThread(url, h,
        		(customerKey == null || customerKey.isEmpty() ? false : true),
        		customerKey, hid, platform, creatorId, userId);
    }

    /**
     * Returns the formatted price of the first pricing phase of the product's first subscription
     * offer, or null when the product is absent or has no offers or phases. For a product with
     * phases "$0.99" then "$4.99", it returns "$0.99", sets introPriceSB to "$0.99" and
     * fullPriceSB to "$4.99".
     */
    public String getSubscriptionPrice( String prodId, Map<String,ProductDetails> subsProductDetailsMap,
                                       StringBuilder introPriceSB, StringBuilder fullPriceSB) {

        String price = null;
        ProductDetails pd = subsProductDetailsMap.get( prodId );

        if ( pd != null ) {
            List<ProductDetails.SubscriptionOfferDetails> subsOfferDetails = pd.getSubscriptionOfferDetails();
            if (subsOfferDetails != null && subsOfferDetails.size() > 0) {

                Logr.i(TAG, "getting price for subscription product: " + prodId +
                        ", for offer details search for 'pdStr detail' in this log");

                // Only the first offer is read, matching launchGooglePlay, which buys with the
                // first offer's token.
                ProductDetails.PricingPhases pricingPhases = subsOfferDetails.get(0).getPricingPhases();
                if (pricingPhases != null) {

                    List<ProductDetails.PricingPhase> pricingPhasesList = pricingPhases.getPricingPhaseList();
                    if (pricingPhasesList != null && pricingPhasesList.size() > 0) {
                        price = pricingPhasesList.get(0).getFormattedPrice();
                        // With a single phase, or with null builders as in the trialmessage path,
                        // the builders are left unchanged. Callers pass empty builders, so empty
                        // then means no intro price.
                        if (pricingPhasesList.size() > 1 &&
                                introPriceSB != null && fullPriceSB != null) {
                            introPriceSB.setLength(0);
                            introPriceSB.append(pricingPhasesList.get(0).getFormattedPrice());
                            fullPriceSB.setLength(0);
                            fullPriceSB.append(pricingPhasesList.get(1).getFormattedPrice());
                        }
                    }
                }
            }
        }
        return price;
    }

    /**
     * Scans the INAPP and then the SUBS purchase lists for the smallest purchase time. Null
     * entries are skipped, and on a tie the first one found is kept because the comparison is
     * strict.
     */
    private Purchase getEarliestPurchaseObject() {

        Purchase p = null;

        if ( customerINAPPPurchases != null ) {

            for ( Purchase purchase : customerINAPPPurchases ) {
                if ((purchase != null) && (p == null || purchase.getPurchaseTime() < p.getPurchaseTime())) {
                    p = purchase;
                }
            }
        }

        if ( customerSUBSPurchases != null ) {

            for ( Purchase purchase : customerSUBSPurchases ) {
                if ((purchase != null) && (p == null || purchase.getPurchaseTime() < p.getPurchaseTime())) {
                    p = purchase;
                }
            }
        }

        return p;
    }

    /**
     * Same scan with the largest purchase time. Returns null when both lists are empty or null.
     */
    private Purchase getMostRecentPurchaseObject() {

        Purchase p = null;

        if ( customerINAPPPurchases != null ) {

            for ( Purchase purchase : customerINAPPPurchases ) {
                if ((purchase != null) && (p == null || purchase.getPurchaseTime() > p.getPurchaseTime())) {
                    p = purchase;
                }
            }
        }

        if ( customerSUBSPurchases != null ) {

            for ( Purchase purchase : customerSUBSPurchases ) {
                if ((purchase != null) && (p == null || purchase.getPurchaseTime() > p.getPurchaseTime())) {
                    p = purchase;
                }
            }
        }

        return p;
    }

    /**
     * Earliest record in the subscription history by purchase time, or null when there is no
     * history.
     */
    private PurchaseHistoryRecord getFirstPurchaseHistoryRecord() {

        PurchaseHistoryRecord phr = null;

        if ( customerExpiredSubs != null ) {

            for ( PurchaseHistoryRecord record : customerExpiredSubs ) {
                if ((record != null) && ( phr == null || record.getPurchaseTime() < phr.getPurchaseTime())) {
                    phr = record;
                }
            }
        }

        return phr;
    }

    /**
     * Latest record in the subscription history, or null when there is no history.
     */
    private PurchaseHistoryRecord getLastPurchaseHistoryRecord() {

        PurchaseHistoryRecord phr = null;

        if ( customerExpiredSubs != null ) {

            for ( PurchaseHistoryRecord record : customerExpiredSubs ) {
                if ((record != null) && ( phr == null || record.getPurchaseTime() > phr.getPurchaseTime())) {
                    phr = record;
                }
            }
        }

        return phr;
    }

    /**
     * Produces "INAPP count|SUBS count|history count", for example "1|0|3". A null list shows as
     * "inapps-null", "subs-null" or "exp-null" in its slot.
     */
    private String getArrayLengthsString() {

        StringBuilder sb = new StringBuilder();
        sb.append(customerINAPPPurchases == null ? "inapps-null" : customerINAPPPurchases.size()).append("|");
        sb.append(customerSUBSPurchases == null ? "subs-null" : customerSUBSPurchases.size()).append("|");
        sb.append(customerExpiredSubs == null ? "exp-null" : customerExpiredSubs.size());
        return sb.toString();
    }

    /**
     * Fills the builders for the purchase-service call and returns whether any active purchase or
     * history record exists. The most recent active purchase goes in the first pair. The first and
     * last history records go in the next two pairs, each falling back to the earliest active
     * purchase when history is empty.
     */
    public boolean getMostRecentPurchaseDataAndSignature(
            StringBuilder mostRecentPurchaseJSON, StringBuilder mostRecentPurchaseSig,
    		StringBuilder firstPurchaseJSON, StringBuilder firstPurchaseSig,
            StringBuilder lastPurchaseJSON, StringBuilder lastPurchaseSig,
            StringBuilder strArrLengths ) {

        Purchase p = getEarliestPurchaseObject();
        Purchase mp = getMostRecentPurchaseObject();
        PurchaseHistoryRecord fr = getFirstPurchaseHistoryRecord();
        PurchaseHistoryRecord lr = getLastPurchaseHistoryRecord();

        // True when any of the four lookups found something, even if only history exists and the
        // most-recent builders stay empty.
        boolean foundPurchase = mp != null || p != null || fr != null || lr != null;

        if (mp != null) {
            mostRecentPurchaseJSON.append(mp.getOriginalJson());
            mostRecentPurchaseSig.append(mp.getSignature());
        }

        if ( fr != null ) {
        	firstPurchaseJSON.append( fr.getOriginalJson() );
        	firstPurchaseSig.append( fr.getSignature() );
        } else {
            // mp and p come from the same lists, so they are non-null together. Without history,
            // both the first and the last pairs get the earliest active purchase.
            if ((mp != null) && (p != null)) {
                firstPurchaseJSON.append(p.getOriginalJson());
                firstPurchaseSig.append(p.getSignature());
            }
        }

        if ( lr != null ) {
        	lastPurchaseJSON.append( lr.getOriginalJson() );
        	lastPurchaseSig.append( lr.getSignature() );
        } else {
            if ((mp != null) && (p != null)) {
                lastPurchaseJSON.append(p.getOriginalJson());
                lastPurchaseSig.append(p.getSignature());
            }
        }

        // Appended unconditionally, so the lengths string is always available to send.
        strArrLengths.append( getArrayLengthsString() );

        return foundPurchase;
    }

    /**
     * Returns -100 before setup completes. Otherwise it returns Play's setup response code.
     */
    public int getBillingResponseResult() {
        return billingSetupResponseCode;
    }

    /**
     * Posts what 2 when setup did not succeed and what 1 when no purchase or history exists.
     * Otherwise it calls callPurchaseService with the cached data, whose reply arrives on
     * postQueryHandler. No new Play query is made, so the lists are those loaded at connection
     * time.
     */
    public void queryPurchasedItems( UBActivity activity, Handler postQueryHandler ) {
    	
    	// Also true while setup is still running, because the code then holds -100.
    	if ( ! ( billingSetupResponseCode == BILLING_RESPONSE_RESULT_OK ) ) {
    		Logr.e(TAG, "queryPurchasedItems(), an error occurred, resp code: " + billingSetupResponseCode);
    		if ( postQueryHandler != null ) {
    			Message msg = new Message();
				msg.what = 2; // an error
    			postQueryHandler.sendMessage(msg);
    		}
    		
    	} else {

	        final StringBuilder mostRecentPurchaseJSON = new StringBuilder();
	        final StringBuilder mostRecentPurchaseSig = new StringBuilder();
	        final StringBuilder firstPurchaseJSON = new StringBuilder();
	        final StringBuilder firstPurchaseSig = new StringBuilder();
	        final StringBuilder lastPurchaseJSON = new StringBuilder();
	        final StringBuilder lastPurchaseSig = new StringBuilder();
	        final StringBuilder strArrLengths = new StringBuilder();

	        // The builders start empty, so each one holds only what this call appends.
	        boolean foundPurchase = 
	        		getMostRecentPurchaseDataAndSignature( mostRecentPurchaseJSON, mostRecentPurchaseSig,
	        		firstPurchaseJSON, firstPurchaseSig, lastPurchaseJSON, lastPurchaseSig, strArrLengths);
	        
	        if ( ! foundPurchase ) {
	        	
	        	Message msg = new Message();
	        	msg.what = 1; // not found
	        	
	            Logr.i(TAG, "queryPurchasedItems(), purchaseData, no purchases");                
	            if ( postQueryHandler != null )
	                postQueryHandler.sendMessage( msg );

	        } else {

	            String dstr = mostRecentPurchaseJSON.toString();
	            String sstr = mostRecentPurchaseSig.toString();
	            String fhstr = firstPurchaseJSON.toString();
	            String fhsstr = firstPurchaseSig.toString();
	            String lhstr = lastPurchaseJSON.toString();
	            String lhsstr = lastPurchaseSig.toString();
	            String alStr = strArrLengths.toString();

	            Logr.i(TAG, "queryPurchasedItems(), purchaseData: " + dstr + ", signature: " + sstr);

	            // Empty strings are passed when a part was not found. callPurchaseService then
	            // takes the purchase data from the last history record or sends empty fields.
	            callPurchaseService(activity, dstr, sstr, fhstr, fhsstr, lhstr, lhsstr, alStr, postQueryHandler);
	        }
    	}        
    }
    
    /**
     * Joins a fixed prefix, the customer key and the device id with colons, turning nulls into
     * empty strings. For example, a null key and device id "abc" give "no-more-nonces::abc".
     */
    private static String getCKAndDeviceIDStr(String customerKey, String hid) {
	    return "no-more-nonces" + ":" +
	    		(customerKey == null ? "" : customerKey) + ":" + 
	    		(hid == null ? "" : hid);
    }
    
    /**
     * Starts a purchase for action. Play's outcome arrives later through onPurchasesUpdated, which
     * uses the activity and handlers stored here. result gets only the immediate launch response
     * code in arg1.
     */
    public void launchGooglePlay( SyncActivity activity, InAppAction action,
    		Handler result, Handler postBillingHandler, Handler cancelHandler ) {

        int responseCode;
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = null;

		// Without a connection or an action, a dialog is shown and none of the handlers are
		// messaged.
		if (UBActivity.getConnectionType(activity) == -1 || action == null) {

            Logr.e(TAG, "launchGooglePlay(), no connection");
            UBActivity.getNoConnectionDialog(activity, null,true).show();
            
		} else {

            if ( activity != null ) {
            	
            	// Stored statically because processPurchases runs later from Play's callback and
            	// has no other way to reach them. A later launch overwrites them.
            	Billing.syncActivity = activity;
            	Billing.postBillingHandler = postBillingHandler;
            	Billing.cancelHandler = cancelHandler;  

	            ( (UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(
						UBAndroid.AnalyticsView.iap_view,null,
						"displayed", "Billing", "");

                PropsLoader properties = PropsLoader.getProperties( activity );
                String customerKey = properties.getCustomerKey();
                String hid = UBActivity.getDeviceID( activity );
                // The same account-id string is sent with the purchase service's "oai" parameter,
                // so Play's purchase and the back-end call carry matching values.
                String obfuscatedAccountId = getCKAndDeviceIDStr(customerKey, hid);

                String actionPurchaseType = action.getGoogleType();
                String actionProductId = action.getProductId();

                ProductDetails prodDetail;
	            // The action's Google type picks the map. Any type other than SUBS is looked up
	            // among the INAPP details.
	            if ( actionPurchaseType.equals(BillingClient.ProductType.SUBS) ) {
	                prodDetail = subsProductDetails.get( actionProductId );
                } else
                    prodDetail = iapsProductDetails.get( actionProductId);

                Logr.i( TAG, "launchGooglePlay(), obfuscatedAccountId: "
                        + obfuscatedAccountId);

                Logr.i( TAG, "launchGooglePlay(), actionPurchaseType: "
                        + actionPurchaseType);
                // when a subscription product has several subscriptionOfferDetails,
                //   the first one is used
                if ( prodDetail != null ) {
	            	// For subscriptions with sih set, sihPurchase builds the purchase locally
	            	// after a confirmation dialog, and OK is reported without contacting Play.
	            	if ( sih && actionPurchaseType.equals(BillingClient.ProductType.SUBS) ) {
	            		sihPurchase( activity, prodDetail, obfuscatedAccountId );
	            		responseCode = BillingClient.BillingResponseCode.OK;
	            	} else {
                        // INAPP products have no subscription offers, so they launch without an
                        // offer token. Subscriptions use the first offer's token.
                        String offerToken = null;
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = prodDetail.getSubscriptionOfferDetails();
                        if ( subscriptionOfferDetailsList != null && subscriptionOfferDetailsList.size() > 0 )
                            offerToken = subscriptionOfferDetailsList.get(0).getOfferToken();

                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
                        builder.setProductDetails( prodDetail );

                        if ( offerToken != null )
                            builder.setOfferToken( offerToken );

                        productDetailsParamsList = ImmutableList.of(
                                builder.build() );

		              	BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList( productDetailsParamsList )
		              			.setObfuscatedAccountId( obfuscatedAccountId )
		              			.build();

                        // This code tells only whether the flow launched. The purchase itself is
                        // reported through onPurchasesUpdated.
                        BillingResult billingResult = billingClient.launchBillingFlow( activity, billingFlowParams );
		              	responseCode = billingResult.getResponseCode();
	            	}

                    Logr.i(TAG, "launchGooglePlay(), launchBillingFlow response code: " + responseCode);

                } else {
                	Logr.e(TAG, "launchGooglePlay(), prod id not found, action: " + actionProductId +
                			", type: " + actionPurchaseType);
                	// Reported when the product's details are not in the maps, for example before
                	// getInAppActions has run.
                	responseCode = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
                }

                if ( result != null ) {
                    Message message = new Message();
                    message.arg1 = responseCode;
                    result.sendMessage( message );
                }
            } else
                Logr.e(TAG, "launchGooglePlay(), activity is null");
		}
    }
    
    /**
     * After the user confirms, builds a purchase JSON locally from subData and the current time,
     * then passes it through processPurchases like a Play result. Nothing happens when the
     * activity or subData is null.
     */
    private void sihPurchase( final Activity activity, ProductDetails prod, final String obfuscatedAccountId ) {

        final String[] subData = UBActivity.getSubData();
        if ( activity == null || subData == null )
        	return;
        
    	final String prodId = prod.getProductId();

        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
    	builder.setMessage( "Purchase subscription: " + prodId );
        builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {

		     @Override
		     public void onClick( DialogInterface dialog, int which ) {
		    	 
		 		// One timestamp supplies both the purchaseTime field and the suffixes of the order
		 		// id and token, so each confirmation produces new ones.
		 		long purchaseTime = System.currentTimeMillis();
	    		Date date = new Date( purchaseTime );
				// Pattern fields: year, month and day, hour and minute, seconds and milliseconds,
				// formatted in UTC so the order id does not depend on the device time zone.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MMdd-HHmm-ssSSS" );
				simpleDateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
				String dateString = simpleDateFormat.format( date );
		    	// The first three subData elements supply the order-id prefix, the token prefix
		    	// and the signature.
		    	String theOrderId = subData[0] + dateString;
		    	String purchaseToken = subData[1] + purchaseTime;
		    	String sig = subData[2];

				Purchase p = null;
		    	try {				    		
    		    	JSONObject json = new JSONObject();	    		    	
    		    	json.put( "orderId", theOrderId ); // Google's unique transaction identifier for the in-app item
					json.put( "packageName", activity.getPackageName() ); // the application package from which the purchase originated
					json.put( "productId", prodId ); // the product id for the purchase
					json.put( "purchaseTime", purchaseTime ); // the time as a UTC value the purchase was completed

	                int purchaseState = 1; // 0=unspecified, 1=purchased, 2=pending
					json.put( "purchaseState", purchaseState);

					json.put( "purchaseToken", purchaseToken ); // throwing in a number that we can use to check for dups

	    		    json.put( "obfuscatedAccountId", obfuscatedAccountId );
	    		    // Marked acknowledged, so the handler in processPurchases skips the
	    		    // acknowledge call and forwards the service reply straight to
	    		    // postBillingHandler.
	    		    json.put( "acknowledged", true );

			    	String purchaseJSONStr = json.toString( 2 );
                    p = new Purchase( purchaseJSONStr, sig ); // mimic the order from Google

		    	} catch ( JSONException e ) {
		    		Log.e( TAG, "sihPurchase(), json exception e: " + e.toString());
		    		p = null;
		    	}

				if ( p != null ) {
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add( p );
                    // Response code 0 is OK, which lets processPurchases accept the list.
                    BillingResult billingResult = BillingResult.newBuilder().setResponseCode(0).build();

					// Goes through the same duplicate check and service call as a real purchase,
					// using syncActivity stored by launchGooglePlay.
					processPurchases( billingResult, purchases );
				}
		     }
        });
        builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick( DialogInterface dialog, int which ) {
		        dialog.dismiss();
		    }
        });
        builder.show();
    }

    /**
     * Logs an analytics event and posts the purchase to the service without history data. It
     * returns false, with no service call and no message to postHandler, when the activity is
     * null.
     */
    public static boolean callPurchaseServiceAfterPurchaseMade(
            UBActivity theCallingActivity, int responseCode, String purchaseData,
            String signature, Handler postHandler) {

        Logr.i( TAG, "Billing.callPurchaseServiceAfterPurchaseMade()" );
        
        if (theCallingActivity != null) {

            ( (UBAndroid) theCallingActivity.getApplication() ).
			                		logFirebaseAnalyticsEvent(
		        							UBAndroid.AnalyticsView.in_app_billing,
		        							null, "update",
		        							"Billing", "");

            callPurchaseService( theCallingActivity, purchaseData,
                    signature, null, null, null, null, null, postHandler );
            
            return true;

        } else {

            Logr.e( TAG, "Billing.callPurchaseServiceAfterPurchaseMade(), error, activity is null" );
        }

        return false;
    }

    /**
     * Posts purchase and history data to the purchase service on a background thread, stores the
     * customer key and key status from the reply, and reports to postHandler with what, arg1 and
     * obj set as described below.
     */
    protected static void callPurchaseService( final UBActivity activity,
											   final String purchaseData, final String signature,
											   final String firstHistoryJSONStr, final String firstHistorySig,
											   final String lastHistoryJSONStr, final String lastHistorySig,
											   final String arrayLengths, final Handler postHandler ) {

        // Created on the calling thread, so the reply is handled on that thread's Looper rather
        // than on the network thread.
        final Handler h = new Handler(new Handler.Callback(){
            public boolean handleMessage(Message msg) {
                String jsonStr = (String)msg.obj;
                int responseCode = BILLING_RESPONSE_RESULT_OK;
                
                try {
                    if (jsonStr != null && !jsonStr.isEmpty()) {

                        // The body is trimmed before parsing and logging.
                        jsonStr = jsonStr.trim();

                        Logr.i(TAG, "callPurchaseService() json: " + jsonStr);
                        Logr.i(TAG, "callPurchaseService() json length: " + jsonStr.length());

                        PropsLoader properties = PropsLoader.getProperties( activity );
                        JSONObject json = new JSONObject( jsonStr );
                        // getString throws when customer_key is missing, which skips all the
                        // property updates below.
                        String customerKey = json.getString( "customer_key" );

                        Logr.i( TAG, "callPurchaseService(), customerKey: "
                                + ( customerKey == null || customerKey.isEmpty() ? "none" : "received" ) );
                        
                        // An empty key is not stored, so the existing customer key remains.
                        if ( customerKey != null && ! customerKey.isEmpty() ) {
                        	properties.setPreliminaryCustomerKey( activity, customerKey);
                        	ckBackup = customerKey;
                        }

                        properties.setPreviewStatus(PropsLoader.PreviewStatus.active_key);

                        // A missing key_status counts as "active". For example, "ACTIVE" stores
                        // "true", while "expired" stores "false".
                        String keyStatus = json.optString("key_status", "active");
                        String isKeyActive = keyStatus.equalsIgnoreCase("active") ? "true" : "false";
                        properties.setProperty(PropsLoader.Property.is_key_active.name(), isKeyActive);
                        Logr.i(TAG, "callPurchaseService(), is_key_active set to: " + isKeyActive);
                        // Saved after both the preview status and is_key_active are set, so they
                        // are written together.
                        properties.save( activity );

                        if ( UBActivity.appIsTrialEnabled( activity ) )
                            Trials.getInstance( activity ).processTrialInfoFromGIAPS( activity, jsonStr );
                    }
                    else {
                        Logr.i(TAG, "callPurchaseService(), json null");
                        // An empty or null body is reported as BILLING_UNAVAILABLE (3).
                        responseCode = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                    }

                } catch ( JSONException e ) {

                    e.printStackTrace();
                    Logr.i( TAG, "callPurchaseService(), JSONException: " + e.getMessage() );

                } finally {

                    // The finally block notifies postHandler once for every reply the thread
                    // delivers, whatever the outcome.
                    if ( postHandler != null ) {
                        Message msg1 = new Message();

                        // check if trial has expired...
                        boolean isTrialEnabled = UBActivity.appIsTrialEnabled(activity);
                        String msgStr = "";
                        boolean trialApp = false;
                        int theWhatValue = responseCode;
                        if ( isTrialEnabled ) {
                        	// check for trial expiration
                            msgStr = Trials.getInstance( activity ).getMessageIfExpired(activity);
                            trialApp = ! msgStr.isEmpty();
                            // A non-empty trial-expired message turns the result into
                            // ITEM_UNAVAILABLE (4), with arg1 = 1 and the text in obj. In
                            // processPurchases, any value other than 0 skips the acknowledgement.
                            theWhatValue = msgStr.isEmpty() ? responseCode : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
                        } 
                        
                        msg1.what = theWhatValue;

                        // msg.arg1 is set to 1 if the trial expiration message is present
                        msg1.arg1 = trialApp ? 1 : 0;

                        // also set the message if their trial has ended
                        msg1.obj = msgStr;
                        
                        postHandler.sendMessage( msg1 );
                    }
                }

                return false;
        }});
    	
    	PropsLoader properties = PropsLoader.getProperties( activity );
    	// The service name is followed by "?" but the parameters travel in the POST body built
    	// below.
    	String url = properties.getBaseUrl( activity ) + UBActivity.getMainServletName() + "/" + PURCHASE_SERVICE_API_NAME + "?";
        String packageName = activity.getPackageName();
        String customerKey = properties.getCustomerKey();
        String hid = UBActivity.getDeviceID( activity );
        String obfuscatedAccountId = getCKAndDeviceIDStr(customerKey, hid);

    	final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> values = new ArrayList<String>();
        // names and values are parallel lists, so each addNV call must add to both at the same
        // index.
        HttpConn.addNV(names, values, "appID", packageName);
        HttpConn.addNV(names, values, "hid", hid);
        HttpConn.addNV(names, values, "oai", obfuscatedAccountId);

		// Priority: the given purchase data, then the last history record, then empty fields. A
		// new purchase therefore always sends its own data.
		if ((purchaseData == null) || (purchaseData.isEmpty())) {
			if (lastHistoryJSONStr != null && !lastHistoryJSONStr.isEmpty()) {
                HttpConn.addNV(names, values, "IN_APP_PURCHASE_DATA", lastHistoryJSONStr);
                HttpConn.addNV(names, values, "IN_APP_DATA_SIGNATURE", lastHistorySig);
            } else {
                HttpConn.addNV(names, values, "IN_APP_PURCHASE_DATA", "");
                HttpConn.addNV(names, values, "IN_APP_DATA_SIGNATURE", "");
			}
		} else {
            HttpConn.addNV(names, values, "IN_APP_PURCHASE_DATA", purchaseData);
            HttpConn.addNV(names, values, "IN_APP_DATA_SIGNATURE", signature);
        }

		// The first-history pair is sent only when present, so a new purchase sends no fhid or
		// fhis.
		if (firstHistoryJSONStr != null && !firstHistoryJSONStr.isEmpty()) {
            HttpConn.addNV(names, values, "fhid", firstHistoryJSONStr);
            HttpConn.addNV(names, values, "fhis", firstHistorySig);
		}
		// Sent for queryPurchasedItems calls. New purchases pass null and omit "al".
		if (arrayLengths != null) {
            HttpConn.addNV(names, values, "al", arrayLengths);
        }
    	
        // The network call runs off the calling thread, and its reply is handed back through h.
        Thread t = new Thread( new Runnable() {

    		public void run() {
		        try {
			        Logr.i( TAG, "callPurchaseService(), url: " + url );
			        Logr.i( TAG, "callPurchaseService(), pairs: " );
			        
			        for ( int index = 0, size = names.size(); index < size; index++ ) {			        	
			        	Logr.i( TAG, " " + names.get( index ) + "=" + values.get( index ) );
			        }
			        
					// Whatever httpPost returns, including null, is posted to h, and h treats null
					// or empty as BILLING_UNAVAILABLE.
					String jsonResult = HttpConn.httpPost( url, names, values, false, null, null, null, null, null);
	                
	                Message msg1 = new Message();
	                msg1.obj = jsonResult;
	                h.sendMessage( msg1 );
		        }
		        catch (UnknownHostException e1) {
		        	// For this exception h gets no message, so postHandler is never notified for
		        	// this call.
		        	e1.printStackTrace();
		        }
    		}
        });
        
        t.start();
    }

    static public boolean isBuyUrl( String url ) {
        // A null url throws NullPointerException here and in the other URL checks below.
        return url.startsWith( "iap://" );
    }

    static public boolean isUBAppStoreUrl( String url ) {
        return url.startsWith( "ubappstore://" );
    }

    static public boolean isRelatedProductUrl( String url ) {
        return url.startsWith( "relatedproduct" );
    }

    static public String getProductIdFromCatalogButton( String url ) {
    	// Returns the text after the last "db?", for example "store/db?prod1" gives "prod1", or ""
    	// when the marker is absent.
    	String productId = "";
    	
    	if ( url.contains( "db?" ) ) {            		
    		int ri = url.lastIndexOf( "db?" );
			productId = url.substring(ri + "db?".length());
    	}
    	
    	return productId;
    }

    static public String getPkgFromUrl( String url ) {
    	// Returns everything after the last "pkg=", including any later parameters:
    	// "a?pkg=com.x&y=1" gives "com.x&y=1". Returns null when "pkg=" is absent.
    	String pkg = null;

    	if ( url.contains( "pkg=" ) ) {
    		int ri = url.lastIndexOf( "pkg=" );
    		pkg = url.substring(ri + "pkg=".length());
    	}

    	return pkg;
    }

    // maps each product id to its inventory type
    public static HashMap getAndroidTypes(JSONArray jsonArray, String creatorId) {
		// Builds a product-id to inv_type map from catalog lists and single-product entries, and
		// installs it as the cache only when the whole array parses.
		HashMap<String,String> productTypes = new HashMap<String,String>();
		// Cleared before anything else, so after a null array or a parse error the cache is empty
		// even though a partial map is returned.
		productTypeMapCache.clear();

		if (jsonArray == null) {
			Logr.i(TAG, "getAndroidTypes() - json is NULL");
			return productTypes;
		}

		try {
			JSONArray androidList;
			JSONObject jo;
			String pId, invType;
			String catalog = "android-product-list";

			int jsonLen = jsonArray.length();
			for (int u = 0; u < jsonLen; u++) {
				jo = jsonArray.getJSONObject(u);

				// Catalog entries here are recognised only by "android-product-list". A catalog
				// using "products" contributes nothing to the cache.
				if (jo.has( catalog )) { // is an in_app_action catalog entry
					androidList = jo.getJSONArray(catalog);

					int arrayLen = androidList.length();
					for (int index = 0; index < arrayLen; index++) {
						pId = androidList.getJSONObject(index).getString("product_id");
						invType = androidList.getJSONObject(index).getString("inv_type");
						productTypes.put(pId, invType);
					}

				} else if (jo.has( "product_id" )) {
					// Both fields are read with getString, so an entry that has product_id but no
					// inv_type throws and stops the scan.
					pId = jo.getString("product_id");
					invType = jo.getString("inv_type");
					if (invType != null) {
						productTypes.put(pId, invType);
					}
				}
			}
		} catch (JSONException e) {
			// Returns the entries gathered before the failing one. The cache itself stays empty.
			Logr.e(TAG, "Billing.getAndroidTypes()-> " + e.getMessage());
			return productTypes;
		}

        // A later product with the same id overwrites an earlier one's type.
        productTypeMapCache = productTypes;
		return productTypes;
    }

    /**
     * Returns "" for ids the last getAndroidTypes call did not record.
     */
    public static String getGoogleTypeFromCache(String prodID) {
		if (productTypeMapCache.containsKey( prodID )) {
			return productTypeMapCache.get(prodID);
		}
		return "";
	}

	/**
	 * Consumes an In App Purchase already made by the user.
	 */
	public void consumePurchasedItem( Purchase purchase ) {

		// A null purchase is only logged. Otherwise the token is consumed asynchronously, and the
		// result goes to onConsumeResponse, which only logs it.
		if (purchase != null) {

			String purchaseToken = purchase.getPurchaseToken();

			// Consume the purchase
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken( purchaseToken )
					.build();

			// This object is the listener, so the consume result reaches onConsumeResponse rather
			// than any caller.
			billingClient.consumeAsync( consumeParams, this );

			// Only the first product id is logged. An empty or null list logs a placeholder
			// message instead.
			ArrayList<String> prods = (ArrayList<String>) purchase.getProducts();
			Logr.i( TAG, "consumePurchasedItem(), consuming purchase: " +
					( prods != null && prods.size() > 0 ? prods.get( 0 ) : "prods are empty or null" ) );

		} else
			Logr.e( TAG, "consumePurchasedItem(), purchase in param is null" );
	}
}
