/*
 * Renders one advertisement as a horizontal strip in the suggestion area. The strip holds an icon
 * read from a file on disk, a title, a close control and a counter view. updateAdsContent fills
 * these from an Advertisement and records it as the current ad until clearAd is called.
 * setupDismissCounterTimer and setColor then adjust the counter and text. The strip fades in each
 * time it is attached to a window.
 */
package com.quadeno.labankey.ads.displayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.customviews.AdCounterView;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.report.adlog.AdUtils;

import java.io.File;

public class SuggestionAdsView extends LinearLayout {

    /**
     * The ad last passed to updateAdsContent; null before that and after clearAd.
     */
    private Advertisement mCurrentDisplayAd;

    private ImageView mAdsIcon;
    private TextView mAdsText;
    private View mCloseAdView;
    private AdCounterView mAdCounterView;

    public SuggestionAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        inflater.inflate(R.layout.ads_suggestion, this, true);

        mAdsIcon = (ImageView) findViewById(R.id.suggestionAdsIcon);
        mAdsText = (TextView) findViewById(R.id.suggestionAdsText);
        mCloseAdView = findViewById(R.id.vCloseAd);
        mAdCounterView = (AdCounterView) findViewById(R.id.adTimeCounter);
    }

    /**
     * The same listener also gets taps on the close control, so one handler receives both and can
     * tell them apart by the View passed in.
     */
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);

        if (mCloseAdView != null) {
            mCloseAdView.setOnClickListener(l);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fades from 10% to full opacity over 500 ms with ease-in-out timing.
        final AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
        final AnimationSet flipperAnim = new AnimationSet(true);
        flipperAnim.setFillEnabled(true);
        flipperAnim.setDuration(500);
        flipperAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        flipperAnim.addAnimation(alphaAnim);
        startAnimation(flipperAnim);
    }
    
    public void setAdsIcon(Drawable fromDrawable) {
        if (mAdsIcon != null) {
            mAdsIcon.setVisibility(VISIBLE);
            mAdsIcon.setImageDrawable(fromDrawable);
        }
    }

    /**
     * The argument is used as a file path. If no file exists there, the icon view is hidden.
     */
    public void setAdsIcon(String adsId) {
        File imgFile = new  File(adsId);
        if (imgFile.exists()) {
            // decodeFile returns null for a file it cannot decode, and the icon then shows no
            // image.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            mAdsIcon.setVisibility(VISIBLE);
            mAdsIcon.setImageBitmap(myBitmap);
        } else {
            mAdsIcon.setVisibility(GONE);
        }
    }

    public void setAdsText(String content) {
        if (mAdsText != null) {
            mAdsText.setText(content);
        }
    }

    private void setAdsTextColor(int color) {
        if (mAdsText != null) {
            mAdsText.setTextColor(color);
        }
    }

    private void setAdCounterColor(int color) {
        if (mAdCounterView != null) {
            mAdCounterView.setCounterColor(color);
        }
    }

    public void setColor(int color) {
        setAdsTextColor(color);
        setAdCounterColor(color);
    }

    /**
     * Records the ad and fills the title and icon, taking the icon path from the ad's id through
     * AdUtils. It then shows the close control and counter and passes 0 as the counter's start
     * time for each new ad.
     */
    public void updateAdsContent(Advertisement ad) {
        mCurrentDisplayAd = ad;
        setAdsText(ad.getTitle());
        setAdsIcon(AdUtils.getAdIconAbsolutePath(ad.getId()));
        mCloseAdView.setVisibility(View.VISIBLE);
        mAdCounterView.setVisibility(View.VISIBLE);
        mAdCounterView.setStartTime(0);
    }

    public Advertisement getCurrentDisplayAd() {
        return mCurrentDisplayAd;
    }

    /**
     * Only forgets the current ad; the title, icon and counter on screen stay as they were.
     */
    public void clearAd() {
        mCurrentDisplayAd = null;
    }

    /**
     * Passes remainTime as the counter's start time and totalTime as its display time, then shows
     * it. Does nothing if the layout has no counter view.
     */
    public void setupDismissCounterTimer(long remainTime, long totalTime) {
        if (mAdCounterView != null) {
            mAdCounterView.setStartTime(remainTime);
            mAdCounterView.setDisplayTimeMillis(totalTime);
            mAdCounterView.setVisibility(View.VISIBLE);
        }
    }
}
