/*
 * Runs the account security screen. It fills the phone, email and googleVerifyStatus text from the
 * stored user bean, and opens other screens for password change, verification setup or unbinding,
 * phone and email binding, and devices. Fingerprint and gesture login switches are kept as
 * BiologyInfo rows keyed by the cached "id" value, with type "1" read as fingerprint and "2" as
 * gesture. onResume rereads these rows into fingerprintOpen and gestureOpen, and the toggle
 * handlers change the rows, flags and icons together. A fingerprint toggle takes effect only in a
 * successful system scan callback, and a gesture toggle only after the server accepts the account
 * password.
 */
package com.io.sdchain.ui.safecenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XyDialog2;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.HashMap;
import java.util.List;

public class SafeCenterActivity extends BaseActivity {
    private TextView googleVerifyStatus;
    private TextView emailView;
    private TextView phoneView;
    private TextView emailValueView;
    private ImageView phoneImage;
    private ImageView emailImage;
    private LinearLayout gestureLayout;
    private LinearLayout fingerprintLayout;
    private ImageView gestureImage;
    private ImageView fingerprintImage;
    private UserBean userBean;

    private FingerprintManagerCompat fingerprintManager;
    /**
     * Replaced on every fingerprint toggle; the dismiss listeners of both fingerprint dialogs
     * cancel it, so closing the dialog also stops the scan.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Message view of the fingerprint dialog shown last; the onAuthenticationFailed callbacks
     * write their retry text here and skip it while it is null.
     */
    private TextView messageText;
    private XyDialog2 fingerprintDialog;
    private XySevDialog passwordDialog;
    /**
     * True when a type "1" row exists for the current id; recomputed in onResume, updated by the
     * scan success callbacks, and read by onFingerprintClick to pick enable or disable.
     */
    boolean fingerprintOpen = false;
    /**
     * True when a type "2" row exists for the current id; recomputed in onResume and read by
     * verifyPasswordAndToggleGesture to pick the direction.
     */
    boolean gestureOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_center);
        // This must run first. bindListeners, refreshBindingIcons and onResume all use the
        // views and the fingerprintManager assigned here.
        bindViews();
        // bindListeners stores the user bean in userBean, so it must run before
        // refreshBindingIcons, which reads that field.
        bindListeners();
        refreshBindingIcons();
    }

    /**
     * 初始化控件
     */
    private void bindViews() {
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.safe_center);
        googleVerifyStatus = findViewById(R.id.tv_google_verify);
        emailView = findViewById(R.id.tv_email);
        phoneView = findViewById(R.id.tv_phone);
        emailValueView = findViewById(R.id.tv_email);
        phoneImage = findViewById(R.id.img_phone);
        emailImage = findViewById(R.id.img_email);
        gestureLayout = findViewById(R.id.setting_gesture_login);
        fingerprintLayout = findViewById(R.id.setting_fingerprint_login);
        gestureImage = findViewById(R.id.img_set_gesture);
        fingerprintImage = findViewById(R.id.img_set_gfingerprint);
        fingerprintManager = FingerprintManagerCompat.from(this);
    }

    /**
     * 当activity重新可见时，设置密码和指纹登陆图标
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are cleared before the query so that a row removed while another screen was
        // open turns its switch off; without the reset a stale true would remain.
        fingerprintOpen = false;
        gestureOpen = false;
        // Reads every BiologyInfo row whose Token equals the cached "id" string, or the empty
        // string when none is cached; duplicate rows only set the same flag again.
        List<BiologyInfo> list = DatabaseManager.getInstance(getApplicationContext()).getDaoSession().getBiologyInfoDao()
                .queryBuilder().where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", "")))
                .build().list();
        if (list != null && list.size() >= 1) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getType().equals("1")) {
                    fingerprintOpen = true;
                }
                if (list.get(i).getType().equals("2")) {
                    gestureOpen = true;
                }
            }
        }
        if (gestureOpen) {
            gestureImage.setImageResource(R.drawable.icon_choose_open);
        } else {
            gestureImage.setImageResource(R.drawable.icon_choose_close);
        }

        // 判断使用是否支持系统指纹
        if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            if (fingerprintOpen) {
                fingerprintImage.setImageResource(R.drawable.icon_choose_open);
            } else {
                fingerprintImage.setImageResource(R.drawable.icon_choose_close);
            }
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        UserStore userStore = new UserStore(this);
        // This cached bean also drives the phone and email click checks and refreshBindingIcons;
        // only onGoogleVerifyClick reassigns it from the store.
        userBean = (UserBean) userStore.get("userBean");
        // The "close" text is shown both when no user is stored and when isUserGauth is false.
        googleVerifyStatus.setText((userBean == null || !userBean.isUserGauth()) ?
                R.string.safe_center_google_verify_close : R.string.safe_center_google_verify_open);
        phoneView.setText(isNotNull(userBean) && isStringNotEmpty(userBean.getPhone()) ?
                userBean.getPhone(): "");
        emailValueView.setText(isNotNull(userBean) && isStringNotEmpty(userBean.getEmail()) ?
                userBean.getEmail(): "");

        // 返回
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
        // 修改登录密码
        findViewById(R.id.tv_change_login_pwd).setOnClickListener(this::onChangePasswordClick);
        // 谷歌验证
        findViewById(R.id.rl_google_verify).setOnClickListener(v -> onGoogleVerifyClick(userStore,
                v));
        // 手机
        findViewById(R.id.rl_phone).setOnClickListener(this::onPhoneClick);
        // 邮箱
        findViewById(R.id.rl_email).setOnClickListener(this::onEmailClick);
        // 手势登录
        gestureLayout.setOnClickListener(this::onGestureClick);
        // 指纹登录
        fingerprintLayout.setOnClickListener(this::onFingerprintClick);
        // 设备管理
        findViewById(R.id.rl_devices).setOnClickListener(this::onDevicesClick);
    }

    /**
     * 返回
     */
    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * 修改登录密码
     */
    private void onChangePasswordClick(View v) {
        startActivity(new Intent(this, ChangeLoginPwdActivity.class));
    }

    /**
     * 谷歌二次验证
     */
    private void onGoogleVerifyClick(UserStore userStore, View v) {
        // Reloaded on each click so that a change made by GoogleVerifyActivity or
        // SafeVerifyActivity is seen; the lambda passes the UserStore created in bindListeners.
        userBean = (UserBean) userStore.get("userBean");
        if (userBean == null || !userBean.isUserGauth()) {
            // Not bound yet: setup opens under request code 1367, and onActivityResult refreshes
            // googleVerifyStatus when that code returns RESULT_OK.
            startActivityForResult(new Intent(this, GoogleVerifyActivity.class),
                    1367);
            return;
        }
        // Already bound: a confirmation dialog comes first, and confirming opens
        // SafeVerifyActivity under the same code 1367, so the same status refresh runs afterwards.
        new XyDialog2.Builder(this)
                .title(getString(R.string.safe_center_unbind_title))
                .message(getString(R.string.safe_center_unbind_message))
                .setNegativeButtonListener(getString(R.string.safe_center_unbind_cancel),
                        SafeCenterActivity::onUnbindCancelClick)
                .setPositiveButtonListener(getString(R.string.safe_center_unbind_ok),
                        this::onUnbindConfirmClick)
                .createNoticeDialog()
                .show();
    }

    private static void onUnbindCancelClick(Object a, Dialog d, int b) {
        d.dismiss();
    }

    private void onUnbindConfirmClick(Object a, Dialog d, int b) {
        startActivityForResult(new Intent(this, SafeVerifyActivity.class),
                1367);
        d.dismiss();
    }

    /**
     * 手机
     */
    private void onPhoneClick(View v) {
        // Does nothing when the user name contains the phone, e.g. user name "u12345" with phone
        // "12345", treating the phone as the login name; refreshBindingIcons hides phoneImage in
        // exactly this case.
        if (isNotNull(userBean) && isStringNotEmpty(userBean.getUserName()) &&
                isStringNotEmpty(userBean.getPhone()) &&
                userBean.getUserName().contains(userBean.getPhone())) {
            return;
        }
        startActivityForResult(new Intent(this, BindPhoneActivity.class),
                1368);
    }

    /**
     * 邮箱
     */
    private void onEmailClick(View v) {
        // Same rule as onPhoneClick but for the email: when it is part of the user name no binding
        // screen opens, and refreshBindingIcons hides emailImage.
        if (isNotNull(userBean) && isStringNotEmpty(userBean.getUserName()) &&
                isStringNotEmpty(userBean.getEmail()) &&
                userBean.getUserName().contains(userBean.getEmail())) {
            return;
        }
        startActivityForResult(new Intent(this, BindEmailActivity.class),
                1369);
    }

    /**
     * 手势登录
     */
    private void onGestureClick(View v) {
        // Turning gesture login on and off both begin with the password dialog; the direction is
        // chosen only after the server check.
        showPasswordDialog();
    }

    /**
     * 指纹
     */
    private void onFingerprintClick(View v) {
        // The flag comes from onResume or the last scan callback, so a click always asks for the
        // opposite of the icon shown.
        if (fingerprintOpen) {
            disableFingerprintLogin();
        } else {
            enableFingerprintLogin();
        }
    }

    /**
     * 设备管理
     */
    private void onDevicesClick(View v) {
        startActivity(new Intent(this, DevicesActivity.class));
    }

    /**
     * 关闭指纹登录
     */
    private void disableFingerprintLogin() {
        // 创建取消对象
        cancellationSignal = new CancellationSignal();

        // Starts a scan with no crypto object, flags 0 and a null handler; the type "1" rows are
        // deleted only in onAuthenticationSucceeded, and the dialog is shown after the scan has
        // started.
        fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            //验证错误
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // An error ends the scan, so the dialog is closed and the system message is shown
                // as a toast unless it is empty.
                if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
                    fingerprintDialog.dismiss();//关闭弹窗
                }
                if (!TextUtils.isEmpty(errString)) {
                    showToast((String)errString);//显示错误信息
                }
                Log.d("authenticate", "onAuthenticationError: " + errString);
            }

            //验证帮助
            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                Log.d("authenticate", "onAuthenticationHelp: " + helpString);
            }

            //验证成功
            //result 验证结果的对象
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                //隐藏弹窗
                if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
                    fingerprintDialog.dismiss();
                }

                BiologyInfoDao biologyInfoDao = DatabaseManager.getInstance(getApplicationContext())
                        .getDaoSession().getBiologyInfoDao();
                // Deletes all rows matching both the current id and type "1", so duplicate
                // fingerprint rows are cleared as well.
                biologyInfoDao.queryBuilder().where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance()
                        .getString("id", ""))).where(BiologyInfoDao.Properties.Type.eq("1")).buildDelete()
                        .executeDeleteWithoutDetachingEntities();//删除

                fingerprintOpen = false;
                showToast(R.string.success_off);
                fingerprintImage.setImageResource(R.drawable.icon_choose_close);
                Log.d("authenticate", "onAuthenticationSucceeded: " + result);
            }

            //验证失败
            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match leaves the scan running, so only the dialog text
                // changes and the dialog stays open.
                if (messageText != null) {
                    messageText.setText(R.string.safe_info_close);
                }
                Log.d("authenticate", "onAuthenticationFailed: 验证失败");
            }
        }, null);

        //弹窗
        showCancelFingerprintDialog();
    }

    /**
     * 开启指纹登录
     */
    private void enableFingerprintLogin() {
        // 创建取消对象
        cancellationSignal = new CancellationSignal();
        // Same scan setup as disableFingerprintLogin, but a successful scan writes a type "1" row
        // for the current id instead of deleting it.
        fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            //验证错误
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
                    fingerprintDialog.dismiss();//关闭弹窗
                }
                if (!TextUtils.isEmpty(errString)) {
                    showToast((String)errString);//显示错误信息
                }
                Log.d("authenticate", "onAuthenticationError: " + errString);
            }

            //验证帮助
            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                Log.d("authenticate", "onAuthenticationHelp: " + helpString);
            }

            //验证成功
            //result 验证结果的对象
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                //隐藏弹窗
                if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
                    fingerprintDialog.dismiss();
                }
                BiologyInfoDao biologyInfoDao = DatabaseManager.getInstance(getApplicationContext())
                        .getDaoSession().getBiologyInfoDao();
                BiologyInfo biologyInfo = new BiologyInfo();
                biologyInfo.setType("1");
                biologyInfo.setToken(AppCache.getInstance().getString("id", ""));
                // Existing type "1" rows for this id are deleted before the insert, so enabling
                // twice still leaves one fingerprint row for the id.
                biologyInfoDao.queryBuilder().where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance()
                        .getString("id", ""))).where(BiologyInfoDao.Properties.Type.eq("1")).buildDelete()
                        .executeDeleteWithoutDetachingEntities();//删除该token的指纹信息
                biologyInfoDao.insert(biologyInfo);//添加生物信息

                // Flag and icon are set only after the database write, so onResume and this screen
                // agree on the new state.
                showToast(R.string.safe_deinf_set);
                fingerprintOpen = true;
                fingerprintImage.setImageResource(R.drawable.icon_choose_open);
                Log.d("authenticate", "onAuthenticationSucceeded: " + result);
            }

            //验证失败
            @Override
            public void onAuthenticationFailed() {
                if (messageText != null) {
                    messageText.setText(R.string.safe_info_f);
                }
                Log.d("authenticate", "onAuthenticationFailed: 验证失败");
            }
        }, null);

        //弹窗
        showFingerprintDialog();
    }

    /**
     * 显示指纹登陆提示框
     */
    private void showFingerprintDialog() {
        // The cancel button only dismisses; the dismiss listener set just below is what cancels
        // the running scan.
        fingerprintDialog = new XyDialog2.Builder(this)
                .setPositiveButtonListener(getString(R.string.mine_cancel),
                        SafeCenterActivity::dismissDialog)
                .certifyFiFingerprin();
        fingerprintDialog.setOnDismissListener(this::onFingerprintDialogDismiss);
        // Points messageText at this dialog's message view, where the failure callback of
        // enableFingerprintLogin writes its text.
        messageText = fingerprintDialog.getView().findViewById(R.id.message);
        fingerprintDialog.show();
    }
    private static void dismissDialog(Object a, Dialog d, int b) {
        d.dismiss();
    }
    /**
     * 关闭指纹登陆提示框
     */
    private void onFingerprintDialogDismiss(DialogInterface dialogInterface) {
        // Also runs when a callback dismisses the dialog after success or error; the isCanceled
        // check avoids cancelling a signal twice.
        if (!cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
    }

    /**
     * 显示取消指纹登陆提示框
     */
    private void showCancelFingerprintDialog() {
        // Mirrors showFingerprintDialog with the cancel-login layout; its message view receives
        // the failure text from disableFingerprintLogin.
        fingerprintDialog = new XyDialog2.Builder(this)
                .setPositiveButtonListener(getString(R.string.mine_cancel),
                        SafeCenterActivity::onCancelFingerprintClick)
                .certifyCancelFiFingerprin();
        fingerprintDialog.setOnDismissListener(this::onCancelFingerprintDismiss);
        messageText = fingerprintDialog.getView().findViewById(R.id.message);
        fingerprintDialog.show();
    }

    private static void onCancelFingerprintClick(Object a, Dialog d, int i) {
        d.dismiss();
    }

    /**
     * 关闭取消指纹登陆提示框
     */
    private void onCancelFingerprintDismiss(DialogInterface dialogInterface) {
        if (!cancellationSignal.isCanceled()) {
            //取消指纹验证
            cancellationSignal.cancel();
        }
    }

    /**
     * 绑定图标
     */
    private void refreshBindingIcons() {
        // Only ever hides the icons and never shows them again; the conditions match the early
        // returns in onPhoneClick and onEmailClick.
        if (isNotNull(userBean) && isStringNotEmpty(userBean.getUserName()) &&
                isStringNotEmpty(userBean.getPhone()) &&
                userBean.getUserName().contains(userBean.getPhone())) {
            phoneImage.setVisibility(View.GONE);
        }
        if (isNotNull(userBean) && isStringNotEmpty(userBean.getUserName()) &&
                isStringNotEmpty(userBean.getEmail()) &&
                userBean.getUserName().contains(userBean.getEmail())) {
            emailImage.setVisibility(View.GONE);
        }
    }

    /**
     * Activity结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result intent is ignored; each branch reloads the user bean from UserStore and
        // matches the request codes used when the screens were opened.
        super.onActivityResult(requestCode, resultCode, data);
        // 谷歌验证
        if (requestCode == 1367 && resultCode == RESULT_OK) {
            UserBean bean = (UserBean) new UserStore(this).get("userBean");
            googleVerifyStatus.setText((bean == null || !bean.isUserGauth()) ?
                    R.string.safe_center_google_verify_close : R.string.safe_center_google_verify_open);
        }
        // 绑定手机
        if (requestCode == 1368 && resultCode ==
                RESULT_OK) {
            // The text changes only when the stored bean has a non-empty phone; userBean is not
            // reassigned here, so onPhoneClick keeps testing the bean read in bindListeners.
            UserBean bean = (UserBean) new UserStore(this).get("userBean");
            if (isNotNull(bean) && isStringNotEmpty(bean.getPhone())) {
                phoneView.setText(bean.getPhone());
            }
        }
        // 绑定邮箱
        if (requestCode == 1369 && resultCode ==
                RESULT_OK) {
            // Same pattern for email: old text stays when the stored email is empty or no user is
            // stored.
            UserBean bean = (UserBean) new UserStore(this).get("userBean");
            if (isNotNull(bean) && isStringNotEmpty(bean.getEmail())) {
                emailValueView.setText(bean.getEmail());
            }
        }
    }

    /**
     * 显示密码弹出框
     */
    private void showPasswordDialog() {
        passwordDialog = new XySevDialog.Builder(this).title(getString(R.string
                        .login_password_hint)).allWidth(true).gravity(Gravity.BOTTOM)
                .setCallback(new XySevDialog.Action() {
                    @Override
                    public void func(XySevDialog dialog, String value) { //确定按钮回调
                        // Inputs shorter than six characters get a hint and send no request; e.g.
                        // "12345" stays in the dialog, while "123456" goes on to the server.
                        if (value.length() < 6) {
                            passwordDialog.getHint().setText(R.string.creditgrant_wallet_jpsd1);
                            return;
                        }
                        verifyPasswordAndToggleGesture(value);
                    }
                    @Override
                    public void func1(XySevDialog seVDialog) { //关闭按钮回调
                        // Closing only dismisses the dialog; no request is made and gesture state
                        // is unchanged.
                        seVDialog.dismiss();
                    }
                })
                .createSeVDialog6();
        passwordDialog.show();
    }

    /**
     * 确认密码后开启或关闭手势登录
     */
    private void verifyPasswordAndToggleGesture(String password) {
        hideKeyboard();
        ProgressDialog.Builder progressDialogBuilder = new ProgressDialog.Builder(this);
        progressDialogBuilder.cancelTouchout(false);
        // The progress dialog stays up until onSuccess or onApiError dismisses it.
        ProgressDialog progressDialog = progressDialogBuilder.progress();
        progressDialog.show();
        HashMap<String, String> hashMap = new HashMap<>();
        // The request sends the entered password plus the language parameters from getLangParams.
        hashMap.put("password", password);
        hashMap.putAll(getLangParams());
        UserRepository.getInstance().checkPassword(hashMap).subscribe(new BaseObserver(disposables) {
            @Override
            public void onSuccess(Object data) {
                // The response is cast to CodeBean, but handleVerifySuccess does not read it, so
                // any success counts as a correct password.
                handleVerifySuccess((CodeBean)data);
            }

            public void handleVerifySuccess(CodeBean result) {
                progressDialog.dismiss();
                if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
                // When on, type "2" rows for this id are deleted and the switch flips here; when
                // off, GestureSettingActivity opens, and onResume on return turns the icon on only
                // if a type "2" row now exists.
                if (gestureOpen) {
                    DatabaseManager.getInstance(getApplicationContext()).getDaoSession().getBiologyInfoDao()
                            .queryBuilder().where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString(
                            "id","")))
                            .where(BiologyInfoDao.Properties.Type.eq("2"))
                            .buildDelete().executeDeleteWithoutDetachingEntities();
                    gestureImage.setImageResource(R.drawable.icon_choose_close);
                    gestureOpen = false;
                    showToast(R.string.success_off);
                } else {
                    startActivity(new Intent(SafeCenterActivity.this, GestureSettingActivity.class));
                }
            }

            @Override
            public void onApiError(ApiError e) {
                progressDialog.dismiss();
                if (passwordDialog != null && passwordDialog.isShowing()) {
                    // On a server error the message goes into the dialog hint and the input is
                    // cleared for another try; if the dialog has already closed, only the progress
                    // dialog is dismissed.
                    passwordDialog.getHint().setText(e.getMessage());
                    passwordDialog.getEditText().setText("");
                }
            }
        });
    }

}
