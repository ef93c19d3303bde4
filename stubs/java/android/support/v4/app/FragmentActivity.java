// Stand-in for the support-library FragmentActivity: a framework Activity whose fragment
// manager is handed out under the short name g.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	public g e() {
		return new g(getFragmentManager());
	}
}
