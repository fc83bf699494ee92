/*
 * Binds a list of WalletBean entries to RecyclerView rows inflated from item_wallet. Each row
 * shows the account as the address and a display name built from the name and status fields. The
 * adapter keeps the caller's list by reference, so getItemCount and each bind read it live, and
 * changes show only after the caller notifies the adapter. Row taps go to an optional
 * ItemClickListener with the row position and its wallet. Listeners are set through the setters
 * and may stay null, in which case taps do nothing.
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

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.WalletBean;

import java.util.List;

/**
 * 钱包列表
 */
public class WalletAdapter extends RecyclerView.Adapter {

    /**
     * Used only to resolve string resources while binding.
     */
    private Context context;
    /**
     * Shared with the caller, not copied; positions index straight into it.
     */
    private List<WalletBean> wallets;
    private DefaultListener defaultListener;
    /**
     * Package-private, so classes in this package can also set it directly; null means taps are
     * ignored.
     */
    ItemClickListener itemClickListener;


    public WalletAdapter(Context context, List<WalletBean> wallets) {
        this.context = context;
        this.wallets = wallets;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is ignored and every row is a WalletViewHolder.
        return createWalletHolder(parent, viewType);
    }

    public WalletViewHolder createWalletHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params from item_wallet apply.
        return new WalletViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet, parent, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates WalletViewHolder.
        bindWalletHolder((WalletViewHolder)holder, position);
    }


    public void bindWalletHolder(WalletViewHolder holder,  int position) {
        WalletBean walletInfo = wallets.get(position);
        // The default wallet is flagged by the string "1"; any other value, null included, gets
        // the plain background. Both branches set a background because holders are recycled and
        // would otherwise keep an earlier row's background.
        if ("1".equals(walletInfo.getIsdefault())){
            holder.itemLayout.setBackgroundResource(R.drawable.selector_item_bg_blue);
        }else {
            holder.itemLayout.setBackgroundResource(R.drawable.selector_item_bg);
        }
        holder.addressView.setText(walletInfo.getAccount());
        // The name is used if set, otherwise the new-wallet string. When status is not "1", the
        // wall_login_wyz string is appended; for example name "A" with status "0" shows "A"
        // followed by that suffix.
        if (!TextUtils.isEmpty(walletInfo.getName())){
            if ("1".equals(walletInfo.getStatus())){
                holder.nameView.setText(walletInfo.getName());
            }else {
                holder.nameView.setText(walletInfo.getName()+context.getString(R.string.wall_login_wyz));
            }
        }else {
            if ("1".equals(walletInfo.getStatus())){
                holder.nameView.setText(context.getString(R.string.wallet_new_wallet));
            }else {
                holder.nameView.setText(context.getString(R.string.wallet_new_wallet)+context.getString(R.string.wall_login_wyz));
            }

        }
        //是否选中
        holder.contentLayout.setOnClickListener(view -> onDefaultClick(walletInfo, view));
        // Taps on the content area report the bound position and wallet to itemClickListener.
        holder.contentLayout.setOnClickListener(view -> onItemClick(position,walletInfo,view));
    }

    private void onDefaultClick(WalletBean wallet, View view) {
        dispatchDefault(wallet);
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void onItemClick(int position,WalletBean wallet, View view){
        if (itemClickListener != null){
            itemClickListener.itemClick(position,wallet);
        }
    }

    /**
     * Only hands the wallet to defaultListener if one is set; the adapter itself never changes the
     * default flag.
     */
    private void dispatchDefault(WalletBean wallet) {
        if (defaultListener != null) {
            defaultListener.setDefault(wallet);
        }
    }

    @Override
    public int getItemCount() {
        return wallets.size();
    }

    public void setDefaultListener(DefaultListener defaultListener) {
        this.defaultListener = defaultListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not repeat findViewById.
     */
    class WalletViewHolder extends RecyclerView.ViewHolder {

        private ImageView defaultImage;
        private TextView nameView;
        private TextView addressView;
        private LinearLayout contentLayout;
        private LinearLayout itemLayout;

        public WalletViewHolder(View view) {
            super(view);
            contentLayout = view.findViewById(R.id.ll_content);
            defaultImage = view.findViewById(R.id.img_default);
            nameView = view.findViewById(R.id.tv_wallet_name);
            addressView = view.findViewById(R.id.txt_wallet_addres);
            itemLayout = view.findViewById(R.id.ll_content);
        }
    }

    /**
     * Receives the adapter position and the WalletBean of a tapped row.
     */
    interface ItemClickListener{
        void itemClick(int pos ,WalletBean wallet);
    }


    /**
     * Receives the wallet passed through dispatchDefault as the one to make default.
     */
    public interface DefaultListener {
        void setDefault(WalletBean walletBean);
    }

}
