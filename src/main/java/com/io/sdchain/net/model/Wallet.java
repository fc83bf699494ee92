package com.io.sdchain.net.model;

/**
 * Result of the wallet script (generateAddress / checkAddress), parsed from
 * {"wallet":{"address":"j..","secret":"s.."}}. secret is the plain wallet secret.
 */
public class Wallet {

    private KeyPair wallet;

    public KeyPair getWallet() {
        return wallet;
    }

    public static class KeyPair {
        private String address;
        private String secret;

        public String getAddress() {
            return address;
        }

        public String getSecret() {
            return secret;
        }
    }
}
