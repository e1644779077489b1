/* Stand-in for Google Play Billing types (imported under this package by the app): billing is unavailable here, nothing is ever bought. */
package playbilling;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
