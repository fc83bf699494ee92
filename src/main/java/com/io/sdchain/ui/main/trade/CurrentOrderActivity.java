/*
 * Lists the user's open orders page by page and cancels one after the user enters a wallet
 * password. Pages of ten are fetched with a server-issued marker, and pull-to-refresh and
 * load-more drive `loadOrders`; `handleOrders` then merges each page into the shared `orders`
 * list. A cancel runs in this order: password dialog, then `submitPass` (which waits until the
 * local WebView page has loaded), then `cancelOrder`, which gets an unsigned transaction from the
 * server. A signing key is decrypted from the password, `signWithJs` signs the transaction in the
 * page's JavaScript, and `submitSignedTx` sends the signed blob. A successful cancel sets the
 * row's status to 1 and stores a timestamped local record; `handleOrders` uses that record to keep
 * the status across reloads.
 */
package com.io.sdchain.ui.main.trade;

import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.greendaos.LocalOrderBeanManager;
import com.io.sdchain.net.api.CreditRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.LocalOrderBean;
import com.io.sdchain.net.model.OrderBean;
import com.io.sdchain.net.model.OrderBeans;
import com.io.sdchain.net.model.PassPoint;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.SignedData;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.LollipopFixedWebView;
import com.io.sdchain.utils.UserStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.ProgressTextDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CurrentOrderActivity extends BaseActivity {
    public RecyclerView orderRecycler;
    public RecyclerView partRecycler;
    public SmartRefreshLayout refreshLayout;
    public RelativeLayout noDataLayout, errorDataLayout;
    /**
     * Paging cursor sent to the server. An empty value asks for the first page, each response
     * overwrites it, and null after a response means there are no further pages.
     */
    private String marker = "";
    private boolean firstLoad = true;
    private String pair = "";
    private List<OrderBean> orders = new ArrayList<>();
    private CurrentOrderAdapter adapter;
    /**
     * True when the next response replaces the list (first load or pull-to-refresh) and false on
     * load-more. `handleOrders` shows the empty layout for a page with no rows only when this is
     * true.
     */
    private boolean isRefresh = true;
    private DrawerLayout mainDrawerLayout;
    private NestedScrollView leftDrawerLayout;
    /**
     * Each tap on an order row opens a new password dialog bound to that row's position.
     */
    private CurrentOrderAdapter.OrderClickListener itemClickListener = (v, position) -> {
        showPasswordDialog(v, position);
    };
    private UserBean user;
    /**
     * Set by the most recent `cancelOrder` call and read by the success handler in
     * `submitSignedTx`, instead of the `PassPoint` that travels with the request.
     */
    private String currentSequence;
    private int currentPosition;
    private TextView titleView;
    private LollipopFixedWebView webView;
    private XySevDialog passwordDialog;
    /**
     * Time of the last `submitPass` call that got past the 600 ms check; `postHideProgress` resets
     * it to 0.
     */
    private long lastClickTime = 0L;

    @Override
    protected void beforeCreate() {
        setStatusBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currentorder);
        pair = getIntent().getStringExtra("pair");
        // `bindViews` must run first: the WebView setup, the list setup and the first order
        // request all use the views it looks up.
        bindViews();
        initWebView();
        initExtra();
        initList();
    }

    private void bindViews() {
        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.tv_title);
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);

        titleView.setText(getString(R.string.order_trade_currorder));
        mainDrawerLayout = findViewById(R.id.main_drawer_layout);
        leftDrawerLayout = findViewById(R.id.left_drawer_layout);
        partRecycler = findViewById(R.id.recyclerview_part);
        orderRecycler = findViewById(R.id.recycler);
        refreshLayout = findViewById(R.id.refreshLayout);
        noDataLayout = findViewById(R.id.noData);
        errorDataLayout = findViewById(R.id.errorData);
        MarketPairAdapter partAdapter = new MarketPairAdapter(this, null);
        LinearLayoutManager partLayoutManager = new LinearLayoutManager(this);
        partLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        partRecycler.setLayoutManager(partLayoutManager);
        partRecycler.setAdapter(partAdapter);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void initList() {
        // Load-more stays off until `handleOrders` receives a page with a non-null marker and
        // turns it on.
        refreshLayout.setEnableLoadMore(false);
        loadOrders(false);
        // The adapter gets the same `orders` instance, so later `clear`/`addAll` calls followed by
        // a notify change what is shown.
        adapter = new CurrentOrderAdapter(this, orders);
        LinearLayoutManager orderLayoutManager = new LinearLayoutManager(this);
        orderLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        orderRecycler.setLayoutManager(orderLayoutManager);
        orderRecycler.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);

        adapter.setOnOrderClickListener(itemClickListener);
    }

    private void showPasswordDialog(View v, final int position) {
        // Ignores taps outside the current list; for example, position 3 with 3 orders does
        // nothing.
        if (isNotNull(orders) && !orders.isEmpty() && position < orders.size()) {
            // A new dialog is built on every tap and stored in the field. The error handlers in
            // `cancelOrder` and `submitSignedTx` write their hints into whichever dialog was
            // stored last.
            passwordDialog = new XySevDialog.Builder(this)
                    .title(getString(R.string.common_cipher_code))
                    .allWidth(true)
                    .gravity(Gravity.BOTTOM)
                    .setCallback(new XySevDialog.Action() {
                        @Override
                        public void func(XySevDialog xySevDialog, String password) {
                            // Passwords shorter than 6 characters (for example "12345", length 5)
                            // only show a hint and are not submitted.
                            if (password.length() < 6) {
                                passwordDialog.getHint().setText(R.string.common_cipher_psd6);
                            } else {
                                // `PassPoint` carries the row position and the plain password
                                // through the load wait, the cancel request and signing.
                                submitPass(new PassPoint(position, password));
                            }
                        }

                        @Override
                        public void func1(XySevDialog xySevDialog) {
                            xySevDialog.dismiss();
                        }
                    })
                    .createSeVDialog5();

            passwordDialog.show();
        }
    }

    /**
     * Signs once the WebView page has finished loading; until then it re-posts itself every 1000
     * ms via message 66. A call within 600 ms of the last one still under way is dropped, and the
     * 1000 ms retry always passes that check.
     */
    public void submitPass(PassPoint passPoint) {
        // The progress dialog is shown, or its text reset, on every call, including calls the 600
        // ms check then drops.
        showProgress(getResources().getString(R.string.common_being));
        // Example: with `lastClickTime` at 1000 and the clock at 1400, the gap is 400 ms, so the
        // call returns here.
        if (System.currentTimeMillis() - lastClickTime < 600) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (pageLoaded) {
            LogUtils.log("checkWebLoad pass" + this);
            cancelOrder(passPoint);
        } else {
            // Each retry sends a fresh Message holding the same `PassPoint`; the handler's case 66
            // calls `submitPass` again.
            Message msg = new Message();
            msg.obj = passPoint;
            msg.what = 66;
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    private void cancelOrder(final PassPoint passPoint) {
        // Records which row is being cancelled so the success handler can mark it and save its
        // sequence.
        currentSequence = orders.get(passPoint.position).getSequence();
        currentPosition = passPoint.position;

        // The user is loaded lazily from `UserStore` under "userBean". `loadOrders` and
        // `handleOrders` do the same, so whichever runs first fills the field.
        if (user == null) {
            UserStore userStore = new UserStore(this);
            user = (UserBean) userStore.get("userBean");
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("userAccountId", user.getUserAccountId());
        // The server receives `CryptoUtil.hashPassword` of the password, not the typed text.
        map.put("walletPassword", CryptoUtil.hashPassword(passPoint.pwd));
        map.put("sequence", orders.get(passPoint.position).getSequence());
        map.putAll(getLangParams());

        CreditRepository.getInstance().cancelOrder(map)
                .subscribe(new BaseObserver(disposables) {
                    @Override
                    public void onNext(Object obj) {
                        handlePayDetail((PayBean) obj);
                    }

                    @Override
                    public void onApiError(ApiError apiError) {
                        // On failure the progress is hidden, the server message goes into the
                        // dialog hint, and the password field is cleared so the user types it
                        // again.
                        postHideProgress();
                        passwordDialog.getHint().setText(apiError.getMessage());
                        passwordDialog.getEditText().setText("");
                    }

                    public void handlePayDetail(PayBean payBean) {
                        if (!TextUtils.isEmpty(passPoint.pwd)) {
                            payBean.setPass(passPoint.pwd);
                        }
                        if (user != null) {
                            String secret = user.getSecret();
                            try {
                                // The password digest and the user's stored secret go to
                                // `AesUtils.decrypt`, and the result is the key passed to
                                // JavaScript `sign`. If either step throws, the progress is hidden
                                // and the dialog stays open without a new hint.
                                String digest = CryptoUtil.digest(passPoint.pwd);
                                String key = AesUtils.decrypt(digest, secret);
                                showProgress(getResources().getString(R.string.common_being));
                                signWithJs(payBean.getTx_json().toString(), key, passPoint);
                            } catch (Exception e) {
                                e.printStackTrace();
                                postHideProgress();
                            }
                        }
                    }
                });
    }

    /**
     * Clears the cursor and the list before the request so the first page replaces the old rows.
     * `resetNoMoreData` lifts an earlier "no more data" state so load-more can work again.
     */
    private void onRefresh(RefreshLayout refreshLayout1) {
        isRefresh = true;
        marker = "";
        orders.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.resetNoMoreData();
        loadOrders(false);
    }

    private void onLoadMore(RefreshLayout refreshLayout) {
        // Keeps the current marker so the server returns the page after the rows already shown.
        isRefresh = false;
        loadOrders(false);
    }


    private void loadOrders(boolean isShowDialog) {
        // A dialog is built on every call but shown only when `isShowDialog` is true. Every call
        // in this class passes false.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog dialog = builder.progress();
        if (isShowDialog) {
            dialog.show();
        }

        if (user == null) {
            UserStore userStore = new UserStore(this);
            user = (UserBean) userStore.get("userBean");
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("userAccountId", user.getUserAccountId());
        // A null or empty marker is both sent as "", which requests the first page.
        if (TextUtils.isEmpty(marker))
            map.put("marker", "");
        else
            map.put("marker", marker);

        map.put("limit", "10");
        map.putAll(getLangParams());
        CreditRepository.getInstance().getOrders(map)
                .subscribe(new BaseObserver(disposables) {
                    @Override
                    public void onNext(Object obj) {
                        onOrdersLoaded((OrderBeans) obj);
                    }

                    public void onOrdersLoaded(OrderBeans orderBeans) {
                        dialog.dismiss();
                        handleOrders(orderBeans);
                    }

                    @Override
                    public void onApiError(ApiError apiError) {
                        dialog.dismiss();
                        showToast(apiError.getMessage());
                        // When the failed request was for the first page (marker ""), the error
                        // layout replaces the list and load-more is turned off. A failure on a
                        // later page keeps the rows already shown.
                        if ("".equals(marker)) {
                            adapter.notifyDataSetChanged();
                            showError();
                            refreshLayout.setEnableLoadMore(false);
                        }
                        // Both indicators are stopped because the failed request could have come
                        // from either gesture.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    }
                });
    }

    private void handleOrders(OrderBeans orderBeans) {
        List<OrderBean> lists = orderBeans.getOrdersLists();
        LogUtils.log("operate successfully:--" + (lists == null ? 0 : lists.size()));
        // Overwritten on every response, including with null; the branches below depend on the new
        // value.
        marker = orderBeans.getMarker();
        // A null marker means there are no further pages. With no rows either on a first page, the
        // empty layout is shown.
        if (marker == null && (lists == null || lists.size() <= 0) && isRefresh) {
            showEmpty();
        } else {
            showList();
            // A null marker here means a final page that has rows, or a load-more, so load-more
            // ends with no more data. A non-null marker turns load-more on for the next page.
            if (marker == null) {
                refreshLayout.finishLoadMoreWithNoMoreData();
            } else if (marker == null && isRefresh) {
                refreshLayout.setEnableLoadMore(false);
                orders.clear();
            } else {
                refreshLayout.setEnableLoadMore(true);
                refreshLayout.finishLoadMore();
            }

            if (user == null) {
                UserStore userStore = new UserStore(this);
                user = (UserBean) userStore.get("userBean");
            }

            // Row status comes from the local cancel record for this user and sequence. Status is
            // 1 if the record is at most 180000 ms (3 minutes) old; otherwise it is 0 and a stale
            // record is deleted. Example: a record 120000 ms old gives 1, while one 200000 ms old
            // gives 0 and is removed.
            for (OrderBean ordersList : lists) {
                LocalOrderBean localOrderBean = LocalOrderBeanManager.query(user.getId(), ordersList.getSequence(), this);
                if (localOrderBean == null) {
                    ordersList.setStatus(0);
                } else {
                    if (System.currentTimeMillis() - localOrderBean.getAddTime() <= 3 * 60 * 1000)
                        ordersList.setStatus(1);
                    else {
                        ordersList.setStatus(0);
                        LocalOrderBeanManager.delete(user.getId(), localOrderBean.getSequence(), this);
                    }
                }
            }
            // Rows are appended, so load-more pages build up in the list; a refresh depends on
            // `onRefresh` having cleared the list already.
            orders.addAll(lists);
            adapter.notifyDataSetChanged();
        }
        // Runs on both branches so the refresh indicator always stops after a successful response.
        refreshLayout.finishRefresh();
    }

    private void showList() {
        orderRecycler.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        errorDataLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        orderRecycler.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        errorDataLayout.setVisibility(View.GONE);
    }

    private void showError() {
        orderRecycler.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        errorDataLayout.setVisibility(View.VISIBLE);
    }

    private void initExtra() {

    }

    private void initWebView() {
        // JavaScript must be on for `signWithJs` to call `sign` in the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every navigation is loaded inside this WebView rather than handed to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                new SslErrorDialog(webView, handler, error);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // `submitPass` polls this flag. Nothing sets it back to false, so after the first
                // load finishes, every later `submitPass` goes straight to `cancelOrder`.
                pageLoaded = true;
                super.onPageFinished(view, url);
            }
        });

        // The local asset page that provides the JavaScript `sign` function used by `signWithJs`.
        webView.loadUrl("file:////android_asset/index.html");
    }

    /**
     * Runs on the main looper, so `postHideProgress` can be called from any thread while the
     * dialog is still dismissed on the UI thread. Message 1 hides the progress; message 66 retries
     * `submitPass`.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                dismissProgress();
            } else if (msg.what == 66) {
                submitPass((PassPoint) msg.obj);
            }
        }
    };

    public void signWithJs(String tx_json, final String key, final PassPoint point) {
        // Arguments are passed as escaped JS string literals
        webView.evaluateJavascript("javascript:sign(" + JSONObject.quote(tx_json) + "," + JSONObject.quote(key) + ")", new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                // evaluateJavascript delivers the script's result as JSON text, which is parsed
                // into SignedData. If parsing fails, nothing is submitted and the progress is hidden.
                handleResult((String) o);
            }

            public void handleResult(String value) {
                try {
                    // Gson parses the JSON text into `SignedData`. A result that is not valid JSON
                    // for it throws and is handled by the catch below.
                    SignedData signedData = new Gson().fromJson(value, SignedData.class);
                    submitSignedTx(signedData, point);
                    Log.e(" signeddata ", signedData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    postHideProgress();
                }
                Log.e("value", " data : " + value);
            }
        });
    }

    private void submitSignedTx(SignedData signedData, PassPoint point) {
        HashMap<String, String> map = new HashMap<>();
        // The server receives only the signed blob and the language parameters; the order is
        // identified by what was signed.
        map.put("txBlob", signedData.getSignedTransaction());
        map.putAll(getLangParams());
        CreditRepository.getInstance().submitTransaction(map).subscribe(new ResponseObserver(disposables) {
            @Override
            public void onApiError(ApiError apiError) {
                postHideProgress();
                // Server messages containing either of these two result codes are replaced by a
                // localized hint; any other message is shown as is.
                if (isStringNotEmpty(apiError.getMessage()) && (apiError.getMessage().contains("tecINSUF_RESERVE_OFFER") || apiError.getMessage().contains("tecNO_LINE_INSUF_RESERVE"))) {
                    passwordDialog.getHint().setText(R.string.common_insu_bvc);
                } else {
                    passwordDialog.getHint().setText(apiError.getMessage());
                }
                passwordDialog.getEditText().setText("");
            }

            @Override
            public void onSuccess(Object obj, String msg) {
                postHideProgress();
                showToast(msg);
                // Marks the row using the position and sequence recorded in cancelOrder, then
                // saves a timestamped local record so handleOrders keeps status 1 for 3 minutes
                // across reloads.
                orders.get(currentPosition).setStatus(1);
                // Only the cancelled row is redrawn.
                adapter.notifyItemChanged(currentPosition);
                LocalOrderBean localOrderBean = new LocalOrderBean();
                localOrderBean.setUserId(user.getId());
                localOrderBean.setSequence(currentSequence);
                localOrderBean.setAddTime(System.currentTimeMillis());
                LocalOrderBeanManager.save(localOrderBean, CurrentOrderActivity.this);
                // The dialog closes only on success; after an error it stays open so the user can
                // enter the password again.
                if (null != passwordDialog && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
            }
        });
    }

    /**
     * Created lazily on the first `showProgress` call and reused afterwards.
     */
    private ProgressTextDialog progressDialog;

    private void showProgress(String context) {
        if (null == progressDialog) {
            ProgressTextDialog.Builder builder = new ProgressTextDialog.Builder(this);
            builder.cancelTouchout(false);
            progressDialog = builder.progress();
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // Showing only when the dialog is hidden lets repeated calls change the text without
        // stacking dialogs.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setContext(context);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Field initializers run when the activity is constructed, so both listeners exist before
     * `initList` registers them.
     */
    private OnRefreshListener refreshListener = refreshLayout -> {
        onRefresh(refreshLayout);
    };

    private OnLoadMoreListener loadMoreListener = refreshLayout -> {
        onLoadMore(refreshLayout);
    };

    private boolean pageLoaded = false;

    /**
     * Hides the progress by posting message 1 to the main-thread handler. The cancel has ended, so
     * a password entered from now on is a new call, not a repeat.
     */
    public void postHideProgress() {
        lastClickTime = 0L;
        handler.sendEmptyMessage(1);
    }
}
