package se.branefen.gpsorientering;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Forwards task completion to UserAccountActivity.onRegistrationComplete. The dispatcher's target must be
 * that activity.
 */
final class UserAccountCompleteListener implements OnCompleteListener {
    final ClickDispatcher owner;

    UserAccountCompleteListener(final ClickDispatcher value) {
        this.owner = value;
    }

    @Override
    public void onComplete(Task task) {
        ((UserAccountActivity) owner.target).onRegistrationComplete(task);
    }
}
