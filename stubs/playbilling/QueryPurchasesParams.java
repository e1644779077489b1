/* Stand-in for Google Play Billing types (imported under this package by the app): billing is unavailable here, nothing is ever bought. */
package playbilling;

public class QueryPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setProductType(String productType) { return this; }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
