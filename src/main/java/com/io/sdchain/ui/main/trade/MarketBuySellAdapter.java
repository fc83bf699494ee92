/*
 * Shows recent market trades, at most ten rows, each with time, price and amount, in green for
 * buys and red for sells. bindTrade casts each element to DealBean. It formats the price with the
 * market's base decimals and the amount with the market's own decimals, both taken from the
 * MarketListBean given to the constructor. setTrades swaps in a new list and redraws every row.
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
import com.io.sdchain.net.model.DealBean;
import com.io.sdchain.net.model.MarketListBean;
import com.io.sdchain.utils.DecimalUtils;

import java.util.List;

public class MarketBuySellAdapter extends RecyclerView.Adapter<MarketBuySellAdapter.BuySellViewHolder> {

    private Context context;
    /**
     * This is a wildcard list, but every non-null element must be a DealBean because bindTrade
     * casts without checking.
     */
    private List<?> trades;
    /**
     * The decimal counts come from this bean as strings. Integer.valueOf needs them to parse as
     * integers, or binding throws NumberFormatException.
     */
    private MarketListBean market;

    @Override
    public void onBindViewHolder(BuySellViewHolder holder, int position) {
        bindTrade(holder, position);
    }

    @Override
    public BuySellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MarketBuySellAdapter(Context context, List<?> trades, MarketListBean market) {
        this.context = context;
        this.trades = trades;
        this.market = market;
    }

    public void setTrades(List<?> trades) {
        this.trades = trades;
        // The whole list changes at once, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public BuySellViewHolder createHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_trade_buysell, parent, false);
        return new BuySellViewHolder(inflate);
    }

    public void bindTrade(BuySellViewHolder holder, int position) {
        DealBean bean = (DealBean) trades.get(position);
        // A null element leaves the row's views as they were.
        if (bean != null) {
            holder.timeText.setText(bean.getFormatTime());
            // A buy shows the taker pays value as its amount and a sell shows the taker gets
            // value. A type that is neither leaves the recycled row's text and colours untouched.
            if ("buy".equals(bean.getType())) {
                holder.priceText.setText(DecimalUtils.formatScale(bean.getPrice(), Integer.valueOf(market.getBaseDecimals())));
                holder.amountText.setText(DecimalUtils.formatScale(bean.getTakerPaysValue(), Integer.valueOf(market.getDecimals())));
                holder.priceText.setTextColor(Color.parseColor("#54BC7C"));
                holder.amountText.setTextColor(Color.parseColor("#54BC7C"));
            } else if ("sell".equals(bean.getType())) {
                holder.priceText.setText(DecimalUtils.formatScale(bean.getPrice(), Integer.valueOf(market.getBaseDecimals())));
                holder.amountText.setText(DecimalUtils.formatScale(bean.getTakerGetsValue(), Integer.valueOf(market.getDecimals())));
                holder.priceText.setTextColor(Color.parseColor("#F04237"));
                holder.amountText.setTextColor(Color.parseColor("#F04237"));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count is capped at ten, so only the first ten trades are shown. For example, 25
        // trades give 10 rows, 4 trades give 4 rows, and null or empty gives 0.
        if (trades == null || trades.size() == 0) {
            return 0;
        } else if (trades.size() >= 10) {
            return 10;
        } else {
            return trades.size();
        }
    }

    class BuySellViewHolder extends RecyclerView.ViewHolder {
        private TextView timeText, priceText, amountText;

        public BuySellViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.txt_times);
            priceText = itemView.findViewById(R.id.txt_prices);
            amountText = itemView.findViewById(R.id.txt_nums);
        }
    }
}
