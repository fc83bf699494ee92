/*
 * Shows the details of one past transaction passed in the "detail" intent extra. Its type is
 * mapped to a label, the hash, account, amounts, fee, time, ledger and status go into text views
 * with fallbacks, and its order results are listed through `HistoricalDetailAdapter`. `onCreate`
 * calls `bindViews` before `bindData` because `bindData` writes into the views and the adapter
 * that `bindViews` creates.
 */
package com.io.sdchain.ui.main.trade;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.model.Historical2Beans;
import com.io.sdchain.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HistoricalDetail2Activity extends BaseActivity {

    public TextView typeView
            ,hashView,timeView,feeView,blockView,titleView,statusView, resultTitleView, resultView;
    public RecyclerView recycler;
    public View line;
    public TextView accountTitleView, sumTitleView;
    private HistoricalDetailAdapter adapter;
    private ClipboardManager clipboard;
    /**
     * Owned by the activity and handed to the adapter in `bindViews`; `bindData` adds rows to it
     * and then notifies.
     */
    private List<Historical2Beans.HisListBean.OrderResultsBean> orderResults = new ArrayList<>();

    @Override
    protected void beforeCreate() {
        setStatusBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical_detail);
        bindViews();
        initBackButton();
        bindData();
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_title);
        hashView = findViewById(R.id.tv_hash);
        typeView = findViewById(R.id.tv_type);
        accountView = findViewById(R.id.tv_account);
        sumView = findViewById(R.id.tv_sum);
        feeView = findViewById(R.id.tv_fee);
        timeView = findViewById(R.id.tv_time);
        statusView = findViewById(R.id.tv_status);
        resultView = findViewById(R.id.tv_result);
        recycler = findViewById(R.id.recycler);
        line = findViewById(R.id.line);
        blockView = findViewById(R.id.tv_block);
        accountTitleView = findViewById(R.id.tv_account_title);
        sumTitleView = findViewById(R.id.tv_sum_title);
        resultTitleView = findViewById(R.id.tv_result_title);


        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        titleView.setText(R.string.order_trade_detail_t);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new HistoricalDetailAdapter(this, orderResults);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);
        // With nested scrolling off, the list moves with its parent instead of scrolling on its
        // own.
        recycler.setNestedScrollingEnabled(false);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void initBackButton() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
    }

    public TextView accountView, sumView;
    private void bindData() {
        Intent intent = getIntent();
        Serializable serializable = intent.getSerializableExtra("detail");
        // Without the extra, every view keeps its layout default.
        if(serializable != null) {
            Historical2Beans.HisListBean detail = (Historical2Beans.HisListBean) serializable;
            String transactionTypeText = "";
            String transactionType = detail.getTransactionType();
            // Only these three type strings get a label; any other type, or an empty one, leaves
            // the type view blank.
            if(isStringNotEmpty(transactionType)) {
                if("OfferCancel".equals(transactionType)) {
                    transactionTypeText = getString(R.string.trader_his_btn);
                } else if("OfferCreate".equals(transactionType)) {
                    transactionTypeText = getString(R.string.trader_his_t2);
                } else if("OfferClinch".equals(transactionType)) {
                    transactionTypeText = getString(R.string.trader_his_t3);
                }
            }
            hashView.setText(isStringNotEmpty(detail.getHash()) ? detail.getHash() : "");
            typeView.setText(transactionTypeText);
            accountView.setText(isStringNotEmpty(detail.getAccount()) ? detail.getAccount() : "");
            // A clinch record shows a different title for the account row than other transaction
            // types.
            if("OfferClinch".equals(detail.getTransactionType())) {
                accountTitleView.setText(getString(R.string.historicaldetail_t6));
            } else {
                accountTitleView.setText(getString(R.string.historicaldetail_sour_add));
            }
            // Format is "ask value ask currency -> bid value bid currency", for example "10 AAA ->
            // 5 BBB".
            sumView.setText(detail.getAskAmount().getValue() + " " + detail.getAskAmount().getCurrency() + " -> " + detail.getBidAmount().getValue() + " " + detail.getBidAmount().getCurrency());
            // A missing fee shows as "0" followed by the `main_currency` text.
            feeView.setText((isStringNotEmpty(detail.getFee()) ? detail.getFee() : "0") + " " + getString(R.string.main_currency));
            timeView.setText(isStringNotEmpty(detail.getDate()) ? DateUtils.formatTime(detail.getDate()) : "");
            blockView.setText(isStringNotEmpty(detail.getLedger()) ? detail.getLedger() : "");
            // Only the exact result "tesSUCCESS" shows the success text; any other value,
            // including an empty one, shows the failure text.
            statusView.setText(getString(isStringNotEmpty(detail.getTransactionResult()) && "tesSUCCESS".equals(detail.getTransactionResult()) ? R.string.historicaldetail_suss : R.string.historicaldetail_fail));
            // The list and its title are shown whenever a detail exists; the separator line
            // appears only when there are order results.
            recycler.setVisibility(View.VISIBLE);
            resultTitleView.setVisibility(View.VISIBLE);
            List<Historical2Beans.HisListBean.OrderResultsBean> orderResults = detail.getOrderResults();
            if(isNotNull(orderResults) && !orderResults.isEmpty()) {
                line.setVisibility(View.VISIBLE);
                this.orderResults.addAll(orderResults);
                // The offer type is set before notifying so the new rows are drawn with it.
                adapter.setOrderType(detail.getOfferType());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
