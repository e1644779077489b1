/* Stand-in for Google Play Billing types (imported under this package by the app): billing is unavailable here, nothing is ever bought. */
package playbilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> products);
}
