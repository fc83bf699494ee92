/*
 * Shows one exchange record passed in the Intent under "detail" as a HisExchangeBean, with a
 * button that copies its hash to the clipboard. onCreate binds the views, attaches the copy
 * listener and then fills the fields. The type label, status, fee, hash, ledger and time come from
 * the record, while pair, price, amount, total, direction and result are set to empty text.
 */
package com.io.sdchain.ui.main.trade;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.model.HisExchangeBean;
import com.io.sdchain.utils.DateUtils;
import com.io.sdchain.utils.DecimalUtils;

public class OrderDetailActivity extends BaseActivity {
    private TextView pair;
    private TextView price;
    private TextView amount;
    private TextView total;
    private TextView type;
    private TextView direction;
    private TextView status;
    private TextView fee;
    private TextView hash;
    private TextView ledger;
    private TextView time;
    private TextView result;
    private ImageView copyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdetail);
        bindViews();
        // Must follow bindViews, because the copy listener needs copyButton already
        // found.
        initCopyButton();
        fillDetail();
    }

    private void bindViews() {
        pair = findViewById(R.id.txt_oder_pair);
        price = findViewById(R.id.txt_oder_prices);
        amount = findViewById(R.id.txt_oder_num);
        total = findViewById(R.id.txt_oder_allmeny);
        type = findViewById(R.id.txt_oder_type);
        direction = findViewById(R.id.txt_oder_orien);
        status = findViewById(R.id.txt_oder_statue);
        fee = findViewById(R.id.txt_oder_fee);
        hash = findViewById(R.id.txt_oder_hash);
        ledger = findViewById(R.id.txt_oder_block);
        time = findViewById(R.id.txt_oder_time);
        result = findViewById(R.id.txt_oder_relust);
        copyButton = findViewById(R.id.google_verify_copy);
    }

    private void initCopyButton() {
        // The clipboard service is fetched once and captured by the click listener.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        copyButton.setOnClickListener(v -> {
            // Copies the hash as currently displayed, trimmed, so it takes whatever fillDetail
            // wrote there; the clip has no label.
            ClipData clipData = ClipData.newPlainText(null, hash.getText().toString().trim());
            cmb.setPrimaryClip(clipData);
            showToast(getString(R.string.google_verify_copied));
        });
    }

    private void fillDetail() {
        // -1 for an unmatched type, 0 for OfferCancel, 1 for OfferCreate with accountType "0", 2
        // for OfferCreate with accountType "1"; further down only the fee depends on it.
        int ordertype = -1;
        // With no extra the bean is null, and every field keeps its layout text.
        HisExchangeBean bean = (HisExchangeBean) getIntent().getSerializableExtra("detail");
        if (isNotNull(bean)) {
            String typeStr = "";
            String tempType = bean.getType();
            // typeStr gets a literal label for each matched case and stays empty otherwise.
            if (isStringNotEmpty(tempType)) {
                if ("OfferCancel".equals(tempType)) {
                    ordertype = 0;
                    typeStr = "取消挂单";
                } else if ("OfferCreate".equals(tempType)) {
                    String accountType = bean.getAccountType();
                    if (isStringNotEmpty(accountType)) {
                        if ("0".equals(accountType)) {
                            ordertype = 1;
                            typeStr = "创建挂单";
                        } else if ("1".equals(accountType)) {
                            ordertype = 2;
                            typeStr = "被动成交";
                        }
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            String takerGetsValue = bean.getTakerGetsValue();
            String takerGetsCurrency = bean.getTakerGetsCurrency();
            String takerPaysValue = bean.getTakerPaysValue();
            String takerPaysCurrency = bean.getTakerPaysCurrency();
            String realGetsCurrency = "";
            String realPaysCurrency = "";
            HisExchangeBean realEatAmount = bean.getRealEatAmount();
            if (isNotNull(realEatAmount)) {
                realGetsCurrency = realEatAmount.getTakerGetsCurrency();
                realPaysCurrency = realEatAmount.getTakerPaysCurrency();
            }
            if ("OfferCancel".equals(tempType)) {
                sb.append(DecimalUtils.format4(bean.getTakerGetsValue())).append(" ").append(takerGetsCurrency).append("   ").append("->").append("   ")
                        .append(DecimalUtils.format4(bean.getTakerPaysValue())).append(" ").append(takerPaysCurrency);
            } else if ("OfferCreate".equals(tempType)) {
                if (isNotNull(realEatAmount)) {
                    sb.append(DecimalUtils.format4(takerGetsValue)).append(" ").append(realGetsCurrency).append("   ").append("->").append("   ")
                            .append(DecimalUtils.format4(takerPaysValue)).append(" ").append(realPaysCurrency);
                } else {
                    sb.append(DecimalUtils.format4(takerGetsValue)).append(" ").append(takerGetsCurrency).append("   ").append("->").append("   ")
                            .append(DecimalUtils.format4(takerPaysValue)).append(" ").append(takerPaysCurrency);
                }

            }
            // These fields are always set to empty text, overwriting whatever the layout held.
            pair.setText("");
            price.setText("");
            amount.setText("");
            total.setText("");
            type.setText(typeStr);
            direction.setText("");
            // "Success" needs state "validated" and result "tesSUCCESS"; a missing state or
            // result, or any other values, give "Failed".
            status.setText((!isStringNotEmpty(bean.getState()) || !isStringNotEmpty(bean.getResult()) ? "Failed" : ("validated".equals(bean.getState()) && "tesSUCCESS".equals(bean.getResult())) ? "Success" : "Failed"));
            // The fee shows "0" for ordertype 2 or an empty fee, followed by a space and the main
            // currency name; a fee "0.01" on an OfferCancel reads "0.01 " plus that name.
            fee.setText((isStringNotEmpty(bean.getFee()) && ordertype != 2 ? bean.getFee() : "0") + " " + getString(R.string.main_currency));
            // hash is set without the empty check the other fields use; the copy button copies
            // this text.
            hash.setText(bean.getHash());
            ledger.setText(isStringNotEmpty(bean.getLedger()) ? bean.getLedger() : "");
            time.setText(isStringNotEmpty(bean.getDate()) ? DateUtils.formatTime(bean.getDate()) : "");
            result.setText("");
        }
    }
}
