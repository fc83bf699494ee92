/*
 * Runs the "mine" tab: it shows the stored user's masked phone or email and sends each menu row to
 * its screen. Signing out asks for confirmation, calls the logout API, then clears the stored user
 * and token, remembers the account name in AppCache and starts LoginActivity in a new task.
 * Changing language saves the choice in LanguageUtils and in the application, then restarts
 * MainActivity in a new task. onViewCreated finds the views and onActivityCreated, which runs
 * after it, sizes the header and wires the listeners.
 */
package com.io.sdchain.ui.main.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.base.BaseFragment;
import com.io.sdchain.common.DensityUtils;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.ui.about.AboutUsActivity;
import com.io.sdchain.ui.contact.ContactActivity;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.safecenter.SafeCenterActivity;
import com.io.sdchain.ui.wallet.WalletManagerActivity;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.DataMaskUtils;
import com.io.sdchain.utils.LanguageUtils;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.ChoiceDialog;
import com.xiey94.xydialog.dialog.XyDialog2;

public class MineFragment extends BaseFragment {
    private RelativeLayout headLayout;
    private ImageView headImage;
    private TextView userNameText;
    private LinearLayout walletLayout;
    private LinearLayout contactsLayout;
    private LinearLayout securityLayout;
    private LinearLayout aboutUsLayout;
    private LinearLayout languageLayout;
    private LinearLayout signOutLayout;

    private TextView contactText;
    private TextView walletText;
    private TextView securityText;
    private TextView aboutUsText;
    private TextView languageText;
    private TextView signOutText;

    private RequestManager glide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        glide = Glide.with(this);

        return inflater.inflate(R.layout.fragment_mine, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only lookups happen here; listeners and data wait for onActivityCreated, which runs
        // after this method.
        headLayout = view.findViewById(R.id.layout_head_bg);
        headImage = view.findViewById(R.id.img_touxian);
        walletLayout = view.findViewById(R.id.layout_wallet);
        contactsLayout = view.findViewById(R.id.layout_contacts);
        securityLayout = view.findViewById(R.id.layout_security);
        aboutUsLayout = view.findViewById(R.id.layout_aboutus);
        languageLayout = view.findViewById(R.id.layout_language);
        signOutLayout = view.findViewById(R.id.layout_sinout);

        contactText = view.findViewById(R.id.txt_caontact);
        walletText = view.findViewById(R.id.txt_wallet);
        securityText = view.findViewById(R.id.txt_sercrite);
        aboutUsText = view.findViewById(R.id.txt_aboutus);
        languageText = view.findViewById(R.id.txt_lanage);
        signOutText = view.findViewById(R.id.txt_siginout);
        userNameText = view.findViewById(R.id.tv_user_name);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Header height is a fixed ratio of screen width: a 1080-pixel-wide screen gives 1080 ×
        // 612 / 1125 = 587.52, cut to 587.
        LinearLayout.LayoutParams headLayoutLayoutParams = (LinearLayout.LayoutParams) headLayout.getLayoutParams();
        headLayoutLayoutParams.height = (int) (DensityUtils.getScreenWidth(getActivity()) * 612 / 1125f);

        walletLayout.setOnClickListener(this::onWalletClick);
        contactsLayout.setOnClickListener(this::onContactClick);
        securityLayout.setOnClickListener(this::onSecurityClick);
        aboutUsLayout.setOnClickListener(this::onAboutUsClick);
        languageLayout.setOnClickListener(this::onLanguageClick);
        signOutLayout.setOnClickListener(this::onSignOutClick);

        //显示用户名(脱敏)
        UserStore userStore = new UserStore(getActivity());
        // The phone number is preferred; the email is used only when there is no phone, and with
        // neither the name is blank.
        UserBean userBean = (UserBean) userStore.get("userBean");
        if (isNotNull(userBean) && isStringNotEmpty(userBean.getPhone())) {
            userNameText.setText(DataMaskUtils.mask(userBean.getPhone(), "***", 3, 3));
        } else if (isNotNull(userBean) && isStringNotEmpty(userBean.getEmail())) {
            userNameText.setText(DataMaskUtils.mask(userBean.getEmail(), "***", 3, 3));
        } else {
            userNameText.setText("");
        }
    }

    private void onWalletClick(View view) {
        openWallet();
    }

    private void onContactClick(View view) {
        openContact();
    }

    private void onSecurityClick(View view) {
        openSecurity();
    }

    private void onAboutUsClick(View view) {
        openAboutUs();
    }

    private void onLanguageClick(View view) {
        showLanguageDialog(view);
    }

    private void onSignOutClick(View view) {
        showSignOutDialog();
    }

    //退出登录确认
    private synchronized void showSignOutDialog() {
        // Confirm starts the logout request; cancel only closes the dialog.
        new XyDialog2.Builder(getActivity())
                .message(getString(R.string.mine_siginout_request))
                .setPositiveButtonListener(getString(R.string.mine_confirm), this::onSignOutConfirm)
                .setNegativeButtonListener(getString(R.string.mine_cancel), MineFragment::onSignOutCancel)
                .createNoticeDialog()
                .show();
    }

