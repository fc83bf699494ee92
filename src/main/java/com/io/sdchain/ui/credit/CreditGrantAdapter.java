/*
 * Displays credit-grant entries in a RecyclerView, one row per CreditGrantBean, showing a logo,
 * currency, formatted limit, shortened counterparty and a grant or cancel button.
 * onCreateViewHolder and onBindViewHolder hand off to inflateViewHolder and bindGrantItem, which
 * read the bean at the row position on every bind. Taps on the row and taps on its button both
 * reach one ItemClickListener with the tapped view and the layout position, so the listener tells
 * them apart by the view. The name column width is measured once and then shared by every row
 * through itemNameWidth.
 */
package com.io.sdchain.ui.credit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.net.model.CreditGrantBean;
import com.io.sdchain.utils.AmountFormatter;

import java.util.List;

public class CreditGrantAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CreditGrantBean> grants;
    private RequestManager requestManager;
    private ItemClickListener listener;
    /**
     * Pixel width for the currency name column. It stays 0 until the first bind measures it, and
     * later binds reuse it so every row gets the same width.
     */
    private float itemNameWidth = 0;

    public CreditGrantAdapter(Context context, List<CreditGrantBean> grants, RequestManager requestManager) {
        this.context = context;
        this.grants = grants;
        this.requestManager = requestManager;
    }


    public GrantViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new GrantViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credit, parent, false));

    }

    public void bindGrantItem(final GrantViewHolder grantViewHolder, int position) {

        ImageLoader.loadUrlWithPlaceholder(requestManager, grants.get(position).getPic(), R.drawable.ic_launcher_error, grantViewHolder.logoView);

        if (itemNameWidth > 0) {
            grantViewHolder.nameText.getLayoutParams().width = (int) itemNameWidth;
        } else {
            // The width is five 'W' glyphs measured with the name view's own paint, and the float
            // is cut to int for the layout params.
            float measureText = grantViewHolder.nameText.getPaint().measureText("WWWWW");
            grantViewHolder.nameText.getLayoutParams().width = (int) measureText;
            itemNameWidth = measureText;
        }

        if (!isNotEmpty(grants.get(position).getCurrency())) {
            grantViewHolder.nameText.setText("");
        } else {
            grantViewHolder.nameText.setText(grants.get(position).getCurrency());
        }

        if (!isNotEmpty(grants.get(position).getLimit())) {
            grantViewHolder.limitText.setText("");
        } else {
            String limit = context.getString(R.string.creditgrant_limited);
            String formattedLimit = AmountFormatter.format(grants.get(position).getLimit());
            // Shown as "(<label> <formatted limit>)". A missing limit shows no text.
            grantViewHolder.limitText.setText("(" + limit + " " + formattedLimit + ")");
        }
        String address = grants.get(position).getCounterparty();
        // Full-width characters are folded to ASCII before the length check, so the 25-character
        // cut counts the converted string. Null or empty addresses skip the conversion.
        address = isNotEmpty(address) ? toHalfWidth(address) : address;
        if (isNotEmpty(address)) {
            // For example, a 30-character address shows its first 25 characters plus "...", and an
            // empty address shows only "...".
            if (address.length() > 25) {
                grantViewHolder.addressText.setText(address.substring(0, 25) + "...");
            } else {
                grantViewHolder.addressText.setText(address);
            }
        } else {
            grantViewHolder.addressText.setText("...");
        }

        // Listeners are reset on every bind because holders are recycled. They read the position
        // when the click happens, not the position that was bound.
        grantViewHolder.grantButton.setOnClickListener(view -> grantViewHolder.onConfirmClick(view));
        grantViewHolder.itemView.setOnClickListener(view -> grantViewHolder.onItemClick(view));

        // Trusted entries offer the cancel text on the gray selector, and all others offer the
        // grant text on the default selector.
        if (grants.get(position).isTrusted()) {
            grantViewHolder.grantButton.setText(R.string.creditgrant_cancel);
            grantViewHolder.grantButton.setBackgroundResource(R.drawable.selector_btn_gray);
        } else {
            grantViewHolder.grantButton.setText(R.string.creditgrant_ok);
            grantViewHolder.grantButton.setBackgroundResource(R.drawable.selector_btn);
        }

    }

    protected boolean isNotEmpty(String strInput) {
        return !TextUtils.isEmpty(strInput);
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (grants == null) {
            return 0;
        }
        return grants.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates GrantViewHolder instances.
        bindGrantItem((GrantViewHolder) holder,position);
    }


    class GrantViewHolder extends RecyclerView.ViewHolder {
        private TextView grantButton;
        private TextView nameText;
        private TextView addressText;
        private ImageView logoView;
        private TextView limitText;

        public GrantViewHolder(View itemView) {
            super(itemView);

            grantButton = itemView.findViewById(R.id.grant);
            limitText = itemView.findViewById(R.id.tvLimit);
            addressText = itemView.findViewById(R.id.tokenAddress);
            nameText = itemView.findViewById(R.id.tokenName);
            logoView = itemView.findViewById(R.id.tokenLogo);
        }

        private void onConfirmClick(View view) {
            // getLayoutPosition gives the row's current on-screen place. This can differ from the
            // bound position while adapter changes are still pending.
            int position = getLayoutPosition();
            // With no listener set, taps do nothing. Because the field is read on each click,
            // setItemClickListener can be called before or after binding.
            if (listener != null) {
                listener.onClick(view, position);
            }
        }

        private void onItemClick(View view) {
            int position = getLayoutPosition();
            if (listener != null) {
                listener.onClick(view, position);
            }
        }
    }

    /**
     * Receives the tapped view, either the grant button or the whole row, along with the row's
     * layout position.
     */
    public interface ItemClickListener {
        void onClick(View view, int position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }




    //全角转换为半角
    public String toHalfWidth(String input) {
        // The ideographic space 12288 becomes space 32, and characters 65281..65374 shift down by
        // 65248 to 33..126. For example, 'Ａ' (65313) becomes 'A' (65). Other characters pass
        // through unchanged.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {                 //全角空格
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) {       //   全角字符(除空格)
                c[i] = (char) (c[i] - 65248);
            }

        }
        return new String(c);
    }

}
