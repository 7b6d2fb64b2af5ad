package app.mapimport;

/**
 * Told by PremiumBilling how its connection to the store stands (2: connected and ready, so the
 * products can be loaded).
 */
public interface AccountListener {
    void onStateChanged(int state);
}
