/*
 * Receives asynchronous results from the billing library and from a database read, and forwards
 * them into the fields and methods of the owning object. As a purchase listener, the owner is a
 * PremiumBilling whose purchaseListener is a PremiumPurchaseActivity; as a value listener, the
 * owner is a FileDownloadActivity. Both database callbacks end the same way: they queue the
 * current code, reset the index to zero and restart the download loop.
 */
package se.branefen.gpsorientering;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.database.DataSnapshot;

import java.util.List;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * Callbacks for purchase updates and file download lookups; the owner decides which one is used.
 */
final class ResultCallbacks implements ValueEventListener, PurchasesUpdatedListener {
    /**
     * Untyped: each callback casts it, so a wrong owner type fails with ClassCastException only
     * when that callback fires.
     */
    final Object owner;

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List list) {
        // Response code 0 is the library's OK and 1 its user-cancelled code; the listener gets 2
        // for a cancel and 1 for any other outcome, including OK with a null list.
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (Purchase purchase : (List<Purchase>) list) {
                PremiumBilling.handlePurchases((PremiumBilling) this.owner, purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // With no registered listener, a cancel or failure is dropped without any notice.
            if (((PremiumBilling) this.owner).purchaseListener != null) {
                ((PremiumPurchaseActivity) (((PremiumBilling) this.owner).purchaseListener)).onPurchaseResult(2);
            }
        } else if (((PremiumBilling) this.owner).purchaseListener != null) {
            ((PremiumPurchaseActivity) (((PremiumBilling) this.owner).purchaseListener)).onPurchaseResult(1);
        }
    }

    /**
     * A failed read still queues the code and continues the download, with errorMessage set and
     * published left unchanged.
     */
    @Override
    public final void onCancelled(DatabaseError error) {
        ((FileDownloadActivity) this.owner).errorMessage = error.getMessage();
        ((FileDownloadActivity) this.owner).pendingFiles.add(((FileDownloadActivity) this.owner).code);
        ((FileDownloadActivity) this.owner).fileCount = ((FileDownloadActivity) this.owner).pendingFiles.size();
        ((FileDownloadActivity) this.owner).fileIndex = 0;
        ((FileDownloadActivity) this.owner).downloadNext();
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        for (DataSnapshot child : snapshot.getChildren()) {
            // A published course is marked published when a child's key equals the current code.
            // The code is queued whether or not any child matched.
            if (child.e().equals(((FileDownloadActivity) this.owner).code)) {
                ((FileDownloadActivity) this.owner).published = true;
            }
        }
        ((FileDownloadActivity) this.owner).pendingFiles.add(((FileDownloadActivity) this.owner).code);
        ((FileDownloadActivity) this.owner).fileCount = ((FileDownloadActivity) this.owner).pendingFiles.size();
        ((FileDownloadActivity) this.owner).fileIndex = 0;
        ((FileDownloadActivity) this.owner).downloadNext();
    }

    public ResultCallbacks(Object owner) {
        this.owner = owner;
    }
}
