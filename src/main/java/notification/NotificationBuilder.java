package notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/**
 * Builds the notification of a foreground service in the given channel (the service creates the
 * channel).
 */
public final class NotificationBuilder {

	private final Notification.Builder builder;

	public NotificationBuilder(Context context, String channelId) {
		builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, channelId) : new Notification.Builder(context);
	}

	public void setSmallIcon(int icon) {
		builder.setSmallIcon(icon);
	}

	public void setContentTitle(String title) {
		builder.setContentTitle(title);
	}

	public void setContentText(String text) {
		builder.setContentText(text);
	}

	/** Ongoing, and silent when the text is updated. */
	public void applyServiceFlags() {
		builder.setOngoing(true).setOnlyAlertOnce(true);
	}

	/** A low priority service notification, as the channel's low importance from Android 8. */
	public void applyServiceDefaults() {
		builder.setCategory(Notification.CATEGORY_SERVICE).setPriority(Notification.PRIORITY_LOW);
	}

	public Notification build() {
		return builder.build();
	}
}
