/*
 * Shows the name and address of the wallet passed in the "bean" extra and opens screens to rename
 * it, view its address, view its secret, change or recover the trade password, or delete it.
 * Viewing the secret and deleting both ask for a password in a bottom XySevDialog, hash it with
 * CryptoUtil.hashPassword and call WalletRepository. On failure the server message goes into that
 * dialog's hint and its input is cleared. The activity registers on EventBus in onCreate and
 * unregisters in onDestroy, posting DELETEWALLET after a delete and taking new secrets from
 * CHANGESECRET events. A rename comes back through onActivityResult.
 */
package com.io.sdchain.ui.wallet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.common.Event;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.AccountBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.HashUtil;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XyDialog2;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 钱包信息
 */

public class WalletActivity extends BaseActivity {

    private TextView walletNameView;

    private TextView addressView;

    private ImageView rightIcon;
    /**
     * Read from the intent in loadWallet and used by every click handler and by the event handler.
     */
    private WalletBean walletBean;
    private RequestManager glideManager;
    /**
     * Kept as a field so requestSecret's callbacks can close it on success or write the error into
     * it.
     */
    private XySevDialog secretDialog;
    /**
     * Loaded from UserStore under "userBean"; its id is passed to requestSecret.
     */
    private UserBean userBean;
    private UserStore userStorage;
    /**
     * Kept as a field so deleteWallet's callbacks can close it or show the server error in it.
     */
    private XySevDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        beforeCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        // Guards against a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        bindViews();
        bindListeners();
        // loadWallet writes into views, so it runs after bindViews.
        loadWallet();
    }

    void bindViews() {
        userStorage = new UserStore(this);
        userBean = (UserBean) userStorage.get("userBean");
        glideManager = Glide.with(this);
        rightIcon = findViewById(R.id.img_right);
        rightIcon.setVisibility(View.VISIBLE);
        ImageLoader.loadResource(glideManager,R.drawable.ic_delete_01,rightIcon);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wallet);
        walletNameView = findViewById(R.id.et_wallet_name);
        addressView = findViewById(R.id.tv_address);
    }

    private void onBackClick(View v) {
        finish();
    }

    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClick(v));
        rightIcon.setOnClickListener(v -> onDeleteClick(v));
        findViewById(R.id.rl_wallet_name).setOnClickListener(v -> onWalletNameClick(v));
        findViewById(R.id.rl_address).setOnClickListener(v -> onAddressClick(v));
        findViewById(R.id.rl_secret).setOnClickListener(v -> onSecretClick(v));
        findViewById(R.id.rl_change_pwd).setOnClickListener(v -> onChangePwdClick(v));
        findViewById(R.id.rl_forget_pwd).setOnClickListener(v -> onForgetPwdClick(v));
    }

    private void onDeleteClick(View view) {
        new XyDialog2.Builder(this)
                .message(R.string.wallet_delete_wallet)
                .setPositiveButtonListener(getString(R.string.wallet_confirm),
                        (data, dialog, which) -> onDeleteConfirmed(data, dialog, which))
                .setNegativeButtonListener(getString(R.string.wallet_cancel), (data, dialog, which) -> onDeleteCancelled(data, dialog, which))
                .createNoticeDialog().show();
    }

    private void onDeleteConfirmed(Object data, Dialog dialog, int which) {
        // A default wallet ("1") cannot be deleted: a toast is shown and no password is asked for.
        if("1".equals(walletBean.getIsdefault())){
            showToast(R.string.wallet_wallet_cannot_delete_wallet);
            return;
        }
        deleteDialog = new XySevDialog.Builder(this)
                .title(getString(R.string.common_cipher_code)).allWidth(true).gravity(Gravity.BOTTOM)
                .setCallback(new XySevDialog.Action() {
                    @Override
                    public void func(XySevDialog dialog, String txt) {
                        // The typed password is hashed here, before deleteWallet sends it as
                        // walletPassword.
                        deleteWallet(walletBean.getUserAccountId(), userBean.getId(), CryptoUtil.hashPassword(txt));
                    }

                    @Override
                    public void func1(XySevDialog dialog) {

                    }
                })
                .createSeVDialog5();
        deleteDialog.show();
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog.dismiss();
    }


    private static void onDeleteCancelled(Object data, Dialog dialog, int which) {
        dialog.dismiss();
    }

    private void onWalletNameClick(View v) {
        // Request code 1634 must match the check in onActivityResult; the current name is passed
        // so it can be edited.
        startActivityForResult(new Intent(this, WalletNameActivity.class)
        .putExtra("bean", walletBean)
        .putExtra("name", walletNameView.getText().toString()), 1634);
    }

    private void onAddressClick(View view) {
        startActivity(new Intent(this, WalletAddressActivity.class)
        .putExtra("bean", walletBean)
        .putExtra("from", "WalletActivity"));
    }

    private void onSecretClick(View view) {
        secretDialog = new XySevDialog.Builder(this)
                .title(getString(R.string.common_cipher_code)).allWidth(true).gravity(Gravity.BOTTOM)
                .setCallback(new XySevDialog.Action() {
                    @Override
                    public void func(XySevDialog dialog, String txt) {
                        // Passes the typed password as entered; requestSecret hashes it before
                        // sending.
                        requestSecret(userBean.getId(), walletBean.getUserAccountId(), txt, HashUtil.hash(userBean.getId()));
                    }

                    @Override
                    public void func1(XySevDialog dialog) {

                    }
                })
                .createSeVDialog5();
        secretDialog.show();
    }

    private void onChangePwdClick(View view) {
        startActivity(new Intent(this, ChangeTradePwdActivity.class).putExtra("bean", walletBean));
    }

    private void onForgetPwdClick(View view) {
        startActivity(new Intent(this, ForgetTradePwdActivity.class).putExtra("bean", walletBean));
    }

    /******************************************************************************************/
    void loadWallet() {
        walletBean = getIntent().getParcelableExtra("bean");
        walletNameView.setText(walletBean.getName());
        addressView.setText(walletBean.getAccount());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data updates the name, read from the "walletname" extra.
        if (requestCode == 1634
                && resultCode == Activity.RESULT_OK
                && isNotNull(data)) {
            walletNameView.setText(data.getStringExtra("walletname"));
        }
    }

    /**
     * 删除钱包请求
     *
     * @param userAccountId
     * @param userId
     * @param password
     */
    private void deleteWallet(String userAccountId, String userId, String password) {
        // The progress dialog cannot be dismissed by touching outside and is closed in both
        // callbacks.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();

        params.put("walletPassword", password);
        params.put("userAccountId", userAccountId);
        params.putAll(this.getLangParams());
        WalletRepository.getInstance().deleteWallet(params).subscribe(new BaseObserver<Object>(disposables) {
            @Override
            public void onNext(Object o) {
                progressDialog.dismiss();
                if(deleteDialog != null && deleteDialog.isShowing()){
                    deleteDialog.dismiss();
                }
                // Tells other subscribers the wallet is gone (payload null) before this screen
                // closes.
                EventBus.getDefault().post(new Event(Event.EventType.DELETEWALLET, null));
                finish();
            }

            @Override
            public void onApiError(ApiError e) {
                progressDialog.dismiss();
                if(deleteDialog != null){
                    // The password dialog stays open with the server message and an empty field so
                    // the user can retry.
                    deleteDialog.getHint().setText(e.getMessage());
                    deleteDialog.getEditText().setText("");
                }
            }
        });
    }


    private void requestSecret(String userId, String userAccountId, String password, String idHash) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("password", CryptoUtil.hashPassword(password));
        map.put("userAccountId", userAccountId);
        map.putAll(this.getLangParams());
        // request
        WalletRepository.getInstance().getWalletSecret(map)
                .subscribe(new BaseObserver<AccountBean>(disposables) {
                    @Override
                    public void onNext(AccountBean accountBean) {
                        showSecret(accountBean);
                    }

                    public void showSecret(AccountBean accountBean) {
                        progressDialog.dismiss();
                        if(secretDialog != null && secretDialog.isShowing()){
                            secretDialog.dismiss();
                        }
                        // WalletSecretActivity receives the returned secret together with the
                        // password as typed, not its hash.
                        startActivity(new Intent(WalletActivity.this, WalletSecretActivity.class)
                                .putExtra("secret", accountBean.getSecret())
                                .putExtra("pwd", password));
                    }

                    @Override
                    public void onApiError(ApiError e) {
                        progressDialog.dismiss();
                        // The password dialog stays open, shows the server error and clears its
                        // field for another try.
                        secretDialog.getHint().setText(e.getMessage());
                        secretDialog.getEditText().setText("");
                    }
                });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(Event event) {
        // Only CHANGESECRET events with a non-null payload are used, and the payload is cast to
        // String to become the wallet's secret.
        if (event.getType() == Event.EventType.CHANGESECRET && isNotNull(event.getPayload())) {
                walletBean.setSecret((String) event.getPayload());
        }
    }
}
