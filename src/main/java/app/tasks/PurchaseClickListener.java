package app.tasks;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog button handler that starts a purchase for the one SkuDetails it was built with.
 */
@RequiredArgsConstructor
public class PurchaseClickListener implements DialogInterface.OnClickListener
{
	public final FullscreenActivity activity;
	public final SkuDetails skuDetails;

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		b.a.a.a.c_2 client = activity.billingClient;
		SkuDetails skuDetails = this.skuDetails;
		// The list only ever holds this one entry, so the multi-SKU checks below never apply. A
		// null skuDetails is still rejected with IllegalArgumentException.
		ArrayList<SkuDetails> list = new ArrayList<>();
		list.add(skuDetails);

		if (list.isEmpty()) {
			throw new IllegalArgumentException("SkuDetails must be provided.");
		}
		int i = 0;
		while (i < list.size()) {
			if (list.get(i) == null) {
				throw new IllegalArgumentException("SKU cannot be null.");
			}
			++i;
		}
		if (list.size() > 1) {
			final SkuDetails first = list.get(0);
			final String type = first.b();
			int j = 0;
			while (j < list.size()) {
				if (!type.equals(list.get(j).b())) {
					throw new IllegalArgumentException("SKUs should have the same type.");
				}
				++j;
			}
			final String packageName = first.c();
			int k = 0;
			while (k < list.size()) {
				if (!packageName.equals(list.get(k).c())) {
					throw new IllegalArgumentException("All SKUs must have the same package name.");
				}
				++k;
			}
		}

		final b.a.a.a.f_2 params = new b.a.a.a.f_2();
		// True when the first SKU's c() is non-empty; every other extra field is fixed below, so
		// this alone decides whether the billingClient.l check can fail.
		params.a = !list.get(0).c().isEmpty();
		params.b = null;
		params.e = null;
		params.c = null;
		params.d = null;
		params.f = 0;
		params.g = list;
		params.h = false;
		final b.a.a.a.d_2 billingClient = (b.a.a.a.d_2) client;
		b.a.a.a.g result;

