/*
 * Sets up a gesture lock pattern that must be drawn twice. onSelect keeps the first drawing in
 * firstGesture and confirmGesture and previews it in the small grid. A second drawing equal to it
 * is saved by saveGesture, while a different one shows an error, resets both grids and starts
 * over. saveGesture replaces the stored gesture row for the current user id and closes the screen.
 */
package com.io.sdchain.ui.safecenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.NineCircularGridLayout;
import com.io.sdchain.widget.NineCircularLittleGridLayout;

import java.util.List;

public class GestureSettingActivity extends BaseActivity implements NineCircularGridLayout.OnSelectListener{

    public TextView titleView;
    TextView tipText;
    NineCircularGridLayout gestureGrid;
    TextView retryText;
    NineCircularLittleGridLayout littleGestureGrid;

    /**
     * Both fields hold the first drawing's pattern string after one draw and are set to null after
     * a mismatch, so an empty firstGesture means the next drawing is a first attempt.
     */
    private String firstGesture;
    private String confirmGesture;
    AppCache preferences;

    UserStore cacheStore;
    UserBean userInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_setting);
        bindViews();
        loadData();
        bindListeners();
    }

    @Override
    protected void beforeCreate(){
        setStatusBar();
    }


    private void bindViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.gesture_login_title));
        tipText = findViewById(R.id.set_gesture_tip_tv);
        gestureGrid = findViewById(R.id.nine_grid_layout);
        retryText = findViewById(R.id.set_gesture_agin_tv);
        tipText = findViewById(R.id.set_gesture_tip_tv);
        littleGestureGrid = findViewById(R.id.nine_grid_little_layout);
        retryText.setVisibility(View.GONE);
        gestureGrid.setOnSelectListener(this);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClicked);
    }


    private void loadData() {
        preferences = AppCache.getInstance();
        cacheStore = new UserStore(this);
        //用户登录信息
        userInfo = (UserBean) cacheStore.get("userBean");
    }


    @Override
    public boolean onSelect(String orderGesture, List<Integer> pathItemList) {
        // Example: drawing A sets both fields to A and returns false; drawing A again matches
        // confirmGesture and is saved; drawing B instead differs from firstGesture, so the grids
        // reset, both fields become null and true is returned.
        if (!TextUtils.isEmpty(firstGesture)) {
            if (orderGesture.equals(confirmGesture)) {
                saveGesture();
            } else if (!orderGesture.equals(firstGesture)) {
                tipText.setText(R.string.gesture_login_err_1);
                tipText.setTextColor(ContextCompat.getColor(this, R.color.color_FF4500));
                gestureGrid.reset();
                littleGestureGrid.reset();
                confirmGesture = firstGesture = null;
                return true;
            }
        } else {
            tipText.setText(R.string.gesture_login_err_2);
            tipText.setTextColor(ContextCompat.getColor(this, R.color.color_959595));
            // The small grid shows the first pattern while the user repeats it.
            littleGestureGrid.setSelectedPathItemIdList(pathItemList);
            confirmGesture = orderGesture;
        }
        // Reached after a first drawing or a successful save, and records the latest pattern as
        // the first one.
        firstGesture = orderGesture;
        return false;
    }

    @Override
    public void onSelectError(String error, int error_type) {
        // Every selection error shows the same message; error and error_type are not read.
        tipText.setText(R.string.gesture_login_err_3);
        tipText.setTextColor(ContextCompat.getColor(this, R.color.color_FF4500));
    }

    private void saveGesture() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
        BiologyInfoDao biologyInfoDao = databaseManager.getDaoSession().getBiologyInfoDao();
        BiologyInfo biologyInfo = new BiologyInfo();
        // Type "2" marks the row as a gesture record; the delete below matches this type together
        // with the user id, so only this user's earlier gesture is replaced.
        biologyInfo.setType("2");
        // The pattern string is passed through CryptoUtil.hashPassword before it is stored.
        biologyInfo.setPsdinfo(CryptoUtil.hashPassword(confirmGesture));
        // The user id from AppCache, defaulting to an empty string when absent, is stored as the
        // token that ties the row to the user.
        biologyInfo.setToken(AppCache.getInstance().getString("id", ""));
        // remove any previous gesture record of this user before inserting the new one
        biologyInfoDao.queryBuilder()
                .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", "")))
                .where(BiologyInfoDao.Properties.Type.eq("2"))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
        // Because the matching rows were deleted first, at most one gesture row per id and type
        // remains after this insert.
        biologyInfoDao.insert(biologyInfo);

        finish();
    }

}
