/*
 * Screen for renaming one wallet. It reads the WalletBean and the current name from the launching
 * Intent, and keeps the save button enabled only while the trimmed text is non-empty. On save it
 * rejects names longer than ten characters, then sends the new name with updateWalletName on
 * WalletRepository. On success it copies the name into the stored UserBean when this wallet is the
 * default, saves that UserBean, returns the name as the activity result, and posts a CHANGENAME
 * event, which makes WalletManagerActivity reload its list.
 */
package com.io.sdchain.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.utils.HashUtil;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class WalletNameActivity extends BaseActivity {
    private ImageView imgDelete;
    private TextView title;
    private EditText etWalletName;
    private Button btnSave;
    private WalletBean walletBean;
    private UserStore prefs;
    private UserBean userBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_name);

        // bindListeners runs before initData, so the setText in initData fires the text watcher
        // and sets the button and clear-icon state for the prefilled name.
        bindViews();

        bindListeners();

        initData();
    }

    void bindViews() {
        // UserStore is the source and destination of the persisted "userBean".
        prefs = new UserStore(this);
        title = findViewById(R.id.tv_title);
        title.setText(R.string.wallet_change_wallet_name);
        etWalletName = findViewById(R.id.et_wallet_name);
        imgDelete = findViewById(R.id.img_delete);
        btnSave = findViewById(R.id.btn_save);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
        etWalletName.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // Save is enabled only when the trimmed text is non-empty; a name of only spaces
                // leaves it disabled.
                btnSave.setEnabled(isStringNotEmpty(getTextTrimmed(etWalletName)));
                // The clear icon follows the same trimmed-text test as the save button.
                imgDelete.setVisibility(isStringNotEmpty(etWalletName.getText().toString().trim()) ? View.VISIBLE : View.GONE);
            }
        });
        btnSave.setOnClickListener(this::onSaveClick);
        imgDelete.setOnClickListener(this::onClearClick);
    }

    private void onSaveClick(View view) {
        // The limit applies after trimming: "  My Wallet  " trims to 9 characters and passes,
        // while an 11-character name shows asset_ten_max and nothing is sent.
        if (etWalletName.getText().toString().trim().length() > 10){
            showToast(R.string.asset_ten_max);
            return;
        }
        // userBean is read fresh from UserStore on each save, and the success handler later
        // updates and writes back this instance.
        userBean = (UserBean) prefs.get("userBean");
        renameWallet(walletBean.getUserAccountId(), userBean.getId(),
                getTextTrimmed(etWalletName), HashUtil.hash(userBean.getId()));
    }

    private void onClearClick(View view) {
        etWalletName.setText("");
    }

    void initData() {
        // The "bean" extra supplies the userAccountId sent to the server and the default flag
        // checked on success.
        walletBean = getIntent().getParcelableExtra("bean");
        String name = getIntent().getStringExtra("name");
        etWalletName.setText(isStringNotEmpty(name) ? name : "");
        // Moves the cursor to the end of the prefilled name.
        etWalletName.setSelection(etWalletName.getText().toString().trim().length());
    }

    private void renameWallet(String userAccountId, String id, String name, String sign) {
        // The keyboard is hidden before the blocking progress dialog appears.
        hideKeyboard();
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        final ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The request carries only the new name, the wallet's userAccountId and the language
        // parameters.
        params.put("accountName", name);
        params.put("userAccountId", userAccountId);
        params.putAll(getLangParams());
        WalletRepository.getInstance()
                .updateWalletName(params)
                .subscribe(new BaseObserver<Object>(disposables) {

                    @Override
                    public void onSuccess(Object data) {
                        progressDialog.dismiss();
                        Intent intent = new Intent();
                        // The field is read again here, so the result holds the trimmed name as it
                        // stands when the response arrives.
                        intent.putExtra("walletname", getTextTrimmed(etWalletName));
                        // Only the default wallet's name is mirrored into the user bean; the bean
                        // is saved in either case.
                        if ("1".equals(walletBean.getIsdefault())) {
                            userBean.setWalletName(getTextTrimmed(etWalletName));
                        }
                        prefs.put(userBean, "userBean");
                        setResult(RESULT_OK, intent);
                        // WalletManagerActivity handles CHANGENAME by reloading its wallet list.
                        EventBus.getDefault().post(new Event(Event.EventType.CHANGENAME, null));
                        finish();
                    }

                    @Override
                    public void onApiError(ApiError e) {
                        progressDialog.dismiss();
                        showToast(e.getMessage());
                    }
                });
    }
}
