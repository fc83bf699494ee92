/*
 * Feeds a grid of picked images, appending an "add" cell while fewer than 9 are present. The media
 * list is the caller's own object and is not copied. Delete buttons remove from it in place,
 * together with the parallel list of uploaded pictures at the same index. Taps are routed to an
 * OnPictureActionListener as add, item or delete events. Every data change triggers a full
 * notifyDataSetChanged rebind, which renumbers the positions that the click handlers capture.
 */
package com.io.sdchain.ui.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.common.DensityUtils;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.net.model.PictureBean;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureGridAdapter extends RecyclerView.Adapter<PictureGridAdapter.PictureViewHolder> {
    private OnPictureActionListener pictureListener;
    private Context context;
    private RequestManager glide;
    /**
     * When false, the delete icon stays hidden on every cell.
     */
    private boolean showDelete;
    /**
     * Holds the caller's list itself once set, and may be null. pictures is kept index-aligned
     * with it, so deleting a cell removes the same index from both.
     */
    private List<LocalMedia> media = new ArrayList<>();
    private List<PictureBean> pictures = new ArrayList<>();

    public PictureGridAdapter(Context context, List<LocalMedia> media, boolean showDelete) {
        this.context = context;
        this.media = media;
        this.showDelete = showDelete;
        glide = Glide.with(context);
    }

    /**
     * Both references are replaced, not copied, and the whole grid is rebound.
     */
    public void updateData(ArrayList<LocalMedia> media, List<PictureBean> pictures) {
        this.media = media;
        this.pictures = pictures;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        bindPictureItem(holder, position);
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPictureHolder(parent, viewType);
    }

    /**
     * 创建条目，宽高为屏幕宽度的三分之一
     *
     * @param parent
     * @param viewType
     * @return
     */
    public PictureViewHolder createPictureHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.model_add_pic_item, parent, false);
        // Each cell is a square of one third of the screen width minus 2dp. For example, on a
        // 1080-pixel screen at density 3, that is 360 - 6 = 354 pixels per side.
        int viewWidth = (int) (DensityUtils.getScreenWidth(context) / 3f);
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.height = viewWidth - DensityUtils.dp2px(context, 2f);
        params.width = viewWidth - DensityUtils.dp2px(context, 2f);
        return new PictureViewHolder(itemView);
    }

    /**
     * 绑定条目，未满 9 张时最后一项为添加按钮
     *
     * @param holder
     * @param position
     */
    public void bindPictureItem(PictureViewHolder holder, final int position) {
        // With fewer than 9 images, the cell at index media.size() is the add cell: no image and
        // no delete icon. At 9 or more, every cell is an image.
        if (media.size() < 9) {
            if (position == media.size()) {
                // Cancels a load still pending for a recycled holder and clears the picture it
                // still shows from a previous bind.
                glide.clear(holder.image);
                holder.image.setImageDrawable(null);
                //隐藏删除按钮
                holder.deleteIcon.setVisibility(View.GONE);
            } else {
                //如果是选中图片,加载-文件
                Object item = media.get(position);
                // The image source is chosen by the item's runtime type. LocalMedia items are
                // turned into files through toFile.
                if (item instanceof String) {
                    ImageLoader.loadResource(glide, R.drawable.ic_03, holder.image);
                } else if (item instanceof File) {
                    ImageLoader.loadFile(glide, (File) item, holder.image);
                } else if (item instanceof LocalMedia) {
                    ImageLoader.loadFile(glide, toFile((LocalMedia) item), holder.image);
                }
                if (showDelete) {
                    //显示删除按钮
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }
            }
        } else {
            //如果是选中图片,加载-文件
            Object item = media.get(position);
            if (item instanceof String) {
                ImageLoader.loadResource(glide, R.drawable.ic_03, holder.image);
            } else if (item instanceof File) {
                ImageLoader.loadFile(glide, (File) item, holder.image);
            } else if (item instanceof LocalMedia) {
                ImageLoader.loadFile(glide, toFile((LocalMedia) item), holder.image);
            }
            if (showDelete) {
                //显示删除按钮
                holder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }
        }
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pictureListener != null) {
                    // Uses the same rule as the binding above: the add cell reports onAddClick,
                    // and every other cell reports onItemClick.
                    if (media.size() < 9) {
                        if (position == media.size()) {
                            //添加图片
                            pictureListener.onAddClick(position);
                        } else {
                            pictureListener.onItemClick(position);
                        }
                    } else {
                        pictureListener.onItemClick(position);
                    }
                }
            }
        });
        // Removes the item at the position captured when this cell was bound. The uploaded picture
        // at that index is removed only if one exists. The listener receives the new media count,
        // and the full rebind then renumbers the remaining cells.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除图片
                media.remove(position);
                if (position < pictures.size()) {
                    pictures.remove(position);
                }
                if (pictureListener != null) {
                    pictureListener.onDeleteClick(media.size());
                }
                //更新List
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Prefers the compressed copy's path when the picker produced one, and otherwise uses the
     * original path.
     */
    private File toFile(LocalMedia localMedia) {
        String path;
        if (localMedia.isCompressed()) {
            path = localMedia.getCompressPath();
        } else {
            path = localMedia.getPath();
        }
        return new File(path);
    }

    public void setOnPictureActionListener(OnPictureActionListener listener) {
        this.pictureListener = listener;
    }

    public interface OnPictureActionListener {
        /**
         * 点击添加图片
         */
        void onAddClick(int position);

        /**
         * 删除图片
         */
        void onDeleteClick(int position);

        /**
         * 点击某条目
         *
         * @param position
         */
        void onItemClick(int position);
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // Counts one extra cell for the add button while fewer than 9 images are present. For
        // example, 4 images give 5 cells, 9 give 9, and a null list gives 1.
        if (media == null) {
            return 1;
        } else {
            if (media.size() < 9) {
                return media.size() + 1;
            } else {
                return media.size();
            }
        }
    }

    /**
     * Holds the picture view and its delete icon from model_add_pic_item.
     */
    class PictureViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ImageView deleteIcon;

        private PictureViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img_add_pic);
            deleteIcon = itemView.findViewById(R.id.img_del);
        }
    }
}
