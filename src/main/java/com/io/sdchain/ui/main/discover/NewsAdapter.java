/*
 * Shows a list of NewsBean items as rows inflated from item_news, each with a title and a
 * formatted creation time. The adapter keeps the caller's list by reference and does not copy it,
 * so the owning fragment changes it in place and then calls notifyDataSetChanged. A tap on a row
 * goes to the optional OnItemClickListener along with the row's position and item.
 */
package com.io.sdchain.ui.main.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.NewsBean;
import com.io.sdchain.utils.DateUtils;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private NewsAdapter.OnItemClickListener itemClickListener;
    Context context;
    List<NewsBean> news;


    public NewsAdapter(Context context, List<NewsBean> news) {
        this.context = context;
        this.news = news;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NewsViewHolder( LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, final int position) {
        holder.titleView.setText( news.get(position).getTitle());
        holder.timeView.setText(DateUtils.formatTime(news.get(position).getCreated_time()));
        // The click lambda captures the position at bind time; it stays current because the owning
        // fragments refresh with notifyDataSetChanged, which rebinds every row.
        holder.itemView.setOnClickListener(view -> this.onItemClick(position, view));
    }

    private void onItemClick(int position, View view) {
        // Taps do nothing until setItemClickListener has been given a non-null listener.
        if (itemClickListener!=null) {
            itemClickListener.onClick(view, position, news.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, timeView;

        public NewsViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            timeView = itemView.findViewById(R.id.tv_time);
        }
    }

    public void setItemClickListener(NewsAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(View v, int position, NewsBean news);
    }
}
