package com.io.sdchain.ui.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.PaymentBean;
import com.io.sdchain.utils.DateUtils;

import java.util.List;

/**
 * Binds the list owned by PaymentRecordActivity. The reference is kept, not copied, so the
 * caller's changes appear once it notifies the adapter.
 */
public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<PaymentBean> items;
    ItemClickListener itemClickListener;

    public PaymentAdapter(Context context, List<PaymentBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public PaymentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new PaymentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PaymentViewHolder) holder, position);
    }

    /**
     * Rows whose direction is neither "outgoing" nor "incoming" show an empty type, status and
     * amount beside their time, so a recycled holder keeps nothing of the payment it showed before.
     */
    public void bindItem(PaymentViewHolder holder, int position) {
        if ("outgoing".equals(items.get(position).getDirection())) {  // checks if the direction of the transaction is set to "outgoing"
            // Only "tesSUCCESS" shows success. A null or any other result shows failed.
            if("tesSUCCESS".equals(items.get(position).getResult())){
                holder.statusView.setText(context.getString(R.string.payment_success));
            }else{
                holder.statusView.setText(context.getString(R.string.payment_failed));
            }
            holder.typeView.setText(context.getString(R.string.payment_turn_out_item));
            // getAmount() must be non-null for incoming and outgoing rows.
            holder.valueView.setTextColor(context.getResources().getColor(R.color.color_E75854));
            holder.valueView.setText("-" + items.get(position).getAmount().getValue());  // defines the (negative) value of the transaction
        } else if ("incoming".equals(items.get(position).getDirection())) {  // checks if the direction of the payment is set to "incoming"
            if("tesSUCCESS".equals(items.get(position).getResult())){
                holder.statusView.setText(context.getString(R.string.payment_success));
            }else{
                holder.statusView.setText(context.getString(R.string.payment_failed));
            }
            holder.typeView.setText(context.getString(R.string.payment_turn_in));
            holder.valueView.setTextColor(context.getResources().getColor(R.color.color_60A847));  // binds the transaction to a color (green: incoming, red: outgoing)
            holder.valueView.setText("+" + items.get(position).getAmount().getValue());  // defines the (positive) value of the transaction
        } else {
            holder.statusView.setText("");
            holder.typeView.setText("");
            holder.valueView.setText("");
        }
        holder.timeView.setText(DateUtils.formatTime(items.get(position).getDate()));  // converts the transaction time into a displayable format
        // The lambda captures the position at bind time. PaymentRecordActivity checks it against
        // the list size before using it.
        holder.itemView.setOnClickListener(v -> onItemClick(position,v));
    }

    private void onItemClick(int position,View view) {  // forwards the click to the listener
        if (itemClickListener != null) {
            itemClickListener.itemClick(view, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class PaymentViewHolder extends RecyclerView.ViewHolder {

        TextView typeView;  // the transaction direction
        TextView valueView;  // the transaction amount
        TextView timeView;  // the transaction time
        TextView statusView;  // the transaction status

        public PaymentViewHolder(View itemView) {
            super(itemView);
            typeView = itemView.findViewById(R.id.tv_type);
            valueView = itemView.findViewById(R.id.tv_value);
            timeView = itemView.findViewById(R.id.tv_time);
            statusView = itemView.findViewById(R.id.tv_status);
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    interface ItemClickListener {
        void itemClick(View view, int position);
    }

}
