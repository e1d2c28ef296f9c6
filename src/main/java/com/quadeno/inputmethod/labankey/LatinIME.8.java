package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import com.android.inputmethod.compat.InputMethodManagerCompatWrapper;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.android.inputmethod.keyboard.internal.FullScreeTipOverlayView;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.addon.KeyboardInputAddOn;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.emoji.EmojiDrawableMapping;
import com.quadeno.labankey.emoji.EmojiFilter;
import com.quadeno.labankey.emoji.RecentEmojiSupporter;
import com.quadeno.labankey.report.KeyLogger;

public class LatinIME extends InputMethodService implements KeyboardActionListener,
        SuggestionStripView.Listener, TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener, SubtypeManager.SubtypeChangedListener,
        AddOnActionListener, AudioAndHapticFeedbackManager.Feedbackable {
    private static boolean isCurrentSessionEmojiPicked = false;
    public static long sLastTypingTime;
    protected final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();
    private Suggest mSuggest;

    static final class SubtypeState {
        private InputMethodSubtype mLastActiveSubtype;
        private boolean mCurrentSubtypeUsed;

        void currentSubtypeUsed() {
            mCurrentSubtypeUsed = true;
        }

        /**
         * Toggles between the two most recent subtypes. If the current subtype was used since the
         * last switch and the previous one is still enabled and differs, it goes back to the
         * previous one. Otherwise it moves to the next subtype in order. For example, switching
         * from A to B and typing in B goes back to A; pressing again without typing moves on to
         * the next subtype.
         */
        void switchSubtype(final IBinder token, final InputMethodManagerCompatWrapper imm,
                           final Context context) {
            final InputMethodSubtype currentSubtype = imm.getCurrentInputMethodSubtype();
            // Snapshot both fields before they are overwritten below, because the test that
            // follows must compare against the previous subtype and not the one just stored.
            final InputMethodSubtype lastActiveSubtype = mLastActiveSubtype;
            final boolean currentSubtypeUsed = mCurrentSubtypeUsed;
            if (currentSubtypeUsed) {
                mLastActiveSubtype = currentSubtype;
                mCurrentSubtypeUsed = false;
            }
            if (currentSubtypeUsed && ImfUtils.checkIfSubtypeEnabled(context, lastActiveSubtype)
                    && !currentSubtype.equals(lastActiveSubtype)) {
                imm.useSubtype(lastActiveSubtype);
            } else {
                imm.switchToNextSubtype();
            }
        }
    }

    private SettingsValues mCurrentSettings;
    private PopupWindow mFullScreenTipDialog;


    /**
     * Append code key when emoji is pressed
     *
     * @param suggestedWordInfo emoji information
     */
    @Override
    public void pickEmojiManually(SuggestedWords.SuggestedWordInfo suggestedWordInfo) {
        sLastTypingTime = System.currentTimeMillis();

        // A single character picked from the punctuation list goes through the normal key path,
        // with no emoji logging or recent-emoji update.
        if (suggestedWordInfo.mWord.length() == 1 && isShowingPunctuationList()) {
            //if is punctuation, just treat it as normal code input
            final int primaryCode = suggestedWordInfo.mWord.charAt(0);
            onCodeInput(primaryCode, -2, -2);

        } else {
            mConnection.beginBatchEdit();
            // 4: phantom space state
            if (4 == mSpaceState && suggestedWordInfo.mWord.length() > 0
                    && !mWordComposer.isBatchMode()){

                final int firstChar = Character.codePointAt(suggestedWordInfo.mWord, 0);
                // Characters that strip or swap a weak space decide the spacing themselves, so the
                // phantom space is only made real for other characters.
                if (!mCurrentSettings.isWeakSpaceStripper(firstChar)
                        && !mCurrentSettings.isWeakSpaceSwapper(firstChar)) {
                    promotePhantomSpace();
                }
            }
            final String wordsForAppending = suggestedWordInfo.getWordsForAppending();

            //For android version < JellyBean always append
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                suggestedWordInfo.mForceReplace = false;
                suggestedWordInfo.mShouldAppend = true;
            }

            // Appends when the suggestion asks to append without forcing a replace, or after a
            // replace already happened in this session.
            if (!suggestedWordInfo.mForceReplace && suggestedWordInfo.mShouldAppend
                      || isCurrentSessionEmojiPicked) {
                mLogger.increaseEmojiInsertCounter();

                // Commits the composing word with a trailing space so the emoji is not joined onto
                // it.
                if (mWordComposer.isComposingWord()) { //we are not separating words, so commit word first
                    commitChosenWord(mWordComposer.mTypedWord + " ", 1, "");
                }

                //now, we should always append ourself
                commitChosenWord(wordsForAppending, 1, "");
            } else {
                mLogger.increaseEmojiReplaceCounter(); //track this replace

                //try to retrieve word typed by user
                CharSequence textBeforeCursor = mConnection.getTextBeforeCursor(100, 0);
                if (textBeforeCursor != null) {
                    String beforeReplace = textBeforeCursor.toString();
                    int ind = beforeReplace.toLowerCase().lastIndexOf(suggestedWordInfo.mSearchedKeyword);
                    if (ind >= 0) {
                        beforeReplace = beforeReplace.substring(0, ind) + wordsForAppending +
                                beforeReplace.substring(ind + suggestedWordInfo.mSearchedKeyword.length());
                    }
                    // Removes up to the same 100 characters that were read, so committing the
                    // rebuilt string replaces them in place.
                    mConnection.deleteSurroundingText(100, 0);
                    commitChosenWord(beforeReplace, 1, "");
                    // Static, so after one replace, later picks take the append branch while it
                    // stays set.
                    isCurrentSessionEmojiPicked = true;
                }
            }

            mLogger.increaseSuggestionTouchCounterByValue(LabanKeyUtils.countWord(wordsForAppending));
            mSuggest.feedbackPickedEmoji(StringUtils.toCodePointArray(wordsForAppending));
            // Resets the space state because the text just committed decides the next spacing.
            mSpaceState = 0;
            // Closes the batch opened above so that delete and commits reach the editor as one
            // edit.
            mConnection.endBatchEdit();
            mLastComposedWord.deactivate();
            mKeyboardSwitcher.updateShiftState();

            KeyLogger.instance().increaseEmojiCounter(
                    LabanKeyUtils.getEmojiLogKey(wordsForAppending, suggestedWordInfo.mFoundKeyword), 1);

            RecentEmojiSupporter.getInstance().addRecentKey(wordsForAppending);
        }
    }

    public void feedbackPickedEmoji(int codepoint) {
        final int[] codePoints = new int[] {codepoint};
        mSuggest.feedbackPickedEmoji(codePoints);
    }

    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
    private int mDelayUpdateSuggestions;


    private static final class BatchInputUpdater implements Handler.Callback {

        /**
         * Holder idiom: the instance, and its thread, are created on the first getInstance call.
         */
        private static final class OnDemandInitializationHolder {
            public static final BatchInputUpdater sInstance =
                    new BatchInputUpdater();
        }

        public static BatchInputUpdater getInstance() {
            return OnDemandInitializationHolder.sInstance;
        }

        private LatinIME mLatinIme;
        private boolean mInBatchInput; // synchronized using "this".

        private final Handler mHandler;

        private static final int MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP = 1;

        /**
         * Gesture suggestions are computed on this dedicated thread. Results reach the UI only
         * through the UI handler.
         */
        private BatchInputUpdater() {
            final HandlerThread handlerThread = new HandlerThread(
                    BatchInputUpdater.class.getSimpleName());
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper(), this);
        }

        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP:
                    updateBatchInput((InputPointers) msg.obj, mLatinIme);
                    break;
            }
            // Every message is reported as handled.
            return true;
        }

        synchronized void onStartBatchInput() {
            mInBatchInput = true;
        }

        private synchronized void updateBatchInput(final InputPointers batchPointers,
                                                   final LatinIME latinIme) {
            // Checked under the lock, so an update that runs after onEndBatchInput has cleared the
            // flag does nothing and cannot overwrite the tail result.
            if (mInBatchInput) {
                final SuggestedWords suggestedWords =
                        getSuggestedWordsGestureLocked(batchPointers, latinIme, false /* isTailBatchInput */);
                latinIme.mHandler.showGesturePreviewAndSuggestionStrip(suggestedWords,
                        false /* dismissGestureFloatingPreviewText */);
            }
        }

        void onUpdateBatchInput(final InputPointers batchPointers, final LatinIME latinIme) {
            mLatinIme = latinIme;
            // Coalesces updates: while one update is still queued, later calls post nothing, so at
            // most one gesture update is pending on the worker thread.
            if (!mHandler.hasMessages(MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP)) {
                mHandler.obtainMessage(MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP,
                        batchPointers).sendToTarget();
            }
        }

        synchronized SuggestedWords onEndBatchInput(final InputPointers batchPointers,
                final LatinIME latinIme) {
            mInBatchInput = false;
            final SuggestedWords suggestedWords =
                    getSuggestedWordsGestureLocked(batchPointers, latinIme, true /* isTailBatchInput */);
            latinIme.mHandler.showGesturePreviewAndSuggestionStrip(suggestedWords,
                    true /* dismissGestureFloatingPreviewText */);
            return suggestedWords;
        }

        /**
         * Called only from synchronized methods, so the word composer's batch pointers are not
         * replaced by another gesture step mid-computation.
         */
        private static SuggestedWords getSuggestedWordsGestureLocked(
                final InputPointers batchPointers, final LatinIME latinIme,
                final boolean isTailBatchInput) {
            latinIme.mWordComposer.setBatchInputPointers(batchPointers);
            // input style: 3 for the tail of a batch input, 2 while it is going on
            return latinIme.getSuggestedWords(
                    isTailBatchInput ? 3 : 2,
                    -1, 1);
        }
    }

    public final UIHandler mHandler = new UIHandler(this);

    private final class UIHandler extends StaticInnerHandlerWrapper<LatinIME> {
        private static final int MSG_UPDATE_SHIFT_STATE = 0;
        private static final int MSG_PENDING_IMS_CALLBACK = 1;
        private static final int MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP = 3;
        private static final int MSG_RELOAD_KEYBOARD = 5;
        private static final int MSG_CLEAR_SUGGESTION_STRIP = 6;
        private static final int MSG_UPDATE_TOOLBAR_STATE = 8;
        private static final int MSG_SHOW_NOTICE_KEYBOARD_TIP = 12;
        private static final int MSG_SHOW_SUGGESTION_RESULT = 13;

        private static final int ARG1_DISMISS_GESTURE_FLOATING_PREVIEW_TEXT = 1;

        private EditorInfo mAppliedEditorInfo;
        private boolean mIsOrientationChanging;
        private boolean mPendingSuccessiveImsCallback;
        private boolean mHasPendingStartInput;
        private boolean mHasPendingFinishInputView;
        private boolean mHasPendingFinishInput;
        private int mDelayUpdateShiftState;
        private long mDoubleSpaceTimerStart;
        private long mDoubleSpacesTurnIntoPeriodTimeout;

        UIHandler(LatinIME outerInstance) {
            super(outerInstance);
        }

        /**
         * Must run before any delayed post. Until then, the delays and the double-space timeout
         * are 0.
         */
        public void onCreate() {
            final Resources res = getOuterInstance().getResources();
            LatinIME.this.mDelayUpdateSuggestions = res.getInteger(R.integer.config_delay_update_suggestions);
            mDelayUpdateShiftState = res.getInteger(R.integer.config_delay_update_shift_state);
            mDoubleSpacesTurnIntoPeriodTimeout = res.getInteger(
                    R.integer.config_double_spaces_turn_into_period_timeout);
        }

        @Override
        public void handleMessage(Message msg) {
            final LatinIME latinIme = getOuterInstance();
            final KeyboardSwitcher switcher = latinIme.mKeyboardSwitcher;
            switch (msg.what) {
                case MSG_UPDATE_SHIFT_STATE:
                    switcher.updateShiftState();
                    break;
                case MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP:
                    latinIme.showGesturePreviewAndSuggestionStrip((SuggestedWords) msg.obj,
                            msg.arg1 == ARG1_DISMISS_GESTURE_FLOATING_PREVIEW_TEXT);
                    break;
                case MSG_RELOAD_KEYBOARD:
                    latinIme.reloadKeyboard(null);
                    break;
                case MSG_CLEAR_SUGGESTION_STRIP:
                    latinIme.clearSuggestionStrip();
                    break;
                case MSG_SHOW_SUGGESTION_RESULT: {
                    // Results whose task has since been outdated or aborted are discarded here
                    // rather than drawn.
                    if (!LatinIME.this.mTaskSync.outdatedOrAborted()) {
                        final SuggestionResult sr = (SuggestionResult) msg.obj;
                        latinIme.showSuggestionResult(sr);
                    }
                }
                break;
            }
        }

        void clearSuggestionStrip() {
            sendMessage(obtainMessage(MSG_CLEAR_SUGGESTION_STRIP));
        }

        void postUpdateShiftState() {
            removeMessages(MSG_UPDATE_SHIFT_STATE);
            sendMessageDelayed(obtainMessage(MSG_UPDATE_SHIFT_STATE), mDelayUpdateShiftState);
        }

        void postUpdateToolbarState() {
            removeMessages(MSG_UPDATE_TOOLBAR_STATE);
            sendMessageDelayed(obtainMessage(MSG_UPDATE_TOOLBAR_STATE), mDelayUpdateShiftState);
        }

        void postShowSuggestionResult(final String typedWord,
                                      final SuggestedWords words,
                                      final SuggestedWords emoji) {
            // Only the newest result may be shown, so any earlier undelivered one is removed
            // first.
            removeMessages(MSG_SHOW_SUGGESTION_RESULT);
            Message msg = obtainMessage(MSG_SHOW_SUGGESTION_RESULT);
            msg.obj = new SuggestionResult(typedWord, words, emoji);
            msg.sendToTarget();
        }

        void showGesturePreviewAndSuggestionStrip(SuggestedWords suggestedWords,
                                                  boolean dismissGestureFloatingPreviewText) {
            // The newest gesture result replaces any undelivered one. The boolean is carried in
            // arg1.
            removeMessages(MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP);
            obtainMessage(MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP,
                    dismissGestureFloatingPreviewText ? ARG1_DISMISS_GESTURE_FLOATING_PREVIEW_TEXT : 0,
                    0 /* ignored */, suggestedWords).sendToTarget();

        }

        void startDoubleSpacesTimer() {
            mDoubleSpaceTimerStart = SystemClock.uptimeMillis();
        }

        void cancelDoubleSpacesTimer() {
            mDoubleSpaceTimerStart = 0;
        }

        boolean isAcceptingDoubleSpaces() {
            // Zero after cancel makes the difference equal to uptime, so the check fails once
            // uptime exceeds the timeout. With a 300 ms timeout, a space at 5000 ms and another at
            // 5200 ms gives 200 < 300, which is accepted. A zero timeout never accepts.
            return SystemClock.uptimeMillis() - mDoubleSpaceTimerStart < mDoubleSpacesTurnIntoPeriodTimeout;
        }

        /**
         * Keyboard state is saved only while the input view is shown.
         */
        void saveKeyboardState() {
            final LatinIME latinIme = getOuterInstance();
            if (latinIme.isInputViewShown()) {
                latinIme.mKeyboardSwitcher.saveKeyboardState();
            }
        }

        void startOrientationChanging() {
            removeMessages(MSG_PENDING_IMS_CALLBACK);
            resetPendingImsCallback();
            mIsOrientationChanging = true;
            saveKeyboardState();
        }

        private void resetPendingImsCallback() {
            mHasPendingFinishInputView = false;
            mHasPendingFinishInput = false;
            mHasPendingStartInput = false;
        }

        /**
         * Replays deferred callbacks in lifecycle order: finish view, then finish input, then
         * start input, before the current callback runs.
         */
        private void executePendingImsCallback(final LatinIME latinIme, final EditorInfo editorInfo,
                                               boolean restarting) {
            if (mHasPendingFinishInputView) {
                latinIme.onFinishInputViewInternal(mHasPendingFinishInput);
            }
            if (mHasPendingFinishInput) {
                latinIme.onFinishInputInternal();
            }
            if (mHasPendingStartInput) {
                latinIme.onStartInputInternal(editorInfo, restarting);
            }
            resetPendingImsCallback();
        }

        void onStartInput(final EditorInfo editorInfo, final boolean restarting) {
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)) {
                // Typically this is the second onStartInput after orientation changed.
                mHasPendingStartInput = true;
            } else {
                // Only a restarting start while a rotation is flagged opens the deferral window.
                // The window itself is armed by the next onStartInputView.
                if (mIsOrientationChanging && restarting) {
                    // This is the first onStartInput after orientation changed.
                    mIsOrientationChanging = false;
                    mPendingSuccessiveImsCallback = true;
                }
                final LatinIME latinIme = getOuterInstance();
                executePendingImsCallback(latinIme, editorInfo, restarting);
                latinIme.onStartInputInternal(editorInfo, restarting);
            }
        }

        void onStartInputView(final EditorInfo editorInfo, final boolean restarting) {
            // A second onStartInputView for an equivalent editor during the window means the
            // queued finish/start pair changed nothing, so it is dropped rather than replayed.
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)
                    && KeyboardId.equivalentEditorInfoForKeyboard(editorInfo, mAppliedEditorInfo)) {
                // Typically this is the second onStartInputView after orientation changed.
                resetPendingImsCallback();
            } else {
                if (mPendingSuccessiveImsCallback) {
                    // This is the first onStartInputView after orientation changed.
                    mPendingSuccessiveImsCallback = false;
                    resetPendingImsCallback();
                    // This message is only a timer marker: handleMessage has no case for it. While
                    // it sits in the queue (800 ms), finish and start callbacks are recorded as
                    // flags instead of run, so the extra restart cycle after rotation can be
                    // collapsed.
                    sendMessageDelayed(obtainMessage(MSG_PENDING_IMS_CALLBACK), 800);
                }
                final LatinIME latinIme = getOuterInstance();
                executePendingImsCallback(latinIme, editorInfo, restarting);
                latinIme.onStartInputViewInternal(editorInfo, restarting);
                mAppliedEditorInfo = editorInfo;
            }
        }

        void onFinishInputView(final boolean finishingInput) {
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)) {
                // Typically this is the first onFinishInputView after orientation changed.
                mHasPendingFinishInputView = true;
            } else {
                final LatinIME latinIme = getOuterInstance();
                latinIme.onFinishInputViewInternal(finishingInput);
                // Cleared so that a later onStartInputView never counts as equivalent to an editor
                // whose view was already finished.
                mAppliedEditorInfo = null;
            }
        }

        void onFinishInput() {
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)) {
                // Typically this is the first onFinishInput after orientation changed.
                mHasPendingFinishInput = true;
            } else {
                final LatinIME latinIme = getOuterInstance();
                executePendingImsCallback(latinIme, null, false);
                latinIme.onFinishInputInternal();
            }
        }
    }

    private KeyLogger mLogger = KeyLogger.instance();

    private RichInputConnection mConnection = new RichInputConnection(this);

    public TaskSync mTaskSync = new TaskSync();

    protected KeyboardAddOn mAttachedAddOn = null;

    @Override
    public void switchTo(KeyboardAddOn addon) {
        // Attaching an add-on of the same class as the current one is ignored, and the existing
        // instance stays.
        if (mAttachedAddOn == null || mAttachedAddOn.getClass() != addon.getClass()) {
            if (mAttachedAddOn != null) {
                // The old add-on is removed before the new one opens, so two add-on views never
                // coexist.
                dismissAddOn();
            }
            mKeyboardSwitcher.closeEmojiIfShowing();
            mAttachedAddOn = addon;
            mKeyboardSwitcher.getCurrentInputView().openAddOn(mAttachedAddOn);
            mAttachedAddOn.onAttached(this, super.getCurrentInputEditorInfo());
            onAddOnAttached(mAttachedAddOn);
        }
    }

    @Override
    public void dismissAddOn() {
        mKeyboardSwitcher.getCurrentInputView().removeAddOn();
    }

    /**
     * Ends any composing word so it is not left underlined while the add-on takes input.
     */
    protected void onAddOnAttached(KeyboardAddOn addon) {
        finishComposingWord();
        cancelPendingAd();
    }

    protected void onAddOnDetached(KeyboardAddOn addon) {
        // Only input add-ons route composing text elsewhere, so only they need the composer
        // flushed and reset on detach.
        if (addon instanceof KeyboardInputAddOn) {
            mConnection.finishComposingText();
            mWordComposer.reset();
            commitTyped("");
            clearSuggestionStrip();
        }
    }

    @Override
    public void onAddOnInput(CharSequence text, int insertState) {
        // Uses the superclass connection so add-on output reaches the application's editor even
        // while getCurrentInputConnection points at the add-on.
        final InputConnection conn = super.getCurrentInputConnection();
        conn.beginBatchEdit();
        conn.commitText(text, 0);
        conn.endBatchEdit();
        clearSuggestionStrip();
        learnAndClearUserHistory();
    }

    @Override
    public void onAddOnDataInput(Uri uri, String mimeType, String description) {
        onDataInput(uri, mimeType, description);
    }

    private void finishComposingWord() {
        // Superclass connection on purpose: composing text is finished in the application's
        // editor, not an add-on field.
        final InputConnection conn = super.getCurrentInputConnection();
        if (conn != null) {
            conn.finishComposingText();
            mLastComposedWord.deactivate();
            conn.endBatchEdit();
            mWordComposer.reset();
        }
    }

    @Override
    public InputConnection getCurrentInputConnection() {
        // While an input add-on is attached, text goes to the add-on's own field instead of the
        // application's editor.
        return isAttachedInputAddOn() ? ((KeyboardInputAddOn) mAttachedAddOn).getInputConnection(this) :
                super.getCurrentInputConnection();
    }

    public boolean isAttachedInputAddOn() {
        return mAttachedAddOn != null
                && mAttachedAddOn instanceof KeyboardInputAddOn;
    }

    private int mSpaceState;

    private WordComposer mWordComposer = mLatinComposer;

    /** Temp words object for processing user input */
    private static class SuggestionResult {
        String mTypedWord;
        SuggestedWords mWords;       //suggestion
        SuggestedWords mEmoji;       //emoji
        SuggestionResult(String typedWord,
                         SuggestedWords latin,
                         SuggestedWords emoji) {
            mTypedWord = typedWord;
            mWords = latin;
            mEmoji = emoji;
        }
    }

    private void initEmojiFilter(Context context) {
        EmojiFilter.getInstance(context);
    }

    private void initEmojiDrawableMapping(Context context) {
        if (LabanKeyUtils.isUseDrawableToDisplayEmoji()) {
            EmojiDrawableMapping.init(context);
        }
    }

    /**
     * Only a tip that is showing is dismissed and released. A hidden tip keeps its reference.
     */
    private void safeDismissFullScreenTip() {
        if (mFullScreenTipDialog != null) {
            if (mFullScreenTipDialog.isShowing()) {
                mFullScreenTipDialog.dismiss();
                ((FullScreeTipOverlayView) mFullScreenTipDialog.getContentView()).clearListener();
                mFullScreenTipDialog = null;
            }
        }
    }

    private boolean isUsingAddon() {
        return mAttachedAddOn != null;
    }

    /**
     * Returns true only when a showcase was both active and on screen and was dismissed.
     */
    private boolean dismissGspotTip(MainKeyboardView mainKeyboardView) {
        boolean ret = false;
        if (mainKeyboardView != null) {
            if (mainKeyboardView.isShowingShowCaseView()) {
                if (mainKeyboardView.isShown()) {
                    mainKeyboardView.dismissShowCaseView();
                    ret = true;
                }
            }
        }
        return ret;
    }

    private boolean forceDismissGspotTip() {
        return dismissGspotTip(mKeyboardSwitcher.getMainKeyboardView());
    }

    private void initKeyboardNotice() {
    }

    public void resetWordComposer() {
        mWordComposer.reset();
        commitTyped("");
    }

    /**
     * Listener for changes of the suggestion-view's visibility.
     */
    public static interface OnSuggestionVisibilityChangedListener {

        /**
         * Called when suggestion-view's UI visibility is changed.
         *
         * @param context context
         * @param isShown true when suggestion-view is displayed, false when it is going to be gone.
         */
        void onSuggestionViewChanged(final Context context, boolean isShown);
    }
}
