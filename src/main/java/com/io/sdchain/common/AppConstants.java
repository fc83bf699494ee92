package com.io.sdchain.common;

/**
 * Constants shared between screens.
 */
public class AppConstants {

    /**
     * Boolean Intent extra that makes MainActivity run its version check. The screens that open
     * MainActivity after a login put it under this name.
     */
    public static final String versionCheckKey = "haveWallet";
}
