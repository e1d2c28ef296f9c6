/*
 * Lets the user choose which face image the server uses for each emotion slot, and upload new
 * faces from the camera. One layout holds two grids that updateView switches between: an emotion
 * grid filled by GetEmoticon, and a face grid for the chosen emotion filled page by page by
 * GetFaces. Tapping a face, unsetting a slot or uploading a photo each runs a background task.
 * When it succeeds, the task raises MainActivity's reload flags, returns to the emotion grid and
 * fetches the emotion list again. The paging state (mPage, mIsLoading, mIsEndPage, facesList) is
 * shared by the scroll listener, GetFaces and the reset paths.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.persistent.EmoList;
import com.quadeno.laban.gif.persistent.Emotion;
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
import org.json.JSONObject;

/**
 * All loading and updating goes through the task classes declared below. Each one shows and hides
 * the same progress view and writes fields of this activity.
 */
public class ChangeFaceActivity extends TransitionActivity {

    /**
     * It is static and public, so it can be set without an instance. onResume checks it together
     * with MainActivity.mShouldClearData and clears only this one, and only when a reload actually
     * starts.
     */
    public static boolean mShouldReload = false;
    Button mBtnRetry;

    /**
     * In this class it is only assigned in onGetCompleted, which GetFaces calls with facesList, so
     * it refers to that same list.
     */
    List<Face> faces;
    protected RecyclerView mEmoView;
    protected RecyclerView mFaceView;

    private GridLayoutManager mGridLayoutManagerEmo;
    private GridLayoutManager mGridLayoutManagerFace;

    FloatingActionButton btnCamera;
    TextView mTitle;
    RelativeLayout mViewEmpty;
    TextView mEmptyText;
    TextView mEmptyContent;
    private View mNoNetworkView;

    Sticker updatedSticker;
    /**
     * Records which grid is showing. onBackPressed and the retry button branch on it, and only
     * updateView changes it.
     */
    private int mCurrentView = VIEW_EMO;
    /**
     * Holds the emotion whose slot was tapped last. It selects the faces fetched, the face-grid
     * title, the emotion that DoUpdateEmotion sends and the emotion a camera upload is attached
     * to.
     */
    private Emotion mCurrentEmo = Emotion.DEFAULT;

    private static final int VIEW_EMO = 0;
    private static final int VIEW_FACE = 1;
    /**
     * Sent to the sticker API as its decimal string, so with the value 0 every update request
     * carries "0".
     */
    private int TYPE = 0;
    private static final int REQUEST_TAKE_NEW_PHOTO = 1;
    /**
     * The codes only need to differ within this activity. 1 tags the camera result in
     * onActivityResult and 7 tags the permission reply in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 7;

    /**
     * cancelGet only cancels the faces task. mGetEmoticon is replaced each time startGetEmo runs.
     */
    private GetFaces mGetFaces;
    private GetEmoticon mGetEmoticon;

    /**
     * Collects every page fetched for the current emotion, so page 2 is appended after page 1.
     * reset clears it, and so does updateView when it opens the face grid.
     */
    private List<Face> facesList = new ArrayList<>();

    /**
     * Id of the face drawn with the highlight frame in the face grid. When it is null or empty,
     * onGetCompleted shows the error view instead of the faces.
     */
    public static String mDefaultFace;
    /**
     * Read only in DoUpdateSticker, where a length of exactly 1 changes the reload decision.
     */
    public static String[] mDefaultFaces;

    /**
     * One-based page number sent to the server. startGetMore increments it before fetching, and
     * the reset paths set it back to 1.
     */
    public int mPage = 1;
    /**
     * Compared with the current page after each GetFaces success. When they are equal, the end
     * flag is set and the scroll listener stops asking for more.
     */
    public static int mTotalPages;
    /**
     * The scroll listener sets it true before a fetch, and GetFaces.onSuccess sets it false. A
     * second near-bottom scroll during a fetch therefore does not request another page.
     */
    private boolean mIsLoading = false;
    /**
     * Set when the last page is reached, either from mTotalPages in GetFaces or from total_page in
     * onDoGet. It is cleared whenever paging restarts at page 1.
     */
    private boolean mIsEndPage = false;

    EmoAdapter emoAdapter;
    FacesAdapter facesAdapter;

    private EmoList emoList;

