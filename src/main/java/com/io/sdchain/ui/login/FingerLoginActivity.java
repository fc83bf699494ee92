/*
 * Runs a fingerprint unlock screen for a user whose details are already stored: it shows the
 * masked phone or email, starts a fingerprint scan during onCreate, and shows a prompt dialog.
 * Closing that dialog cancels the scan. A successful scan opens MainActivity, and once failCount
 * reaches maxAttempts the user is sent to LoginActivity. The other-login link offers gesture and
 * password login when a type "2" record exists for the cached "id", and password login only
 * otherwise. Every exit forwards the isCheckLoad flag, so the next screen can skip the version
 * check that onCreate runs when the flag is absent.
 */
package com.io.sdchain.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.common.AppUtils;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.VersionBean;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.DataMaskUtils;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.UpdateDialog;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XyDialog2;

import java.util.HashMap;
import java.util.List;

public class FingerLoginActivity extends BaseActivity {
    TextView userNameView;
    TextView errorView;
    ImageView fingerprintImageView;
    TextView forgetView;
    UserStore userStore;
    AppCache prefs;

    private androidx.core.hardware.fingerprint.FingerprintManagerCompat fingerprintManager;
    private androidx.core.os.CancellationSignal cancellationSignal;
    /**
     * Counts failed scans for the lifetime of this activity and is never reset here. Retries
     * started by tapping the icon therefore add to the same total.
     */
    private int failCount;
    private XyDialog2 fingerDialog;
    /**
     * The limit compared against failCount. With 3, the first two failures only show a toast and
     * the third opens LoginActivity.
     */
    private int maxAttempts = 3;
    private UserBean userBean;
    /**
     * Holds true either when the incoming intent carried isCheckLoad or after checkAppVersion has
     * run. It is passed on in every intent that leaves this screen.
     */
    private boolean checkLoad = false;
    /**
     * Margin subtracted from both sides of the bottom dialogs. At its default of 0 the test
     * against -1 passes, and a 1080-pixel-wide display gives a dialog 1080 - 2*0 = 1080 wide.
     */
    private int dialogMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTransparentStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_login);

        bindViews();
        List<BiologyInfo> biologyInfos = DatabaseManager.getInstance(getApplicationContext()).getDaoSession().getBiologyInfoDao().queryBuilder()
                .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id",""))).where(BiologyInfoDao.Properties.Type.eq("2")).build().list();
        checkLoad = getIntent().getBooleanExtra("isCheckLoad", false);
        if (!checkLoad) { //如果不是经过loadCheck走过来，需要检测版本
            // Passing false means the check runs silently, with no progress dialog shown.
            checkAppVersion(false);
        }
    }

    void bindViews() {
        userStore = new UserStore(this);
        prefs = AppCache.getInstance();

        userNameView = findViewById(R.id.user_name_tv);
        errorView = findViewById(R.id.error_tv);
        fingerprintImageView = findViewById(R.id.nine_grid_layout);
        forgetView = findViewById(R.id.set_gesture_agin_tv);
        fingerprintManager = androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(this);

        // The stored bean may be missing. The phone number is preferred over the email, and if
        // neither exists the name line is left blank.
        userBean = (UserBean) userStore.get("userBean");
        if (isNotNull( userBean) && isStringNotEmpty(userBean.getPhone())) {
            userNameView.setText(DataMaskUtils.mask(userBean.getPhone(), "***", 3, 3));
        } else if (isNotNull( userBean) && isStringNotEmpty(userBean.getEmail())) {
            userNameView.setText(DataMaskUtils.mask(userBean.getEmail(), "***", 3, 3));
        } else {
            userNameView.setText("");
        }

        // Tapping the icon starts a fresh scan with a new signal and a new prompt. This matters
        // because a failed scan closes the prompt, and closing it cancels the scan.
        fingerprintImageView.setOnClickListener(v -> onFingerIconClick(v));
        forgetView.setOnClickListener(v -> onOtherLoginClick(v));

        // The scan starts as part of view binding, so fingerprint reading is already active before
        // onCreate returns.
        startFingerprintAuth();
    }

    private void onFingerIconClick(View v) {
        startFingerprintAuth();
    }

    //  点击了其他登陆
    private void onOtherLoginClick(View v) {
        //查询下是否设置过手势密码
        List<BiologyInfo> biologyInfos = DatabaseManager.getInstance(getApplicationContext()).getDaoSession().getBiologyInfoDao().queryBuilder()
                .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", ""))).where(BiologyInfoDao.Properties.Type.eq("2")).build().list();
        // A type "2" row for the cached user id is a stored gesture password, so gesture login is
        // offered only when such a row exists.
        if (biologyInfos != null && biologyInfos.size() > 0) {
            showTwoLoginTypesDialog();
        } else {
            showPasswordOnlyDialog();
        }
    }

    //两种类型登陆
    private void showTwoLoginTypesDialog() {

        final Dialog myDialog = new Dialog(this, R.style.Dialog);
        myDialog.setContentView(R.layout.dialog_tpye_login);
        TextView otherTypeView = myDialog.findViewById(R.id.tv_choose1);
        TextView passwordView = myDialog.findViewById(R.id.tv_choose2);
        TextView cancel = myDialog.findViewById(R.id.tv_cancel);
        otherTypeView.setText(getString(R.string.login_other_ss));
        passwordView.setText(getString(R.string.login_other_psd));
        otherTypeView.setOnClickListener(x -> goToGestureLogin(x));
        passwordView.setOnClickListener(x -> goToPasswordLogin(x));
        cancel.setOnClickListener(x -> dismissDialog2(myDialog, x));
        myDialog.show();
        // Sizing is applied to the window after show(). The dialog is given the display width
        // minus the margin on each side and is docked to the bottom edge.
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        Window window = myDialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        Point outSize = new Point();
        currentDisplay.getSize(outSize);
        if (dialogMargin > -1) {
            lp.width = outSize.x - 2 * dialogMargin;
        } else {
            lp.width = outSize.x;
        }
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    private void goToGestureLogin(View v) {
        Intent intent = new Intent(FingerLoginActivity.this, GestureLoginActivity.class);
        intent.putExtra("isCheckLoad", checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Calling finish() removes this screen, so pressing back on the next screen does not
        // return here.
        finish();
    }

    private void goToPasswordLogin(View v) {
        Intent intent = new Intent(FingerLoginActivity.this, LoginActivity.class);
        intent.putExtra("isCheckLoad",checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private static void dismissDialog2(Dialog dialog,View v) {
        dialog.dismiss();
    }

    //一种类型登陆
    private void showPasswordOnlyDialog() {

        final Dialog myDialog = new Dialog(this, R.style.Dialog);
        myDialog.setContentView(R.layout.dialog_tpye_login_one);
        TextView passwordView = myDialog.findViewById(R.id.tv_choose2);
        TextView cancel = myDialog.findViewById(R.id.tv_cancel);

        passwordView.setText(getString(R.string.login_other_psd));

        passwordView.setOnClickListener(x -> goToPasswordLoginSingle(x));
        cancel.setOnClickListener(x -> dismissDialog(myDialog, x));
        myDialog.show();
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        Window window = myDialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        Point outSize = new Point();
        currentDisplay.getSize(outSize);
        if (dialogMargin > -1) {
            lp.width = outSize.x - 2 * dialogMargin;
        } else {
            lp.width = outSize.x;
        }
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    private void goToPasswordLoginSingle(View v) {
        Intent intent = new Intent(FingerLoginActivity.this, LoginActivity.class);
        intent.putExtra("isCheckLoad",checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private static void dismissDialog(Dialog dialog,View v) {
        dialog.dismiss();
    }

    private void startFingerprintAuth() {
        // A new signal is created for each attempt because onFingerDialogDismiss may already have
        // cancelled the previous one.
        cancellationSignal = new androidx.core.os.CancellationSignal();
        //null需要输入所验证的对象，但是指纹验证我们不是用得他那个所以传null也可以
        fingerprintManager.authenticate(null, 0, cancellationSignal, new androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Errors, including the cancellation caused by closing the prompt, only close the
                // prompt and log. They do not count toward failCount.
                if (null != fingerDialog && fingerDialog.isShowing()) {
                    fingerDialog.dismiss();
                }
                Log.d("authenticate", "onAuthenticationError: " + errString);
            }
            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                Log.d("authenticate", "onAuthenticationHelp: " + helpString);

            }

            @Override
            public void onAuthenticationSucceeded(androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
                // Success skips any further check and goes straight to MainActivity, finishing
                // this screen.
                if (null != fingerDialog && fingerDialog.isShowing()) {
                    fingerDialog.dismiss();
                }
                Intent intent = new Intent(FingerLoginActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                Log.d("authenticate", "onAuthenticationSucceeded: " + result);
            }

            @Override
            public void onAuthenticationFailed() {
                // Closing the prompt here also cancels the scan through the dismiss listener, so
                // the user must tap the icon to try again.
                if (null != fingerDialog && fingerDialog.isShowing()) {
                    fingerDialog.dismiss();
                }
                //累计验证失败次数，失败三次后进行登录，跳转至登录界面
                failCount++;
                // The toast below is still shown on the failure that triggers navigation, for
                // example on the third failure when maxAttempts is 3.
                if (failCount >= maxAttempts) {
                    goToPasswordLoginAfterFailures();
                }
                showToast(R.string.login_fig_error);
                Log.d("authenticate", "onAuthenticationFailed: 验证失败");
            }
        },null);
        // The prompt is shown after authenticate() has been called. Each call replaces
        // fingerDialog, so the callbacks only ever close the latest prompt.
        showFingerprintDialog();


    }

    private void showFingerprintDialog() {
        fingerDialog = new XyDialog2.Builder(this)
                .gravity(Gravity.CENTER)
                .message(R.string.login_mesd)
                .setPositiveButtonListener(getString(R.string.mine_cancel), (id, dialog, which) -> onFingerDialogConfirm(id, dialog, which))
                .certifyFiFingerprin();
        // Any way the prompt closes (the cancel button or one of the callbacks) ends up cancelling
        // the current scan.
        fingerDialog.setOnDismissListener(dialog -> onFingerDialogDismiss(dialog));
        fingerDialog.show();
    }

    /**
     * The button only closes the dialog. Cancelling the scan is left to the dismiss listener.
     */
    private static void onFingerDialogConfirm(Object id, Dialog dialog, int which) {
        dialog.dismiss();
    }

    private void onFingerDialogDismiss(DialogInterface dialog) {
        // The guard stops a signal that was already cancelled from being cancelled a second time.
        if (!cancellationSignal.isCanceled())
            cancellationSignal.cancel();
    }

    private void goToPasswordLoginAfterFailures() {
        Intent intent = new Intent(FingerLoginActivity.this, LoginActivity.class);
        intent.putExtra("isCheckLoad",checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void checkAppVersion(boolean isShowProgress) {
        // The flag is set before the request is sent, so every screen opened afterwards receives
        // isCheckLoad as true even if the request fails.
        checkLoad = true; //是否经过loadCheck的标识
        HashMap<String, String> maps = new HashMap<>();
        // The request carries type "2", the installed version code and the language parameters
        // supplied by BaseActivity.
        maps.put("type", "2");
        maps.put("versionCode", String.valueOf(AppUtils.getVersionCode(this)));
        maps.putAll(getLangParams());

        final ProgressDialog.Builder progressDialogBuilder = new ProgressDialog.Builder(this);
        progressDialogBuilder.cancelTouchout(false);
        // The progress dialog is always built but shown only when requested. Both the result path
        // and the error path dismiss it.
        final ProgressDialog progressDialog = progressDialogBuilder.progress();
        if (isShowProgress) {
            progressDialog.show();
        }
        AppRepository.getInstance().getVersion(maps).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object versionBean) {
                handleVersion((VersionBean) versionBean);
            }

            // A null response or a non-forced update only closes the progress dialog. A forced
            // update opens UpdateDialog over this screen.
            public void handleVersion(VersionBean versionBean) {
                progressDialog.dismiss();
                if (versionBean == null) return;
                if (!versionBean.isForceUpdate()) return;
                if (versionBean.isForceUpdate()) {
                    UpdateDialog.getInstance().show(FingerLoginActivity.this, versionBean);
                    return;
                }

                String key = AppUtils.getVersionCode(FingerLoginActivity.this) + versionBean.getVersionCode();
                if (key == null) key = versionBean.getVersionCode();
                String cachedIgnore = AppCache.getInstance().getString(key);

                if (cachedIgnore == null) {
                    UpdateDialog.getInstance().show(FingerLoginActivity.this, versionBean);
                }
            }

            @Override
            public void onApiError(ApiError error) {
                // A failed check only closes the progress dialog, and the user stays on the
                // fingerprint screen.
                progressDialog.dismiss();
            }
        });
    }

}
