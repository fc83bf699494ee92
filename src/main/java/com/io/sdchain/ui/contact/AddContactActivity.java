/*
 * Lets the user create a contact or edit one passed in by the launching intent, with a name and an
 * address. Saving runs onAddContact, then submitAddress. submitAddress checks the address with the
 * isValidAddress function in a local page loaded into the WebView, and retries later if the page
 * is not ready yet. A valid result reaches resultHandler, which calls saveContact to add or update
 * the contact through UserRepository, and the activity then finishes with RESULT_OK. One progress
 * dialog covers the whole round trip and is dismissed through dismissHandler.
 */
package com.io.sdchain.ui.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.ContactBean;
import com.io.sdchain.net.model.WalletT;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.LollipopFixedWebView;
import com.io.sdchain.utils.PermissionRequest;
import com.io.sdchain.utils.ScanHelper;
import com.xiey94.xydialog.dialog.ProgressTextDialog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

public class AddContactActivity extends BaseActivity {
    public EditText contactName;
    public ImageView scanButton;
    public EditText addressInput;
    public Button saveButton;
    public TextView titleView;
    public ImageView backButton;

    public LollipopFixedWebView webView;

    private View clearNameButton;
    private View clearAddressButton;
    /**
     * Holds the "from" intent extra. Only the exact value "edit" turns on edit mode, and any other
     * value, including null, means add.
     */
    String mode;
    ContactBean contact;

    ProgressTextDialog progressDialog;

