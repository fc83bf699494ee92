/*
 * Keeps one list of contacts that every server answer replaces. Loading and deleting both end in
 * showContacts, which refills, sorts and redraws the list, so the adapter, the section headers and
 * the tap handlers all index into the same sorted order. Each request shows a progress dialog that
 * its callbacks dismiss, and subscriptions go to the base class's disposables. pickMode, fixed in
 * onCreate, decides whether a tap returns a contact or opens it for editing.
 */
package com.io.sdchain.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.ContactBean;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Address book: the user's contacts sorted by the pinyin of their names under sticky initial
 * headers. Opened from the payment screen ("FROM" = "PayFragment") a row tap picks the contact and
 * returns RESULT_OK with "bundle" = address and "name" = name; otherwise a row tap edits it in
 * AddContactActivity. The swipe menu's delete icon deletes the contact; "add" opens
 * AddContactActivity, and the list reloads whenever that reports a change.
 */
public class ContactActivity extends BaseActivity {
    /**
     * Shared by add and edit, so onActivityResult reloads after either one succeeds.
     */
    private static final int REQUEST_ADD_OR_EDIT = 1;

    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Filled in place and never reassigned, so positions from the adapter and the section provider
     * refer to this list's current order.
     */
    private final List<ContactBean> contacts = new ArrayList<>();
    private ContactAdapter adapter;
    private boolean pickMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        // Comparing from the literal makes a missing extra give false, which means edit mode.
        pickMode = "PayFragment".equals(getIntent().getStringExtra("FROM"));
        bindViews();
        // Runs after bindViews because its callbacks use the adapter and emptyView.
        loadContacts();
    }

    private void bindViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.widgets_contact_title);
        findViewById(R.id.img_left).setOnClickListener(v -> finish());
        // Opens the form with no "from" extra and no contact, unlike an edit.
        findViewById(R.id.tv_right).setOnClickListener(v ->
                startActivityForResult(new Intent(this, AddContactActivity.class), REQUEST_ADD_OR_EDIT));
        emptyView = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContactAdapter(this, contacts);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ContactSectionDecoration(this, new ContactSectionDecoration.SectionProvider() {
            @Override
            public long getSectionId(int adapterPosition) {
                // The id is the header character's code, e.g. 'B' gives 66 and '#' gives 35, so
                // equal ids mean equal header names and the sort keeps such rows adjacent;
                // positions outside the list give -1.
                return adapterPosition < 0 || adapterPosition >= contacts.size() ? -1 : sectionOf(contacts.get(adapterPosition)).charAt(0);
            }

            @Override
            public String getSectionName(int adapterPosition) {
                // Unlike getSectionId it does not check the position, so it must only be given an
                // index inside contacts.
                return sectionOf(contacts.get(adapterPosition));
            }
        }));
        // The adapter reports a row tap as onEdit; onClick is part of the interface but never sent.
        adapter.setItemListener(new ContactAdapter.ContactItemListener() {
            @Override
            public void onEdit(View view, int pos) {
                onContactTapped(pos);
            }

            @Override
            public void onDelete(View view, int pos) {
                deleteContact(pos);
            }

            @Override
            public void onClick(View view, int pos) {
                onContactTapped(pos);
            }
        });
    }

    /** Upper-case initial of the name's pinyin, or "#" when it is not a letter (PinyinUtils gives "#" for no name). */
    private static String sectionOf(ContactBean contact) {
        // getHeaderWord must be non-null and non-empty; e.g. "z" yields "Z" and "8" yields "#". A
        // multi-letter header that starts with a letter is kept whole, while getSectionId uses
        // only its first character.
        String initial = contact.getHeaderWord().toUpperCase();
        return initial.charAt(0) >= 'A' && initial.charAt(0) <= 'Z' ? initial : "#";
    }

    /** Letters A-Z first, "#" last; within a section by pinyin. */
    private static int compare(ContactBean a, ContactBean b) {
        String sa = sectionOf(a);
        String sb = sectionOf(b);
        // E.g. "#" against "A" gives 1, so symbols sort after letters; "B" against "A" gives a
        // positive number by String order.
        if (!sa.equals(sb)) return "#".equals(sa) ? 1 : "#".equals(sb) ? -1 : sa.compareTo(sb);
        // Upper-casing both makes the tie-break case-insensitive, so "li" and "Li" compare equal.
        return a.getPinyin().toUpperCase().compareTo(b.getPinyin().toUpperCase());
    }

    private void onContactTapped(int pos) {
        // Ignores a position that no longer exists, e.g. a tap delivered after the list was
        // replaced.
        if (pos < 0 || pos >= contacts.size()) return;
        ContactBean contact = contacts.get(pos);
        if (pickMode) {
            Intent data = new Intent();
            // A null account goes back as an empty string, so the caller always gets a non-null
            // extra.
            data.putExtra("bundle", contact.getAccount() != null ? contact.getAccount() : "");
            data.putExtra("name", contact.getMemo());
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            Intent intent = new Intent(this, AddContactActivity.class);
            intent.putExtra("from", "edit");
            intent.putExtra("contact", contact);
            startActivityForResult(intent, REQUEST_ADD_OR_EDIT);
        }
    }

    private ProgressDialog showProgress() {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progress = builder.progress();
        progress.show();
        // The caller must dismiss it in every callback; each request path here does so.
        return progress;
    }

    private void loadContacts() {
        ProgressDialog progress = showProgress();
        HashMap<String, String> params = getLangParams();
        UserRepository.getInstance().getContacts(params).subscribe(new BaseObserver<List<ContactBean>>(disposables) {
            @Override
            public void onSuccess(List<ContactBean> result) {
                progress.dismiss();
                showContacts(result);
            }

            @Override
            public void onApiError(ApiError error) {
                progress.dismiss();
                showToast(error.getMessage());
                // The old list stays and the recycler's visibility is untouched; the empty view
                // shows only if nothing was loaded before.
                emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** The server answers a delete with the remaining list. */
    private void deleteContact(int pos) {
        if (pos < 0 || pos >= contacts.size()) return;
        ProgressDialog progress = showProgress();
        HashMap<String, String> params = new HashMap<>();
        // The linkId is read at tap time, so pos must still match the list the user saw.
        params.put("linkId", contacts.get(pos).getLinkId());
        params.putAll(getLangParams());
        UserRepository.getInstance().deleteContact(params).subscribe(new BaseObserver<List<ContactBean>>(disposables) {
            @Override
            public void onSuccess(List<ContactBean> result) {
                progress.dismiss();
                showToast(R.string.widgets_contact_deleted);
                // Redraws straight from this answer instead of calling loadContacts again.
                showContacts(result);
            }

            @Override
            public void onApiError(ApiError error) {
                progress.dismiss();
                showToast(error.getMessage());
            }
        });
    }

    private void showContacts(List<ContactBean> result) {
        contacts.clear();
        // A null answer is treated as an empty list, which shows the empty view.
        if (result != null) contacts.addAll(result);
        // Sorted before notifying, so the adapter and the section provider see the same order as
        // onContactTapped.
        Collections.sort(contacts, ContactActivity::compare);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(contacts.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the form, keeps the current list without a
        // request.
        if (requestCode == REQUEST_ADD_OR_EDIT && resultCode == Activity.RESULT_OK) {
            loadContacts();
        }
    }
}
