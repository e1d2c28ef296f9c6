/*
 * Lets the user pick which face a sticker uses. It shows the sticker's current preview above a
 * three-column grid of emotion faces followed by other faces, which are fetched page by page from
 * the sticker API. GetStickers appends each page into one shared FaceList, and the adapter then
 * shows that whole list; scrolling to the end requests the next page, and reset clears both the
 * page counter and that list. Tapping a grid cell runs DoUpdateSticker in preview mode to redraw
 * the preview, while Done runs it in edit mode, which sets the updated sticker as the activity
 * result and finishes. The camera button goes through the permission check, CameraActivity, an
 * upload of the photo and DoUpdateStickerAfterCamera, which refreshes the preview and reloads the
 * grid from page one; all of these read or change selectedFaceId, the static mEmoType and
 * updatedSticker.
 */
package com.quadeno.laban.gif;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.persistent.Emotion;
import com.quadeno.laban.gif.persistent.FaceList;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;
import com.quadeno.laban.gif.utils.DeviceUtils;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PreviewActivity extends TransitionActivity {
    protected RecyclerView mRecyclerView;
    /**
     * Id of the default face from the last completed fetch; it keeps its old value when a response
     * has no default face.
     */
    String mDefaultFace;
    /**
     * Sticker passed in by the caller under the key ShareActivity.EXTRA.STICKER; its id is sent
     * with every fetch and update request.
     */
    Sticker mSticker;
    /**
     * Result of the latest update request. It stays null until a face change is applied, so Done
     * with nothing changed just finishes without setting a result.
     */
    Sticker updatedSticker;
    Face selectedFace;
    /**
     * Id of the face drawn as selected. It starts as the part of the sticker id before the first
     * hyphen and changes after a successful id-based update or an upload.
     */
    String selectedFaceId;
    TextView mTvDone;
    ImageButton mBtnCancel;
    RelativeLayout mViewEmpty;
    Button mBtnRetry;
    ImageView mIvPreview;
    List<Face> faces;
    TextView mEmptyText;
    TextView mEmptyContent;

    private static final int TYPE_EDIT_STICKER = 1;
    private static final int TYPE_PREVIEW_STICKER = 2;
    /**
     * Mode sent to the update API as a decimal string, "1" or "2". It also decides whether a
     * successful DoUpdateSticker sets a result and finishes, or only refreshes the preview.
     */
    private int TYPE = TYPE_PREVIEW_STICKER;
    FacesAdapter facesAdapter;

    /**
     * Request codes are told apart in onActivityResult and onRequestPermissionsResult, so each
     * must stay unique within its own callback.
     */
    private static final int REQUEST_TAKE_NEW_PHOTO = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 7;

    /**
     * Static, so the chosen emotion key outlives this activity and is shared by every instance. An
     * emotion cell counts as selected only when both its face id and this key match.
     */
    public static int mEmoType;

    private View mNoNetworkView;

    /**
     * Number of the page the next fetch asks for, starting at 1. startGetMore raises it before
     * fetching and reset puts it back to 1.
     */
    public int mPage = 1;

    /**
     * Set just before a load-more fetch starts and cleared when a fetch succeeds, so the scroll
     * listener does not start more requests while one is running.
     */
    private boolean mIsLoading = false;

    /**
     * Set once the page just fetched equals the page count the server reports; after that,
     * scrolling fetches nothing more.
     */
    private boolean mIsEndPage = false;

    /**
     * Every page fetched so far. Pages are appended on a worker thread, and the whole list goes to
     * the adapter.
     */
    private FaceList faceList;

    private GridLayoutManager mGridLayoutManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mSticker = getIntent().getParcelableExtra("ShareActivity.EXTRA.STICKER");
        // The sticker id must contain a hyphen; the text before the first one becomes the
        // selection, so "abc-12" gives "abc".
        selectedFaceId = mSticker.id.substring(0, mSticker.id.indexOf("-"));
        faceList = new FaceList();
        mNoNetworkView = findViewById(R.id.empty_view);
        mNoNetworkView.setVisibility(View.GONE);
        mEmptyText = (TextView) mNoNetworkView.findViewById(R.id.tvEmptyTitle);
        mEmptyContent = (TextView) mNoNetworkView.findViewById(R.id.tvEmptyContent);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mGridLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        // Stops a touch from being split across children, so only one cell gets a given touch.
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
                // Only downward scrolls made while connected can trigger paging.
                if(dy > 0 && NetworkUtils.isNetworkConnected(PreviewActivity.this)) {
                    visibleItemCount = mGridLayoutManager.getChildCount();
                    totalItemCount = mGridLayoutManager.getItemCount();

                    pastVisiblesItems = mGridLayoutManager.findFirstVisibleItemPosition();

                    if (!isLoading() && !isEndPage()) {
                        // Fires when the last visible position reaches the end. With 12 items, 6
                        // visible and the first visible at 6, 6 + 6 >= 12 starts the next page.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // The flag is set before the task starts, so later scroll callbacks in
                            // the same gesture see a load in progress.
                            setLoading(true);
                            startGetMore();
                        }
                    }
                }
            }
        });
        mViewEmpty = (RelativeLayout) findViewById(R.id.view_empty);
        mViewEmpty.setVisibility(View.GONE);
        mIvPreview = (ImageView) findViewById(R.id.sticker_preview);
        StickerImageLoader.loadTo(this, mSticker, mIvPreview);
        mTvDone = (TextView) findViewById(R.id.tvDone);
        mTvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isNetworkConnected(PreviewActivity.this)) {
                    // A null updatedSticker means no face change has been applied, so there is
                    // nothing to save.
                    if (updatedSticker != null) {
                        TYPE = TYPE_EDIT_STICKER;
                        if (selectedFace != null) {
                            // Uses the Face constructor when selectedFace is set; otherwise it
                            // sends the selected id.
                            new PreviewActivity.DoUpdateSticker(selectedFace).execute();
                        } else {
                            new PreviewActivity.DoUpdateSticker(selectedFaceId).execute();
                        }
                    } else {
                        finish();
                    }
                } else {
                    Toast.makeText(PreviewActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mBtnCancel = (ImageButton) findViewById(R.id.btn_back);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheckCameraPermission();
            }
        });
        mBtnRetry = (Button) mNoNetworkView.findViewById(R.id.btnRetry);
        mBtnRetry.setVisibility(View.VISIBLE);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isNetworkConnected(PreviewActivity.this)) {
                    findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
                    mNoNetworkView.setVisibility(View.GONE);
                    // Retry fetches the current page without a reset, so faces already appended
                    // stay in the list.
                    startGet();
                } else {
                    mNoNetworkView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The first fetch runs only with a connection; otherwise the error panel shows and the
        // camera button hides.
        if(NetworkUtils.isNetworkConnected(this)) {
            startGet();
        } else {
            mNoNetworkView.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_camera).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the current page for the sticker on a worker thread and hands the whole accumulated
     * list to onGetCompleted. Exceptions are passed to fail, and onFailed shows the error panel
     * and hides the camera button.
     */
    private class GetStickers extends StatedAsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onGetStart();
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The page number is sent as a string, for example "2" on the first load-more.
                FaceList response = StickerAPI.getFaceListPreview(PreviewActivity.this, mSticker.id, String.valueOf(getPage()));
                if (response != null) {
                    // Appends instead of replacing, so faceList grows page by page until reset
                    // empties it.
                    faceList.append(response);
                    // With a page count of 3, loading page 3 sets the end flag and stops further
                    // paging.
                    if (getPage() == response.getPages()) {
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
        public void onSuccess(Object o) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            setLoading(false);
            // Passes the whole list built so far, not just the page fetched.
            onGetCompleted(faceList);
        }

        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // A server error shows only its title; any other failure shows the no-connection title
            // with its detail text.
            if(e instanceof APIException) {
                mEmptyText.setText(R.string.login_server_error);
                mEmptyContent.setVisibility(View.GONE);
            } else {
                mEmptyText.setText(R.string.no_internet_connection);
                mEmptyContent.setVisibility(View.VISIBLE);
            }
            mNoNetworkView.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_camera).setVisibility(View.GONE);
        }
    }

    /**
     * Asks any running fetch to cancel, interrupting its thread, before a new task replaces it.
     */
    protected void cancelGet() {
        if (mGetStickers != null) {
            mGetStickers.cancel(true);
        }
    }

    private GetStickers mGetStickers;

    /**
     * Once setFaces has run, the adapter's FaceList is the same object as faceList, so clearFaces
     * also empties the accumulated list before the next fetch starts from page 1.
     */
    private void reset() {
        setPage(1);
        setEndPage(false);
        facesAdapter.clearFaces();
    }

    protected void startGet() {
        cancelGet();
        mGetStickers = new GetStickers();
        // Runs on the thread pool, so a fetch is not queued behind the update tasks started with
        // execute, which share AsyncTask's serial executor.
        mGetStickers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void startGetMore() {
        // The page is raised first, because GetStickers reads it through getPage.
        mPage += 1;
        startGet();
    }

    /**
     * Handles each state PermissionUtil reports. Asking and previously-denied both request the
     * permission, the disabled state shows a guide to the app settings, and granted opens
     * CameraActivity at once.
     */
    public void startCheckCameraPermission() {
        PermissionUtil.checkPermission(PreviewActivity.this, Manifest.permission.CAMERA,
                new PermissionUtil.PermissionAskListener() {

                    @Override
                    public void onPermissionAsk() {
                        ActivityCompat.requestPermissions(
                                PreviewActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA
                        );
                    }

                    @Override
                    public void onPermissionPreviouslyDenied() {
                        ActivityCompat.requestPermissions(
                                PreviewActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA
                        );
                    }

                    @Override
                    public void onPermissionDisabled() {
                        // Picks the labels from the system locale, not the app's: Vietnamese
                        // labels and the camera-specific string when the language is "vi", English
                        // ones otherwise.
                        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi")) {
                            showGuideOpenSetting(getResources().getString(R.string.permission_force_camera, "Quyền/Cho phép", "Máy ảnh"));
                        } else {
                            showGuideOpenSetting(getResources().getString(R.string.permission_force, "Permissions", "Camera"));
                        }
                    }

                    @Override
                    public void onPermissionGranted() {
                        startActivityForResult(new Intent(PreviewActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                try {
                    // Android can deliver an empty grantResults when the request is interrupted;
                    // then this index throws, and the catch below only prints it.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(PreviewActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
                    } else {
                        // A refusal shows an explanation through showMessageAndFinish.
                        showMessageAndFinish(getResources().getString(R.string.permission_camera));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Shows the given text with a camera icon. Its button opens this app's system details page,
     * where the permission can be turned on, and then closes the dialog.
     */
    private void showGuideOpenSetting(String message) {
        final CustomDialog customDialog = new CustomDialog(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.dialog_open_setting, null);
        customDialog.setCustomContentView(view);
        TextView tvText = (TextView) view.findViewById(R.id.tvSum);
        tvText.setText(message);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera));
        Button btnDone = (Button) view.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Starts the settings screen as a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Shows the message in a dialog whose only button closes it; the activity stays open.
     */
    private void showMessageAndFinish(String message) {

        new AlertDialog.Builder(this, R.style.PermissionDialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    // The dialog is automatically dismissed when a dialog button is clicked.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; only a successful camera result is handled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_NEW_PHOTO:
                    Face face = new Face();
                    // Wraps the path CameraActivity returns as the image of a new face that has no
                    // id yet.
                    face.image = new Image.UrlImage(data.getStringExtra(CameraActivity.EXTRA_TAKEN_IMAGE_PATH));
                    if (NetworkUtils.isNetworkConnected(this)) {
                        new PreviewActivity.DoUploadNewFace(face).execute();
                    } else {
                        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Uploads a photo taken with the camera as a new face. On success it makes the returned id the
     * selection and chains DoUpdateStickerAfterCamera; on failure it shows the same error panel as
     * GetStickers.
     */
    private class DoUploadNewFace extends StatedAsyncTask {
        Face face;
        String newStickerId;

        DoUploadNewFace(Face newFace) {
            face = newFace;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progress).setVisibility(View.VISIBLE);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The upload is tagged with Emotion.LIBRARY, and the server's new id is stored for
                // onSuccess.
                newStickerId = StickerAPI.uploadNewFace(PreviewActivity.this, face, Emotion.LIBRARY);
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
        public void onSuccess(Object o) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Without a connection at this point, the face stays uploaded, but the preview and
            // grid are not refreshed.
            if(NetworkUtils.isNetworkConnected(PreviewActivity.this)) {
                mViewEmpty.setVisibility(View.GONE);
                // The new id becomes the selection before the grid reloads, so its cell is drawn
                // as selected.
                TYPE = TYPE_PREVIEW_STICKER;
                selectedFaceId = newStickerId;
                new PreviewActivity.DoUpdateStickerAfterCamera(newStickerId).execute();
            }
        }

        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if(e instanceof APIException) {
                mEmptyText.setText(R.string.login_server_error);
                mEmptyContent.setVisibility(View.GONE);
            } else {
                mEmptyText.setText(R.string.no_internet_connection);
                mEmptyContent.setVisibility(View.VISIBLE);
            }
            mNoNetworkView.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_camera).setVisibility(View.GONE);
        }
    }

    /**
     * A plain AsyncTask, unlike the others. Exceptions are only printed, and onPostExecute always
     * reloads the grid from page 1, whether or not the update succeeded.
     */
    private class DoUpdateStickerAfterCamera extends AsyncTask<Void, List<? extends String>, Void> {
        String faceId;
        boolean isInternetAccessible;

        DoUpdateStickerAfterCamera(String faceId) {
            this.faceId = faceId;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Sends the new face id with no face object; a null mSticker sends a null sticker
                // id.
                updatedSticker = StickerAPI.updateSticker(PreviewActivity.this, mSticker != null ? mSticker.id : null, faceId, null,
                        String.valueOf(TYPE), null, false);
                isInternetAccessible = DeviceUtils.isInternetAccessible(PreviewActivity.this);
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (updatedSticker != null) {
                StickerImageLoader.loadTo(PreviewActivity.this, updatedSticker, mIvPreview);
            }
            // reset followed by startGet reloads from the first page, so the uploaded face shows
            // in the grid.
            reset();
            startGet();
        }
    }

    /**
     * Applies a face to the sticker, either by face id or by face object, then redraws the
     * preview. In edit mode it also sets the result and finishes.
     */
    private class DoUpdateSticker extends StatedAsyncTask<Void, List<? extends String>, Void> {
        String faceId;
        Face newFace;
        boolean isInternetAccessible;

        DoUpdateSticker(String faceId) {
            this.faceId = faceId;
        }

        /**
         * This form leaves faceId null; doInBackground then takes the face-object branch.
         */
        DoUpdateSticker(Face face) {
            newFace = face;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (newFace != null) {
                    // The face-object form sends an empty face id along with the face.
                    updatedSticker = StickerAPI.updateSticker(PreviewActivity.this, mSticker != null ? mSticker.id : null, "", newFace,
                            String.valueOf(TYPE), null, false);
                } else {
                    updatedSticker = StickerAPI.updateSticker(PreviewActivity.this, mSticker != null ? mSticker.id : null, faceId, null,
                            String.valueOf(TYPE), null, false);
                }
                isInternetAccessible = DeviceUtils.isInternetAccessible(PreviewActivity.this);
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
        public void onSuccess(Void param) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Only the id form changes the selection; the face-object form keeps selectedFaceId.
            if (newFace == null) {
                selectedFaceId = faceId;
            }
            if (updatedSticker != null) {
                StickerImageLoader.loadTo(PreviewActivity.this, updatedSticker, mIvPreview);
                // Rebinding every cell moves the selected border to the new face.
                facesAdapter.notifyDataSetChanged();
            }
            // Edit mode returns the updated sticker under the same extra key it arrived with, then
            // closes.
            if (TYPE == TYPE_EDIT_STICKER) {
                Intent intent = new Intent(PreviewActivity.this, ShareActivity.class);
                intent.putExtra("ShareActivity.EXTRA.STICKER", updatedSticker);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Any failure here shows the no-connection toast, whatever the exception was.
            Toast.makeText(PreviewActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    protected RecyclerView.Adapter initAdapter() {
        facesAdapter = new FacesAdapter(PreviewActivity.this);
        return facesAdapter;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getPage() {
        return mPage;
    }

    public boolean isEndPage() {
        return mIsEndPage;
    }

    public void setEndPage(boolean endPage) {
        mIsEndPage = endPage;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setLoading(boolean loading) {
        mIsLoading = loading;
    }
    void onGetStart() {
        mNoNetworkView.setVisibility(View.GONE);
        // The loading slot is shown only for pages after the first.
        if(facesAdapter != null && getPage() > 1) {
            facesAdapter.setLoadMore(true);
        }
    }

    void onGetCompleted(FaceList response) {
        // Removes the trailing loading slot before the list is redrawn.
        facesAdapter.setLoadMore(false);
        if(response != null) {
            if (response.getDefault() != null) {
                mDefaultFace = response.getDefault().id;
            }
            faces = response.getOthers();
            // When there are neither emotion faces nor other faces, the empty view shows and the
            // adapter is left as it was.
            if (faces.size() == 0 && response.getEmoList().size() == 0) {
                mViewEmpty.setVisibility(View.VISIBLE);
            } else {
                mNoNetworkView.setVisibility(View.GONE);
                facesAdapter.setFaces(response);
            }
        } else {
            mNoNetworkView.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_camera).setVisibility(View.GONE);
        }
    }

    /**
     * Places emotion faces first, at positions 0 to mEmos.size() - 1, then the other faces. One
     * extra trailing slot is counted while more is loading.
     */
    public class FacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_EMO_FACE = 0;
        public static final int TYPE_FACE = 1;

        /**
         * After setFaces, this is the same object as the activity's faceList.
         */
        protected FaceList mFaceList = new FaceList();
        protected List<Face> mFaces = new ArrayList<>();
        protected List<Emotion> mEmos = new ArrayList<>();

        protected boolean mIsLoadMore = false;

        protected Activity mActivity;

        public FacesAdapter(Activity activity) {
            mActivity = activity;
        }

        public boolean isLoadMore() {
            return mIsLoadMore;
        }

        public void setLoadMore(boolean loadMore) {
            this.mIsLoadMore = loadMore;
        }

        /**
         * Replaces the faces instead of adding them, because the list passed in already holds
         * every page fetched so far.
         */
        public void setFaces(FaceList faceList) {
            this.mFaceList = faceList;
            this.mFaces.clear();
            addFaces(faceList.getOthers());
            mEmos = faceList.getEmoList();
        }

        public void addFaces(List<? extends Face> faces) {
            mFaces.addAll(faces);
            notifyDataSetChanged();
        }

        public void clearFaces() {
            // Resets the FaceList held here, which after setFaces is the activity's shared list.
            mFaceList.reset();
            mEmos.clear();
            this.mFaces.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Adds the loading slot only when loading more and at least one face exists. With 2
            // emotions and 5 faces that gives 8, or 7 when not loading.
            int i = isLoadMore() ? mFaces.size() + 1 : mFaces.size();
            if(!isLoadMore() || mFaces.size() <= 0) i = mFaces.size();
            return (mEmos.size() + i);
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the emotions, including the loading slot, use the face layout.
            return position < mEmos.size() ? TYPE_EMO_FACE : TYPE_FACE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The face layout is inflated first; the emotion branch replaces it with its own
            // layout.
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_face, parent, false);
            EmoFaceViewHolder emoViewHolder;
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case TYPE_EMO_FACE:
                    view = LayoutInflater.from(mActivity).inflate(R.layout.item_emo_face, parent, false);
                    emoViewHolder = new EmoFaceViewHolder(view);
                    holder = emoViewHolder;
                    break;
                case TYPE_FACE:
                    FaceViewHolder faceViewHolder = new FaceViewHolder(view);
                    holder = faceViewHolder;
                    break;
                default:
                    faceViewHolder = new FaceViewHolder(view);
                    holder = faceViewHolder;
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EmoFaceViewHolder emoViewHolder;
            if (getItemViewType(position) == TYPE_EMO_FACE) {
                if (position < mEmos.size()) {
                    emoViewHolder = (EmoFaceViewHolder) holder;
                    Emotion emo = mEmos.get(position);
                    emoViewHolder.bindEmo(mFaceList.getFaceforEmotion(emo), emo);
                }
            } else if (mFaces.size() > position - mEmos.size()) {
                FaceViewHolder faceViewHolder = (FaceViewHolder) holder;
                faceViewHolder.bindTheme(mFaces.get(position - mEmos.size()));
            }
        }

        protected class FaceViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public ImageView inused;
            public ImageView img;

            public FaceViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.face);
                inused = (ImageView) itemView.findViewById(R.id.inused);
                img = (ImageView) itemView.findViewById(R.id.img);
            }

            protected void bindTheme(final Face face) {
                inused.setTag(face);
                inused.setVisibility(View.GONE);
                StickerImageLoader.loadTo(PreviewActivity.this, face, img);

                /* Check if image is selected */
                img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face3));
                // The plain background is set first because a recycled holder may still show the
                // selected one; only the face matching selectedFaceId gets the selected
                // background.
                if(selectedFaceId.equals(face.id)) {
                    img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face1));
                }

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(NetworkUtils.isNetworkConnected(PreviewActivity.this)) {
                            // Tapping the face that is already selected sends no request.
                            if(!selectedFaceId.equals(face.id)) {
                                TYPE = TYPE_PREVIEW_STICKER;
                                new PreviewActivity.DoUpdateSticker(face.id).execute();
                            }
                        } else {
                            Toast.makeText(PreviewActivity.this, R.string.changeface_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        protected class EmoFaceViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public ImageView img;
            public ImageView type;

            public EmoFaceViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.emo_face);
                img = (ImageView) itemView.findViewById(R.id.emo_img);
                type = (ImageView) itemView.findViewById(R.id.emo_type);
            }

            /**
             * With a null face, nothing is set on the holder: no icon, image or click listener.
             */
            protected void bindEmo(final Face face, final Emotion emo) {
                if (face != null) {
                    type.setTag(face);
                    // Maps each emotion to its icon; any other value gets the emo_nonsense icon.
                    if (emo == Emotion.HAPPY) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_happy));
                    } else if (emo == Emotion.SAD) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_sad));
                    } else if (emo == Emotion.LOL) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_lol));
                    } else if (emo == Emotion.SURPRISE) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_surprise));
                    } else if (emo == Emotion.ANGRY) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_angry));
                    } else {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_nonsense));
                    }

                    /* Check if image is selected */
                    img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face3));
                    // An emotion cell is selected only when both the face id and the stored
                    // emotion key match, so the same face can appear unselected under another
                    // emotion.
                    if (selectedFaceId.equals(face.id) && mEmoType == emo.getKey()) {
                        img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face1));
                    }

                    StickerImageLoader.loadTo(PreviewActivity.this, face, img);

                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkConnected(PreviewActivity.this)) {
                                // Tapping the selected face under a different emotion still sends
                                // an update, because mEmoType is part of the selection.
                                if (!selectedFaceId.equals(face.id) || mEmoType != emo.getKey()) {
                                    // The key is stored before the request starts, so every later
                                    // bind compares against it.
                                    mEmoType = emo.getKey();
                                    TYPE = TYPE_PREVIEW_STICKER;
                                    new PreviewActivity.DoUpdateSticker(face.id).execute();
                                }
                            } else {
                                Toast.makeText(PreviewActivity.this, R.string.changeface_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    }
}
