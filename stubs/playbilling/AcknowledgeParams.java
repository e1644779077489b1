/* Stand-in for Google Play Billing types (imported under this package by the app): billing is unavailable here, nothing is ever bought. */
package playbilling;

public class AcknowledgeParams {
    private final String purchaseToken;

    private AcknowledgeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public String getPurchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; return this; }

        public AcknowledgeParams build() { return new AcknowledgeParams(purchaseToken); }
    }
}
