/*
 * Renders the trade history as one card per HisListBean, showing side, pair, transaction kind,
 * amounts, fee and time. bindHistory first sets the colour and pair order from the offer type. It
 * then fills the kind label, the amount label and the optional extra line by transaction type:
 * OfferCreate, OfferCancel, OfferClinch or anything else. Finally it sets the fee, filled amount,
 * total and date that every card shows. Taps reach the listener from setListener with the layout
 * position at tap time, but only on rows bound after the listener was set.
 */
package com.io.sdchain.ui.main.trade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.Historical2Beans;
import com.io.sdchain.utils.DateUtils;
import com.io.sdchain.utils.DecimalUtils;
import com.io.sdchain.utils.TextResolver;

import java.util.List;

public final class HistoricalListAdapter extends RecyclerView.Adapter<HistoricalListAdapter.HistoricalListViewHolder> {
    private Context context;
    private List<Historical2Beans.HisListBean> historyList;
    private HistoricalListClickListener listener;

    /**
     * These are scratch values written only while binding an OfferCreate row and read back in the
     * same call. They keep their last values between binds.
     */
    private String takerValue;
    private String takerCurrency;

    @Override
    public void onBindViewHolder(HistoricalListViewHolder holder, int position) {
        bindHistory(holder, position);
    }

    @Override
    public HistoricalListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The list comes first and the context second, which is the reverse of the other adapters in
     * this package.
     */
    public HistoricalListAdapter(List<Historical2Beans.HisListBean> orderHistories, Context context) {
        this.historyList = orderHistories;
        this.context = context;
    }

