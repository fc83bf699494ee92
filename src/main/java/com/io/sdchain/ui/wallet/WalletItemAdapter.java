/*
 * Shows a list of WalletBean entries in a RecyclerView, one item_wallet row per bean.
 * onCreateViewHolder and onBindViewHolder pass their work to the public createWalletHolder and
 * bindWalletHolder, so every row is a WalletViewHolder. Binding picks the row background from the
 * bean's default flag, shows the account, and builds the name label from the name and status
 * fields. A row click is forwarded with its position to the ItemClickListener. The adapter keeps
 * the list instance it was given, so the caller's later changes appear once a notify method is
 * called.
 */
package com.io.sdchain.ui.wallet;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.WalletBean;

import java.util.List;

public class WalletItemAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<WalletBean> wallets;
    /**
     * Set only through setDefaultListener and read only by notifyDefaultChanged; while null,
     * default-change requests are dropped.
     */
    private DefaultListener defaultListener;
    /**
     * Package-private and null until setItemClickListener is called; row clicks do nothing until
     * then.
     */
    ItemClickListener itemClickListener;

    public WalletItemAdapter(Context context, List<WalletBean> wallets) {
        this.context = context;
        this.wallets = wallets;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createWalletHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createWalletHolder is the only place holders are made, and it
        // always builds a WalletViewHolder.
        bindWalletHolder((WalletViewHolder) viewHolder, i);
    }

    public WalletViewHolder createWalletHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new WalletViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallet, parent, false));
    }

    public void bindWalletHolder(@NonNull WalletViewHolder holder, int position) {
        WalletBean bean = wallets.get(position);
        // Writing "1".equals(...) instead of the reverse means a null flag falls through to the
        // plain background. Both branches set a background because holders are recycled, and a row
        // would otherwise keep the previous bean's look.
        if ("1".equals(bean.getIsdefault())) {
            holder.itemBackground.setBackgroundResource(R.drawable.selector_item_bg_blue);
        } else {
            holder.itemBackground.setBackgroundResource(R.drawable.selector_item_bg);
        }
        holder.addressText.setText(bean.getAccount());
        // Four label cases. With name "Main" and status "1" the label is "Main". With name "Main"
        // and any other status, the wall_login_wyz string is appended. With an empty or null name,
        // the wallet_new_wallet string is used instead, and the same suffix rule applies.
        if (!TextUtils.isEmpty(bean.getName())) {
            if ("1".equals(bean.getStatus())) {
                holder.nameText.setText(bean.getName());
            } else {
                holder.nameText.setText(bean.getName() + context.getString(R.string.wall_login_wyz));
            }
        } else {
            if ("1".equals(bean.getStatus())) {
                holder.nameText.setText(context.getString(R.string.wallet_new_wallet));
            } else {
                holder.nameText.setText(context.getString(R.string.wallet_new_wallet)
                        + context.getString(R.string.wall_login_wyz));
            }
        }

        holder.contentLayout.setOnClickListener(view -> onDefaultClick(bean, view));
        // The lambda captures the position and bean from bind time, so the listener receives those
        // values, not the holder's current adapter position.
        holder.contentLayout.setOnClickListener(view -> onItemClick(position, bean, view));
    }

    private void onDefaultClick(WalletBean bean, View view) {
        notifyDefaultChanged(bean);
    }

    private void onItemClick(int position, WalletBean bean, View view) {
        if (itemClickListener != null) {
            itemClickListener.itemClick(position, bean);
        }
    }

    /**
     * Does nothing when no DefaultListener has been set.
     */
    private void notifyDefaultChanged(WalletBean bean) {
        if (defaultListener != null) {
            defaultListener.setDefault(bean);
        }
    }

    @Override
    public int getItemCount() {
        // Exactly one row per wallet; this adapter adds no header or footer rows.
        return wallets.size();
    }

    class WalletViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout contentLayout;
        private ImageView defaultIcon;
        private TextView nameText;
        private TextView addressText;
        private LinearLayout itemBackground;

        public WalletViewHolder(@NonNull View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.ll_content);
            defaultIcon = itemView.findViewById(R.id.img_default);
            nameText = itemView.findViewById(R.id.tv_wallet_name);
            addressText = itemView.findViewById(R.id.txt_wallet_addres);
            itemBackground = itemView.findViewById(R.id.ll_content);
        }
    }

    public interface DefaultListener {
        void setDefault(WalletBean bean);
    }

    public void setDefaultListener(DefaultListener defaultListener) {
        this.defaultListener = defaultListener;
    }

    /**
     * Package-private, so only classes in this package can implement it; postion is the bind-time
     * index into the wallet list.
     */
    interface ItemClickListener {
        void itemClick(int postion, WalletBean bean);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
