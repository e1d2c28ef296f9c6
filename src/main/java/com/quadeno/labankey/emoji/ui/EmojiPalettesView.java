/*
 * Shows an emoji keyboard as a row of category tabs above a ViewPager of emoji pages, with an
 * always-visible delete key and a key that returns to the alphabet keyboard. The tab host and the
 * pager are kept in step through setCurrentCategoryId, which both the tab listener and the page
 * listener call, while EmojiCategory holds the shared current category, the page mapping and the
 * recent-emoji state. Taps on emoji keys flow through onKeyClick into the KeyboardActionListener,
 * long presses show per-pointer previews via KeyPreviewHelper, and a touch listener repeats delete
 * on a timer thread. The host calls start before use and stop afterwards, which attach and release
 * the pager's pages and flush pending recent keys.
 */
package com.quadeno.labankey.emoji.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.inputmethod.keyboard.KeyPreviewImageView;
import com.android.inputmethod.keyboard.KeyPreviewTextView;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardLayoutSet;
import com.android.inputmethod.keyboard.ViewLayoutUtils;
import com.android.inputmethod.keyboard.internal.EmojiKeyView;
import com.android.inputmethod.keyboard.internal.EmojiKeyboardRecyclerView;
import com.android.inputmethod.keyboard.internal.KeyPreviewDrawParams;
import com.android.inputmethod.keyboard.internal.PreviewPlacerView;
import com.quadeno.inputmethod.drawable.CropInsideBitmapDrawable;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.SubtypeSwitcher;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.Colors;
import com.quadeno.inputmethod.labankey.customization.CustomizationFactory;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;
import com.quadeno.labankey.emoji.EmojiCategory;
import com.quadeno.labankey.emoji.RecentEmojiSupporter;
import com.quadeno.labankey.report.KeyLogger;

/**
 * This class loads a keyboard like grid views with Emoji characters depending on the selected
 * category. It also provides supports for a indicator to highlight the current category and a delete
 * key that is always visible.
 */
