/*
 * A row of dot ImageViews that follows a ViewPager's current page. setupWithViewPager registers
 * the indicator as the pager's page change listener, builds one dot per adapter page and marks the
 * current one; onPageSelected then moves the active drawable to the new dot. Every page callback
 * is passed on to the listener given to setOnPageChangeListener, since the pager now reports only
 * to the indicator.
 */
package com.obreno.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obreno.utils.DisplayUtils;

public class PageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private ViewPager.OnPageChangeListener pageChangeListener;
	private ViewPager viewPager;
	private ImageView[] dots;
	private Drawable inactiveDrawable;
	private Drawable activeDrawable;
	/**
	 * Index of the dot showing activeDrawable; setCurrentItem relies on it to switch the old dot
	 * off.
	 */
	private int currentPage = 0;
	
	public PageIndicator(Context context) {
		super(context);
	}
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Does nothing until setupWithViewPager has supplied dots and both drawables, nor while the
	 * pager has no pages.
	 */
	private void refreshDots() {
		if(dots!=null && currentPage < dots.length && inactiveDrawable!=null && activeDrawable!=null) {
			for(ImageView image : dots) {
				image.setImageDrawable(inactiveDrawable);
			}
			dots[currentPage].setImageDrawable(activeDrawable);
		}
	}
	
	/**
	 * Updates only two dots: moving from page 0 to 2 sets dot 0 inactive, dot 2 active, then
	 * records 2. Needs setupWithViewPager to have run first.
	 */
	private void setCurrentItem(int position) {
		dots[currentPage].setImageDrawable(inactiveDrawable);
		dots[position].setImageDrawable(activeDrawable);
		currentPage = position;
	}

	@Override
	public void onPageSelected(int position) {
		// The forwarded listener hears of the change before the dots are updated.
		if(pageChangeListener!=null)
			pageChangeListener.onPageSelected(position);
		setCurrentItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if(pageChangeListener!=null)
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);	
	}

	/**
	 * Calling again with the same pager does nothing, even with other drawables; a different pager
	 * replaces the earlier dots. Throws if the
	 * pager has no adapter. The dot count is read once, so later adapter changes are not
	 * reflected.
	 */
	public void setupWithViewPager(ViewPager viewPager_, int inactive, int active) {
		if(viewPager!=viewPager_) {
			// Detaches from the previous pager so it stops reporting to this indicator.
			if(viewPager!=null)
				viewPager.setOnPageChangeListener(null);
				
			if(viewPager_.getAdapter() == null)
				throw new IllegalStateException("ViewPager does not have adapter instance.");
			this.viewPager = viewPager_;
			viewPager.setOnPageChangeListener(this);
			// Old dots are removed before the new array is filled.
			removeAllViews();
			dots = new ImageView[viewPager.getAdapter().getCount()];
			
			// One LayoutParams object is shared by every dot, and each dot gets 5 dp of padding on
			// all sides.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			for(int i = 0; i < viewPager.getAdapter().getCount(); i++) {
				dots[i] = new ImageView(getContext());
				int padding = DisplayUtils.dpToPx(getContext(), 5);
				dots[i].setPadding(padding, padding, padding, padding);
				dots[i].setLayoutParams(params);
				addView(dots[i]);
			}
			currentPage = viewPager.getCurrentItem();
			inactiveDrawable = getResources().getDrawable(inactive);
			activeDrawable = getResources().getDrawable(active); 
			refreshDots();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if(pageChangeListener!=null)
			pageChangeListener.onPageScrollStateChanged(state);
	}
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}
}
