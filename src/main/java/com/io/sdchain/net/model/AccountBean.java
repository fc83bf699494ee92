package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * Answer of wallet/get_secret. secret is the AES ciphertext of the wallet secret.
 */
public class AccountBean implements Serializable {

    private String secret;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
