/*
 * Lists the user's wallets in a RecyclerView and, while there are fewer than six, adds one extra
 * last row that opens a dialog for creating or importing a wallet. getItemCount and
 * getItemViewType together make that add row the position just past the last wallet.
 * onCreateViewHolder inflates item_wallet or item_add_wallet by view type, and onBindViewHolder
 * dispatches on the holder's class. Wallet rows show a background chosen by the default flag, the
 * account, and a name label built from name and status. A tap on a wallet row goes to the
 * ItemClickListener, and the add row starts CreateWalletActivity or ImportWalletActivity.
 */
package com.io.sdchain.ui.wallet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.widget.ChoiceDialog;

import java.util.List;

public class WalletListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's list instance is kept as given, so the owner must change it in place and then
     * notify the adapter.
     */
    private List<WalletBean> wallets;
    private DefaultListener defaultListener;
    ItemClickListener itemClickListener;
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int typeAdd = 1;
    private final int typeWallet = 2;

    public WalletListAdapter(Context context, List<WalletBean> wallets) {
        this.context = context;
        this.wallets = wallets;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Any view type other than typeWallet gets the add-wallet layout.
        if (i == typeWallet) {
            return new WalletViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_wallet, viewGroup, false));
        }
        return new AddWalletViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_add_wallet, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Dispatch uses the holder class, not the view type. For the add row, i equals
        // wallets.size(), which bindAddHolder ignores, so wallets.get is never called with that
        // index.
        if (viewHolder instanceof WalletViewHolder) {
            bindWalletHolder((WalletViewHolder) viewHolder, i);
        } else {
            bindAddHolder((AddWalletViewHolder) viewHolder, i);
        }
    }

    public void bindAddHolder(@NonNull AddWalletViewHolder holder, int position) {
        // The add row's only behaviour is opening the choice dialog on click.
        holder.addLayout.setOnClickListener(view -> showAddDialog(view));
    }

    /**
     * Static because it needs only the clicked view's context. The first dialog button opens
     * wallet creation and the second opens import, and each handler dismisses the dialog after
     * starting its activity.
     */
    private static void showAddDialog(View view) {
        new ChoiceDialog.Builder(view.getContext())
                .setFirstClickListener((data, dialog, which) -> openCreateWallet(view, data, dialog, which))
                .setSecondClickListener((data, dialog, which) -> openImportWallet(view, data, dialog, which))
                .setCancelable(false).create().show();
    }

    /**
     * data and which are passed by the dialog callback and not used here.
     */
    private static void openImportWallet(View view, Object data, Dialog dialog, int which) {
        view.getContext().startActivity(new Intent(view.getContext(), ImportWalletActivity.class));
        dialog.dismiss();
    }

    private static void openCreateWallet(View view, Object data, Dialog dialog, int which) {
        view.getContext().startActivity(new Intent(view.getContext(), CreateWalletActivity.class));
        dialog.dismiss();
    }

    public void bindWalletHolder(@NonNull WalletViewHolder holder, int position) {
        WalletBean bean = wallets.get(position);
        // The background is set in both branches so a recycled holder does not keep the previous
        // bean's style; a null flag gets the plain background.
        if ("1".equals(bean.getIsdefault())) {
            holder.itemBackground.setBackgroundResource(R.drawable.selector_item_bg_blue);
        } else {
            holder.itemBackground.setBackgroundResource(R.drawable.selector_item_bg);
        }
        holder.addressText.setText(bean.getAccount());
        // With name "Main" and status "1" the label is "Main". With any other status, the
        // wall_login_wyz string is appended. With an empty or null name, the wallet_new_wallet
        // string is used, and the same suffix rule applies.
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
        // Position and bean are captured at bind time and reported to the item click listener, if
        // one is set.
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
     * Does nothing when no DefaultListener is set.
     */
    private void notifyDefaultChanged(WalletBean bean) {
        if (defaultListener != null) {
            defaultListener.setDefault(bean);
        }
    }

    // While fewer than six wallets exist, one extra row holds the add-wallet item.
    @Override
    public int getItemCount() {
        return wallets.size() < 6 ? wallets.size() + 1 : wallets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 wallets the count is 4 and position 3 is the add row. With 6 wallets the
        // count is 6, the position test never matches, and every row is a wallet.
        return wallets.size() < 6 && position == wallets.size() ? typeAdd : typeWallet;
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

    /**
     * Holds only the clickable container that bindAddHolder wires to the dialog.
     */
    class AddWalletViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout addLayout;

        public AddWalletViewHolder(@NonNull View itemView) {
            super(itemView);
            addLayout = itemView.findViewById(R.id.rl_add_wallet);
        }
    }

    public interface DefaultListener {
        void setDefault(WalletBean bean);
    }

    /**
     * Package-private callback; it is null until this setter is called, and clicks are ignored
     * while it is null.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    interface ItemClickListener {
        void itemClick(int postion, WalletBean bean);
    }
}
