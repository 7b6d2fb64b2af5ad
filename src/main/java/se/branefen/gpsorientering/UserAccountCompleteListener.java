package se.branefen.gpsorientering;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Forwards task completion to UserAccountActivity.onRegistrationComplete. The dispatcher's target must be
 * that activity.
 */
final class UserAccountCompleteListener implements OnCompleteListener {
    final ClickDispatcher towner;

    UserAccountCompleteListener(final ClickDispatcher value) {
        this.towner = value;
    }

    @Override
    public void onComplete(Task task) {
        ((UserAccountActivity) towner.target).onRegistrationComplete(task);
    }
}
