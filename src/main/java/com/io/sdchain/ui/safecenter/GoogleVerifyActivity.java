/*
 * Shows a verification secret and its QR code so the user can add the account to an authenticator
 * app, then hands off to SafeVerifyActivity to finish binding. loadVerifyCode fetches the secret
 * and URL with the language parameters behind a progress dialog, and the copy button puts the
 * secret on the clipboard. When SafeVerifyActivity returns RESULT_OK under request code 1367, this
 * screen passes RESULT_OK to its caller and closes.
 */
package com.io.sdchain.ui.safecenter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bertsir.zbar.QRUtils;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.GoogleCodeBean;
import com.io.sdchain.utils.NullSafeMap;
import com.xiey94.xydialog.dialog.ProgressDialog;

public class GoogleVerifyActivity extends BaseActivity {

    private ImageView qrCodeView;
    private TextView secretText;
    private ImageView copyButton;
    private Button bindButton;

    private ClipboardManager clipboard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_verify);
        // bindViews must come first because bindListeners sets click handlers on copyButton and
        // bindButton, which bindViews assigns.
        bindViews();
        bindListeners();
        initData();
    }


    void bindViews() {

        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.safe_center_open_google_verify);

        qrCodeView = findViewById(R.id.google_verify_code);
        secretText = findViewById(R.id.google_verify_num);
        copyButton = findViewById(R.id.google_verify_copy);
        bindButton = findViewById(R.id.bindGoogleVerify);
    }

    void bindListeners() {
        // The clipboard service is fetched here, before the copy button gets its handler, so
        // copySecret always has it.
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        copyButton.setOnClickListener(this::copySecret);
        bindButton.setOnClickListener(this::openBindVerify);
        findViewById(R.id.img_left).setOnClickListener(this::onBackClicked);
    }


    private void copySecret(View view){
        // The clip has a null label and the text is trimmed, so spaces around the displayed secret
        // are not copied.
        ClipData secret = ClipData.newPlainText(null, secretText.getText().toString().trim());
        clipboard.setPrimaryClip(secret);
        showToast(getString(R.string.google_verify_copied));
    }


    private void openBindVerify(View view){
        Intent intent = new Intent(this, SafeVerifyActivity.class);
        // The request code 1367 is matched in onActivityResult to recognize this verification's
        // result.
        startActivityForResult(intent, 1367);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    void initData() {
        loadVerifyCode();
    }


    void loadVerifyCode(){
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        //调起进度条
        ProgressDialog progress = builder.progress();
        NullSafeMap<String,String> params = new NullSafeMap<String,String>();

        params.putAll(getLangParams());
        progress.show();
        AppRepository.getInstance()
                .getGoogleCode(params)
                .subscribe(new BaseObserver<GoogleCodeBean>(disposables) {
                    @Override
                    public void onSuccess(GoogleCodeBean content) {
                        showCode(content);
                    }

                    public void showCode(GoogleCodeBean codeBean){
                        // The dialog is dismissed before the reply is read, so it closes even when
                        // the reply is null.
                        progress.dismiss();
                        if(isNotNull(codeBean)){
                            // Each part is applied only when it is non-empty; a missing secret or
                            // URL leaves that view as the layout set it.
                            if(isStringNotEmpty(codeBean.getGauthCode())){
                                secretText.setText(codeBean.getGauthCode());
                            }
                            if(isStringNotEmpty(codeBean.getGauthUrl())){
                                // The QR bitmap encodes the URL exactly as it was received.
                                Bitmap qrCode = QRUtils.getInstance().createQRCode(codeBean.getGauthUrl());
                                qrCodeView.setImageBitmap(qrCode);
                            }
                        }
                    }
                    @Override
                    public void onApiError(ApiError apiError) {
                        progress.dismiss();
                        showToast(apiError.getMessage());
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed verification leaves this screen open so the user can try again.
        if(requestCode == 1367 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
