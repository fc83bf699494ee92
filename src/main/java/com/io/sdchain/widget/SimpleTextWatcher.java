package com.io.sdchain.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher with empty before/on hooks. After each change it calls both
 * {@link #onAfterTextChanged(Editable)} and {@link #afterChanged(Editable)}; subclasses override
 * the one they use.
 */
public class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onAfterTextChanged(s);
        afterChanged(s);
    }

    public void onAfterTextChanged(Editable s) {
    }

    public void afterChanged(Editable s) {
    }
}
