/*
 * Lists open orders, one row per OrderBean, each with a cancel button and with labels and amounts
 * oriented by the order's side. bindOrder picks a sell or buy arrangement from the order type,
 * fills currency-tagged labels from format-string resources, and passes prices and sums through
 * DecimalUtils. The cancel button is disabled for status 1 and enabled for every other status. Its
 * taps reach the listener set with setOnOrderClickListener, which gets the row's layout position
 * at tap time. The listener must be set before rows are bound, because bindOrder only attaches the
 * click handler when one is present.
 */
package com.io.sdchain.ui.main.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.OrderBean;
import com.io.sdchain.utils.DecimalUtils;

import java.util.List;

public class CurrentOrderAdapter extends RecyclerView.Adapter<CurrentOrderAdapter.CurrentOrderViewHolder> {
    private Context context;
    private List<OrderBean> orders;
    private OrderClickListener listener;

    @Override
    public void onBindViewHolder(CurrentOrderViewHolder holder, int position) {
        bindOrder(holder, position);
    }

    @Override
    public CurrentOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CurrentOrderAdapter(Context context, List<OrderBean> orders) {
        this.context = context;
        this.orders = orders;
    }

    public CurrentOrderViewHolder createHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_trade_curr_order, parent, false);
        return new CurrentOrderViewHolder(inflate);
    }

    public void bindOrder(CurrentOrderViewHolder holder, int position) {
        if (orders != null) {
            String getsValue = orders.get(position).getGetsValue();
            String paysValue = orders.get(position).getPaysValue();
            String getsCurrency = orders.get(position).getGetsCurrency();
            String paysCurrency = orders.get(position).getPaysCurrency();
            // The proportion is turned into a string by concatenation so it can go through the
            // same DecimalUtils call as the string amounts.
            String quotePrice = orders.get(position).getProportion() + "";
            String currentText;
            // Only the exact type "sell" takes this branch. Any other value, null included, is
            // shown as a buy.
            if ("sell".equals(orders.get(position).getType())) {
                holder.typeText.setText(context.getString(R.string.trader_curr_m2));
                holder.typeText.setBackgroundResource(R.color.trade_red);
                // For a sell, the pair reads gets/pays, price and sum are labelled in the pays
                // currency, and amount is labelled in the gets currency. With gets "A" and pays
                // "B", the pair is "A/B", price and sum are in B, the sum value is the pays value
                // and the token amount is the gets value.
                holder.pairText.setText(getsCurrency + "/" + paysCurrency);
                currentText = context.getString(R.string.trader_curr_prices);
                holder.priceText.setText(String.format(currentText, paysCurrency));
                currentText = context.getString(R.string.trader_curr_amont);
                holder.numText.setText(String.format(currentText, getsCurrency));
                currentText = context.getString(R.string.trader_curr_sun);
                holder.sumText.setText(String.format(currentText, paysCurrency));
                holder.priceValueText.setText(DecimalUtils.format4(quotePrice));
                holder.sumValueText.setText(DecimalUtils.format4(paysValue));
                holder.tokenText.setText(DecimalUtils.stripZeros(getsValue));
            } else {
                holder.typeText.setText(context.getString(R.string.trader_curr_m1));
                holder.typeText.setBackgroundResource(R.color.trade_green);
                currentText = context.getString(R.string.trader_curr_prices);
                holder.priceText.setText(String.format(currentText, getsCurrency));
                currentText = context.getString(R.string.trader_curr_amont);
                holder.numText.setText(String.format(currentText, paysCurrency));
                currentText = context.getString(R.string.trader_curr_sun);
                holder.sumText.setText(String.format(currentText, getsCurrency));
                holder.pairText.setText(paysCurrency + "/" + getsCurrency);
                holder.priceValueText.setText(DecimalUtils.format4(quotePrice));
                holder.sumValueText.setText(DecimalUtils.format4(getsValue));
                holder.tokenText.setText(DecimalUtils.stripZeros(paysValue));
            }
            // Each branch sets enabled state, caption and colour, because a recycled holder may
            // still carry the other state from a previous row.
            if (1 == orders.get(position).getStatus()) {
                holder.cancelButton.setEnabled(false);
                holder.cancelButton.setText(R.string.trader_curr_a6);
                holder.cancelButton.setTextColor(context.getResources().getColor(R.color.grey2));
            } else {
                holder.cancelButton.setEnabled(true);
                holder.cancelButton.setText(R.string.trader_curr_a5);
                // The colour is applied as a state list, so the text colour can follow the
                // button's state.
                holder.cancelButton.setTextColor(androidx.core.content.ContextCompat.getColorStateList(context, R.color.select_txt_theme));
            }
        }
        // With no listener at bind time, no handler is attached here, and a recycled holder keeps
        // any handler from an earlier bind.
        if (listener != null) {
            holder.cancelButton.setOnClickListener(v -> onItemClicked(holder, v));
        }
    }


    private void onItemClicked(CurrentOrderViewHolder holder, View v) {
        // The layout position is read at tap time, so it reflects where the row sits now rather
        // than where it was when bound.
        int position = holder.getLayoutPosition();
        listener.onClick(v, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return orders == null ? 0 : orders.size();
    }

    class CurrentOrderViewHolder extends RecyclerView.ViewHolder {
        private TextView cancelButton, typeText, pairText,
                priceText, numText, sumText, priceValueText, sumValueText, tokenText;

        public CurrentOrderViewHolder(View itemView) {
            super(itemView);
            cancelButton = itemView.findViewById(R.id.currency_buy_cancel);
            typeText = itemView.findViewById(R.id.currency_offer_type);
            pairText = itemView.findViewById(R.id.currency_buy_pair);
            priceText = itemView.findViewById(R.id.tv_price_part);
            numText = itemView.findViewById(R.id.tv_num_part);
            sumText = itemView.findViewById(R.id.tv_sum_main);
            priceValueText = itemView.findViewById(R.id.currency_buy_price);
            sumValueText = itemView.findViewById(R.id.currency_buy_sum);
            tokenText = itemView.findViewById(R.id.currency_buy_token);
        }
    }

    public void setOnOrderClickListener(OrderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped cancel view and the row's layout position.
     */
    public interface OrderClickListener {
        void onClick(View v, int pos);
    }
}
