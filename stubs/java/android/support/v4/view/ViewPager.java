// Stand-in for the support-library ViewPager: lays the adapter's pages side by side, keeps them
// all alive, shows the current one and moves to the next or previous page on a horizontal swipe.
package android.support.v4.view;

import android.app.Fragment;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageScrollStateChanged(int state);

		void onPageSelected(int position);
	}

	private final List<Fragment> pages = new ArrayList<Fragment>();
	private final int touchSlop;
	private OnPageChangeListener listener;
	private int currentItem;
	private float downX;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Every page is created here at once and kept alive, while the library's ViewPager creates
	 * only the current page and its neighbours.
	 */
	public void setAdapter(FragmentPagerAdapter adapter) {
		pages.clear();
		for (int position = 0; position < adapter.getCount(); position++) {
			pages.add(adapter.instantiateItem(this, position));
		}
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * smoothScroll is ignored here and the view jumps, while the library animates the move and
	 * clamps an out-of-range item rather than ignoring it.
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (item < 0 || item >= pages.size()) {
			return;
		}
		boolean changed = item != currentItem;
		currentItem = item;
		scrollTo(item * getWidth(), 0);
		// Only onPageSelected is ever called here, while the library also reports onPageScrolled
		// and onPageScrollStateChanged.
		if (changed && listener != null) {
			listener.onPageSelected(item);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int c = 0; c < getChildCount(); c++) {
			getChildAt(c).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int position = 0; position < pages.size(); position++) {
			View page = pages.get(position).getView();
			if (page != null) {
				page.layout(position * width, 0, (position + 1) * width, b - t);
			}
		}
		scrollTo(currentItem * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			if (dx < -touchSlop) {
				setCurrentItem(currentItem + 1, true);
			} else if (dx > touchSlop) {
				setCurrentItem(currentItem - 1, true);
			}
		}
		return true;
	}
}
