/*
 * Hosts the keyboard view, the suggestion and emoji strips and two add-on containers, and reroutes
 * touches between them before normal dispatch. While dimmed, touches that start on the emoji strip
 * are replayed to the main keyboard. Otherwise, touches that start in the keyboard's top padding
 * are replayed to the suggestion strip. A flag tracks each rerouted gesture from DOWN to UP or
 * CANCEL. Add-on views are inflated into one of the containers, sized and shown, and are later
 * cleared together, with the action listener told of the removal. onFinishInflate and
 * onKeyboardViewAdded must both have run before touches, clicks or add-ons arrive, because the
 * handlers use the views they look up.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardView;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.android.inputmethod.keyboard.ViewLayoutUtils;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.addon.KeyboardInputAddOn;
import com.quadeno.inputmethod.labankey.addon.setting.KeyboardSettings;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.Colors;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.db.NoticeDb;
import com.quadeno.labankey.notice.event.NoticeEventHelper;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.settings.ui.custom.button.NoticeIconImageButton;

/**
 * Root input view holding the keyboard, the suggestion and emoji strips and the add-on containers.
 */
public final class InputView extends LinearLayout implements View.OnClickListener, KeyboardView.DimmingCallback {
    /**
     * Receives every custom request sent from the strip buttons and the add-on methods. It must be
     * set before any click or removeAddOn call, because those paths use it without a null check.
     */
    private KeyboardActionListener mActionListener;

    // InputView children
    private ViewGroup mAddonContainer;
    /**
     * Holds KeyboardInputAddOn views, whose height is adjusted against the keyboard. All other
     * add-ons go into mAddonContainer.
     */
    private ViewGroup mInputAddonContainer;
    private View mEmojiStripView;
    private View mSuggestionStrip;
    private MainKeyboardView mMainKeyboard;
    private View mKeyboardContainer;

    // Cached data
    private final Rect mInputViewRect = new Rect();
    /**
     * These rects are reused for every touch event instead of being allocated each time. Both
     * forwarding methods overwrite mEventForwardingRect and mEventReceivingRect, so their contents
     * are only valid within a single call.
     */
    private final Rect mEventForwardingRect = new Rect();
    private final Rect mEventReceivingRect = new Rect();
    /**
     * Each flag stays true from a forwarded DOWN until UP or CANCEL. This lets MOVE events keep
     * going to the same target after the finger leaves the area where the gesture started.
     */
    private boolean mIsForwardingSuggestionStripEvent = false;
    private boolean mIsForwardingEmojiStripEvent = false;
    /**
     * Set through onDimmed. It turns on both the dark overlay in dispatchDraw and the
     * emoji-strip-to-keyboard forwarding.
     */
    private boolean dimmed = false;

    private int mKeyboardTopPadding; // The keyboard top edge padding pushes up actual keys.

