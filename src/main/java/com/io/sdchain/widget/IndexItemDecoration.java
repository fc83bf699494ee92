/*
 * Adds a header-sized gap above each item that starts a section and paints section names over the
 * list. getItemOffsets makes the room and onDrawOver paints into it. Both ask the provider for
 * section ids by adapter position, so equal ids must sit next to each other. getSectionName must
 * answer for any position whose id is 0 or more.
 */
package com.io.sdchain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.common.DensityUtils;

/**
 * Sticky section headers for an index list: space above the first item of each section, and the
 * header of the top section pinned until the next one pushes it up. A negative section id means no
 * header.
 */
public class IndexItemDecoration extends RecyclerView.ItemDecoration {
    private final IndexProvider provider;
    private final Paint bgPaint = new Paint();
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final int headerHeight;
    private final int textLeft;

    public interface IndexProvider {
        long getSectionId(int adapterPosition);

        String getSectionName(int adapterPosition);
    }

    public IndexItemDecoration(Context context, IndexProvider provider) {
        this.provider = provider;
        bgPaint.setColor(Color.parseColor("#efeff5"));
        textPaint.setTextSize(DensityUtils.dp2px(context, 14f));
        textPaint.setColor(Color.parseColor("#3F8FFF"));
        headerHeight = DensityUtils.dp2px(context, 25f);
        textLeft = DensityUtils.dp2px(context, 15f);
    }

    private boolean isSectionHead(int position) {
        // Position 0 always starts a section; any other position starts one when its id differs
        // from the previous position's id, even if that id is negative.
        return position == 0 || provider.getSectionId(position - 1) != provider.getSectionId(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Positions no longer in the adapter (negative) and items with a negative section id get
        // no gap.
        if (position < 0 || provider.getSectionId(position) < 0) return;
        outRect.top = isSectionHead(position) ? headerHeight : 0;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // -1 marks that there is no previous child, so the first visible child with an id of 0 or
        // more always gets a header; that is the pinned one.
        long previousId = -1L;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0) continue;
            long sectionId = provider.getSectionId(position);
            // Only the first visible child of each section draws a header; later children of the
            // same section are skipped.
            if (sectionId >= 0 && sectionId != previousId) {
                String name = provider.getSectionName(position);
                if (!TextUtils.isEmpty(name)) {
                    // Pinned at the top, unless the last item of the section is scrolling out.
                    float bottom = Math.max(headerHeight, child.getTop());
                    // Push-up: once this child is the last of its section and its bottom is above
                    // the pinned bottom, the header follows the child's bottom. Example: with
                    // headerHeight 75, a child with top -40 and bottom 30 gives bottom 30, so the
                    // band spans -45 to 30.
                    if (position + 1 < itemCount && provider.getSectionId(position + 1) != sectionId
                            && child.getBottom() < bottom) {
                        bottom = child.getBottom();
                    }
                    c.drawRect(left, bottom - headerHeight, right, bottom, bgPaint);
                    // Centres the text in the band; ascent is negative and descent positive.
                    float baseline = bottom - headerHeight / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
                    c.drawText(name, left + textLeft, baseline, textPaint);
                }
            }
            previousId = sectionId;
        }
    }
}
