/*
 * Stand-in written for this project for CBViewHolderCreator of the ConvenientBanner library
 * (com.bigkoo.convenientbanner), which no reachable registry serves. Only the members the app calls.
 */
package com.bigkoo.convenientbanner.holder;

import android.view.View;

/**
 * Makes the page holders: {@link #getLayoutId()} is inflated and handed to {@link #createHolder(View)}.
 */
public interface CBViewHolderCreator {
    Holder createHolder(View itemView);

    int getLayoutId();
}
