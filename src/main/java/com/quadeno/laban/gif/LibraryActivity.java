/*
 * Shows the user's uploaded faces in a three-column grid and lets them add new ones with the
 * camera or delete several at once. GetStickers fetches one page at a time from StickerAPI and
 * appends it to facesList. Scrolling near the bottom raises mPage and fetches the next page until
 * mIsEndPage is set. Selection mode is held in isDeleting and selectedList, which the FacesAdapter
 * view holders read and change. A successful delete or upload calls reset() and then startGet(),
 * so the grid is rebuilt from page 1. Every fetch or upload failure shows the shared error view
 * and hides the action buttons.
 */
package com.quadeno.laban.gif;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.persistent.Emotion;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.StickerImageLoader;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryActivity extends TransitionActivity {
    /**
     * Last list passed to onGetCompleted, which is the same object as facesList. It stays null
     * until the first fetch finishes.
     */
    List<Face> faces;
    TextView mSelectedCount;
    TextView tvDone;
    ImageView ivTrash;
    LinearLayout mLayoutDelete;
    RelativeLayout mViewEmpty;
    TextView mEmptyText;
    TextView mEmptyContent;
    Button mBtnRetry;
    /**
     * True while the grid is in multi-select delete mode. Each view holder checks it on bind and
     * on click.
     */
    boolean isDeleting = false;
    /**
     * Ids of the faces marked for deletion. Clicks add or remove an id only after a contains
     * check, so an id is not added twice by clicking.
     */
    List<String> selectedList = new ArrayList<>();
    FacesAdapter facesAdapter;
    private static final int REQUEST_TAKE_NEW_PHOTO = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 7;
    private GetStickers mGetStickers;

    private GridLayoutManager mGridLayoutManager;
    protected RecyclerView mRecyclerView;
    /**
     * Faces gathered across every page fetched so far. reset() empties it so the next fetch starts
     * again from page 1.
     */
    private List<Face> facesList = new ArrayList<>();
    private View mNoNetworkView;

    /**
     * One-based page number that GetStickers sends to the API. startGetMore increments it before
     * fetching.
     */
    public int mPage = 1;
    private boolean mIsLoading = false;
    private boolean mIsEndPage = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        setSupportActionBar((Toolbar) findViewById(R.id.actionbar));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNoNetworkView = findViewById(R.id.empty_view);
        mNoNetworkView.setVisibility(View.GONE);

        mEmptyText = (TextView) mNoNetworkView.findViewById(R.id.tvEmptyTitle);
        mEmptyContent = (TextView) mNoNetworkView.findViewById(R.id.tvEmptyContent);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // Three faces per row.
        mGridLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setMotionEventSplittingEnabled(false);
        mRecyclerView.setAdapter(initAdapter());
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount;
            int totalItemCount;
            int pastVisiblesItems;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging is checked only on downward scrolls and only while a network is
                // available.
                if (dy > 0 && NetworkUtils.isNetworkConnected(LibraryActivity.this)) {
                    visibleItemCount = mGridLayoutManager.getChildCount();
                    totalItemCount = mGridLayoutManager.getItemCount();
                    pastVisiblesItems = mGridLayoutManager.findFirstVisibleItemPosition();
                    if (!isLoading() && !isEndPage()) {
                        // The last item is on screen. For example, 9 visible children starting at
                        // position 21 of 30 items gives 21 + 9 = 30 >= 30, so the next page loads.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // The flag is set before the fetch starts so that later scroll events
                            // during the request do not start another one. GetStickers.onSuccess
                            // clears it.
                            setLoading(true);
                            startGetMore();
                        }
                    }
                }
            }
        });
        mLayoutDelete = (LinearLayout) findViewById(R.id.layout_delete);
        mLayoutDelete.setVisibility(View.GONE);
        mLayoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Tapping the delete bar with nothing selected does nothing.
                if (selectedList.size() > 0) {
                    String title;
                    String msg;
                    // One selected face uses the singular strings. Otherwise the message is
                    // formatted with the count.
                    if (selectedList.size() == 1) {
                        title = getResources().getString(R.string.delete_face_1);
                        msg = getResources().getString(R.string.delete_face_msg_1);
                    } else {
                        title = getResources().getString(R.string.delete_face);
                        msg = getResources().getString(R.string.delete_face_msg, selectedList.size());
                    }

                    new AlertDialog.Builder(LibraryActivity.this)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Connectivity is checked only after the user confirms.
                                    // Without a network only a toast is shown and the selection is
                                    // kept.
                                    if (!NetworkUtils.isNetworkConnected(LibraryActivity.this)) {
                                        Toast.makeText(LibraryActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                                    } else
                                        new DoDeleteFaces(selectedList).execute();

                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                }
            }
        });
        mViewEmpty = (RelativeLayout) findViewById(R.id.view_empty);
        mViewEmpty.setVisibility(View.GONE);
        mSelectedCount = (TextView) mLayoutDelete.findViewById(R.id.tv_sellected);
        // Starts the counter label at the current selection size, which is 0 at creation.
        if (selectedList != null)
            mSelectedCount.setText(getResources().getString(R.string.remove_face, selectedList.size()));

        tvDone = (TextView) findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves selection mode, drops every pick and removes the bottom padding kept for
                // the delete bar. notifyDataSetChanged rebinds every cell so the selection
                // backgrounds and badges go away.
                isDeleting = false;
                selectedList.clear();
                mLayoutDelete.setVisibility(View.GONE);
                mRecyclerView.setPadding(0, 0, 0, 0);
                tvDone.setVisibility(View.GONE);
                // The trash icon comes back only if the last loaded list had faces.
                if (faces.size() > 0) ivTrash.setVisibility(View.VISIBLE);
                facesAdapter.notifyDataSetChanged();
                findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            }
        });


        ivTrash = (ImageView) findViewById(R.id.ivTrash);
        ivTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters selection mode with nothing selected. Rebinding every cell switches them
                // to the selection backgrounds, and the bar starts in its disabled colour.
                isDeleting = true;
                facesAdapter.notifyDataSetChanged();
                ivTrash.setVisibility(View.GONE);
                tvDone.setVisibility(View.VISIBLE);
                mLayoutDelete.setVisibility(View.VISIBLE);
                mLayoutDelete.setBackgroundColor(getResources().getColor(R.color.delete_deable));
                // The 100 pixels of bottom padding keep the delete bar from covering the last row.
                // setPadding takes pixels, not dp.
                mRecyclerView.setPadding(0, 0, 0, 100);
                findViewById(R.id.btn_camera).setVisibility(View.GONE);
            }
        });
        mBtnRetry = (Button) mNoNetworkView.findViewById(R.id.btnRetry);
        mBtnRetry.setVisibility(View.VISIBLE);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retries only if a network is now present. Otherwise the error view stays up.
                if (NetworkUtils.isNetworkConnected(LibraryActivity.this)) {
                    startGet();
                    mNoNetworkView.setVisibility(View.GONE);
                    findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
                } else mNoNetworkView.setVisibility(View.VISIBLE);

            }
        });

        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCheckCameraPermission();
            }
        });
        // First load at startup. Without a network the error view is shown and the actions are
        // hidden instead.
        if (NetworkUtils.isNetworkConnected(LibraryActivity.this)) {
            startGet();
        } else {
            mNoNetworkView.setVisibility(View.VISIBLE);
            noNetworkState();
        }
    }

    /**
     * Hides every action that needs the server: camera, delete bar, done and trash. It is used
     * whenever the error view is shown.
     */
    private void noNetworkState() {
        findViewById(R.id.btn_camera).setVisibility(View.GONE);
        mLayoutDelete.setVisibility(View.GONE);
        tvDone.setVisibility(View.GONE);
        ivTrash.setVisibility(View.GONE);
    }

    /**
     * Only the most recent GetStickers is tracked. cancel(true) also lets its worker thread be
     * interrupted.
     */
    protected void cancelGet() {
        if (mGetStickers != null) {
            mGetStickers.cancel(true);
        }
    }

    /**
     * Goes back to page 1, clears the end-of-list flag and drops the gathered faces before a full
     * reload.
     */
    private void reset() {
        setPage(1);
        setEndPage(false);
        facesList.clear();
    }

    /**
     * Any running fetch is cancelled first so two tasks do not append to facesList at once. The
     * thread pool executor lets the fetch run alongside other AsyncTasks instead of waiting on the
     * default serial queue.
     */
    protected void startGet() {
        cancelGet();
        mGetStickers = new GetStickers();
        mGetStickers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The page number is raised before the task starts because GetStickers reads getPage() in the
     * background.
     */
    protected void startGetMore() {
        mPage++;
        startGet();
    }

    /**
     * PermissionUtil picks one callback. First-time ask and previously-denied both request the
     * permission again. Disabled shows a guide to app settings. Granted opens CameraActivity
     * straight away.
     */
    public void startCheckCameraPermission() {
        PermissionUtil.checkPermission(this, Manifest.permission.CAMERA, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                ActivityCompat.requestPermissions(LibraryActivity.this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(LibraryActivity.this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA);
            }

            @Override
            public void onPermissionDisabled() {
                // Uses the system locale, not the app's. When its language is "vi", the settings
                // labels passed into the guide text are in Vietnamese.
                if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi"))
                    showGuideOpenSetting(getResources().getString(R.string.permission_force_camera, "Quyền/Cho phép", "Máy ảnh"));
                else
                    showGuideOpenSetting(getResources().getString(R.string.permission_force, "Permissions", "Camera"));
            }

            @Override
            public void onPermissionGranted() {
                startActivityForResult(new Intent(LibraryActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
    int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                try {
                    // The try block also covers an empty grantResults array, which Android
                    // delivers when the request is interrupted.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(LibraryActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
                    } else {
                        showMessageAndFinish(getResources().getString(R.string.permission_camera));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Opens a dialog with the given text and a camera icon. Its button opens this app's details
     * page in system settings through a package URI, then closes the dialog.
     * FLAG_ACTIVITY_NEW_TASK starts settings as its own task.
     */
    private void showGuideOpenSetting(String message) {
        final CustomDialog customDialog = new CustomDialog(this);
        View view = LayoutInflater.from(LibraryActivity.this).inflate(R.layout.dialog_open_setting, null);
        customDialog.setCustomContentView(view);
        TextView tvText = (TextView) view.findViewById(R.id.tvSum);
        tvText.setText(message);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera));
        Button btnDone = (Button) view.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Shows the message in a permission-themed dialog whose OK button only dismisses it.
     */
    private void showMessageAndFinish(String message) {
        new android.app.AlertDialog.Builder(LibraryActivity.this, R.style.PermissionDialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful camera result is handled. The image path extra from CameraActivity is
        // wrapped as a UrlImage on a new Face and uploaded.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_NEW_PHOTO:

                    Face face = new Face();
                    face.image = new Image.UrlImage(data.getStringExtra(CameraActivity.EXTRA_TAKEN_IMAGE_PATH));
                    if (NetworkUtils.isNetworkConnected(LibraryActivity.this)) {
                        new DoUploadNewFace(face).execute();
                    } else {
                        Toast.makeText(LibraryActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        if (id == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // In selection mode, Back leaves the mode like the Done button, except that the trash icon
        // is always shown again. Otherwise it leaves the screen.
        if (isDeleting) {
            isDeleting = false;
            selectedList.clear();
            mLayoutDelete.setVisibility(View.GONE);
            mRecyclerView.setPadding(0, 0, 0, 0);
            tvDone.setVisibility(View.GONE);
            ivTrash.setVisibility(View.VISIBLE);
            facesAdapter.notifyDataSetChanged();
            findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        } else {
            super.onBackPressed();
        }
    }

    protected RecyclerView.Adapter initAdapter() {
        facesAdapter = new FacesAdapter(this);
        return facesAdapter;
    }

    /**
     * Reads total_page from the response and sets the end flag when the current page equals it,
     * for example page 3 with total_page 3. It returns the parsed faces, or null when there is no
     * response or parsing throws.
     */
    protected Object onDoGet(JSONObject responseObj) {
        if (responseObj != null) {
            if (responseObj.has("total_page")) {
                try {
                    int totalPage = responseObj.getInt("total_page");
                    if (getPage() == totalPage) {
                        setEndPage(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                return StickerAPI.parseFaces(responseObj);
            } catch (APIException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public int getPage() {
        return this.mPage;
    }

    public boolean isEndPage() {
        return mIsEndPage;
    }

    public void setEndPage(boolean isEndPage) {
        this.mIsEndPage = isEndPage;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setLoading(boolean isLoading) {
        this.mIsLoading = isLoading;
    }

    void onGetStart() {
        mNoNetworkView.setVisibility(View.GONE);
        // The loading footer slot is added only for pages after the first.
        if (facesAdapter != null && getPage() > 1)
            facesAdapter.setLoadMore(true);
    }

    /**
     * A null list means the fetch gave nothing and shows the error view. When
     * ChangeFaceActivity.mDefaultFace is empty, the error state is shown even with faces. An empty
     * list also shows the empty view.
     */
    void onGetCompleted(List<Face> faces) {
        facesAdapter.setLoadMore(false);

        if (faces != null) {
            LibraryActivity.this.faces = faces;
            if (TextUtils.isEmpty(ChangeFaceActivity.mDefaultFace)) {
                mNoNetworkView.setVisibility(View.VISIBLE);
                noNetworkState();
            } else {
                mNoNetworkView.setVisibility(View.GONE);
                facesAdapter.setFaces(faces);
                // The trash icon stays hidden while Done is visible, that is, while in selection
                // mode.
                if (faces.size() > 0 && tvDone.getVisibility() != View.VISIBLE)
                    ivTrash.setVisibility(View.VISIBLE);
            }
            if (faces.size() == 0) {
                mViewEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            mNoNetworkView.setVisibility(View.VISIBLE);
            noNetworkState();
        }
    }

    /**
     * Adapter that keeps its own copy of the faces. Selection state lives in the enclosing
     * activity.
     */
    public class FacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int TYPE_FACE = 1;

        protected List<Face> mFaces = new ArrayList<>();
        protected Activity mActivity;
        protected boolean mIsLoadMore = false;

        public FacesAdapter(Activity activity) {
            mActivity = activity;

        }

        public boolean isLoadMore() {
            return mIsLoadMore;
        }

        public void setLoadMore(boolean loadMore) {
            mIsLoadMore = loadMore;
        }

        /**
         * Copies the entries into mFaces, so later changes to the caller's list need another
         * setFaces call to show.
         */
        public void setFaces(List list) {
            this.mFaces.clear();
            this.mFaces.addAll(list);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // While load-more is on and there are faces, one extra slot is reported as a footer.
            // For example, 12 faces give 13 items. With 0 faces there is no footer.
            return isLoadMore() && mFaces.size() > 0 ? mFaces.size() + 1 : mFaces.size();
        }

        @Override
        public int getItemViewType(int position) {
            // There is one view type, so the footer slot also inflates item_face. onBindViewHolder
            // leaves that slot unbound.
            return TYPE_FACE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.item_face, parent, false);
            return new FaceViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only positions that hold a face are bound. The footer position at index
            // mFaces.size() is skipped.
            if (position <= mFaces.size() - 1) {
                FaceViewHolder faceViewHolder = ((FaceViewHolder) holder);
                faceViewHolder.bindTheme(mFaces.get(position));
            }
        }

        protected class FaceViewHolder extends RecyclerView.ViewHolder {

            public ImageView delete;
            public ImageView img;

            public View rootView;

            public FaceViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.face);
                delete = (ImageView) itemView.findViewById(R.id.delete);
                img = (ImageView) itemView.findViewById(R.id.img);
            }

            /**
             * Tags the delete badge with the face and starts the image load. In selection mode it
             * shows the badge and bg_face2 for selected ids and bg_face3 for the rest, and
             * refreshes the counter. Outside that mode every cell gets bg_face3.
             */
            protected void bindTheme(final Face face) {
                delete.setTag(face);
                delete.setVisibility(View.GONE);
                StickerImageLoader.loadTo(LibraryActivity.this, face, img);
                if (isDeleting) {
                    if (selectedList.contains(face.id)) {
                        delete.setVisibility(View.VISIBLE);
                        img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face2));
                    } else {
                        delete.setVisibility(View.GONE);
                        img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face3));
                    }
                    mSelectedCount.setText(getResources().getString(R.string.remove_face, selectedList.size()));
                } else {
                    img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face3));
                }
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap only toggles selection in delete mode. Outside that mode it does
                        // nothing.
                        if (isDeleting) {
                            if (selectedList.contains(face.id)) {
                                selectedList.remove(face.id);
                                delete.setVisibility(View.GONE);
                                img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face3));
                            } else {
                                selectedList.add(face.id);
                                delete.setVisibility(View.VISIBLE);
                                img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face2));
                            }
                            mSelectedCount.setText(getResources().getString(R.string.remove_face, selectedList.size()));
                            // The delete bar uses its enabled colour only while at least one face
                            // is selected.
                            if (selectedList.size() > 0)
                                mLayoutDelete.setBackgroundColor(getResources().getColor(R.color.delete_enable));
                            else
                                mLayoutDelete.setBackgroundColor(getResources().getColor(R.color.delete_deable));
                        }
                    }
                });
                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press outside selection mode enters the mode and selects this
                        // face at once. This cell is updated directly as well as through
                        // notifyDataSetChanged, so it shows as selected right away.
                        if (!isDeleting) {
                            isDeleting = true;
                            facesAdapter.notifyDataSetChanged();
                            ivTrash.setVisibility(View.GONE);
                            tvDone.setVisibility(View.VISIBLE);
                            mLayoutDelete.setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_camera).setVisibility(View.GONE);
                            mRecyclerView.setPadding(0, 0, 0, 100);
                            selectedList.add(face.id);
                            delete.setVisibility(View.VISIBLE);
                            img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face2));
                            mSelectedCount.setText(getResources().getString(R.string.remove_face, selectedList.size()));
                            mLayoutDelete.setBackgroundColor(getResources().getColor(R.color.delete_enable));
                        }
                        // Consumed, so the release does not also fire a click that would unselect the face.
                        return true;
                    }
                });

            }

        }


    }

    /**
     * Fetches the page in getPage() in the background and adds it to facesList. The UI callbacks
     * then show the whole gathered list or the error view.
     */
    private class GetStickers extends StatedAsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onGetStart();
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {

                // Only the page number is sent. The end of the list is reached when this page
                // equals ChangeFaceActivity.mTotalPages.
                List<Face> list = StickerAPI.getFaces(LibraryActivity.this, null, String.valueOf(getPage()), null);
                if (list != null) {
                    facesList.addAll(list);
                    if (getPage() == ChangeFaceActivity.mTotalPages) {
                        setEndPage(true);
                    }
                }
            } catch (APIException e) {
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            // Hides the spinner, clears the loading flag so paging can go on, and passes on the
            // whole gathered list, not just the new page.
            findViewById(R.id.progress).setVisibility(View.GONE);
            setLoading(false);
            onGetCompleted(facesList);
        }

        @Override
        public void onFailed(final Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // An APIException shows the server-error title without the detail line. IO and JSON
            // errors show the no-connection title with the detail line.
            if (e instanceof APIException) {
                mEmptyText.setText(R.string.login_server_error);
                mEmptyContent.setVisibility(View.GONE);
            } else {
                mEmptyText.setText(R.string.no_internet_connection);
                mEmptyContent.setVisibility(View.VISIBLE);
            }
            mNoNetworkView.setVisibility(View.VISIBLE);
            noNetworkState();
        }

    }

    /**
     * Deletes the given face ids on the server. The constructor keeps the list it is given; the
     * activity passes selectedList itself, which onSuccess clears after use.
     */
    private class DoDeleteFaces extends StatedAsyncTask<Void, List<? extends String>, Void> {
        private List<String> selectedFaces;

        public DoDeleteFaces(List<String> faces) {
            this.selectedFaces = faces;
        }

        @Override
        protected Void doInBackground(Void[] objects) {
            try {
                StickerAPI.deleteFaces(LibraryActivity.this, selectedFaces);
            } catch (APIException e) {
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }
            return null;
        }

        @Override
        public void onSuccess(Void aVoid) {
            // When every loaded face was selected (for example, 4 of 4), selection mode ends and
            // the trash icon is hidden, because the reloaded list will be empty.
            if (selectedList.size() == facesList.size()) {
                isDeleting = false;
                tvDone.setVisibility(View.GONE);
                ivTrash.setVisibility(View.GONE);
                mLayoutDelete.setVisibility(View.GONE);
                findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            }
            mLayoutDelete.setBackgroundColor(getResources().getColor(R.color.delete_deable));
            // If any deleted id is in ChangeFaceActivity.mDefaultFaces, it sets reload flags on
            // the other screens and clears the sticker cache. The break ends only the inner loop,
            // so this can repeat for each matching id.
            for (String id : selectedList) {
                for (String mDefaultFaceId : ChangeFaceActivity.mDefaultFaces) {
                    if (mDefaultFaceId.equals(id)) {
                        MainActivity.mShouldClearData = true;
                        MainActivity.mShouldReload = true;
                        ChangeFaceActivity.mShouldReload = true;
                        Stickers.getInstance(LibraryActivity.this).cleanCache();
                        break;
                    }
                }
            }
            // The selection is cleared only after the loop above has read it. Then the grid
            // reloads from page 1.
            selectedList.clear();
            reset();
            startGet();
        }

        @Override
        public void onFailed(Throwable e) {
            // Any failure is reported with the no-connection toast, and the selection is left as
            // it was.
            findViewById(R.id.progress).setVisibility(View.GONE);
            Toast.makeText(LibraryActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads one captured face to the library, with the spinner showing while it runs.
     */
    private class DoUploadNewFace extends StatedAsyncTask {
        Face face;
        String newStickerId;

        DoUploadNewFace(Face face) {
            this.face = face;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                newStickerId = StickerAPI.uploadNewFace(LibraryActivity.this, face, Emotion.LIBRARY);
            } catch (APIException e) {
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Tells ChangeFaceActivity to reload, hides the empty view and reloads this grid from
            // page 1 so the new face appears.
            ChangeFaceActivity.mShouldReload = true;
            mViewEmpty.setVisibility(View.GONE);
            findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            reset();
            startGet();
        }

        @Override
        public void onFailed(final Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Uses the same error display as GetStickers: the server-error title for an
            // APIException, otherwise the no-connection title with the detail line.
            if (e instanceof APIException) {
                mEmptyText.setText(R.string.login_server_error);
                mEmptyContent.setVisibility(View.GONE);
            } else {
                mEmptyText.setText(R.string.no_internet_connection);
                mEmptyContent.setVisibility(View.VISIBLE);
            }
            mNoNetworkView.setVisibility(View.VISIBLE);
            noNetworkState();
        }
    }
}
