/*
 * Drives the sign-in screen. The account and password fields enable the login button only when
 * both are filled, and login posts them with device details and language params to UserRepository.
 * If the server answers with the code fail_gauth_check, a bottom dialog collects a verification
 * code and login runs again with it. A successful user either goes to WalletLoginActivity (status
 * "0") or is cached, stored under "userBean" and sent to MainActivity. The account field is
 * pre-filled from the stored user, a registration event or the forgot-password result, and a
 * version check runs unless the intent carries isCheckLoad.
 */
package com.io.sdchain.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.AppUtils;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.VersionBean;
import com.io.sdchain.ui.forgetpwd.ForgetLoginPasswordActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.register.RegisterByEmailActivity;
import com.io.sdchain.ui.wallet.WalletLoginActivity;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.SingleClickListener;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.io.sdchain.widget.UpdateDialog;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.HashMap;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    /**
     * Read in initData from the intent extra of the same name. True means this screen skips
     * checkVersion, and checkVersion itself sets it to true.
     */
    private boolean isCheckLoad = false;

    /**
     * Holds the verification-code dialog built in login's error path, so an error on a retry can
     * be written into its hint and handleLoginSuccess can dismiss it. It stays null until the
     * server first asks for a code.
     */
    private XySevDialog verifyDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        // Order matters: bindViews looks up the views that bindListeners and
        // initData then use, so it must run first.
        setContentView(R.layout.activity_login);
        bindViews();
        bindListeners();
        initData();
        // Registered last: a sticky event is delivered at once and writes to the account field.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    ImageView imgLeft;
    TextView titleView;
    TextView registerView;


    private EditText userEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private View clearUserView;
    private View clearPasswordView;


    /**
     * Looks up every view the other setup methods use and sets the fixed parts. The back icon is
     * hidden, and the register link is built as HTML so that its second string shows in blue.
     */
    void bindViews() {
        imgLeft = findViewById(R.id.img_left);
        imgLeft.setVisibility(View.GONE);

        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.login_title);
        registerView = findViewById(R.id.tv_regist);
        userEdit = findViewById(R.id.ed_user);
        passwordEdit = findViewById(R.id.ed_psd);
        loginButton = findViewById(R.id.btn_login);
        clearUserView = findViewById(R.id.lay_clos1);
        clearPasswordView = findViewById(R.id.lay_clos2);
        registerView.setText(Html.fromHtml(getString(R.string.login_register_1) + "<font color=\"#427EF0\">" + getString(R.string.login_register_2) + "</font>"));

    }

    void bindListeners() {
        // 登录
        loginButton.setOnClickListener(this::onLoginClick);
        // 忘记密码
        findViewById(R.id.tv_forget).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Request code 2356 is matched in onActivityResult, where the returned account is
                // copied into the user field.
                startActivityForResult(new Intent(LoginActivity.this, ForgetLoginPasswordActivity.class), 2356);
            }
        });
        // 注册
        registerView.setOnClickListener(this::onRegisterClick);
        // 显示隐藏密码
        CustomEyesView eyesView = findViewById(R.id.eyes_view);
        // The password starts masked, and the eye view toggles it.
        eyesView.bindEditText(passwordEdit).setPasswordVisible(false);

        // 清空账号
        clearUserView.setOnClickListener(this::onClearUserClick);
        // 清空密码
        clearPasswordView.setOnClickListener(this::onClearPasswordClick);

        // 监听输入框，实时检查
        userEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // Re-evaluated after every edit of either field, so the button always tracks the
                // current contents. Both watchers share isInputValid.
                loginButton.setEnabled(isInputValid());
            }
        });
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                loginButton.setEnabled(isInputValid());
            }
        });

        ClearButtonHelper.bindClearButton(userEdit, clearUserView);
        ClearButtonHelper.bindClearButton(passwordEdit, clearPasswordView);
    }

    // 用户名清空
    private void onClearUserClick(View view) {
        userEdit.setText("");
    }

    private void onClearPasswordClick(View view) {
        passwordEdit.setText("");
    }

    private void onLoginClick(View v) {
        login(null);
    }

    private void onRegisterClick(View v) {
        startActivity(new Intent(LoginActivity.this, RegisterByEmailActivity.class));
    }

    // 账号和密码都不为空时才可登录
    private boolean isInputValid() {
        if (isEditTextEmpty(userEdit)) {
            return false;
        } else if (isEditTextEmpty(passwordEdit)) {
            return false;
        }
        return true;
    }

    /**
     * Restores the last account name first, then decides about the version check.
     */
    void initData() {
        restoreLoginName();
        isCheckLoad = getIntent().getBooleanExtra("isCheckLoad", false);
        if (!isCheckLoad) {
            //检查版本更新
            checkVersion(false);
        }
    }

    private void restoreLoginName() {
        UserStore userStore = new UserStore(this);
        UserBean userBean = (UserBean) userStore.get("userBean");
        //要么没登录 ---》 取id  要么 退出账号了  --》  取id
        if (!isNotNull(userBean) || !isStringNotEmpty(userBean.getUserName())) {
            String id = (String) AppCache.getInstance().get("token_out_name");
            if (!TextUtils.isEmpty(id)) {
                userEdit.setText(id);
                userEdit.setSelection(id.length());
            }
        } else {
            if (isStringNotEmpty(userBean.getPhone()) && userBean.getUserName().contains(userBean.getPhone())) {
                userEdit.setText(userBean.getPhone());
                userEdit.setSelection(userBean.getPhone().length());
                clearUserView.setVisibility(View.VISIBLE);
            } else if (isStringNotEmpty(userBean.getEmail()) && userBean.getUserName().contains(userBean.getEmail())) {
                userEdit.setText(userBean.getEmail());
                userEdit.setSelection(userBean.getEmail().length());
                clearUserView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 登录
     */
    private void login(String code) {
        hideKeyboard();

        // Both values are trimmed before sending, so leading or trailing spaces typed in the
        // password are dropped.
        String loginname = userEdit.getText().toString().trim();
        String loginpsd = passwordEdit.getText().toString().trim();

        HashMap<String, String> map = new HashMap<>();
        map.put("userName", loginname);
        map.put("password", loginpsd);
        // Keys are sent exactly as spelled here; renaming them changes the request body.
        map.put("diviceName", Build.BRAND);
        map.put("divice", Build.MODEL);
        map.put("diviceId", getPseudoDeviceId());
        // code is null on a button press and holds the entered verification code on a retry from
        // the dialog; only then is gauthCode sent.
        if (!TextUtils.isEmpty(code)) {
            map.put("gauthCode", code);
        }

        map.putAll(getLangParams());

        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        // The progress dialog can't be closed by touching outside; each callback path below
        // dismisses it.
        builder.cancelTouchout(false);
        ProgressDialog prgDialog = builder.progress();
        prgDialog.show();

        UserRepository.getInstance().login(map).subscribe(new ResponseObserver<UserBean>(disposables) {
            @Override
            public void onApiError(ApiError ae) {
                prgDialog.dismiss();
                // The server wants a verification code. A full-width bottom dialog collects it,
                // and a non-empty entry calls login again with that code, rereading the same user
                // and password fields.
                if ("fail_gauth_check".equals(ae.getCode())) {
                    verifyDialog = new XySevDialog.Builder(LoginActivity.this)
                            .title(getString(R.string.login_google_vertify))
                            .allWidth(true).gravity(Gravity.BOTTOM)
                            .setCallback(new XySevDialog.Action() {
                                @Override
                                public void func(XySevDialog dialog, String enteredCode) {
                                    // An empty entry keeps the dialog open and shows a hint
                                    // instead of sending.
                                    if (enteredCode.length() <= 0) {
                                        verifyDialog.getHint().setText(R.string.login_google_verify_code_cannot_empty);
                                    } else {
                                        login(enteredCode);
                                    }
                                }

                                @Override
                                public void func1(XySevDialog dialog) {
                                }
                            }).createSeVDialog4();
                    verifyDialog.show();
                } else {
                    // An error on a retry that carried a code is shown inside the dialog, and its
                    // input is cleared for a new attempt. A first-try error shows a toast.
                    if (!TextUtils.isEmpty(code)) {
                        if (verifyDialog != null) {
                            verifyDialog.getHint().setText(ae.getMessage());
                            verifyDialog.getEditText().setText("");
                        } else {
                            showToast(ae.getMessage());
                        }
                    } else {
                        showToast(ae.getMessage());
                    }
                }

            }

            @Override
            public void onSuccess(UserBean userBean, String msg) {
                // Status "0" caches the token and user id and hands the user to WalletLoginActivity
                // without finishing this screen. The cast requires UserBean to be Parcelable, or
                // this throws ClassCastException.
                if (userBean != null && "0".equals(userBean.getStatus())) {
                    AppCache.getInstance().put("apptoken", userBean.getApptoken());
                    AppCache.getInstance().put("id", userBean.getId());
                    startActivity(new Intent(LoginActivity.this, WalletLoginActivity.class).putExtra("from", "LoginActivity").putExtra("userBean", (Parcelable) userBean));
                    prgDialog.dismiss();
                } else {
                    if (userBean != null) {
                        prgDialog.dismiss();
                        handleLoginSuccess(userBean);
                    } else {
                        prgDialog.dismiss();
                        showToast(R.string.common_inner_error);
                    }
                }
            }
        });
    }


    /**
     * 根据设备信息生成一个伪id
     */
    private String getPseudoDeviceId() {
        // Builds a device id from build properties. hCode is "35" followed by thirteen digits,
        // each the length of one Build field modulo 10, so a BRAND of "google" (6 chars) adds the
        // digit 6. The hashes of hCode and Build.SERIAL become the high and low halves of a UUID.
        // Its dashes are removed and its letters upper-cased, giving 32 hex characters, the same
        // for the same build values.
        String hCode = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                Build.USER.length() % 10;

        String id = null;
        if (!TextUtils.isEmpty(Build.SERIAL + "66")) {
            id = new UUID(hCode.hashCode(), Build.SERIAL.hashCode()).toString();
        } else {
            id = new UUID(hCode.hashCode(), hCode.hashCode()).toString();
        }
        return id.replace("-", "").toUpperCase();
    }

    /**
     * Closes the verification dialog if a code step was needed and caches apptoken and id for
     * later requests. It then persists the whole user under "userBean", which restoreLoginName and
     * MainActivity read. Finishing keeps this screen from being returned to with back.
     */
    void handleLoginSuccess(UserBean userBean) {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.dismiss();
        }
        hideKeyboard();

        AppCache.getInstance().put("apptoken", userBean.getApptoken());
        AppCache.getInstance().put("id", userBean.getId());
        UserStore userStore = new UserStore(this);
        userStore.put(userBean, "userBean");

        //goto main
        startActivity(new Intent(LoginActivity.this, MainActivity.class).putExtra("haveWallet", true));
        finish();
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void event(Event dataSynEvent) {
        // Handles only REGISTBYPHONE events. Their payload is read as a String account and shown
        // in the user field; other types are ignored.
        if (dataSynEvent.getType().equals(Event.EventType.REGISTBYPHONE)) {
            String id = (String) dataSynEvent.getPayload();
            if (isStringNotEmpty(id)) {
                userEdit.setText(id);
                userEdit.setSelection(id.length());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the forgot-password screen with a non-empty account
        // changes the field.
        if (requestCode == 2356 && resultCode == Activity.RESULT_OK && data != null) {
            String account = data.getStringExtra("account");
            if (isStringNotEmpty(account)) {
                userEdit.setText(account);
                userEdit.setSelection(account.length());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }


    //检查版本
    private void checkVersion(boolean loadProgress) {
        // Sends type "2" and the installed version code with the language params. loadProgress
        // decides only whether the spinner is shown; the caller here passes false, so the check
        // runs silently.
        isCheckLoad = true;
        HashMap<String, String> mapPram = new HashMap<>();
        mapPram.put("type", "2");
        mapPram.put("versionCode", String.valueOf(AppUtils.getVersionCode(this)));
        mapPram.putAll(getLangParams());

        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog mProgressDialog = builder.progress();
        if(loadProgress)
            mProgressDialog.show();

        AppRepository.getInstance().getVersion(mapPram).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object o) {
                handleVersion((VersionBean) o);
            }

            public void handleVersion(VersionBean body) {
                mProgressDialog.dismiss();
                // Nothing is shown for a null body or a non-forced update. A forced update opens
                // the shared UpdateDialog.
                if (body == null) return;
                if (!body.isForceUpdate()) return;

                if (body.isForceUpdate()) {
                    UpdateDialog.getInstance().show(LoginActivity.this, body);
                } else {
                    String verCode = AppUtils.getVersionCode(LoginActivity.this) + body.getVersionCode();
                    if (verCode == null) {
                        verCode = body.getVersionCode();
                    }

                    boolean isShowUpDataDialog = AppCache.getInstance().get(verCode) != null;
                    if (!isShowUpDataDialog) {
                        UpdateDialog.getInstance().show(LoginActivity.this, body);
                    }
                }
            }

            @Override
            public void onApiError(ApiError ae) {
                // A failed check only closes the spinner, so login stays usable.
                mProgressDialog.dismiss();
            }
        });
    }








}
