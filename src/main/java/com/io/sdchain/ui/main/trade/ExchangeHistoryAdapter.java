/*
 * Renders exchange history entries as one sentence per row, built from a format template chosen by
 * the order type given to setOrderType. bindExchange reads the taker gets and pays amounts of each
 * HisExchangeBean. Rows where either value is "0" are collapsed so they take no space, but
 * getItemCount still counts them. Visible rows are clickable and pass the tap's layout position to
 * the listener when one is held.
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
import com.io.sdchain.net.model.HisExchangeBean;

import java.util.List;

public class ExchangeHistoryAdapter extends RecyclerView.Adapter<ExchangeHistoryAdapter.ExchangeHistoryViewHolder> {
    private Context context;
    private List<HisExchangeBean> exchanges;
    private ExchangeHistoryClickListener listener;
    /**
     * Only "sell" or "buy" gives a row text; any other value, null included, leaves the sentence
     * empty. Setting it does not notify the adapter, so only rows bound afterwards pick up a new
     * value.
     */
    private String orderType;

    @Override
    public void onBindViewHolder(ExchangeHistoryViewHolder holder, int position) {
        bindExchange(holder, position);
    }

    @Override
    public ExchangeHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public ExchangeHistoryAdapter(Context context,
                                  List<HisExchangeBean> exchanges) {
        this.exchanges = exchanges;
        this.context = context;
    }

    public ExchangeHistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ExchangeHistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sample,
                parent, false));
    }

    public void bindExchange(ExchangeHistoryViewHolder holder, int position) {
        // The guard skips binding for a null or empty list, in which case getItemCount already
        // reports zero rows.
        if (exchanges != null && !exchanges.isEmpty()) {
            String contentString = "";
            String takerGetsValue = exchanges.get(position).getTakerGetsValue();
            String takerGetsCurrency = exchanges.get(position).getTakerGetsCurrency();
            String takerPaysValue = exchanges.get(position).getTakerPaysValue();
            String takerPaysCurrency = exchanges.get(position).getTakerPaysCurrency();
            // Only the exact string "0" collapses a row, so a value such as "0.00" is still shown.
            // Hiding alone would leave the row's space, which is why the layout params are also
            // set to 0 by 0.
            if (takerPaysValue.equals("0") || takerGetsValue.equals("0")) {
                holder.itemLayout.setVisibility(View.GONE);
                holder.itemLayout.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            } else {
                holder.itemLayout.setVisibility(View.VISIBLE);
                // Visible rows restore full width and wrapped height, because a recycled holder
                // may have been collapsed by an earlier zero row.
                holder.itemLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                if ("sell".equals(orderType)) {
                    // The sell template takes the pays value and currency first and then the gets
                    // side; the buy template takes the gets side first.
                    contentString = String.format(context.getString(R.string.historicaldetail_t2), takerPaysValue, takerPaysCurrency, takerGetsValue, takerGetsCurrency);
                } else if ("buy".equals(orderType)) {
                    contentString = String.format(context.getString(R.string.historicaldetail_t1), takerGetsValue, takerGetsCurrency, takerPaysValue, takerPaysCurrency);
                }
                // An empty string is set when the order type matches neither template, which
                // clears text left over from a recycled row.
                holder.contentText.setText(contentString);
                // Only visible rows get a handler here, and each bind replaces the previous one.
                holder.itemLayout.setOnClickListener(v -> {
                    onItemClicked(holder, v);
                });
            }
        }
    }

    private void onItemClicked(ExchangeHistoryViewHolder holder, View v) {
        // The position is read at tap time rather than captured at bind time.
        int position = holder.getLayoutPosition();
        if (listener != null) {
            listener.onClick(v, position);
        }
    }

    @Override
    public int getItemCount() {
        return exchanges == null ? 0 : exchanges.size();
    }

    public static class ExchangeHistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView contentText;
        private RelativeLayout itemLayout;

        public ExchangeHistoryViewHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.content);
            itemLayout = itemView.findViewById(R.id.layout_item);
        }
    }

    public interface ExchangeHistoryClickListener {
        void onClick(View v, int pos);
    }
}
