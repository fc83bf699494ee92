package com.io.sdchain.net.model;

import java.math.BigDecimal;

/**
 * Local result of WalletUtils.getMoneyBean: canUse is the amount of one currency the wallet can
 * spend.
 */
public class MoneyBean {

    private BigDecimal canUse;

    public BigDecimal getCanUse() {
        return canUse;
    }

    public void setCanUse(BigDecimal canUse) {
        this.canUse = canUse;
    }
}
