/*
 * Shows a paged list of credit grants for the stored user and lets the user add or cancel trust on
 * one entry after entering a wallet password. For listing, loadCreditPage requests a page, and
 * handleGrants moves the page counter, sets the load-more state and picks the list, empty or error
 * view. For a trust change, the flow runs from onTrustClick to showPasswordDialog, then trustLine
 * or cancelTrustLine to get a PayBean, then signAndSubmit and signTransaction to sign it in the
 * bundled web page, and finally submitSignedTx to send the signed blob and flip the entry's
 * trusted flag. The selected position, the password dialog and the handler are shared across these
 * asynchronous steps, and signing waits until the web page has finished loading.
 */
package com.io.sdchain.ui.credit;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.CreditGrantRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.net.model.CreditGrantBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.SignedData;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.LollipopFixedWebView;
import com.io.sdchain.utils.UserStore;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.ProgressTextDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 信用额度管理
 */
public class CreditActivity extends BaseActivity {

        private SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    private ExpandableTextView noteTextView;// 可伸缩的TextView
    public LollipopFixedWebView webView;
    public RelativeLayout noDataLayout;
    public RelativeLayout errorDataLayout;
    private TextView recordTextView;// 账单记录
    private CreditGrantAdapter adapter;
    private String userId, account;
    private String userAccountId;
    private UserStore prefsStore;
    private UserBean user;
    private ProgressTextDialog loadingDialog;// 进度弹出框
    private XySevDialog passwordDialog;// 弹出密码框

    /**
     * Next page number to request. It starts at 1, is reset to 1 by a refresh and is advanced only
     * after a response of 10 or more items.
     */
    public int page = 1;// 分页
    /**
     * Index in creditList of the entry whose trust is being changed. onTrustClick sets it, and
     * both the password callback and submitSignedTx read it again after their network round trips.
     */
    private int position = 0;

    /**
     * This same list instance is handed to the adapter, so it is always cleared and filled in
     * place rather than replaced.
     */
    private List<CreditGrantBean> creditList = new ArrayList<>();
    
    /**
     * Set by the WebView's onPageFinished. signAndSubmit keeps postponing itself while this is
     * false, because the sign script is not available before then.
     */
    private boolean pageLoaded = false;// 标识界面是否加载完

    private long timestamp = 0;

    /**
     * The message codes are 0x10, 0x11 and 0x12 in order. The handler below uses them to move
     * dialog updates and signing retries onto its own thread.
     */
    private final int MSG_SHOW_TEXT = 0x10;
    private final int MSG_HIDE_LOADING = MSG_SHOW_TEXT + 1;
    private final int MSG_RETRY_SIGN = MSG_HIDE_LOADING + 1;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity, which is the main thread. Network and WebView callbacks post here
     * so that dialog changes run on the UI thread.
     */
    private Handler handler = new Handler() {// 利用handler更新UI
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_TEXT){// 显示UI
                showLoadingDialog((String)msg.obj);
            }else if (msg.what == MSG_HIDE_LOADING){// 隐藏UI
                hideLoadingDialog();
            }else if (msg.what == MSG_RETRY_SIGN){
                // The message's obj carries the PayBean. Re-entering signAndSubmit checks
                // pageLoaded again and reposts once more if the page is still loading.
                signAndSubmit(msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);
        // Order matters here. bindViews assigns webView, recordTextView, adapter and
        // refreshLayout, which initWebView and bindListeners then use. initData runs last because
        // it starts the first load into the adapter.
        bindViews();
        initWebView();
        bindListeners();
        initData();
    }

