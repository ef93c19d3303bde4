// Stand-in for the support library's FragmentPagerAdapter for framework fragments: getItem(int)
// gives a page's fragment, getCount() the page count; the pager's fragments live in the
// framework fragment manager.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {

	private final FragmentManager fragmentManager;

	public FragmentPagerAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public abstract Fragment getItem(int position);

	public abstract int getCount();

	/**
	 * Adds the page's fragment to the pager, unless the fragment manager still holds it from
	 * before the activity was recreated.
	 */
	public Fragment instantiateItem(ViewGroup container, int position) {
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = getItem(position);
			// Commits each add at once; the library's adapter batches adds, or attaches of
			// fragments it finds, and commits them in finishUpdate.
			fragmentManager.beginTransaction().add(container.getId(), fragment, tag).commitNow();
		}
		return fragment;
	}
}
