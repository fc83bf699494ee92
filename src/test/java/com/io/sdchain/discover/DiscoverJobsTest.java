/*
 * Drives the discover and about screens under Robolectric against the test server, checking what
 * they show and what the server records afterwards. Every test makes its own account through
 * logIn, which also keeps that account's id in userId so filedBy can find the feedback the screens
 * send. News and weekly lists are reached through list, which searches FoundFragment's child
 * fragments. Pictures reach the feedback screen through pick, which answers the picker's intent
 * with LocalMedia items backed by temp files, and serverText reads the uploaded files back for
 * comparison.
 */
package com.io.sdchain.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.io.sdchain.R;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.ui.about.AboutUsActivity;
import com.io.sdchain.ui.about.FeedbackActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.main.discover.FoundFragment;
import com.io.sdchain.ui.main.discover.NewsFragment;
import com.io.sdchain.ui.main.discover.ProjectWeeklyFragment;
import com.io.sdchain.ui.webview.WebViewActivity;
import com.io.sdchain.utils.LanguageUtils;
import com.luck.picture.lib.entity.LocalMedia;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import io.reactivex.disposables.CompositeDisposable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Discover and about jobs: news and project-weekly articles (FoundFragment on MainActivity's third
 * tab), about us with its pages and version check, and feedback with pictures.
 */
public class DiscoverJobsTest extends JobTest {

    /**
     * Id of the account the latest logIn call created; filedBy matches the server's feedback rows
     * against it, so a test must log in before it reads feedback.
     */
    private String userId;

