package app.tasks;

import android.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.taldavan.circuitsafari.FullscreenActivity;

import app.util.PaintUtil;

import java.util.List;

/**
 * Shows the upgrade dialog for each entry in the list that matches packageName.
 */
public class ProVersionSkuListener implements b.a.a.a.i {
    public final FullscreenActivity activity;
    public final String packageName;

    @Override
    public void a(b.a.a.a.g result, List<SkuDetails> list) {
        // Any nonzero result.a skips the list and goes to handleBillingError.
        if (result.a == 0) {
            for (final SkuDetails skuDetails : list) {
                // One dialog is shown per matching entry. If there are duplicate matches, the user
                // sees stacked dialogs.
                if (this.packageName.equals(skuDetails.a())) {
                    FullscreenActivity fullscreenActivity = this.activity;
                    PurchaseClickListener purchaseListener = new PurchaseClickListener(fullscreenActivity, skuDetails);
                    CancelListener cancelListener = new CancelListener(fullscreenActivity);
                    AlertDialog.Builder builder = new AlertDialog.Builder(fullscreenActivity);
                    // The price string is appended as it comes from the entry. It is not formatted
                    // here.
                    builder.setMessage(PaintUtil.newBuilder("The pro version gives access to the oscilloscope for circuits with more than 50 nodes. Upgrade to the pro version for ").append(skuDetails.b.optString("price")).append("?").toString()).setPositiveButton("OK", purchaseListener).setNegativeButton("Cancel", cancelListener);
                    builder.create().show();
                }
            }
            return;
        }
        FullscreenActivity.handleBillingError(this.activity, result);
    }

    public ProVersionSkuListener(FullscreenActivity fullscreenActivity, String str) {
        this.activity = fullscreenActivity;
        this.packageName = str;
    }
}
