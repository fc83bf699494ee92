/*
 * Lists market pairs as tappable rows showing the currency followed by "/" and the base currency.
 * bindPair casts each element to MarketListBean, fills both texts and sets the click handler. On a
 * tap, the handler passes the holder, the bean and the bind-time position to the listener from
 * setListener, if one is set at that moment.
 */
package com.io.sdchain.ui.main.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.MarketListBean;

import java.util.List;

public class MarketPairAdapter extends RecyclerView.Adapter<MarketPairAdapter.MarketPairViewHolder> {
    private Context context;
    /**
     * This is a wildcard list, but every element must be a MarketListBean because bindPair casts
     * without checking.
     */
    private List<?> pairs;
    private MarketPairClickListener listener;

    @Override
    public void onBindViewHolder(MarketPairViewHolder holder, int position) {
        bindPair(holder, position);
    }

    @Override
    public MarketPairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MarketPairAdapter(Context context, List<?> pairs) {
        this.context = context;
        this.pairs = pairs;
    }

    public MarketPairViewHolder createHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_trade_pair, parent, false);
        return new MarketPairViewHolder(inflate);
    }

    public void bindPair(MarketPairViewHolder holder, int position) {
        MarketListBean bean = (MarketListBean) pairs.get(position);
        holder.currencyText.setText(bean.getCurrency());
        // The base text carries its own slash, so currency "A" with base "B" reads "A" beside
        // "/B".
        holder.baseText.setText("/" + bean.getBaseCurrency());
        // The handler is replaced on every bind and captures the position as of that bind.
        holder.container.setOnClickListener(v -> onItemClicked(holder, bean, position, v));
    }

    private void onItemClicked(MarketPairViewHolder holder, MarketListBean bean, int position, View v) {
        // The listener is checked at tap time, so setting it after rows are bound still takes
        // effect.
        if (listener != null) {
            listener.itemClick(holder, bean, position);
        }
    }

    public void setListener(MarketPairClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return pairs == null ? 0 : pairs.size();
    }

    class MarketPairViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView currencyText, baseText;

        public MarketPairViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.recycler_view_test_item_person_view);
            currencyText = itemView.findViewById(R.id.txt_part);
            baseText = itemView.findViewById(R.id.txt_main);
        }
    }

    interface MarketPairClickListener {
        void itemClick(MarketPairViewHolder holder, MarketListBean bean, int position);
    }
}