    public InputView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the add-on containers are looked up here. The keyboard, strips and buttons are looked
     * up later in onKeyboardViewAdded.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAddonContainer = (ViewGroup) findViewById(R.id.layout_addon_container);
        mInputAddonContainer = (ViewGroup) findViewById(R.id.layout_input_addon_container);
    }

    public void setKeyboardGeometry(final int topPadding) {
        mKeyboardTopPadding = topPadding;
    }

    public void setActionListener(final KeyboardActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Must run before the first touch reaches dispatchTouchEvent, which reads mSuggestionStrip
     * without a null check. It also registers this view as the click handler for the five strip
     * buttons that onClick handles.
     */
    public void onKeyboardViewAdded() {
        mMainKeyboard = (MainKeyboardView) findViewById(R.id.keyboard_view);
        mSuggestionStrip = findViewById(R.id.suggestion_strip_view);
        mEmojiStripView = findViewById(R.id.emoji_strip_view);
        mKeyboardContainer = findViewById(R.id.main_keyboard_frame);
        findViewById(R.id.btn_open_emoji).setOnClickListener(this);
        findViewById(R.id.btn_open_keyboard).setOnClickListener(this);
        findViewById(R.id.btn_open_search).setOnClickListener(this);
        findViewById(R.id.btn_open_warning).setOnClickListener(this);
        findViewById(R.id.btn_open_toolbox).setOnClickListener(this);
    }

    /**
     * Emoji strip forwarding is tried first and only while dimmed. Suggestion strip forwarding
     * needs both the strip and the keyboard container to be visible. Any event that neither method
     * takes goes through the normal ViewGroup dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        if (dimmed && mEmojiStripView.getVisibility() == View.VISIBLE && forwardTouchEventToKeyboard(me)) {
            return true;
        }
        return (mSuggestionStrip.getVisibility() != View.VISIBLE || mKeyboardContainer.getVisibility() != View.VISIBLE
                || !forwardTouchEvent(me)) ? super.dispatchTouchEvent(me) : true;
    }

    /**
     * Returns true only when the event was handed to the main keyboard. A false result lets the
     * event continue to normal dispatch.
     */
    private boolean forwardTouchEventToKeyboard(MotionEvent me) {
        // While the more-keys panel is open, touches are left to normal dispatch so the panel
        // receives them.
        if (mMainKeyboard != null && mMainKeyboard.isShowingMoreKeysPanel()) {
            return false;
        }
        // The event coordinates are relative to this view, so the view's global left and top are
        // added to compare them with other views' global rects. For example, with this view at
        // global top 800, a touch at local y 50 becomes y 850.
        getGlobalVisibleRect(mInputViewRect);
        final int x = (int)me.getX() + mInputViewRect.left;
        final int y = (int)me.getY() + mInputViewRect.top;
        mEmojiStripView.getGlobalVisibleRect(mEventForwardingRect);
        // The getAction() switch matches only the plain DOWN, UP, CANCEL and MOVE values. Any
        // other action leaves needsForwarding false and falls back to normal dispatch.
        if (mIsForwardingEmojiStripEvent || mEventForwardingRect.contains(x, y)) {
            boolean needsForwarding = false;
            switch (me.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsForwardingEmojiStripEvent = true;
                    needsForwarding = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    needsForwarding = mIsForwardingEmojiStripEvent;
                    mIsForwardingEmojiStripEvent = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    needsForwarding = mIsForwardingEmojiStripEvent;
                    break;
            }
            if (needsForwarding) {
                mMainKeyboard.getGlobalVisibleRect(mEventReceivingRect);
                // The event is moved into the keyboard's local coordinates before being handed
                // over, because onTouchEvent expects positions relative to the receiving view.
                me.setLocation(x - mEventReceivingRect.left, y - mEventReceivingRect.top);
                mMainKeyboard.onTouchEvent(me);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the event went to the suggestion strip. The hit area is the whole
     * keyboard rect, and the top padding band within it decides which DOWN events start a
     * forwarded gesture.
     */
    private boolean forwardTouchEvent(final MotionEvent me) {
        getGlobalVisibleRect(mInputViewRect);
        final int x = (int)me.getX() + mInputViewRect.left;
        final int y = (int)me.getY() + mInputViewRect.top;
        final Rect forwardingRect = mEventForwardingRect;
        mMainKeyboard.getGlobalVisibleRect(forwardingRect);
        // Gestures that start in the keyboard's top padding are forwarded to the suggestion strip.
        if (mIsForwardingSuggestionStripEvent || forwardingRect.contains(x, y)) {
            // For example, with the keyboard's global top at 1000 and mKeyboardTopPadding 20, the
            // limit is 1020. A DOWN at y 1010 is forwarded, and a DOWN at y 1030 is not.
            final int forwardingLimitY = forwardingRect.top + mKeyboardTopPadding;
            boolean needsForwarding = false;
            switch (me.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A DOWN at or below the limit sets the flag false, so the rest of that
                    // gesture stays with the keyboard.
                    mIsForwardingSuggestionStripEvent = y < forwardingLimitY;
                    needsForwarding = mIsForwardingSuggestionStripEvent;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    needsForwarding = mIsForwardingSuggestionStripEvent;
                    mIsForwardingSuggestionStripEvent = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    needsForwarding = mIsForwardingSuggestionStripEvent;
                    break;
            }
            if (needsForwarding) {
                final Rect receivingRect = mEventReceivingRect;
                mSuggestionStrip.getGlobalVisibleRect(receivingRect);
                // While y is above the limit, the local y is clamped to at most height minus one
                // so the point lands inside the strip. For example, with the strip at global top
                // 900 and height 100, y 1010 gives min(110, 99) = 99. Once a forwarded gesture
                // moves below the limit, the local y is passed unclamped.
                final int touchNoiseThreshold = 1;
                me.setLocation(x - receivingRect.left, (y < forwardingLimitY) ?
                        Math.min(y - receivingRect.top, receivingRect.height() - touchNoiseThreshold)
                        : y - receivingRect.top);
                mSuggestionStrip.dispatchTouchEvent(me);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the keyboard up again instead of using mMainKeyboard, and does nothing when no
     * keyboard view is present.
     */
    private void dismissKeyboard() {
        MainKeyboardView mainKeyboardView = (MainKeyboardView) findViewById(R.id.keyboard_view);
        if (mainKeyboardView != null) {
            mainKeyboardView.closing();
        }
    }

    /**
     * The keyboard is closed before the emoji request is sent through the keyboard's own action
     * listener, not mActionListener.
     */
    public void openEmoji() {
        dismissKeyboard();
        mMainKeyboard.getKeyboardActionListener().onCustomRequest(Keyboard.CODE_EMOJI);
    }

    /**
     * A KeyboardInputAddOn goes into the input container, whose height is set before the view is
     * inflated. Any other add-on goes into mAddonContainer. The inflated view is added to the
     * container, and then the container is made visible.
     */
    public void openAddOn(final KeyboardAddOn addon) {
        ViewGroup container = mAddonContainer;
        if (addon instanceof KeyboardInputAddOn) {
            container = mInputAddonContainer;
            layoutInputAddOnHeight((KeyboardInputAddOn) addon, container);
        }
        View view = addon.inflate(LayoutInflater.from(getContext()), container);

        container.addView(view);
        container.setVisibility(VISIBLE);
    }

    /**
     * The height type depends on the current orientation. For WRAP_CONTENT the container simply
     * wraps its content. For any other value the container first fills its parent, and then, on
     * the next pre-draw, it is shrunk by the keyboard height plus one pixel.
     */
    private void layoutInputAddOnHeight(final KeyboardInputAddOn addon, final View container) {
        final int height = addon.getLayoutHeightType(getResources().getConfiguration().orientation);
        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewLayoutUtils.updateLayoutHeightOf(container, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            ViewLayoutUtils.updateLayoutHeightOf(container, ViewGroup.LayoutParams.MATCH_PARENT);
            // The keyboard height is read once, when the add-on opens, and is not re-measured at
            // pre-draw time.
            final int keyboardHeight = findViewById(R.id.layout_keyboard_container).getHeight();
            container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int containerHeight = container.getHeight();
                    // For example, if the container measures 1200 and the keyboard is 700, the new
                    // height is 1200 - 700 - 1 = 499.
                    ViewLayoutUtils.updateLayoutHeightOf(container, containerHeight - keyboardHeight - 1);
                    container.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The listener removes itself so it resizes only once. Returning false cancels
                    // this frame's draw, so the next pass draws with the new height.
                    return false;
                }
            });
        }
    }

    public void resumeAddon() {
    }

    public void openToolbar() {
        mActionListener.onCustomRequest(LatinIME.CODE_OPEN_ADDON, new KeyboardSettings());
    }

    /**
     * Both containers are cleared and hidden, whichever one was in use, and then the listener is
     * notified. Calling this with no add-on shown still sends the notification.
     */
    public void removeAddOn() {
        mAddonContainer.removeAllViews();
        mAddonContainer.setVisibility(GONE);
        mInputAddonContainer.removeAllViews();
        mInputAddonContainer.setVisibility(GONE);
        mActionListener.onCustomRequest(LatinIME.CODE_ON_ATTACHED_ADDON_REMOVED, null);
    }

    /**
     * Returns the height of the first child of the input container if that container shows a view,
     * otherwise the first child of the general container, otherwise 0.
     */
    public int getAttachedAddOnViewHeight() {
        int height = 0;
        if (mInputAddonContainer.getVisibility() == VISIBLE && mInputAddonContainer.getChildCount() > 0) {
            height = mInputAddonContainer.getChildAt(0).getHeight();
        } else if (mAddonContainer.getVisibility() == VISIBLE && mAddonContainer.getChildCount() > 0) {
            height = mAddonContainer.getChildAt(0).getHeight();
        }
        return height;
    }

    /**
     * True when either container is visible and holds at least one view. This decides whether the
     * toolbox button closes or opens.
     */
    public boolean isShowingAddon() {
        return mAddonContainer.getVisibility() == VISIBLE && mAddonContainer.getChildCount() > 0
                || mInputAddonContainer.getVisibility() == VISIBLE && mInputAddonContainer.getChildCount() > 0;
    }

    public void release() {
        removeAddOn();
    }

    /**
     * postInvalidate schedules the redraw on the UI thread, so this can be called from another
     * thread.
     */
    @Override
    public void onDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dimmed) {
            // Drawn after super.dispatchDraw so the translucent black fill covers all children,
            // including the keyboard.
            canvas.drawColor(Colors.makeAlpha(Color.BLACK, 80));
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Click handling depends on the button's view id. All buttons except the emoji button send
        // their request through mActionListener.
        if (id == R.id.btn_open_emoji) {
            CounterLogger.log(getContext(), "eminsg");
            openEmoji();
        } else if (id == R.id.btn_open_keyboard) {
            mActionListener.onCustomRequest(LatinIME.CODE_CLOSE_ADDON, null);
        } else if (id == R.id.btn_open_toolbox) {
            // Opens the toolbox, or closes the panel that shows (the toolbox leaves the strip).
            if (isShowingAddon()) {
                mActionListener.onCustomRequest(LatinIME.CODE_CLOSE_ADDON, null);
            } else {
                mActionListener.onCustomRequest(Keyboard.CODE_TOOLBOX);
            }
        } else if (id == R.id.btn_open_search) {
            mActionListener.onCustomRequest(LatinIME.CODE_SEARCH_STICKER, null);
        } else if (id == R.id.btn_open_warning) {
            // When there is no ongoing notice event, the click is ignored and the button is not
            // marked clicked.
            if (!NoticeEventHelper.getInstance(getContext()).hasOngoingEvent()) {
                return;
            }

            final NoticeIconImageButton viewNotice = (NoticeIconImageButton) findViewById(R.id.btn_open_warning);
            if (viewNotice == null) {
                return;
            }

            final Notice notice = viewNotice.getCurrentEvent();
            // The notice is marked clicked both in NoticeDb and on the in-memory object, so a
            // later click skips this block and does not open the notice again.
            if (notice != null && !notice.isClicked()) {
                final NoticeDb ndb = NoticeDb.getInstance(getContext());
                ndb.setEventClicked(notice.getId());
                notice.setClicked(true);

                // Only notices of type 1 also update the read state through checkReadWhatNews.
                if (notice.getType() == 1) {
                    NoticeEventHelper.getInstance(getContext()).checkReadWhatNews(true);
                }
                mActionListener.onCustomRequest(LatinIME.CODE_OPEN_NOTICE_KEYBOARD, notice);
            }

            // Runs for every click that gets past the early returns, even when the current notice
            // was already clicked or is null.
            viewNotice.clicked();
        }
    }
}
