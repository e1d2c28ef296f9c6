/*
 * Wraps a drawable so it is drawn with a small badge icon pinned to the top-right corner, widening
 * the intrinsic width by a padding on each side to leave room for it. badgeImageView builds the
 * wrapper with a 9dp badge and installs it in an ImageView, and unbadgeImageView puts the inner
 * drawable back. onBoundsChange insets the wrapped drawable by the padding on left and right. draw
 * paints that drawable first and the badge second, so the badge lies on top.
 */
package com.quadeno.inputmethod.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * Drawable which draws another drawable with a badge icon in its top right corner.
 */
public class BadgedDrawable extends BoringDrawable {
    protected final Drawable mDrawable;
    /**
     * Both stay -1 until setSize or wrapContentSize runs.
     */
    protected int mHeight = -1;
    protected int mWidth = -1;
    private Drawable mBadgeIcon;
    private int mBadgeIconPadding;

    public static void badgeImageView(Context context, ImageView img, int badgeIconPadding) {
        Drawable drawable = img.getDrawable();
        // Views already holding a badge are skipped, so repeated calls do not nest wrappers.
        if (!(drawable instanceof BadgedDrawable)) {
            BadgedDrawable badgedDrawable = new BadgedDrawable(context, drawable);
            badgedDrawable.setBadgePadding(badgeIconPadding);
            Drawable badgeIcon = context.getResources().getDrawable(R.drawable.ic_new_theme_event_notif);
            // 9dp in pixels, e.g. 18 at density 2; the badge's bounds must be set here because
            // draw only translates it.
            int size = (int) (9 * context.getResources().getDisplayMetrics().density);
            badgeIcon.setBounds(0, 0, size, size);
            badgedDrawable.setBadgeIcon(badgeIcon);
            badgedDrawable.wrapContentSize();
            img.setImageDrawable(badgedDrawable);
            img.setSelected(true);
        }
    }

    public static void unbadgeImageView(ImageView img) {
        Drawable drawable = img.getDrawable();
        if (drawable instanceof BadgedDrawable) {
            BadgedDrawable badgedDrawable = (BadgedDrawable) drawable;
            Drawable removed = badgedDrawable.mDrawable;
            img.setImageDrawable(removed);
        }
    }

    public BadgedDrawable(Context context, Drawable d) {
        super();
        mDrawable = d;
        // Default padding of 8dp, replaced by setBadgePadding.
        mBadgeIconPadding = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Make space for drawing badge icon.
     */
    public void setBadgePadding(int padding) {
        mBadgeIconPadding = padding;
        invalidateSelf();
    }

    public void wrapContentSize() {
        setSize(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }

    public void setBadgeIcon(Drawable badgeIcon) {
        mBadgeIcon = badgeIcon;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawable.draw(canvas);
        if (mBadgeIcon != null) {
            canvas.save();
            // Moves the origin so the badge's right edge meets the intrinsic width; with width 56
            // and an 18px badge it is drawn from x 38 at the top.
            canvas.translate(getIntrinsicWidth() - mBadgeIcon.getIntrinsicWidth(), 0);
            mBadgeIcon.draw(canvas);
            canvas.restore();
        }
    }

    public boolean setSize(int width, int height) {
        if (mWidth != width || mHeight != height) {
            // Stores the width with the padding added on both sides, e.g. 40 with padding 8 gives
            // 56; returns true when new values were stored.
            mWidth = width + ((mBadgeIconPadding) * 2);
            mHeight = height;
            return true;
        }
        return false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        Rect boundRect = new Rect(bounds);
        // Insetting by the padding keeps the wrapped drawable centred with a free strip on each
        // side, the right one holding the badge.
        boundRect.left += mBadgeIconPadding;
        boundRect.right -= mBadgeIconPadding;
        mDrawable.setBounds(boundRect);
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    /* (non-Javadoc)
     * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        // Color filters reach only the wrapped drawable; the badge keeps its own colours.
        mDrawable.setColorFilter(cf);
    }

    /* (non-Javadoc)
     * @see android.graphics.drawable.Drawable#setColorFilter(int, android.graphics.PorterDuff.Mode)
     */
    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        mDrawable.setColorFilter(color, mode);
    }

    public Drawable removeBadge() {
        // Resets the wrapped drawable to its intrinsic size at the origin, undoing the inset from
        // onBoundsChange, before handing it back.
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        return mDrawable;
    }
}
