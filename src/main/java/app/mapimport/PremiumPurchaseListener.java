package app.mapimport;

/**
 * Given to PremiumBilling.launchPurchase; told how the purchase ended (0 done, other values a
 * failure or a pending purchase).
 */
public interface PremiumPurchaseListener {
    void onPurchaseResult(int resultCode);
}
