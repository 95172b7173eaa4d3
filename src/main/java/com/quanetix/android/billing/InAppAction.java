package com.quanetix.android.billing;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.BillingClient;
import com.quanetix.android.R;

import org.json.JSONObject;

/**
 * One thing the store offers: a product to buy, a catalog of products, a trial message, or a link
 * to related products. Its url is the store page that shows it, with the customer key, the product
 * and the prices in its query.
 */
public class InAppAction implements Parcelable {

	public enum InAppInventoryType { INAPPSUB, INAPPADDON, INAPPBUNDLERENEWAL }

	public enum InAppActionType { purchase, catalog, trialmessage, relatedproducts }

	private final InAppActionType type;
	private final String productId, price, invType, callToAction;
	private String url;

	/** A link to related products. */
	public InAppAction(String callToAction, String relatedUrl) {
		this(InAppActionType.relatedproducts, "", "", "", callToAction, relatedUrl);
	}

	/** An entry of the store's action list (type, inv_type, url), priced for productId. */
	public InAppAction(JSONObject entry, String productId, String price, String introPrice, String ck, boolean sandbox) {
		this(typeOf(entry.optString("type")), productId, price, entry.optString("inv_type"), "", entry.optString("url"));
		url += (url.contains("?") ? "&" : "?") + "ck=" + Uri.encode(ck) + "&product_id=" + Uri.encode(productId)
				+ (sandbox ? "&sb=true" : "");
		// a catalog's prices come in appendToUrl, one per product
		if (type != InAppActionType.catalog && price != null && !price.isEmpty()) {
			if (introPrice != null && !introPrice.isEmpty())
				url += "&introprice=" + productId + "|" + introPrice;
			url += "&price=" + productId + "|" + price;
		}
	}

	private InAppAction(InAppActionType type, String productId, String price, String invType, String callToAction, String url) {
		this.type = type;
		this.productId = productId;
		this.price = price;
		this.invType = invType;
		this.callToAction = callToAction;
		this.url = url;
	}

	private static InAppActionType typeOf(String name) {
		for (InAppActionType t : InAppActionType.values())
			if (t.name().equals(name))
				return t;
		return InAppActionType.purchase;
	}

	public void appendToUrl(String s) {
		url += s;
	}

	/** The store page's buy button says Buy or Subscribe, in the app's language. */
	public void setBuyButtonText(Context context) {
		boolean subs = getGoogleType().equals(BillingClient.ProductType.SUBS);
		url += "&buytext=" + Uri.encode(context.getString(subs ? R.string.subscribe_button : R.string.buy_button));
	}

	/** "subs" for the inventory types Billing queries as subscriptions, else "inapp". */
	public String getGoogleType() {
		String inv = Billing.getGoogleTypeFromCache(productId);
		if (inv.isEmpty())
			inv = invType;
		for (InAppInventoryType t : InAppInventoryType.values())
			if (t.name().equalsIgnoreCase(inv))
				return BillingClient.ProductType.SUBS;
		return inv.equalsIgnoreCase("subs") ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
	}

	public String getProductId() {
		return productId;
	}

	public InAppActionType getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "InAppAction{" + type + ", " + productId + ", " + price + ", " + callToAction + ", " + url + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(productId);
		out.writeString(price);
		out.writeString(invType);
		out.writeString(callToAction);
		out.writeString(url);
	}

	public static final Creator<InAppAction> CREATOR = new Creator<InAppAction>() {
		@Override
		public InAppAction createFromParcel(Parcel in) {
			return new InAppAction(InAppActionType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public InAppAction[] newArray(int size) {
			return new InAppAction[size];
		}
	};
}