    public HistoricalListViewHolder createHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent's context. The stored context is still used for
        // strings and resources in bindHistory.
        return new HistoricalListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_historical_list,
                parent, false));
    }

    public void bindHistory(HistoricalListViewHolder holder, int position) {
        // Only the exact offer type "buy" gets the green style with the pair shown as bid/ask.
        // Anything else, null included, is shown as a sell in red with ask/bid. With bid "A" and
        // ask "B", a buy shows "A/B" and anything else shows "B/A".
        if ("buy".equals(historyList.get(position).getOfferType())) {
            holder.offerTypeText.setText(context.getString(R.string.trader_curr_m1));
            holder.offerTypeText.setBackgroundResource(R.color.trade_green);
            holder.pairText.setText(historyList.get(position).getBidAmount().getCurrency()
                    + "/"
                    + historyList.get(position).getAskAmount().getCurrency());
        } else {
            holder.offerTypeText.setBackgroundResource(R.color.trade_red);
            holder.offerTypeText.setText(context.getString(R.string.trader_curr_m2));
            holder.pairText.setText(historyList.get(position).getAskAmount().getCurrency()
                    + "/"
                    + historyList.get(position).getBidAmount().getCurrency());

        }
        // Each branch sets the kind label, the amount label and the extra line's visibility,
        // because a recycled holder may come from a row of another kind.
        if ("OfferCreate".equals(historyList.get(position).getTransactionType())) {
            takerValue = historyList.get(position).getCreateAmount().getValue();
            takerCurrency = historyList.get(position).getCreateAmount().getCurrency();
            holder.typeText.setText(context.getString(R.string.trader_his_t2));
            holder.typeText.setTextColor(Color.parseColor("#333333"));
            holder.numText.setText(TextResolver.resolve(context, R.string.trader_his_all) + " (" + historyList.get(position).getCreateAmount().getCurrency() + ")");
            // The extra line shows the created value through format4OrZero together with its
            // currency, after a label and a full-width colon.
            holder.offerNumText.setText(context.getString(R.string.trader_his_at4) + "：" + DecimalUtils.format4OrZero(takerValue) + " " + takerCurrency);
            holder.offerNumText.setVisibility(View.VISIBLE);

        } else if ("OfferCancel".equals(historyList.get(position).getTransactionType())) {
            holder.typeText.setText(context.getString(R.string.trader_his_btn));
            holder.typeText.setTextColor(Color.parseColor("#333333"));
            holder.offerNumText.setVisibility(View.VISIBLE);
            // Cancel rows show the cancelled amount on the extra line, labelled in the cancelled
            // currency.
            holder.offerNumText.setText(context.getString(R.string.trader_his_at5) + "：" + DecimalUtils.format4OrZero(historyList.get(position).getCancelAmount().getValue()) + " " + historyList.get(position).getCancelAmount().getCurrency());
            holder.numText.setText(TextResolver.resolve(context, R.string.trader_his_all) + " (" + historyList.get(position).getCancelAmount().getCurrency() + ")");
        } else if ("OfferClinch".equals(historyList.get(position).getTransactionType())) {
            holder.typeText.setText(context.getString(R.string.trader_his_t3));
            holder.typeText.setTextColor(Color.parseColor("#333333"));
            // Filled rows hide the extra line, and their amount label takes the clinch currency.
            holder.offerNumText.setVisibility(View.GONE);
            holder.numText.setText(TextResolver.resolve(context, R.string.trader_his_all) + " (" + historyList.get(position).getClinchAmount().getCurrency() + ")");
        } else {
            // For unrecognised transaction types the type and amount labels are empty and the extra
            // line is hidden.
            holder.typeText.setText("");
            holder.numText.setText("");
            holder.offerNumText.setVisibility(View.GONE);
        }
        // The fee is shown as received with a fixed " SDA" suffix and is not passed through
        // DecimalUtils.
        holder.feeText.setText(TextResolver.resolve(context, R.string.trader_his_fee) + " " + historyList.get(position).getFee() + " SDA");
        // These reads run for every transaction type, so each entry needs a clinch amount, a
        // clinch total and a date even when it is a create or a cancel. buyText shows the raw
        // clinch value without formatting.
        holder.buyText.setText(historyList.get(position).getClinchAmount().getValue());
        holder.sumText.setText(TextResolver.resolve(context, R.string.trader_curr_sum) + " (" + historyList.get(position).getClinchTotal().getCurrency() + ")");
        holder.sellText.setText(historyList.get(position).getClinchTotal().getValue());
        // The pattern gives year/month/day and a 24-hour time with seconds.
        holder.timeText.setText(DateUtils.formatTimeWithPattern(historyList.get(position).getDate(), "yyyy/MM/dd HH:mm:ss"));
        // Without a listener at bind time, no handler is attached, and a recycled holder keeps any
        // handler from an earlier bind.
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> {
                onItemClicked(holder, v);
            });
        }
    }

    private void onItemClicked(HistoricalListViewHolder holder, View v) {
        int position = holder.getLayoutPosition();
        listener.onItemClick(v, position);
    }

    @Override
    public int getItemCount() {
        return historyList == null ? 0 : historyList.size();
    }

    static class HistoricalListViewHolder extends RecyclerView.ViewHolder {
        TextView typeText, offerTypeText, offerNumText, numText, sumText,
                pairText, buyText, sellText, feeText, timeText;

        public HistoricalListViewHolder(View itemView) {
            super(itemView);
            typeText = itemView.findViewById(R.id.historical_list_type);
            offerTypeText = itemView.findViewById(R.id.historical_offer_type);
            offerNumText = itemView.findViewById(R.id.historical_offer_num);
            numText = itemView.findViewById(R.id.tv_num_part);
            sumText = itemView.findViewById(R.id.tv_sum_main);
            pairText = itemView.findViewById(R.id.historical_pair);
            buyText = itemView.findViewById(R.id.historical_buy);
            sellText = itemView.findViewById(R.id.historical_sell);
            feeText = itemView.findViewById(R.id.historical_fee);
            timeText = itemView.findViewById(R.id.historical_time);
        }
    }

    public void setListener(HistoricalListClickListener listener) {
        this.listener = listener;
    }

    public interface HistoricalListClickListener {
        void onItemClick(View v, int pos);
    }
}
