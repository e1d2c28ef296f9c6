/*
 * Lets the user load a photo, either from the launching intent's data or from the gallery picker,
 * and lay a face mask over it. The mask combines a face layer, a hair layer and an eye line.
 * onCreate builds one FaceMask from the face and hair last used, as stored in preferences, and
 * wires three RecyclerView pickers that change that shared mask, redraw it and save the new
 * choice. The OK button checks the network, then CheckServerWorking pings the sticker server. Its
 * onSuccess starts a second task that masks a screen-sized bitmap, saves it to a temp file and
 * returns the path as the activity result. isSaving blocks back presses while that task runs.
 */
package com.quadeno.laban.gif;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.mask.FaceMask;
import com.quadeno.laban.gif.mask.MaskFactory;
import com.quadeno.laban.gif.mask.MaskLayer;
import com.quadeno.laban.gif.mask.MaskView;
import com.quadeno.laban.gif.mask.OverlayMaskLayer;
import com.quadeno.laban.gif.utils.BitmapDecoder;
import com.quadeno.laban.gif.utils.IOUtils;
import com.quadeno.laban.gif.view.TouchableImageView;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ImageCropActivity extends TransitionActivity implements View.OnClickListener {

    /**
     * Request code for the gallery pick; onActivityResult finishes the activity for any other code
     * or for a result that is not OK.
     */
    private static final int REQUEST_PICK_IMAGE = 9001;
    public static final String KEY_USED_FACE = "PREF_USED_FACE";
    /**
     * Holds the hair's index in its original list. Female hairs are stored with 1000 added, so one
     * int names both the list and the position; for example, female index 2 is stored as 1002.
     */
    public static final String KEY_USED_HAIR = "PREF_USED_HAIR";

    private TouchableImageView mPic;
    private MaskView mMaskView;
    private ViewPager mEditorPager;
    private FaceMask mMask;
    private MaskLayer mCurrentFace, mCurrentHair;
    /**
     * True from the save task's onPreExecute until its onPostExecute; onBackPressed checks it so
     * the activity is not left mid-save.
     */
    private boolean isSaving = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        final List<MaskLayer> faces = MaskFactory.getFaces(this);
        final List<MaskLayer> humanHairs = MaskFactory.getMaleHairs(this);
        final List<MaskLayer> femaleHairs = MaskFactory.getFemaleHairs(this);
        final OverlayMaskLayer line = MaskFactory.getEyeLine();

        // Reorderable copies for display. The originals keep their order, so indexOf on them gives
        // the stable index written to preferences and read back by sort on the next launch.
        final List<MaskLayer> humanHairsInOrder = new ArrayList<MaskLayer>(humanHairs);
        final List<MaskLayer> femaleHairsInOrder = new ArrayList<MaskLayer>(femaleHairs);

        int usedFaceIndex = PrefUtils.getIntPreference(this, KEY_USED_FACE, 0);
        // A stored index that is out of range falls back to the first face.
        if (usedFaceIndex < 0 || usedFaceIndex >= faces.size()) usedFaceIndex = 0;
        mCurrentFace = faces.get(usedFaceIndex);

        int usedHairIndex = PrefUtils.getIntPreference(this, KEY_USED_HAIR, 0);
        // Example: a stored 1002 takes the else branch, and 1002 % 1000 = 2; sort moves female
        // hair 2 to the front, so get(0) returns the saved hair. For 0 or an out-of-range index,
        // sort leaves the order alone and the first hair is used.
        if (usedHairIndex < 1000) { // human hair is saved directly
            sort(humanHairsInOrder, usedHairIndex);
            mCurrentHair = humanHairsInOrder.get(0);
        } else { // female hair was saved with additional offset
            sort(femaleHairsInOrder, usedHairIndex % 1000);
            mCurrentHair = femaleHairsInOrder.get(0);
        }

        // One mask object is shared by mMaskView and every click handler below; each handler
        // changes it and then invalidates the view to redraw.
        mMask = new FaceMask();
        mMask.setFace(mCurrentFace);
        mMask.setHair(mCurrentHair);
        mMask.setLine(line);

        mMaskView = findViewById(R.id.mask);
        mMaskView.setMask(mMask);

        mEditorPager = findViewById(R.id.pager_face_hair);
        // The pages are the pager's own child views from the layout, so instantiateItem returns
        // the existing child and nothing is inflated.
        mEditorPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count equals the number of child views the pager holds.
                return mEditorPager.getChildCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return mEditorPager.getChildAt(position);
            }

            // Left empty because the pages are the pager's permanent children; removing them would
            // lose the picker lists.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself, so identity is the right match.
                return view == object;
            }
        });

        // Highlights the face tab for page 0 and the hair tab for page 1.
        ViewPager.OnPageChangeListener onPageChanged = new ViewPager.SimpleOnPageChangeListener() {

            // These fields are set when the listener is built, which is after setContentView, so
            // the lookups find the tab buttons.
            TextView face = findViewById(R.id.btn_face);
            TextView hair = findViewById(R.id.btn_hair);

            int selectedTxtColor = getResources().getColor(R.color.blue_main);
            int unselectedTxtColor = 0xFF6D6D6D;

            @Override
            public void onPageSelected(int position) {
                face.setSelected(position == 0);
                hair.setSelected(position == 1);
                face.setTextColor(position == 0 ? selectedTxtColor : unselectedTxtColor);
                hair.setTextColor(position == 1 ? selectedTxtColor : unselectedTxtColor);
            }
        };

        mEditorPager.addOnPageChangeListener(onPageChanged);
        // Called by hand so the tab colours match page 0 before any page change fires.
        onPageChanged.onPageSelected(0);

        final RecyclerView faceList = findViewById(R.id.list_masks);
        final RecyclerView humanHairList = findViewById(R.id.list_hair);
        final RecyclerView femaleHairList = findViewById(R.id.list_hair_female);

        faceList.setLayoutManager(new GridLayoutManager(this, 3));
        humanHairList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        femaleHairList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        faceList.setAdapter(new MaskLayerAdapter(this, R.layout.item_mask_face, faces, new MaskLayerAdapter.OnLayerClick() {
                    @Override
                    public void onClick(MaskLayer layer) {
                        mCurrentFace = layer;
                        mMask.setFace(layer);
                        mMask.setLine(line);
                        mMaskView.invalidate();
                        // Rebinding reruns check(), so the new face shows at full alpha and the
                        // old one dims.
                        faceList.getAdapter().notifyDataSetChanged();
                        // The index is taken in the unreordered faces list, which is what the
                        // lookup at startup expects.
                        PrefUtils.setIntPreference(ImageCropActivity.this, KEY_USED_FACE, faces.indexOf(layer));
                    }
                }) {
                    @Override
                    protected boolean check(MaskLayer mask) {
                        return mask == mCurrentFace;
                    }
                }
        );

        // Bound to the reordered copy, so the hair used last time appears first.
        humanHairList.setAdapter(new MaskLayerAdapter(this, R.layout.item_mask, humanHairsInOrder, new MaskLayerAdapter.OnLayerClick() {
                    @Override
                    public void onClick(MaskLayer layer) {
                        if (layer instanceof OverlayMaskLayer) {
                            CounterLogger.log(ImageCropActivity.this, "h_draw");
                        } else {
                            CounterLogger.log(ImageCropActivity.this, "h_mask");
                        }

                        mCurrentHair = layer;
                        mMask.setHair(layer);
                        mMask.setLine(line);
                        mMaskView.invalidate();
                        // Both hair lists are refreshed because one hair selection spans them; the
                        // previously selected item may sit in the other list and must be dimmed.
                        humanHairList.getAdapter().notifyDataSetChanged();
                        femaleHairList.getAdapter().notifyDataSetChanged();
                        // The index is taken in the original humanHairs, not in the reordered
                        // copy, so it matches what sort expects on the next launch.
                        PrefUtils.setIntPreference(ImageCropActivity.this, KEY_USED_HAIR, humanHairs.indexOf(layer));
                    }
                }) {
                    @Override
                    protected boolean check(MaskLayer mask) {
                        return mask == mCurrentHair;
                    }
                }
        );

        femaleHairList.setAdapter(new MaskLayerAdapter(this, R.layout.item_mask, femaleHairsInOrder, new MaskLayerAdapter.OnLayerClick() {
                    @Override
                    public void onClick(MaskLayer layer) {
                        if (layer instanceof OverlayMaskLayer) {
                            CounterLogger.log(ImageCropActivity.this, "h_draw");
                        } else {
                            CounterLogger.log(ImageCropActivity.this, "h_mask");
                        }

                        mCurrentHair = layer;
                        mMask.setHair(layer);
                        mMask.setLine(line);
                        mMaskView.invalidate();
                        humanHairList.getAdapter().notifyDataSetChanged();
                        femaleHairList.getAdapter().notifyDataSetChanged();
                        // Adding 1000 marks this as female hair; for example, the third female
                        // hair (index 2) is saved as 1002.
                        PrefUtils.setIntPreference(ImageCropActivity.this, KEY_USED_HAIR, femaleHairs.indexOf(layer) + 1000);
                    }
                }) {
                    @Override
                    protected boolean check(MaskLayer mask) {
                        return mask == mCurrentHair;
                    }
                }
        );

        mPic = findViewById(R.id.img);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_face).setOnClickListener(this);
        findViewById(R.id.btn_hair).setOnClickListener(this);
        findViewById(R.id.btn_fullscreen).setOnClickListener(this);

        // An image passed in the intent is decoded off the main thread; with no data, the gallery
        // picker opens instead.
        if (getIntent().getData() != null) {
            new AsyncTask<Uri, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Uri... params) {
                    return BitmapDecoder.loadFromUri(ImageCropActivity.this, params[0]);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    mPic.setImageBitmap(bitmap);
                    mPic.horizontallyFixImage();
                }
            }.execute(getIntent().getData());
        } else {
            pickPhoto();
        }
    }

    /**
     * Moves the entry at usedIndex to the front; for example, [A,B,C] with 2 becomes [C,A,B].
     * Index 0 is already at the front, and an out-of-range index leaves the list unchanged.
     */
    private void sort(List<MaskLayer> hairs, int usedIndex) {
        if (usedIndex > 0 && usedIndex < hairs.size()) {
            MaskLayer usedHair = hairs.remove(usedIndex);
            hairs.add(0, usedHair);
        }
    }

    /**
     * If no app can handle the pick, a dialog is shown and the activity stays open with no image.
     */
    private void pickPhoto() {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException ex) {
            CustomDialog.showMessage(ImageCropActivity.this,
                    getString(R.string.err_cannot_open_gallery),
                    getString(R.string.pick_photo));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the picker ends up in the else branch and finishes this activity.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data == null) {
                finish();
            } else {
                String mimeType = getMimeType(data.getData());
                // A null or non-image MIME type gets a dialog that lets the user pick again or
                // finish.
                if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/")) {
                    mPic.setImageURI(data.getData());
                    // Centred here, while an image from the intent is fixed horizontally instead.
                    mPic.centerFixImage();
                } else {
                    final CustomDialog dialog = new CustomDialog(this);
                    dialog.setMessage(R.string.msg_unsupported_file_type);
                    dialog.setPositiveButton(R.string.pick_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pickPhoto();
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_face) {
            mEditorPager.setCurrentItem(0);
            mEditorPager.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.btn_hair) {
            mEditorPager.setCurrentItem(1);
            mEditorPager.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.btn_cancel) {
            finish();
        } else if (v.getId() == R.id.btn_fullscreen) {
            // Toggles the editor pager's visibility and swaps the button icon to match.
            final View editor = findViewById(R.id.pager_face_hair);
            ImageView btn = (ImageView) v;
            if (editor.getVisibility() == View.VISIBLE) {
                editor.setVisibility(View.GONE);
                ((ImageView) v).setImageResource(R.drawable.ic_exit_fullscreen);
            } else {
                editor.setVisibility(View.VISIBLE);
                btn.setImageResource(R.drawable.ic_fullscreen);
            }
        } else if (v.getId() == R.id.btn_ok) {
            // The server is pinged only when a network is connected; otherwise a toast is shown
            // and nothing is saved.
            if (NetworkUtils.isNetworkConnected(this))
                new CheckServerWorking().execute();
            else
                Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Content URIs are resolved through the ContentResolver; other URIs through their file
     * extension in MimeTypeMap. A null URI gives an empty string, and either lookup may give null,
     * which the caller's TextUtils.isEmpty check covers.
     */
    private String getMimeType(Uri uri) {
        String mimeType = "";
        if (uri == null)
            return "";

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Shows one thumbnail per mask layer. The item layout's root must be an ImageView because
     * onBindViewHolder casts it. Selected items show at alpha 1 and all others at 0.4; which ones
     * are selected comes from check(), which callers override.
     */
    private static class MaskLayerAdapter extends RecyclerView.Adapter {
        final Context mContext;
        final int mLayoutId;
        final List<MaskLayer> mMasks;
        final OnLayerClick mOnClick;

        private MaskLayerAdapter(Context context, int layoutId,
                List<MaskLayer> masks, OnLayerClick onClick) {
            mContext = context;
            mLayoutId = layoutId;
            mMasks = masks;
            mOnClick = onClick;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            // An anonymous subclass is used because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MaskLayer mask = mMasks.get(position);
            ((ImageView) holder.itemView).setImageDrawable(mask.getThumbnail(mContext));
            holder.itemView.setAlpha(check(mask) ? 1f : 0.4f);
            // The listener is replaced on every bind so it captures the mask for the holder's
            // current position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClick.onClick(mask);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mMasks.size();
        }

        /**
         * By default no item counts as selected, so every item is dimmed.
         */
        protected boolean check(MaskLayer mask) {
            return false;
        }

        interface OnLayerClick {

            void onClick(MaskLayer layer);
        }
    }

    /**
     * Pings the sticker server. APIException, IOException and JSONException each go to fail();
     * onFailed shows a server-error toast for APIException and a no-connection toast for the
     * others.
     */
    private class CheckServerWorking extends StatedAsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The return value is ignored; only a thrown exception counts as failure.
                StickerAPI.isServerWorking(ImageCropActivity.this);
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
        public void onFailed(Throwable throwable) {
            if (throwable instanceof APIException) {
                Toast.makeText(ImageCropActivity.this, R.string.login_server_error,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ImageCropActivity.this, R.string.no_internet_connection,
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Starts the save task, which masks the picture, writes it to a temp file and finishes the
         * activity.
         */
        @Override
        public void onSuccess(Void aVoid) {
            new AsyncTask<Void, Void, Void>() {
                // Captured when the task object is built, on the main thread, before execute, so
                // the bitmap matches what is on screen at that moment.
                Bitmap bitmap = mPic.getScreenSizeBitmap();

                @Override
                protected void onPreExecute() {
                    findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
                    isSaving = true;
                }

                // this may take time
                @Override
                protected Void doInBackground(Void... params) {
                    // On success the result carries the temp file path, plus the editing sticker
                    // id if this activity was launched with one. Any exception turns the result
                    // into RESULT_CANCELED.
                    try {
                        final Bitmap faceImg = maskFace(bitmap);
                        final File temp = IOUtils.getTempCacheFile(ImageCropActivity.this);
                        IOUtils.saveImage(faceImg, temp);
                        final Intent intent = new Intent();
                        intent.putExtra(CameraActivity.EXTRA_TAKEN_IMAGE_PATH, temp.getPath());
                        if (getIntent().hasExtra(CameraActivity.EXTRA_EDITING_STICKER_ID)) {
                            intent.putExtra(CameraActivity.EXTRA_EDITING_STICKER_ID,
                                    getIntent().getStringExtra(CameraActivity.EXTRA_EDITING_STICKER_ID));
                        }
                        setResult(RESULT_OK, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs whether or not saving succeeded, so the activity always finishes with
                    // whatever result doInBackground set.
                    CounterLogger.log(ImageCropActivity.this, "made_face");
                    findViewById(R.id.layout_loading).setVisibility(View.GONE);
                    isSaving = false;
                    finish();
                }

                // Recycles the input only when maskBitmap returned a different, non-null bitmap;
                // if it returned the same object, recycling would destroy the result.
                private Bitmap maskFace(Bitmap bitmap) {
                    Bitmap masked = mMask.maskBitmap(ImageCropActivity.this, bitmap);

                    if (masked != null && masked != bitmap) {
                        bitmap.recycle();
                    }

                    return masked;
                }
            }.execute();
        }
    }

    @Override
    public void onBackPressed() {
        CounterLogger.log(this, "back_ctf");
        // Back presses are always logged but ignored while saving.
        if (!isSaving) super.onBackPressed();
    }
}
