/*
 * Shows the list of devices for the account. onCreate builds a vertical RecyclerView bound to a
 * DeviceAdapter, then loadDevices requests the devices once, with the language parameters, behind
 * a progress dialog. The result decides which of three views is shown: the list when it has at
 * least one device, an empty view when the reply is null or empty, and an error view with a toast
 * on an API error.
 */
package com.io.sdchain.ui.safecenter;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.DeviceInfo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DevicesActivity extends BaseActivity {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RelativeLayout emptyView;
    private RelativeLayout errorView;
    /**
     * The adapter is created over this list, which starts empty; loaded results go to the adapter
     * through setDevices and this field is not updated in this class.
     */
    private List<DeviceInfo> deviceList = new ArrayList<>();
    private DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_devices);
        bindViews();
        bindListeners();
        // The devices are loaded only here, so the list reflects the state at the time the screen
        // was created.
        loadDevices();
    }


    private void bindViews() {
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.noData);
        errorView = findViewById(R.id.errorData);

        adapter = new DeviceAdapter(this, deviceList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.device_titels));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClicked);
    }

    private void loadDevices() {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        // The dialog cannot be dismissed by touching outside, so it stays until the request ends
        // in one of the two callbacks.
        builder.cancelTouchout(false);

        ProgressDialog progress = builder.progress();
        progress.show();
        HashMap<String, String> params = new HashMap<>();
        params.putAll(getLangParams());
        AppRepository.getInstance().getDevices(params)
                .subscribe(new BaseObserver<List<DeviceInfo>>(disposables) {
                    @Override
                    public void onSuccess(List<DeviceInfo> devices) {
                        handleDevices(devices);
                    }

                    public void handleDevices(List<DeviceInfo> devices) {
                        // A null reply and an empty list are both treated as having no devices.
                        if (devices != null && devices.size() > 0) {
                            adapter.setDevices(devices);
                            showList();
                        } else {
                            showEmpty();
                        }
                        // The dialog is dismissed after the views are switched, on both branches.
                        progress.dismiss();
                    }

                    @Override
                    public void onApiError(ApiError apiError) {
                        progress.dismiss();
                        showToast(apiError.getMessage());
                        showError();
                    }
                });
    }

    /**
     * showList, showEmpty and showError each make one of the three views visible and set the other
     * two to GONE, so two states never show at once.
     */
    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showEmpty() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showError() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }
}
