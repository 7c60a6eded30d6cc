/*
 * Shows a full-screen set of swipeable slides from SlidePagerAdapter with the action bar hidden. A
 * page indicator draws its dots with the inactive and active slider-dot drawables, and a close
 * button finishes the activity.
 */
package com.obreno.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.obreno.activity.R;
import com.obreno.ui.widget.PageIndicator;
import com.obreno.ui.widget.SlidePagerAdapter;

public class FAQActivity extends DrawerActivity {

	private ViewPager pager;
	private PageIndicator indicator;
	private ImageButton closeButton;

	/**
	 * Must run after setContentView, since the views are looked up in the inflated layout.
	 */
	public void bindViews() {
		pager = (ViewPager) findViewById(R.id.view_pager);
		indicator = (PageIndicator) findViewById(R.id.indicator);
		closeButton = (ImageButton) findViewById(R.id.close);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		bindViews();
		getActionBar().hide();
		
		SlidePagerAdapter adapter = new SlidePagerAdapter(this.getFragmentManager());
		pager.setAdapter(adapter);	
		indicator.setupWithViewPager(pager, R.drawable.tips_sliderdot, R.drawable.tips_sliderdot_active);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
