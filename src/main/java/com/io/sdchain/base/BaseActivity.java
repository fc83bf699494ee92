package com.io.sdchain.base;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.githang.statusbar.StatusBarCompat;
import com.io.sdchain.utils.LanguageUtils;

import java.util.HashMap;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the app's screens: status bar, toasts, input checks, the language request parameter,
 * the keyboard, and the subscriptions that end with the screen.
 */
public class BaseActivity extends AppCompatActivity {

    /** Subscriptions of this screen's requests; cleared in onDestroy. */
    protected CompositeDisposable disposables = new CompositeDisposable();

    private boolean transparentStatusBar;

    /**
     * Runs beforeCreate() first, unless the screen already chose a transparent status bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!transparentStatusBar) {
            beforeCreate();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Hook that runs before the window content is set up; by default it colours the status bar.
     */
    protected void beforeCreate() {
        setStatusBar();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    protected void setStatusBar() {
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
    }

    protected void setTransparentStatusBar() {
        transparentStatusBar = true;
        StatusBarCompat.setTranslucent(getWindow(), true);
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    protected void removeDisposable(Disposable disposable) {
        disposables.remove(disposable);
    }

    /**
     * Shows the message; null or empty text shows nothing.
     */
    public void showToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToastAtCenter(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void showToastAtCenter(int resId) {
        showToastAtCenter(getString(resId));
    }

    public String getTextTrimmed(EditText editText) {
        return editText.getText().toString().trim();
    }

    public boolean isEditTextEmpty(EditText editText) {
        return TextUtils.isEmpty(getTextTrimmed(editText));
    }

    public boolean isTextNotEmpty(TextView textView) {
        return !TextUtils.isEmpty(textView.getText().toString().trim());
    }

    public boolean isNotNull(Object object) {
        return object != null;
    }

    public boolean isStringNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public boolean isStringEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public boolean isListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * A new map holding the request parameter "lang" with the app language ("zh", "en", "zh_tw").
     */
    public HashMap<String, String> getLangParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", LanguageUtils.getLanguage(this));
        return params;
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