    /**
     * Wires both grids, the back, library, retry and camera buttons. It then loads the emotion
     * list if online, or shows the error view and hides the camera button if not.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeface);

        mTitle = (TextView) findViewById(R.id.tvTitle);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.ivLibrary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChangeFaceActivity.this, LibraryActivity.class));
            }
        });

        // This instance is separate from the list the emotion adapter shows. The adapter only
        // receives data through GetEmoticon.onSuccess.
        emoList = new EmoList();

        // One error view serves both the offline and the server-error states, and it starts
        // hidden. GetFaces and DoUploadNewFace rewrite its title and body text.
        mNoNetworkView = findViewById(R.id.empty_view);
        mNoNetworkView.setVisibility(View.GONE);
        mEmptyText = (TextView) mNoNetworkView.findViewById(R.id.tvEmptyTitle);
        mEmptyContent = (TextView) mNoNetworkView.findViewById(R.id.tvEmptyContent);
        mViewEmpty = (RelativeLayout) findViewById(R.id.view_empty);
        mViewEmpty.setVisibility(View.GONE);

        mEmoView = (RecyclerView) findViewById(R.id.emoView);
        // Both grids use three columns. The scroll listener's end-of-list check uses the face
        // grid's manager created below.
        mGridLayoutManagerEmo = new GridLayoutManager(this, 3);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes do not relayout the list's bounds.
        mEmoView.setHasFixedSize(true);
        mEmoView.setLayoutManager(mGridLayoutManagerEmo);

        // With splitting off, a second finger cannot start a touch on another cell while the first
        // is down, so two slots cannot be tapped at once.
        mEmoView.setMotionEventSplittingEnabled(false);

        mEmoView.setAdapter(initEmoAdapter());
        mEmoView.setItemAnimator(new DefaultItemAnimator());

        mFaceView = (RecyclerView) findViewById(R.id.faceView);
        mGridLayoutManagerFace = new GridLayoutManager(this, 3);
        mFaceView.setHasFixedSize(true);
        mFaceView.setLayoutManager(mGridLayoutManagerFace);

        mFaceView.setMotionEventSplittingEnabled(false);

        mFaceView.setAdapter(initFaceAdapter());
        mFaceView.setItemAnimator(new DefaultItemAnimator());

        // Infinite scroll for the face grid: when the last loaded item comes into view during a
        // downward scroll, the next page is requested.
        mFaceView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int visibleItemCount;
            public int totalItemCount;
            public int pastVisiblesItems;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Upward and horizontal scrolls (dy <= 0) never trigger a load. Nothing is
                // requested offline either, where startGetMore would still advance mPage.
                if (dy > 0) { //check for scroll down
                    if (NetworkUtils.isNetworkConnected(ChangeFaceActivity.this)) {
                        visibleItemCount = mGridLayoutManagerFace.getChildCount();
                        totalItemCount = mGridLayoutManagerFace.getItemCount();
                        pastVisiblesItems = mGridLayoutManagerFace.findFirstVisibleItemPosition();

                        if (!isLoading() && !isEndPage()) {
                            // Example: with 30 items loaded, a first visible position of 21 and 9
                            // laid-out children, 21 + 9 = 30 >= 30, so page mPage + 1 is
                            // requested. With the first visible at 18, the sum is 27 and nothing
                            // happens.
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                // The flag is raised before the task starts, so further onScrolled
                                // calls in the same gesture see it and do not start a second
                                // fetch.
                                setLoading(true);
                                startGetMore();
                            }
                        }
                    }
                }
            }
        });

        // Retry always reloads the emotion list. When the face grid is showing, it also fetches
        // faces again for the current mPage.
        mBtnRetry = (Button) mNoNetworkView.findViewById(R.id.btnRetry);
        mBtnRetry.setVisibility(View.VISIBLE);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkConnected(ChangeFaceActivity.this)) {
                    mNoNetworkView.setVisibility(View.GONE);
                    startGetEmo();
                    if (mCurrentView == VIEW_FACE) {
                        startGetFaces();
                        btnCamera.setVisibility(View.VISIBLE);
                    }
                } else {
                    mNoNetworkView.setVisibility(View.VISIBLE);
                    // btnCamera is assigned further down in onCreate. That works because this
                    // listener can only run after onCreate has returned.
                    btnCamera.setVisibility(View.GONE);
                }
            }
        });

        btnCamera = (FloatingActionButton) findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheckCameraPermission();
            }
        });

        // Only the emotion list loads at start. Faces are fetched later, when a slot is tapped.
        if (NetworkUtils.isNetworkConnected(this)) {
            startGetEmo();
        } else {
            mNoNetworkView.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
        }
    }

    /**
     * Running on THREAD_POOL_EXECUTOR lets this fetch proceed in parallel instead of waiting on
     * AsyncTask's serial queue.
     */
    protected void startGetEmo() {
        mGetEmoticon = new GetEmoticon();
        mGetEmoticon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks any faces fetch still running to cancel, then starts a new one that reads mPage and
     * mCurrentEmo when its background work begins.
     */
    protected void startGetFaces() {
        cancelGet();
        mGetFaces = new GetFaces();
        mGetFaces.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Advances the page before fetching, e.g. from 2 to 3, so GetFaces asks for the next page and
     * appends it to facesList.
     */
    protected void startGetMore() {
        mPage += 1;
        startGetFaces();
    }

    /**
     * Passing true lets AsyncTask interrupt the background thread if the request is already
     * running.
     */
    protected void cancelGet() {
        if (mGetFaces != null) mGetFaces.cancel(true);
    }

    /**
     * Returns to the emotion grid and clears the paging state. The emotion list itself is not
     * cleared here, so every caller follows with startGetEmo.
     */
    private void reset() {
        updateView(VIEW_EMO);
        setPage(1);
        setEndPage(false);
        facesList.clear();
    }

    /**
     * PermissionUtil calls back exactly one listener method. Both the first ask and the
     * previously-denied case show the system request, and granted opens CameraActivity directly.
     * onPermissionDisabled shows a dialog that points to the app's settings screen.
     */
    public void startCheckCameraPermission() {
        PermissionUtil.checkPermission(this, Manifest.permission.CAMERA, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                ActivityCompat.requestPermissions(
                        ChangeFaceActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSION_CAMERA
                );
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(ChangeFaceActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
            }

            @Override
            public void onPermissionDisabled() {
                // The system configuration's language decides, not the app's own resources. For
                // the code "vi", permission_force_camera is used with its own labels; otherwise
                // permission_force gets "Permissions" and "Camera".
                if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi")) {
                    showGuideOpenSetting(getResources().getString(R.string.permission_force_camera, "Quyền/Cho phép", "Máy ảnh"));
                } else {
                    showGuideOpenSetting(getResources().getString(R.string.permission_force, "Permissions", "Camera"));
                }
            }

            @Override
            public void onPermissionGranted() {
                startActivityForResult(new Intent(ChangeFaceActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
            }
        });
    }

    /**
     * Handles the reply to the camera request from startCheckCameraPermission. A grant opens
     * CameraActivity for a result, and a refusal shows an explanation dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                // grantResults can be empty when the request is interrupted. Reading index 0 then
                // throws, the catch only logs it, and nothing opens.
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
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
     * Builds the settings guide: the message, a camera icon, and a button that opens this app's
     * system details page in a new task and then closes the dialog.
     */
    private void showGuideOpenSetting(String message) {
        final CustomDialog customDialog = new CustomDialog(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_setting, null);
        customDialog.setCustomContentView(view);

        TextView tvText = (TextView) view.findViewById(R.id.tvSum);
        tvText.setText(message);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera));

        Button btnDone = (Button) view.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package: URI built from getPackageName() selects this app's own details
                // screen.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Shows the message in a dialog whose yes handler is empty, so tapping it only closes the
     * dialog. This method never calls finish().
     */
    private void showMessageAndFinish(String message) {
        new AlertDialog.Builder(this, R.style.PermissionDialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled camera results are ignored, and only REQUEST_TAKE_NEW_PHOTO is handled. The
        // path extra from CameraActivity becomes the image URL of a new Face, uploaded for
        // mCurrentEmo.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_NEW_PHOTO:
                    Face face = new Face();
                    face.image = new Image.UrlImage(data.getStringExtra(CameraActivity.EXTRA_TAKEN_IMAGE_PATH));
                    // execute() uses AsyncTask's serial executor, unlike the fetches, which go to
                    // the thread pool.
                    new DoUploadNewFace(face, mCurrentEmo).execute();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The action bar's home button finishes the screen at once, even from the face grid,
        // unlike the back button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back from the face grid returns to the emotion grid instead of leaving the screen.
        if (mCurrentView == VIEW_FACE) {
            updateView(VIEW_EMO);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either flag triggers a full reset and a reload of the emotion list. Offline, the flags
        // stay set and only a toast is shown, so the next resume tries again.
        if (MainActivity.mShouldClearData || mShouldReload) {
            if (NetworkUtils.isNetworkConnected(this)) {
                // Only this class's flag is cleared here. MainActivity.mShouldClearData keeps its
                // value.
                mShouldReload = false;
                reset();
                startGetEmo();
            } else {
                Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The default slot gets its own title and note. The other slots share one template filled with
     * the emotion's display name, with LOL shown under the emo_wow label. Any emotion outside the
     * five named ones leaves msg empty.
     */
    private void showUnsetDialogConfirm(final Emotion emo) {
        String msg = "";
        if (emo == Emotion.DEFAULT) {
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.unset_confirm_default)
                    .setMessage(R.string.unset_confirm_note_default)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (NetworkUtils.isNetworkConnected(ChangeFaceActivity.this)) {
                                // The network is checked when the user confirms, not when the
                                // dialog opened.
                                new DoUnsetEmo(emo).execute();
                            } else {
                                Toast.makeText(ChangeFaceActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        } else {

            if (emo == Emotion.HAPPY) {
                msg = getResources().getString(R.string.unset_confirm_note, getResources().getString(R.string.emo_happy));
            } else if (emo == Emotion.SAD) {
                msg = getResources().getString(R.string.unset_confirm_note, getResources().getString(R.string.emo_sad));
            } else if (emo == Emotion.LOL) {
                msg = getResources().getString(R.string.unset_confirm_note, getResources().getString(R.string.emo_wow));
            } else if (emo == Emotion.SURPRISE) {
                msg = getResources().getString(R.string.unset_confirm_note, getResources().getString(R.string.emo_surprise));
            } else if (emo == Emotion.ANGRY) {
                msg = getResources().getString(R.string.unset_confirm_note, getResources().getString(R.string.emo_angry));
            }
            new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.unset_confirm)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (NetworkUtils.isNetworkConnected(ChangeFaceActivity.this)) {
                                new DoUnsetEmo(emo).execute();
                            } else {
                                Toast.makeText(ChangeFaceActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }

    }

    /**
     * Both init methods store the adapter in a field as well as returning it, because the tasks
     * later call setFaces and setLoadMore through those fields.
     */
    protected RecyclerView.Adapter initEmoAdapter() {
        emoAdapter = new EmoAdapter(this);
        return emoAdapter;
    }

    protected RecyclerView.Adapter initFaceAdapter() {
        facesAdapter = new FacesAdapter(this);
        return facesAdapter;
    }

    /**
     * Returns the faces parsed from one page response, or null for a null object or any API, IO or
     * JSON error. As a side effect it sets the end flag when total_page equals the current page,
     * e.g. page 4 of total_page 4.
     */
    protected Object onDoGet(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing or non-integer total_page leaves the end flag unchanged, and face parsing
            // still goes ahead.
            if (jsonObject.has("total_page")) {
                try {
                    int totalPage = jsonObject.getInt("total_page");
                    if (getPage() == totalPage) {
                        setEndPage(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                return StickerAPI.parseFaces(jsonObject);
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
        mPage = page;
    }

    public int getPage() {
        return mPage;
    }

    public boolean isEndPage() {
        return mIsEndPage;
    }

    public void setEndPage(boolean mIsEndPage) {
        this.mIsEndPage = mIsEndPage;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setLoading(boolean loading) {
        mIsLoading = loading;
    }

    /**
     * Called from GetFaces.onPreExecute. It hides the error view and, from page 2 onwards, turns
     * on the face adapter's extra trailing item.
     */
    void onGetStart() {
        mNoNetworkView.setVisibility(View.GONE);
        if (facesAdapter != null && getPage() > 1) {
            facesAdapter.setLoadMore(true);
        }
    }

    /**
     * Receives the accumulated list from GetFaces, and a null list shows the error view. A null or
     * empty mDefaultFace also shows the error view and leaves the grid as it was; otherwise the
     * grid shows a copy of the list. The empty view is shown when the list has no items, but it is
     * not hidden here when items arrive.
     */
    void onGetCompleted(List<Face> object) {
        facesAdapter.setLoadMore(false);
        if (object != null) {
            faces = object;
            if (TextUtils.isEmpty(mDefaultFace)) {
                mNoNetworkView.setVisibility(View.VISIBLE);
            } else {
                mNoNetworkView.setVisibility(View.GONE);
                facesAdapter.setFaces(faces);
            }
            if (faces.size() == 0) {
                mViewEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            mNoNetworkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches grids and updates the title, camera button and library icon. Opening the face grid
     * also restarts paging at page 1 and fetches faces for mCurrentEmo.
     */
    private void updateView(int view) {
        mCurrentView = view;
        if (mCurrentView == VIEW_FACE) {
            String msg = "";
            // The title template takes the emotion's display name in lower case. Any value other
            // than the five named emotions, DEFAULT included, uses emo_default.
            if (mCurrentEmo == Emotion.HAPPY) {
                msg = getResources().getString(R.string.choose_face, getResources().getString(R.string.emo_happy).toLowerCase());
            } else if (mCurrentEmo == Emotion.SAD) {
                msg = getResources().getString(R.string.choose_face, getResources().getString(R.string.emo_sad).toLowerCase());
            } else if (mCurrentEmo == Emotion.LOL) {
                msg = getResources().getString(R.string.choose_face, getResources().getString(R.string.emo_wow).toLowerCase());
            } else if (mCurrentEmo == Emotion.SURPRISE) {
                msg = getResources().getString(R.string.choose_face, getResources().getString(R.string.emo_surprise).toLowerCase());
            } else if (mCurrentEmo == Emotion.ANGRY) {
                msg = getResources().getString(R.string.choose_face, getResources().getString(R.string.emo_angry).toLowerCase());
            } else {
                msg = getResources().getString(R.string.choose_face, getResources().getString(R.string.emo_default).toLowerCase());
            }

            // Paging is reset before startGetFaces, so the first request asks for page 1 and its
            // results replace the previous emotion's faces instead of extending them.
            setPage(1);
            setEndPage(false);
            facesList.clear();
            startGetFaces();

            mTitle.setText(msg);
            btnCamera.setVisibility(View.VISIBLE);
            mEmoView.setVisibility(View.GONE);
            mFaceView.setVisibility(View.VISIBLE);
            findViewById(R.id.ivLibrary).setVisibility(View.GONE);
        } else {
            mTitle.setText(getResources().getString(R.string.current_faces));
            btnCamera.setVisibility(View.GONE);
            mEmoView.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.GONE);
            // The empty-state view is hidden only on the way back to the emotion grid.
            mViewEmpty.setVisibility(View.GONE);
            findViewById(R.id.ivLibrary).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Emotion-slot grid. Its item count is the size of getEmoList plus one for the default slot,
     * or 0 before any list is set. Positions map to DEFAULT, HAPPY, SAD, LOL, SURPRISE and ANGRY,
     * in that order.
     */
    public class EmoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int TYPE_EMO_FACE = 0;
        protected Activity mActivity;
        private EmoList emoList;

        public EmoAdapter(Activity activity) {
            mActivity = activity;
        }

        /**
         * Keeps the list by reference, and emptyFaces later clears that same list in place.
         */
        public void setFaces(EmoList list) {
            this.emoList = list;
            notifyDataSetChanged();
        }

        public void emptyFaces() {
            if (emoList != null) emoList.getEmoList().clear();
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            // Example: five entries in getEmoList give 6 cells, positions 0 to 5. With more
            // entries, positions from 6 on are left unbound.
            return emoList != null ? emoList.getEmoList().size() + 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_EMO_FACE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_emo_face, parent, false);

            return new EmoFaceViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // There is only one view type, so the outer switch always takes TYPE_EMO_FACE and the
            // inner switch picks the emotion.
            switch (getItemViewType(position)) {
                case TYPE_EMO_FACE:
                    EmoFaceViewHolder emoViewHolder = (EmoFaceViewHolder) holder;
                    switch (position) {
                        case 0:
                            // Position 0 takes its face from getDefault; every other slot takes it
                            // from getFaceforEmotion.
                            emoViewHolder.bindEmo(emoList.getDefault(), Emotion.DEFAULT);
                            break;
                        case 1:
                            emoViewHolder.bindEmo(emoList.getFaceforEmotion(Emotion.HAPPY), Emotion.HAPPY);
                            break;
                        case 2:
                            emoViewHolder.bindEmo(emoList.getFaceforEmotion(Emotion.SAD), Emotion.SAD);
                            break;
                        case 3:
                            emoViewHolder.bindEmo(emoList.getFaceforEmotion(Emotion.LOL), Emotion.LOL);
                            break;
                        case 4:
                            emoViewHolder.bindEmo(emoList.getFaceforEmotion(Emotion.SURPRISE), Emotion.SURPRISE);
                            break;
                        case 5:
                            emoViewHolder.bindEmo(emoList.getFaceforEmotion(Emotion.ANGRY), Emotion.ANGRY);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        protected class EmoFaceViewHolder extends RecyclerView.ViewHolder {

            public View rootView;
            public ImageView img;
            public ImageView type;
            public TextView name;

            public EmoFaceViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.emo_face);
                img = (ImageView) itemView.findViewById(R.id.emo_img);
                type = (ImageView) itemView.findViewById(R.id.emo_type);
                name = (TextView) itemView.findViewById(R.id.emo_name);

                // The label is made visible for every slot when the holder is created.
                name.setVisibility(View.VISIBLE);
            }

            /**
             * Fills one slot. With a face, it shows the emotion icon and name and either the face
             * image or a camera placeholder; a tap opens the face grid and a long press offers to
             * unset. Without a face, it shows the default label and the placeholder, and a tap
             * opens the face grid without a network check.
             */
            protected void bindEmo(final Face face, final Emotion emo) {
                if (face != null) {
                    // Both views carry the bound Face as their tag, so code reading the tag gets
                    // the face of the slot last bound.
                    type.setTag(face);
                    name.setTag(face);

                    if (emo == Emotion.HAPPY) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_happy));
                        name.setText(getResources().getString(R.string.emo_happy));
                    } else if (emo == Emotion.SAD) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_sad));
                        name.setText(getResources().getString(R.string.emo_sad));
                    } else if (emo == Emotion.LOL) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_lol));
                        name.setText(getResources().getString(R.string.emo_wow));
                    } else if (emo == Emotion.SURPRISE) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_surprise));
                        name.setText(getResources().getString(R.string.emo_surprise));
                    } else if (emo == Emotion.ANGRY) {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_angry));
                        name.setText(getResources().getString(R.string.emo_angry));
                    } else {
                        type.setImageDrawable(getResources().getDrawable(R.drawable.emo_nonsense));
                        name.setText(getResources().getString(R.string.emo_default));
                    }

                    // A URL containing "id=-1" marks a slot with no face set, so the camera
                    // placeholder is shown instead of a loaded image.
                    if (face.image.url.contains("id=-1")) {
                        img.setImageDrawable(getResources().getDrawable(R.drawable.emo_camera));
                    } else {
                        StickerImageLoader.loadTo(ChangeFaceActivity.this, face, img);
                    }
                    // The frame background is applied in both cases, placeholder or loaded image.
                    img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face));

                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkConnected(ChangeFaceActivity.this)) {
                                // mCurrentEmo must be set before updateView, because updateView
                                // reads it for the title and the faces request.
                                mCurrentEmo = emo;
                                updateView(VIEW_FACE);
                            } else {
                                Toast.makeText(ChangeFaceActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A slot whose face id is "-1" has nothing to unset, so no dialog
                            // opens. Returning true consumes the long press in every case, so the
                            // normal click does not also fire.
                            if (!face.id.equals("-1")) {
                                showUnsetDialogConfirm(emo);
                            }
                            return true;
                        }
                    });
                } else {
                    // The default label and icon are used here whatever emo was passed, while a
                    // tap still opens the faces for that emo.
                    name.setText(getResources().getString(R.string.emo_default));
                    type.setImageDrawable(getResources().getDrawable(R.drawable.emo_nonsense));
                    img.setImageDrawable(getResources().getDrawable(R.drawable.emo_camera));
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCurrentEmo = emo;
                            updateView(VIEW_FACE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Face grid for the current emotion. It keeps its own copy of the faces, and while loading
     * more with at least one face it reports one extra item.
     */
    public class FacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int TYPE_FACE = 1;
        /**
         * Filled only through setFaces, which replaces its contents with a copy of the given list.
         */
        protected List<Face> mFaces;
        protected boolean mIsLoadMore;
        protected Activity mActivity;

        public FacesAdapter(Activity activity) {
            mFaces = new ArrayList<>();
            mIsLoadMore = false;
            mActivity = activity;
        }

        public boolean isLoadMore() {
            return mIsLoadMore;
        }

        /**
         * Each toggle forces a full rebind, so the extra trailing item appears or disappears.
         */
        public void setLoadMore(boolean loadMore) {
            this.mIsLoadMore = loadMore;
            notifyDataSetChanged();
        }

        /**
         * Clearing and then calling addAll keeps mFaces separate from the caller's list. Later
         * appends to facesList do not show until the next call.
         */
        public void setFaces(List<Face> faceList) {
            mFaces.clear();
            mFaces.addAll(faceList);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Example: 18 faces while loading more gives 19 items. With no faces the extra item is
            // not added, so an empty list stays empty.
            return isLoadMore() && mFaces.size() > 0 ? mFaces.size() + 1 : mFaces.size();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_FACE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_face, parent, false);
            return new FaceViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The extra trailing position, index mFaces.size(), is not bound. Its view is inflated
            // from item_face like every other cell.
            if (position <= mFaces.size() - 1) {
                FaceViewHolder faceViewHolder = (FaceViewHolder) holder;
                faceViewHolder.bindTheme(mFaces.get(position));
            }
        }

        protected class FaceViewHolder extends RecyclerView.ViewHolder {

            public View rootView;
            public ImageView img;

            public FaceViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.face);
                img = (ImageView) itemView.findViewById(R.id.img);
            }

            /**
             * Loads the face image and gives the face whose id equals mDefaultFace the bg_face1
             * frame; every other face gets bg_face3. A tap assigns the face to mCurrentEmo on the
             * server.
             */
            protected void bindTheme(final Face face) {
                StickerImageLoader.loadTo(ChangeFaceActivity.this, face, img);
                // The normal frame is set first on every bind, so a recycled cell that last showed
                // the default face does not keep its highlight.
                img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face3));

