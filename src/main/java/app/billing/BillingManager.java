/*
 * Drives in-app purchases and subscriptions for a MainActivity through the Android billing client.
 * The constructor connects at once; a successful setup sets GameSettings.autoZoomEnabled and
 * restores owned purchases. The public purchase methods check readiness, pending purchases or
 * subscription support, then query product details and launch the billing flow. Completed flows
 * return through onPurchasesUpdated into handlePurchases, which acknowledges the two subscription
 * products, consumes the rest, and sets GameSettings flags before calling the registered
 * callbacks. Client results arrive asynchronously in listener callbacks, and exceptions are caught
 * and passed to MainActivity.logError.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.util.ArrayList;
import java.util.List;

import app.codec2.GameSettings;

import playbilling.AcknowledgeParams;
import playbilling.AcknowledgeResponseListener;
import playbilling.BillingClientStateListener;
import playbilling.ConsumeParams;
import playbilling.ConsumeResponseListener;
import playbilling.ProductDetailsResponseListener;
import playbilling.PurchaseUpdateListener;
import playbilling.PurchasesResponseListener;
import playbilling.QueryPurchasesParams;

public class BillingManager implements PurchaseUpdateListener {
    public boolean ready = false;
    /**
     * Created by startConnection and set to null by disconnect. After that, purchaseInApp shows
     * the not-supported dialog and purchaseSubscription does nothing.
     */
    private BillingClient billingClient;
    private MainActivity activity;
    /**
     * handlePurchases acknowledges oneYearAdFreeSku and chatServiceSku as subscriptions and
     * consumes every other purchased id; premiumSku also sets GameSettings.onlineGame in
     * handlePurchase.
     */
    public String analyzeTenGamesSku = "wsaur_analyze_ten_games";
    public String oneYearAdFreeSku = "wsaur_one_year_adfree";
    public String chatServiceSku = "wsaur_chat_service_one_year";
    public String premiumSku = "wordosaurpremiumnumber";
    /**
     * Called only from the subscription acknowledge path, for user flows and restored purchases
     * alike.
     */
    private ResultCallback resultListener;
    /**
     * Gets results only for purchases delivered through onPurchasesUpdated; restorePurchases
     * passes null instead.
     */
    private PurchaseCallback purchaseCallback;

    public interface ResultCallback {
        void onResult(boolean success);
    }
    public interface PurchaseCallback {
        void onSuccess(ArrayList<String> productIds);
        void onFailure();
    }

    /**
     * Connecting here means billingClient exists right after construction, but it is not ready
     * until setup reports OK.
     */
    public BillingManager(MainActivity activity) {
        this.activity = activity;
        startConnection();
    }
    /**
     * A null callback means nothing happens. An already acknowledged purchase reports true at
     * once. Otherwise the client acknowledges by purchase token, and the callback later gets true
     * only for an OK response. A null billingClient leaves the callback uncalled.
     */
    private void acknowledge(Purchase purchase, AckCallback callback) {
        try {
            if (callback != null) {
                if (purchase.isAcknowledged()) {
                    //handled and done
                    callback.onResult(true);
                }
                else if (billingClient != null) {
                    AcknowledgeParams acknowledgeParams =
                            AcknowledgeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                    billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgeResponseListener() {
                        @Override
                        public void onAcknowledgeResponse(BillingResult billingResult) {
                            //success - fail
                            callback.onResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }
    /**
     * Two steps: query the details of the single product, then, in the asynchronous response,
     * launch the flow for the product whose id matches case-insensitively. The response code is
     * not checked, and a null product list launches nothing.
     */
    private void launchPurchaseFlow(String productId, String productType) {
        try {
            //querying content for selected sku
            List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder().setProductList(skuList).build();
            //getting query results
            if (billingClient != null) {
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> products) {
                        if (products != null) {
                            for (ProductDetails product : products) {
                                //find selected product
                                if (product.getProductId().equalsIgnoreCase(productId)) {
                                    //set purchase flow params
                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                    // Subscriptions need an offer token; in-app products are added
                                    // without one.
                                    if (productType.equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                                        //selects offer, empty if no offers has set for the selected product
                                        String offerToken = "";
                                        if(product.getSubscriptionOfferDetails() != null) {
                                            // Takes the first offer whose token is not empty; if
                                            // there are no offers or every token is empty, the
                                            // empty string is used.
                                            for (ProductDetails.SubscriptionOfferDetails offerDetails : product.getSubscriptionOfferDetails()) {
                                                offerToken = offerDetails.getOfferToken();
                                                if (!offerToken.isEmpty())
                                                    break;
                                            }
                                        }
                                        productDetailsParamsList.add(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        // Refer to a recent catalog call to retrieve the offer details.
                                                        .setProductDetails(product)
                                                        .setOfferToken(offerToken)
                                                        .build()
                                        );
                                    } else if (productType.equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                                        productDetailsParamsList.add(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(product)
                                                        .build()
                                        );
                                    }
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();
                                    // Uses the activity field as it stands when the response
                                    // arrives, so setActivity changes which activity hosts the
                                    // flow.
                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                }
                            }
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }
    /**
     * Queries owned in-app purchases only when the client is ready; otherwise the listener is
     * never called. It returns null on every path, so results come only through the listener.
     */
    private List<Purchase> queryInAppPurchases(PurchasesResponseListener listener) {
        try {
            if (billingClient.isReady()) {
                //getting all purchases
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        listener);
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
        return null;
    }
    /**
     * Runs after setup with a null PurchaseCallback, so no pending dialogs and no PurchaseCallback
     * calls happen. resultListener still hears about subscription acknowledgements. The in-app and
     * subscription queries run independently and asynchronously.
     */
    private void restorePurchases() {
        try {
            queryInAppPurchases(new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                    // An empty in-app list is skipped, so only the subscription result can reach
                    // the branch of handlePurchases that clears both subscription flags.
                    if (purchases.size() > 0) {
                        //handle purchases
                        handlePurchases(purchases, null);
                    }

                }
            });
            // Subscriptions are queried only when the feature is supported; otherwise their flags
            // keep their current values.
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                //getting all subscriptions
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                                //handle subscriptions
                                handlePurchases(purchases, null);
                            }
                        });
            }
        }
        catch (Exception ex){
            MainActivity.logError(ex);
        }
    }
    /**
     * Handles purchases that are not subscriptions. An acknowledged purchase is reported as
     * success at once; any other purchase is consumed by its token, and the outcome comes back in
     * the consume listener.
     */
    private void handlePurchase(Purchase purchase, PurchaseCallback callback) {
        try {
            if (purchase.isAcknowledged()) {
                //already acknowledged - handled - return just the purchased items
                if (callback != null)
                    callback.onSuccess(new ArrayList<>(purchase.getProducts()));
            }
            else {
                //not acknowledged yet - consume it
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

                        //handling results
                        if (purchase.getProducts().contains(premiumSku)) {
                            GameSettings.onlineGame = success;
                        }

                        if (callback != null) {
                            if (success) {
                                // Callbacks get a new list copied from the purchase's product ids.
                                callback.onSuccess(new ArrayList<>(purchase.getProducts()));
                            } else {
                                callback.onFailure();
                            }
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }
    /**
     * Needs a ready client. Existing in-app purchases are checked first: any PENDING one shows a
     * dialog and blocks the new flow; otherwise the flow starts from the query callback.
     */
    private void purchaseInApp(String productId) {
        try {
            if (billingClient != null && billingClient.isReady()) {
                queryInAppPurchases(new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                        boolean pending = false;
                        if (purchases.size() > 0) {
                            for (Purchase entry : purchases) {
                                if (entry.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    //earlier purchase pending
                                    pending = true;
                                    break;
                                }
                            }
                        }
                        if (pending) {
                            activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.your_last_purchase_is_pending));
                            return;
                        }
                        launchPurchaseFlow(productId, BillingClient.ProductType.INAPP);
                    }
                });
            }
            else {
                activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.inapp_purchase_not_supported));
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }
    /**
     * Only OK launches the flow and FEATURE_NOT_SUPPORTED shows a dialog; any other code, or a
     * null client, does nothing visible.
     */
    private void purchaseSubscription(String productId) {
        try {
            if (billingClient != null) {
                BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        launchPurchaseFlow(productId, BillingClient.ProductType.SUBS);
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        activity.showErrorDialog(R.string.d_oops, activity.getString(R.string.subscriptions_not_supported));
                        break;
                }
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }

    }
    /**
     * Processes each purchase by its state. A null or empty list clears
     * GameSettings.dictionaryLoaded and GameSettings.autoTilePlacement. With several purchases the
     * callback can fire once per purchase, and some of those calls come later from asynchronous
     * acknowledge or consume responses.
     */
    private void handlePurchases(List<Purchase> purchases, PurchaseCallback callback) {
        try {
            if (purchases != null && purchases.size() > 0) {
                //handle purchases...
                for (Purchase entry: purchases) {
                    switch (entry.getPurchaseState()) {
                        // Pending purchases are left untouched; the dialog appears only when a
                        // callback is given, which excludes restores.
                        case Purchase.PurchaseState.PENDING:
                            //nothing to do - waiting for [asynchronous payment...]
                            if (callback != null) {
                                //earlier purchase pending
                                activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.your_current_purchase_pending_txt));
                            }
                            break;
                        case Purchase.PurchaseState.PURCHASED:
                            //acknowledge subscription purchases - consuming is necessary to inapp purchases
                            if (entry.getProducts().contains(oneYearAdFreeSku.toLowerCase()) || entry.getProducts().contains(chatServiceSku.toLowerCase())) {
                                // The match here lowercases the ids, but the handler below and the
                                // default branch compare them as stored. Both agree only while the
                                // ids are lowercase, as the current values are.
                                acknowledge(entry, new AckCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        //handling results
                                        if (entry.getProducts().contains(chatServiceSku)) {
                                            GameSettings.dictionaryLoaded = success;
                                        }
                                        else if (entry.getProducts().contains(oneYearAdFreeSku)) {
                                            GameSettings.autoTilePlacement = success;
                                        }

                                        if (callback != null) {
                                            if (success)
                                                callback.onSuccess(new ArrayList<>(entry.getProducts()));
                                            else
                                                callback.onFailure();
                                        }
                                        if (resultListener != null)
                                            resultListener.onResult(success);
                                    }
                                });
                            }
                            else {
                                //inapp purchases - consume them
                                handlePurchase(entry, callback);
                            }
                            break;
                        // Any other state clears the matching subscription flag and reports
                        // failure.
                        default:
                            if (entry.getProducts().contains(chatServiceSku)) {
                                GameSettings.dictionaryLoaded = false;
                            }
                            else if (entry.getProducts().contains(oneYearAdFreeSku)) {
                                GameSettings.autoTilePlacement = false;
                            }
                            if (callback != null) {
                                callback.onFailure();
                            }
                    }
                }
            }
            else {
                //nothing purchased
                GameSettings.dictionaryLoaded = false;
                GameSettings.autoTilePlacement = false;
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }
    /**
     * Builds the client with this object as the purchase listener and pending purchases enabled.
     * On setup OK, GameSettings.autoZoomEnabled becomes true and purchases are restored; any other
     * code sets it false. The disconnect callback is empty, so nothing reconnects here.
     */
    private void startConnection(){
        try {
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            GameSettings.autoZoomEnabled = true;
                            restorePurchases();
                        }
                        else {
                            GameSettings.autoZoomEnabled = false;
                        }
                    }
                    catch (Exception ex) {
                        MainActivity.logError(ex);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }

    /**
     * OK passes the purchases to handlePurchases with the stored callback. USER_CANCELED is silent
     * and calls no callback, and every other code reports onFailure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        try {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    handlePurchases(purchases, purchaseCallback);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    break;
                default:
                    if (purchaseCallback != null) {
                        purchaseCallback.onFailure();
                    }
            }
        }
        catch (Exception ex) {
            MainActivity.logError(ex);
        }
    }
    /**
     * Returns null on every call.
     */
    public String getPurchaseToken(){
        String result = null;
        return result;
    }
    /**
     * After this the manager has no client. startConnection is private and only the constructor
     * calls it, so a new connection needs a new BillingManager.
     */
    public void disconnect(){
        if (billingClient != null)
            billingClient.endConnection();
        billingClient = null;
    }
    public void purchaseOneYearAdFree() {
        purchaseSubscription(oneYearAdFreeSku);
    }
    public void purchaseAnalyzeTenGames() {
        purchaseInApp(analyzeTenGamesSku);
    }
    public void purchaseChatService() {
        purchaseSubscription(chatServiceSku);
    }
    public void purchasePremium() {
        purchaseInApp(premiumSku);
    }
    public void setResultListener(ResultCallback listener){
        this.resultListener = listener;
    }
    public void setPurchaseCallback(PurchaseCallback callback){
        this.purchaseCallback = callback;
    }
    /**
     * Dialogs and billing flows started after this use the new activity.
     */
    public void setActivity(MainActivity activity){
        this.activity = activity;
    }
    /**
     * Private result type used by acknowledge, separate from the public ResultCallback.
     */
    private interface AckCallback {
        void onResult(boolean success);
    }
}
