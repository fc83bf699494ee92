/*
 * Shows the account address of the cached user as a QR code with a logo and as text, and lets the
 * user copy it to the clipboard or save the address panel as an image on external storage. When
 * opened with the "from" extra set to "WalletActivity", the address comes from the wallet passed
 * as "bean" instead, and the secret button is hidden. Otherwise the right button opens a
 * trade-password dialog; the hashed password is sent to the server, and the returned secret plus
 * the raw password open WalletSecretActivity. The user, dialog and view fields set in bindViews
 * are shared by every later step, so bindViews must run before the others.
 */
package com.io.sdchain.ui.wallet;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bertsir.zbar.QRUtils;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.AccountBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.ImageSaver;
import com.io.sdchain.utils.PermissionRequest;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.HashMap;
import java.util.List;

/**
 * 账户地址页面
 */
public class WalletAddressActivity extends BaseActivity {
    /**
     * Right-hand title button: shown with the secret label by default, hidden when the screen is
     * opened from WalletActivity, so the secret request is only reachable from other entry points.
     */
    TextView rightButton;
    //二维码
    Bitmap qrBitmap;
    /**
     * View whose drawing cache saveImage writes out as the saved image.
     */
    private LinearLayout addressLayout;
    private ImageView addressImage;
    private TextView addressText;
    private UserStore userCache;
    /**
     * User read from the cache under "userBean"; its account feeds the QR code, the copy and the
     * save, and may be overwritten in memory only (not re-cached here) by the wallet extra.
     */
    private UserBean user;
    private ClipboardManager clipboardManager;
    /**
     * Wallet from the "bean" extra; only read when "from" is "WalletActivity".
     */
    private WalletBean wallet;
    /**
     * Password dialog, kept so the request callbacks can write its hint, clear its field or
     * dismiss it; dismissDialog sets it back to null.
     */
    XySevDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_address);
        // Must run first: it finds the views and loads the user that bindListeners and
        // showQrCode read.
        bindViews();
        bindListeners();
        showQrCode();
    }

    /**
     * 初始化控件
     */
    void bindViews() {
        userCache = new UserStore(this);
        TextView title = findViewById(R.id.tv_title);
        title.setText(R.string.wallet_address);
        rightButton = findViewById(R.id.tv_right);
        addressImage = findViewById(R.id.img_address);
        addressText = findViewById(R.id.tv_address);
        addressLayout = findViewById(R.id.layout_address);
        //取出账户信息
        user = (UserBean) userCache.get("userBean");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.wallet_secret);
        clipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        String from = getIntent().getStringExtra("from");
        wallet = getIntent().getParcelableExtra("bean");
        // Any other or missing "from" keeps the cached account and the visible secret button.
        if (isStringNotEmpty(from)) {
            if ("WalletActivity".equals(from)) {
                rightButton.setVisibility(View.GONE);
                user.setAccount(wallet.getAccount());
            }
        }
    }

    /**
     * 返回按钮的点击事件
     */
    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * 不同label的点击效果
     */
    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClicked(v));
        rightButton.setOnClickListener(v -> showPasswordDialog(v));
        findViewById(R.id.btn_save).setOnClickListener(v -> onSaveClicked(v));
        findViewById(R.id.btn_copy).setOnClickListener(v -> onCopyClicked(v));
    }

    /**
     * 密钥申请的交易密码弹框
     */
    private void showPasswordDialog(View v) {
        dialog = new XySevDialog.Builder(this)
                .title(getString(R.string.common_cipher_code))
                .allWidth(true)
                .gravity(Gravity.BOTTOM)
                .setCallback(new XySevDialog.Action() {
                    @Override
                    public void func(XySevDialog dialog, String pwd) {
                        // Called with the entered password: the hash from CryptoUtil is what goes
                        // to the server, while the raw pwd is only forwarded to the secret screen.
                        requestWalletSecret(user.getUserAccountId(), user.getId(), CryptoUtil.hashPassword(pwd), pwd);
                    }

                    @Override
                    public void func1(XySevDialog dialog) {

                    }
                })
                .createSeVDialog5();
        dialog.show();
    }

    /**
     * 保存按钮的点击效果
     */
    private void onSaveClicked(View v) {
        // Requires a user with a non-empty account; otherwise the tap does nothing, matching the
        // case where showQrCode drew no code.
        if (isNotNull(user) && isStringNotEmpty(user.getAccount())) {
            new PermissionRequest()
                    .with(this)
                    .permissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .rationale(getString(R.string.permissions_save))
                    .onGranted(permissions -> {
                        // Saving only happens once write access to external storage is granted; a
                        // denial leaves nothing written.
                        saveImage(permissions);
                    })
                    .request();
        }
    }

    /**
     * 保存二维码以及文字信息到本地
     */
    private void saveImage(List<String> permissions) {
        // Enabling and building the drawing cache first is what makes getDrawingCache return a
        // bitmap of the layout as currently drawn.
        addressLayout.setDrawingCacheEnabled(true);
        addressLayout.buildDrawingCache();

        String fileName = "MyAccount-" + user.getAccount();
        // Example: account "abc" gives file name "MyAccount-abc" in directory "<external
        // storage>/SDChain/abc/Account-abc/", and the toast appends that directory.
        String dirName = Environment.getExternalStorageDirectory() + "/SDChain/" + user.getAccount() + "/Account-" + user.getAccount() + "/";

        ImageSaver.save(this, addressLayout.getDrawingCache(), fileName, dirName);

        showToast(getString(R.string.permissions_to_save) + dirName);
    }

    /**
     * 复制的label的点击效果
     */
    private void onCopyClicked(View v) {
        if (isNotNull(user) && isStringNotEmpty(user.getAccount())) {
            // Copies the bare account string as plain text with no clip label.
            ClipData clipData = ClipData.newPlainText(null, user.getAccount());
            clipboardManager.setPrimaryClip(clipData);
            showToast(getString(R.string.permissions_save_success));
        }
    }

    /**
     * 制作二维码
     */
    void showQrCode() {
        if (isNotNull(user) && isStringNotEmpty(user.getAccount())) {
            // Encodes the account string, with the img_wallet drawable decoded as the centre logo;
            // the bitmap is kept in qrBitmap.
            qrBitmap = QRUtils.getInstance().createQRCodeAddLogo(user.getAccount(), BitmapFactory.decodeResource(getResources(), R.drawable.img_wallet));
            addressImage.setImageBitmap(qrBitmap);
            addressText.setText(user.getAccount());
        }
    }

    /**
     * 密钥申请的网络请求（交易密码）
     *
     * @param userAccountId 钱包账户id
     * @param userId        用户id
     * @param password      加密后的交易密码
     * @param pwd           原始交易密码
     */
    private void requestWalletSecret(String userAccountId, String userId, String password,String pwd) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        // The progress dialog cannot be closed by touching outside; both callbacks dismiss it.
        builder.cancelTouchout(false);
        final ProgressDialog progressDialog = builder.progress();
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("userAccountId", userAccountId);
        params.put("password", password);
        // Only the account id, the hashed password and the language parameters are sent.
        params.putAll(getLangParams());

        WalletRepository.getInstance().getWalletSecret(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object o) {
                onAccountLoaded((AccountBean) o);
            }

            public void onAccountLoaded(AccountBean account) {
                progressDialog.dismiss();
                // Closes the password dialog before leaving, so it is not showing when the user
                // comes back to this screen.
                dismissDialog();
                Intent intent = new Intent(WalletAddressActivity.this, WalletSecretActivity.class);
                intent.putExtra("secret", account.getSecret());
                intent.putExtra("pwd",pwd);
                startActivity(intent);
            }

            @Override
            public void onApiError(ApiError error) {
                progressDialog.dismiss();
                // On failure the dialog stays open with the server's message as its hint and an
                // emptied field, so the password can be retyped.
                dialog.getHint().setText(error.getMessage());
                dialog.getEditText().setText("");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes sure a password dialog still showing is closed together with the activity.
        dismissDialog();
    }

    /**
     * Safe to call repeatedly: after the first call dialog is null and later calls do nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

}
