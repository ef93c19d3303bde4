// Stand-in for the obfuscated support-library fragment manager: hands on to
// android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

public class g {

	final FragmentManager manager;

	public g(FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction a() {
		return new FragmentTransaction(manager.beginTransaction());
	}

	public void c() {
		manager.popBackStack();
	}
}
