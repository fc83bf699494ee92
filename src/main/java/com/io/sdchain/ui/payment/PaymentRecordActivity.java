/*
 * Lists the payments of one currency, passed in the "currency" extra, and shows the available and
 * frozen balance of the balance entry chosen by the "position" extra. Payments arrive in pages:
 * marker is empty for the first page, and the server returns the marker of the next page. The
 * refreshing flag decides whether a response replaces or extends the payments list, which is the
 * same list object the adapter renders. Pull-to-refresh resets marker and refreshing, then
 * refetches the balance and the first page; load-more keeps the marker and appends. Tapping a row
 * opens PaymentDetailActivity with its hash. The send button opens PaymentActivity with request
 * code 2180, and a RESULT_OK from it clears and reloads everything.
 */
package com.io.sdchain.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.PaymentBean;
import com.io.sdchain.net.model.PaymentsBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.DecimalUtils;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.UserStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentRecordActivity extends BaseActivity {
    SmartRefreshLayout refreshLayout;

    RecyclerView recyclerView;

    PaymentAdapter adapter;

    public RelativeLayout noDataLayout;
    public RelativeLayout errorLayout;

    private TextView canUseView;
    private TextView freezeView;

    private UserStore store;
    private UserBean user;

    private String currency;

    /**
     * Passed to the adapter as its items, so it is only changed in place with clear and addAll,
     * followed by a notify call.
     */
    private List<PaymentBean> payments = new ArrayList<>();
    /**
     * Empty or null asks for the first page; otherwise holds the marker returned with the last
     * page, and is null after the final page.
     */
    private String marker = "";
    /**
     * True when the next payments response should replace the list and may show the empty state;
     * false when it is appended as a further page.
     */
    private boolean refreshing = true;
    private List<BalanceBean> balances = new ArrayList<>();
    private int position;  // the index of the currency in the balance list
    private OnRefreshListener refreshListener = this::onRefresh;
    private OnLoadMoreListener loadMoreListener = this::onLoadMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_record);
        bindViews();  // looks up the views of the page
        bindListeners();  // binds click-actions to UI items that can be clicked
        loadInitial();  // loads balance and transaction data
    }

    void bindViews() {
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recycler);  // displays the list of transactions if they exist
        canUseView = findViewById(R.id.tv_can_use);  // the available balance
        freezeView = findViewById(R.id.tv_freeze);  // the frozen (reserved) balance
        noDataLayout = findViewById(R.id.noData);  // empty-state shown if no transactions exist in the user's history
        errorLayout = findViewById(R.id.errorData);  // error-state shown if the first page could not be loaded

        currency = getIntent().getStringExtra("currency");  // the currency whose transactions are listed
        // -1 when the extra is absent; fetchBalance uses this as the index into the balance list.
        position = getIntent().getIntExtra("position", -1);
        ((TextView) findViewById(R.id.tv_title)).setText(currency);  // the page's title label

        // Load-more stays off until a page arrives that carries a marker.
        refreshLayout.setEnableLoadMore(false);
        // The adapter keeps a reference to the payments list itself, so later clear and addAll
        // calls change what it shows.
        adapter = new PaymentAdapter(this, payments);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);  // go back to previous page
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);
        adapter.setItemClickListener(this::onPaymentClick);  // if a transaction is clicked, view the transaction's data
        findViewById(R.id.btn_turn_out).setOnClickListener(this::onTurnOutClick);  // opens the page for an outgoing payment
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onPaymentClick(View view, int position) {
        // A click whose index is past the current list size, for example after the list was
        // cleared, opens nothing.
        if (position < payments.size()) {
            startActivity(new Intent(this, PaymentDetailActivity.class)
                    .putExtra("paymentHash", payments.get(position).getHash()));
        }
    }

    private void onTurnOutClick(View view) {
        String currency = getIntent().getStringExtra("currency");
        // Hands over the displayed available balance as "value"; the request code is matched in
        // onActivityResult.
        startActivityForResult(new Intent(this, PaymentActivity.class)
                        .putExtra("value", canUseView.getText().toString().trim())
                        .putExtra("currency", currency)
                , 2180);
    }

    void loadInitial() {
        store = new UserStore(this);
        user = (UserBean) store.get("userBean");
        // The balance request runs without a dialog alongside the first page, which shows the only
        // dialog.
        fetchBalance(user.getAccount(), user.getId(), false);
        fetchPayments(true);
    }

    private void onRefresh(RefreshLayout refreshlayout) {
        // Setting refreshing and an empty marker makes the response replace the list from the
        // first page; resetNoMoreData undoes an earlier no-more-data state.
        refreshing = true;
        marker = "";
        refreshLayout.resetNoMoreData();
        fetchPayments(false);
        fetchBalance(user.getAccount(), user.getId(), false);
    }

    private void onLoadMore(RefreshLayout refreshlayout) {
        // Keeps the marker from the last page so the response is appended; the user is reloaded
        // from the store before the request.
        refreshing = false;
        user = (UserBean) store.get("userBean");
        fetchPayments(false);
    }

    private void fetchPayments(boolean showDialog) {
        if (user == null) {
            user = (UserBean) store.get("userBean");
        }
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog dialog = builder.progress();
        if (showDialog) {
            dialog.show();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("userAccountId", user.getUserAccountId());  // the ID of the user that is logged in
        // TextUtils.isEmpty is also true for null, so a null marker is sent as an empty string,
        // the same as a first-page request.
        if (TextUtils.isEmpty(marker)) {
            map.put("marker", "");  // paging marker of the next page, empty for the first page
        } else {
            map.put("marker", marker);
        }
        // Limits the request to the currency this page was opened for.
        map.put("currency", currency);
        map.putAll(getLangParams());
        BalanceRepository.getInstance().getPayments(map).subscribe(new BaseObserver<PaymentsBean>(disposables) {
            @Override
            public void onSuccess(PaymentsBean paymentsBean) {
                onPaymentsLoaded(paymentsBean);
            }

            public void onPaymentsLoaded(PaymentsBean paymentsBean) {
                dialog.dismiss();
                // A missing payments list is treated as an empty page.
                List<PaymentBean> list = paymentsBean.getPayments() != null ? paymentsBean.getPayments() : new ArrayList<>();
                LogUtils.log("operate successfully:--" + list.size());
                marker = paymentsBean.getMarker();
                // The empty state needs a refresh that returns neither items nor a next marker; an
                // empty page during load-more goes to the else branch and appends nothing.
                if (refreshing && marker == null && list.size() <= 0) {  // nothing to show, displays an empty-state page
                    showNoData();
                } else {
                    showList();
                    // For example, a refresh returning 20 items and marker "m1" clears the list,
                    // adds the 20 and enables load-more. A load-more returning 5 items and no
                    // marker appends them and marks no more data. A refresh with items but no
                    // marker disables load-more.
                    if (refreshing) {
                        payments.clear();
                    }
                    payments.addAll(list);
                    adapter.notifyDataSetChanged();
                    // no marker means there is no further page
                    if (marker == null && refreshing) {
                        refreshLayout.setEnableLoadMore(false);
                    } else if (marker == null) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        refreshLayout.setEnableLoadMore(true);
                        refreshLayout.finishLoadMore();
                    }
                }
                // Runs in both branches, so the pull-to-refresh indicator stops after any
                // successful response.
                refreshLayout.finishRefresh();
            }

            @Override
            public void onApiError(ApiError error) {
                dialog.dismiss();
                showToast(error.getMessage());
                // An empty marker means the failed request was for the first page, so the error
                // state replaces the list; a failed later page keeps the rows already shown.
                if ("".equals(marker)) {
                    adapter.notifyDataSetChanged();  // the first page failed, displays the error-state page
                    showError();
                    refreshLayout.setEnableLoadMore(false);
                }
                // Both indicators are finished, whichever one started the request.
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }
        });
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showNoData() {
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError() {
        recyclerView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2180 comes from onTurnOutClick; RESULT_OK reloads everything from the first
        // page.
        if (requestCode == 2180 && resultCode == RESULT_OK) {  // a payment was made, reloads balances and transactions
            refreshing = true;
            marker = "";
            // Clearing and notifying at once removes the old rows before the new first page
            // arrives.
            payments.clear();
            adapter.notifyDataSetChanged();
            refreshLayout.resetNoMoreData();
            // Updates the balances held by the application and the store, and through
            // fetchBalance the labels on this page.
            fetchBalances(true);
            fetchBalance(user.getAccount(), user.getId(), false);
            fetchPayments(true);
        }
    }

    private void fetchBalances(boolean showDialog) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        final ProgressDialog dialog = builder.progress();
        HashMap<String, String> map = new HashMap<>();
        map.put("account", user.getAccount());
        map.putAll(getLangParams());
        if (showDialog) {
            dialog.show();
        }
        BalanceRepository.getInstance().getBalances(map).subscribe(new BaseObserver<BalancesBean>(disposables) {
            @Override
            public void onSuccess(BalancesBean balancesBean) {
                onBalancesLoaded(balancesBean);
            }

            // Saves the whole response in the application, then stores the reserve base under
            // "freeze" and the balance list under the user's account ID in UserStore; the labels
            // on this page are not updated here.
            public void onBalancesLoaded(BalancesBean balancesBean) {
                ((BaseApplication) getApplication()).setBalances(balancesBean);
                dialog.dismiss();
                UserStore store = new UserStore(PaymentRecordActivity.this);
                store.put(balancesBean.getReserveBase(), "freeze");
                store.put(balancesBean.getBalances(), user.getUserAccountId());
            }

            @Override
            public void onApiError(ApiError error) {
                // On failure the error is shown as a toast and the application's balances are set
                // to null.
                dialog.dismiss();
                showToast(error.getMessage());
                ((BaseApplication) getApplication()).setBalances(null);
            }
        });
    }

    /**
     * Unlike fetchBalances, this updates the two balance labels for the page's currency and
     * finishes the refresh indicator.
     */
    private void fetchBalance(String account, String userId, boolean showDialog) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        final ProgressDialog dialog = builder.progress();
        if (showDialog) {
            dialog.show();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("account", account);  // the wallet address of the user that is logged in
        map.putAll(getLangParams());
        BalanceRepository.getInstance().getBalances(map).subscribe(new BaseObserver<BalancesBean>(disposables) {
            @Override
            public void onSuccess(BalancesBean balancesBean) {
                onBalanceLoaded(balancesBean);
            }

            public void onBalanceLoaded(BalancesBean balancesBean) {  // shows the available and frozen balance of the currency
                ((BaseApplication) getApplication()).setBalances(balancesBean);
                dialog.dismiss();
                // The labels are updated only when the response carries a non-empty balance list.
                if (isNotNull(balancesBean) && isNotNull(balancesBean.getBalances()) && !balancesBean.getBalances().isEmpty()) {
                    String value = balancesBean.getBalances().get(position).getValue();
                    position = getIntent().getIntExtra("position", -1);

                    // For the main currency the reserve base cannot be spent. With value "15" and
                    // reserve "20" the comparison is at least 0, so available shows "0" and frozen
                    // shows 15. When the value is above the reserve, available comes from
                    // DecimalUtils.subtractUnclamped and frozen shows the reserve.
                    if (getString(R.string.main_currency).equals(currency)) {
                        String reserveBase = balancesBean.getReserveBase();  // the reserve that can't be spent
                        if (new BigDecimal(reserveBase).compareTo(new BigDecimal(value)) >= 0) {
                            canUseView.setText("0");
                            freezeView.setText(getString(R.string.payment_freeze) + " " + value);
                        } else {
                            String available = DecimalUtils.subtractUnclamped(value, reserveBase);
                            canUseView.setText(available);
                            freezeView.setText(getString(R.string.payment_freeze) + " " + reserveBase);
                        }
                        freezeView.setVisibility(View.VISIBLE);
                    } else {
                        // Other currencies have no reserve, so the whole value is available; the
                        // frozen label is made INVISIBLE, which hides it but keeps its space.
                        canUseView.setText(value);
                        freezeView.setText(getString(R.string.payment_freeze) + " " + "0");
                        freezeView.setVisibility(View.INVISIBLE);
                    }
                }
                // A refresh starts both this request and fetchPayments, so either response may
                // stop the pull indicator.
                refreshLayout.finishRefresh();
            }

            @Override
            public void onApiError(ApiError error) {
                // On failure only the dialog is dismissed; the balance labels keep their previous
                // values.
                dialog.dismiss();
            }
        });
    }

}
