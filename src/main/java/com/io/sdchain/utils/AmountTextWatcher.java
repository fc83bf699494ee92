package com.io.sdchain.utils;

import android.text.Editable;

import com.io.sdchain.widget.SimpleTextWatcher;

/**
 * TextWatcher that only reports each finished change to its listener; it never edits the text.
 */
public class AmountTextWatcher extends SimpleTextWatcher {

    public interface AmountChangeListener {
        void onAmountChanged(Editable editable);
    }

    private AmountChangeListener listener;

    public void setChangeListener(AmountChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAfterTextChanged(Editable s) {
        if (listener != null) {
            listener.onAmountChanged(s);
        }
    }
}
