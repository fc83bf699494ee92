/*
 * Renders each BalanceBean as a row with a logo, a currency code and an amount, reading from the
 * list that the owning fragment passes in and mutates. Amounts are formatted through DecimalUtils,
 * except for the main currency without a picture URL, which shows a bundled icon and its value
 * minus the reserve base given to setReserveBase. Row taps are forwarded to an optional
 * ItemClickListener along with the bound position.
 */
package com.io.sdchain.ui.main.asset;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.utils.DecimalUtils;

import java.util.List;

public class BalanceAdapter extends RecyclerView.Adapter<BalanceAdapter.BalanceViewHolder> {

    Context context;
    /**
     * Not copied: the fragment clears and refills this same list, so getItemCount and the bindings
     * follow its contents after a notify.
     */
    List<BalanceBean> balances;
    private RequestManager glideManager;
    ItemClickListener itemClickListener;
    /**
     * Stays 0 until set, so before the first balance response the main currency shows its full
     * value.
     */
    private float reserveBase = 0.0f;

    public BalanceAdapter(Context context, List<BalanceBean> balances, RequestManager glideManager) {
        this.context = context;
        this.balances = balances;
        this.glideManager = glideManager;
    }

    @Override
    public BalanceAdapter.BalanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BalanceAdapter.BalanceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_balance, parent, false));
    }

    @Override
    public void onBindViewHolder(BalanceAdapter.BalanceViewHolder holder, int position) {
        // An empty currency or value shows no text, not what the recycled holder showed before.
        if (!TextUtils.isEmpty(balances.get(position).getCurrency())) {
            holder.currencyView.setText(balances.get(position).getCurrency());
        } else {
            holder.currencyView.setText("");
        }
        if (!TextUtils.isEmpty(balances.get(position).getValue())) {
            holder.valueView.setText(DecimalUtils.format6Trimmed(balances.get(position).getValue()));
            Log.e("BigDecimalUtiltvValue", holder.valueView.getText().toString());
        } else {
            holder.valueView.setText("");
        }
        // The main currency is matched against the main_currency string, and only when no picture
        // URL is given. Its text is overwritten with value minus reserve base, replacing the
        // formatted amount set above.
        if (TextUtils.isEmpty(balances.get(position).getPic()) && context.getString(R.string.main_currency).equals(balances.get(position).getCurrency())) {
            ImageLoader.loadResource(glideManager, R.drawable.ic_03, holder.logoView);
            // For example, value "100" with reserve base 20 passes "100" and "20.0" to
            // DecimalUtils.subtract.
            holder.valueView.setText(DecimalUtils.subtract(balances.get(position).getValue(), String.valueOf(reserveBase)));
        } else {
            ImageLoader.loadUrl(glideManager, balances.get(position).getPic(), holder.logoView);
        }
        // The lambda captures the position at bind time and dispatchItemClick forwards it; nothing
        // happens if no listener was set.
        holder.itemView.setOnClickListener((v) -> dispatchItemClick(position, v));
    }

    private void dispatchItemClick(int position, View view) {
        if (this.itemClickListener != null) {
            this.itemClickListener.itemClick(view, position);
        }
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    public void setReserveBase(String reserveBase) {
        // Unparsable input such as "abc", or null, falls back to 0, so no reserve is deducted.
        try {
            this.reserveBase = Float.valueOf(reserveBase);
        } catch (Exception e) {
            this.reserveBase = 0.0f;
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

     interface ItemClickListener {
        void itemClick(View view, int position);
    }

    class BalanceViewHolder extends RecyclerView.ViewHolder {
        ImageView logoView;
        TextView currencyView;
        TextView valueView;

        public BalanceViewHolder(View view) {
            super(view);
            logoView = view.findViewById(R.id.img_logo);
            currencyView = view.findViewById(R.id.tv_currency);
            valueView = view.findViewById(R.id.tv_value);
        }
    }
}
