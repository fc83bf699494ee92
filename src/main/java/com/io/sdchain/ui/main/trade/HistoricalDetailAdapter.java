/*
 * Shows the fill results of one historical order as one sentence per row, using a format template
 * that setOrderType picks. bindResult reads the bid and ask amounts of each OrderResultsBean and
 * passes them to the sell or buy template. Taps pass the row's layout position at tap time to the
 * listener when one is held. Unlike the exchange history list, rows with zero amounts stay
 * visible.
 */
package com.io.sdchain.ui.main.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.Historical2Beans;

import java.util.List;

public class HistoricalDetailAdapter extends RecyclerView.Adapter<HistoricalDetailAdapter.HistoricalDetailViewHolder> {
    private Context context;
    private List<Historical2Beans.HisListBean.OrderResultsBean> results;
    private HistoricalDetailClickListener listener;
    /**
     * Only "sell" or "buy" selects a template; any other value, null included, leaves every row's
     * text empty. Setting it does not notify, so only rows bound afterwards use the new value.
     */
    private String orderType;

    @Override
    public void onBindViewHolder(HistoricalDetailViewHolder holder, int position) {
        bindResult(holder, position);
    }

    @Override
    public HistoricalDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public HistoricalDetailAdapter(Context context,
                                   List<Historical2Beans.HisListBean.OrderResultsBean> results) {
        this.results = results;
        this.context = context;
    }

    public HistoricalDetailViewHolder createHolder(ViewGroup parent, int viewType) {
        return new HistoricalDetailViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sample, parent, false));
    }

    public void bindResult(HistoricalDetailViewHolder holder, int position) {
        // Binding is skipped for a null or empty list, though getItemCount already reports zero
        // rows then.
        if (results != null && !results.isEmpty()) {
            String contentString = "";
            // Both getBidAmountX and getAskAmountX are read for every row, so each result needs
            // both amounts.
            String bidValue = results.get(position).getBidAmountX().getValue();
            String bidCurrency = results.get(position).getBidAmountX().getCurrency();
            String askValue = results.get(position).getAskAmountX().getValue();
            String askCurrency = results.get(position).getAskAmountX().getCurrency();
            // The sell template gets the ask side first and then the bid side. The buy template
            // gets the bid side first.
            if ("sell".equals(orderType)) {
                contentString = String.format(context.getString(R.string.historicaldetail_t2), askValue, askCurrency, bidValue, bidCurrency);
            } else if ("buy".equals(orderType)) {
                contentString = String.format(context.getString(R.string.historicaldetail_t1), bidValue, bidCurrency, askValue, askCurrency);
            }
            // The empty default clears old text on a recycled holder when the order type matches
            // neither template.
            holder.contentText.setText(contentString);
            // The handler is set on every bind, replacing any earlier one on the recycled holder.
            holder.itemLayout.setOnClickListener(v -> {
                onItemClicked(holder, v);
            });
        }
    }

    private void onItemClicked(HistoricalDetailViewHolder holder, View v) {
        int position = holder.getLayoutPosition();
        // The listener is checked at tap time, so setting it after binding still takes effect.
        if (listener != null) {
            listener.onClick(v, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return results == null ? 0 : results.size();
    }

    public static class HistoricalDetailViewHolder extends RecyclerView.ViewHolder {
        private TextView contentText;
        private RelativeLayout itemLayout;

        public HistoricalDetailViewHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.content);
            itemLayout = itemView.findViewById(R.id.layout_item);
        }
    }

    public interface HistoricalDetailClickListener {
        void onClick(View v, int pos);
    }
}
