/*
 * Runs the send-payment screen for one currency: it collects a destination address, amount and
 * memo, checks them, asks for the wallet password, has the server build an unsigned transaction,
 * signs it in a bundled JavaScript page inside a WebView and submits the signed blob. The pay
 * button leads to collectAndSubmit, then submitWhenReady (which waits for the page),
 * validateAddress, checkBalanceAndPay, showCipherDialog, sendTransaction, signTransaction and
 * broadcastTransaction, and finally PaymentDetailActivity, whose OK result closes this screen.
 * Each step passes a PaymentInfo to the next, either by a direct call or as the object of a
 * handler message. The progress dialog is shown and hidden only through handler messages, so
 * asynchronous callbacks can toggle it in posting order. Balances come first from the local cache
 * and are then refreshed from the server to update the amount hint.
 */
package com.io.sdchain.ui.payment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.MoneyBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.SignedData;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletT;
import com.io.sdchain.net.widget.DecimalInputFilter;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.ui.contact.ContactActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AmountTextWatcher;
import com.io.sdchain.utils.BalanceUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.DecimalUtils;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.LollipopFixedWebView;
import com.io.sdchain.utils.PermissionRequest;
import com.io.sdchain.utils.ScanHelper;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.utils.WalletUtils;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.ProgressTextDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the payment form views and the state that the asynchronous send steps share: the
 * page-ready flag, the user, the balance list, the currency, the password dialog and the loading
 * dialog.
 */
public class PaymentActivity extends BaseActivity {

    public EditText addressInput;
    public EditText amountInput;
    public TextView allMoneyText;
    public TextView nameText;
    public EditText remarksInput;
    public Button payButton;
    public RelativeLayout scanLayout;
    public RelativeLayout contactLayout;
    public RelativeLayout deleteAccountLayout;
    public RelativeLayout deleteMoneyLayout;
    public RelativeLayout deleteRemarksLayout;
    private LollipopFixedWebView webView;
    private AmountTextWatcher amountWatcher;
    /**
     * The logged-in user, read lazily from UserStore under the key "userBean". It supplies the
     * account for the balance query, the account id used as the balance cache key and for
     * payments, and the encrypted secret that is decrypted for signing.
     */
    private UserBean userBean;
    /**
     * Balances of the account, first read from the cache and then replaced by the server result.
     * When nothing is cached it holds a single placeholder with an empty currency and
     * counterparty. sendTransaction uses it to look up the issuer.
     */
    private ArrayList<BalanceBean> balances;
    /**
     * Password dialog of the current send attempt. The send callbacks write their errors into its
     * hint, so it must be created before sendTransaction runs.
     */
    private XySevDialog cipherDialog;
    /**
     * Set from the intent extra "currency". It drives the balance lookup, the payment validation,
     * the issuer lookup and the payment request.
     */
    private String currency = "";
    /**
     * Last contact picked in ContactActivity. The name label shows contactName only while the
     * address field text equals contactAddress exactly.
     */
    private String contactName = "";
    private String contactAddress = "";

    /**
     * The same listener is shared by the amount, memo and address inputs, so any change to any of
     * them recomputes the button states.
     */
    private AmountTextWatcher.AmountChangeListener buttonStateListener = editable -> updateButtonStates(editable);

    /**
     * Trimmed form values, passed through the asynchronous steps, including as a Message object.
     */
    class PaymentInfo {
        public String address;
        public String amount;
        public String memo;
    }

