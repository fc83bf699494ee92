/*
 * Draws section header bands for a RecyclerView from a SectionProvider. getItemOffsets leaves
 * headerHeight of space above the first row of each section, and rows with a negative section id
 * get no header. onDrawOver paints a background band and the upper-cased section name for the
 * first visible row of each section. The band is pinned to the top of the list and pushed up when
 * the last row of its section scrolls past it.
 */
package com.io.sdchain.ui.contact;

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

public final class ContactSectionDecoration extends RecyclerView.ItemDecoration {
    /**
     * Rows next to each other that share an id belong to one section; a negative id means the row
     * has no header.
     */
    private SectionProvider adapter;
    private Paint bgPaint;
    private TextPaint textPaint;
    private int headerHeight;

    public ContactSectionDecoration(Context context, SectionProvider adapter) {
        this.adapter = adapter;
        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#efeff5"));

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(DensityUtils.dp2px(context, 14f));
        textPaint.setColor(Color.parseColor("#3F8FFF"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        // The 25dp band height is the gap reserved above section heads and the height of each
        // painted header.
        headerHeight = DensityUtils.dp2px(context, 25f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        long headerId = adapter.getSectionId(position);

        // A negative id leaves the offsets from super, so the row gets no gap.
        if (headerId < 0) return;

        // Only the first row of a section gets the gap; the header is painted into it by
        // onDrawOver.
        if (position == 0 || isSectionHead(position)) {
            outRect.top = headerHeight;
        } else {
            outRect.top = 0;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        int itemCount = state.getItemCount();
        int childCount = parent.getChildCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Starting at -1 lets the first visible child with a non-negative id always draw a header,
        // even when that child is in the middle of its section, which keeps the current section's
        // header on screen.
        long preSectionId = -1L;

        for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
            View child = parent.getChildAt(layoutPos);
            int adapterPos = parent.getChildAdapterPosition(child);
            long sectionId = adapter.getSectionId(adapterPos);
            if (sectionId >= 0 && sectionId != preSectionId) {

                String sectionName = adapter.getSectionName(adapterPos).toUpperCase();
                if (!TextUtils.isEmpty(sectionName)) {

                    int viewBottom = child.getBottom();
                    // textY is the header's bottom edge: the child's top when the child sits
                    // lower, else headerHeight, which holds the band at the top of the list.
                    float textY = Math.max(headerHeight, child.getTop());
                    if (adapterPos + 1 < itemCount) {
                        //下一个和当前不一样移动当前
                        long nextSectionId = adapter.getSectionId(adapterPos + 1);
                        // When this row ends its section and its bottom is above the pinned edge,
                        // the band follows the row's bottom up. Example: headerHeight 75, child
                        // top -40, bottom 30 gives textY = max(75, -40) = 75, then 30, so the band
                        // spans -45 to 30.
                        if (nextSectionId != sectionId && viewBottom < textY) {
                            textY = viewBottom;
                        }
                    }

                    // This centres the text in the band, since ascent is negative and descent
                    // positive. Example: headerHeight 75, ascent -40, descent 10 gives (int)(37 +
                    // -15.0) = 22, so the text's middle sits 37 above textY. headerHeight / 2 is
                    // integer division.
                    int baselineOffset = (int) (headerHeight / 2 + (textPaint.ascent() + textPaint.descent()) / 2f);

                    //绘制色块
                    c.drawRect(left, textY - headerHeight, right, textY, bgPaint);

                    //绘制文字
                    c.drawText(sectionName, left + 20, textY - baselineOffset, textPaint);
                }
            }

            // Set for every child, even one whose name was empty, so the rest of that section
            // draws no header.
            preSectionId = sectionId;
        }
    }

    private boolean isSectionHead(int adapterPosition) {
        if (adapterPosition == 0) return true;
        // A row is a section head when its id differs from the row above it; position 0 always is.
        return adapter.getSectionId(adapterPosition - 1) != adapter.getSectionId(adapterPosition);
    }

    public interface SectionProvider {
        long getSectionId(int adapterPosition);

        String getSectionName(int adapterPosition);
    }
}
