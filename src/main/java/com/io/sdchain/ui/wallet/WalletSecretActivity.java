/*
 * Screen that shows a wallet secret as text and as a QR code, and lets the user copy it or save it
 * as an image. initData takes a password and an encrypted secret from the launching Intent,
 * derives a key from the password with CryptoUtil.deriveKey, and decrypts with AesUtils. If
 * decryption throws, secret stays null and neither the QR code nor the text is filled in. Save
 * captures the layout_pic view, while the backup button in the title bar captures the whole
 * window. Both first request WRITE_EXTERNAL_STORAGE, then write into a folder named after the
 * stored UserBean's account.
 */
package com.io.sdchain.ui.wallet;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bertsir.zbar.QRUtils;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.ImageSaver;
import com.io.sdchain.utils.PermissionRequest;
import com.io.sdchain.utils.UserStore;

import java.util.List;

public class WalletSecretActivity extends BaseActivity {
    private TextView right;
    private ImageView imgSecret;
    private TextView tvSecret;
    private ClipboardManager clipboard;
    private LinearLayout layoutPic;
    /**
     * Stays null until decryption succeeds; the copy and save handlers check it before acting.
     */
    private String secret = null;
    private String pwd;
    private Bitmap qrBitmap;
    private String encryptSecret;
    private UserStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_secret);

        bindViews();

        bindListeners();

        initData();
    }

    void bindViews() {
        prefs = new UserStore(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wallet_secret);
        imgSecret = findViewById(R.id.img_secret);
        tvSecret = findViewById(R.id.tv_secret);
        right = findViewById(R.id.tv_right);
        layoutPic = findViewById(R.id.layout_pic);
        // The title bar's right text view is shown here and used as the backup button.
        right.setVisibility(View.VISIBLE);
        right.setText(R.string.wallet_backup_wallet_backup);
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.btn_copy).setOnClickListener(this::onCopyClick);
        right.setOnClickListener(this::onBackupClick);
    }

    private void onSaveClick(View view) {
        UserBean bean = (UserBean) prefs.get("userBean");
        // Saving needs a stored user with a non-empty account, because the account names the
        // folder, and a decrypted secret.
        if (isNotNull(bean)
                && isStringNotEmpty(bean.getAccount())
                && isStringNotEmpty(secret)) {
            new PermissionRequest()
                    .with(this)
                    .permissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .rationale(getString(R.string.permissions_save))
                    .onGranted(perms -> saveQrImage(bean, perms))
                    .request();
        }
    }

    private void saveQrImage(UserBean bean, List<String> perms) {
        // The drawing cache is enabled and built so that getDrawingCache returns a bitmap of the
        // layout as currently drawn.
        layoutPic.setDrawingCacheEnabled(true);
        layoutPic.buildDrawingCache();
        // For account "abc", the folder is the external storage root followed by
        // /SDChain/abc/Account-abc/.
        String filePath = Environment.getExternalStorageDirectory() + "/SDChain/" + bean.getAccount() + "/Account-" + bean.getAccount() + "/";
        // The current time in milliseconds in the file name gives each save a new name.
        ImageSaver.save(this, layoutPic.getDrawingCache(), "MyAccount-" + System.currentTimeMillis(), filePath);
        showToast(getString(R.string.permissions_to_save) + filePath);
    }

    private void onCopyClick(View view) {
        UserBean bean = (UserBean) prefs.get("userBean");
        if (isNotNull(bean)
                && isStringNotEmpty(secret)) {
            // The label passed to ClipData is null; only the secret text goes to the clipboard.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, secret));
            showToast(getString(R.string.permissions_save_success));
        }
    }

    private void onBackupClick(View view) {
        requestSaveAll();
    }


    void initData() {
        pwd = getIntent().getStringExtra("pwd");
        encryptSecret = getIntent().getStringExtra("secret");
        String key = CryptoUtil.deriveKey(pwd);
        try {
            // A failed decryption is caught and printed, leaving secret null, so the check below
            // skips the display.
            secret = AesUtils.decrypt(key, encryptSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isStringNotEmpty(secret)) {
            // The QR code encodes the secret and has the img_secret drawable placed on it as a
            // logo.
            qrBitmap = QRUtils.getInstance()
                    .createQRCodeAddLogo(secret, BitmapFactory.decodeResource(getResources(), R.drawable.img_secret));
            imgSecret.setImageBitmap(qrBitmap);
            tvSecret.setText(secret);
        }
    }

    private void requestSaveAll() {
        new PermissionRequest()
                .with(this)
                .permissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .rationale(getString(R.string.permissions_save))
                .onGranted(perms -> saveScreenshot(perms))
                .request();
    }

    /**
     * Uses the same folder as saveQrImage; the "_all" suffix tells the full-window capture apart
     * from the layout_pic image.
     */
    private void saveScreenshot(List<String> perms) {
        Bitmap bitmap = captureScreen(this);
        UserBean bean = (UserBean) prefs.get("userBean");
        String filePath = Environment.getExternalStorageDirectory() + "/SDChain/" + bean.getAccount() + "/Account-" + bean.getAccount() + "/";
        ImageSaver.save(this, bitmap, "MyAccount-" + System.currentTimeMillis() + "_all", filePath);
        showToast(getString(R.string.permissions_to_save) + filePath);
    }

    /**
     * Enables the drawing cache on the window's decor view and returns its cached bitmap of the
     * whole screen.
     */
    public Bitmap captureScreen(Activity activity) {
        activity.getWindow().getDecorView().setDrawingCacheEnabled(true);
        return activity.getWindow().getDecorView().getDrawingCache();
    }
}
