/*
 * Stand-in written for this project for Holder of the ConvenientBanner library
 * (com.bigkoo.convenientbanner), which no reachable registry serves. Only the members the app calls.
 */
package com.bigkoo.convenientbanner.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One banner page. The constructor calls {@link #initView(View)}; {@link #updateUI(Object)} is called
 * for every page bound to it.
 */
public abstract class Holder<T> extends RecyclerView.ViewHolder {

    public Holder(View itemView) {
        super(itemView);
        initView(itemView);
    }

    protected abstract void initView(View itemView);

    public abstract void updateUI(T data);
}