    /**
     * Shared by both fields, so typing in either one re-checks both. For example, a name of only
     * spaces trims to empty and keeps save disabled.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String address = addressInput.getText().toString().trim();
            String name = contactName.getText().toString().trim();
            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_add);
        // Views must be bound before initFromIntent fills them. setupWebView runs last, so page
        // loading starts once the listeners are in place.
        bindViews();
        initFromIntent();
        bindListeners();
        setupWebView();
    }

    private void bindViews() {
        contactName = findViewById(R.id.contact_name);
        scanButton = findViewById(R.id.img_san_contact);
        addressInput = findViewById(R.id.contact_addres);
        webView = findViewById(R.id.webView);
        backButton = findViewById(R.id.img_left);
        titleView = findViewById(R.id.tv_title);
        saveButton = findViewById(R.id.registerBtn);
        clearNameButton = findViewById(R.id.lay_clos1);
        clearAddressButton = findViewById(R.id.lay_clos2);
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        mode = intent.getStringExtra("from");
        if (isStringNotEmpty(mode) && mode.equals("edit")) {
            titleView.setText(R.string.contact_link_edit);
            // Edit mode needs a "contact" extra, because its memo and account are read with no
            // null check on the object itself.
            contact = (ContactBean) intent.getSerializableExtra("contact");
            contactName.setText(isStringNotEmpty(contact.getMemo()) ? contact.getMemo() : "");
            // Puts the cursor at the end of the trimmed text.
            contactName.setSelection(contactName.getText().toString().trim().length());
            addressInput.setText(isStringNotEmpty(contact.getAccount()) ? contact.getAccount() : "");
            addressInput.setSelection(addressInput.getText().toString().trim().length());
            // The watcher is attached later in bindListeners, so filling the fields here does not
            // enable the button. It is enabled explicitly instead.
            saveButton.setEnabled(true);
        } else {
            titleView.setText(R.string.contact_add_ti);
        }
    }

    /**
     * Checks the name first and then the address, showing one toast for the first empty field and
     * stopping there.
     */
    public void onAddContact(View view) {
        hideKeyboard();
        String name = contactName.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.contact_add_input_2);
            return;
        }
        if (TextUtils.isEmpty(address)) {
            showToast(R.string.contact_add_input_addres_1);
            return;
        }

        submitAddress(address);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this::onBackClick);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner opens only through onGranted, so no scan starts unless the camera
                // permission is granted.
                new PermissionRequest().with(AddContactActivity.this)
                        .permissions(new String[]{Manifest.permission.CAMERA})
                        .rationale(getString(R.string.permissions_canera))
                        .onGranted(this::onPermissionGranted).request();
            }

            private void onPermissionGranted(List<String> permissions) {
                openScanner();
            }
        });
        contactName.addTextChangedListener(inputWatcher);
        addressInput.addTextChangedListener(inputWatcher);
        clearNameButton.setOnClickListener(this::clearName);
        clearAddressButton.setOnClickListener(this::clearAddress);
        ClearButtonHelper.bindClearButton(contactName, clearNameButton);
        ClearButtonHelper.bindClearButton(addressInput, clearAddressButton);
    }

    private void clearName(View v) {
        contactName.setText("");
    }

    private void clearAddress(View v) {
        addressInput.setText("");
    }

    private void openScanner() {
        ScanHelper.getInstance(this).startScan(this, this::onScanResult);
    }

    private void onScanResult(String result) {
        LogUtils.log("P2 Scan succeeded：" + result);
        // The raw scan text replaces the address. Setting the text fires inputWatcher, so the save
        // button updates.
        addressInput.setText(result);
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Loads every navigation inside this same WebView and returns true, so no other
                // app is asked to handle the link.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The decision on the SSL error is passed to SslErrorDialog together with the
                // handler.
                new SslErrorDialog(webView, handler, error);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Address validation may run from now on
                pageLoaded = true;
                super.onPageFinished(view, url);
            }
        });
        // validateAddress calls isValidAddress, so that function must exist in this page.
        webView.loadUrl("file:////android_asset/index.html");
    }


    private boolean pageLoaded = false;
    /**
     * Set only when a submit is postponed because the page is not loaded. A retry that arrives
     * 1000 ms later passes the 900 ms check in submitAddress.
     */
    private long lastSubmitTime = 0L;

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void validateAddress(String address) {
        // JSONObject.quote turns the address into a quoted, escaped JavaScript string literal, so
        // quotes or backslashes in scanned text stay inside the argument.
        webView.evaluateJavascript("javascript:isValidAddress(" + JSONObject.quote(address) + ")", new ValueCallback() {
            @Override
            public void onReceiveValue(Object s) {
                handleResult((String) s);
            }

            public void handleResult(String result) {
                try {
                    // The evaluated value comes back as JSON text and is read into WalletT, whose
                    // wallet flag decides between message 3 (save) and message 2 (invalid).
                    WalletT walletT = new Gson().fromJson(result, WalletT.class);
                    if (walletT.wallet) {
                        resultHandler.sendEmptyMessage(3);
                    } else {
                        // An invalid address ends the flow here, so the progress dialog is hidden
                        // before the toast. On the valid path it stays open until the save request
                        // finishes.
                        postHideProgress();
                        resultHandler.sendEmptyMessage(2);
                    }
                    Log.e(" signeddata ", result);
                } catch (Exception e) {
                    // A result that cannot be parsed hides the progress dialog and shows no
                    // message.
                    postHideProgress();
                    e.printStackTrace();
                }
                Log.e("value", " data : " + result);
            }
        });
    }


    /**
     * Message codes: 1 retries submitAddress with the address in obj, 2 shows the invalid-address
     * toast, and 3 saves the contact.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                submitAddress((String) msg.obj);
            } else if (msg.what == 2) {
                showToast(getString(R.string.contact_add_inval));
            } else if (msg.what == 3) {
                saveContact();
            }
        }
    };

    public void submitAddress(String address) {
        // The dialog is shown before the time check, so a call inside the 900 ms window leaves it
        // showing and does nothing else.
        showProgress(getResources().getString(R.string.common_being));
        // Example: a submit at time T before the page loads stores T and schedules a retry for
        // T+1000. A second tap at T+500 returns here, and the retry at T+1000 goes on because 1000
        // is not below 900.
        if (System.currentTimeMillis() - lastSubmitTime < 900L) {
            return;
        }
        if (isPageLoaded()) {
            validateAddress(address);
        } else {
            lastSubmitTime = System.currentTimeMillis();
            Message message = new Message();
            message.obj = address;
            message.what = 1;
            // The delayed retry comes back through submitAddress, so it keeps retrying every
            // second until onPageFinished sets pageLoaded.
            resultHandler.sendMessageDelayed(message, 1000);
        }
    }

    public void showProgress(String message) {
        // The dialog is built once and reused. Each later call only shows it if it is hidden and
        // updates its text.
        if (progressDialog == null) {
            ProgressTextDialog.Builder builder = new ProgressTextDialog.Builder(this);
            builder.cancelTouchout(false);
            progressDialog = builder.progress();
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setContext(message);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void postHideProgress() {
        // Dismissal goes through dismissHandler, a Handler created with the activity, so
        // hideProgress runs on that handler's thread whichever callback asks for it.
        dismissHandler.sendEmptyMessage(1);
    }

    Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgress();
        }
    };

    private void saveContact() {
        String name = contactName.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        // An update happens only when edit mode has a contact with a non-empty linkId. Otherwise
        // the same fields are sent as a new contact.
        if (isStringNotEmpty(mode) && mode.equals("edit") && isNotNull(contact) && isStringNotEmpty(contact.getLinkId())) {
            updateContact(name, address);
        } else {
            addContact(name, address);
        }
    }

    private void addContact(String name, String address) {
        HashMap<String, String> addressBody = new HashMap<>();
        addressBody.put("account", address);
        addressBody.put("memo", name);
        // getLangParams is merged last, so any key it shares with account or memo replaces that
        // value.
        addressBody.putAll(getLangParams());
        // The observer is given the activity's disposables. Both error and success paths hide the
        // progress dialog before showing a toast.
        UserRepository.getInstance().addContact(addressBody).subscribe(new BaseObserver<List<ContactBean>>(disposables) {

            @Override
            public void onApiError(ApiError error) {
                postHideProgress();
                showToast(error.getMessage());
            }

            @Override
            public void onSuccess(List<ContactBean> resultModel) {
                postHideProgress();
                // RESULT_OK is set before finish, so the caller sees success only after the server
                // accepted the contact.
                setResult(Activity.RESULT_OK);
                showToast(R.string.contact_link_added);

                finish();
            }
        });
    }

    private void updateContact(String name, String address) {
        HashMap<String, String> addressBody = new HashMap<>();
        // linkId identifies which existing contact the server should change. account and memo
        // carry the new values.
        addressBody.put("linkId", contact.getLinkId());
        addressBody.put("account", address);
        addressBody.put("memo", name);
        addressBody.putAll(getLangParams());
        UserRepository.getInstance().editContact(addressBody).subscribe(new BaseObserver<List<ContactBean>>(disposables) {

            @Override
            public void onApiError(ApiError error) {
                postHideProgress();
                showToast(error.getMessage());
            }

            @Override
            public void onSuccess(List<ContactBean> resultModel) {
                postHideProgress();
                setResult(Activity.RESULT_OK);
                showToast(R.string.contact_link_save);

                finish();
            }
        });
    }
}
