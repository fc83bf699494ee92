/*
 * Shows the details of one payment, identified by the hash passed in the "paymentHash" extra, and
 * keeps polling while the payment is still pending. onCreate looks up the views and wires the back
 * and copy buttons. loadPayment stores the hash, and fetchPayment then asks BalanceRepository for
 * the payment using the logged-in user's account ID. Each successful response goes to showPayment,
 * which fills the labels. A "pending" state starts a one-shot timer whose tick calls fetchPayment
 * again without a dialog, so the page refetches about once a second until the state changes.
 * Leaving by the back button or the back key sets RESULT_OK for the caller.
 */
package com.io.sdchain.ui.payment;

import io.reactivex.disposables.Disposable;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.MsgNetBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.DateUtils;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PaymentDetailActivity extends BaseActivity {
    private TextView amountView;
    private TextView sourceAccountView;
    private TextView destinationAccountView;
    private TextView feeView;
    private TextView hashView;
    private TextView ledgerView;
    private TextView timeView;
    private TextView directionView;
    private TextView statusView;
    private TextView memosView;
    private ClipboardManager clipboard;
    /**
     * Holds the single scheduled one-second refetch; startTimer disposes any earlier one before
     * replacing it.
     */
    private Disposable timerDisposable;
    private String paymentHash;
    /**
     * Cleared after the first API error, so repeated failures while polling show a toast only once
     * for the life of the page.
     */
    private boolean showErrorOnce = true;
    /**
     * Read from UserStore on the first fetch and reused by every later poll.
     */
    private UserBean user;
    private ProgressBar progressBar, progressBarSecond, progressBarThird;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_detail);
        bindViews();  // looks up the views of the page
        bindListeners();  // binds click-actions to UI items that can be clicked
        loadPayment();  // loads transaction data
    }
    
    void bindViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.payment_detail);
        sourceAccountView = findViewById(R.id.payment);  // the account that sent the payment
        destinationAccountView = findViewById(R.id.receiving);  // the account that received the payment
        amountView = findViewById(R.id.money);  // the payment amount
        feeView = findViewById(R.id.fee);  // the transaction fee
        timeView = findViewById(R.id.time);  // the transaction time
        hashView = findViewById(R.id.hash);  // the transaction hash
        ledgerView = findViewById(R.id.block);  // the ledger in which the transaction is included
        directionView = findViewById(R.id.type);  // the transaction direction
        statusView = findViewById(R.id.status);  // the transaction status
        memosView = findViewById(R.id.remarks);  // the transaction memo
        progressBar = findViewById(R.id.progressBar);
        progressBarSecond = findViewById(R.id.progressBar2);
        progressBarThird = findViewById(R.id.progressBar3);
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }
    
    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);  // return to previous page
        findViewById(R.id.iv_copy_payment).setOnClickListener(this::copySourceAccount);  // copy the sender account to clipboard
        findViewById(R.id.iv_copy_receive).setOnClickListener(this::copyDestinationAccount);  // copy the receiver account to clipboard
        findViewById(R.id.iv_copy_hash).setOnClickListener(this::copyHash);  // copy the transaction hash to clipboard
    }
    
    private void onBackClick(View view) {
        // Sets the same result as the back key, so the caller sees RESULT_OK whichever way the
        // page is closed.
        setResult(RESULT_OK);
        onBackPressed();
    }
    
    private void copySourceAccount(View view) {
        // Copies the displayed, trimmed text rather than a value from the response, so it is
        // whatever showPayment last set.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, sourceAccountView.getText().toString().trim()));
        showToast(getString(R.string.paymoney_copy_to));
    }
    
    private void copyDestinationAccount(View view) {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, destinationAccountView.getText().toString().trim()));
        showToast(getString(R.string.paymoney_copy_from));
    }
    
    private void copyHash(View view) {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, hashView.getText().toString().trim()));
        showToast(getString(R.string.paymoney_copy_hash));
    }
    
    void loadPayment() {
        // The hash is read once here and reused by every poll.
        paymentHash = getIntent().getStringExtra("paymentHash");
        fetchPayment(true);
    }
    
    private void fetchPayment(boolean showDialog) {
        if (user == null) {
            user = (UserBean) new UserStore(this).get("userBean");
        }
        // A dialog is built on every call but shown only for the first load, so polls do not block
        // the screen each second; both outcomes dismiss it.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        final ProgressDialog dialog = builder.progress();
        if (showDialog) {
            dialog.show();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("userAccountId", user.getUserAccountId());  // the ID of the user that is logged in
        map.put("hash", paymentHash);  // the hash of the transaction the data should be fetched for
        map.putAll(getLangParams());
        BalanceRepository.getInstance().getPaymentInfo(map).subscribe(new BaseObserver<MsgNetBean>(disposables) {
            @Override
            public void onSuccess(MsgNetBean payment) {
                dialog.dismiss();
                // A null body is ignored, which also means no timer is started and polling stops.
                if (payment != null) {
                    showPayment(payment);
                }
            }
            
            @Override
            public void onApiError(ApiError error) {  // shows the error message only once
                dialog.dismiss();
                if (showErrorOnce) {
                    showToast(error.getMessage());
                    showErrorOnce = false;
                }
            }
        });
    }
    
    public void showPayment(MsgNetBean item) {
        LogUtils.log("--------" + item.toString());
        sourceAccountView.setText(isStringNotEmpty(item.getSource_account()) ? item.getSource_account() : "");
        destinationAccountView.setText(isStringNotEmpty(item.getDestination_account()) ? item.getDestination_account() : "");
        if (isNotNull(item.getAmount()) && isStringNotEmpty(item.getAmount().getValue()) && isStringNotEmpty(item.getAmount().getCurrency())) {  // checks if a payment amount is available
            amountView.setText(item.getAmount().getValue() + " " + item.getAmount().getCurrency());
        } else {
            amountView.setText("");
        }
        // An empty fee still gets the currency suffix, leaving a leading space before the currency
        // name.
        feeView.setText((isStringNotEmpty(item.getFee()) ? item.getFee() : "") + " " + getString(R.string.main_currency));
        // Without a date the time label keeps its previous text.
        if (isStringNotEmpty(item.getDate())) {  // checks if a transaction date is available
            String time = DateUtils.formatTime(item.getDate());
            timeView.setText(time);
        }
        // The hash label shows the extra the page was opened with, not a hash from the response,
        // and is empty when the extra is missing.
        hashView.setText(isStringNotEmpty(getIntent().getStringExtra("paymentHash")) ? getIntent().getStringExtra("paymentHash") : "");
        ledgerView.setText(isStringNotEmpty(item.getLedger()) ? item.getLedger() : "");
        String direction = item.getDirection();
        // Any other direction leaves the direction label unchanged.
        if ("outgoing".equals(direction)) {
            directionView.setText(getString(R.string.paymoney_de_out));
        } else if ("incoming".equals(direction)) {
            directionView.setText(getString(R.string.paymoney_de_in));
        }
        // The memo label is shown whenever the response has a memo object and hidden otherwise.
        if (isNotNull(item.getMemos())) {
            memosView.setVisibility(View.VISIBLE);
            memosView.setText(item.getMemos());
        } else {
            memosView.setVisibility(View.GONE);
            memosView.setText("");
        }
        // The raw state is written but kept invisible, and this branch does not touch ledger, time
        // or the second and third progress bars, so during polling they keep their layout or
        // previous visibility.
        if ("pending".equals(item.getState())) {  // while pending, shows the progress bar and polls again
            statusView.setText(item.getState());
            statusView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            startTimer();
        } else {
            // Stops any timer still scheduled so a finished payment is not fetched again.
            disposeTimer();
            statusView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            ledgerView.setVisibility(View.VISIBLE);
            progressBarSecond.setVisibility(View.GONE);
            timeView.setVisibility(View.VISIBLE);
            progressBarThird.setVisibility(View.GONE);
            // "tesSUCCESS" is the only result shown as success; any other non-empty result shows
            // the failure text.
            if (isStringNotEmpty(item.getResult())) {
                if ("tesSUCCESS".equals(item.getResult())) {
                    statusView.setText(getString(R.string.paymoney_de_success));
                } else {
                    statusView.setText(getString(R.string.paymoney_de_fail));
                }
            } else {
                statusView.setText("");
            }
        }
    }
    
    public void disposeTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }
    
    public void startTimer() {
        // Cancelling first keeps at most one scheduled refetch, even if a response arrives while a
        // tick is still pending.
        disposeTimer();
        // fetches the payment once more after one second
        timerDisposable = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
                .take(1L)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onTimerTick);
        addDisposable(timerDisposable);
    }
    
    /**
     * The tick value is unused; take(1) makes the timer fire once, and a new timer starts only if
     * the refetched payment is still pending.
     */
    private void onTimerTick(Long tick) {
        fetchPayment(false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the back key sets RESULT_OK; super still runs, so the default back handling
            // closes the page.
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }
}
