/*
 * Carries a single public boolean flag named wallet, false by default.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

public class WalletT implements Serializable {
    public boolean wallet;

}