public final class EmojiPalettesView extends LinearLayout implements EmojiViewInterface,
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener, EmojiKeyboardRecyclerView.OnKeyClickListener {
    private static final String TAG = "EmojiPalettesView";
    private static final boolean DEBUG_PAGER = false;
    /**
     * When true, addTab skips the emoticon tab and the adapter drops its final page; set by
     * hideEmoticon.
     */
    private boolean mHideEmoticon = false;

    private TabHost mTabHost;
    private ViewPager mEmojiPager;
    private EmojiPalettesAdapter mEmojiPalettesAdapter;
    /**
     * Last page position reported by onPageSelected; start returns the pager to it after
     * reattaching the adapter.
     */
    private int mCurrentPagerPosition = 0;

    /**
     * Starts as the empty listener rather than null, so key handling before
     * setKeyboardActionListener needs no null check.
     */
    private KeyboardActionListener mKeyboardActionListener = KeyboardActionListener.EMPTY_LISTENER;

    private KeyPreviewHelper mKeyPreview;

    /**
     * Kept so rebuild can re-read the EmojiPalettesView styled attributes against a new context.
     */
    private AttributeSet mAttrs;
    private EmojiCategory mEmojiCategory;
    private final boolean mCategoryIndicatorEnabled;
    /**
     * Resource ids read from the style, 0 when absent; used only when mCategoryIndicatorEnabled is
     * true.
     */
    private final int mCategoryIndicatorDrawableResId;
    private final int mCategoryIndicatorBackgroundResId;
    private ImageView mDeleteKey;
    private ImageButton mAlphabetInlineKey;
    private final int mDeleteKeyIconId;
    private final int mAlphabetIconId;
    /**
     * Created in the constructor; onFinishInflate and applyExternalThemeTabWidget replace the
     * drawable it restores on release.
     */
    private DeleteKeyOnTouchListener mDeleteKeyOnTouchListener;
    /**
     * Overlay shown while a key preview is up; may be null if the layout has no dimView, which
     * dimEmojiKeyboard tolerates.
     */
    private View mDimView;
    public EmojiPalettesView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.emojiPalettesViewStyle);
    }

    /**
     * Reads delete and alphabet icon ids from the KeyboardView style and category settings from
     * the EmojiPalettesView style, recycling each TypedArray once read. Child views are not looked
     * up here but in onFinishInflate, so methods that touch the tabs, pager or keys need inflation
     * to have finished.
     */
    public EmojiPalettesView(final Context context,
                             final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        mAttrs = attrs;
        final TypedArray keyboardViewAttr = context.obtainStyledAttributes(attrs,
                R.styleable.KeyboardView, defStyle, R.style.KeyboardView);
        mDeleteKeyIconId = keyboardViewAttr.getResourceId(
                R.styleable.KeyboardView_emojiDeleteIcon, 0);
        mAlphabetIconId = keyboardViewAttr.getResourceId(
                R.styleable.KeyboardView_emojiAlphabetIcon, 0);
        keyboardViewAttr.recycle();

        final TypedArray emojiPalettesViewAttr = context.obtainStyledAttributes(attrs,
                R.styleable.EmojiPalettesView, defStyle, R.style.EmojiPalettesView);


        final KeyboardLayoutSet.Builder builder = new KeyboardLayoutSet.Builder(context, null /* editorInfo */);
        final Resources res = context.getResources();
        final EmojiLayoutParams emojiLp = new EmojiLayoutParams(res);
        builder.setSubtype(SubtypeSwitcher.getInstance().getEmojiSubtype(),
                SettingsValues.getCurrent().has5Row(res.getConfiguration().orientation));
        builder.setKeyboardGeometry(ResourceUtils.getDefaultKeyboardWidth(res), emojiLp.mEmojiKeyboardHeight);
        builder.setOptions(false /* voiceKeyEnabled */, false /* languageSwitchKeyEnabled */,
                false /* split */, false, SettingsValues.getCurrent());

        // EmojiCategory receives the default shared preferences and the styled attributes, so it
        // must be built before the TypedArray is recycled below.
        mEmojiCategory = new EmojiCategory(PreferenceManager.getDefaultSharedPreferences(context),
                emojiPalettesViewAttr);

        mCategoryIndicatorEnabled = emojiPalettesViewAttr.getBoolean(
                R.styleable.EmojiPalettesView_categoryIndicatorEnabled, false);
        mCategoryIndicatorDrawableResId = emojiPalettesViewAttr.getResourceId(
                R.styleable.EmojiPalettesView_categoryIndicatorDrawable, 0);
        mCategoryIndicatorBackgroundResId = emojiPalettesViewAttr.getResourceId(
                R.styleable.EmojiPalettesView_categoryIndicatorBackground, 0);
        emojiPalettesViewAttr.recycle();
        // Must exist before setKeyboardActionListener, which forwards the listener to it, and
        // before onFinishInflate attaches it to the delete key.
        mDeleteKeyOnTouchListener = new DeleteKeyOnTouchListener(context);

        mKeyPreview = new KeyPreviewHelper(this, context, attrs, defStyle);
        // Cleared so preview views keep their layout background unless applyTheme later supplies
        // one from the theme.
        mKeyPreview.mKeyPreviewDrawParams.mKeyPreviewBackground = null;
    }

    /**
     * Re-reads the category attributes from the new context, rebuilds EmojiCategory's data from
     * them, then swaps in a fresh adapter and forces the current category back onto the tabs and
     * pager. The TypedArray is recycled only after reInitEmojiCategory has consumed it.
     */
    @Override
    public void rebuild(Context context) {
        final TypedArray emojiPalettesViewAttr = context.obtainStyledAttributes(mAttrs,
                R.styleable.EmojiPalettesView, R.attr.emojiPalettesViewStyle, R.style.EmojiPalettesView);
        mEmojiCategory.reInitEmojiCategory(emojiPalettesViewAttr);
        emojiPalettesViewAttr.recycle();

        reInflateFinish();

        // Notify EmojiPalettesAdapter that data set has changed.
        mEmojiPalettesAdapter.notifyDataSetChanged();
    }

    /**
     * When mForceKeyboardSize is true, ignores the parent's specs and measures exactly: width is
     * the default keyboard width plus horizontal padding, and height is built from the keyboard
     * height, the suggestion strip and vertical padding.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (mForceKeyboardSize) {
            final Resources res = getContext().getResources();
            final int orientation = res.getConfiguration().orientation;
            final int width = ResourceUtils.getDefaultKeyboardWidth(res)
                    + getPaddingLeft() + getPaddingRight();

            SettingsValues current = SettingsValues.getCurrent();
            // The height adjust falls back to 100 when no current settings exist.
            final int mainHeight = ResourceUtils.getDefaultKeyboardHeight(res, current != null ? current.getKeyboardHeightAdjust() : 100);
            // E.g. a main height of 600 px with a five-row ratio of 1.2, a 40 px strip and no
            // padding gives 720 + 40 = 760 px; without five rows it would be 640 px.
            final int height = (SettingsValues.getCurrent().has5Row(orientation) ?
                            (int)(mainHeight * current.heightRatio5Row(orientation))
                            : mainHeight)
                    + res.getDimensionPixelSize(R.dimen.suggestions_strip_height)
                    + getPaddingTop() + getPaddingBottom();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Defaults to true, so onMeasure forces the keyboard size until a caller turns it off.
     */
    private boolean mForceKeyboardSize = true;

    /**
     * postInvalidate only redraws; the new value takes effect at the next measure pass.
     */
    public void setForceKeyboardSize(boolean forceKeyboardSize) {
        this.mForceKeyboardSize = forceKeyboardSize;
        postInvalidate();
    }

    /**
     * Adds one tab for a category. Tabs share a dummy content view because the pager, not the tab
     * host, shows the emoji pages; a category whose icon id is 0 gets no custom indicator.
     */
    private void addTab(final TabHost host, final int categoryId) {
        // Category 7 is the emoticon category
        if (mHideEmoticon && categoryId == 7) return;

        // The category name doubles as the tab tag, which onTabChanged maps back to a category id.
        final String tabId = mEmojiCategory.getCategoryName(categoryId);
        final TabHost.TabSpec tspec = host.newTabSpec(tabId);
        tspec.setContent(R.id.emoji_keyboard_dummy);
        if (mEmojiCategory.getCategoryIcon(categoryId) != 0) {
            final ImageView iconView = (ImageView) LayoutInflater.from(getContext()).inflate(
                    R.layout.emoji_keyboard_tab_icon, null);
            iconView.setImageResource(mEmojiCategory.getCategoryIcon(categoryId));
            tspec.setIndicator(iconView);
        }
        host.addTab(tspec);
    }

    /**
     * Binds the child views in a fixed order: tabs first, then the adapter and pager, and only
     * then setCurrentCategoryId, which reads the pager, the adapter and the tab host. The delete
     * and alphabet keys carry their key codes as view tags.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTabHost = (TabHost)findViewById(R.id.emoji_category_tabhost);

        // TabHost.setup must run before any tab is added.
        mTabHost.setup();
        // Initialize Emoji category tabs and Emoji pager view.
        for (final int categoryId : mEmojiCategory.getShownCategories()) {
            addTab(mTabHost, categoryId);
        }
        mTabHost.setOnTabChangedListener(this);
        final TabWidget tabWidget = mTabHost.getTabWidget();
        // The tab strip is drawn only when the style enables the category indicator.
        tabWidget.setStripEnabled(mCategoryIndicatorEnabled);

        mEmojiPalettesAdapter = new EmojiPalettesAdapter(mEmojiCategory, mHideEmoticon, this);
        mEmojiPager = (ViewPager)findViewById(R.id.emoji_keyboard_pager);
        mEmojiPager.setAdapter(mEmojiPalettesAdapter);
        mEmojiPager.addOnPageChangeListener(this);

        mEmojiPager.setOffscreenPageLimit(0);
        mEmojiPager.setPersistentDrawingCache(ViewPager.PERSISTENT_NO_CACHE);
        final Resources res = getResources();

        // Forced, so the stored category is pushed to the pager and tabs even though it already
        // equals EmojiCategory's current id.
        setCurrentCategoryId(mEmojiCategory.getCurrentCategoryId(), true);

        mDeleteKey = (ImageView)findViewById(R.id.emoji_keyboard_delete);
        // Delete key code
        mDeleteKey.setTag(-4);
        // A touch listener rather than a click listener, so delete can repeat while the key is
        // held.
        mDeleteKey.setOnTouchListener(mDeleteKeyOnTouchListener);
        mDeleteKey.setImageResource(mDeleteKeyIconId);

        mAlphabetInlineKey = (ImageButton)findViewById(R.id.emoji_keyboard_alphabet_inline);
        // Code for switching back to the alphabet keyboard
        mAlphabetInlineKey.setTag(-2);
        // onClick reads the tag -2 and sends it as a key code.
        mAlphabetInlineKey.setOnClickListener(this);
        mAlphabetInlineKey.setImageResource(mAlphabetIconId);
        mAlphabetInlineKey.setBackgroundDrawable(SuggestionStripView.getSuggestionWordThemedBackground(getContext()));

        if (mCategoryIndicatorEnabled) {
            tabWidget.setBackgroundResource(mCategoryIndicatorDrawableResId);
            tabWidget.setLeftStripDrawable(mCategoryIndicatorBackgroundResId);
            tabWidget.setRightStripDrawable(mCategoryIndicatorBackgroundResId);
            // With the indicator on, the alphabet key shows the pressed color only while pressed
            // and the indicator background otherwise.
            mAlphabetInlineKey.setBackgroundDrawable(createButtonStatedBackground(res.getDrawable(R.color.emoji_key_pressed_background_color), res.getDrawable(mCategoryIndicatorBackgroundResId)));
            mDeleteKey.setBackgroundResource(mCategoryIndicatorBackgroundResId);
            // This is the drawable the delete key reverts to on release; without the indicator it
            // stays null.
            mDeleteKeyOnTouchListener.mDeleteBackgroundDrawable = res.getDrawable(mCategoryIndicatorBackgroundResId);
        }
        mDimView = findViewById(R.id.dimView);
    }

    /**
     * Replaces the adapter and forces the current category again; the new adapter reaches the
     * pager when start or setCurrentCategoryId calls setAdapter.
     */
    private void reInflateFinish() {
        mEmojiPalettesAdapter = new EmojiPalettesAdapter(mEmojiCategory, mHideEmoticon, this);
        setCurrentCategoryId(mEmojiCategory.getCurrentCategoryId(), true);
    }

    /**
     * Called when a tab is picked; maps the tab tag to its category, moves the pager to that
     * category's page through setCurrentCategoryId and tells the listener the emoji tab changed.
     */
    @Override
    public void onTabChanged(final String tabId) {
        final int categoryId = mEmojiCategory.getCategoryId(tabId);
        setCurrentCategoryId(categoryId, false);

        updateEmojiCategoryPageIdView();
        mKeyboardActionListener.onCustomRequest(LatinIME.CODE_EMOJI_TAB_CHANGED, null);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {
    }

    /**
     * Called when the pager settles on a page. The position is mapped back to a category id; since
     * the pager already shows that page, setCurrentCategoryId only updates the tab. Changing the
     * tab fires onTabChanged, whose setCurrentCategoryId call then finds the id unchanged and does
     * nothing.
     */
    @Override
    public void onPageSelected(final int position) {
        final int newPos = mEmojiCategory.getCategoryIdAndPageIdFromPagePosition(position);
        setCurrentCategoryId(newPos, false);

        updateEmojiCategoryPageIdView();
        // Stored after the category update so start can restore this exact page.
        mCurrentPagerPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * Handles views whose Integer tag is a key code, here the alphabet key; other tags are
     * ignored.
     */
    @Override
    public void onClick(final View v) {
        if (v.getTag() instanceof Integer) {
            final int code = ((Integer) v.getTag()).intValue();
            registerCode(code);
        }
    }

    /**
     * Sends one key in the listener's expected order: press, code input with no coordinates (-1,
     * -1), emoji feedback when the listener is LatinIME, then release.
     */
    private void registerCode(int code) {
        mKeyboardActionListener.onPressKey(code);
        mKeyboardActionListener.onCodeInput(code, -1, -1);
        if (mKeyboardActionListener instanceof LatinIME) {
            ((LatinIME) mKeyboardActionListener).feedbackPickedEmoji(code);
        }
        mKeyboardActionListener.onReleaseKey(code, false);
    }

    /**
     * Records the emoji in the recent list before outputting it. Code -3 keys send their label as
     * text and skip the emoji keystroke counter; all other keys send their code point through
     * registerCode.
     */
    @Override
    public void onKeyClick(EmojiKeyView key) {
        final EmojiKeyView.EmojiKey emoji = key.getEmoji();

        // Add to recent emoji list
        mEmojiPalettesAdapter.addRecentKey(emoji);

        final int code = emoji.codePoint;
        // Keys with code -3 output their label as text
        if (code == -3) {
            mKeyboardActionListener.onPressKey(code);
            mKeyboardActionListener.onTextInput(emoji.label);
            mKeyboardActionListener.onReleaseKey(code, false);
        } else {
            registerCode(code);
            // counter clicking on Emoji keyboard
            KeyLogger.instance().increaseEmojiKeyStrokeCounter();
        }
    }

    /**
     * Shows the preview bubble for the pointer that long-pressed and dims the palette behind it.
     */
    @Override
    public void onKeyLongClick(EmojiKeyView key, int pointerId) {
        mKeyPreview.showKeyPreview(key, pointerId);
        dimEmojiKeyboard(true);
    }

    /**
     * Hides this pointer's preview and lifts the dim only when no other pointer still shows one,
     * so with two fingers down the dim stays until both lift.
     */
    @Override
    public void onEmojiKeyUp(EmojiKeyView key, int pointerId) {
        mKeyPreview.dismissKeyPreview(key, pointerId);
        if (!mKeyPreview.hasPreviewKeyShown()) {
            dimEmojiKeyboard(false);
        }
    }

    /**
     * Changes visibility only when it differs, and does nothing when the layout has no dim view.
     */
    private void dimEmojiKeyboard(boolean dim) {
        if (dim) {
            if (mDimView != null && mDimView.getVisibility() != View.VISIBLE) {
                mDimView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mDimView != null && mDimView.getVisibility() == View.VISIBLE) {
                mDimView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reattaches the adapter that stop released and returns to the last selected page before
     * reloading the recent tab.
     */
    @Override
    public void start(EditorInfo editorInfo) {
        mEmojiPager.setAdapter(mEmojiPalettesAdapter);
        mEmojiPager.setCurrentItem(mCurrentPagerPosition);
        // Load "Recent" tab from the persistent storage
        reloadRecentTab();
    }

    @Override
    public void resume(EditorInfo editorInfo) {
        // Nothing to do
    }

    /**
     * Pending recent keys are saved before the pager drops its pages; start must run again before
     * the palette is used.
     */
    @Override
    public void stop() {
        // Save pending recent key presses
        mEmojiPalettesAdapter.flushPendingRecentKeys();
        // Release the pager's pages
        mEmojiPager.setAdapter(null);
    }

    /**
     * The same listener is forwarded to the delete key's touch listener, which sends delete codes
     * on its own.
     */
    @Override
    public void setKeyboardActionListener(final KeyboardActionListener listener) {
        mKeyboardActionListener = listener;
        mDeleteKeyOnTouchListener.setKeyboardActionListener(mKeyboardActionListener);
    }

    private void updateEmojiCategoryPageIdView() {
    }

    /**
     * Makes categoryId current and syncs the pager and tab host to it; with force set, both are
     * updated even when nothing changed. Leaving category 0, the recent tab, first saves pending
     * recent keys and reloads that tab. The pager is moved only when its current page maps to a
     * different category, and the tab only when its index differs, which keeps the pager and tab
     * listeners from looping.
     */
    private void setCurrentCategoryId(final int categoryId, final boolean force) {
        final int oldCategoryId = mEmojiCategory.getCurrentCategoryId();

        if (oldCategoryId != categoryId || force) {

            // Leaving from recent tab
            if (oldCategoryId == 0) {
                mEmojiPalettesAdapter.flushPendingRecentKeys();
                // Write pending recently used emoji to the storage when leaving from
                // recent tab
                RecentEmojiSupporter.getInstance().upDateRecentEmoji(getContext());
                // Reload recent tab page 0 when leaving from recent tab
                reloadRecentTab();
            }

            mEmojiCategory.setCurrentCategoryId(categoryId);
            final int newTabId = mEmojiCategory.getTabIdFromCategoryId(categoryId);
            final int newCategoryPageId = mEmojiCategory.getPageIdFromCategoryId(categoryId);

            if (force || mEmojiCategory.getCategoryIdAndPageIdFromPagePosition(
                    mEmojiPager.getCurrentItem()) != categoryId) {
                if (oldCategoryId == 1) {
                    mEmojiPager.setAdapter(mEmojiPalettesAdapter);
                }
                // Jumps without smooth scrolling; e.g. from page 2 to page 10 the pager does not
                // pass through the pages between.
                mEmojiPager.setCurrentItem(newCategoryPageId, false /* smoothScroll */);
            }

            if (force || mTabHost.getCurrentTab() != newTabId) {
                if (oldCategoryId == 1) {
                    mEmojiPager.setAdapter(mEmojiPalettesAdapter);
                    // After calling {@link ViewPager#setAdapter} that initializes underlying view
                    // objects, we need to call {@link ViewPager#setCurrentItem) to put the page
                    // position in the intended page.
                    mEmojiPager.setCurrentItem(newCategoryPageId, false /* smoothScroll */);
                }
                mTabHost.setCurrentTab(newTabId);

            }

        }
    }

    /**
     * Removes the emoticon category at runtime: if the pager shows the final page, which is the
     * one being dropped, it first moves to page 0; then it removes a tab view and shrinks the
     * adapter by one page.
     */
    public void hideEmoticon() {
        if(mEmojiPager.getCurrentItem() == mEmojiCategory.getTotalPageCountOfAllCategories() - 1) {
            mEmojiPager.setCurrentItem(0);
        }
        mHideEmoticon = true;
        // The emoticon tab is taken to be the last child of the tab widget.
        mTabHost.getTabWidget().removeViewAt(mTabHost.getTabWidget().getTabCount() - 1);
        if(mEmojiPalettesAdapter != null) {
            mEmojiPalettesAdapter.mHideEmoticon = true;
            // notifyDataSetChanged makes the pager re-read getCount, which now subtracts one.
            mEmojiPalettesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies an external keyboard theme; a drawable the theme lacks leaves the current one in
     * place, except the alphabet icon, which keeps its image but is tinted to the theme's
     * suggestion text color.
     */
    @Override
    public void applyExternalTheme(ExternalKeyboardTheme theme) {
        // The adapter applies the theme only to pages it instantiates later.
        if(mEmojiPalettesAdapter != null) mEmojiPalettesAdapter.setExternalTheme(theme);

        Drawable deleteIcon = theme.getDrawable("emojiDeleteIcon");
        if(deleteIcon != null) {
            mDeleteKey.setImageDrawable(deleteIcon);
        }
        Drawable alphabetIcon = theme.getDrawable("emojiAlphabetIcon");
        if (alphabetIcon != null) {
            mAlphabetInlineKey.setImageDrawable(alphabetIcon);
        } else {
            mAlphabetInlineKey.setColorFilter(SuggestionStripView.getSuggestionWordThemedTextColor(getContext(), theme));
        }
        Drawable emojiBackground = theme.getDrawable("emojiBackground");
        if (emojiBackground != null) {
            this.setBackgroundDrawable(CropInsideBitmapDrawable.cropInside(emojiBackground));
        }
        // Set here for every theme; with the category indicator on, applyExternalThemeTabWidget
        // below replaces it with a pressed-state background.
        mAlphabetInlineKey.setBackgroundDrawable(SuggestionStripView.getSuggestionWordThemedBackground(this.getContext(), theme));

        applyExternalThemeTabWidget(theme);

        mKeyPreview.applyTheme(theme);

        mKeyPreview.applyExternalKeyVisualAttributes(theme);
        updateTabIconColor(theme);
    }

    /**
     * Acts only when the category indicator is enabled: theme drawables replace the tab widget's
     * background and strips, the delete key background and its release drawable, and the alphabet
     * key's pressed-state background, then the tab icons are recolored.
     */
    public void applyExternalThemeTabWidget(ExternalKeyboardTheme theme) {
        if (mCategoryIndicatorEnabled) {
            final TabWidget tabWidget = mTabHost.getTabWidget();
            if (theme != null && tabWidget != null) {
                Drawable selectedBackground = theme.getDrawable("emojiCategoryIndicatorDrawable");
                if (selectedBackground != null) {
                    tabWidget.setBackgroundDrawable(selectedBackground);
                }
                // getDrawableNotCaching is called once per use, so the left and right strips, the
                // delete key, its release drawable and the alphabet key each get the result of a
                // separate call.
                Drawable background = theme.getDrawableNotCaching("emojiCategoryIndicatorBackground");
                if (background != null) {
                    tabWidget.setLeftStripDrawable(background);
                }
                background = theme.getDrawableNotCaching("emojiCategoryIndicatorBackground");
                if (background != null) {
                    tabWidget.setRightStripDrawable(background);
                }
                mDeleteKey.setBackgroundDrawable(theme.getDrawableNotCaching("emojiCategoryIndicatorBackground"));
                mDeleteKeyOnTouchListener.mDeleteBackgroundDrawable = theme.getDrawableNotCaching("emojiCategoryIndicatorBackground");
                mAlphabetInlineKey.setBackgroundDrawable(createButtonStatedBackground(getResources().getDrawable(R.color.emoji_key_pressed_background_color), theme.getDrawableNotCaching("emojiCategoryIndicatorBackground")));
            }
            updateTabIconColor(theme);
        }
    }

    /**
     * The pressed state is added before the wildcard because a StateListDrawable uses the first
     * matching entry, and the wildcard matches every state.
     */
    private static Drawable createButtonStatedBackground(Drawable pressed, Drawable normal) {
        final StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
        bg.addState(StateSet.WILD_CARD, normal);
        return bg;
    }

    /**
     * For each shown category with a built-in icon, uses the theme's tab icon when it has one,
     * else tints the built-in icon with the theme's suggestion color, white by default. The tab
     * view is found by using the category id as the child index of the tab widget.
     */
    public void updateTabIconColor(ExternalKeyboardTheme theme) {
        final TabWidget tabWidget = mTabHost.getTabWidget();
        final int suggestionTxtColor = theme.getColor("suggestionColorSuggested", Color.WHITE);

        for (final int categoryId : mEmojiCategory.getShownCategories()) {

            // Ids outside sEmojiTabIcons are skipped before any array is indexed with them.
            if (categoryId < 0 || categoryId >= KeyboardTheme.sEmojiTabIcons.length) {
                continue;
            }
            final Drawable icon;
            Drawable externalIcon = theme.getDrawable(ExternalThemeObject.EMOJI_CATEGORY_TABS[categoryId]);
            View v = tabWidget.getChildAt(categoryId);

            if (externalIcon == null) {
                icon = getResources().getDrawable(KeyboardTheme.sEmojiTabIcons[categoryId]);
                if (icon != null && v != null && v instanceof ImageView) {
                    setAutoFilterColorTabIcon(suggestionTxtColor, icon, (ImageView) v);
                }
            } else if (v instanceof ImageView) {
                setTabIcon((ImageView)v, externalIcon);
            }
        }
    }

    private void setTabIcon(ImageView v, Drawable icon) {
        v.setImageDrawable(icon);
    }

    /**
     * Wraps the icon in a two-color state drawable: the suggestion color with its alpha cut to two
     * fifths, and the full color; e.g. an opaque color (alpha 255) gives 255 * 2 / 5 = 102 for the
     * faded variant.
     */
    private void setAutoFilterColorTabIcon(int suggestionTxtColor, Drawable icon, ImageView v) {
        v.setImageDrawable(
                new CustomizationFactory.ColorStateDrawable(
                        icon,
                        Colors.makeAlpha(suggestionTxtColor, Color.alpha(suggestionTxtColor) * 2 / 5),
                        suggestionTxtColor));
    }

    private void reloadRecentTab() {
        mEmojiCategory.reloadRecentEmojiKeyboard();
    }


    /**
     * Shows one preview bubble per pointer id above long-pressed emoji keys. Text and image
     * previews are cached in separate SparseArrays keyed by pointer id and inflated on first use
     * into a shared PreviewPlacerView, which is attached lazily to the window's content view;
     * preview positions are therefore computed relative to that content view.
     */
    private class KeyPreviewHelper {
        private final int KEY_PREVIEW_TEXT_SIZE_PX = 45;
        /**
         * Image previews are the key's intrinsic size times 1.4; e.g. a 64 x 64 drawable gives an
         * 89 x 89 bitmap, since 89.6 is truncated.
         */
        private final float KEY_PREVIEW_IMAGE_SCALE_RATIO = 1.4f;
        /**
         * Reused buffer for this view's window position, refilled on each showKeyPreview.
         */
        private final int[] mCoordinates = new int[] { 0, 0 };

        /**
         * Window position of the content view; it keeps its previous values, initially zero, when
         * the content view cannot be found.
         */
        private final int[] mTempCoor = new int[] { 0, 0 };
        private final SparseArray<KeyPreviewTextView> mKeyPreviewTextViews = new SparseArray<>();
        private final SparseArray<KeyPreviewImageView> mKeyPreviewImageViews = new SparseArray<>();
        private final PreviewPlacerView mPreviewPlacerView;
        private View mView;
        private KeyPreviewDrawParams mKeyPreviewDrawParams;


        /**
         * Reads the preview draw parameters from the KeyboardView style and creates the placer
         * view, which stays detached until locatePreviewPlacerView attaches it.
         */
        KeyPreviewHelper(View view, final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
            mView = view;
            final TypedArray keyboardViewAttr = context.obtainStyledAttributes(attrs,
                    R.styleable.KeyboardView, defStyle, R.style.KeyboardView);
            mKeyPreviewDrawParams = new KeyPreviewDrawParams(keyboardViewAttr);
            keyboardViewAttr.recycle();

            mPreviewPlacerView = new PreviewPlacerView(context, attrs);
        }

        /**
         * A theme's moreKeysBackground is applied only to preview views created after this call,
         * since cached ones keep the background they were given.
         */
        void applyTheme(ExternalKeyboardTheme theme) {
            Drawable keyPreviewBg = theme.getDrawable("moreKeysBackground");
            if (keyPreviewBg != null) {
                mKeyPreviewDrawParams.mKeyPreviewBackground = keyPreviewBg;
            }
        }

        protected void applyExternalKeyVisualAttributes(ExternalKeyboardTheme theme) {

        }

        /**
         * Picks the image preview when the key has a drawable and the text preview otherwise,
         * fills and measures it, places it above the key in content-view coordinates and shows it,
         * animated or not as LbKeyDevicePerformanceConfigDetector decides.
         */
        void showKeyPreview(final EmojiKeyView key, int pointerId) {
            KeyPreviewDrawParams params = mKeyPreviewDrawParams;
            View previewText;
            if (key.getEmojiDrawable() != null) {
                previewText = getKeyPreviewImgView(pointerId);
            } else {
                previewText = getKeyPreviewTextView(pointerId);
            }

            if (key.getEmojiDrawable() != null) {
                final ImageView img = (ImageView) previewText;
                final Bitmap bitmap = key.getEmojiBitmapDrawable().getBitmap();
                int insWidth = key.getEmojiDrawable().getIntrinsicWidth();
                int insHeight = key.getEmojiDrawable().getIntrinsicHeight();
                img.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)(insWidth * KEY_PREVIEW_IMAGE_SCALE_RATIO), (int)(insHeight * KEY_PREVIEW_IMAGE_SCALE_RATIO), true));
            } else {
                if (key.getLabel() != null) {
                    final TextView text = (TextView) previewText;
                    // The text color comes from the most recently instantiated pager page, which
                    // holds the key draw params.
                    text.setTextColor(
                            mEmojiPalettesAdapter.getRecyclerView().getKeyDrawParams().mTextColor);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, KEY_PREVIEW_TEXT_SIZE_PX);
                    text.setText(key.getLabel());
                }
            }

            previewText.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            final int keyDrawWidth = key.getWidth();
            final int previewWidth = previewText.getMeasuredWidth();
            final int previewHeight = previewText.getMeasuredHeight();
            // Visible size excludes padding; e.g. a 120 px wide preview with 10 px padding on each
            // side has a visible width of 100 px.
            params.mPreviewVisibleWidth = previewWidth - previewText.getPaddingLeft()
                    - previewText.getPaddingRight();
            params.mPreviewVisibleHeight = previewHeight - previewText.getPaddingTop()
                    - previewText.getPaddingBottom();
            params.mPreviewVisibleOffset = params.mPreviewOffset - previewText.getPaddingBottom();
            // The key preview is horizontally aligned with the center of the parent key.
            // If it doesn't fit in this view, it is moved inward to fit.
            mView.getLocationInWindow(mCoordinates);
            // E.g. key x 100, key width 60, preview width 120 and window x 0: (120 - 60) >> 1 =
            // 30, so previewX = 70; a result of -20 would be clamped to 0.
            int previewX =
                    (int) key.getX() - ((previewWidth - keyDrawWidth) >> 1) + mCoordinates[0];
            if (previewX < 0) {
                previewX = 0;
            } else if (previewX > mView.getWidth() - previewWidth) {
                previewX = mView.getWidth() - previewWidth;
            }
            // The key preview is placed vertically above the top edge of the parent key with an
            // offset.

            ViewGroup windowContentView = getWindowContentView();
            if(windowContentView != null) {
                windowContentView.getLocationInWindow(mTempCoor);
            }

            // The preview bottom sits mPreviewOffset below the key top, expressed relative to the
            // window content view, since the placer view lives there. If the content view is
            // missing, mTempCoor keeps its last values, starting at zero.
            int previewY = (mView.getPaddingTop()
                    + (int) key.getY())
                    - previewHeight + params.mPreviewOffset + mCoordinates[1] - mTempCoor[1];
            final int height = mView.getHeight();


            // E.g. a key at y 300 with an offset of 80 in a 350 px tall view gives 380 > 350, so
            // the bottom-edge placement is used.
            if ((int)key.getY() + params.mPreviewOffset > height) {
                // The offset key position would fall below the view, so the preview is placed
                // at the bottom edge of the view instead.
                previewY = height - previewHeight + mCoordinates[1] - mTempCoor[1];
            }


            // Positions the preview inside the placer view at the computed coordinates with its
            // measured size.
            ViewLayoutUtils.placeViewAt(
                    previewText, previewX, previewY, previewWidth, previewHeight);
            if (previewText instanceof KeyPreviewTextView) {
                ((KeyPreviewTextView) previewText).showKeyPreviewWithAnimation(mKeyPreviewDrawParams, LbKeyDevicePerformanceConfigDetector.getInstance().isPopupKeyPressAnimEnabled());
            } else if (previewText instanceof KeyPreviewImageView){
                ((KeyPreviewImageView) previewText).showKeyPreviewWithAnimation(mKeyPreviewDrawParams, LbKeyDevicePerformanceConfigDetector.getInstance().isPopupKeyPressAnimEnabled());
            }
        }

        /**
         * Uses the same getters as showKeyPreview, so the image or text view is chosen by whether
         * the key has a drawable, and a preview is inflated if none was cached for this pointer.
         */
        void dismissKeyPreview(final EmojiKeyView key, int pointerId) {
            View pv;
            if (key.getEmojiDrawable() != null) {
                pv = getKeyPreviewImgView(pointerId);
            } else {
                pv = getKeyPreviewTextView(pointerId);
            }
            if (pv != null) {
                pv.setVisibility(View.GONE);
            }
        }

        /**
         * Scans both caches and returns true if any preview, for any pointer, is still VISIBLE.
         */
        boolean hasPreviewKeyShown() {
            for (int i = 0, size = mKeyPreviewTextViews.size(); i < size; i ++) {
                int key = mKeyPreviewTextViews.keyAt(i);
                KeyPreviewTextView keyPreviewTextView = mKeyPreviewTextViews.get(key);
                if (keyPreviewTextView != null && keyPreviewTextView.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
            for (int i = 0, size = mKeyPreviewImageViews.size(); i < size; i ++) {
                int key = mKeyPreviewImageViews.keyAt(i);
                KeyPreviewImageView keyPreviewImageView = mKeyPreviewImageViews.get(key);
                if (keyPreviewImageView != null && keyPreviewImageView.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the window's android.R.id.content view, or null when the root has none.
         */
        private ViewGroup getWindowContentView() {
            View rootView = mView.getRootView();
            if (rootView == null) return null;

            return (ViewGroup) rootView.findViewById(android.R.id.content);
        }

        /**
         * Returns the cached text preview for the pointer, inflating it and adding it to the
         * placer view on first use; later calls for the same pointer reuse it.
         */
        private KeyPreviewTextView getKeyPreviewTextView(int pointerId) {
            KeyPreviewTextView keyPreview = mKeyPreviewTextViews.get(pointerId);
            if(keyPreview == null) {
                Context context = mView.getContext();
                keyPreview = (KeyPreviewTextView) LayoutInflater.from(context)
                        .inflate(R.layout.key_emoji_preview, null);
                if (mKeyPreviewDrawParams.mKeyPreviewBackground != null) {
                    keyPreview.setBackgroundDrawable(mKeyPreviewDrawParams.mKeyPreviewBackground);
                }

                // Tries to attach the placer view to the window before the preview is added to it.
                locatePreviewPlacerView();
                mPreviewPlacerView.addView(keyPreview,
                        ViewLayoutUtils.newLayoutParam(mPreviewPlacerView, 0, 0));
                mKeyPreviewTextViews.put(pointerId, keyPreview);
            }
            return keyPreview;
        }

        /**
         * Image counterpart of getKeyPreviewTextView with its own cache, so one pointer may own
         * both a text and an image preview.
         */
        private KeyPreviewImageView getKeyPreviewImgView(int pointerId) {
            KeyPreviewImageView keyPreview = mKeyPreviewImageViews.get(pointerId);
            if(keyPreview == null) {
                Context context = mView.getContext();
                keyPreview = (KeyPreviewImageView) LayoutInflater.from(context)
                        .inflate(R.layout.key_emoji_image_preview, null);
                if (mKeyPreviewDrawParams.mKeyPreviewBackground != null) {
                    keyPreview.setBackgroundDrawable(mKeyPreviewDrawParams.mKeyPreviewBackground);
                }

                locatePreviewPlacerView();
                mPreviewPlacerView.addView(keyPreview,
                        ViewLayoutUtils.newLayoutParam(mPreviewPlacerView, 0, 0));
                mKeyPreviewImageViews.put(pointerId, keyPreview);
            }
            return keyPreview;
        }

        /**
         * Attaches the placer view to the window content view once and gives it this view's window
         * position and size. If this view has zero width or height, or no content view is found,
         * it returns without attaching, so a later call can try again.
         */
        void locatePreviewPlacerView() {
            if (mPreviewPlacerView.getParent() == null) {
                final int width = mView.getWidth();
                final int height = mView.getHeight();
                if (width == 0 || height == 0) return;
                final int[] coords = new int[2];
                mView.getLocationInWindow(coords);
                ViewGroup windowContentView = getWindowContentView();
                if(windowContentView != null) {
                    windowContentView.addView(mPreviewPlacerView);
                    mPreviewPlacerView.setKeyboardViewGeometry(coords[0], coords[1], width, height);
                }
            }
        }
    }

    /**
     * Handles the delete key: a press sends one delete at once and starts a timer thread that
     * keeps sending deletes while the key is held; release or cancel restores the background and
     * stops the thread.
     */
    private static class DeleteKeyOnTouchListener implements OnTouchListener {
        /**
         * The repeat loop ends once its summed sleep intervals reach this many milliseconds, about
         * 30 seconds.
         */
        private static final long MAX_REPEAT_COUNT_TIME = 30000;
        /**
         * Only deletes whose repeat count is at most this value also send onPressKey.
         */
        private static final int MAX_REPEAT_DELETE_COUNT_FEEDBACK = 1;
        private final Drawable mDeleteKeyPressedBackground;
        /**
         * Background restored on release; set from the category indicator resource or the theme,
         * otherwise null.
         */
        private Drawable mDeleteBackgroundDrawable;
        private KeyboardActionListener mKeyboardActionListener = KeyboardActionListener.EMPTY_LISTENER;
        private final long mKeyRepeatStartTimeout;
        private final long mKeyRepeatInterval;
        private DummyRepeatKeyRepeatTimer mTimer;

        public DeleteKeyOnTouchListener(Context context) {
            final Resources res = context.getResources();
            mDeleteKeyPressedBackground = new ColorDrawable(res.getColor(R.color.emoji_key_pressed_background_color));
            mKeyRepeatStartTimeout = res.getInteger(R.integer.config_key_repeat_start_timeout);
            mKeyRepeatInterval = res.getInteger(R.integer.config_key_repeat_interval);
        }

        /**
         * Synchronized with abortRepeat, so at most one repeat thread per listener is live; an
         * existing one is aborted before a new one starts.
         */
        private synchronized void startRepeat() {
            if (mTimer != null) {
                abortRepeat();
            }
            mTimer = new DummyRepeatKeyRepeatTimer();
            mTimer.start();
        }
        private synchronized void abortRepeat() {
            if (mTimer != null) {
                mTimer.abort();
                mTimer = null;
            }
        }

        /**
         * Sleeps in fixed intervals and, once the summed time passes the start timeout, sends one
         * delete per interval. The abort flag is volatile so the UI thread's abort is seen here at
         * the next check; pressDelete runs on this thread.
         */
        private class DummyRepeatKeyRepeatTimer extends Thread {
            public volatile boolean mAborted = false;

            @Override
            public void run() {
                int repeatCount = 1;
                // repeatCount counts loop iterations, not deletes; e.g. with a 400 ms start
                // timeout and a 50 ms interval, timeCount first exceeds 400 at 450 on the tenth
                // iteration, when repeatCount is 10.
                for (int timeCount = 0; timeCount < MAX_REPEAT_COUNT_TIME; ++repeatCount) {
                    if (mAborted) {
                        break;
                    }
                    if (timeCount > mKeyRepeatStartTimeout) {
                        pressDelete(repeatCount);
                    }
                    timeCount += mKeyRepeatInterval;
                    try {
                        Thread.sleep(mKeyRepeatInterval);
                    } catch (final InterruptedException e) {
                    }
                }
            }

            public void abort() {
                mAborted = true;
            }
        }

        /**
         * Sends a delete (-4) with no coordinates; onPressKey is added only for counts up to
         * MAX_REPEAT_DELETE_COUNT_FEEDBACK, so the touch-down call with count 0 always includes
         * it.
         */
        public void pressDelete(int repeatCount) {
            // -4 is the delete key code
            if (repeatCount <= MAX_REPEAT_DELETE_COUNT_FEEDBACK) {
                mKeyboardActionListener.onPressKey(-4);
            }
            mKeyboardActionListener.onCodeInput(-4, -1, -1);
            mKeyboardActionListener.onReleaseKey(-4, false);
        }

        public void setKeyboardActionListener(KeyboardActionListener keyboardActionListener) {
            this.mKeyboardActionListener = keyboardActionListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            final boolean ret;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Shows the pressed background and deletes once right away, so a tap shorter
                    // than the start timeout deletes once.
                    v.setBackgroundDrawable(mDeleteKeyPressedBackground);
                    pressDelete(0);
                    // Repeat starts unless the listener is a LatinIME reporting an attached input
                    // add-on.
                    if (!(mKeyboardActionListener instanceof LatinIME) || !((LatinIME) mKeyboardActionListener).isAttachedInputAddOn()) {
                        startRepeat();
                    }
                    ret = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setBackgroundDrawable(mDeleteBackgroundDrawable);
                    abortRepeat();
                    ret = true;
                    break;
                default:
                    // Other actions, such as moves, return false and are left to default handling.
                    ret = false;
                    break;
            }
            return ret;
        }
    }

    /**
     * Pager adapter whose pages are EmojiKeyboardRecyclerViews, one per page position across all
     * categories; EmojiCategory maps each position to the category and page id that page shows.
     */
    private static class EmojiPalettesAdapter extends PagerAdapter {
        private final EmojiCategory mEmojiCategory;
        /**
         * Copied from the view at construction and set by hideEmoticon; when true, getCount leaves
         * out the last page.
         */
        private boolean mHideEmoticon = false;
        private ExternalKeyboardTheme mExternalTheme;
        private final EmojiKeyboardRecyclerView.OnKeyClickListener mListener;
        /**
         * Page created by the latest instantiateItem call; showKeyPreview reads its key draw
         * params, and it is null before any page exists.
         */
        private EmojiKeyboardRecyclerView mRecyclerView;

        EmojiPalettesAdapter(EmojiCategory emojiCategory, boolean hideEmoticon, EmojiKeyboardRecyclerView.OnKeyClickListener listener) {

            mEmojiCategory = emojiCategory;
            this.mHideEmoticon = hideEmoticon;
            mListener = listener;
        }

        void setExternalTheme(ExternalKeyboardTheme theme) {
            mExternalTheme = theme;
        }

        void flushPendingRecentKeys() {
            mEmojiCategory.flushPendingRecentKeys();
        }

        /**
         * Emoticons are never recorded. While the recent tab is showing, keys are queued as
         * pending and written on flushPendingRecentKeys; elsewhere they go straight to the recent
         * list.
         */
        void addRecentKey(final EmojiKeyView.EmojiKey key) {
            if (key.isEmoticon) {
                return;
            }
            if (mEmojiCategory.isInRecentTab()) {
                mEmojiCategory.addPendingKey(key);
            } else {
                mEmojiCategory.addToRecent(key);
            }
        }


        /**
         * E.g. with 12 pages over all categories, hiding emoticons gives 11.
         */
        @Override
        public int getCount() {
            return mHideEmoticon ? mEmojiCategory.getTotalPageCountOfAllCategories() - 1 : mEmojiCategory.getTotalPageCountOfAllCategories();
        }

        /**
         * Inflates a new page on each call; the theme is applied only if one was set, and the page
         * is added to the container and returned as the key object that isViewFromObject compares.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            mRecyclerView = (EmojiKeyboardRecyclerView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.emoji_keyboard_page_recycleview, container, false);

            if(mExternalTheme != null)
                mRecyclerView.applyExternalTheme(mExternalTheme);
            mRecyclerView.setKeyboard(mEmojiCategory, mEmojiCategory.getCategoryIdAndPageIdFromPagePosition(position), mListener);
            container.addView(mRecyclerView);
            return mRecyclerView;
        }

        /**
         * Pages are their own key objects, so identity comparison suffices.
         */
        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        /**
         * Removes the page view; a key object that is not a view is only logged under TAG.
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position,
                                final Object object) {
            if (object instanceof View) {
                container.removeView((View)object);
            } else {
                Log.w(TAG, "Warning!!! Emoji palette may be leaking. " + object);
            }

        }

        EmojiKeyboardRecyclerView getRecyclerView() {
            return mRecyclerView;
        }
    }

}