                // face.id is the receiver of equals, so a null mDefaultFace never matches.
                if (face.id.equals(mDefaultFace)) {
                    img.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_face1));
                }

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isNetworkConnected(ChangeFaceActivity.this)) {
                            new DoUpdateEmotion(face.id, mCurrentEmo).execute();
                        } else {
                            Toast.makeText(ChangeFaceActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }
    }

    /**
     * Fetches one page of faces for mCurrentEmo and appends it to facesList. Exceptions are passed
     * to fail, and onFailed fills the shared error view.
     */
    private class GetFaces extends StatedAsyncTask {
        List<Face> response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onGetStart runs before the progress view appears, so the load-more item is shown for
            // every page after the first.
            onGetStart();
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The page goes out as its decimal string, e.g. "3". getPage and mCurrentEmo are
                // read when the background work starts, not when the task is created.
                response = com.quadeno.laban.gif.api.StickerAPI.getFaces(ChangeFaceActivity.this, null, String.valueOf(getPage()), mCurrentEmo);
            } catch (APIException e) {
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }
            return null;
        }

        /**
         * A null response adds nothing, but the loading flag is still cleared so scrolling can ask
         * again, and the accumulated list still goes to onGetCompleted.
         */
        @Override
        public void onSuccess(Object o) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (response != null) {

                facesList.addAll(response);

                // Example: with mTotalPages at 5, success on page 5 sets the end flag, and later
                // scrolls stop requesting pages.
                if (getPage() == mTotalPages) {
                    setEndPage(true);
                }
            }
            setLoading(false);
            onGetCompleted(facesList);
        }

        /**
         * An APIException shows the server-error text without the body line; any other failure
         * shows the no-connection text with it. The camera button is hidden in both cases.
         */
        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (e instanceof APIException) {
                mEmptyText.setText(R.string.login_server_error);
                mEmptyContent.setVisibility(View.GONE);
            } else {
                mEmptyText.setText(R.string.no_internet_connection);
                mEmptyContent.setVisibility(View.VISIBLE);
            }
            mNoNetworkView.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the emotion-slot list and hands it to the emotion adapter. A null result empties the
     * current list instead.
     */
    private class GetEmoticon extends StatedAsyncTask {
        EmoList list;

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                list = com.quadeno.laban.gif.api.StickerAPI.getEmoList(ChangeFaceActivity.this, null);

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
            if (list != null) {
                emoAdapter.setFaces(list);
            } else {
                // emptyFaces clears the adapter's existing list in place. That leaves one cell for
                // position 0 if a list had been set, or none if not.
                emoAdapter.emptyFaces();
            }
        }

        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            mNoNetworkView.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
        }
    }

    /**
     * Updates a sticker from either an existing face id or a new Face, then returns to the caller
     * with the result. It extends plain AsyncTask, so exceptions are only logged and onPostExecute
     * runs either way.
     */
    private class DoUpdateSticker extends AsyncTask<Void, List<? extends String>, Void> {
        String faceId;
        Face newFace;

        boolean isApplyAll;

        /**
         * Stays false when updateSticker throws, because the accessibility check comes after it in
         * the same try block.
         */
        boolean isInternetAccessible;

        /**
         * One constructor sets only faceId and the other only newFace. doInBackground branches on
         * whether newFace is null.
         */
        DoUpdateSticker(String faceId, boolean applyAll) {
            this.isApplyAll = applyAll;
            this.faceId = faceId;
        }

        DoUpdateSticker(Face face, boolean applyAll) {
            this.isApplyAll = applyAll;
            this.newFace = face;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (newFace != null) {
                    // A new face goes with an empty id, and an existing one with null as the face
                    // argument. The emotion argument is null in both calls.
                    updatedSticker = com.quadeno.laban.gif.api.StickerAPI.updateSticker(ChangeFaceActivity.this, null, "", newFace, String.valueOf(TYPE), null, isApplyAll);
                } else {
                    updatedSticker = com.quadeno.laban.gif.api.StickerAPI.updateSticker(ChangeFaceActivity.this, null, faceId, null, String.valueOf(TYPE), null, isApplyAll);
                }

                isInternetAccessible = DeviceUtils.isInternetAccessible(ChangeFaceActivity.this);
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The result is RESULT_OK and the activity finishes on every path. The sticker extra is
         * attached only when the update returned a sticker. Otherwise no internet access shows a
         * toast, and the remaining cases set MainActivity's reload flag.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            Intent intent = new Intent(ChangeFaceActivity.this, ShareActivity.class);
            if (updatedSticker != null) {
                intent.putExtra("ShareActivity.EXTRA.STICKER", updatedSticker);
            } else if (!isInternetAccessible) {
                Toast.makeText(ChangeFaceActivity.this, R.string.changeface_error, Toast.LENGTH_SHORT).show();
            } else if (faceId != null) {
                // For an existing face, the reload is skipped only when it is already the default
                // and the sole entry of mDefaultFaces. faceId "12" with mDefaultFace "12" and one
                // default face gives false; any other case gives true.
                MainActivity.mShouldReload = !mDefaultFace.equals(faceId) || mDefaultFaces.length != 1;
            } else {
                MainActivity.mShouldReload = true;
            }
            // On the paths without a sticker the intent carries no extras, so the caller receives
            // RESULT_OK with no sticker.
            ChangeFaceActivity.this.setResult(Activity.RESULT_OK, intent);
            ChangeFaceActivity.this.finish();
        }
    }

    /**
     * Clears the face assigned to one emotion on the server. On success it raises MainActivity's
     * clear and reload flags, returns to the emotion grid and fetches the slots again.
     */
    private class DoUnsetEmo extends StatedAsyncTask {
        Emotion emotion;

        DoUnsetEmo(Emotion emo) {
            this.emotion = emo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                StickerAPI.unsetEmo(ChangeFaceActivity.this, emotion);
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
            MainActivity.mShouldClearData = true;
            MainActivity.mShouldReload = true;
            // reset runs before startGetEmo, so the emotion grid is already showing when the new
            // list arrives.
            reset();
            startGetEmo();
        }

        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (e instanceof APIException) {
                Toast.makeText(ChangeFaceActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ChangeFaceActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Assigns an existing face to the emotion passed in on the server. Its typed generics give
     * onSuccess a Void argument.
     */
    private class DoUpdateEmotion extends StatedAsyncTask<Void, List<? extends String>, Void> {
        String faceId;
        Emotion emotion;

        DoUpdateEmotion(String faceId, Emotion emo) {
            this.faceId = faceId;
            this.emotion = emo;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Non-default emotions send applyAll as true; the default slot sends false.
                if (emotion != Emotion.DEFAULT) {
                    updatedSticker = com.quadeno.laban.gif.api.StickerAPI.updateSticker(ChangeFaceActivity.this, null, faceId, null, String.valueOf(TYPE), emotion, true);
                } else {
                    updatedSticker = com.quadeno.laban.gif.api.StickerAPI.updateSticker(ChangeFaceActivity.this, null, faceId, null, String.valueOf(TYPE), emotion, false);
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

        /**
         * Uses the same follow-up as DoUnsetEmo: raise the flags, return to the emotion grid and
         * reload the slots.
         */
        @Override
        public void onSuccess(Void aVoid) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            MainActivity.mShouldClearData = true;
            MainActivity.mShouldReload = true;
            reset();
            startGetEmo();
        }

        /**
         * Every failure, server errors included, is reported as no internet connection.
         * DoUnsetEmo, by contrast, separates the two cases.
         */
        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            Toast.makeText(ChangeFaceActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the camera photo's path as a new face for the given emotion, then refreshes the same
     * way as the other update tasks. Failures use the full-screen error view instead of a toast.
     */
    private class DoUploadNewFace extends StatedAsyncTask {
        Face face;
        Emotion emotion;
        String newStickerId;

        DoUploadNewFace(Face newFace, Emotion emo) {
            this.face = newFace;
            this.emotion = emo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The emotion was fixed at construction, so switching grids during the upload does
                // not change which slot it targets.
                newStickerId = com.quadeno.laban.gif.api.StickerAPI.uploadNewFace(ChangeFaceActivity.this, face, emotion);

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
            MainActivity.mShouldClearData = true;
            MainActivity.mShouldReload = true;
            reset();
            startGetEmo();
        }

        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (e instanceof APIException) {
                mEmptyText.setText(R.string.login_server_error);
                mEmptyContent.setVisibility(View.GONE);
            } else {
                mEmptyText.setText(R.string.no_internet_connection);
                mEmptyContent.setVisibility(View.VISIBLE);
            }
            // The error view stays until Retry or the next faces fetch hides it.
            mNoNetworkView.setVisibility(View.VISIBLE);
            btnCamera.setVisibility(View.GONE);
        }
    }
}
