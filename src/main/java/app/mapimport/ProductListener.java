package app.mapimport;

/**
 * Given to PremiumBilling.loadSubscriptions; the subscription found is handed on as a state (1
 * and 2 from the store, 3: read it from the user's account).
 */
public interface ProductListener {
    void setSubscriptionState(int state);
}
