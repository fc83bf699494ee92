package com.io.sdchain.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that only reports each finished change to its listener; it never edits the text.
 */
public class AmountTextWatcher implements TextWatcher {

    public interface AmountChangeListener {
        void onAmountChanged(Editable editable);
    }

    private AmountChangeListener listener;

    public void setChangeListener(AmountChangeListener listener) {
        this.listener = listener;
    }

    public void setListener(AmountChangeListener listener) {
        setChangeListener(listener);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            listener.onAmountChanged(s);
        }
    }
}
