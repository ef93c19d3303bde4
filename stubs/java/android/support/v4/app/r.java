// Stand-in for the obfuscated support-library name of NotificationCompat.Builder (r.d).
package android.support.v4.app;

import android.content.Context;

public class r {

	public static class d extends NotificationCompat.Builder {

		public d(Context context) {
			super(context);
		}
	}
}
