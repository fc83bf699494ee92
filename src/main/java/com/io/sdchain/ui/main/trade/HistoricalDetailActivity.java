/*
 * Shows the detail of one exchange record passed in the launching Intent under "detail" as a
 * HisExchangeBean. onCreate binds the views and creates the fill-list adapter over the details
 * list, wires the back button, then fillDetail classifies the record into ordertype: -1 for no
 * match, 0 for OfferCancel, 1 for OfferCreate with accountType "0" and 2 for OfferCreate with
 * accountType "1". That code picks the titles, the amount text, the fee and whether the result
 * text or the fill list is visible. Only for ordertype 1 are the record's fills copied into
 * details and the adapter refreshed.
 */
package com.io.sdchain.ui.main.trade;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.model.HisExchangeBean;
import com.io.sdchain.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoricalDetailActivity extends BaseActivity {
    public TextView title;
    public TextView hash;
    public TextView type;
    public TextView account;
    public TextView sum;
    public TextView fee;
    public TextView time;
    public TextView result;
    public RecyclerView recycler;
    public View line;
    public TextView block;
    public TextView accountTitle;
    public TextView sumTitle;
    public TextView resultTitle;
    public TextView status;
    /**
     * Adapter for the fill rows; it is created in bindViews over details and refreshed by
     * fillDetail once rows are added.
     */
    private ExchangeHistoryAdapter adapter;
    /**
     * Rows for the fill list; it starts empty and gains rows only in fillDetail, for ordertype 1.
     */
    private List<HisExchangeBean> details = new ArrayList<>();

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
        // Must run after bindViews, because it writes to the views and the adapter
        // created there.
        fillDetail();
    }

    private void bindViews() {
        title = findViewById(R.id.tv_title);
        hash = findViewById(R.id.tv_hash);
        type = findViewById(R.id.tv_type);
        account = findViewById(R.id.tv_account);
        sum = findViewById(R.id.tv_sum);
        fee = findViewById(R.id.tv_fee);
        time = findViewById(R.id.tv_time);
        status = findViewById(R.id.tv_status);
        result = findViewById(R.id.tv_result);
        recycler = findViewById(R.id.recycler);
        line = findViewById(R.id.line);
        block = findViewById(R.id.tv_block);
        accountTitle = findViewById(R.id.tv_account_title);
        sumTitle = findViewById(R.id.tv_sum_title);
        resultTitle = findViewById(R.id.tv_result_title);
        title.setText(getString(R.string.order_trade_detail_t));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        //设置横向还是竖向
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Drops rows lacking a taker gets or pays value. They are collected first and removed
        // afterwards, so the index loop never shifts the elements it is still scanning.
        if (details != null && details.size() > 0) {
            List<HisExchangeBean> incomplete = new ArrayList<>();
            for (int i = 0; i < details.size(); i++) {
                if (TextUtils.isEmpty(details.get(i).getTakerGetsValue()) || TextUtils.isEmpty(details.get(i).getTakerPaysValue())) {
                    incomplete.add(details.get(i));
                }
            }
            if (incomplete.size() > 0) {
                details.removeAll(incomplete);
            }
        }
        // fillDetail later adds rows to details and calls notifyDataSetChanged on this adapter, so
        // the adapter has to exist before fillDetail runs.
        adapter = new ExchangeHistoryAdapter(this, details);
        //使用LinearLayoutManager
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        recycler.setNestedScrollingEnabled(false);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void initBackButton() {
        // The title bar's back arrow behaves like the system back key.
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClick(v));
    }

    private void fillDetail() {
        // Stays -1 when the type matches no case; nothing below tests for 0, so -1 and 0 render
        // the same way.
        int ordertype = -1;
        // When the extra is absent, getSerializableExtra returns null and every view keeps its
        // layout text.
        HisExchangeBean bean = (HisExchangeBean) getIntent().getSerializableExtra("detail");
        if (isNotNull(bean)) {
            hash.setText(isStringNotEmpty(bean.getHash()) ? bean.getHash() : "");
            String typeStr = "";
            String tempType = bean.getType();
            // An OfferCreate whose accountType is empty or anything other than "0" or "1" leaves
            // ordertype at -1 and the label empty.
            if (isStringNotEmpty(tempType)) {
                if ("OfferCancel".equals(tempType)) {
                    ordertype = 0;
                    typeStr = getString(R.string.historicaldetail_cancel);
                } else if ("OfferCreate".equals(tempType)) {
                    String accountType = bean.getAccountType();
                    if (isStringNotEmpty(accountType)) {
                        if ("0".equals(accountType)) {
                            ordertype = 1;
                            typeStr = getString(R.string.trader_his_t2);
                        } else if ("1".equals(accountType)) {
                            ordertype = 2;
                            typeStr = getString(R.string.trader_his_t3);
                        }
                    }
                }
            }
            type.setText(isStringNotEmpty(typeStr) ? typeStr : "");
            account.setText(isStringNotEmpty(bean.getAccount()) ? bean.getAccount() : "");
            String orderType = bean.getOffertype();
            StringBuilder sb = new StringBuilder();
            String takerGetsValue = bean.getTakerGetsValue();
            String takerGetsCurrency = bean.getTakerGetsCurrency();
            String takerPaysValue = bean.getTakerPaysValue();
            String takerPaysCurrency = bean.getTakerPaysCurrency();
            String realGetsCurrency = "";
            String realPaysCurrency = "";
            HisExchangeBean realEatAmount = bean.getRealEatAmount();
            if (isNotNull(realEatAmount)) {
                realGetsCurrency = realEatAmount.getTakerGetsCurrency();
                realPaysCurrency = realEatAmount.getTakerPaysCurrency();
            }
            // Builds "gets -> pays" with three spaces around the arrow; for example, gets 10 SDA
            // and pays 5 USD give "10 SDA   ->   5 USD". For OfferCreate the values still come
            // from bean, but the currencies come from realEatAmount when it is present. For any
            // other type sb stays empty.
            if ("OfferCancel".equals(tempType)) {
                sb.append(bean.getTakerGetsValue()).append(" ").append(takerGetsCurrency).append("   ").append("->").append("   ")
                        .append(bean.getTakerPaysValue()).append(" ").append(takerPaysCurrency);
            } else if ("OfferCreate".equals(tempType)) {
                if (isNotNull(realEatAmount)) {
                    sb.append(takerGetsValue).append(" ").append(realGetsCurrency).append("   ").append("->").append("   ")
                            .append(takerPaysValue).append(" ").append(realPaysCurrency);
                } else {
                    sb.append(takerGetsValue).append(" ").append(takerGetsCurrency).append("   ").append("->").append("   ")
                            .append(takerPaysValue).append(" ").append(takerPaysCurrency);
                }
            }
            // ordertype 2 gets its own pair of titles; every other code uses the source address
            // and source amount titles.
            accountTitle.setText(getString(ordertype != 2 ? R.string.historicaldetail_sour_add : R.string.historicaldetail_t6));
            sumTitle.setText(getString(ordertype != 2 ? R.string.historicaldetail_sour_amonut : R.string.historicaldetail_t7));
            List<HisExchangeBean> fills = bean.getRealEatDetails();
            StringBuilder fillSummary = new StringBuilder();
            // Only the first fill is summarised, with single spaces. A sell shows pays before
            // gets, so pays 5 USD and gets 10 SDA read "5 USD -> 10 SDA". A buy shows gets before
            // pays, and any other offer type leaves the summary empty.
            if (fills != null && !fills.isEmpty()) {
                String dataTakerGetsValue = fills.get(0).getTakerGetsValue();
                String dataTakerGetsCurrency = fills.get(0).getTakerGetsCurrency();
                String dataTakerPaysValue = fills.get(0).getTakerPaysValue();
                String dataTakerPaysCurrency = fills.get(0).getTakerPaysCurrency();
                if ("sell".equals(orderType)) {
                    fillSummary.append(dataTakerPaysValue).append(" ").append(dataTakerPaysCurrency)
                            .append(" ").append("->").append(" ").append(dataTakerGetsValue).append(" ").append(dataTakerGetsCurrency);
                } else if ("buy".equals(orderType)) {
                    fillSummary.append(dataTakerGetsValue).append(" ").append(dataTakerGetsCurrency)
                            .append(" ").append("->").append(" ").append(dataTakerPaysValue).append(" ").append(dataTakerPaysCurrency);
                }
            }
            // The fill summary replaces the amount text when the record has no state or is
            // ordertype 2.
            sum.setText(!isStringNotEmpty(bean.getState()) || ordertype == 2 ? fillSummary.toString() : sb.toString());
            // ordertype 2 always shows a fee of "0", as does an empty fee; the main currency name
            // is appended in either case.
            fee.setText((isStringNotEmpty(bean.getFee()) && ordertype != 2 ? bean.getFee() : "0") + " " + getString(R.string.main_currency));
            time.setText(isStringNotEmpty(bean.getDate()) ? DateUtils.formatTime(bean.getDate()) : "");
            block.setText(isStringNotEmpty(bean.getLedger()) ? bean.getLedger() : "");
            // Success needs both state "validated" and result "tesSUCCESS". A missing state or
            // result, or any other pair of values, shows the failure text.
            status.setText(getString(!isStringNotEmpty(bean.getState()) || !isStringNotEmpty(bean.getResult()) ? R.string.historicaldetail_fail : ("validated".equals(bean.getState()) && "tesSUCCESS".equals(bean.getResult())) ? R.string.historicaldetail_suss : R.string.historicaldetail_fail));
            // Every code except 1 shows the cleared result text in place of the fill list;
            // ordertype 2 also hides the result title.
            if (ordertype != 1) {
                result.setVisibility(View.VISIBLE);
                recycler.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                resultTitle.setVisibility(ordertype == 2 ? View.GONE : View.VISIBLE);
                result.setText("");
            } else {
                result.setVisibility(View.GONE);
                recycler.setVisibility(View.VISIBLE);
                resultTitle.setVisibility(View.VISIBLE);
                List<HisExchangeBean> fillsToList = bean.getRealEatDetails();
                // The divider is made visible only when there are fills to list; otherwise the
                // list stays empty.
                if (isNotNull(fillsToList) && !fillsToList.isEmpty()) {
                    line.setVisibility(View.VISIBLE);
                    details.addAll(fillsToList);
                    // The offer type string reaches the adapter before the refresh, so it is set
                    // when the new rows bind.
                    adapter.setOrderType(bean.getOffertype());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
