/*
 * Turns the outcome of a purchase task into a result code for the purchase screen. It reports 0 on
 * success, 3 when the failure message is exactly "purchase pending", and 1 for any other failure.
 * The listener is optional, and "OK" or "Error" is returned whether or not it is set.
 */
package se.branefen.gpsorientering;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class PurchaseResultContinuation implements Continuation {
    final PremiumBilling owner;

    PurchaseResultContinuation(PremiumBilling owner) {
        this.owner = owner;
    }

    @Override
    public final Object then(Task task) {
        if (task.isSuccessful()) {
            if (owner.purchaseListener != null) {
                ((PremiumPurchaseActivity)owner.purchaseListener).onPurchaseResult(0);
            }
            return "OK";
        } else {
            // A failure without an exception gets an empty message, which reports code 1.
            String errorMessage = task.getException() != null ? task.getException().getMessage() : "";
            if (owner.purchaseListener != null) {
                if (errorMessage.equals("purchase pending")) {
                    ((PremiumPurchaseActivity) owner.purchaseListener).onPurchaseResult(3);
                } else {
                    ((PremiumPurchaseActivity) owner.purchaseListener).onPurchaseResult(1);
                }
            }
        }
        return "Error";
    }
}
