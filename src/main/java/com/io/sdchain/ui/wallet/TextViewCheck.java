/*
 * A TextView that implements Checkable. setChecked and toggle keep a private flag, while isChecked
 * returns false whatever that flag holds.
 */
package com.io.sdchain.ui.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class TextViewCheck extends TextView implements Checkable {
	private boolean checked;

	public TextViewCheck(Context context) {
		super(context);
	}

	public TextViewCheck(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewCheck(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isChecked() {
		return false;
	}

	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
		}
	}

	/**
	 * Flips the stored flag through setChecked.
	 */
	public void toggle() {
		setChecked(!checked);
	}
}
