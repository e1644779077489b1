/* Stand-in for Google Play Billing types (imported under this package by the app): billing is unavailable here, nothing is ever bought. */
package playbilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
