package com.io.sdchain.widget;

import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.net.model.ImageUrlBean;

/**
 * One banner page (layout item_banner, whose root is the ImageView). The
 * library calls initView from the Holder constructor, before glide is assigned, so the picture is
 * loaded in updateUI.
 */
public class BannerHolder extends Holder<ImageUrlBean> {
    private final RequestManager glide;
    private ImageView imageView;

    public BannerHolder(RequestManager glide, View itemView) {
        super(itemView);
        this.glide = glide;
    }

    @Override
    protected void initView(View itemView) {
        imageView = (ImageView) itemView;
    }

    /** A page without a url shows the placeholder picture. */
    @Override
    public void updateUI(ImageUrlBean data) {
        glide.load(data.getUrl())
                .placeholder(R.drawable.picture_image_placeholder)
                .centerCrop()
                .into(imageView);
    }
}