		// Every early exit sets result, reports it through billingClient.d.b_4.a.a and breaks out,
		// so the check at the end runs exactly once.
		launch:
		{
			if (!billingClient.b()) {
				result = b.a.a.a.r.l;
				billingClient.d.b_4.a.a(result, null);
				break launch;
			}
			final ArrayList skuList = new ArrayList();
			skuList.addAll(params.g);
			final SkuDetails firstSku = (SkuDetails) skuList.get(0);
			final String skuType = firstSku.b();
			if (skuType.equals("subs") && !billingClient.i) {
				b.c.a.a.e.e.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
				result = b.a.a.a.r.n;
				billingClient.d.b_4.a.a(result, null);
				break launch;
			}
			final String oldSku = params.c;
			if (oldSku != null && !billingClient.j) {
				b.c.a.a.e.e.a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
				result = b.a.a.a.r.o;
				billingClient.d.b_4.a.a(result, null);
				break launch;
			}
			if ((params.h || params.b != null || params.e != null || params.f != 0 || params.a) && !billingClient.l) {
				b.c.a.a.e.e.a_2.b("BillingClient", "Current client doesn't support extra params for buy intent.");
				result = b.a.a.a.r.g;
				billingClient.d.b_4.a.a(result, null);
				break launch;
			}
			if (skuList.size() > 1 && !billingClient.q) {
				b.c.a.a.e.e.a_2.b("BillingClient", "Current client doesn't support multi-item purchases.");
				result = b.a.a.a.r.p;
				billingClient.d.b_4.a.a(result, null);
				break launch;
			}
			// Builds "x, y, z" from each SkuDetails' toString for logging; the separator follows
			// every item but the last.
			String skuNames = "";
			for (int index = 0; index < skuList.size(); ++index) {
				final String previous = String.valueOf(skuNames);
				final String current = String.valueOf(skuList.get(index));
				final StringBuilder sb = new StringBuilder(previous.length() + current.length());
				sb.append(previous);
				sb.append(current);
				skuNames = sb.toString();
				if (index < skuList.size() - 1) {
					final String joined = String.valueOf(skuNames);
					final StringBuilder sb2 = new StringBuilder(joined.length() + 2);
					sb2.append(joined);
					sb2.append(", ");
					skuNames = sb2.toString();
				}
			}
			final String names = String.valueOf(skuNames);
			final int length = names.length();
			// 41 is the length of the two fixed literals: 28 + 13.
			final StringBuilder sb3 = new StringBuilder(length + 41 + skuType.length());
			sb3.append("Constructing buy intent for ");
			sb3.append(names);
			sb3.append(", item type: ");
			sb3.append(skuType);
			b.c.a.a.e.e.a_2.a("BillingClient", sb3.toString());

			Callable callable;
			// Only this branch builds a Bundle. Without billingClient.l, the call is f0 when an
			// old SKU is set and j otherwise.
			if (billingClient.l) {
				final boolean pendingSupported = billingClient.n;
				final boolean pendingEnabled = billingClient.s;
				final String libraryVersion = billingClient.b_4;
				final Bundle bundle = new Bundle();
				bundle.putString("playBillingLibraryVersion", libraryVersion);
				final int prorationMode = params.f;
				if (prorationMode != 0) {
					bundle.putInt("prorationMode", prorationMode);
				}
				if (!TextUtils.isEmpty((CharSequence)params.b)) {
					bundle.putString("accountId", params.b);
				}
				if (!TextUtils.isEmpty((CharSequence)params.e)) {
					bundle.putString("obfuscatedProfileId", params.e);
				}
				if (params.h) {
					bundle.putBoolean("vr", true);
				}
				if (!TextUtils.isEmpty((CharSequence)params.c)) {
					bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{params.c})));
				}
				if (!TextUtils.isEmpty((CharSequence)params.d)) {
					bundle.putString("oldSkuPurchaseToken", params.d);
				}
				if (!TextUtils.isEmpty(null)) {
					bundle.putString("oldSkuPurchaseId", (String)null);
				}
				if (!TextUtils.isEmpty(null)) {
					bundle.putString("paymentsSessionData", (String)null);
				}
				if (pendingSupported && pendingEnabled) {
					bundle.putBoolean("enablePendingPurchases", true);
				}
				final ArrayList<String> detailsTokens = new ArrayList<>();
				final ArrayList<String> offerIdTokens = new ArrayList<>();
				final ArrayList<String> offerIds = new ArrayList<>();
				final ArrayList<Integer> offerTypes = new ArrayList<>();
				final int size = skuList.size();
				boolean hasOfferTypes = false;
				boolean hasOfferIdTokens = false;
				boolean hasOfferIds = false;
				for (int index = 0; index < size; ++index) {
					final SkuDetails details = (SkuDetails)skuList.get(index);
					// Details tokens are kept only when non-empty, so that list can be shorter
					// than the SKU list. The three offer lists get one entry per SKU, so their
					// indexes stay aligned.
					if (!details.b.optString("skuDetailsToken").isEmpty()) {
						detailsTokens.add(details.b.optString("skuDetailsToken"));
					}
					final String json = details.a;
					String offerIdToken;
					try {
						// JSON that fails to parse gives an empty offer token instead of aborting
						// the purchase.
						offerIdToken = new JSONObject(json).optString("offer_id_token");
					}
					catch (JSONException ex) {
						offerIdToken = "";
					}
					final String offerId = details.b.optString("offer_id");
					final int offerType = details.b.optInt("offer_type");
					offerIdTokens.add(offerIdToken);
					hasOfferIdTokens |= !TextUtils.isEmpty((CharSequence)offerIdToken);
					offerIds.add(offerId);
					hasOfferIds |= !TextUtils.isEmpty((CharSequence)offerId);
					offerTypes.add(offerType);
					hasOfferTypes |= (offerType != 0);
				}
				if (!detailsTokens.isEmpty()) {
					bundle.putStringArrayList("skuDetailsTokens", detailsTokens);
				}
				// Offer tokens need billingClient.q; without it the flow ends with r.h before any
				// request is sent.
				if (hasOfferIdTokens) {
					if (billingClient.q) {
						bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
					}
					else {
						result = b.a.a.a.r.h;
						billingClient.d.b_4.a.a(result, null);
						break launch;
					}
				}
				if (hasOfferIds) {
					bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
				}
				if (hasOfferTypes) {
					bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
				}
				final boolean noPackageName = TextUtils.isEmpty((CharSequence)firstSku.c());
				boolean hasPackageName = false;
				if (!noPackageName) {
					bundle.putString("skuPackageName", firstSku.c());
					hasPackageName = true;
				}
				if (!TextUtils.isEmpty((CharSequence)null)) {
					bundle.putString("accountName", (String)null);
				}
				if (skuList.size() > 1) {
					final ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
					for (int index = 1; index < skuList.size(); ++index) {
						additionalSkus.add(((SkuDetails)skuList.get(index)).a());
					}
					bundle.putStringArrayList("additionalSkus", additionalSkus);
				}
				// The proxy package is read from the launching intent. If that package is not
				// installed, its version is sent as "package not found" and the purchase goes on.
				if (!TextUtils.isEmpty((CharSequence)activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
					final String stringExtra = activity.getIntent().getStringExtra("PROXY_PACKAGE");
					bundle.putString("proxyPackage", stringExtra);
					try {
						bundle.putString("proxyPackageVersion", billingClient.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
					}
					catch (PackageManager.NameNotFoundException ex2) {
						bundle.putString("proxyPackageVersion", "package not found");
					}
				}
				// The first matching rule wins: 15 needs r_2 and a package name, 9 needs n, 7
				// needs params.h; otherwise 6.
				int requestVersion = 6;
				if (billingClient.r_2 && hasPackageName) {
					requestVersion = 15;
				}
				else if (billingClient.n) {
					requestVersion = 9;
				}
				else if (params.h) {
					requestVersion = 7;
				}
				callable = new b.a.a.a.e0(billingClient, requestVersion, firstSku, skuType, params, bundle);
			}
			else {
				if (oldSku != null) {
					callable = new b.a.a.a.f0(billingClient, params, firstSku);
				}
				else {
					callable = new b.a.a.a.j(billingClient, firstSku, skuType);
				}
			}
			// Both the submit and the wait are limited to 5000 ms. A timeout or cancellation
			// becomes r.m; any other exception becomes r.l.
			final Future future = billingClient.f(callable, 5000L, null);
			try {
				final Bundle response = (Bundle)future.get(5000L, TimeUnit.MILLISECONDS);
				final int responseCode = b.c.a.a.e.e.a_2.d(response, "BillingClient");
				final String debugMessage = b.c.a.a.e.e.a_2.e(response, "BillingClient");
				// A non-zero response code goes to billingClient.e with the debug message, not to
				// the listener that the other failures use.
				if (responseCode != 0) {
					final StringBuilder sb4 = new StringBuilder(52);
					sb4.append("Unable to buy item, Error response code: ");
					sb4.append(responseCode);
					b.c.a.a.e.e.a_2.b("BillingClient", sb4.toString());
					result = new b.a.a.a.g();
					result.a = responseCode;
					result.b = debugMessage;
					billingClient.e(result);
					break launch;
				}
				// If the response has no BUY_INTENT, getParcelable yields null and that null is
				// passed on.
				final Intent intent = new Intent(activity, ProxyBillingActivity.class);
				intent.putExtra("BUY_INTENT", (PendingIntent)response.getParcelable("BUY_INTENT"));
				activity.startActivity(intent);
				result = b.a.a.a.r.k;
			}
			catch (TimeoutException | CancellationException ex4) {
				final String timedOut = String.valueOf(skuNames);
				// Capacity is only a size hint: 50 + 18 literal characters here, 51 + 18 below.
				final StringBuilder sb6 = new StringBuilder(timedOut.length() + 68);
				sb6.append("Time out while launching billing flow: ; for sku: ");
				sb6.append(skuNames);
				sb6.append("; try to reconnect");
				b.c.a.a.e.e.a_2.b("BillingClient", sb6.toString());
				result = b.a.a.a.r.m;
				billingClient.d.b_4.a.a(result, null);
			}
			catch (Exception ex5) {
				final String failed = String.valueOf(skuNames);
				final StringBuilder sb5 = new StringBuilder(failed.length() + 69);
				sb5.append("Exception while launching billing flow: ; for sku: ");
				sb5.append(skuNames);
				sb5.append("; try to reconnect");
				b.c.a.a.e.e.a_2.b("BillingClient", sb5.toString());
				result = b.a.a.a.r.l;
				billingClient.d.b_4.a.a(result, null);
			}
		}
		// Zero and 2 show nothing; every other code opens the billing error dialog.
		int code;
		if ((code = result.a) != 0) {
			if (code != 2) {
				FullscreenActivity.showBillingError(activity, result);
			}
		}
	}
}
