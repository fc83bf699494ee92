package com.io.sdchain.base;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.io.sdchain.utils.LanguageUtils;

import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the main screen's fragments: the language request parameter, toasts, input checks, and
 * the subscriptions that end with the fragment.
 */
public class BaseFragment extends Fragment {

    /** Subscriptions of this fragment's requests; cleared in onDestroy. */
    protected CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * A new map holding the request parameter "lang" with the app language ("zh", "en", "zh_tw").
     */
    public HashMap<String, String> getLangParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", LanguageUtils.getLanguage(requireContext()));
        return params;
    }

    /**
     * Shows the message; null or empty text, or a fragment no longer attached, shows nothing.
     */
    public void showToast(String message) {
        if (!TextUtils.isEmpty(message) && getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        if (getContext() != null) {
            showToast(getString(resId));
        }
    }

    public String getTextTrimmed(EditText editText) {
        return editText.getText().toString().trim();
    }

    public boolean isNotNull(Object object) {
        return object != null;
    }

    public boolean isStringNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }
}
