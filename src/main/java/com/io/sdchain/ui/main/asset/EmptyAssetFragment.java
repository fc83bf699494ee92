/*
 * Asset screen used when there is no wallet: it inflates the no-wallet layout, hides the left
 * header image and sets the asset title. Tapping the add-wallet area opens a non-cancelable choice
 * dialog. Its two options start the create-wallet or import-wallet screen and then close the
 * dialog.
 */
package com.io.sdchain.ui.main.asset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseFragment;
import com.io.sdchain.ui.wallet.CreateWalletActivity;
import com.io.sdchain.ui.wallet.ImportWalletActivity;
import com.io.sdchain.widget.ChoiceDialog;

public class EmptyAssetFragment extends BaseFragment {

    public ViewGroup rootView;
    ImageView leftImage;
    TextView titleView;
    TextView addWalletView;
    TextView noWalletView;

    private RequestManager glideManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_asset_no_wallet, container, false);
        glideManager = Glide.with(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setListeners(view);
        initExtras(view);
    }

     void bindViews(View view) {
         leftImage = view.findViewById(R.id.img_left);
         // The shared header's left image is hidden and its title fixed to the asset string.
         leftImage.setVisibility(View.GONE);
         titleView = view.findViewById(R.id.tv_title);
         titleView.setText(R.string.asset);
         addWalletView = view.findViewById(R.id.tv_add_wallet);
         noWalletView = view.findViewById(R.id.tv_no_wallet);
    }

     void setListeners(View view) {
         // The listener receives both the fragment view, whose context the dialog uses, and the
         // tapped view.
         view.findViewById(R.id.ll_add_wallet).setOnClickListener((v)-> showAddWalletDialog(view, v));
     }

     void initExtras(View view) {

     }

     private void showAddWalletDialog(View view, View v) {
         // The first option creates a wallet and the second imports one. Because the dialog is
         // non-cancelable, each option handler dismisses it after starting its activity.
         new ChoiceDialog.Builder(view.getContext())
                 .setFirstClickListener((source, dialog, which) -> openCreateWallet(source, dialog, which))
                 .setSecondClickListener((source, dialog, which) -> openImportWallet(source, dialog, which))
                 .setCancelable(false)
                 .create()
                 .show();
    }

    private void openCreateWallet(Object source, Dialog dialog, int which) {
        startActivity(new Intent(getActivity(), CreateWalletActivity.class));
        dialog.dismiss();
    }

    private void openImportWallet(Object source, Dialog dialog, int which) {
        startActivity(new Intent(getActivity(), ImportWalletActivity.class));
        dialog.dismiss();
    }
}
