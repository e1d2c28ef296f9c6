/*
 * Shows an icon for the first unread notice in a list handed in through updateNoticeEvent, and
 * hides itself when there is none. loadNextIcon picks the notice and decodes its icon file into a
 * scaled bitmap. It installs and shows that bitmap as the second-state drawable, or falls back to
 * the original drawable when no icon loads. Visibility then follows whether a notice is current.
 * clicked removes the current notice from the shared list by its remembered index and picks the
 * next. Attaching to a window and, through the parent class, visibility changes recheck the state.
 */
package com.quadeno.labankey.settings.ui.custom.button;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.labankey.notice.NoticeUtils;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.event.NoticeEventHelper;

import java.util.List;

public class NoticeIconImageButton extends AutoChangeStateImageButton {
    /**
     * Scaled icon of the current notice; null when its icon file is missing or cannot be decoded.
     */
    private Drawable mEventDrawable;
    private Notice mCurrentEvent;
    private List<Notice> mOngoingEvents;
    /**
     * Position of the picked notice in mOngoingEvents, set by loadNextIcon and reset to -1 by
     * clicked, which uses it to remove that entry.
     */
    private int mCurrentEventIndex = -1;

    public NoticeIconImageButton(Context context) {
        super(context);
    }

    public NoticeIconImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoticeIconImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rechecks on attach so the button's visibility matches whether a notice is current.
        checkToSwitchState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void checkToSwitchState() {
        // An activated button whose current notice is a what's-new notice goes back to its
        // original drawable.
        if (isActivated() && mCurrentEvent != null && mCurrentEvent.getType() == Notice.NOTE_WHATS_NEW) {
            showOriginalDrawable();
        }
        checkShowIcon();
    }

    private boolean isRunningEvent() {
        return mCurrentEvent != null;
    }

    public Notice getCurrentEvent() {
        return mCurrentEvent;
    }

    /**
     * The first unread entry in list order wins. Both branches pick it the same way, so type
     * does not change the choice.
     */
    private void loadNextIcon() {
        Notice event = null;
        boolean isRunningListEvent = false;
        // A null or empty list leaves event null, so mCurrentEvent becomes null and checkShowIcon
        // hides the button.
        if (mOngoingEvents != null && !mOngoingEvents.isEmpty()) {
            int i = 0;
            for (; i < mOngoingEvents.size(); i++) {
                Notice noticeEvent = mOngoingEvents.get(i);
                if (!isRunningListEvent && noticeEvent.getStatus() == Notice.NOTE_UNREAD && noticeEvent.getType() == Notice.NOTE_WHATS_NEW) {
                    mCurrentEventIndex = i;
                    event = noticeEvent;
                    isRunningListEvent = true;
                    break;
                }
                else if (!isRunningListEvent && noticeEvent.getStatus() == Notice.NOTE_UNREAD) {
                    mCurrentEventIndex = i;
                    event = noticeEvent;
                    isRunningListEvent = true;
                    break;
                }
            }
        }

        // The icon file is decoded only when the pick differs from the current notice. A missing
        // or undecodable file leaves mEventDrawable null.
        if (event != null && event.isDifferenceFrom(mCurrentEvent)) {
            mEventDrawable = null;
            if (FileUtils.isFileExist(NoticeUtils.getAbsoluteIconPath(getContext(), event.getId()))) {
                Bitmap srcBitmap = BitmapFactory.decodeFile(NoticeUtils.getAbsoluteIconPath(getContext(), event.getId()));
                if (srcBitmap != null) {
                    // Scaled to note_icon_width by note_icon_height pixels without filtering;
                    // DENSITY_NONE keeps the drawable from rescaling it by screen density.
                    Bitmap icBitmap = Bitmap.createScaledBitmap(srcBitmap,
                            getResources().getDimensionPixelSize(R.dimen.note_icon_width),
                            getResources().getDimensionPixelSize(R.dimen.note_icon_height),
                            false);
                    icBitmap.setDensity(Bitmap.DENSITY_NONE);
                    mEventDrawable = new BitmapDrawable(icBitmap);
                }
            }
        }

        // Assigned even when the pick is unchanged or null; when it equals the current notice,
        // mEventDrawable keeps its earlier bitmap.
        mCurrentEvent = event;

        // An icon already installed as the second state is not reinstalled. Without an icon, the
        // original drawable is shown at full alpha, which overrides the 0.3 dimming.
        if (mEventDrawable != null) {
            if (mSrcSecondStateDrawable != mEventDrawable) {
                setSrcSecondIconDrawable(mEventDrawable);
                showSecondStateDrawable();
                setAlpha(1);
            }
        } else {
            showOriginalDrawable();
            setAlpha(1);
        }
        checkShowIcon();
    }

    /**
     * Stores the caller's list object itself; clicked later removes entries from it, so the
     * caller's list shrinks too.
     */
    public void updateNoticeEvent(List<Notice> onGoingEvent) {
        mOngoingEvents = onGoingEvent;
        loadNextIcon();
    }

    private void checkShowIcon() {
        if (!isRunningEvent()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * An entry is removed only when loadNextIcon recorded an index. loadNextIcon then runs on the
     * shorter list and picks the next unread notice, or hides the button when none remains.
     */
    public void clicked() {
        if (mCurrentEventIndex != -1) {
            mOngoingEvents.remove(mCurrentEventIndex);
            mCurrentEventIndex = -1;
            mEventDrawable = null;
            mCurrentEvent = null;
        }
        checkShowIcon();
        loadNextIcon();
    }

    @Override
    protected void showSecondStateDrawable() {
        super.showSecondStateDrawable();
        // Each time a second state is shown, NoticeEventHelper's last load time is reset.
        NoticeEventHelper.resetLastLoadTime();
    }

    public void setSrcSecondIconDrawable(Drawable srcIconDrawable) {
        // Only stores the drawable; showSecondStateDrawable displays it.
        mSrcSecondStateDrawable = srcIconDrawable;
    }
}
