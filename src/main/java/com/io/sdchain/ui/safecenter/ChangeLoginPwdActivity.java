/*
 * Lets a user replace the login password by typing the old password, a new one and a confirmation.
 * bindViews wires a watcher on each field so the submit button is enabled only while all three
 * fields hold text, and shows a clear button for each field. A click on submit runs
 * validateNewPassword to check length and match. It then calls onMdfyPsd, which sends the old and
 * new password with the language parameters to updatePassword behind a progress dialog. The screen
 * closes on success or shows the server message on an API error.
 */
package com.io.sdchain.ui.safecenter;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.NullSafeMap;
import com.io.sdchain.widget.CustomEyesView;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.xiey94.xydialog.dialog.ProgressDialog;

/**
 * 修改登录密码
 */
public class ChangeLoginPwdActivity extends BaseActivity {

    TextView titleView;
    public EditText oldPwdInput;
    public EditText newPwdInput;
    public EditText confirmPwdInput;
    public Button submitButton;


    private View clearOldButton;
    private View clearNewButton;
    private View clearConfirmButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_login_pwd);
        // bindViews must run before bindListeners, since bindListeners attaches the click handler
        // to submitButton, which is only assigned in bindViews; reversing the calls would throw a
        // NullPointerException.
        bindViews();
        bindListeners();
        setupExtras();
    }



    void bindViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.safe_center_change_login_pwd);
        oldPwdInput = findViewById(R.id.loginPwd);
        newPwdInput = findViewById(R.id.password1);
        confirmPwdInput = findViewById(R.id.password2);

        clearOldButton = findViewById(R.id.lay_clos1);
        clearNewButton = findViewById(R.id.lay_clos2);
        clearConfirmButton = findViewById(R.id.lay_clos3);

        CustomEyesView oldPwdEyesView = findViewById(R.id.eyes_old_pwd);
        // Each eye view is tied to its own field and starts with the password hidden.
        oldPwdEyesView.bindEditText(oldPwdInput).setPasswordVisible(false);

        CustomEyesView newPwdEyesView = findViewById(R.id.eyes_new_pwd);
        newPwdEyesView.bindEditText(newPwdInput).setPasswordVisible(false);

        CustomEyesView confirmPwdEyesView = findViewById(R.id.eyes_new_pwd_confirm);
        confirmPwdEyesView.bindEditText(confirmPwdInput).setPasswordVisible(false);

        submitButton = findViewById(R.id.changePayPwdBtn);
        // All three watchers re-check every field through isInputValid, so typing in any one of
        // them can enable or disable submit. An empty field makes its clear button INVISIBLE
        // rather than GONE, so the button keeps its space in the layout.
        oldPwdInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable editable) {
                submitButton.setEnabled(isInputValid());
                if(editable.length()>0){
                    clearOldButton.setVisibility(View.VISIBLE);
                }else{
                    clearOldButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        newPwdInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable editable) {
                submitButton.setEnabled(isInputValid());
                if(editable.length()>0){
                    clearNewButton.setVisibility(View.VISIBLE);
                }else{
                    clearNewButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        confirmPwdInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable editable) {
                submitButton.setEnabled(isInputValid());
                if(editable.length()>0){
                    clearConfirmButton.setVisibility(View.VISIBLE);
                }else{
                    clearConfirmButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Clearing a field with setText("") fires that field's watcher, which disables submit and
        // hides the clear button again.
        clearOldButton.setOnClickListener(this::clearOldPassword);
        clearNewButton.setOnClickListener(this::clearNewPassword);
        clearConfirmButton.setOnClickListener(this::clearConfirmPassword);

        ClearButtonHelper.bindFocusVisibility(oldPwdInput,clearOldButton);
        ClearButtonHelper.bindFocusVisibility(newPwdInput,clearNewButton);
        ClearButtonHelper.bindFocusVisibility(confirmPwdInput,clearConfirmButton);
    }

    private void clearOldPassword(View view){
        oldPwdInput.setText("");
    }
    private void clearNewPassword(View view){
        newPwdInput.setText("");
    }
    private void clearConfirmPassword(View view){
        confirmPwdInput.setText("");
    }


    private void goBack(View view){
        onBackPressed();
    }


    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::goBack);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    // 提交，验证密码
    private void onSubmitClicked(View view){
        // When validation fails only a toast is shown and nothing is sent.
        hideKeyboard();
        if(validateNewPassword()){
            onMdfyPsd(view);
        }
    }
    /**
     * 检查输入是否有效
     */
    private boolean isInputValid() {
        // Returns true only if none of the three fields counts as empty; the old password gets no
        // further check here or before it is sent.
        if (isEditTextEmpty(oldPwdInput)) {
            return false;
        }
        if (isEditTextEmpty(newPwdInput)) {
            return false;
        }
        return !isEditTextEmpty(confirmPwdInput);
    }


    /**
     * 验证新密码
     * @return true/false
     */
    private boolean validateNewPassword(){
        // The trimmed new password must be 6 to 16 characters inclusive: "abc12" (5) fails with
        // the input prompt, while a 16-character value goes on to the match check against the
        // trimmed confirmation.
        if(getTextTrimmed(newPwdInput).length() < 6  || getTextTrimmed(newPwdInput).length() > 16) {
            showToast(R.string.safe_center_input_new_password);
            return false;
        }  else if(!getTextTrimmed(newPwdInput).equals(getTextTrimmed(confirmPwdInput))) {
            showToast(R.string.modify_login_pwd_err_1);
            return false;
        }
        return true;
    }

    /**
     * 提交修改的接口
     * @param view
     */
    public void onMdfyPsd(View view) {


        String oldPwd = oldPwdInput.getText().toString().trim();
        String newPwd = newPwdInput.getText().toString().trim();
        String rePwd = confirmPwdInput.getText().toString().trim();


        // The match is checked again here because this method is public and can be reached without
        // going through validateNewPassword.
        if (!newPwd.equals(rePwd)) {
            showToast(getString(R.string.modify_login_pwd_err_1));
            return;
        }

        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        // Touching outside does not dismiss the dialog; it closes only in onSuccess or onApiError
        // below.
        builder.cancelTouchout(false);
        //调起进度条
        ProgressDialog progress = builder.progress();
        NullSafeMap<String,String> params = new NullSafeMap<String,String>();
        params.put("oldPassword", oldPwd);
        // rePwd is sent as the new password; it equals newPwd once the check above has passed.
        params.put("password", rePwd);
        params.putAll(getLangParams());
        progress.show();
        AppRepository.getInstance()
                .updatePassword(params)
                .subscribe(new BaseObserver<Object>(disposables) {
                    @Override
                    public void onSuccess(Object content) {
                        progress.dismiss();
                        showToast(R.string.modify_login_pwd_ok);
                        // Finishing returns the user to the previous screen once the server
                        // accepts the change.
                        ChangeLoginPwdActivity.this.finish();
                    }

                    @Override
                    public void onApiError(ApiError apiError) {
                        progress.dismiss();
                        showToast(apiError.getMessage());
                    }
                });
    }

    private void setupExtras(){}

}
