/*
 * Renders the row of word suggestions shown above the keyboard and turns taps on it into picks,
 * forget requests or emoji switching. A new list arrives through setSuggestions, and the nested
 * params object lays it out: it maps each strip slot to a list position, fits and colors the text,
 * and writes it into a fixed set of slot views that initFixedHeightView sizes by weight. A long
 * press opens a popup panel with more words, and dispatchTouchEvent routes later touches to that
 * panel in modal or sliding mode. The strip can also be swapped for an advertisement view, with a
 * main-thread handler that schedules its removal and a strip rebuild. setupConfigAd and
 * setListener must run before ads or clicks are handled, because they create the ad handler and
 * set the listener these paths call.
 */
package com.quadeno.inputmethod.labankey.suggestions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardView;
import com.android.inputmethod.keyboard.MoreKeysPanel;
import com.android.inputmethod.keyboard.PointerTracker;
import com.android.inputmethod.keyboard.ProximityInfo;
import com.android.inputmethod.keyboard.internal.KeyVisualAttributes;
import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.customviews.TabImageButton;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.AutoCorrection;
import com.quadeno.inputmethod.labankey.LatinImeLogger;
import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.StaticInnerHandlerWrapper;
import com.quadeno.inputmethod.labankey.StringUtils;
import com.quadeno.inputmethod.labankey.SuggestedWords;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.data.AdFrequencyTracker;
import com.quadeno.labankey.ads.content.data.AdsDb;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.ads.displayer.DialogAdsView;
import com.quadeno.labankey.ads.displayer.ExpandableAdsView;
import com.quadeno.labankey.ads.displayer.SuggestionAdsView;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import com.quadeno.labankey.report.adlog.AdUtils;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Clicks and long clicks on the slot views land here. Keyboard layout changes from
 * KeyboardSwitcher move the shared shift mode, and ad configuration changes start or stop the idle
 * typing checker.
 */
@SuppressLint("InflateParams")
public final class SuggestionStripView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, KeyboardSwitcher.KeyboardLayoutChangeListener, AdConfig.AdConfigListener {
    /**
     * Callbacks into the input method. Every pick, emoji switch, ad event and forget request
     * leaves this view through the instance given to setListener, so that call must come before
     * the first click.
     */
    public interface Listener {
        public void pickSuggestionManually(int index, SuggestedWords.SuggestedWordInfo word);
        public void pickEmojiManually(SuggestedWords.SuggestedWordInfo wordInfo);
        public void switchToEmojiKeyboard();
        public void idleTypingTooLong();
        public void closeAdvertisement();
        public void dismissAdvertisement();
        public void forgetSuggestion(SuggestedWords.SuggestedWordInfo wordInfo);
    }

    public final static int MAX_MORE_SUGGESTIONS = 15;
    /**
     * Number of slot views the constructor creates, tagged 0 to 4. It is the most words the strip
     * can show, and onClick treats any Integer tag at or above it as the emoji button.
     */
    public final static int MAX_SUGGESTIONS = 5;
    /**
     * Preference value meaning the slot count comes from a resource integer instead of the stored
     * number.
     */
    private static final int SUGGESTIONS_COUNT_IN_STRIP_AUTO = -1;
    /**
     * Narrowest horizontal text scale getStyledSuggestionText will apply. Text that would need
     * less than this switches to its shorter appending form or is ellipsized.
     */
    private static final float MIN_TEXT_XSCALE = 0.55f;
    /**
     * Shift mode shared by every instance. The styling code reads it whenever words are fetched
     * with getWordWithShiftMode or getAppendingWordWithShiftMode.
     */
    public static int sKeyboardShiftMode;
    /**
     * Set by setSuggestions and setSuggestionsWithDeleteIcon. While true, onClick may open the
     * forget-word dialog instead of picking the word.
     */
    private static boolean sIsInDeleteMode;
    private final ViewGroup mSuggestionsStrip;
    /**
     * Slot views in strip order. Each view's tag holds its index, which onClick and onLongClick
     * read back.
     */
    private final ArrayList<SuggestionTextView> mWords = CollectionUtils.newArrayList();
    private final SuggestionStripViewParams mParams;

    private Listener mListener;
    private KeyboardView mKeyboardView;
    private SuggestedWords mSuggestedWords = SuggestedWords.EMPTY;

    private final View mMoreSuggestionsContainer;
    private final MoreSuggestionsView mMoreSuggestionsView;
    private final MoreSuggestions.Builder mMoreSuggestionsBuilder;
    private final PopupWindow mPreviewPopup;
    private PopupWindow mAdsPopup;
    private PopupWindow mConfirmDeleteSuggestionPopup;
    private final PopupWindow mMoreSuggestionsWindow;
    private PopupWindow.OnDismissListener mMoreSuggestionDismissListener;
    /**
     * Time the more-suggestions popup was last dismissed. In delete mode, onClick measures against
     * it to decide between the forget dialog and a normal pick.
     */
    private long mLastDisplayMoreSuggestion;
    /**
     * Last touch point seen while the popup was closed. showMoreSuggestions copies it into
     * mOriginX and mOriginY so that later moves can be measured from where the long press started.
     */
    private int mLastX;
    private int mLastY;
    private int mOriginX;
    private int mOriginY;
    /**
     * Handed to the params object just before each layout call.
     */
    private int mCurrentOrientation;

    /**
     * Receives picks from the more-suggestions panel. The request code is taken as the word's list
     * position, and the popup is closed after the pick.
     */
    private final KeyboardActionListener mMoreSuggestionsListener = new KeyboardActionListener.Adapter() {
        @Override
        public boolean onCustomRequest(int requestCode) {
            mListener.pickSuggestionManually(requestCode, mSuggestedWords.getSuggestedWordInfo(requestCode));
            dismissMoreSuggestions();
            return true;
        }

        @Override
        public void onCancelInput() {
            // Dismiss the "More suggestions" panel when the "cancel input" event comes.
            dismissMoreSuggestions();
        }
    };

    /**
     * Lets the panel ask this view to close the popup. It returns false when the popup was not
     * showing.
     */
    private final MoreKeysPanel.Controller mMoreSuggestionsController = new MoreKeysPanel.Controller() {
        @Override
        public boolean dismissMoreKeysPanel() {
            return dismissMoreSuggestions();
        }
    };

    /**
     * After the popup opens the mode is CHECKING. dispatchTouchEvent switches it to MODAL if the
     * finger lifts near its start point, or to SLIDING once the finger moves past the tolerance;
     * in MODAL mode touches go to the popup window itself.
     */
    private static final int MORE_SUGGESTIONS_IN_MODAL_MODE = 0;
    private static final int MORE_SUGGESTIONS_CHECKING_MODAL_OR_SLIDING = 1;
    private static final int MORE_SUGGESTIONS_IN_SLIDING_MODE = 2;

    private int mMoreSuggestionsMode = MORE_SUGGESTIONS_IN_MODAL_MODE;
    /**
     * Distance in pixels the finger may drift from the long-press point before the popup
     * interaction counts as sliding.
     */
    private final int mMoreSuggestionsModalTolerance;
    private final GestureDetector mMoreSuggestionsSlidingDetector;

