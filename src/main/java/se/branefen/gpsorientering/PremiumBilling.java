/*
 * Keeps one process-wide billing client behind getInstance and tracks its connection in
 * connectionState. startConnection moves the state from 0 to 1 and hands a DeviceSyncListener to
 * the client, and isBillingReady checks that state against the client. Product details kept in
 * productDetails are searched by product id and offer id for prices, ownership and purchase
 * launch, so they must be loaded before those calls. handlePurchases tells the purchase screen
 * about a pending purchase and sends the one-time product to a server function.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.Application;

import app.mapimport.AccountListener;
import app.mapimport.PremiumPurchaseListener;
import app.mapimport.ProductListener;

import com.google.firebase.auth.FirebaseAuth;

import firebase.FirebaseDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

public final class PremiumBilling
{
    /**
     * Built once in the constructor; release() sets it to null, after which this instance must not
     * be used and getInstance builds a new one.
     */
    private com.android.billingclient.api.d_2 billingClient = null;
    AccountListener readyListener = null;
    PremiumPurchaseListener purchaseListener = null;
    ProductListener productListener = null;
    /**
     * Raw list searched by findProductDetails and isOwned; while it is null those loops throw, so
     * details must be loaded first.
     */
    List productDetails = null;

    // 0: Not started. 1: Starting. 2: Started. 3: Disconnected
    int connectionState = 0;

    /**
     * The singleton; release() clears it.
     */
    private static PremiumBilling instance;

    private PremiumBilling(Application application)
    {
        // The client is built from the application, with the purchase update listener set on the
        // builder.
        com.android.billingclient.api.c_2 billingClientBuilder = com.android.billingclient.api.d_2.d(application);
        billingClientBuilder.c(purchasesUpdatedListener);
        billingClientBuilder.b();
        billingClient =  billingClientBuilder.a();
    }

    public final void release()
    {
        // Ends the client and drops every listener and the singleton reference, so the next
        // getInstance call creates a fresh client.
        billingClient.a();
        billingClient = null;
        readyListener = null;
        purchaseListener = null;
        productListener = null;
        instance = null;
    }

    public static PremiumBilling getInstance(Application app)
    {
        // Only the first caller's Application is used; later arguments are ignored until
        // release().
        if (instance == null)
        {
            synchronized(PremiumBilling.class)
            {
                if (instance == null)
                    instance = new PremiumBilling(app);
            }
        }
        return instance;
    }

    /** product types:
     1 = one-time (in-app) product
     2 = monthly subscription
     3 = yearly subscription
     **/

    public final String getFormattedPrice(int productType)
    {
        // Returns empty text when billing is not ready, the product is unknown or the offer is
        // missing. Types 2 and 3 share one subscription product and differ only by offer id,
        // taking the first entry of that offer's list.
        if (!isBillingReady())
            return "";

        com.android.billingclient.api.t_2 pd = findProductDetails(productType);
        if (pd == null)
            return "";

        String formattedPrice = "";
        if (productType == 1)
            formattedPrice = pd.a().a();
        else if (productType == 2)
        {   com.android.billingclient.api.r_2 ot = findOfferToken(pd, "gpso-sub-monthly");
            if (ot != null)
                formattedPrice = ((com.android.billingclient.api.q) ((List) ot.a()).get(0)).a();
        }
        else if (productType == 3)
        {
            com.android.billingclient.api.r_2 ot = findOfferToken(pd, "gpso-sub-yearly");
            if (ot != null)
                formattedPrice = ((com.android.billingclient.api.q) ((List) ot.a()).get(0)).a();
        }

        return formattedPrice;
    }

    public final void loadInAppProducts()
    {
        // Queries products of type inapp and passes the answer to ServerSyncListener mode 0.
        com.android.billingclient.api.d_2 client = billingClient;
        com.android.billingclient.api.c0_2 b = com.android.billingclient.api.d0_2.a();
        b.b("inapp");
        com.android.billingclient.api.d0_2 queryProductDetailsParams = b.a();
        client.f(queryProductDetailsParams, new ServerSyncListener(this, 0));
    }

    public final void loadSubscriptions(ProductListener listener)
    {
        // The listener is stored before the subs query is sent, so the callback can reach it;
        // clearProductListener drops it again.
        productListener = listener;
        com.android.billingclient.api.d_2 client = billingClient;
        com.android.billingclient.api.c0_2 b = com.android.billingclient.api.d0_2.a();
        b.b("subs");
        com.android.billingclient.api.d0_2 queryProductDetailsParams = b.a();
        client.f(queryProductDetailsParams, new BillingAndDataCallback(this, 0));
    }

    public final boolean isOwned(int productType)
    {
        // Type 1 matches the one-time product id. Types 2 and 3 match the same subscription id and
        // then also need the monthly or yearly offer, and any other type gives false.
        if (productType == 1)
        {
            for (com.android.billingclient.api.t_2 product : (List<com.android.billingclient.api.t_2>) productDetails)
            {
                if (product.b().equals("se.branefen.gpsorientering.iap.premium10days"))
                    return true;
            }
        }
        else if (productType == 2)
        {
            for (com.android.billingclient.api.t_2 product : (List<com.android.billingclient.api.t_2>) productDetails)
            {
                if (product.b().equals("se.branefen.gpsorientering.sub.premium"))
                {
                    if (findOfferToken(product, "gpso-sub-monthly") != null)
                        return true;
                }
            }
        }
        else if (productType == 3)
        {
            for (com.android.billingclient.api.t_2 product : (List<com.android.billingclient.api.t_2>) productDetails)
            {
                if (product.b().equals("se.branefen.gpsorientering.sub.premium"))
                {
                    if (findOfferToken(product, "gpso-sub-yearly") != null)
                        return true;
                }
            }
        }

        return false;
    }

    public final boolean isBillingReady()
    {
        // Ready only when the client's check returns true and the state is 2. If that check
        // returns false after a start (2) or a disconnect (3), the state drops to 0 so
        // startConnection may try again, while a pending start (1) is left alone.
        boolean ready = false;
        if (billingClient.b())
        {
            if (connectionState == 2)
                ready = true;
        }
        else
        {   if (connectionState == 2 || connectionState == 3)
               connectionState = 0;
        }

        return ready;
    }

    public final void launchPurchase(Activity activity, PremiumPurchaseListener listener, int productType)
    {
        // Type 0 launches nothing. For types 2 and 3 the offer string comes from findOfferPrice
        // under the monthly or yearly offer id.
        if (productType == 0)
            return;

        purchaseListener = listener;
        List<com.android.billingclient.api.i_2> productList = new ArrayList<>();
        com.android.billingclient.api.t_2 pd = findProductDetails(productType);
        if (productType == 1)
        {
            com.android.billingclient.api.h b = com.android.billingclient.api.i_2.a();
            b.c(pd);
            com.android.billingclient.api.i_2 p = b.a();
            productList.add(p);
        }
        else if (productType == 2)
        {   String offerToken = findOfferPrice(pd, "gpso-sub-monthly");
            com.android.billingclient.api.h b = com.android.billingclient.api.i_2.a();
            b.c(pd);
            b.b(offerToken);
            com.android.billingclient.api.i_2 p = b.a();
            productList.add(p);
        }
        else if (productType == 3)
        {   String offerToken = findOfferPrice(pd, "gpso-sub-yearly");
            com.android.billingclient.api.h b = com.android.billingclient.api.i_2.a();
            b.c(pd);
            b.b(offerToken);
            com.android.billingclient.api.i_2 p = b.a();
            productList.add(p);
        }
        String userId = FirebaseAuth.getInstance().e().B();
        com.android.billingclient.api.g_2 b = com.android.billingclient.api.l_2.a();
        b.c(productList);
        b.b(userId);      // Provide unique identifier for the user (Firebase "uid")
        com.android.billingclient.api.l_2 flowParams = b.a();
        // A non-zero result from the launch call makes the purchase screen receive
        // onPurchaseResult(1); the cast requires the stored listener to be a
        // PremiumPurchaseActivity.
        if (billingClient.c(activity, flowParams).b() != 0)
        {   PremiumPurchaseActivity activityPurchase = (PremiumPurchaseActivity) purchaseListener;
            activityPurchase.onPurchaseResult(1);
        }
    }

    public final void clearPurchaseListener()
    {
        purchaseListener = null;
    }

    public final void startConnection(AccountListener listener)
    {
        // Acts only from state 0, so repeated calls while starting or started are ignored; state 1
        // marks the start as begun.
        if (connectionState != 0)
            return;
        readyListener = listener;
        connectionState = 1;

        billingClient.g(new DeviceSyncListener(this));
    }

    static void clearProductListener(PremiumBilling billing)
    {
        billing.productListener = null;
    }

    static void handlePurchases(PremiumBilling billing, com.android.billingclient.api.v_2 purchase)
    {
        Objects.requireNonNull(billing);
        // State 2 (pending) only tells an attached purchase screen onPurchaseResult(3). Otherwise
        // each product id is checked, and only the one-time product sends its order id, product id
        // and token to the europe-west1 function, whose result goes to PurchaseResultContinuation.
        String purchaseToken = purchase.d();
        List productIDList = purchase.b();
        String purchaseOrder = purchase.a();

        // Purchase state 2: pending
        if (purchase.c() == 2)
        {
            if (billing.purchaseListener != null)
            {   PremiumPurchaseActivity activity = (PremiumPurchaseActivity) billing.purchaseListener;
                activity.onPurchaseResult(3);
            }
        }
        else
        {
            for (String productID: (ArrayList<String>) productIDList)
            {
                if (productID.equals("se.branefen.gpsorientering.iap.premium10days"))
                {   Map<String, Object> data = new HashMap<>();
                    data.put("order_id", purchaseOrder);
                    data.put("product_id", productID);
                    data.put("purchase_token", purchaseToken);

                    com.google.firebase.functions.o_2.l(FirebaseDefaults.getApp(), "us-central1");
                    com.google.firebase.functions.o_2.l(FirebaseDefaults.getApp(), "europe-west1").k().a(data)
                            .continueWith(new PurchaseResultContinuation(billing));
                }
            }
        }
    }

    static void queryProducts(PremiumBilling billing, boolean device)
    {
        Objects.requireNonNull(billing);
        List<com.android.billingclient.api.a0_2> productList = new Vector<>();
        // With device true the query asks for the one-time product as inapp, and with false for
        // the subscription as subs; each query holds one product and is answered through
        // ObjectCallback mode 0.
        if (device)
        {   com.android.billingclient.api.z_2  b = com.android.billingclient.api.a0_2 .a();
            b.b("se.branefen.gpsorientering.iap.premium10days");
            b.c("inapp");
            productList.add(b.a());
        }
        else
        {   com.android.billingclient.api.z_2 b = com.android.billingclient.api.a0_2.a();
            b.b("se.branefen.gpsorientering.sub.premium");
            b.c("subs");
            productList.add(b.a());
        }

        com.android.billingclient.api.y_2 b = com.android.billingclient.api.b0_2.a();
        b.b(productList);
        com.android.billingclient.api.b0_2 queryProductDetailsParams = b.a();

        billing.billingClient.e(queryProductDetailsParams, new ObjectCallback(billing, 0));
    }

    private com.android.billingclient.api.t_2 findProductDetails(int productType)
    {
        // Unknown types search for a placeholder id that matches nothing, giving null. Types 2 and
        // 3 resolve to the same subscription product, and if several entries share an id the last
        // one wins.
        String productID = "Invalid product ID";
        if (productType == 1)
            productID = "se.branefen.gpsorientering.iap.premium10days";
        else if (productType == 2)
            productID = "se.branefen.gpsorientering.sub.premium";
        else if (productType == 3)
            productID = "se.branefen.gpsorientering.sub.premium";

        com.android.billingclient.api.t_2 productDetails = null;
        for (com.android.billingclient.api.t_2 product : (List<com.android.billingclient.api.t_2>) this.productDetails)
        {
            if (product.b().equals(productID))
               productDetails = product;
        }
        return productDetails;
    }

    private String findOfferPrice(com.android.billingclient.api.t_2 details, String offerID)
    {
        // Returns the value of the last offer whose id matches, or empty text when none matches.
        String offerPrice = "";
        for (com.android.billingclient.api.s offer: (List<com.android.billingclient.api.s>) details.d())
        {
            if (offer.a().equals(offerID))
                offerPrice = offer.b();
        }

        return offerPrice;
    }
    private com.android.billingclient.api.r_2 findOfferToken(com.android.billingclient.api.t_2 pd, String offerID)
    {
        // Same scan as findOfferPrice, but it returns the offer's other value, or null when no
        // offer matches, which callers treat as not found.
        com.android.billingclient.api.r_2 offerToken = null;
        for (com.android.billingclient.api.s offer: (List<com.android.billingclient.api.s>) pd.d())
        {
            if (offer.a().equals(offerID))
                offerToken = offer.c();
        }
        return offerToken;
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor hands it to the builder.
     */
    private com.android.billingclient.api.x_2 purchasesUpdatedListener = new ResultCallbacks(this);
}