    /**
     * Set in onPageFinished. Until it is true, submitWhenReady keeps retrying instead of calling
     * the JavaScript functions.
     */
    private boolean pageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);
        // Views must be bound first because the later steps use these fields. The WebView starts
        // loading before the listeners and data so the signing page has as much time as possible
        // to finish. initData comes last because it sets hints on the bound views and starts a
        // network call.
        initViews();
        initWebView();
        initListeners();
        initData();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.payment_turn_out);
        webView = findViewById(R.id.webView);
        nameText = findViewById(R.id.txt_name);
        addressInput = findViewById(R.id.addAccountAddress);
        amountInput = findViewById(R.id.moneyCount);
        allMoneyText = findViewById(R.id.allMoney);
        remarksInput = findViewById(R.id.remarks);
        payButton = findViewById(R.id.payBtn);
        scanLayout = findViewById(R.id.img_san);
        contactLayout = findViewById(R.id.img_select_contant);
        deleteAccountLayout = findViewById(R.id.deleteAccount);
        deleteMoneyLayout = findViewById(R.id.deleteMoney);
        deleteRemarksLayout = findViewById(R.id.deleteRemarks);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void initListeners() {
        findViewById(R.id.img_left).setOnClickListener(view -> onBackClicked(view));

        amountWatcher = new AmountTextWatcher();
        // One watcher covers all three inputs, so the pay button and the clear buttons follow
        // every edit.
        amountInput.addTextChangedListener(amountWatcher);
        amountInput.setFilters(new InputFilter[]{new DecimalInputFilter(14, 6)});
        remarksInput.addTextChangedListener(amountWatcher);
        addressInput.addTextChangedListener(amountWatcher);

        amountWatcher.setChangeListener(buttonStateListener);
        scanLayout.setOnClickListener(view -> onScanClicked(view));

        // Keeps the name label tied to the picked contact. For example, after picking a contact,
        // deleting one character of the address clears the name, and typing that character back
        // restores it. The watcher also shows the address clear button only while the field is
        // non-empty.
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().equals(contactAddress)) {
                    nameText.setText(contactName);
                } else {
                    nameText.setText("");
                }
                if (PaymentActivity.this.isTextNotEmpty(addressInput)){
                    deleteAccountLayout.setVisibility(View.VISIBLE);
                }else {
                    deleteAccountLayout.setVisibility(View.GONE);
                }
            }
        });

        contactLayout.setOnClickListener(view -> onContactClicked(view));

        allMoneyText.setOnClickListener(view -> onMaxClicked(view));
        deleteAccountLayout.setOnClickListener(view -> onClearAddressClicked(view));
        deleteMoneyLayout.setOnClickListener(view -> onClearAmountClicked(view));
        deleteRemarksLayout.setOnClickListener(view -> onClearRemarksClicked(view));
        payButton.setOnClickListener(view -> onPayClicked(view));
    }

    private void onScanClicked(View view) {
        requestCameraPermission();
    }

    private void onContactClicked(View view) {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("FROM", "PayFragment");
        // Request code 886 is matched in onActivityResult to read the picked contact.
        startActivityForResult(intent, 886);
    }

    private void onMaxClicked(View view) {
        // Fills in the full usable amount of the current currency. The "" + concatenation turns
        // the getCanUse value into its string form.
        MoneyBean moneyBean = WalletUtils.getMoneyBean(this, currency);
        amountInput.setText("" + moneyBean.getCanUse());
        // Moves the cursor to the end and focuses the field, so the user can edit the filled-in
        // amount directly.
        amountInput.setSelection(amountInput.length());
        amountInput.setFocusable(true);
        amountInput.setFocusableInTouchMode(true);
        amountInput.requestFocus();
    }

    private void onClearAddressClicked(View view) {
        addressInput.setText("");
        // The name is cleared in every case, whatever the address watcher decided for the empty
        // text.
        nameText.setText("");
    }

    private void onClearAmountClicked(View view) {
        amountInput.setText("");
    }

    private void onClearRemarksClicked(View view) {
        remarksInput.setText("");
    }

    private void onPayClicked(View view) {
        collectAndSubmit();
    }

    private void requestCameraPermission() {
        // Scanning starts only after the camera permission is granted. The rationale text is shown
        // when the permission request asks for it.
        new PermissionRequest()
                .with(this)
                .permissions(new String[]{Manifest.permission.CAMERA})
                .rationale(getString(R.string.permission_name_camera))
                .onGranted(data -> startScan(data))
                .request();
    }

    private void startScan(List data) {
        // The granted-permission list is not used. The scan result arrives in onScanResult.
        ScanHelper.getInstance(this).startScan(this, s -> onScanResult(s));
    }

    private void onScanResult(String result) {
        LogUtils.log("P2 Scan succeeded：" + result);
        addressInput.setText(result);
        // setText has already fired the address watcher, which may have restored the contact name.
        // The name is cleared again here because a scanned address is never linked to a picked
        // contact.
        nameText.setText("");
    }

    /**
     * <p>Enables the pay button only when the "address" and "amount" inputs are filled, and shows the
     * clear buttons of the non-empty inputs.</p>
     */
    private void updateButtonStates(Editable s) {
        // The Editable argument is ignored and all three fields are read again, so the result is
        // the same whichever field changed. The memo never affects whether the pay button is
        // enabled.
        if (isTextNotEmpty(addressInput) && isTextNotEmpty(amountInput)) {
            payButton.setEnabled(true);
        } else {
            payButton.setEnabled(false);
        }
        if (isTextNotEmpty(amountInput)) {
            deleteMoneyLayout.setVisibility(View.VISIBLE);
        } else {
            deleteMoneyLayout.setVisibility(View.GONE);
        }
        if (isTextNotEmpty(remarksInput)) {
            deleteRemarksLayout.setVisibility(View.VISIBLE);
        } else {
            deleteRemarksLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the currency and the balance shown by the caller. The hint rounds the balance to 6
     * decimals (half-down) and drops trailing zeros, so "12.3456789" shows as 12.345679 and
     * "5.100000" shows as 5.1. A balance that parses to zero disables the Max link, greys it out
     * and rewrites the hint with a literal "0". A value that is null or not a number makes
     * Float.valueOf throw, and the catch keeps the earlier hint.
     */
    void initData() {
        currency = getIntent().getStringExtra("currency");
        String value = getIntent().getStringExtra("value");
        amountInput.setHint(String.format(getString(R.string.paymoney_avi_1), DecimalUtils.toBigDecimal(value).setScale(6, BigDecimal.ROUND_HALF_DOWN).stripTrailingZeros().toPlainString(), currency));
        if (userBean == null) {
            userBean = (UserBean) new UserStore(this).get("userBean");
        }
        // Loads the cached balances and starts a server refresh in the background. When the
        // refresh succeeds, it rewrites this hint through updateBalanceHint.
        ensureBalances();
        try {
            float aFloat = Float.valueOf(value);
            if (aFloat == 0) {
                allMoneyText.setEnabled(false);
                allMoneyText.setTextColor(Color.GRAY);
                amountInput.setHint(String.format(getString(R.string.paymoney_avi_1), "0", currency));
            }
        } catch (Exception e) {
            //Value is not a number; the hint stays as set above.
        }
    }

    /**
     * Formats the hint the same way as initData, but uses the usable amount from WalletUtils after
     * a refresh. A zero amount disables the Max link, and a non-zero amount leaves the link in
     * whatever state it already has.
     */
    private void updateBalanceHint() {
        MoneyBean moneyBean = WalletUtils.getMoneyBean(this, currency);
        amountInput.setHint(String.format(getString(R.string.paymoney_avi_1), DecimalUtils.toBigDecimal(moneyBean.getCanUse().toString()).setScale(6, BigDecimal.ROUND_HALF_DOWN).stripTrailingZeros().toPlainString(), currency));
        try {
            float aFloat = Float.valueOf(moneyBean.getCanUse().toString());
            if (aFloat == 0) {
                allMoneyText.setEnabled(false);
                allMoneyText.setTextColor(Color.GRAY);
                amountInput.setHint(String.format(getString(R.string.paymoney_avi_1), "0", currency));
            }
        } catch (Exception e) {
            //Value is not a number; the hint stays as set above.
        }
    }

    /**
     * The user must be loaded before the balances because the cache key is the user's account id.
     * The placeholder entry means later code always receives a non-null, non-empty list even
     * before any balance is known.
     */
    private void ensureBalances() {
        if (userBean == null) {
            userBean = (UserBean) new UserStore(this).get("userBean");
        }
        if (balances == null) {
            balances = (ArrayList<BalanceBean>) new UserStore(this).get(userBean.getUserAccountId());
        }
        if (isListEmpty(balances)) {
            balances = new ArrayList<>();
            BalanceBean balanceBean = new BalanceBean();
            balanceBean.setCurrency("");
            balanceBean.setCounterparty("");
            balances.add(balanceBean);
        }
        if (isNotNull(userBean)) {
            fetchBalances(false);
        }
    }

    /**
     * Called with showProgress false from ensureBalances, so the dialog is built but shown only
     * when a caller asks for it.
     */
    private void fetchBalances(boolean showProgress) {
        ProgressDialog.Builder progressBuilder = new ProgressDialog.Builder(this);
        progressBuilder.cancelTouchout(false);
        ProgressDialog dialog = progressBuilder.progress();

        HashMap<String, String> params = new HashMap<>();
        params.put("account", userBean.getAccount());
        params.putAll(getLangParams());
        if (showProgress) {
            dialog.show();
        }
        BalanceRepository.getInstance().getBalances(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onSuccess(Object object) {
                // On success the result goes to the application object, the reserve base is cached
                // under "freeze", and the balance list is replaced and cached under the account
                // id. Only then is the hint recomputed, because updateBalanceHint reads from this
                // data.
                BalancesBean balancesBean = (BalancesBean) object;
                ((BaseApplication) getApplication()).setBalances(balancesBean);
                dialog.dismiss();
                UserStore userStore = new UserStore(PaymentActivity.this);
                userStore.put(balancesBean.getReserveBase(), "freeze");
                balances = balancesBean.getBalances();
                userStore.put(balances, userBean.getUserAccountId());
                updateBalanceHint();
            }

            @Override
            public void onApiError(ApiError error) {
                dialog.dismiss();
                ((BaseApplication) getApplication()).setBalances((BalancesBean) null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // The contact picker returns the address in the "bundle" extra and the name in the
            // "name" extra. The contact fields are assigned before setText so that the address
            // watcher, which fires during setText, sees a matching address and keeps the name.
            if (requestCode == 886 && resultCode == RESULT_OK) {
                String address = data.getStringExtra("bundle");

                String name = data.getStringExtra("name");
                this.contactName = name;
                this.contactAddress = address;
                nameText.setText(name);
                addressInput.setText(address);
                addressInput.setSelection(address.length());
            }
        }
        // The detail screen started by broadcastTransaction returns OK, and this screen forwards
        // OK to its caller and closes. The check sits outside the null-data test, so it works even
        // when no result intent is returned.
        if (requestCode == 2180 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Collects the values of each form item and submits the transaction.
     */
    private void collectAndSubmit() {
        // Hides the keyboard first so it does not cover the loading dialog or the password dialog.
        hideKeyboard();
        String address = addressInput.getText().toString().trim();
        String amount = amountInput.getText().toString().trim();
        String memo = remarksInput.getText().toString().trim();
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.address = address;
        paymentInfo.amount = amount;
        paymentInfo.memo = memo;
        // Makes sure the user is loaded, because sendTransaction reads its account id and
        // encrypted secret.
        if (userBean == null) {
            userBean = (UserBean) new UserStore(PaymentActivity.this).get("userBean");
        }
        submitWhenReady(paymentInfo);
    }

    @SuppressWarnings("deprecation")
    private void initWebView() {
        // The bundled page defines isValidAddress and sign, which the later evaluateJavascript
        // calls need, so JavaScript must be enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Web contents debugging is turned on only when the app is built with the debuggable
            // flag.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            @Deprecated
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                new SslErrorDialog(webView, handler, error);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Unblocks submitWhenReady. Any retry that is already pending goes ahead at its
                // next tick.
                pageLoaded = true;
                super.onPageFinished(view, url);
            }
        });
        // Loads the local page that provides the address check and the transaction signing.
        webView.loadUrl("file:////android_asset/index.html");
    }

    /**
     * The parameter is typed Object because the handler passes Message.obj back in here. While the
     * page is not ready, it shows the loading dialog and posts itself again after 1000 ms. For
     * example, if the page finishes at 2.5 s, attempts run at 0, 1, 2 and 3 s, and the fourth one
     * proceeds.
     */
    private void submitWhenReady(Object paymentInfo) {
        if (!pageLoaded) {
            showLoading(getString(R.string.common_being));
            handler.sendMessageDelayed(Message.obtain(handler, MSG_RETRY_SUBMIT, paymentInfo), 1000);
            return;
        }
        hideLoading();
        validateAddress((PaymentInfo) paymentInfo);
    }

    private void validateAddress(PaymentInfo paymentInfo) {
        // JSONObject.quote turns the address into a valid JavaScript string literal, even when it
        // contains quotes or backslashes. The result arrives as JSON text and is read as a WalletT
        // with a boolean field named wallet.
        webView.evaluateJavascript("javascript:isValidAddress(" + JSONObject.quote(paymentInfo.address) + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String data) {
                try {
                    Gson gson = new Gson();
                    WalletT wallet = gson.fromJson(data, WalletT.class);
                    // A valid address continues through the handler with the same PaymentInfo. An
                    // invalid one hides the loading dialog and shows a toast. If the script
                    // returns "null", Gson yields null, reading wallet throws, and the catch only
                    // hides the loading dialog.
                    if (wallet.wallet) {
                        Message.obtain(handler, MSG_ADDRESS_VALID, paymentInfo).sendToTarget();
                    } else {
                        hideLoading();
                        Message.obtain(handler, MSG_INVALID_ADDRESS).sendToTarget();
                    }
                    Log.e(" signeddata ", data);
                } catch (Exception e) {
                    hideLoading();
                    e.printStackTrace();
                }
                Log.e("value", " data : " + data);
            }
        });
    }

    /**
     * Checks the address and amount for the current currency before the password is requested, so
     * a bad form never opens the password dialog.
     */
    private void checkBalanceAndPay(PaymentInfo paymentInfo) {
        //Check address and amount before asking for the wallet password
        int validateResultCode = WalletUtils.validatePayment(this, paymentInfo.address, currency, paymentInfo.amount);
        if (handleErrorCode(validateResultCode)) {
            showCipherDialog(paymentInfo);
        } else {
            hideLoading();
        }
    }

    /**
     * Shows a toast for each known error code and returns false. It returns true only for a code
     * that matches none of the listed errors. The insufficient-funds message is prefixed with the
     * currency when the currency is non-empty.
     */
    public boolean handleErrorCode(int validateResultCode) {
        if (validateResultCode == WalletUtils.ERROR_NO_ADDRESS) {
            showToast(getString(R.string.paymoney_err1));
        } else if (validateResultCode == WalletUtils.ERROR_OWN_ADDRESS) {
            showToast(getString(R.string.paymoney_err2));
        } else if (validateResultCode == WalletUtils.ERROR_BAD_AMOUNT) {
            showToast(getString(R.string.paymoney_err3));
        } else if (validateResultCode == WalletUtils.ERROR_AMOUNT_NOT_POSITIVE) {
            showToast(getString(R.string.paymoney_err4));
        } else if (validateResultCode == WalletUtils.ERROR_INSUFFICIENT) {
            showToast((isStringNotEmpty(currency) ? currency : "") + getString(R.string.paymoney_err5));
        } else if (validateResultCode == WalletUtils.ERROR_NOT_ACTIVATED) {
            showToast(getString(R.string.paymoney_err6));
        } else {
            //valid
            return true;
        }
        return false;
    }

    private void showCipherDialog(PaymentInfo paymentInfo) {
        // Builds a new password dialog for each attempt and stores it in cipherDialog for the send
        // callbacks. A password shorter than 6 characters only updates the hint and leaves the
        // dialog open. The cancel action dismisses the dialog.
        XySevDialog.Builder mBuilder = new XySevDialog.Builder(this)
                .title(getString(R.string.common_cipher_code))
                .allWidth(true)
                .gravity(Gravity.BOTTOM)
                .setCallback(new XySevDialog.Action() {
                    @Override
                    public void func(XySevDialog dialog, String password) {
                        if (password.length() < 6) {
                            cipherDialog.getHint().setText(R.string.common_cipher_psd6);
                            return;
                        }
                        showLoading(getResources().getString(R.string.common_being));
                        sendTransaction(paymentInfo, password);
                    }

                    @Override
                    public void func1(XySevDialog dialog) {
                        dialog.dismiss();
                    }
                });
        cipherDialog = mBuilder.createSeVDialog5();
        cipherDialog.show();
    }

    /**
     * Asks the server to build an unsigned transaction. The password itself is never added to the
     * request; only CryptoUtil.hashPassword of it is sent. The issuer for the currency comes from
     * the current balance list.
     */
    private void sendTransaction(PaymentInfo paymentInfo, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("destinationAccount", paymentInfo.address);
        params.put("value", paymentInfo.amount);
        params.put("currency", currency);
        params.put("issuer", BalanceUtils.getIssuer(currency, balances));
        params.put("memo", paymentInfo.memo);
        params.put("walletPassword", CryptoUtil.hashPassword(password));
        params.put("userAccountId", userBean.getUserAccountId());
        params.putAll(getLangParams());
        BalanceRepository.getInstance().getPayInfo(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onSuccess(Object object) {
                PayBean payBean = (PayBean) object;
                try {
                    // The stored secret is decrypted with a key derived from the same password. If
                    // decryption or any later step throws, the exception message appears in the
                    // dialog hint and loading is hidden.
                    final String encryptedSecret = userBean.getSecret();
                    final String secret = AesUtils.decrypt(CryptoUtil.deriveKey(password), encryptedSecret);
                    Log.d("ccer", "" + payBean.getTx_json().toString());
                    signTransaction(payBean.getTx_json().toString(), secret);
                } catch (Exception e) {
                    e.printStackTrace();
                    cipherDialog.getHint().setText(e.getMessage());
                    hideLoading();
                }
            }

            @Override
            public void onApiError(ApiError error) {
                // On a server error the message goes to the dialog hint and the password field is
                // cleared, so the user can retry without reopening the dialog.
                loadingDialog.dismiss();
                hideLoading();
                cipherDialog.getHint().setText(error.getMessage());
                cipherDialog.getEditText().setText("");
            }
        });
    }

    private void signTransaction(String payString, String secret) {
        showLoading(getResources().getString(R.string.common_submit));
        Log.d("ccer", "");
        // The transaction JSON and the secret are passed as quoted string literals to the page's
        // sign function. The result is read as SignedData and submitted. If parsing or submission
        // throws, the password dialog is closed and a signing error toast is shown.
        webView.evaluateJavascript("javascript:sign(" + JSONObject.quote(payString) + "," + JSONObject.quote(secret) + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String data) {
                try {
                    Gson gson = new Gson();
                    SignedData signedData = gson.fromJson(data, SignedData.class);
                    broadcastTransaction(signedData);
                    Log.e(" signeddata ", signedData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoading();
                    runOnUiThread(() -> showSignError());

                }
                Log.e("value", " data : " + data);
            }

            private void showSignError() {
                cipherDialog.dismiss();
                showToast(getString(R.string.paymoney_err7));
            }
        });
    }

    /**
     * Submits the signed blob. On success, the detail screen gets the hash from the local signing
     * result rather than from the server response, and request code 2180 makes its OK result close
     * this screen. On failure the server message is shown as a toast.
     */
    private void broadcastTransaction(SignedData data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("txBlob", data.getSignedTransaction());
        params.putAll(getLangParams());
        BalanceRepository.getInstance().submitPayment(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onSuccess(Object o) {
                PayBean payBean = (PayBean) o;
                hideLoading();
                String hash = data.getHash();
                Intent intent = new Intent(PaymentActivity.this, PaymentDetailActivity.class);
                intent.putExtra("paymentHash", hash);
                startActivityForResult(intent, 2180);
            }

            @Override
            public void onApiError(ApiError error) {
                hideLoading();
                showToast(error.getMessage());
            }
        });
    }

    /**
     * The "what" codes of the messages that the handler below dispatches.
     */
    private final int MSG_SHOW_PROGRESS = 16;
    private final int MSG_HIDE_PROGRESS = 17;
    private final int MSG_RETRY_SUBMIT = 18;
    private final int MSG_INVALID_ADDRESS = 19;
    private final int MSG_ADDRESS_VALID = 20;

    /**
     * Created together with the activity on the main thread, so every message runs on the main
     * thread. Because show and hide requests are queued, a hide posted after a show is always
     * processed after it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_PROGRESS) {
                showProgressDialog((String) msg.obj);
            } else if (msg.what == MSG_HIDE_PROGRESS) {
                dismissProgressDialog();
            } else if (msg.what == MSG_RETRY_SUBMIT) {
                submitWhenReady(msg.obj);
            } else if (msg.what == MSG_INVALID_ADDRESS) {
                showToast(getString(R.string.contact_add_inval));
            } else if (msg.what == MSG_ADDRESS_VALID) {
                PaymentInfo paymentInfo = (PaymentInfo) msg.obj;
                checkBalanceAndPay(paymentInfo);
            }
        }
    };


    /**
     * Created on first use and reused afterwards. Each show request only replaces its text.
     */
    private ProgressTextDialog loadingDialog;

    @Deprecated
    private void showProgressDialog(String text) {
        if (loadingDialog == null) {
            ProgressTextDialog.Builder mBuilder = new ProgressTextDialog.Builder(this);
            mBuilder.cancelTouchout(false);
            loadingDialog = mBuilder.progress();
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // The text is updated even when the dialog is already visible, so successive steps can
        // change the message without flicker.
        loadingDialog.setContext(text);
    }

    @Deprecated
    private void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading(String message) {
        // Posts the request instead of showing the dialog directly, so callbacks on any thread can
        // call it.
        Message.obtain(handler, MSG_SHOW_PROGRESS, message).sendToTarget();
    }

    public void hideLoading() {
        Message.obtain(handler, MSG_HIDE_PROGRESS).sendToTarget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending progress and retry messages, so a delayed submit retry cannot run after
        // the screen is gone. The password dialog is dismissed if it is showing and then released.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_PROGRESS);
            handler.removeMessages(MSG_HIDE_PROGRESS);
            handler.removeMessages(MSG_RETRY_SUBMIT);
        }
        if (cipherDialog != null) {
            if (cipherDialog.isShowing()) {
                cipherDialog.dismiss();
            }
            cipherDialog = null;
        }
    }
}
