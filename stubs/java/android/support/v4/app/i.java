// Stand-in for the obfuscated support-library fragment page adapter: a(int) gives a page's
// fragment, b() the page count; the pager's fragments live in the framework fragment manager.
package android.support.v4.app;

import android.view.ViewGroup;

public abstract class i {

	private final g fragmentManager;

	public i(g fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public abstract Fragment a(int position);

	public abstract int b();

	/**
	 * Adds the page's fragment to the pager, unless the fragment manager still holds it from
	 * before the activity was recreated.
	 */
	public android.app.Fragment instantiateItem(ViewGroup container, int position) {
		String tag = "android:switcher:" + container.getId() + ":" + position;
		android.app.Fragment fragment = fragmentManager.manager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = a(position);
			fragmentManager.manager.beginTransaction().add(container.getId(), fragment, tag).commitNow();
		}
		return fragment;
	}
}
