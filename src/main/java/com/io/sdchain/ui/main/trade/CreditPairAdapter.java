/*
 * Shows a list of credit currencies as tappable rows in a RecyclerView, and the first row stands
 * for an "all" entry. createHolder inflates each row from the shared pair layout, and bindPair
 * fills it by casting the untyped list element to CreditBean. Taps go through onItemClicked to an
 * optional listener registered with setListener. That listener receives the holder, the bean and
 * the position fixed at bind time.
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
import com.io.sdchain.net.model.CreditBean;

import java.util.List;

public class CreditPairAdapter extends RecyclerView.Adapter<CreditPairAdapter.CreditPairViewHolder> {
    private Context context;
    /**
     * This list is typed as a wildcard, but every element must be a CreditBean because bindPair
     * casts without checking.
     */
    private List<?> pairs;
    private CreditPairClickListener listener;

    @Override
    public void onBindViewHolder(CreditPairViewHolder holder, int position) {
        bindPair(holder, position);
    }

    @Override
    public CreditPairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CreditPairAdapter(Context context, List<?> pairs) {
        this.context = context;
        this.pairs = pairs;
    }

    public CreditPairViewHolder createHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_trade_pair, parent, false);
        return new CreditPairViewHolder(inflate);
    }

    public void bindPair(CreditPairViewHolder holder, int position) {
        CreditBean bean = (CreditBean) pairs.get(position);
        // Row 0 shows a fixed string resource instead of the bean's currency and hides the value
        // text. Its bean is still read and is still passed to the listener on a tap.
        if (position == 0) {
            holder.nameText.setText(R.string.order_trade_allsl);
            holder.valueText.setVisibility(View.GONE);
        } else {
            holder.nameText.setText(bean.getCurrency());
            // The value text is made visible again because this holder may have been used for row
            // 0 before.
            holder.valueText.setVisibility(View.VISIBLE);
        }

        // The lambda captures the position as of this bind, not the holder's current layout
        // position.
        holder.container.setOnClickListener(v -> onItemClicked(holder, bean, position, v));
    }

    private void onItemClicked(CreditPairViewHolder holder, CreditBean bean, int position, View v) {
        // The listener is checked when the tap happens, so setting it after rows are bound still
        // works.
        if (listener != null) {
            listener.itemClick(holder, bean, position);
        }
    }

    public void setListener(CreditPairClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return pairs == null ? 0 : pairs.size();
    }

    class CreditPairViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView nameText;
        private TextView valueText;

        public CreditPairViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.recycler_view_test_item_person_view);
            nameText = itemView.findViewById(R.id.txt_part);
            valueText = itemView.findViewById(R.id.txt_main);
        }
    }

    interface CreditPairClickListener {
        void itemClick(CreditPairViewHolder holder, CreditBean bean, int position);
    }
}
