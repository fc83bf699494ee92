/*
 * Keeps a companion view, such as a clear button, visible only while its EditText has text.
 * bindClearButton reacts to both focus changes and edits, while bindFocusVisibility reacts to
 * focus alone. Each call replaces any focus listener already set on the EditText.
 */
package com.io.sdchain.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class ClearButtonHelper {
	public static void bindClearButton(EditText et, View view) {
		et.setOnFocusChangeListener((v, b) -> updateClearVisibility(et, view, v, b));
		et.addTextChangedListener(new TextWatcher() {


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// On edits the view shows for any non-empty text, spaces included, whatever the
				// focus.
				if (s.length() > 0) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private static void updateClearVisibility(EditText et, View view, View v, boolean hasFocus) {
		// On focus the view shows only when the trimmed text is non-empty, so "  " keeps it
		// hidden; losing focus always hides it. INVISIBLE keeps its layout space.
		if (hasFocus) {
			if (TextUtils.isEmpty(et.getText().toString().trim())) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}

		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	public static void bindFocusVisibility(EditText et, View view) {
		et.setOnFocusChangeListener((v, b) -> updateVisibilityOnFocus(et, view, v, b));
	}

	private static void updateVisibilityOnFocus(EditText et, View view, View v, boolean hasFocus) {
		if (hasFocus) {
			if (TextUtils.isEmpty(et.getText().toString().trim())) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}

		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}
}