    @Test
    public void readsNewsAndProjectWeeklyArticles() throws Exception {
        MainActivity main = logIn();
        FoundFragment found = foundTab(main);
        RecyclerView newsList = list(found, NewsFragment.class);
        RecyclerView weeklyList = list(found, ProjectWeeklyFragment.class);
        // The server's own first pages (15 rows each, type 0 for news and type 1 for weekly) are
        // what both lists must match in size and order.
        JsonArray news = ok(token(), "api/basic/common/news_list?rows=15&page=1&type=0").getAsJsonArray();
        JsonArray weekly = ok(token(), "api/basic/common/news_list?rows=15&page=1&type=1").getAsJsonArray();
        // Both adapters fill asynchronously, so await polls until each holds exactly as many rows
        // as the server returned.
        await("both lists", () -> newsList.getAdapter().getItemCount() == news.size()
                && weeklyList.getAdapter().getItemCount() == weekly.size());
        // The tab at index 1 holds the project weekly list.
        assertEquals(main.getString(R.string.found_project_weekly),
                ((TabLayout) found.getView().findViewById(R.id.tablayout)).getTabAt(1).getText());
        assertEquals(title(weekly, 0), text(item(weeklyList, 0), R.id.tv_title));

        JsonObject first = news.get(0).getAsJsonObject();
        assertEquals(first.get("title").getAsString(), text(item(newsList, 0), R.id.tv_title));
        // created_time is in epoch milliseconds; formatting it with the same pattern in the
        // default time zone must give the text the row shows.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(first.get("created_time").getAsLong())),
                text(item(newsList, 0), R.id.tv_time));
        // Tapping a row starts the article screen with the row's newsId as url_id, not with a page
        // URL.
        item(newsList, 0).performClick();
        Intent article = next(main);
        assertEquals(first.get("newsId").getAsString(), article.getStringExtra("url_id"));
        WebViewActivity web = open(WebViewActivity.class, article);
        // The article arrives as HTML passed to loadDataWithBaseURL, so the check reads the last
        // such data and only needs it to contain the title.
        await("article", () -> shadowOf(web.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web.webView).getLastLoadDataWithBaseURL().data.contains(first.get("title").getAsString()));
        // The title bar shows the news section label, not the article's own title.
        assertEquals(main.getString(R.string.found_news), text(web, R.id.tv_title));
        // Opening the article counts one read on the server, so the same first row now reports one
        // more read than before.
        JsonObject again = ok(token(), "api/basic/common/news_list?rows=15&page=1&type=0").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(first.get("readNum").getAsInt() + 1, again.get("readNum").getAsInt());
    }

    @Test
    public void listsPageByPageRefreshAndReportAMissingArticle() throws Exception {
        // Seventeen extra weekly rows make the list longer than one page of 15, so a second page
        // must exist.
        for (int i = 0; i < 17; i++) {
            ok(token(), "stub/news?type=1&title=Weekly+extra+" + i + "&content=x");
        }
        MainActivity main = logIn();
        // Asking for 100 rows on page 1 gives the full count the list should reach once every page
        // is loaded.
        int weeklyTotal = ok(token(), "api/basic/common/news_list?rows=100&page=1&type=1").getAsJsonArray().size();
        FoundFragment found = foundTab(main);
        RecyclerView weeklyList = list(found, ProjectWeeklyFragment.class);
        await("first page", () -> weeklyList.getAdapter().getItemCount() == 15);
        SmartRefreshLayout weeklyRefresh = (SmartRefreshLayout) weeklyList.getParent();
        // autoLoadMore returns true because loading more is still allowed after a full first page.
        assertTrue(weeklyRefresh.autoLoadMore());
        // The second page brings weeklyTotal - 15 rows; with a total of 20, for example, it brings
        // 5.
        await("second page", () -> weeklyList.getAdapter().getItemCount() == weeklyTotal);
        // A page of fewer than 10 rows is the last one: no further load-more starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the short last page the layout refuses another load-more, so autoLoadMore now
        // returns false.
        assertFalse(weeklyRefresh.autoLoadMore());
        // A refresh drops the later pages and refills from page 1, so the count falls back to 15.
        pullAndScroll(weeklyList);
        await("weekly refreshed", () -> weeklyList.getAdapter().getItemCount() == 15);

        // Pull to refresh starts again at page 1, newest first
        RecyclerView newsList = list(found, NewsFragment.class);
        await("news", () -> newsList.getAdapter().getItemCount() > 0);
        pullAndScroll(newsList);
        await("news refreshed", () -> newsList.getAdapter().getItemCount() > 0);
        // The headline is added after the news list has loaded, so it can only show once a refresh
        // fetches page 1 again.
        ok(token(), "stub/news?type=0&title=Fresh+headline&content=Body");
        ((SmartRefreshLayout) newsList.getParent()).autoRefresh();
        await("refreshed", () -> newsList.getAdapter().getItemCount() > 0 && "Fresh headline".equals(text(item(newsList, 0), R.id.tv_title)));
        int newsTotal = ok(token(), "api/basic/common/news_list?rows=100&page=1&type=0").getAsJsonArray().size();
        // After the refresh only page 1 is shown: 15 rows, or all of them when the server has
        // fewer.
        assertEquals(Math.min(15, newsTotal), newsList.getAdapter().getItemCount());

        // An article the server does not have shows the server's message
        open(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("title", "t").putExtra("url_id", "99999"));
        // The server's message is accepted in either of its two languages.
        await("error", () -> "News not found".equals(lastToast()) || "资讯不存在".equals(lastToast()));
    }

    @Test
    public void aboutUsShowsVersionPagesAndChecksForUpdates() throws Exception {
        // The stub release is set to code 18 before the screen opens, so the check the screen runs
        // on opening compares against it.
        ok(token(), "stub/release?versionCode=18");
        AboutUsActivity about = aboutUs();
        assertEquals("1.5.1", text(about, R.id.txt_version_namae)); // the manifest's versionName
        // The silent check against the server's release, 18 as the app's own code: up to date
        await("silent check", () -> ReflectionHelpers.<CompositeDisposable>getField(about, "disposables").size() == 0);
        // Equal codes keep the current-version label and hide the new-version one.
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_version_current).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.tv_version_new).getVisibility());

        // The page URL follows the language stored at the moment of the tap: English gets the _en
        // file, zh_tw the _tw file, and plain zh the file with no suffix.
        LanguageUtils.setLanguage(app, "en");
        click(about, R.id.rl_agreement);
        WebViewActivity agreement = open(WebViewActivity.class, next(about));
        assertEquals(about.getString(R.string.about_us_agreement), text(agreement, R.id.tv_title));
        assertEquals("https://static.appsite.example/appstatic/serviceAgreement_en.html",
                shadowOf(agreement.webView).getLastLoadedUrl());
        LanguageUtils.setLanguage(app, "zh_tw");
        click(about, R.id.rl_user_manual);
        assertEquals("https://static.appsite.example/appstatic/FAQ_tw.html", next(about).getStringExtra("url"));
        LanguageUtils.setLanguage(app, "zh");
        click(about, R.id.rl_agreement);
        assertEquals("https://static.appsite.example/appstatic/serviceAgreement.html", next(about).getStringExtra("url"));

        // A higher code, 19, together with a description makes the manual check offer an update.
        ok(token(), "stub/release?versionCode=19&desc=Faster+trading");
        try {
            click(about, R.id.rl_version);
            await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            // The dialog's text is the release's desc as the server returns it.
            assertEquals("Faster trading", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_descrie)).getText().toString());
            assertEquals(View.VISIBLE, about.findViewById(R.id.tv_version_new).getVisibility());
            assertEquals(View.GONE, about.findViewById(R.id.tv_version_current).getVisibility());
        } finally {
            // Setting the release back to code 18 in finally keeps later tests from seeing a
            // pending update, even when an assertion above fails.
            ok(token(), "stub/release?versionCode=18&desc=Bug+fixes+and+improvements.");
        }
    }

    @Test
    public void sendsFeedbackWithPictures() throws Exception {
        AboutUsActivity about = aboutUs();
        click(about, R.id.rl_yijian);
        FeedbackActivity feedback = open(FeedbackActivity.class, next(about));
        // An empty (or blank) text cannot be sent: the counter shows 0 and send stays off
        assertFalse(feedback.findViewById(R.id.btn_send).isEnabled());
        type(feedback, R.id.edt_info, "   ");
        assertEquals("0/300", text(feedback, R.id.txt_count));
        assertFalse(feedback.findViewById(R.id.btn_send).isEnabled());
        type(feedback, R.id.edt_info, "  Charts please  ");
        // The counter counts trimmed text: 17 characters are typed and 13 remain once the two
        // leading and two trailing spaces are gone.
        assertEquals("13/300", text(feedback, R.id.txt_count));
        assertTrue(feedback.findViewById(R.id.btn_send).isEnabled());

        // The picture contents are plain text, so the uploaded files can be compared with what was
        // picked.
        byte[][] bytes = {"first picture".getBytes(StandardCharsets.UTF_8), "second picture".getBytes(StandardCharsets.UTF_8)};
        pick(feedback, bytes);
        // Waiting for 2/9 lets both picks finish being handled before the send.
        await("upload", () -> "2/9".equals(text(feedback, R.id.txt_img_count)));
        click(feedback, R.id.btn_send);
        // The screen finishes itself once the server has accepted the suggestion.
        await("filed", feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feed_ok_submit), lastToast());

        JsonObject filed = filedBy(userId);
        // The server holds the trimmed text.
        assertEquals("Charts please", filed.get("content").getAsString());
        JsonArray pics = filed.getAsJsonArray("pics");
        assertEquals(2, pics.size());
        for (int i = 0; i < 2; i++) {
            // Pictures are filed in pick order. Each stored path, minus its first character, is
            // fetched from the server and must hold the matching bytes, including those of the
            // picture that came back uncompressed.
            assertEquals(new String(bytes[i], StandardCharsets.UTF_8), serverText(pics.get(i).getAsString().substring(1)));
        }
    }

    @Test
    public void deletedPictureIsNotFiledAndNineFillTheGrid() throws Exception {
        logIn();
        FeedbackActivity feedback = open(FeedbackActivity.class);
        type(feedback, R.id.edt_info, "Two pictures, one kept");
        pick(feedback, new byte[][]{"dropped".getBytes(StandardCharsets.UTF_8), "kept".getBytes(StandardCharsets.UTF_8)});
        await("upload", () -> "2/9".equals(text(feedback, R.id.txt_img_count)));
        RecyclerView grid = feedback.findViewById(R.id.recyclerview_add_pic);
        // Deleting the first cell removes the dropped picture, which leaves the kept picture plus
        // the add cell: hence 1/9 and two items.
        item(grid, 0).findViewById(R.id.img_del).performClick();
        assertEquals("1/9", text(feedback, R.id.txt_img_count));
        assertEquals(2, grid.getAdapter().getItemCount());
        click(feedback, R.id.btn_send);
        await("filed", feedback::isFinishing);
        JsonArray pics = filedBy(userId).getAsJsonArray("pics");
        assertEquals(1, pics.size());
        assertEquals("kept", serverText(pics.get(0).getAsString().substring(1)));

        // With the picker's maximum of 9 the add cell goes away
        FeedbackActivity full = open(FeedbackActivity.class);
        // Nine pictures, the picker's limit, are picked in a single pick.
        byte[][] nine = new byte[9][];
        for (int i = 0; i < 9; i++) {
            nine[i] = ("picture " + i).getBytes(StandardCharsets.UTF_8);
        }
        pick(full, nine);
        await("upload", () -> "9/9".equals(text(full, R.id.txt_img_count)));
        RecyclerView fullGrid = full.findViewById(R.id.recyclerview_add_pic);
        // Nine cells and no add cell: once the limit is reached the grid shows only pictures.
        assertEquals(9, fullGrid.getAdapter().getItemCount());
        // The last cell is now a picture, so tapping its add view must start nothing.
        item(fullGrid, 8).findViewById(R.id.img_add_pic).performClick();
        assertNull(next(full));
    }

    /** Taps the grid's add cell and answers the picker it opens with new files of these contents. */
    private void pick(FeedbackActivity feedback, byte[][] contents) throws Exception {
        Thread.sleep(850); // the picker ignores a second start within 800 ms of the last one
        RecyclerView grid = feedback.findViewById(R.id.recyclerview_add_pic);
        // Taps the grid's last item, where the add cell sits while fewer than nine pictures are
        // shown.
        item(grid, grid.getAdapter().getItemCount() - 1).findViewById(R.id.img_add_pic).performClick();
        Intent picker = next(feedback);
        assertNotNull("picker opened", picker);
        // One LocalMedia per content, each backed by a temp file in the app's cache dir that holds
        // those bytes.
        ArrayList<LocalMedia> picked = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            File file = File.createTempFile("pick", ".jpg", app.getCacheDir());
            Files.write(file.toPath(), contents[i]);
            LocalMedia media = new LocalMedia();
            // The picker returns compressed copies; the first one here came back uncompressed
            media.setPath(i == 0 ? file.getPath() : "/original/" + file.getName());
            // For later items, path names a location under /original/ rather than the temp file,
            // and the real file sits in compressPath. The uploaded bytes therefore show that the
            // screen sends compressPath for compressed items and path otherwise.
            media.setCompressed(i > 0);
            media.setCompressPath(i > 0 ? file.getPath() : null);
            picked.add(media);
        }
        // Delivers the list under extra_result_media as an OK result for the picker's intent,
        // which reaches the screen's onActivityResult.
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_result_media", picked));
    }

    /** The last suggestion the server holds from this user. */
    private static JsonObject filedBy(String user) throws Exception {
        // Scans every feedback row the stub holds and keeps the last one from this user, so a
        // user's latest suggestion is the one returned.
        JsonObject last = null;
        for (JsonElement e : ok(token(), "stub/feedback").getAsJsonArray()) {
            if (user.equals(e.getAsJsonObject().get("userId").getAsString())) {
                last = e.getAsJsonObject();
            }
        }
        assertNotNull("feedback filed", last);
        return last;
    }

    private static String serverText(String path) throws Exception {
        // Fetches a stored file from the test server's base URL; the try-with-resources closes the
        // response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + path).build()).execute()) {
            return response.body().string();
        }
    }

    /**
     * Each call registers a new account under a fresh email() name and signs it in, so tests do
     * not share feedback rows.
     */
    private MainActivity logIn() {
        String name = email();
        userId = server.addUser(name, PASSWORD);
        return open(MainActivity.class, logIn(name, PASSWORD));
    }

    /** About us as a logged-in user opens it: Mine tab, then its row. */
    private AboutUsActivity aboutUs() {
        MainActivity main = logIn();
        // Index 3 of the bottom bar is the Mine tab; idling for one second lets the tab switch
        // settle before the about row is clicked.
        main.bottomNavigationBar.selectTab(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.layout_aboutus).performClick();
        return open(AboutUsActivity.class, next(main));
    }

    private static FoundFragment foundTab(MainActivity main) {
        // Index 2 of the bottom bar is the discover tab.
        main.bottomNavigationBar.selectTab(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragment(main, FoundFragment.class);
    }

    /**
     * Searches the activity's top-level fragments and fails with the type's name, rather than
     * returning null, when none of them matches.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Pulls the list down and scrolls it before the server answers. */
    private static void pullAndScroll(RecyclerView list) {
        SmartRefreshLayout layout = (SmartRefreshLayout) list.getParent();
        // Calls the refresh listener held in the layout's mRefreshListener field directly, by
        // reflection, so the refresh starts without a drag gesture.
        scrollAfter(list, () -> ((OnRefreshListener) ReflectionHelpers.getField(layout, "mRefreshListener")).onRefresh(layout));
    }

    /**
     * Searches the children of the given fragment, because the news and weekly lists are fragments
     * inside FoundFragment's tabs; each one keeps its list under the recycler id.
     */
    private static RecyclerView list(Fragment parent, Class<? extends Fragment> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.recycler);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String title(JsonArray list, int row) {
        return list.get(row).getAsJsonObject().get("title").getAsString();
    }
}