    /**
     * Swallows upward scrolls on the strip. deltaY is positive when the finger moved up since the
     * previous event, and dy is negative when the finger is above the down point; only when both
     * hold is the scroll consumed, so it is not also handled as a tap.
     */
    private final GestureDetector.OnGestureListener mMoreSuggestionsSlidingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent down, MotionEvent me, float deltaX, float deltaY) {
            if (me == null || down == null) {
                return false;
            }
            final float dy = me.getY() - down.getY();
            // An upward scroll is consumed; any other scroll is handled as a normal scroll event.
            if (deltaY > 0 && dy < 0) {
                return true;
            }
            return false;
        }
    };

    /**
     * Holds the styled colors and sizes plus the per-layout state used to fill the slots. mTexts,
     * the display strings indexed by list position, is rebuilt on each layout; mWords is the same
     * list the outer view owns, so changes made here show in the strip directly.
     */
    private static final class SuggestionStripViewParams {
        /**
         * Fraction multiplied into a suggested word's alpha when the list is marked obsolete. With
         * 0.5, an opaque color drops to alpha 127.
         */
        private final float mAlphaObsoleted;
        final float mMinMoreSuggestionsWidth;
        final int mSuggestionsStripHeight;
        final int mPadding;
        final int mMoreSuggestionsRowHeight;
        final int mMoreSuggestionsBottomGap;

        /**
         * Factor applied to the suggested color's alpha for the typed part of a word. An alpha of
         * 255 becomes (int) 127.5, which is 127.
         */
        private static final float DEFAULT_TYPED_SUGGESTION_ALPHA_PERCENTAGE = 0.5f;

        /**
         * Size of the list given to the last layout call. clearCachedSuggestionData resets it to
         * 0, and onClick ignores slots whose mapped position is not below it.
         */
        private int mTextSuggestSize = 0;

        /**
         * Active slot count, at most MAX_SUGGESTIONS. It is set from preferences or forced for the
         * demo, and always paired with mCenterSuggestionIndex, which is half of it rounded down.
         */
        private int mSuggestionsCountInStrip;
        private int mCenterSuggestionIndex;

        private int mColorValidTypedWord;
        private int mColorTypedWord;
        private int mColorAutoCorrect;
        private int mColorSuggested;
        private ForegroundColorSpan mTypedSuggestionSpan;

        private static final String MORE_SUGGESTIONS_HINT = "…";
        private Drawable mMoreSuggestionsHint;
        /**
         * True when the last list held more words than the strip shows. Only then does a long
         * press open the popup, and only then does the center slot carry the hint drawable.
         */
        boolean mMoreSuggestionsAvailable;

        private static final int DEFAULT_MAX_MORE_SUGGESTIONS_ROW = 2;
        private int mMaxMoreSuggestionsRow;

        private final ArrayList<SuggestionTextView> mWords;
        private final ArrayList<CharSequence> mTexts = CollectionUtils.newArrayList();
        int mOrientation;
        private Drawable mDeleteSuggestionIcon;

        /**
         * Reads colors, fractions and the row limit from the SuggestionStripView styleable. words
         * must already hold at least one view, whose horizontal padding becomes mPadding. The
         * typed-word span, the hint bitmap and the delete icon tint are all derived from colors
         * read here, so updateSuggestionStripView rebuilds each of them when a theme replaces
         * those colors.
         */
        public SuggestionStripViewParams(Context context, AttributeSet attrs, int defStyle,
                ArrayList<SuggestionTextView> words) {
            mWords = words;

            final TextView word = words.get(0);
            mPadding =
                    + word.getPaddingLeft() + word.getPaddingRight();

            final Resources res = word.getResources();

            mSuggestionsStripHeight =
                    res.getDimensionPixelSize(R.dimen.suggestions_strip_height);

            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.SuggestionStripView, defStyle, R.style.SuggestionStripViewStyle);
            mAlphaObsoleted = ResourceUtils.getFraction(a,
                    R.styleable.SuggestionStripView_alphaObsoleted, 1.0f);
            mColorValidTypedWord = a.getColor(R.styleable.SuggestionStripView_colorValidTypedWord, 0);
            mColorTypedWord = a.getColor(R.styleable.SuggestionStripView_colorTypedWord, 0);
            mColorAutoCorrect = a.getColor(R.styleable.SuggestionStripView_colorAutoCorrect, 0);
            mColorSuggested = a.getColor(R.styleable.SuggestionStripView_colorSuggested, 0);
            mTypedSuggestionSpan = new ForegroundColorSpan(applyTypedSuggestionAlpha(mColorSuggested));
            // Reads the slot count from the default shared preferences, so the count is known
            // before the first layout.
            refreshSuggestionsOnStripCount(context);
            mMaxMoreSuggestionsRow = a.getInt(
                    R.styleable.SuggestionStripView_maxMoreSuggestionsRow,
                    DEFAULT_MAX_MORE_SUGGESTIONS_ROW);
            mMinMoreSuggestionsWidth = ResourceUtils.getFraction(a,
                    R.styleable.SuggestionStripView_minMoreSuggestionsWidth, 1.0f);
            a.recycle();

            // Stylable parameters.
            mMoreSuggestionsHint = getMoreSuggestionsHint(res, res.getDimension(
                    R.dimen.more_suggestions_hint_text_size), mColorAutoCorrect);
            mMoreSuggestionsBottomGap =
                    res.getDimensionPixelOffset(R.dimen.more_suggestions_bottom_gap);
            mMoreSuggestionsRowHeight =
                    res.getDimensionPixelSize(R.dimen.more_suggestions_row_height);

            mDeleteSuggestionIcon = res.getDrawable(R.drawable.ic_forget_suggestion);
            // SRC_IN keeps the icon's shape but paints every opaque pixel in the auto-correct
            // color.
            mDeleteSuggestionIcon.setColorFilter(mColorAutoCorrect, PorterDuff.Mode.SRC_IN);
        }

        public int getSuggestionsCountInStrip() {
            return mSuggestionsCountInStrip;
        }


        /**
         * Applies the font to every slot view. A null typeface falls back to Typeface.DEFAULT,
         * which undoes an earlier theme font.
         */
        void applyExternalTypeface(Typeface typeface) {
            // Set external typeface to all words
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            for (TextView text : mWords) {
                if (text != null) {
                    text.setTypeface(typeface);
                }
            }
        }

        public int getMaxMoreSuggestionsRow() {
            return mMaxMoreSuggestionsRow;
        }

        /**
         * Popup height is rows times row height plus the bottom gap. For example, 2 rows of 100 px
         * with a 10 px gap give 210 px.
         */
        private int getMoreSuggestionsHeight() {
            return mMaxMoreSuggestionsRow * mMoreSuggestionsRowHeight + mMoreSuggestionsBottomGap;
        }

        /**
         * Refits the row limit to the space offered and returns the height that results. With 100
         * px rows and a 10 px gap, 350 px gives (350 - 10) / 100 = 3 rows and a height of 310 px.
         * The remainder is dropped, so the result can fall below remainingHeight.
         */
        int setMoreSuggestionsHeight(final int remainingHeight) {
            int currentHeight = getMoreSuggestionsHeight();
            if (currentHeight != remainingHeight) {
                mMaxMoreSuggestionsRow = (remainingHeight - mMoreSuggestionsBottomGap)
                        / mMoreSuggestionsRowHeight;
                currentHeight = getMoreSuggestionsHeight();
            }
            return currentHeight;
        }

        /**
         * Draws the hint string once into a bitmap so it can be attached to the center slot as a
         * compound drawable.
         */
        private static Drawable getMoreSuggestionsHint(
                final Resources res, final float textSize, final int color) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            paint.setColor(color);
            final Rect bounds = new Rect();
            paint.getTextBounds(MORE_SUGGESTIONS_HINT, 0, MORE_SUGGESTIONS_HINT.length(), bounds);
            // Rounding width + 0.5 keeps fractional bounds from clipping. A measured width of 11
            // becomes 12.
            final int width = Math.round(bounds.width() + 0.5f);
            final int height = Math.round(bounds.height() + 0.5f);
            // The canvas is 1.5 times the glyph height. Text is drawn with its baseline at the
            // glyph height, which leaves room below the baseline for descenders.
            final Bitmap buffer = Bitmap.createBitmap(width, height * 3 / 2, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(buffer);
            canvas.drawText(MORE_SUGGESTIONS_HINT, width / 2, height, paint);
            return new BitmapDrawable(res, buffer);
        }

        /**
         * Dims the whole string with the typed-word span. It is used when an ellipsized single
         * word equals the typed word.
         */
        private CharSequence styleFullTypedWord(final CharSequence typedWord) {
            final Spannable spannedWord = new SpannableString(typedWord);
            spannedWord.setSpan(mTypedSuggestionSpan, 0, typedWord.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return spannedWord;
        }

        /**
         * Starts from the full display text at pos and dims its first typedWord.length()
         * characters, so the already typed prefix looks fainter than the completion. When the word
         * has no typed part, the plain text is returned.
         */
        private CharSequence styleFullSuggestionWord(final SuggestedWords suggestedWords,
                                                     final int pos) {
            CharSequence word = mTexts.get(pos);
            SuggestedWordInfo suggestedWordInfo = suggestedWords.getSuggestedWordInfo(pos);
            if (suggestedWordInfo != null) {
                final String typedWord = suggestedWordInfo.getTypedWordForDisplaying();
                if (!TextUtils.isEmpty(typedWord)) {
                    final Spannable spannedWord = new SpannableString(word);
                    spannedWord.setSpan(mTypedSuggestionSpan, 0, typedWord.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    word = spannedWord;
                }
            }
            return word;
        }

        /**
         * Styles the shorter appending form of the word. When the typed part reaches past the
         * start of that tail, the overlap is dimmed. For example, word "abcdef", typed "abcd" and
         * tail "def": 4 >= 6 fails, but 4 + 3 > 6, so characters 0 to 1 ("d") are dimmed. Setting
         * the same span object again moves it rather than adding a second one.
         */
        private CharSequence styleAppendingWord(SuggestedWords suggestedWords, int pos) {
            CharSequence word = suggestedWords.getWordWithShiftMode(pos, sKeyboardShiftMode);
            CharSequence result = word;
            SuggestedWordInfo suggestedWordInfo = suggestedWords.getSuggestedWordInfo(pos);
            if (suggestedWordInfo != null) {
                final String typedWord = suggestedWordInfo.getTypedWordForDisplaying();
                String wordsForAppending = suggestedWords.getAppendingWordWithShiftMode(pos, sKeyboardShiftMode);
                if (!TextUtils.isEmpty(typedWord)) {
                    final Spannable spannedWord = new SpannableString(wordsForAppending);
                    result = spannedWord;
                    int typedWordLen = typedWord.length();
                    int wordLen = word.length();
                    int appendingWordLen = wordsForAppending.length();

                    if (typedWordLen >= wordLen) {
                        spannedWord.setSpan(mTypedSuggestionSpan, 0, appendingWordLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                    if ((typedWordLen + appendingWordLen) > wordLen) {
                        spannedWord.setSpan(mTypedSuggestionSpan, 0, typedWordLen + appendingWordLen - wordLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return result;
        }

        // Maps a strip slot to a suggestion position, placing the preferred word in the center slot.
        private int getWordPosition(int index, final SuggestedWords suggestedWords) {
            // Only the slots holding real words are remapped. Trace with 5 slots and 3 words:
            // first = 1 and last = 3, slot 0 maps to 3 and slot 4 to 4 (both null texts), slot 2
            // (center) to 0, slot 1 to 1 and slot 3 to 2. With auto-correct on, centerWordPos = 1
            // equals the center check, so slots 1, 2 and 3 map to 0, 1 and 2. An empty list maps
            // each slot to itself.
            final int wordsOnDisplay = Math.min(suggestedWords.size(), mSuggestionsCountInStrip);
            if (0 == wordsOnDisplay) {
                return index;
            }
            // Centers the filled slots. 4 slots and 2 words give first = 1 and last = 2.
            final int firstNonEmptyPosition = (mSuggestionsCountInStrip - wordsOnDisplay) / 2;
            final int lastNonEmptyPosition = firstNonEmptyPosition + wordsOnDisplay - 1;
            if (index < firstNonEmptyPosition) {
                return index + wordsOnDisplay;
            } else if (index > lastNonEmptyPosition) {
                return index;
            }
            // When auto-correct applies, list position 1 is the corrected word and goes to the
            // center slot; otherwise position 0 does. The slot that would naturally hold it swaps
            // with the center.
            final int centerWordPos = suggestedWords.mWillAutoCorrect ? 1 : 0;
            final int swapPos = firstNonEmptyPosition + centerWordPos;
            if (index == mCenterSuggestionIndex) {
                return centerWordPos;
            } else if (index == swapPos) {
                return mCenterSuggestionIndex - firstNonEmptyPosition;
            }
            return index - firstNonEmptyPosition;
        }

        // Text color of the suggestion shown at the given strip index.
        private int getSuggestionTextColor(final int index, final SuggestedWords suggestedWords,
                                           final int pos) {
            // Position 0 is the typed word and any other position is a suggestion. In the center
            // slot, the auto-correct color wins over the valid-typed-word color. Outside the
            // center, the color depends only on whether the word is typed or suggested.
            final boolean isSuggested = pos != 0;
            int color;
            if (index == mCenterSuggestionIndex && suggestedWords.mWillAutoCorrect) {
                color = mColorAutoCorrect;
            } else if (index == mCenterSuggestionIndex && suggestedWords.mTypedWordValid) {
                color = mColorValidTypedWord;
            } else if (isSuggested) {
                color = mColorSuggested;
            } else {
                color = mColorTypedWord;
            }
            // In debug builds, a center word that the safety net would block from auto-correcting
            // is shown in red, and this replaces the obsolete dimming.
            if (LatinImeLogger.sDBG && suggestedWords.size() > 1
                    && index == mCenterSuggestionIndex
                    && AutoCorrection.shouldBlockAutoCorrectionBySafetyNet(
                    suggestedWords.getWord(1), suggestedWords.getWord(0))) {
                color = Color.RED;
            } else if (suggestedWords.mIsObsoleteSuggestions && isSuggested) {
                color = applyAlpha(color, mAlphaObsoleted);
            }
            return color;
        }

        /**
         * Scales only the alpha channel and truncates it. 200 * 0.5 gives 100, and RGB is kept.
         */
        private static int applyAlpha(final int color, final float alpha) {
            final int newAlpha = (int)(Color.alpha(color) * alpha);
            return Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        private static int applyTypedSuggestionAlpha(final int color) {
            final int newAlpha = (int)(Color.alpha(color) * DEFAULT_TYPED_SUGGESTION_ALPHA_PERCENTAGE);
            return Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        /**
         * Relays out the slots for delete mode with room reserved for the forget icon. Texts come
         * from mTexts as left by the last layout call, so that call must have filled it for the
         * same list. Empty slots are disabled but keep their previous text, because the icon
         * update returns early on empty text.
         */
        private void layoutWithDeleteIcon(final SuggestedWords suggestedWords, ViewGroup stripView,
                                          ViewGroup placer, int stripWidth) {
            final int countInStrip = mSuggestionsCountInStrip;
            for (int index = 0; index < countInStrip; ++index) {
                final int pos = getWordPosition(index, suggestedWords);
                final CharSequence word = mTexts.get(pos);

                final TextView suggestionWordView = mWords.get(index);

                // The fitting width excludes the icon. A 200 px slot with a 24 px icon fits text
                // into 176 px.
                int width = suggestionWordView.getWidth() - mDeleteSuggestionIcon.getIntrinsicWidth();
                final CharSequence styledSuggestionText =
                        getStyledSuggestionText(width, suggestionWordView.getPaint(), suggestedWords, pos);

                float textScaleX = suggestionWordView.getPaint().getTextScaleX();
                // The center slot's bottom hint is removed so the icon is the only decoration.
                if (index == mCenterSuggestionIndex) {
                    suggestionWordView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                suggestionWordView.setEnabled(!TextUtils.isEmpty(word));
                suggestionWordView.setTextColor(getSuggestionTextColor(index, suggestedWords, pos));
                updateSuggestionTextContentWithDeleteIcon(suggestionWordView, styledSuggestionText);
                suggestionWordView.setTextScaleX(textScaleX);
            }
        }

        /**
         * Fills every active slot for the list: null becomes EMPTY, texts are rebuilt, each slot
         * is mapped to a list position, and it then gets fitted, styled and colored text or is
         * disabled when blank. The center slot gains the hint drawable when more words exist and
         * loses it otherwise. The hint is changed only when it differs, which avoids resetting
         * drawables on every keystroke.
         */
        public void layout(SuggestedWords suggestedWords, ViewGroup stripView, ViewGroup placer,
                           int stripWidth) {
            if (suggestedWords == null) {
                suggestedWords = SuggestedWords.EMPTY;
            }

            // An empty list blanks every slot view, including inactive ones, before the loop
            // disables the active ones.
            if (suggestedWords.size() <= 0) {
                clearSuggestionContent();
            }

            mTextSuggestSize = suggestedWords.size();

            final int countInStrip = mSuggestionsCountInStrip;
            // mTextSuggestSize must be updated first, because setupTexts reads it to know how many
            // real words to copy.
            setupTexts(suggestedWords, countInStrip);
            mMoreSuggestionsAvailable = (suggestedWords.size() > countInStrip);

            for (int index = 0; index < countInStrip; index++) {
                final int pos = getWordPosition(index, suggestedWords);
                final CharSequence word = mTexts.get(pos);
                final TextView suggestionWordView = mWords.get(index);

                // Index 3 of the compound drawables is the bottom drawable.
                if (index == mCenterSuggestionIndex && mMoreSuggestionsAvailable) {
                    if (suggestionWordView.getCompoundDrawables()[3] != mMoreSuggestionsHint) {
                        suggestionWordView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                mMoreSuggestionsHint);
                        // A negative padding equal to the hint's height pulls the hint up over the
                        // text area, so the center slot keeps the same height as the others.
                        suggestionWordView.setCompoundDrawablePadding(
                                -mMoreSuggestionsHint.getIntrinsicHeight());
                    }
                } else if (index == mCenterSuggestionIndex
                        && suggestionWordView.getCompoundDrawables()[3] != null) {
                    suggestionWordView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    suggestionWordView.setCompoundDrawablePadding(0);
                }

                // Blank slots are disabled, so a tap on them does nothing visible.
                if (TextUtils.isEmpty(word)) {
                    suggestionWordView.setEnabled(false);
                    suggestionWordView.setText("");
                } else {
                    suggestionWordView.setEnabled(true);
                    final CharSequence styledSuggestionText = getStyledSuggestionText(
                            suggestionWordView.getWidth(), suggestionWordView.getPaint(),
                            suggestedWords, pos);
                    // getStyledSuggestionText changes the paint's scale while fitting. Reading it
                    // back and passing it to setTextScaleX makes the view draw at the scale that
                    // was measured.
                    float textScaleX = suggestionWordView.getPaint().getTextScaleX();

                    suggestionWordView.setTextColor(getSuggestionTextColor(index, suggestedWords, pos));
                    updateSuggestionTextContent(suggestionWordView, styledSuggestionText);
                    suggestionWordView.setTextScaleX(textScaleX);
                }
            }
        }

        /**
         * Blanks all slot views, including those beyond the active count.
         */
        private void clearSuggestionContent() {
            for (SuggestionTextView suggestionTextView : mWords) {
                if (suggestionTextView != null) {
                    suggestionTextView.setText("");
                }
            }
        }

        /**
         * Calls setText only when the shown content differs from the new one, which avoids
         * redundant updates to an unchanged slot. When both are empty, the slot is set to an empty
         * string.
         */
        private void updateSuggestionTextContent(TextView word, final CharSequence text) {
            CharSequence displayText = word.getText();
            if (TextUtils.isEmpty(displayText) && !TextUtils.isEmpty(text)) {
                word.setText(text);
            } else if (!isTheSameStyledText(displayText, text)) {
                word.setText(text);
            } else if (TextUtils.isEmpty(text)) {
                word.setText("");
            }
        }

        /**
         * Empty text returns without touching the view, leaving any earlier text in place.
         */
        private void updateSuggestionTextContentWithDeleteIcon(TextView word, final CharSequence text) {
            if (TextUtils.isEmpty(text)) {
                return;
            }

            // One extra space is appended as the character the ImageSpan replaces, so the icon is
            // drawn right after the word.
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text + " ");
            mDeleteSuggestionIcon.setBounds(0, 0, mDeleteSuggestionIcon.getIntrinsicWidth(), mDeleteSuggestionIcon.getIntrinsicHeight());
            ImageSpan spanImg = new ImageSpan(mDeleteSuggestionIcon, ImageSpan.ALIGN_BOTTOM);
            spanBuilder.setSpan(spanImg, text.length(), text.length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            word.setText(spanBuilder);
        }

        /**
         * Two nulls match, and an empty value never matches anything. Otherwise both are wrapped
         * and compared with SpannableString.equals.
         */
        private boolean isTheSameStyledText(CharSequence displayText, final CharSequence text) {
            if (displayText == null && text == null) {
                return true;
            }

            if (TextUtils.isEmpty(displayText) || TextUtils.isEmpty(text)) {
                return false;
            }

            SpannableString dsbDisplayText = new SpannableString (displayText);
            SpannableString dsbText = new SpannableString(text);

            return dsbDisplayText.equals(dsbText);
        }

        /**
         * Copies up to countInStrip words into mTexts in list order, each with the current shift
         * mode applied. Positions past the list are null, so every position that getWordPosition
         * can return for the strip has an entry. For a list shorter than the strip, both padding
         * steps add nulls.
         */
        private void setupTexts(final SuggestedWords suggestedWords, final int countInStrip) {
            // clear existing texts
            mTexts.clear();

            // Uses mTextSuggestSize, not suggestedWords.size(), so the caller must set it first.
            int minCount = Math.min(mTextSuggestSize, countInStrip);

            // add suggestion words
            int pos = 0;
            for (; pos < minCount; pos++) {
                mTexts.add(suggestedWords.getWordWithShiftMode(pos, sKeyboardShiftMode));
            }

            if (countInStrip > mTextSuggestSize) {
                for (int i = mTextSuggestSize; i < countInStrip; i++) {
                    mTexts.add(null);
                }
            }

            // add empty text for rest locations
            while (pos < countInStrip) {
                mTexts.add(null);
                pos++;
            }
        }

        /**
         * Returns null for positions past the list. Otherwise it picks the first option that fits
         * maxWidth. Example with maxWidth 100: a full word 80 px wide is kept as is; a 150 px word
         * is shown scaled by 0.67; a 200 px word (0.5, below 0.55) switches to its appending form,
         * which is scaled the same way; and if that still needs less than 0.55, it is ellipsized.
         */
        private CharSequence getStyledSuggestionText(int maxWidth, TextPaint paint, SuggestedWords suggestedWords, int pos) {
            if (pos >= suggestedWords.size()) {
                return null;
            }

            CharSequence text = mTexts.get(pos);
            paint.setTextScaleX(1.0f);

            int width = getTextWidth(text, paint);

            CharSequence result;

            // The paint was reset to scale 1.0 above, so this is the unscaled width.
            if (width <= maxWidth) {
                result = styleFullSuggestionWord(suggestedWords, pos);
            } else {
                // Calculate scale
                float xScale = maxWidth / (float) width;
                if (xScale >= MIN_TEXT_XSCALE) {
                    paint.setTextScaleX(xScale);
                    result = styleFullSuggestionWord(suggestedWords, pos);
                } else {
                    // Fall back to the appending word
                    text = suggestedWords.getAppendingWordWithShiftMode(pos, sKeyboardShiftMode);
                    width = getTextWidth(text, paint);

                    if (width <= maxWidth) {
                        result = styleAppendingWord(suggestedWords, pos);
                    } else {
                        xScale = maxWidth / (float) width;
                        if (xScale >= MIN_TEXT_XSCALE) {
                            result = styleAppendingWord(suggestedWords, pos);
                            paint.setTextScaleX(xScale);
                        } else {
                            String word = suggestedWords.getWordWithShiftMode(pos, sKeyboardShiftMode);
                            // Multi-word suggestions, or a tail that differs from the word, are
                            // ellipsized without the extra step below.
                            if (TextUtils.isEmpty(word) || TextUtils.isEmpty(text)
                                    || !word.equals(text.toString())) {
                                // Multiple words case
                                result = ellipsizedAppendingWord(maxWidth, paint, suggestedWords, pos);
                            } else {
                                // Appending one word case
                                // Styling word
                                result = ellipsizedAppendingWord(maxWidth, paint, suggestedWords, pos);
                                // For a single word that matches the typed word regardless of
                                // case, the whole ellipsized text is dimmed as typed text.
                                if (word.equalsIgnoreCase(suggestedWords.getTypedWord(pos))) {
                                    result = styleFullTypedWord(result);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Leaves the paint at the minimum scale and shortens the text in the middle to fit about
         * 3% inside maxWidth. 200 px allows about 194.2 px.
         */
        private CharSequence ellipsizedAppendingWord(int maxWidth, TextPaint paint, SuggestedWords suggestedWords, int pos) {
            CharSequence text = styleAppendingWord(suggestedWords, pos);
            paint.setTextScaleX(MIN_TEXT_XSCALE);

            return TextUtils.ellipsize(text, paint, maxWidth / 1.03f, TextUtils.TruncateAt.MIDDLE);
        }

        /**
         * The check matches only this exact span object, so bold applied through any other
         * StyleSpan is measured with the regular typeface.
         */
        private static final CharacterStyle BOLD_SPAN = new StyleSpan(Typeface.BOLD);

        private static boolean hasStyleSpan(CharSequence text, CharacterStyle span) {
            return text instanceof Spanned && ((Spanned) text).getSpanStart(span) >= 0;
        }

        /**
         * Switches to the bold default typeface only when BOLD_SPAN is attached to the text.
         */
        private static Typeface getTextTypeface(CharSequence text, Typeface typeface) {
            // get final typeface
            if (hasStyleSpan(text, BOLD_SPAN)) {
                typeface = Typeface.DEFAULT_BOLD;
            }

            return typeface;
        }

        /**
         * Measures the text with the typeface it will be drawn with, then restores the paint's own
         * typeface so the measurement leaves no side effect. Rounding width + 0.5 turns 42.3 into
         * 43, and empty text measures 0.
         */
        private static int getTextWidth(CharSequence text, TextPaint paint) {
            int w = 0;

            if (!TextUtils.isEmpty(text)) {
                Typeface saveTypeface = paint.getTypeface();
                paint.setTypeface(getTextTypeface(text, saveTypeface));

                // measure text
                w = Math.round(paint.measureText(text, 0, text.length()) + 0.5f);
                paint.setTypeface(saveTypeface);
            }
            return w;
        }


        /**
         * Reloads the number of suggestions shown in the strip from the preferences.
         */
        void refreshSuggestionsOnStripCount(Context context) {
            // The preference is stored as a string and parsed here; a non-numeric value makes
            // parseInt throw NumberFormatException. The value -1 is replaced by the resource
            // count.
            Resources res = context.getResources();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            String defaultSuggestionCount = res.getString(
                    R.string.keyboard_suggestion_count_in_strip_values_default);

            int prefSuggestionsCount = Integer.parseInt(pref.getString(
                    "keyboard_suggestions_count_in_strip",
                    defaultSuggestionCount));

            if (prefSuggestionsCount == SUGGESTIONS_COUNT_IN_STRIP_AUTO) {
                prefSuggestionsCount = res.getInteger(R.integer.suggestions_count_in_strip_auto);
            }

            mSuggestionsCountInStrip = prefSuggestionsCount;
            // Center index is the count halved and rounded down. 5 gives 2, 3 gives 1 and 4 gives
            // 2.
            mCenterSuggestionIndex = mSuggestionsCountInStrip / 2;
        }

        /**
         * Overrides the preference until the next refresh. The demo uses it to force 3 slots.
         */
        void forceSuggestionsOnStripCount(int count) {
            mSuggestionsCountInStrip = count;
            mCenterSuggestionIndex = mSuggestionsCountInStrip / 2;
        }

        /**
         * Makes the strip behave as empty for long presses and clicks without touching the views.
         */
        void clearCachedSuggestionData() {
            mMoreSuggestionsAvailable = false;
            mTextSuggestSize = 0;
        }
    }

    /**
     * Runs on the thread whose looper it was created with. Its only message hides the preview
     * popup, and cancelAllMessages removes that message when the view is detached.
     */
    private static final class UiHandler extends StaticInnerHandlerWrapper<SuggestionStripView> {
        private static final int MSG_HIDE_PREVIEW = 0;

        UiHandler(SuggestionStripView outerInstance) {
            super(outerInstance);
        }

        @Override
        public void dispatchMessage(Message msg) {
            final SuggestionStripView suggestionStripView = getOuterInstance();
            switch (msg.what) {
                case MSG_HIDE_PREVIEW:
                    suggestionStripView.hidePreview();
                    break;
            }
        }

        void cancelHidePreview() {
            removeMessages(MSG_HIDE_PREVIEW);
        }

        void cancelAllMessages() {
            cancelHidePreview();
        }
    }

    private final UiHandler mHandler = new UiHandler(this);

    /**
     * Builds the popups, the slot views and the params before anything is laid out. Slot sizes
     * depend on the strip's measured width and height, so initFixedHeightView is posted to run
     * after the first layout pass. The ad handler is not created here; setupConfigAd does that.
     */
    public SuggestionStripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.suggestions_strip, this);
        mPreviewPopup = new PopupWindow(context);
        mPreviewPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPreviewPopup.setContentView(inflater.inflate(R.layout.suggestion_preview, null));
        mPreviewPopup.setBackgroundDrawable(null);

        mAdsPopup = new PopupWindow(context);
        mAdsPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mAdsPopup.setBackgroundDrawable(null);

        mConfirmDeleteSuggestionPopup = new PopupWindow(context);
        mConfirmDeleteSuggestionPopup.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mConfirmDeleteSuggestionPopup.setBackgroundDrawable(null);

        mSuggestionsStrip = findViewById(R.id.suggestions_strip);
        final Resources res = context.getResources();

        // Every slot is created up front, so changing the slot count later only changes which of
        // these views are attached to the strip.
        for (int pos = 0; pos < MAX_SUGGESTIONS; pos++) {
            final SuggestionTextView word =
                    (SuggestionTextView) inflater.inflate(R.layout.suggestion_word, null);
            word.setTag(pos);
            word.setOnClickListener(this);
            word.setOnLongClickListener(this);
            mWords.add(word);
        }

        // The params read their padding from the first slot view, so they must be created after
        // the loop.
        mParams = new SuggestionStripViewParams(context, attrs, defStyle, mWords);

        mMoreSuggestionsContainer =
                inflater.inflate(R.layout.more_suggestions, null);
        mMoreSuggestionsView = mMoreSuggestionsContainer.findViewById(R.id.more_suggestions_view);
        mMoreSuggestionsBuilder = new MoreSuggestions.Builder(mMoreSuggestionsView);

        mMoreSuggestionsWindow = new PopupWindow(context);
        mMoreSuggestionsWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMoreSuggestionsWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        mMoreSuggestionsWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mMoreSuggestionsWindow.setFocusable(true);
        mMoreSuggestionsWindow.setOutsideTouchable(true);
        // On dismissal the keyboard is undimmed, the strip is redrawn in delete mode and the time
        // is recorded for onClick. mKeyboardView must already be set by setListener.
        mMoreSuggestionDismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mKeyboardView.dimEntireKeyboard(false);
                forceUpdateSuggestion(true);
                mLastDisplayMoreSuggestion = System.currentTimeMillis();
            }
        };

        mMoreSuggestionsWindow.setOnDismissListener(mMoreSuggestionDismissListener);

        mMoreSuggestionsModalTolerance = res.getDimensionPixelOffset(
                R.dimen.more_suggestions_modal_tolerance);
        // Feeds the sliding listener, which consumes upward scrolls on the strip.
        mMoreSuggestionsSlidingDetector = new GestureDetector(context, mMoreSuggestionsSlidingListener);

        // The ad view is created once and reused. It is added to the strip only while an ad is
        // shown.
        mSuggestionAdsView = new SuggestionAdsView(context,  null);
        mSuggestionAdsView.setId(R.id.advertisement_view);
        mSuggestionAdsView.setOnClickListener(this);

        mOpenStickerBtn = findViewById(R.id.btn_open_emoji);

        {
            TypedValue val = new TypedValue();
            getResources().getValue(R.dimen.emoji_weight_value, val, true);
        }

        // Posted so that the strip has its measured size when the slots are sized.
        post(new Runnable() {
            @Override
            public void run() {
                initFixedHeightView();
            }
        });

    }

    private SuggestionAdsView mSuggestionAdsView;

    private View mOpenStickerBtn;

    public int getSuggestionsCountInStripView() {
        return mParams.getSuggestionsCountInStrip();
    }

    public SuggestionStripView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.suggestionStripViewStyle);
    }

    /**
     * Unlocks only the active slots before they are resized.
     */
    private void unlockFixedViews() {
        int SuggestionsCountInStrip = mParams.getSuggestionsCountInStrip();

        for (int i = 0; i < SuggestionsCountInStrip; i++) {
            SuggestionTextView textView = mWords.get(i);
            if (textView != null) {
                textView.unLock();
            }
        }
    }

    /**
     * The 50 ms delay leaves room for the strip to finish its layout before it is rebuilt and
     * redrawn.
     */
    public void postReInitFixedView() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                reInitFixedView();
                forceUpdateSuggestion();
            }
        }, 50);
    }

    /**
     * Detaches all views (including the ad view), unlocks the slots and then sizes and locks them
     * again. The order matters, because initFixedHeightView locks each slot after sizing it.
     */
    public void reInitFixedView() {
        mSuggestionsStrip.removeAllViews();

        unlockFixedViews();
        initFixedHeightView();

    }

    /**
     * Adds each active slot to the strip, blank and disabled, with a width from
     * getSuggestionWeight and the strip's full height. Run before the strip is measured, the width
     * and height are 0, which is why the constructor posts this call.
     */
    private void initFixedHeightView() {
        if (mSuggestionsStrip == null) {
            return;
        }
        mSuggestionsStrip.removeAllViews();

        final int SuggestionsCountInStrip = mParams.getSuggestionsCountInStrip();

        int paddingStrip = mSuggestionsStrip.getPaddingLeft() + mSuggestionsStrip.getPaddingRight();
        // Strip padding is excluded so that the weighted widths add up to the inner width.
        final int stripWidth = mSuggestionsStrip.getWidth() - paddingStrip;
        final int height = mSuggestionsStrip.getHeight();

        for (int i = 0; i < SuggestionsCountInStrip; i++) {
            final TextView word = mWords.get(i);
            final int w = getSuggestionWidth(i, stripWidth);
            word.setText("");
            word.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            word.setEnabled(false);

            mSuggestionsStrip.addView(word);

            // Layout params are set only after addView, because slots are inflated without a
            // parent and get their params when added.
            setLayoutParams(word, w, height);

            ((SuggestionTextView)word).lock();
        }
    }

    /**
     * Re-adds the active slots without resizing them, keeping their current params.
     */
    private void addSuggestionItemToStripView() {
        mSuggestionsStrip.removeAllViews();

        int SuggestionsCountInStrip = mParams.getSuggestionsCountInStrip();

        for (int i = 0; i < SuggestionsCountInStrip; i++) {
            final TextView word = mWords.get(i);
            mSuggestionsStrip.addView(word);
        }
    }

    /**
     * Mutates the existing params in place, so it needs a view that has already been added to a
     * parent.
     */
    private void setLayoutParams(View v, int w, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        lp.height = h;
    }

    /**
     * Truncates toward zero. For 1000 px and a weight of 0.19 the result is 190 px.
     */
    private int getSuggestionWidth(int index, int stripWidth) {
        return (int)(stripWidth * getSuggestionWeight(index));
    }

    /**
     * The center slot gets a fixed share and the rest split what is left evenly. 5 slots give 0.24
     * for the center and 0.19 for each other; 3 slots give 0.38 and 0.31. Indexes at or past the
     * count get 0.
     */
    private float getSuggestionWeight(int index) {
        float result = 0.0f;

        float mCenterSuggestionWeight = 0.24f;
        int mSuggestionsCountInStrip = mParams.mSuggestionsCountInStrip;
        if (mSuggestionsCountInStrip == 3) {
            mCenterSuggestionWeight = 0.38f;
        }

        if (index == (mSuggestionsCountInStrip / 2)) {
            result = mCenterSuggestionWeight;
        } else if (index < mSuggestionsCountInStrip) {
            result = (1.0f - mCenterSuggestionWeight) / (mSuggestionsCountInStrip - 1);
        }

        return result;
    }

    /**
     * Time the current ad was placed in the strip. Display-time checks and the dismiss
     * rescheduling all measure from it.
     */
    private long mLastTimeShowAd;
    private Handler mAdHandler;
    private Runnable mDismissAdRunnable;
    private ExpandableAdsView.ExpandableAdOnClickListener mExpandableAdOnClickListener;
    private DialogAdsView.DialogAdOnclickListener mDialogAdOnClickListener;
    /**
     * Boxed flags. Both are set before any read only if setupConfigAd and showAdInSuggestionView
     * have run.
     */
    private volatile Boolean mCanRescheduleDismissAd;
    private volatile Boolean mHasPendingAd;

    /**
     * Creates the main-looper handler that runs ad display and dismissal, and the listeners used
     * by the ad popups. It then registers with AdConfig. Every method that posts to mAdHandler
     * needs this call first.
     */
    public void setupConfigAd() {
        mAdHandler = new Handler(Looper.getMainLooper());
        // Timed removal of the ad: it takes the ad view out, rebuilds and redraws the slots,
        // clears the ad and tells the listener it was dismissed.
        mDismissAdRunnable = new Runnable() {
            @Override
            public void run() {
                mSuggestionsStrip.removeView(mSuggestionAdsView);
                reInitFixedView();
                forceUpdateSuggestion();
                clearAdContentCache();
                dismissAdvertisement(false);
                mListener.dismissAdvertisement();
            }
        };

        // Closing the expanded ad also removes every pending runnable on the ad handler, including
        // a scheduled dismissal or a delayed ad.
        mExpandableAdOnClickListener = new ExpandableAdsView.ExpandableAdOnClickListener() {
            @Override
            public void onCloseIconClicked() {
                dismissAdvertisement(true);
                clearAdContentCache();
                mListener.closeAdvertisement();
                mAdHandler.removeCallbacksAndMessages(null);
            }
        };

        mDialogAdOnClickListener = new DialogAdsView.DialogAdOnclickListener() {
            @Override
            public void onCloseIconClick() {
                dismissAdvertisement(true);
                clearAdContentCache();
                mListener.closeAdvertisement();
            }
        };

        mHasPendingAd = false;
        AdConfig.getInstance().setListener(this);
    }

    /**
     * kvParent must contain the keyboard view. Both the more-suggestions popup and its dismiss
     * listener use the view found here.
     */
    public void setListener(Listener listener, View kvParent) {
        mListener = listener;
        mKeyboardView = (KeyboardView)kvParent.findViewById(R.id.keyboard_view);
    }

    /**
     * The optional flag sets delete mode; without it, delete mode is turned off and a null list is
     * ignored. The list is stored even while an ad is showing, but slots are laid out only once no
     * ad is displayed or the ad's duration has passed. For example, a 10 s ad shown 4 s ago keeps
     * the strip showing the ad.
     */
    public void setSuggestions(final SuggestedWords suggestedWords, int keyboardShiftMode, boolean... inDeleteMode) {
        if(inDeleteMode.length > 0) {
            sIsInDeleteMode = inDeleteMode[0];
        } else {
            sIsInDeleteMode = false;
            if(suggestedWords == null) {
                return;
            }
        }
        mSuggestedWords = suggestedWords;
        sKeyboardShiftMode = keyboardShiftMode;
        if(mSuggestedWords.size() == 0) {
            clearSuggestionView();
        } else {
            // If the ad's time is up, it is cleared here so the words can take the strip back.
            if(mSuggestionAdsView.getCurrentDisplayAd() == null || System.currentTimeMillis() - mLastTimeShowAd >= mSuggestionAdsView.getCurrentDisplayAd().getDuration()) {
                mSuggestionAdsView.clearAd();
                clearViewItemContentIfNeeded(mSuggestedWords.size());

                mParams.mOrientation = mCurrentOrientation;
                // The layout width excludes the sticker button.
                mParams.layout(mSuggestedWords, mSuggestionsStrip, this, getWidth() - mOpenStickerBtn.getWidth());
            }
        }
    }

    /**
     * Delete mode is set even when the call returns early. The argument is only checked for null
     * or for both lists being empty; the layout itself uses the stored mSuggestedWords.
     */
    public void setSuggestionsWithDeleteIcon(final SuggestedWords suggestedWords, int keyboardShiftMode) {
        sIsInDeleteMode = true;

        if(suggestedWords == null || (mSuggestedWords.size() == 0 && suggestedWords.size() == 0)) {
            return;
        }

        sKeyboardShiftMode = keyboardShiftMode;

        if(mSuggestionAdsView.getCurrentDisplayAd() == null || System.currentTimeMillis() - mLastTimeShowAd >= mSuggestionAdsView.getCurrentDisplayAd().getDuration()) {
            mSuggestionAdsView.clearAd();

            mParams.mOrientation = mCurrentOrientation;
            mParams.layoutWithDeleteIcon(mSuggestedWords, mSuggestionsStrip, this, getWidth() - mOpenStickerBtn.getWidth());
        }
    }

    /**
     * Shows three fixed demo words in a 3-slot strip with all click handling removed. The strip is
     * rebuilt on the next frame, and the words are set 50 ms later so the slot views exist and are
     * sized by then.
     */
    public void showDemoSuggestion() {
        mParams.forceSuggestionsOnStripCount(3);

        post(new Runnable() {
            @Override
            public void run() {
                mSuggestionsStrip.removeAllViews();
                for (int i = 0; i < 3; i++) {
                    SuggestionTextView textView = mWords.get(i);
                    textView.unLock();
                }
                initFixedHeightView();
                addSuggestionItemToStripView();
            }
        });

        // clear old listener
        for (TextView word : mWords) {
            // Removing the listeners keeps demo taps from reaching mListener.
            word.setOnClickListener(null);
            word.setOnLongClickListener(null);
        }

        ArrayList<SuggestedWords.SuggestedWordInfo> suggestedWordInfoList = new ArrayList<>();
        suggestedWordInfoList.add(new SuggestedWordInfo("thỏa sức", StringUtils.codePointCount("thỏa sức"), 1, 1, null, 0, 0));
        suggestedWordInfoList.add(new SuggestedWordInfo("Laban Key", StringUtils.codePointCount("Laban Key"), 1, 1, null, 0, 0));
        suggestedWordInfoList.add(new SuggestedWordInfo("sáng tạo", StringUtils.codePointCount("sáng tạo"), 1, 1, null, 0, 0));

        // The same three entries serve as both lists, with all flags false. Position 0 therefore
        // sits in the center slot and is colored as a typed word.
        final SuggestedWords suggestedWords = new SuggestedWords(suggestedWordInfoList, suggestedWordInfoList, false, false, false, 0);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                setSuggestions(suggestedWords, 0);
            }
        }, 50);

    }

    /**
     * Redraws only when the mode actually changes, so repeated layout events cost nothing.
     */
    public void updateSuggestionShiftState(int keyboardShiftMode) {
        if (sKeyboardShiftMode != keyboardShiftMode) {
            setSuggestions(mSuggestedWords, keyboardShiftMode);
        }
        sKeyboardShiftMode = keyboardShiftMode;
    }

    /**
     * Re-renders the stored list with the current shift mode. Passing no flag turns delete mode
     * off.
     */
    public void forceUpdateSuggestion(boolean... inDeleteMode) {
        setSuggestions(mSuggestedWords, sKeyboardShiftMode, inDeleteMode);
    }

    public void forceUpdateSuggestionWithDeleteIcon() {
        setSuggestionsWithDeleteIcon(mSuggestedWords, sKeyboardShiftMode);
    }

    public int setMoreSuggestionsHeight(final int remainingHeight) {
        return mParams.setMoreSuggestionsHeight(remainingHeight);
    }

    public SuggestedWords getSuggestions() {
        return mSuggestedWords;
    }

    /**
     * Blanks and disables the active slots, removes their hint, clears the params cache and closes
     * the popup. mSuggestedWords itself is kept.
     */
    public void clearSuggestionView() {
        for (int i = 0; i < mParams.mSuggestionsCountInStrip; i++) {
            TextView word = mWords.get(i);
            word.setText(null);
            word.setEnabled(false);
            word.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            word.setCompoundDrawablePadding(0);
        }

        mParams.clearCachedSuggestionData();
        dismissMoreSuggestions();
    }

    /**
     * Unlike clearSuggestionView, this also drops the stored list, so a later
     * forceUpdateSuggestion shows nothing.
     */
    private void clearCachedSuggestionData() {
        mSuggestedWords = SuggestedWords.EMPTY;
        mParams.clearCachedSuggestionData();
    }

    /**
     * Blanks the slots only when the new list is shorter than the strip, so that words from a
     * longer earlier list cannot linger. The cache reset and popup close happen either way.
     */
    private void clearViewItemContentIfNeeded(int newSuggestSize) {
        if (newSuggestSize < mParams.mSuggestionsCountInStrip) {
            for (int i = 0; i < mParams.mSuggestionsCountInStrip; i++) {
                TextView word = mWords.get(i);
                word.setText(null);
                word.setEnabled(false);
                word.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                word.setCompoundDrawablePadding(0);
            }
        }

        mParams.clearCachedSuggestionData();
        dismissMoreSuggestions();
    }

    public void clearAdContentCache() {
        if(mSuggestionAdsView != null) {
            mSuggestionAdsView.clearAd();
        }
    }

    /**
     * The threshold is the configured minimum plus 500 ms, or the ad's duration if that is
     * shorter. A minimum of 3000 and a duration of 2000 give 2000 ms, so an ad shown 2500 ms ago
     * returns true.
     */
    public boolean displayEnoughMinTime(long nowTime) {
        long minTime = AdConfig.getInstance().getMinDisplayAdTime() + 500;
        if(mSuggestionAdsView.getCurrentDisplayAd() != null) {
            return nowTime - mLastTimeShowAd > Math.min(minTime, mSuggestionAdsView.getCurrentDisplayAd().getDuration());
        } else {
            return nowTime - mLastTimeShowAd > minTime;
        }
    }

    /**
     * Runs at most once per shown ad, since the flag is cleared here and set again only by
     * showAdInSuggestionView. It shortens the ad's stay to the lesser of the minimum display time
     * and its duration, counted from when it appeared. With a 5000 ms minimum, an 8000 ms duration
     * and the ad shown 2000 ms ago, dismissal moves to 3000 ms from now.
     */
    public void reScheduleDismissCurrentAd(long nowTime) {
        try {
            if(mCanRescheduleDismissAd) {
                Advertisement currentAd = mSuggestionAdsView.getCurrentDisplayAd();
                if(currentAd != null) {
                    mAdHandler.removeCallbacksAndMessages(null);
                    final long minDisplayTime = Math.min(AdConfig.getInstance().getMinDisplayAdTime(), currentAd.getDuration());
                    long remainTimeToDismiss = minDisplayTime - (nowTime - mLastTimeShowAd);

                    mSuggestionAdsView.setupDismissCounterTimer(mLastTimeShowAd, minDisplayTime);
                    mAdHandler.postDelayed(mDismissAdRunnable, remainTimeToDismiss);
                    mCanRescheduleDismissAd = false;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Any failed condition leaves the strip untouched: a missing ad, an ad already displayed, a
     * screen that is off, or an ad that is banned, expired, not targeted or not allowed on the
     * current network. Otherwise the strip content is replaced by the ad view and removal is
     * scheduled after the ad's duration.
     */
    public void showAdInSuggestionView(Advertisement ad) {
        if(ad == null || isShowingAd() || !LabanKeyUtils.isScreenOn(getContext()) || ad.isBanned(System.currentTimeMillis()) || ad.isExpired()
                || !ad.isTargetToCurrentUserType(getContext()) || !ad.canBeDisplayWithCurrentNetwork(getContext())) {
            return;
        }

        // lets only display 1 ad
        long now = System.currentTimeMillis();
        mLastTimeShowAd = now;

        mCanRescheduleDismissAd = true;

        mHasPendingAd = false;

        // The slot views are taken out and later restored by reInitFixedView.
        mSuggestionsStrip.removeAllViews();

        mSuggestionAdsView.updateAdsContent(ad);
        mSuggestionAdsView.setColor(mParams.mColorSuggested);
        mSuggestionsStrip.addView(mSuggestionAdsView);

        mAdHandler.removeCallbacksAndMessages(null);
        // Clears every pending runnable, including other delayed ads, before scheduling this ad's
        // removal.
        mAdHandler.postDelayed(mDismissAdRunnable, ad.getDuration());

        //if not promote premium display ads
        if(!ad.isPromotePremiumAd()) {
            // Promotion ads skip all display counting and logging. Other ads record the display
            // and reset the matching search cache; keyword-free ads also start finding their
            // successor.
            AdsController.getInstance().setLastDisplayAdsTime(getContext(), now);
            AdsController.getInstance().setLastDisplayAdsId(ad.getId());
            AdUtils.increaseAdDisplayCounterOfToday(getContext());
            ad.increaseDisplayedTime();
            AdLogUtils.increaseAdDisplayCounter(getContext(), ad.getId(), now);
            if(ad.getType() == Advertisement.AdsType.NONE_KEYWORD) {
                AdsController.getInstance().resetFoundedUnconditionalAdsCache();
                AdsController.getInstance().findNextUnconditionalAd(getContext());
            } else if(ad.getType() == Advertisement.AdsType.KEYWORD) {
                AdsController.getInstance().resetFoundedKeywordAdsCache();
            }
            AdLogUtils.logReasonTriggerAd(getContext(), ad);
            AdLogUtils.trackAdFrequency(getContext(), ad.getId(), 1, 0);
            AdFrequencyTracker.getInstance().checkExpiredStateOfAd(getContext(), ad.getId());
        }
    }

    /**
     * Marks the ad as pending at once, so cancelAllPendingAd can drop it before the delay expires.
     */
    public void showAdInSuggestionViewOnUiThread(final Advertisement ad, long delay) {
        markHasPendingAd();

        mAdHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdInSuggestionView(ad);
            }
        }, delay);
    }

    public void showAdInSuggestionViewOnCurrentThread(Advertisement ad) {
        showAdInSuggestionView(ad);
    }

    public Handler getSuggestionStripViewAdHandler() {
        return mAdHandler;
    }

    /**
     * Removes every runnable on the ad handler, not only the pending ad, but only when an ad is
     * marked pending.
     */
    public synchronized void cancelAllPendingAd() {
        if(mHasPendingAd) {
            mAdHandler.removeCallbacksAndMessages(null);
            mHasPendingAd = false;
        }
    }

    public boolean hasPendingAd() {
        return mHasPendingAd;
    }

    public void markHasPendingAd() {
        mHasPendingAd = true;
    }

    private void hidePreview() {
        mPreviewPopup.dismiss();
    }

    /**
     * Returns whether a popup was closed. Dismissal also runs the dismiss listener set in the
     * constructor.
     */
    private boolean dismissMoreSuggestions() {
        if (mMoreSuggestionsWindow.isShowing()) {
            mMoreSuggestionsWindow.dismiss();
            return true;
        }
        return false;
    }

    public boolean isShowingMoreSuggestion() {
        return mMoreSuggestionsWindow != null && mMoreSuggestionsWindow.isShowing();
    }

    /**
     * Opens the popup only for an active slot when more words exist. It returns true in every
     * other case, including on a failed cast, so a long press is always consumed and no click
     * follows it.
     */
    @Override
    public boolean onLongClick(View view) {
        try {
            int tag = (Integer) view.getTag();
            if (mParams != null && tag < mParams.mSuggestionsCountInStrip
                    && mParams.mMoreSuggestionsAvailable) {
                return showMoreSuggestions();
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Builds a keyboard of the remaining words that fits the strip width and row limit, then shows
     * it centered above the strip, offset up by the bottom gap. The sliding check then starts from
     * the long-press point.
     */
    private boolean showMoreSuggestions() {
        final SuggestionStripViewParams params = mParams;
        if (!params.mMoreSuggestionsAvailable) {
            return false;
        }
        final int stripWidth = getWidth();
        final View container = mMoreSuggestionsContainer;
        final int maxWidth = stripWidth - container.getPaddingLeft() - container.getPaddingRight();
        final MoreSuggestions.Builder builder = mMoreSuggestionsBuilder;
        builder.layout(mSuggestedWords, params.mSuggestionsCountInStrip, maxWidth,
                (int)(maxWidth * params.mMinMoreSuggestionsWidth),
                params.getMaxMoreSuggestionsRow(), sKeyboardShiftMode);
        final DisplayMetrics dm = mKeyboardView.getResources().getDisplayMetrics();
        builder.setProximityThreshold(ProximityInfo.calculateThreshold(dm));
        mMoreSuggestionsView.setKeyboard(builder.build());
        // The container is measured so the panel knows its size before being placed.
        container.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        final int pointX = stripWidth / 2;
        final int pointY = -params.mMoreSuggestionsBottomGap;
        mMoreSuggestionsView.showMoreKeysPanel(this, mMoreSuggestionsController, pointX, pointY,
                mMoreSuggestionsWindow, mMoreSuggestionsListener);
        // Touches reaching dispatchTouchEvent before the popup opened set mLastX and mLastY, so
        // the origin is where the long press happened.
        mOriginX = mLastX;
        mOriginY = mLastY;
        mMoreSuggestionsMode = MORE_SUGGESTIONS_CHECKING_MODAL_OR_SLIDING;
        mKeyboardView.dimEntireKeyboard(true);
        for (int i = 0; i < params.mSuggestionsCountInStrip; i++) {
            mWords.get(i).setPressed(false);
        }
        return true;
    }

    /**
     * While the popup is open and not modal, every touch is consumed here and sent to the panel's
     * pointer tracker in panel coordinates. Otherwise the point is recorded for the next popup,
     * upward scrolls are swallowed, and the event goes to the children normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        if (mMoreSuggestionsWindow.isShowing()
                && mMoreSuggestionsMode != MORE_SUGGESTIONS_IN_MODAL_MODE) {
            final MoreKeysPanel moreKeysPanel = mMoreSuggestionsView;
            final int action = me.getAction();
            final long eventTime = me.getEventTime();
            final int index = me.getActionIndex();
            final int id = me.getPointerId(index);
            final PointerTracker tracker = PointerTracker.getPointerTracker(id, moreKeysPanel);
            final int x = (int)me.getX(index);
            final int y = (int)me.getY(index);
            final int translatedX = moreKeysPanel.translateX(x);
            final int translatedY = moreKeysPanel.translateY(y);
            if (mMoreSuggestionsMode == MORE_SUGGESTIONS_CHECKING_MODAL_OR_SLIDING) {
                // Moving sideways less than the tolerance, and up less than it, keeps the check
                // going. Any downward move passes the second test. Lifting the finger in this zone
                // selects modal mode.
                if (Math.abs(x - mOriginX) < mMoreSuggestionsModalTolerance
                        && mOriginY - y < mMoreSuggestionsModalTolerance) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                        mMoreSuggestionsMode = MORE_SUGGESTIONS_IN_MODAL_MODE;
                    }
                } else {
                    mMoreSuggestionsMode = MORE_SUGGESTIONS_IN_SLIDING_MODE;
                    // Past the tolerance, the tracker starts following the finger inside the
                    // panel.
                    tracker.onShowMoreKeysPanel(translatedX, translatedY, moreKeysPanel);
                }
            } else {
                tracker.processMotionEvent(action, translatedX, translatedY, eventTime, moreKeysPanel);
            }
            return true;
        }

        mLastX = (int)me.getX();
        mLastY = (int)me.getY();
        if (mMoreSuggestionsSlidingDetector.onTouchEvent(me)) {
            return true;
        }
        return super.dispatchTouchEvent(me);
    }

    /**
     * Ad clicks are handled first. Slot clicks are then mapped to their list position, and slots
     * without a real word are ignored. In delete mode the tap may open the forget dialog;
     * otherwise it gives feedback based on the first character and picks the word, passing the
     * slot index and the word info.
     */
    @Override
    public void onClick(View view) {

        if(handleAdsOnclick(view)) {
            return;
        }

        if (mListener == null) {
            return;
        }

        Object tag = view.getTag();
        if (tag instanceof Integer) {
            int index = (Integer)tag;
            // Slot views carry tags 0 to 4, so only another view using this listener with an
            // Integer tag of 5 or more reaches this branch.
            if (index >= MAX_SUGGESTIONS) {
                CounterLogger.log(getContext(), "emisg");
                mListener.switchToEmojiKeyboard();
                return;
            }
            // Ignore slots that have no suggestion to pick.
            if (index >= mParams.mSuggestionsCountInStrip
                    || mParams.getWordPosition(index, mSuggestedWords) >= mParams.mTextSuggestSize) {
                return;
            }

            final SuggestedWordInfo wordInfo = mSuggestedWords.getSuggestedWordInfo(mParams.getWordPosition(index, mSuggestedWords));

            // Without more words, the offset stays 0 and is always below the threshold, so delete
            // mode always opens the dialog.
            long offsetTime;
            if (mParams.mMoreSuggestionsAvailable) {
                offsetTime = System.currentTimeMillis() - mLastDisplayMoreSuggestion;
            } else {
                offsetTime = 0;
            }

            // In delete mode with more words, the dialog opens only within three quarters of the
            // long-press timeout after the popup closed. For a 500 ms timeout that is 375 ms;
            // later taps pick the word.
            if (sIsInDeleteMode && offsetTime < ViewConfiguration.getLongPressTimeout() * 0.75) {
                dismissMoreSuggestions();
                showConfirmDeleteSuggestionDialog(wordInfo);
            } else {
                // An empty word skips the feedback but is still picked.
                if (wordInfo.mWord.length() > 0) {
                    int code = wordInfo.mWord.charAt(0);
                    KeyboardSwitcher.getInstance().hapticAndAudioFeedback(code);
                }
                mListener.pickSuggestionManually(index, wordInfo);
            }
        }
    }

    /**
     * Closes every popup this view owns and drops the pending preview message, so no window stays
     * attached to a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.cancelAllMessages();
        hidePreview();
        dismissMoreSuggestions();
        dismissConfirmDeleteSuggestionDialog();
        safeDismissShowingAdPopup();
    }

    /**
     * Rebuilds the strip only when the stored slot count changed, then clears the list so no word
     * sits in a slot of the wrong size.
     */
    public void refreshSuggestionsOnStripCount(Context context) {
        int suggestionsCountInStrip = mParams.mSuggestionsCountInStrip;
        mParams.refreshSuggestionsOnStripCount(context);
        if (suggestionsCountInStrip != mParams.mSuggestionsCountInStrip) {
            mSuggestionsStrip.removeAllViews();
            initFixedHeightView();
            addSuggestionItemToStripView();

            setSuggestions(SuggestedWords.EMPTY, sKeyboardShiftMode);
        }
    }

    /**
     * Replaces backgrounds, key colors, text colors and the font with theme values where the theme
     * has them. The typed-word span, the hint bitmap and the icon tint depend on the colors and
     * are rebuilt from them here. A null theme changes nothing.
     */
    public void updateSuggestionStripView(final ExternalKeyboardTheme theme) {
        if(theme != null) {
            Drawable suggestionsStripBackground =  theme.getDrawable("suggestionsStripBackground");
            if (suggestionsStripBackground != null)
                setBackgroundDrawable(suggestionsStripBackground);

            if (mMoreSuggestionsView != null) {
                Drawable moreSuggestionBackground = theme.getDrawable("moreSuggestionsBackground");
                if (moreSuggestionBackground != null) {
                    mMoreSuggestionsContainer.setBackgroundResource(android.R.color.transparent);
                    mMoreSuggestionsView.setBackgroundDrawable(moreSuggestionBackground);
                }

                Drawable moreSuggestionsKeyBackground = theme.getDrawable("moreSuggestionsKeyBackground");
                if (moreSuggestionsKeyBackground != null)
                    mMoreSuggestionsView.setKeyBackground(moreSuggestionsKeyBackground);

                KeyVisualAttributes keyVisualAttributes = mMoreSuggestionsView.getKeyAttributes();
                keyVisualAttributes.mTextColor = theme.getColor("moreSuggestionsKeyTextColor", keyVisualAttributes.mTextColor);
                keyVisualAttributes.mPressedTextColor = theme.getColor("moreSuggestionsKeyPressedTextColor", keyVisualAttributes.mPressedTextColor);
                mMoreSuggestionsView.updateKeyColors(keyVisualAttributes);
            }

            for (View w : mWords) {
                Drawable suggestionButtonBackground = theme.getDrawableNotCaching("suggestionButtonBackground");
                if (suggestionButtonBackground != null) {
                    w.setBackgroundDrawable(suggestionButtonBackground);
                }
            }

            if (mParams != null) {
                mParams.mColorValidTypedWord = theme.getColor("suggestionColorValidTypedWord", mParams.mColorValidTypedWord);
                mParams.mColorTypedWord = theme.getColor("suggestionColorTypedWord", mParams.mColorTypedWord);
                mParams.mColorAutoCorrect = theme.getColor("suggestionColorAutoCorrect", mParams.mColorAutoCorrect);
                mParams.mColorSuggested = theme.getColor("suggestionColorSuggested", mParams.mColorSuggested);
                mParams.mTypedSuggestionSpan = new ForegroundColorSpan(SuggestionStripViewParams.applyTypedSuggestionAlpha(mParams.mColorSuggested));

                final Resources res = getResources();
                mParams.mMoreSuggestionsHint = SuggestionStripViewParams.getMoreSuggestionsHint(res,
                        res.getDimension(R.dimen.more_suggestions_hint_text_size), mParams.mColorAutoCorrect);

                mParams.mDeleteSuggestionIcon.setColorFilter(mParams.mColorAutoCorrect, PorterDuff.Mode.SRC_IN);
            }

            mParams.applyExternalTypeface(theme.getTypeface("keyExternalFont"));
        }
    }

    /**
     * Gives the four control image buttons and the warning tab the themed slot background and the
     * suggested-word color, so they match the slots.
     */
    public void updateButtonTheme(KeyboardTheme refTheme) {
        int suggestionColor = getSuggestionWordThemedTextColor(getContext(), refTheme);
        int[] emojiControlCrIds = new int[] {R.id.btn_open_emoji, R.id.btn_open_keyboard, R.id.btn_open_search, R.id.btn_open_transformer};
        for (int crId : emojiControlCrIds) {
            ImageView v = (ImageView) findViewById(crId);
            v.setBackgroundDrawable(getSuggestionWordThemedBackground(getContext(), refTheme));
            v.setColorFilter(suggestionColor);
        }

        TabImageButton btn_open_warning = (TabImageButton) findViewById(R.id.btn_open_warning);
        btn_open_warning.setBackgroundDrawable(getSuggestionWordThemedBackground(getContext(), refTheme));
        btn_open_warning.setTabColor(suggestionColor);
    }

    /**
     * Prefers the external theme's suggested color and falls back to the colorSuggested of the
     * current theme's suggestion strip style. The result is always fully opaque. A theme color of
     * 0 counts as unset.
     */
    public static int getSuggestionWordThemedTextColor(final Context context, KeyboardTheme refTheme) {
        int suggestionWordColor = 0;
        if (refTheme != null && refTheme instanceof ExternalKeyboardTheme) {
            suggestionWordColor = ((ExternalKeyboardTheme)refTheme).getColor("suggestionColorSuggested", 0);
            if (suggestionWordColor != 0) {
                return maxAlpha(suggestionWordColor);
            }
        }

        // The theme attribute names a style resource, and that style is then read for the color.
        TypedArray theme = context.getTheme().obtainStyledAttributes(new int[] {R.attr.suggestionStripViewStyle});
        try {
            int styleId = theme.getResourceId(0 /* index */, 0 /* defValue */);
            theme.recycle();
            theme = context.obtainStyledAttributes(styleId, new int[] {
                    R.attr.colorSuggested});

            suggestionWordColor = maxAlpha(theme.getColor(0, 0));
        } finally {
            theme.recycle();
        }
        return suggestionWordColor;
    }

    public static Drawable getSuggestionWordThemedBackground(final Context context) {
        return getSuggestionWordThemedBackground(context, null);
    }

    /**
     * Uses the external theme's button background when present. Otherwise it reads
     * android:background from the style named by suggestionBackgroundStyle; when that style or
     * attribute is missing, getDrawable may return null.
     */
    public static Drawable getSuggestionWordThemedBackground(final Context context, KeyboardTheme refTheme) {
        if (refTheme != null && refTheme instanceof ExternalKeyboardTheme) {
            Drawable btnBackground = ((ExternalKeyboardTheme) refTheme).getDrawableNotCaching("suggestionButtonBackground");
            if (btnBackground != null) {
                return btnBackground;
            }
        }

        TypedArray theme = context.getTheme().obtainStyledAttributes(
                new int[] { R.attr.suggestionBackgroundStyle });
        try {
            int styleId = theme.getResourceId(0 /* index */, 0 /* defValue */);
            theme.recycle();
            theme = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.background });

            return theme.getDrawable(0);
        } finally {
            theme.recycle();
        }
    }

    /**
     * Forces alpha to 255 and keeps the RGB channels.
     */
    private static int maxAlpha(int suggestionWordColor) {
        return Color.argb(255, Color.red(suggestionWordColor),
                Color.green(suggestionWordColor), Color.blue(suggestionWordColor));
    }

    /**
     * Maps keyboard ids to shift modes: ids 1, 2, 4 and 6 give mode 1, id 3 gives mode 3, and all
     * others give mode 0.
     */
    @Override
    public void onKeyboardChange(int keyboardId) {
        switch (keyboardId) {
            case 1:
            case 2:
            case 4:
            case 6:
                updateSuggestionShiftState(1);
                break;

            case 3:
                updateSuggestionShiftState(3);
                break;

            default:
                updateSuggestionShiftState(0);
                break;
        }
    }

    /**
     * Idle typing checker created by AdUtils. Its work is tied to mListener, so setListener must
     * run before it starts.
     */
    private ScheduledExecutorService mIdleTypingChecker;
    /**
     * Starts the checker when ads are enabled and shuts it down when they are not.
     */
    @Override
    public void onAdConfigChange() {
        if(AdConfig.getInstance().isEnabled()) {
            createIdleTypingChecker();
        } else {
            stopIdleTypingChecker();
        }
    }

    /**
     * Resets the strip and its stored list and closes every popup when the input window hides.
     */
    public void onHideWindow() {
        clearSuggestionView();
        clearCachedSuggestionData();
        dismissMoreSuggestions();
        dismissConfirmDeleteSuggestionDialog();
        safeDismissShowingAdPopup();
    }

    /**
     * Returns true when the click belonged to the ad. A tap on the ad view with an ad runs the
     * ad's own click handling and then shows its content. A close-button click runs the close
     * path; any other view returns false so onClick can continue.
     */
    private boolean handleAdsOnclick(View view) {
        boolean result = true;

        int id = view.getId();

        // A click on the ad strip opens the ad content
        if(mSuggestionAdsView != null && id == mSuggestionAdsView.getId()) {
            Advertisement ad = mSuggestionAdsView.getCurrentDisplayAd();
            if(ad != null) {
                ad.onClick(getContext().getApplicationContext());
                displayAdContent(ad);
                return result;
            }
        }

        if (mSuggestionAdsView != null && id == R.id.vCloseAd) {
            handleCloseAdClick();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Dialog and expandable ads replace any ad popup already open. Every other display type simply
     * removes the ad.
     */
    private void displayAdContent(Advertisement ad) {
        if(ad != null) {
            switch (ad.getDisplayType()) {
                case DIALOG:
                    safeDismissShowingAdPopup();
                    showDialogAd(ad);
                    break;
                case EXPAND:
                    safeDismissShowingAdPopup();
                    showExpandableAd(ad);
                    break;
                default:
                    dismissAdvertisement(true);
                    break;
            }
        }
    }

    /**
     * Records the close in the counters and on the ad, then removes the ad. A promotion ad may
     * follow, and the listener is told. The final step cancels every runnable on the ad handler.
     */
    private void handleCloseAdClick() {
        final Context context = getContext().getApplicationContext();
        AdUtils.increaseAdCloseCounter(context, 1);
        //update close counter
        Advertisement ad = mSuggestionAdsView.getCurrentDisplayAd();
        if(ad != null) {
            AdLogUtils.increaseAdCloseCounter(context, ad.getId(), System.currentTimeMillis());
            updateLastCloseTimeOfAd(context, ad);
            AdsController.getInstance().onAdClose(ad.getId());
        }

        dismissAdvertisement(true);

        if(AdUtils.hasToShowPremiumRequest(context)) {
            showAdInSuggestionView(Advertisement.genPromotePremiumAd(context));
        }
        mListener.closeAdvertisement();

        // cancel pending ads
        mAdHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stores the start of the current day as the close time. The database write runs on a new
     * low-priority thread so the UI thread does not wait for it.
     */
    private void updateLastCloseTimeOfAd(final Context context, final Advertisement ad) {
        ad.setLastCloseTime(AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis()));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdsDb.getInstance(context.getApplicationContext()).updateAdvertisement(ad);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Opens a strip-wide popup of fixed height directly above the keyboard area. It does not take
     * focus, so typing continues while it is open. If the strip no longer holds an ad when the
     * popup closes, the listener is told the ad was closed.
     */
    private void showExpandableAd(Advertisement ad) {
        View parent = (View) this.getParent();
        int popupWidth = this.getWidth();
        int popupHeight = getResources().getDimensionPixelSize(R.dimen.expand_ad_height);
        int[] parentLocationInWindow = new int[2];
        parent.getLocationInWindow(parentLocationInWindow);
        ExpandableAdsView expandableAdsView = new ExpandableAdsView(getContext(), ad);
        expandableAdsView.setExpandAdViewClickListener(mExpandableAdOnClickListener);
        mAdsPopup = new PopupWindow(expandableAdsView, popupWidth,  popupHeight);
        mAdsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final Advertisement currentAds = mSuggestionAdsView.getCurrentDisplayAd();
                if(currentAds == null) {
                    mListener.closeAdvertisement();
                }
            }
        });

        mAdsPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mAdsPopup.setOutsideTouchable(true);
        mAdsPopup.setFocusable(false);
        mAdsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mAdsPopup.setAnimationStyle(R.style.AdExpandAnim);
        // y is the parent's top in the window minus the popup height. A parent at 1200 px with a
        // 300 px popup places it at 900 px.
        mAdsPopup.showAtLocation(this, Gravity.TOP, 0, parentLocationInWindow[1] - popupHeight);
        mAdsPopup.update();
    }

    /**
     * Opens a full-screen, focusable popup over a dimmed background, which captures touches until
     * it is closed.
     */
    private void showDialogAd(Advertisement ad) {
        DialogAdsView dialogAdsView = new DialogAdsView(getContext(), ad);
        dialogAdsView.setDialogViewClickListener(mDialogAdOnClickListener);
        mAdsPopup = new PopupWindow();
        mAdsPopup.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mAdsPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mAdsPopup.setFocusable(true);
        mAdsPopup.setOutsideTouchable(true);
        mAdsPopup.setContentView(dialogAdsView);
        Drawable bg = getResources().getDrawable(R.color.new_settings_title_text_color_disable);
        mAdsPopup.setBackgroundDrawable(bg);
        mAdsPopup.setAnimationStyle(R.style.AdDialogAnim);
        mAdsPopup.showAtLocation(this, Gravity.TOP, 0, 0);
    }

    /**
     * Logs how long the ad was viewed before the cache is cleared, because the log needs the
     * current ad. It then cancels the timed dismissal and rebuilds the strip 50 ms later. The ad
     * popup is closed only when asked.
     */
    public void dismissAdvertisement(boolean forceDismissPopup) {
        trackViewAbilityAd();

        if(forceDismissPopup) {
            safeDismissShowingAdPopup();
        }
        if (mAdHandler != null) {
            mAdHandler.removeCallbacks(mDismissAdRunnable);
        }
        postReInitFixedView();
        clearAdContentCache();
        AdLogUtils.clearCachedInfo();
    }

    /**
     * Same as dismissAdvertisement(true), then tells the listener, if one is set.
     */
    public void forceDismissAdvertisement() {
        dismissAdvertisement(true);
        if(mListener != null) {
            mListener.dismissAdvertisement();
        }
    }

    public void safeDismissShowingAdPopup() {
        if (mAdsPopup != null && mAdsPopup.isShowing()) {
            mAdsPopup.dismiss();
        }
    }

    /**
     * True while an ad popup is open or the strip holds an ad.
     */
    public boolean isShowingAd() {
        return (mAdsPopup != null && mAdsPopup.isShowing())
                || mSuggestionAdsView.getCurrentDisplayAd() != null;
    }

    /**
     * Shuts down any running checker before creating a new one, so only one runs at a time. It
     * does nothing when ads are disabled.
     */
    public void createIdleTypingChecker() {
        if(AdConfig.getInstance().isEnabled()) {
            if (mIdleTypingChecker != null && !mIdleTypingChecker.isShutdown()) {
                mIdleTypingChecker.shutdown();
            }

            mIdleTypingChecker = AdUtils.setUpAndRunIdleChecker(mListener);
        }
    }

    public void stopIdleTypingChecker() {
        if (mIdleTypingChecker != null && !mIdleTypingChecker.isShutdown()) {
            mIdleTypingChecker.shutdown();
        }
    }

    /**
     * Logs the ad's viewing time from mLastTimeShowAd. Any exception is swallowed so dismissal
     * always continues.
     */
    public void trackViewAbilityAd() {
        try {
            Advertisement currentAd = mSuggestionAdsView.getCurrentDisplayAd();
            if (currentAd != null) {
                AdLogUtils.trackAdViewAbility(getContext(), currentAd.getId(), mLastTimeShowAd);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the forget-word dialog in one of two resource languages chosen by a stored
     * preference, and shows it full screen. It does not close on an outside touch. Confirming
     * forgets the word and shows a toast; declining redraws the strip.
     */
    private void showConfirmDeleteSuggestionDialog(final SuggestedWordInfo suggestedWordInfo) {
        final String settingsLangCode = PrefUtils.getStringPreference(getContext(),
                "pref_user_settings_language", "vi");

        DeleteContentDialogView deleteContentDialog = new DeleteContentDialogView(getContext());

        Resources res = getResources();

        // Any language setting other than the default code uses the general strings.
        if (!"vi".equals(settingsLangCode)) {
            deleteContentDialog.setContent(String.format(res.getString(R.string.forget_suggestion_dialog_content), suggestedWordInfo.toString()));
            deleteContentDialog.setNegativeButtonText(res.getString(R.string.forget_suggestion_negative_button_text));
            deleteContentDialog.setPositiveButtonText(res.getString(R.string.forget_suggestion_positive_button_text));
        } else {
            deleteContentDialog.setContent(String.format(res.getString(R.string.forget_suggestion_dialog_content_vi), suggestedWordInfo.toString()));
            deleteContentDialog.setNegativeButtonText(res.getString(R.string.forget_suggestion_negative_button_text_vi));
            deleteContentDialog.setPositiveButtonText(res.getString(R.string.forget_suggestion_positive_button_text_vi));
        }
        deleteContentDialog.setDeleteSuggestionDialogOnClickListener(new DeleteContentDialogView.DeleteContentDialogOnclickListener() {
            @Override
            public void onDeleteContentDialogPositiveClick() {
                dismissConfirmDeleteSuggestionDialog();
                mListener.forgetSuggestion(suggestedWordInfo);

                final int[] location = new int[2];
                SuggestionStripView.this.getLocationInWindow(location);

                final Resources res = getResources();
                String noticeContent;
                if (!"vi".equals(settingsLangCode)) {
                    noticeContent = res.getString(R.string.forget_suggestion_success);
                } else {
                    noticeContent = res.getString(R.string.forget_suggestion_success_vi);
                }

                final Toast toast = Toast.makeText(SuggestionStripView.this.getContext(), noticeContent, Toast.LENGTH_SHORT);
                final float scale = getResources().getDisplayMetrics().density;
                // Places the toast above the strip by its height plus 16 dp. A strip at 1200 px,
                // 120 px high, at density 3 gives 1200 - 120 - 48 = 1032.
                toast.setGravity(Gravity.TOP, 0, (int)(location[1] - SuggestionStripView.this.getHeight() - scale*16));
                toast.show();
            }

            // The redraw runs with no flag, so declining also leaves delete mode.
            @Override
            public void onDeleteContentDialogNegativeClick() {
                dismissConfirmDeleteSuggestionDialog();
                forceUpdateSuggestion();
            }
        });

        mConfirmDeleteSuggestionPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mConfirmDeleteSuggestionPopup.setFocusable(true);
        mConfirmDeleteSuggestionPopup.setOutsideTouchable(false);
        mConfirmDeleteSuggestionPopup.setContentView(deleteContentDialog);

        Drawable bg = res.getDrawable(R.color.new_settings_title_text_color_disable);
        mConfirmDeleteSuggestionPopup.setBackgroundDrawable(bg);

        mConfirmDeleteSuggestionPopup.showAtLocation(this, Gravity.TOP, 0,0);
    }

    private void dismissConfirmDeleteSuggestionDialog() {
        if(mConfirmDeleteSuggestionPopup != null && mConfirmDeleteSuggestionPopup.isShowing()) {
            mConfirmDeleteSuggestionPopup.dismiss();
        }
    }

    /**
     * Only stored here; it reaches the params object on the next setSuggestions call.
     */
    public void setCurrentOrientation(int orientation) {
        this.mCurrentOrientation = orientation;
    }
}
