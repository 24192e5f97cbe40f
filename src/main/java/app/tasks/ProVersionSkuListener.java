/*
 * Billing callback that offers the upgrade once SKU details arrive. On an OK response it looks for
 * the entry whose SKU equals the stored id and shows a dialog quoting that entry's price. In that
 * dialog, OK starts a PurchaseClickListener and Cancel just cancels. Any other response code goes
 * to FullscreenActivity.showBillingError.
 */
package app.tasks;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.taldavan.circuitsafari.FullscreenActivity;

import app.util.PaintUtil;

import java.util.List;

public class ProVersionSkuListener implements SkuDetailsResponseListener {
    public final FullscreenActivity activity;
    /**
     * Compared exactly, with case, against each SkuDetails SKU.
     */
    public final String packageName;

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
        // Any nonzero response code skips the list and goes to showBillingError.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Each matching entry gets its own dialog. If nothing matches, nothing is shown and no
            // error is reported.
            for (final SkuDetails skuDetails : list) {
                if (this.packageName.equals(skuDetails.getSku())) {
                    FullscreenActivity fullscreenActivity = this.activity;
                    PurchaseClickListener purchaseListener = new PurchaseClickListener(fullscreenActivity, skuDetails);
                    CancelListener cancelListener = new CancelListener(fullscreenActivity);
                    AlertDialog.Builder builder = new AlertDialog.Builder(fullscreenActivity);
                    // The price string is taken as-is from SkuDetails.getPrice(), which the
                    // billing library returns already formatted.
                    builder.setMessage(PaintUtil.newBuilder("The pro version gives access to the oscilloscope for circuits with more than 50 nodes. Upgrade to the pro version for ").append(skuDetails.getPrice()).append("?").toString()).setPositiveButton("OK", purchaseListener).setNegativeButton("Cancel", cancelListener);
                    builder.create().show();
                }
            }
            // Returning here keeps the OK path from falling through to the error report.
            return;
        }
        FullscreenActivity.showBillingError(this.activity, result);
    }

    public ProVersionSkuListener(FullscreenActivity fullscreenActivity, String str) {
        this.activity = fullscreenActivity;
        this.packageName = str;
    }
}
