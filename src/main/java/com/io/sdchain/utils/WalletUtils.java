package com.io.sdchain.utils;

import android.content.Context;
import android.text.TextUtils;

import com.io.sdchain.R;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.net.model.MoneyBean;
import com.io.sdchain.net.model.UserBean;

import java.math.BigDecimal;
import java.util.List;

/**
 * Payment helpers working on the stored wallet (UserStore "userBean", its balances under the
 * userAccountId and the reserve under "freeze").
 */
public class WalletUtils {

    /** No receiving address. */
    public static final int ERROR_NO_ADDRESS = 4097;
    /** The receiving address is the wallet's own. */
    public static final int ERROR_OWN_ADDRESS = 4098;
    /** The amount is missing or not a number. */
    public static final int ERROR_BAD_AMOUNT = 4099;
    /** The amount is not above zero. */
    public static final int ERROR_AMOUNT_NOT_POSITIVE = 4100;
    /** The amount exceeds what the wallet can spend of the currency. */
    public static final int ERROR_INSUFFICIENT = 4101;
    /** The wallet is not activated yet: no balance answer has been stored for it. */
    public static final int ERROR_NOT_ACTIVATED = 4102;
    public static final int VALID = 0;

    /**
     * The spendable amount of the currency: its stored balance, for the main currency minus the
     * reserve, never below zero.
     */
    public static MoneyBean getMoneyBean(Context context, String currency) {
        UserStore store = new UserStore(context);
        UserBean user = (UserBean) store.get("userBean");
        List<BalanceBean> balances = user == null ? null : (List<BalanceBean>) store.get(user.getUserAccountId());
        BigDecimal canUse = DecimalUtils.toBigDecimal(BalanceUtils.getBalance(currency, balances).replace(",", ""));
        if (context.getString(R.string.main_currency).equals(currency)) {
            canUse = canUse.subtract(DecimalUtils.toBigDecimal((String) store.get("freeze")));
        }
        MoneyBean moneyBean = new MoneyBean();
        // Plain scale, as callers show it with toString ("980", not the "9.8E+2" of stripped values)
        moneyBean.setCanUse(canUse.signum() < 0 ? BigDecimal.ZERO : new BigDecimal(canUse.toPlainString()));
        return moneyBean;
    }

    /**
     * Checks a payment before the password is asked for; returns VALID or one of the error codes.
     */
    public static int validatePayment(Context context, String address, String currency, String amount) {
        if (TextUtils.isEmpty(address)) {
            return ERROR_NO_ADDRESS;
        }
        UserBean user = (UserBean) new UserStore(context).get("userBean");
        if (user != null && address.equals(user.getAccount())) {
            return ERROR_OWN_ADDRESS;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(amount);
        } catch (RuntimeException e) {
            return ERROR_BAD_AMOUNT;
        }
        if (value.signum() <= 0) {
            return ERROR_AMOUNT_NOT_POSITIVE;
        }
        // The asset tab stores the balances under the wallet's id only on a successful answer
        if (user != null && new UserStore(context).get(user.getUserAccountId()) == null) {
            return ERROR_NOT_ACTIVATED;
        }
        if (value.compareTo(getMoneyBean(context, currency).getCanUse()) > 0) {
            return ERROR_INSUFFICIENT;
        }
        return VALID;
    }
}
