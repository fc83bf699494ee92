/*
 * Lists TransactionBean records in a RecyclerView, one row each with a type label plus the
 * currency code, the issuer and the date. onCreateViewHolder and onBindViewHolder hand off to
 * inflateViewHolder and bindRecord, and a null list yields zero rows.
 */
package com.io.sdchain.ui.credit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.TransactionBean;

import java.util.List;

public class TransactionRecordAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<TransactionBean> records;



    public TransactionRecordAdapter(Context context, List<TransactionBean> records) {
        this.context = context;
        this.records = records;

    }


    public RecordViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credit_record, parent, false));

    }

    public void bindRecord(final RecordViewHolder recordViewHolder, int position) {
        TransactionBean bean = records.get(position);
        // Only the exact string "0" picks the creditgrant_re_cc label; any other value, null
        // included, picks creditgrant_re_ct. The code is then appended after two spaces. setText
        // replaces the old text first, so a recycled row does not pile up codes.
        if ("0".equals(bean.getValue())){
            recordViewHolder.currencyText.setText(R.string.creditgrant_re_cc);
        }else {
            recordViewHolder.currencyText.setText(R.string.creditgrant_re_ct);
        }
        recordViewHolder.currencyText.append("  "+bean.getCode());

        // A missing issuer shows "..." and a missing date shows blank text. Both branches always
        // set text, so a recycled row never keeps an earlier record's values.
        if (!isNotEmpty(bean.getIssuer())) {
            recordViewHolder.addressText.setText("...");
        } else {
            recordViewHolder.addressText.setText(bean.getIssuer());
        }
        if (!isNotEmpty(bean.getDate())){
            recordViewHolder.timeText.setText("");
        }else {
            recordViewHolder.timeText.setText(bean.getDate());
        }


    }

    protected boolean isNotEmpty(String strInput) {
        return !TextUtils.isEmpty(strInput);
    }



    @Override
    public int getItemCount() {
        if (records == null) {
            return 0;
        }else {
            return records.size();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because this adapter creates only RecordViewHolder instances.
        bindRecord((RecordViewHolder) holder,position);
    }


    class RecordViewHolder extends RecyclerView.ViewHolder {
        private TextView currencyText;
        private TextView timeText;
        private TextView addressText;

        public RecordViewHolder(View itemView) {
            super(itemView);
            currencyText = itemView.findViewById(R.id.tv_currency);
            timeText = itemView.findViewById(R.id.tv_time);
            addressText = itemView.findViewById(R.id.tv_address);
        }
    }

}
