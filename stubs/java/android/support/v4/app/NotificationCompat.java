// Stand-in for the support-library NotificationCompat.Builder: hands on to
// android.app.Notification.Builder under the short names the app uses.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder a(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		public Builder b(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		public Builder a(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		public Builder a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			return a(pattern);
		}

		public Builder setSmallIcon(int icon, int level) {
			builder.setSmallIcon(icon, level);
			return this;
		}

		public Notification a() {
			return builder.build();
		}
	}
}
