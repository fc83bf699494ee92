/*
 * Shows one wallet for backup: its address and its secret, decrypted with a password passed in the
 * intent, each as text and as a QR code with a logo, with buttons to copy either to the clipboard
 * and to save a picture of the screen to external storage. onCreate runs bindViews, bindListeners
 * and loadWalletData in that order, because loading fills the views and reads the userBean that
 * bindViews takes from UserStore. When the shown wallet has the stored user's account, the stored
 * user is rewritten from the wallet's fields. Both the title's left icon and the back key open
 * MainActivity in a fresh task instead of going back.
 */
package com.io.sdchain.ui.wallet;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bertsir.zbar.QRUtils;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletUpdataBean;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.ImageSaver;
import com.io.sdchain.utils.PermissionRequest;
import com.io.sdchain.utils.UserStore;

import java.util.List;

public class BackupWalletActivity extends BaseActivity {

    private ClipboardManager clipboardManager;
    private ImageView addressImage, secretImage;
    private TextView addressText, secretText, walletNameText;
    private String address;
    /**
     * Plain-text secret filled by loadWalletData; it stays null when the wallet has no secret.
     */
    private String decryptedSecret;
    TextView titleView;
    private Bitmap addressQrCode;
    private Bitmap secretQrCode;

    private WalletUpdataBean walletBean;
    private UserBean userBean;
    private UserStore prefStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_wallet);
        bindViews();
        bindListeners();
        loadWalletData();
    }

    private void bindViews() {

        prefStore = new UserStore(this);
        userBean = (UserBean) prefStore.get("userBean");

        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.wallet_backup_wallet_title);

        addressImage = findViewById(R.id.img_address);
        secretImage = findViewById(R.id.img_secret);
        addressText = findViewById(R.id.tv_address);
        secretText = findViewById(R.id.tv_secret);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        walletNameText = findViewById(R.id.tv_wallet_name);
    }

    private void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::returnToMain);
        findViewById(R.id.img_address_copy).setOnClickListener(this::onCopyAddress);
        findViewById(R.id.img_secret_copy).setOnClickListener(this::onCopySecret);
        findViewById(R.id.btn_backup).setOnClickListener(this::onBackupClick);
    }

    private void returnToMain(View v) {
        Intent intent = new Intent(v.getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void onCopyAddress(View v) {
        ClipData clipData = ClipData.newPlainText(null, address);
        clipboardManager.setPrimaryClip(clipData);
        showToast(getString(R.string.wallet_backup_wallet_address_copied));
    }

    private void onCopySecret(View v) {
        ClipData clipData = ClipData.newPlainText(null, decryptedSecret);
        clipboardManager.setPrimaryClip(clipData);
        showToast(getString(R.string.wallet_backup_wallet_secret_copied));
    }

    private void onBackupClick(View v) {
        requestSavePermission();
    }

    private void loadWalletData() {
        walletBean = (WalletUpdataBean) getIntent().getSerializableExtra("wallet");
        if (!isNotNull(walletBean)) return;

        walletNameText.setText(isStringNotEmpty(walletBean.getWalletName()) ? walletBean.getWalletName() : "");

        if (isStringNotEmpty(walletBean.getAccount())) {
            address = walletBean.getAccount();
            addressQrCode = QRUtils.getInstance().createQRCodeAddLogo(address,
                    BitmapFactory.decodeResource(getResources(), R.drawable.img_wallet));
            addressImage.setImageBitmap(addressQrCode);
            addressText.setText(address);
        }

        if (isStringNotEmpty(walletBean.getSecret())) {
            // The password comes from the "psd" extra set by the caller, not from anything typed
            // on this screen.
            String password = getIntent().getStringExtra("psd");
            String secret = walletBean.getSecret();
            // The stored secret is decrypted with a key derived from the wallet password
            String key = CryptoUtil.deriveKey(password);
            try {
                decryptedSecret = AesUtils.decrypt(key, secret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            secretQrCode = QRUtils.getInstance().createQRCodeAddLogo(decryptedSecret,
                    BitmapFactory.decodeResource(getResources(), R.drawable.img_secret));
            secretImage.setImageBitmap(secretQrCode);
            secretText.setText(decryptedSecret);
        }

        // Only the wallet in use is stored; a further wallet does not replace it (nor the server's default)
        if (walletBean.getAccount().equals(userBean.getAccount())) {
            userBean.setAccount(walletBean.getAccount());
            // The secret stored here comes from the wallet bean, not decryptedSecret, so the user
            // record keeps the same ciphertext form that the wallet extra carried.
            userBean.setSecret(walletBean.getSecret());
            userBean.setUserAccountId(walletBean.getUserAccountId());
            userBean.setType(walletBean.getType());
            userBean.setWalletName(walletBean.getWalletName());
            prefStore.put(userBean, "userBean");
        }
    }

    private void requestSavePermission() {
        // saveBackupImage is wired only to onGranted, so it runs only once the storage permission
        // is granted.
        new PermissionRequest().with(this)
                .permissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .rationale(getString(R.string.permissions_save))
                .onGranted(this::saveBackupImage)
                .request();
    }

    private void saveBackupImage(List permissions) {
        // The picture is the whole window as drawn, so it holds both QR codes and both texts, the
        // plain secret included.
        Bitmap captureImage = captureWindow(this);
        // For user name u1 and account rA1 this gives <external storage>/SDChain/u1/Account-rA1/,
        // and the image is named AccountAll-rA1 inside that folder.
        String filePath = Environment.getExternalStorageDirectory() + "/SDChain/" + userBean.getUserName() + "/Account-" + walletBean.getAccount() + "/";
        ImageSaver.save(this, captureImage, "AccountAll-" + walletBean.getAccount(), filePath);
        showToast(getString(R.string.permissions_save_pic) + filePath);
    }

    public Bitmap captureWindow(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // getDrawingCache builds its bitmap only while the drawing cache is enabled, hence the
        // call just before it; the decor view covers the whole window.
        decorView.setDrawingCacheEnabled(true);
        return decorView.getDrawingCache();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and, like the title's left icon, restarts MainActivity with the
        // task cleared; every other key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        }
        return false;
    }
}