    //退出登录确认
    private void onSignOutConfirm(Object o, Dialog dialog, int whichButton) {
        requestSignOut(dialog);
    }

    //退出登录取消
    private static void onSignOutCancel(Object o, Dialog dialog, int whichButton) {
        dialog.dismiss();
    }
    //退出登录
    private synchronized void requestSignOut(Dialog dialog) {
        // Success and API error both end in a local sign-out, so the user reaches the login screen
        // even when the server call fails.
        UserRepository.getInstance()
                .logout()
                .subscribe(new BaseObserver(disposables) {
                    @Override
                    public void onSuccess(Object o) {
                        handleCodeResult((CodeBean) o);
                    }

                    public void handleCodeResult(CodeBean codeBean) {
                        dialog.dismiss();
                        signOut();
                    }

                    @Override
                    public void onApiError(ApiError error) {
                        dialog.dismiss();
                        signOut();
                    }
                });
    }

    //退出登录
    private synchronized void signOut() {

        UserStore userStore = new UserStore(getActivity());
        // The user is read before the store entry is cleared so its phone or email can still be
        // recorded below.
        UserBean userBean = (UserBean) userStore.get("userBean");
        userStore.put(null, "userBean");
        //token也删除
        AppCache.getInstance().put("apptoken", "");

        //用户名包含手机号或邮箱时，记录退出登录的账号
        if (isNotNull(userBean) && isStringNotEmpty(userBean.getUserName())) {
            // The account is remembered only when the user name contains the phone or the email;
            // phone is checked first, and otherwise the earlier value is left as it was.
            if (isStringNotEmpty(userBean.getPhone()) && userBean.getUserName().contains(userBean.getPhone())) {
                AppCache.getInstance().put("token_out_name", userBean.getPhone());
            } else if (isStringNotEmpty(userBean.getEmail()) && userBean.getUserName().contains(userBean.getEmail())) {
                AppCache.getInstance().put("token_out_name", userBean.getEmail());
            }
        }

        //跳转登录界面
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every screen of the old session, so Back cannot return
        // to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    //显示语言设置对话框
    private void showLanguageDialog(View view) {
        // The current language is read once, when the dialog opens, and each choice compares
        // against that value.
        String currentLanguage = LanguageUtils.getLanguage(getActivity());
        new ChoiceDialog.Builder(getActivity())
                .setChineseListener((item, dialog, which) -> applyChinese(currentLanguage, view, item, dialog, which))
                .setEnglishListener((item, dialog, which) -> applyEnglish(currentLanguage, view, item, dialog, which))
                .setTraditionalChineseListener((item, dialog, which) -> applyTraditionalChinese(currentLanguage, view, item, dialog, which))
                .setCancelable(false)
                .create()
                .show();
    }

    private void applyChinese(String currentLanguage, View view, Object item, Dialog dialog, int which) {
        // Choosing the language already in use only closes the dialog and restarts nothing.
        if (currentLanguage.equals("zh")) {
            dialog.dismiss();
            return;
        }
        // The code is saved in two places, LanguageUtils and the application object, before the
        // restart.
        LanguageUtils.setLanguage(getActivity(), "zh");
        ((BaseApplication) getActivity().getApplication()).setAppLanguage("zh");
        dialog.dismiss();

        //重启当前页面
        Intent intent = new Intent(view.getContext(), MainActivity.class);
        // Clearing the task rebuilds MainActivity and drops every older screen still showing the
        // old language.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void applyEnglish(String currentLanguage, View view, Object item, Dialog dialog, int which) {
        // Same steps as the Chinese choice, with the code "en".
        if (currentLanguage.equals("en")) {
            dialog.dismiss();
            return;
        }
        LanguageUtils.setLanguage(getActivity(), "en");
        ((BaseApplication) getActivity().getApplication()).setAppLanguage("en");
        dialog.dismiss();

        //重启当前页面
        Intent intent = new Intent(view.getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void applyTraditionalChinese(String currentLanguage, View view, Object item, Dialog dialog, int which) {
        // Same steps again, with the code "zh_tw".
        if (currentLanguage.equals("zh_tw")) {
            dialog.dismiss();
            return;
        }
        LanguageUtils.setLanguage(getActivity(), "zh_tw");
        ((BaseApplication) getActivity().getApplication()).setAppLanguage("zh_tw");
        dialog.dismiss();

        //重启当前页面
        Intent intent = new Intent(view.getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * These four open methods start their screens with no extras and leave the back stack as it
     * is.
     */
    private void openAboutUs() {
        Intent intent = new Intent(getActivity(), AboutUsActivity.class);

        startActivity(intent);
    }

    private void openSecurity() {
        Intent intent = new Intent(getActivity(), SafeCenterActivity.class);

        startActivity(intent);
    }

    private void openContact() {
        Intent intent = new Intent(getActivity(), ContactActivity.class);

        startActivity(intent);
    }

    private void openWallet() {
        Intent intent = new Intent(getActivity(), WalletManagerActivity.class);
        startActivity(intent);
    }
}
