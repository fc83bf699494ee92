/*
 * A screen for choosing a country, returned to the caller as the "area" extra with RESULT_OK. It
 * loads the country list from UserRepository once and shows it sorted by the pinyin field for the
 * app language. It filters by name substring as the search text changes. An alphabet index bar
 * scrolls to a letter and briefly shows a hint for it. allCountries holds the full response, while
 * countries is the shown list, which the adapter, the scroll listener and the item decoration all
 * read by position.
 */
package com.io.sdchain.ui.country;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.CountryBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.AmountTextWatcher;
import com.io.sdchain.utils.LanguageUtils;
import com.io.sdchain.utils.PinyinUtils;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.IndexBar2;
import com.io.sdchain.widget.IndexItemDecoration;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CountryActivity extends BaseActivity {

    public LinearLayout contentLayout;
    public RelativeLayout emptyView;
    public RelativeLayout errorView;
    public RecyclerView recyclerView;
    public TextView titleView;
    public EditText searchInput;
    public TextView hintView;
    public RelativeLayout clearButton;
    public IndexBar2 indexBar;
    private CountryAdapter adapter;
    private LinearLayoutManager layoutManager;
    private String language;
    private AmountTextWatcher searchTextWatcher;
    /**
     * The adapter holds this same list object, so it is only cleared and refilled in place, never
     * replaced.
     */
    private List<CountryBean> countries = new ArrayList<>();
    /**
     * The source for filtering: the response list itself, left in server order.
     */
    private List<CountryBean> allCountries = new ArrayList<>();
    private String keyword = "";
    /**
     * The pending job that hides the letter hint, replaced on each index touch.
     */
    private Disposable timerDisposable;
    private UserBean user;
    private AmountTextWatcher.AmountChangeListener searchCallback = this::onSearchTextChanged;
    private View.OnTouchListener touchListener = this::onSearchTouch;
    private CountryAdapter.CountryClickListener clickListener = this::onCountryPicked;
    private View.OnKeyListener keyListener = this::onSearchKey;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            //悬浮索引
            String currentFirst;
            RecyclerView.LayoutManager recyclerViewManager = recyclerView.getLayoutManager();
            if (recyclerViewManager instanceof LinearLayoutManager) {
                // This is -1 when no rows are visible, so the index bar is left unchanged.
                int first = ((LinearLayoutManager) recyclerViewManager).findFirstVisibleItemPosition();

                if (first >= 0) {
                    // The first letter comes from the same pinyin field the list is sorted by, so
                    // the highlighted index follows the sort order.
                    if (isStringNotEmpty(language) && "en".equals(language)) {
                        currentFirst = countries.get(first).getPinyinEn().substring(0, 1);
                    } else {
                        currentFirst = countries.get(first).getPinyinCn().substring(0, 1);
                    }
                    indexBar.setTouchIndex(currentFirst);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        bindViews();
        bindListeners();
        // loadUser also starts the country request, so the list loads once per onCreate.
        loadUser();
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_title);
        recyclerView = findViewById(R.id.recyclerFriend);
        hintView = findViewById(R.id.tv);
        clearButton = findViewById(R.id.delete);
        searchInput = findViewById(R.id.friendAccount);
        emptyView = findViewById(R.id.noData);
        errorView = findViewById(R.id.errorData);
        indexBar = findViewById(R.id.words);
        contentLayout = findViewById(R.id.ll_show2);

        titleView.setText(getString(R.string.country));

        // The adapter gets the same countries object that showCountries and filterCountries refill
        // later.
        adapter = new CountryAdapter(this, countries);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The language is read once here; the decoration, sorting, filtering and scroll-to-letter
        // code all use this value.
        language = LanguageUtils.getLanguage(this);
        // Sections group rows by the upper-cased first letter of the pinyin of the name shown for
        // the language; "zh_tw" uses getTw and other non-English languages use getNameCn. The id
        // is that letter's char code, so it is never negative and every row gets a section.
        recyclerView.addItemDecoration(new IndexItemDecoration(this, new IndexItemDecoration.IndexProvider() {
            @Override
            public long getSectionId(int adapterPosition) {
                String name = PinyinUtils.toPinyin("en".equals(language) ? countries.get(adapterPosition).getNameEn() :
                        ("zh_tw".equals(language) ? countries.get(adapterPosition).getTw() : countries.get(adapterPosition).getNameCn()));
                return Character.toUpperCase(name.charAt(0));
            }

            @Override
            public String getSectionName(int adapterPosition) {
                String name = PinyinUtils.toPinyin("en".equals(language) ? countries.get(adapterPosition).getNameEn() :
                        ("zh_tw".equals(language) ? countries.get(adapterPosition).getTw() : countries.get(adapterPosition).getNameCn()));
                return name.substring(0, 1).toUpperCase();
            }
        }));

        indexBar.setListener(this::onIndexTouched);
        searchTextWatcher = new AmountTextWatcher();

    }

    /**
     * Touching the index shows the letter hint, and that call also scrolls the list.
     */
    private void onIndexTouched(String s) {
        showLetterHint(s);
    }

    private void bindListeners() {
        searchInput.setOnKeyListener(keyListener);
        searchInput.addTextChangedListener(searchTextWatcher);
        searchTextWatcher.setChangeListener(searchCallback);
        searchInput.setOnTouchListener(touchListener);
        recyclerView.addOnScrollListener(scrollListener);
        adapter.setItemListener(clickListener);
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
        clearButton.setOnClickListener(this::onClearClick);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onClearClick(View view) {
        searchInput.setText("");
    }

    private void loadUser() {
        UserStore userStore = new UserStore(this);
        user = (UserBean) userStore.get("userBean");
        loadCountries();
    }

    private void loadCountries() {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        // The dialog can't be closed by an outside touch; both the success and the error path
        // dismiss it.
        builder.cancelTouchout(false);
        ProgressDialog dialog = builder.progress();
        dialog.show();

        UserRepository.getInstance()
                .getCountries(getLangParams())
                .subscribe(new BaseObserver(disposables) {
                    @Override
                    public void onNext(Object response) {
                        // An unchecked cast: the response is expected to be a List<CountryBean>.
                        onCountriesReceived((List<CountryBean>) response);
                    }

                    public void onCountriesReceived(List<CountryBean> countries) {
                        dialog.dismiss();
                        showCountries(countries);
                    }

                    @Override
                    public void onApiError(ApiError error) {
                        dialog.dismiss();
                        showToast(error.getMessage());
                        // The adapter is refreshed with the unchanged list before the error view
                        // replaces it.
                        adapter.notifyDataSetChanged();
                        showErrorState();
                    }

                });
    }

    public void showCountries(List<CountryBean> countries) {
        // A null or empty response shows the empty view and leaves both lists as they were.
        if (isListEmpty(countries)) {
            showEmptyState();
            return;
        }

        showListState();

        this.countries.clear();
        // allCountries takes the response list itself, while countries gets a copy of its
        // elements, so sorting countries never reorders the filter source.
        this.allCountries = countries;
        this.countries.addAll(countries);
        // English sorts by getPinyinEn; every other language, zh_tw included, sorts by
        // getPinyinCn. String.compareTo is case-sensitive.
        if (isStringNotEmpty(language) && "en".equals(language)) {
            Collections.sort(this.countries, (o1, o2) -> {
                return o1.getPinyinEn().compareTo(o2.getPinyinEn());
            });
        } else {
            Collections.sort(this.countries, (o1, o2) -> {
                return o1.getPinyinCn().compareTo(o2.getPinyinCn());
            });
        }

        adapter.notifyDataSetChanged();
    }

    private void onSearchTextChanged(Editable editable) {
        if (isTextNotEmpty(searchInput)) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
        // Runs on every change, including the setText("") from the clear button. Every name
        // contains "", so clearing the text restores the full list.
        filterCountries();
    }

    private boolean onSearchTouch(View view, MotionEvent motionEvent) {
        searchInput.setCursorVisible(true);
        // Returning false lets the EditText handle the touch as usual.
        return false;
    }

    private void onCountryPicked(View view, int pos) {
        Intent intent = new Intent();
        // pos indexes the current, possibly filtered, countries list the adapter shows.
        intent.putExtra("area", countries.get(pos));
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean onSearchKey(View view, int keyCode, KeyEvent event) {

        // Enter only hides the keyboard; returning false lets the key event go on to the EditText.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * 展示悬浮指示字母弹窗
     */
    private void showLetterHint(String s) {
        hintView.setText(s);
        hintView.setVisibility(View.VISIBLE);

        // Cancelling the earlier hide keeps the hint up until 500 ms after the last index touch.
        if (timerDisposable != null) {
            if (!timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
        }
        // The result comes back on the main thread, because the hide changes a view.
        timerDisposable = io.reactivex.Observable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Long>) this::hideLetterHint);

        disposables.add(timerDisposable);

        scrollToLetter(s);
    }

    private void hideLetterHint(Long aLong) {
        hintView.setVisibility(View.GONE);
    }

    private void scrollToLetter(String s) {

        // A linear scan for the first row whose pinyin starts with exactly s (case-sensitive),
        // brought to the top with offset 0; if no row matches, the list doesn't scroll.
        for (int i = 0; i < countries.size(); i++) {
            String first;
            if (isStringNotEmpty(language) && "en".equals(language)) {
                first = countries.get(i).getPinyinEn().substring(0, 1);
            } else {
                first = countries.get(i).getPinyinCn().substring(0, 1);
            }
            if (s.equals(first)) {
                layoutManager.scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    /**
     * 根据关键字过滤国家列表
     */
    private void filterCountries() {
        // The shown list is cleared first and refilled from allCountries, so each search starts
        // from the full data.
        countries.clear();
        String search = getTextTrimmed(searchInput);
        // Matching is a case-sensitive substring test on getNameEn for English and getNameCn
        // otherwise. Example: "an" matches "Japan" but not "Angola".
        if (isStringNotEmpty(language) && "en".equals(language)) {
            for (CountryBean item : allCountries) {
                if (item.getNameEn().contains(search)) {
                    countries.add(item);
                }
            }
        } else {
            for (CountryBean item : allCountries) {
                if (item.getNameCn().contains(search)) {
                    countries.add(item);
                }
            }
        }

        if (isListEmpty(countries)) {
            showEmptyState();
            return;
        }

        showListState();

        // allCountries is in response order, so the matches are sorted again the same way
        // showCountries sorts.
        if (isStringNotEmpty(language) && "en".equals(language)) {
            Collections.sort(this.countries, (o1, o2) -> {
                return o1.getPinyinEn().compareTo(o2.getPinyinEn());
            });
        } else {
            Collections.sort(this.countries, (o1, o2) -> {
                return o1.getPinyinCn().compareTo(o2.getPinyinCn());
            });
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The list, empty and error views are exclusive: each of these three methods shows one of them
     * and hides the other two.
     */
    private void showListState() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showErrorState() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

}