    /**
     * 初始化视图
     */
    void bindViews(){
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recycler);
        noteTextView = findViewById(R.id.expand_text_view);
        webView = findViewById(R.id.webView);
        noDataLayout = findViewById(R.id.noData);
        errorDataLayout = findViewById(R.id.errorData);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.credit);

        recordTextView = findViewById(R.id.tv_right);
        recordTextView.setVisibility(View.VISIBLE);
        recordTextView.setText(R.string.credit_record);

        // The adapter reads creditList directly, so every change to the list must be followed by a
        // notify call.
        adapter = new CreditGrantAdapter(this, creditList, Glide.with(this));
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    private void onBackClick(View v){//点击事件
        onBackPressed();
    }

    /**
     * 设置监听
     */
    void bindListeners(){
        findViewById(R.id.img_left).setOnClickListener(v-> CreditActivity.this.onBackClick(v));
        recordTextView.setOnClickListener(v-> CreditActivity.this.onRecordClick(v));
        refreshLayout.setOnRefreshListener(refreshListener);// 设置监听
        refreshLayout.setOnLoadMoreListener(loadMoreListener);// 设置监听
        adapter.setItemClickListener(itemClickListener);// 设置监听
    }

    private void onRecordClick(View view) {// 信用记录
        Intent intent = new Intent(this, CreditRecordActivity.class);
        startActivity(intent);
    }

    /**
     * 初始化数据
     */
    void initData(){
        noteTextView.setText(getString(R.string.credit_note));

        prefsStore = new UserStore(this);
        // Reads the cached UserBean stored under the key userBean. It copies the id, account and
        // account id into the fields that the list and trust requests send.
        user = (UserBean) prefsStore.get("userBean");
        userId = user.getId();
        account = user.getAccount();
        userAccountId = user.getUserAccountId();
        // Load-more stays off until a first page with at least 10 items arrives.
        refreshLayout.setEnableLoadMore(false);
        // Only this first load shows the blocking progress dialog. Refresh and load-more pass
        // false because the refresh layout shows its own indicator.
        loadCreditPage(page, true);
    }

    private OnRefreshListener refreshListener = refreshLayout -> CreditActivity.this.onRefresh(refreshLayout);
    private OnLoadMoreListener loadMoreListener = refreshLayout -> CreditActivity.this.onLoadMore(refreshLayout);
    private CreditGrantAdapter.ItemClickListener itemClickListener = (v, position) -> CreditActivity.this.onTrustClick(v, position);

    private void onRefresh(RefreshLayout refreshLayout) {// 刷新
        // Resets to page 1 and empties the list before the request, so the response rebuilds the
        // list from the start. resetNoMoreData clears the no-more-data state that an earlier short
        // page may have left.
        page = 1;
        creditList.clear();
        adapter.notifyDataSetChanged();
        this.refreshLayout.resetNoMoreData();
        loadCreditPage(page, false);
    }

    private void onLoadMore(RefreshLayout refreshLayout) {// 加载更多
        // Requests the current value of page, which handleGrants has already advanced past the
        // last full page.
        loadCreditPage(page, false);
    }

    /**
     * 加载授信列表
     * @param page 页数
     * @param showDialog 是否显示进度条
     */
    private void loadCreditPage(final int page, boolean showDialog) {
        // Re-reads the ids from the store when either userId or account is empty.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(account)) {
            UserStore prefsStore = new UserStore(this);
            UserBean user = (UserBean) prefsStore.get("userBean");
            userId = user.getId();
            account = user.getAccount();
            userAccountId = user.getUserAccountId();
        }
        // A fresh progress dialog is built on every call. Both handleGrants and onApiError dismiss
        // it whether or not it was shown.
        ProgressDialog.Builder dialog = new ProgressDialog.Builder(this);
        dialog.cancelTouchout(false);
        ProgressDialog progressDialog = dialog.progress();
        if (showDialog){
            progressDialog.show();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("code", "");
        // The page number goes out as a decimal string, code is sent empty, and the language
        // parameters are appended.
        params.put("page", page + "");
        params.put("account", account);
        params.putAll(getLangParams());

        CreditGrantRepository.getInstance().getCreditGrants(params)
        .subscribe(new BaseObserver<List<CreditGrantBean>>(disposables) {
            @Override
            public void onSuccess(List<CreditGrantBean> creditGrants) {// 成功回调
                // A null result is turned into an empty list, so handleGrants treats it as zero
                // items.
                handleGrants(creditGrants != null ? creditGrants : new ArrayList<>());
            }

            @Override
            public void onApiError(ApiError apiError) {// 错误回调
                progressDialog.dismiss();// 关闭弹窗
                showToast(apiError.getMessage());// 显示信息
                // This checks the activity's page field, not the parameter. Only a failure while
                // on page 1 replaces the rows with the error view; a failed load-more keeps the
                // rows already shown.
                if (CreditActivity.this.page == 1) {
                    adapter.notifyDataSetChanged();// 通知刷新adapter中的view
                    showErrorView();
                    refreshLayout.setEnableLoadMore(false);
                }
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }

            public void handleGrants(List<CreditGrantBean> creditGrants){
                progressDialog.dismiss();
                // With 10 as the full-page size: a first load of 10 items advances page to 2 and
                // enables load-more. A following load-more that returns 4 items appends them and
                // marks the list as having no more data, leaving page at 2. A first load of 7
                // items turns load-more off, and the list is emptied before the 7 are added. An
                // empty first page shows the no-data view instead.
                if (CreditActivity.this.page == 1 && (creditGrants == null || creditGrants.size() <= 0)) {
                    refreshLayout.setEnableLoadMore(false);
                    showNoDataView();
                } else {
                    LogUtils.log("operate successfully:--" + creditGrants.size());
                    showListView();
                    if (CreditActivity.this.page > 1 && creditGrants.size() < 10) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else if (CreditActivity.this.page == 1 && creditGrants.size() < 10) {
                        refreshLayout.setEnableLoadMore(false);
                        creditList.clear();
                    } else {
                        // Advancing only after a full page makes the next load-more request the
                        // following page.
                        CreditActivity.this.page++;
                        refreshLayout.setEnableLoadMore(true);
                        refreshLayout.finishLoadMore();
                    }
                    creditList.addAll(creditGrants);
                    adapter.notifyDataSetChanged();// 通知刷新adapter中的view
                }
                // Every success path ends the pull-to-refresh indicator here.
                refreshLayout.finishRefresh();
            }
        });
    }

    /**
     * 展示列表
     */
    private void showListView(){
        // Each of these three helpers sets exactly one of the list, no-data and error layouts to
        // visible and hides the other two.
        recyclerView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        errorDataLayout.setVisibility(View.GONE);
    }

    /**
     * 展示无数据
     */
    private void showNoDataView(){
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        errorDataLayout.setVisibility(View.GONE);
    }

    /**
     * 展示错误页面
     */
    private void showErrorView(){
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        errorDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Cancelling trust on an entry is refused while the stored balance in the same currency is
     * anything other than the exact text "0", so a value such as "0.0" also blocks it. An
     * untrusted entry goes straight to the password dialog.
     */
    private void onTrustClick(View v, int position) {
        this.position = position;// 获取传递的position
        if (creditList.get(this.position).isTrusted()) {// 取消信任
            if (prefsStore == null) {
                prefsStore = new UserStore(this);
            }

            if (user == null) {
                user = (UserBean) prefsStore.get("userBean");
            }

            // The balance list is cached in UserStore under the user's account id as the key.
            ArrayList<BalanceBean> balances = (ArrayList<BalanceBean>) prefsStore.get(user.getUserAccountId());
            for (BalanceBean balance : balances) {// 循环
                if (creditList.get(this.position).getCurrency().equals(balance.getCurrency())) {
                    if (!"0".equals(balance.getValue())) {// 该币种余额不为0时提示
                        showToast(R.string.creditgrant_asset_not_0);
                        return;
                    }
                }
            }
        }

        showPasswordDialog();
    }

    /**
     * 显示密码确认弹框
     */
    private void showPasswordDialog() {
        // The Builder call returns before any password is entered. Everything that uses the
        // password happens later, in func, when the user confirms.
        passwordDialog = new XySevDialog.Builder(this)
                .title(getString(R.string.common_cipher_code))
                .allWidth(true).gravity(Gravity.BOTTOM)
                .setCallback(new XySevDialog.Action() {
                    @Override
                    public void func(XySevDialog v, String password) {
                        // A password shorter than 6 characters only shows a hint and leaves the
                        // dialog open for another try.
                        if (password.length() < 6 ){
                            passwordDialog.getHint().setText(R.string.creditgrant_wallet_jpsd1);
                        }else{
                                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userAccountId)) {
                                    UserStore prefsStore = new UserStore(CreditActivity.this);
                                    UserBean user = (UserBean) prefsStore.get("userBean");
                                    userId = user.getId();
                                    account = user.getAccount();
                                    userAccountId = user.getUserAccountId();
                                }
                                // The position read here is the one last set by onTrustClick. For
                                // a cancel, the dialog stays open until cancelTrustLine's result
                                // closes it or reuses it for an error. For an add, the dialog is
                                // dismissed at once and reopened only if the request fails.
                                if (creditList.get(position).isTrusted()) {// 取消信任
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("userAccountId", userAccountId);
                                    // The server receives only CryptoUtil.hashPassword of the
                                    // password. The plain text is passed on separately because
                                    // signAndSubmit needs it to decrypt the stored secret.
                                    params.put("walletPassword", CryptoUtil.hashPassword(password));
                                    params.put("currency", creditList.get(position).getCurrency());
                                    params.put("counterparty", creditList.get(position).getCounterparty());
                                    cancelTrustLine(params, password);
                                } else {
                                    v.dismiss();
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("userAccountId", userAccountId);
                                    params.put("walletPassword", CryptoUtil.hashPassword(password));
                                    params.put("limit", creditList.get(position).getLimit());
                                    params.put("currency", creditList.get(position).getCurrency());
                                    params.put("counterparty", creditList.get(position).getCounterparty());
                                    trustLine(params, password);
                                }
                                // Posted through the handler, so the submit text appears after the
                                // request has been started.
                                postLoadingText(getString(R.string.common_being));// 显示正在提交
                            }
                    }

                    @Override
                    public void func1(XySevDialog v) {
                       v.dismiss();// 取消
                    }
                }).createSeVDialog5();
        passwordDialog.show();// 展示面板
    }

    /**
     * 取消步骤1
     * @param params 参数
     * @param password 密码
     */
    private void cancelTrustLine(HashMap<String, String> params,final String password) {
        // The first step of a cancel. The server returns a PayBean that carries tx_json. On
        // success the password and the tag "cancelTrustCurr" are attached before signing. On
        // failure the dialog is shown again with the server message and an empty input field, so
        // the user can retry.
        params.putAll(getLangParams());
        CreditGrantRepository.getInstance().cancelTrustLine(params)
                .subscribe(new BaseObserver<PayBean>(disposables) {
                    @Override
                    public void onSuccess(PayBean payBean) {
                        handlePayResult(payBean);
                    }

                    @Override
                    public void onApiError(ApiError apiError) {
                        if (passwordDialog != null){
                            passwordDialog.show();// 展示面板
                            passwordDialog.getHint().setText(apiError.getMessage());
                            passwordDialog.getEditText().setText("");
                        }
                        postHideLoading();
                    }

                    public void handlePayResult(PayBean payBean){
                        if (!TextUtils.isEmpty(password)) {
                           payBean.setPass(password);
                        }
                        if (passwordDialog != null){
                            passwordDialog.dismiss();
                        }
                        // submitSignedTx later reads this tag to decide whether the entry becomes
                        // trusted or untrusted.
                        payBean.setmWhere("cancelTrustCurr");// 设置信任状态为取消信任
                        signAndSubmit(payBean);
                    }
        });
    }

    /**
     * 添加步骤1
     * @param params 参数
     * @param password 密码
     */
    private void trustLine(HashMap<String, String> params,final String password) {
        // The same as cancelTrustLine, except that it calls setTrustLine and tags the PayBean
        // "trustCurr". The add path had already dismissed the dialog, and an error shows it again.
        params.putAll(getLangParams());
        CreditGrantRepository.getInstance().setTrustLine(params)
                .subscribe(new BaseObserver<PayBean>(disposables) {
                    @Override
                    public void onSuccess(PayBean payBean) {
                        handlePayResult(payBean);
                    }

                    @Override
                    public void onApiError(ApiError apiError) {
                        if (passwordDialog != null){
                            passwordDialog.show();// 展示面板
                            passwordDialog.getHint().setText(apiError.getMessage());
                            passwordDialog.getEditText().setText("");
                        }
                        postHideLoading();
                    }

                    public void handlePayResult(PayBean payBean){
                        if (!TextUtils.isEmpty(password))
                            payBean.setPass(password);
                        if (passwordDialog != null){
                            passwordDialog.dismiss();
                        }
                        payBean.setmWhere("trustCurr");
                        signAndSubmit(payBean);
                    }
                });
    }

    /**
     *  加载h5
     */
    private void initWebView() {
        // JavaScript must be on because signing runs the sign function inside the bundled
        // index.html page.
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings web = webView.getSettings();
        web.setJavaScriptEnabled(true); //开启javascript
        web.setDomStorageEnabled(true);
        web.setAllowFileAccess(true);//设置可以访问文件
        web.setAppCacheEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            web.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);//开启http与https混合模式
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page's contents is turned on only when the app's own
            // FLAG_DEBUGGABLE flag is set.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webView.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigated link is loaded in this same WebView. Returning true tells the
                // WebView the load has been handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // The SslErrorHandler is handed to SslErrorDialog along with the view and the
                // error.
                new SslErrorDialog(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                super.onPageFinished(view, url);
            }
        });

        // Loads the page from the app's assets. The pageLoaded flag flips once this load finishes.
        webView.loadUrl("file:////android_asset/index.html");
    }

    /**
     * 获取签名数据进行提交
     */
    private void signAndSubmit(final Object obj) {
        // The submit text is shown first, so it also appears again on each delayed retry.
        postLoadingText(getString(R.string.common_submit));

        // Until the page has loaded, the same object is reposted every 1000 ms. No retry counter
        // is kept, so this repeats until pageLoaded becomes true or onDestroy removes the message.
        if (!pageLoaded) {// 界面还没加载完
            Message msg = Message.obtain(handler, MSG_RETRY_SIGN, obj);
            handler.sendMessageDelayed(msg, 1000);
            return;
        }
        if (user == null) {// 用户
            UserStore prefsStore = new UserStore(this);
            user = (UserBean) prefsStore.get("userBean");
        }
        // Only PayBeans reach this method, whether called directly or through MSG_RETRY_SIGN.
        PayBean payBean = (PayBean)obj;
        String secret = user.getSecret();// 私钥
        try {
            // The password carried in the PayBean goes through CryptoUtil.deriveKey and is then used
            // with AesUtils to unlock the stored secret. Any exception here, including a missing
            // pass or tx_json, only hides the loading dialog; the password dialog is not shown
            // again.
            secret = AesUtils.decrypt(CryptoUtil.deriveKey(payBean.getPass()), secret);
            // The decrypted secret, the serialized tx_json and the mWhere tag all travel together
            // into signTransaction.
            signTransaction(payBean.getTx_json().toString(), secret, payBean.getmWhere());
        }catch (Exception e){
            e.printStackTrace();
            postHideLoading();
        }
    }
    
    /**
     * Safe to call from any thread, because the dialog work runs when the handler processes the
     * message.
     */
    public void postLoadingText(String text){
        Message.obtain(handler, MSG_SHOW_TEXT, text).sendToTarget();
    }

    public void postHideLoading(){
        Message.obtain(handler, MSG_HIDE_LOADING).sendToTarget();
    }

    /**
     * The dialog is created once and then reused. Its text is updated even when it is already
     * showing, which lets consecutive messages replace each other.
     */
    private void showLoadingDialog(String message){
        if (loadingDialog == null) {
            ProgressTextDialog.Builder builder = new ProgressTextDialog.Builder(this);
            builder.cancelTouchout(false);
            loadingDialog = builder.progress();
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        loadingDialog.setContext(message);
    }

    private void hideLoadingDialog(){
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending dialog or signing retry, so none of them runs against a destroyed
        // activity.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_TEXT);
            handler.removeMessages(MSG_HIDE_LOADING);
            handler.removeMessages(MSG_RETRY_SIGN);
        }
    }

    /**
     * 使用私钥对签名
     * @param txJson 交易数据
     * @param pass 解密后的私钥
     * @param where 操作类型
     */
    private void signTransaction(final String txJson,final String pass, final String where) {
        // 参数以转义后的字符串字面量传入脚本
        webView.evaluateJavascript("javascript:sign(" + JSONObject.quote(txJson) + "," + JSONObject.quote(pass) + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String data) {
                        parseSignedData(data);
                    }

                    // Gson maps the script result onto SignedData. Any exception, whether from
                    // parsing, logging or starting submitSignedTx, only hides the loading dialog.
                    public void parseSignedData(String data){
                        try {
                            Gson gson = new Gson();
                            SignedData signedData = gson.fromJson(data, SignedData.class);
                            Log.e(" signeddata ", signedData.toString());
                            submitSignedTx(signedData, where);
                        } catch (Exception e) {
                            e.printStackTrace();
                            postHideLoading();
                        }
                        // The raw result is logged on both the success and the failure path.
                        Log.e("value", " data : " + data);
                    }
                });
    }

    /**
     * 最终发送数据
     */
    private void submitSignedTx(SignedData data, final String where) {
        // Only the signed blob and the language parameters are sent in this final step.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txBlob", data.getSignedTransaction());
        params.putAll(getLangParams());
        CreditGrantRepository.getInstance().submitTrustTransaction(params)
                .subscribe(new BaseObserver<PayBean>(disposables) {
                    @Override
                    public void onSuccess(PayBean payBean) {
                        handlePayResult(payBean);
                    }

                    @Override
                    public void onApiError(ApiError apiError) {
                        // Server messages that contain either reserve code are replaced with a
                        // localized hint, and any other error shows the raw message. Both branches
                        // clear the input and reopen the password dialog, so the whole flow can
                        // start again from password entry.
                        if (isStringNotEmpty(apiError.getMessage()) && (apiError.getMessage().contains("tecINSUF_RESERVE_OFFER")
                                || apiError.getMessage().contains("tecNO_LINE_INSUF_RESERVE"))) {
                            if (passwordDialog != null) {
                                passwordDialog.getHint().setText(getString(R.string.common_insu_bvc));
                                passwordDialog.getEditText().setText("");
                                passwordDialog.show();// 展示面板
                            }
                        } else {
                            if (passwordDialog != null) {
                                passwordDialog.getHint().setText(apiError.getMessage());
                                passwordDialog.getEditText().setText("");
                                passwordDialog.show();// 展示面板
                            }
                        }
                        postHideLoading();
                    }

                    public void handlePayResult(PayBean payBean){
                        // The tag from step one decides whether the entry at position becomes
                        // trusted or untrusted. Only that row is redrawn, and a CREDIT event with
                        // a null payload is posted on the default EventBus.
                        if ("trustCurr".equals(where)) {
                            creditList.get(position).setTrusted(true);
                            adapter.notifyItemChanged(position);// 通知刷新adapter中的view
                            EventBus.getDefault().post(new Event(Event.EventType.CREDIT, null));

                            if (passwordDialog != null && passwordDialog.isShowing()) {
                                passwordDialog.dismiss();
                            }
                        }else if ("cancelTrustCurr".equals(where)){
                            creditList.get(position).setTrusted(false);// 没有信任
                            adapter.notifyItemChanged(position);// 通知刷新adapter中的view
                            EventBus.getDefault().post(new Event(Event.EventType.CREDIT, null));

                            if (passwordDialog != null && passwordDialog.isShowing()){
                                passwordDialog.dismiss();
                            }
                        }
                        // The loading dialog is hidden after every success, including one whose
                        // tag matches neither branch.
                        postHideLoading();
                    }
                });
    }
}
