/*
 * Collects a feedback text of up to nine pictures and submits it. Picked images come back through
 * onActivityResult and replace selectedMedia. Every picked image is then uploaded in one multipart
 * request, and the server's PictureBean list is stored in uploadedPictures. selectedMedia is the
 * same list object the PictureGridAdapter holds, and after an upload so is uploadedPictures, so
 * deletions in the grid change what onNextXuqiu later sends. Submission joins the uploaded paths
 * into one comma-separated "pics" value next to the trimmed text. On success the screen closes.
 */
package com.io.sdchain.ui.about;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.PictureBean;
import com.io.sdchain.utils.LogUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private EditText contentEdit;
    private TextView countText;
    private TextView imgCountText;
    private Button sendButton;

    private PictureGridAdapter adapter;
    /**
     * The same instance is given to the adapter and to the picker as its preselection. The
     * adapter's delete button removes items from this list directly.
     */
    private ArrayList<LocalMedia> selectedMedia = new ArrayList<>();
    /**
     * uploadPictures appends the current time in milliseconds to this prefix to form each
     * request's multipart boundary.
     */
    private final String boundaryPrefix = "apiclient-";
    /**
     * Null until an upload succeeds, and reset to null when a new upload starts, so a failed
     * upload leaves no "pics" in the submission.
     */
    private List<PictureBean> uploadedPictures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_feedback);
        // Views must be bound before bindListeners attaches the text watcher to contentEdit.
        bindViews();
        bindListeners();
        initToolbar();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerview_add_pic);
        contentEdit = findViewById(R.id.edt_info);
        countText = findViewById(R.id.txt_count);
        imgCountText = findViewById(R.id.txt_img_count);
        sendButton = findViewById(R.id.btn_send);
        adapter = new PictureGridAdapter(this, selectedMedia, true);
        // A three-column grid whose vertical scrolling is switched off, so the list does not
        // scroll up and down on its own.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        gridLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnPictureActionListener(new PictureGridAdapter.OnPictureActionListener() {
            @Override
            public void onAddClick(int position) {
                try {
                    // Opens the image picker for at most 9 images, with cropping and compression
                    // on. It is seeded with selectedMedia so earlier choices stay ticked. The
                    // result returns to onActivityResult under request code 13142. Any exception
                    // is swallowed, so if the picker fails to open, nothing changes.
                    PictureSelector.create(FeedbackActivity.this)
                            .openGallery(PictureMimeType.ofImage())
                            .loadImageEngine(GlideImageEngine.getInstance())
                            .maxSelectNum(9)
                            .enableCrop(true)
                            .freeStyleCropEnabled(true)
                            .compress(true)
                            .scaleEnabled(true)
                            .selectionMedia(selectedMedia)
                            .forResult(13142);
                } catch (Exception e) {
                }
            }

            @Override
            public void onDeleteClick(int position) {
                // The adapter passes the remaining image count, not a position: deleting one of 3
                // images shows "2/9".
                imgCountText.setText(position + "/9");
            }


            @Override
            public void onItemClick(int position) {
            }
        });
    }

    private void bindListeners() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts trimmed characters. For example, "  hi " shows "2/300". The send button
                // stays disabled while the text is empty or only whitespace.
                String trim = editable.toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    countText.setText("0/300");
                    sendButton.setEnabled(false);
                } else {
                    countText.setText(trim.length() + "/300");
                    sendButton.setEnabled(true);
                }
            }
        });
    }

    private void initToolbar() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.yj_txt_info);
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClick(v));
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * 图片回调方法
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker's request code is handled. Other codes, and a picker result other than
        // RESULT_OK, change nothing.
        switch (requestCode) {
            case 13142:
                // 图片选择结果回调
                if (resultCode == RESULT_OK) {
                    // The new result replaces the whole selection, and every chosen image is
                    // uploaded again, not just the newly added ones.
                    selectedMedia.clear();
                    selectedMedia.addAll(PictureSelector.obtainMultipleResult(data));
                    ArrayList<File> netFiles;
                    netFiles = new ArrayList<>();
                    for (int i = 0; i < selectedMedia.size(); i++) {
                        String path;
                        // The compressed copy is used when one exists, because the picker was
                        // asked to compress.
                        if (selectedMedia.get(i).isCompressed()) {
                            path = selectedMedia.get(i).getCompressPath();
                        } else {
                            path = selectedMedia.get(i).getPath();
                        }
                        netFiles.add(new File(path));
                    }

                    LogUtils.log("netFiles :" + netFiles);
                    //查询上传图片
                    uploadPictures(netFiles);

                }
                break;
        }
    }

    private void uploadPictures(ArrayList<File> netFiles) {
        // Cleared first, so that until this upload succeeds, onNextXuqiu sends no pictures from an
        // older selection.
        uploadedPictures = null;
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder(boundaryPrefix + System.currentTimeMillis());

        for (int i = 0; i < netFiles.size(); i++) {
            // Each image becomes one form part named "file" with its own file name, always typed
            // image/jpeg.
            multipartBuilder.addFormDataPart("file", netFiles.get(i).getName(), RequestBody.create(MediaType.parse("image/jpeg"), netFiles.get(i)));
        }
        multipartBuilder.setType(MultipartBody.FORM);
        final MultipartBody requestBody = multipartBuilder.build();
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        AppRepository.getInstance().uploadPicture(requestBody).subscribe(new BaseObserver<List<PictureBean>>(disposables) {
            @Override
            public void onSuccess(List<PictureBean> pictureBeans) {
                // 将数据显示到 UI 上
                handlePictures(pictureBeans);
            }

            public void handlePictures(List<PictureBean> pictureBeans) {
                progressDialog.dismiss();
                // The grid and the count are only replaced when isNotNull accepts the list. The
                // count shows how many pictures the server returned.
                if (isNotNull(pictureBeans)) {
                    uploadedPictures = pictureBeans;
                    adapter.updateData(selectedMedia, uploadedPictures);
                    imgCountText.setText(pictureBeans.size() + "/9");
                }
            }

            @Override
            public void onApiError(ApiError e) {
                progressDialog.dismiss();
                showToastAtCenter(e.getMessage());
            }
        });
    }

    /**
     * 提交意见反馈
     *
     * @param view
     */
    public void onNextXuqiu(View view) {
        String content = contentEdit.getText().toString().trim();
        HashMap<String, String> param = new HashMap<>();
        param.put("content", content);
        // Joins the paths with commas. For example, paths "a" and "b" give "a,b," and the
        // substring below trims it to "a,b".
        if (uploadedPictures != null && uploadedPictures.size() > 0) {
            String pics = "";
            for (int i = 0; i < uploadedPictures.size(); i++) {
                pics += uploadedPictures.get(i).getPath() + ",";
            }
            param.put("pics", pics.length() > 1 ? pics.substring(0, pics.length() - 1) : pics);
        }
        param.putAll(getLangParams());
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        AppRepository.getInstance().submitSuggestion(param).subscribe(new
                BaseObserver<PictureBean>(disposables) {
                    @Override
                    public void onSuccess(PictureBean pictureBean) {
                        handleResult(pictureBean);
                    }

                    public void handleResult(PictureBean response) {
                        progressDialog.dismiss();
                        // The screen is closed as soon as the server accepts. The toast is shown
                        // through this activity's showToastAtCenter.
                        finish();
                        showToastAtCenter(R.string.feed_ok_submit);
                    }

                    @Override
                    public void onApiError(ApiError e) {
                        progressDialog.dismiss();
                        showToastAtCenter(e.getMessage());
                    }
                });
    }

}
