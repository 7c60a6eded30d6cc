/*
 * A CheckedTextView with the app's checkbox drawable, padding and text colour that toggles its own
 * checked state on every click while still passing clicks to a caller's listener.
 */
package com.obreno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;

import com.obreno.activity.R;

public class MoDicStyleCheckedTextView extends CheckedTextView {
	private OnClickListener clickListener;

	public MoDicStyleCheckedTextView(Context context) {
		super(context);
		initView();
	}
	
	public MoDicStyleCheckedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initView();
	}

	public MoDicStyleCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		setCheckMarkDrawable(R.drawable.checkbox);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = getResources().getDimensionPixelSize(R.dimen.edit_text_paddin);
		setPadding(padding,padding,padding,padding);
		setClickable(true);
		setFocusable(true);
		setTextColor(getResources().getColor(R.color.text_dark));
		
		// Registered through super because this class's setOnClickListener only stores the
		// caller's listener. That listener runs before toggle, so isChecked() inside it still
		// returns the state from before the click.
		super.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(clickListener!=null)
					clickListener.onClick(v);
				((CheckedTextView)v).toggle();			
			}
		});
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}

}
