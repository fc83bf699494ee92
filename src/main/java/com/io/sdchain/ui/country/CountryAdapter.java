/*
 * Binds countries to rows that show the name for the app language and the area code with a "+" in
 * front. Row taps go to one registered CountryClickListener with the row's position at tap time.
 * The language is read once, when the adapter is built.
 */
package com.io.sdchain.ui.country;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.CountryBean;
import com.io.sdchain.utils.LanguageUtils;

import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

    private Context context;
    /**
     * The caller's list object itself is kept; CountryActivity refills it in place and then calls
     * notifyDataSetChanged.
     */
    private List<CountryBean> countries;
    private CountryClickListener itemListener;
    private String language;

    public CountryAdapter(Context context, List<CountryBean> countries) {
        this.context = context;
        this.countries = countries;
        // Fixed at construction, so a later change of language shows only in a new adapter.
        this.language = LanguageUtils.getLanguage(context);
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        bindItemView(holder, position);
    }

    public CountryViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false);
        return new CountryViewHolder(mView);
    }

    public void bindItemView(CountryViewHolder holder, int position) {

        // "en" shows getNameEn, "zh_tw" shows getNameTw, "zh" shows getNameCn, and any other
        // value, null included, falls back to getNameEn.
        if ("en".equals(language)) {
            holder.nameView.setText(countries.get(position).getNameEn());
        } else if ("zh_tw".equals(language)) {
            holder.nameView.setText(countries.get(position).getNameTw());
        } else if ("zh".equals(language)) {
            holder.nameView.setText(countries.get(position).getNameCn());
        } else {
            holder.nameView.setText(countries.get(position).getNameEn());
        }

        // Example: code "86" shows "+86". A null or empty code sets "" so a recycled row doesn't
        // keep the old code.
        if (!TextUtils.isEmpty(countries.get(position).getAreaCode())) {
            holder.codeView.setText("+" + countries.get(position).getAreaCode());
        } else {
            holder.codeView.setText("");
        }

        // Set again on each bind; it captures the holder, so the position is read only when the
        // tap happens.
        holder.itemLayout.setOnClickListener(view -> onItemClick(holder, view));

    }

    private void onItemClick(CountryViewHolder holder, View view) {
        // With no listener registered, taps are ignored.
        if (itemListener != null) {
            int pos = holder.getLayoutPosition();
            itemListener.onClick(view, pos);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so bindItemView is never called on it.
        return countries == null ? 0 : countries.size();
    }

    public void setItemListener(CountryClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public interface CountryClickListener {
        void onClick(View view, int pos);
    }

    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView codeView;
        private LinearLayout itemLayout;

        public CountryViewHolder(View mView) {
            super(mView);
            nameView = mView.findViewById(R.id.tv_name);
            codeView = mView.findViewById(R.id.tv_code);
            itemLayout = mView.findViewById(R.id.item_layout);

        }
    }

}
