/*
 * Shows a list of contacts as swipeable rows, each with the contact's memo as its name and its
 * account as the address. The list is kept as given, and each bound row reads its entry by
 * position. Taps on a row's body and on its delete icon go to one registered ContactItemListener,
 * along with the row's position at the moment of the tap. An edit tap also slides the swipe menu
 * shut.
 */
package com.io.sdchain.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.ContactBean;
import com.mcxtzhang.swipemenulib.StateCallback;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * The caller's list object itself is kept, so changes the caller makes show only after a
     * notify call.
     */
    private List<ContactBean> contacts;
    private boolean swipeEnabled = false;
    /**
     * May be null, and then taps on rows do nothing.
     */
    private ContactItemListener itemListener;

    public ContactAdapter(Context context, List<ContactBean> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindItemView(holder, position);
    }

    public ContactViewHolder inflateItemView(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        View mView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(mView);
    }

    public void bindItemView(ContactViewHolder holder, int position) {

        ContactBean contact = contacts.get(position);
        // A null or empty memo must still set "", or a recycled holder would keep the previous
        // contact's name.
        if (null != contact.getMemo() && !contact.getMemo().equals("")) {
            holder.nameView.setText(contact.getMemo());
        } else {
            holder.nameView.setText("");
        }

        holder.addressView.setText(contact.getAccount());

        // Listeners are set again on each bind and capture the holder rather than the position, so
        // the position is read only when the tap happens.
        holder.itemLayout.setOnClickListener(view -> onEditClick(holder, view));

        holder.deleteImage.setOnClickListener(view -> onDeleteClick(holder, view));

        holder.swipeLayout.setStateCallback(new StateCallback() {
            @Override
            public void onClose() {
            }

            @Override
            public void onOpen() {
            }
        });
    }

    /**
     * With no listener the tap is ignored and an open swipe menu stays open.
     */
    private void onEditClick(ContactViewHolder holder, View view) {
        if (itemListener != null) {
            // The layout position is read at tap time, so it matches the row's current place in
            // the list.
            int pos = holder.getLayoutPosition();
            itemListener.onEdit(view, pos);
            holder.swipeLayout.smoothClose();
        }
    }

    /**
     * Unlike edit, delete leaves the swipe menu as it is; the listener handles what follows.
     */
    private void onDeleteClick(ContactViewHolder holder, View view) {
        if (itemListener != null) {
            int pos = holder.getLayoutPosition();
            itemListener.onDelete(view, pos);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind call is made on it.
        return contacts == null ? 0 : contacts.size();
    }

    public void setItemListener(ContactItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public interface ContactItemListener {
        void onEdit(View view, int pos);

        void onDelete(View view, int pos);

        void onClick(View view, int pos);
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        private SwipeMenuLayout swipeLayout;
        private TextView nameView;
        private TextView addressView;
        private TextView editView;
        private TextView deleteView;
        private LinearLayout itemLayout;
        private ImageView deleteImage;

        public ContactViewHolder(View mView) {
            super(mView);
            swipeLayout = mView.findViewById(R.id.swipeLayout);
            nameView = mView.findViewById(R.id.tv_name);
            addressView = mView.findViewById(R.id.tv_address);
            editView = mView.findViewById(R.id.tv_edit);
            deleteView = mView.findViewById(R.id.tv_delete);
            itemLayout = mView.findViewById(R.id.item_layout);
            deleteImage = mView.findViewById(R.id.img_delete);

        }
    }

}
