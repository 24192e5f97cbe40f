/*
 * Dialog button handler that starts a store purchase for the held SKU through the activity's
 * billing client. A failed launch is reported through the activity's billing error display, except
 * when the service is unavailable, which is passed over without a message.
 */
package app.tasks;

import android.content.DialogInterface;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.taldavan.circuitsafari.FullscreenActivity;


import lombok.RequiredArgsConstructor;

import org.json.JSONException;
import org.json.JSONObject;

@RequiredArgsConstructor
public class PurchaseClickListener implements DialogInterface.OnClickListener
{
	public final FullscreenActivity activity;
	public final SkuDetails skuDetails;

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		BillingClient client = activity.billingClient;
		// The store's own buy screen is started through ProxyBillingActivity; its result goes to
		// the client's PurchasesUpdatedListener.
		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(this.skuDetails).build();
		BillingResult result = client.launchBillingFlow(activity, params);
		int code;
		// Only codes other than OK and SERVICE_UNAVAILABLE reach showBillingError; e.g.
		// ITEM_ALREADY_OWNED is shown, while on OK the outcome arrives later through the purchases
		// listener.
		if ((code = result.getResponseCode()) != BillingClient.BillingResponseCode.OK) {
			if (code != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
				FullscreenActivity.showBillingError(activity, result);
			}
		}
	}
}
