package com.quadeno.labankey.report.actionloglib.counter;

/**
 * Counter names passed to CounterLogger. Values must stay distinct, because two constants with the
 * same string would count into one name. Changing a value starts a new counter under the new
 * string.
 */
public class CounterName {

    /**
     * A subset of the names below. This array refers to constants declared after it, which works
     * only because each is a compile-time string constant inlined here. If one became a computed
     * value, its slot would hold null, since this array is initialized first.
     */
    public static final String[] FIXED_SUMMARY_COUNTER = new String[]{
            CounterName.KEY_STROKE_COUNTER_NAME,
            CounterName.WORD_TYPED_COUNTER_NAME,
            CounterName.SUGGESTION_TOUCH_COUNTER_NAME,
            CounterName.RESET_KEYBOARD_SIZE,
            CounterName.ADD_NEW_SHORTCUT,
            CounterName.BACKUP_SETTING,
            CounterName.RESTORE_SETTING,
            CounterName.RESET_ALL_SETTING,
            CounterName.EMO_STROKE,
            CounterName.SUGGESTION_EMO_STROKE_1ST,
            CounterName.SUGGESTION_EMO_STROKE_OTHER,
            CounterName.OPEN_EMOJI_KEYBOARD_WITHOUT_SUGGESTION,
            CounterName.OPEN_EMOJI_KEYBOARD_WITH_SUGGESTION,
            CounterName.OPEN_SEARCH_EMOJI,
            CounterName.SEARCH_RESULT_EMO_STROKE,
            CounterName.SUGGESTION_UPDATE,
            CounterName.OPEN_TOOLBOX,
            CounterName.CORRECTED_WORDS,
            CounterName.CORRECTION_REVERSION,
            CounterName.OPEN_THEME_EVENT_BANNER,
            CounterName.OPEN_THEME_STORE_TOOLBOX,
            CounterName.OPEN_THEME_SCREEN,
            CounterName.CREATE_CUSTOM_THEME,
            CounterName.DELETE_CUSTOM_THEME,
            CounterName.CHANGE_THEME,
            CounterName.CLICK_SLIDESHOW,
            CounterName.CHANGE_SORT,
            CounterName.DOWNLOAD_FROM_ITEM,
            CounterName.DOWNLOAD_FROM_DETAIL,
            CounterName.DOWNLOAD_APPLY_FROM_DETAIL,
            CounterName.DOWNLOAD_APPLY_FROM_MY_THEME,
            CounterName.DELETE_SINGLE_THEME,
            CounterName.DELETE_THEME_KIT,
            CounterName.OPEN_LIST_PURCHASED,
            CounterName.OPEN_lIST_SHARE,
            CounterName.UNSHARE,
            CounterName.TOOLBAR_THEME_CLICK_RANDOM_THEME,
            CounterName.TOOLBAR_THEME_CHANGE_THEME,

            // stickers
            CounterName.LOGIN_FACEBOOK, CounterName.LOGIN_ZALO, CounterName.TAKE_PHOTO, CounterName.CHOOSE_GALLERY,
            CounterName.CAMERA_BACK, CounterName.CAMERA_FRONT, CounterName.CLOSE_CAMERA,
            CounterName.MADE_FACE, CounterName.BACK_AT_CUSTOM_FACE,
            CounterName.CHOOSE_DRAW_HAIR, CounterName.CHOOSE_MASK_HAIR, CounterName.SEARCH_TOUCH_STICKER, CounterName.HOME_TOUCH_STICKER,
            CounterName.TOUCH_CAMERA_HOME, CounterName.TOUCH_CAMERA_MNG,
            CounterName.CHANGE_FACE_IN_DETAIL, CounterName.CHANGE_FACE_IN_MNG, CounterName.CHANGE_FACE_IN_MNG_ALL,
            CounterName.SHARE_ZALO, CounterName.SHARE_FB, CounterName.SHARE_FB_MESSENGER, CounterName.SHARE_OTHER,
            CounterName.DOWNLOAD_STICKER, CounterName.TOUCH_SUGGESTION, CounterName.OPEN_SETTING,
    };

    public static final String KEY_STROKE_COUNTER_NAME = "ks"; //Lần tác động lên bàn phím

    public static final String WORD_TYPED_COUNTER_NAME = "wt"; //từ được nhập

    public static final String SUGGESTION_TOUCH_COUNTER_NAME = "sgt"; //số lần touch 1 suggestion

    public static final String RESET_KEYBOARD_SIZE = "rsz"; //số lần reset kích thước bàn phím

    public static final String ADD_NEW_SHORTCUT = "as"; //thêm 1 phím tắt mới

    public static final String BACKUP_SETTING = "bk"; //sao lưu setting

    public static final String RESTORE_SETTING = "rst"; //bật lại setting

    public static final String RESET_ALL_SETTING = "rsa"; //reset toàn bộ setting

    /**
     * A prefix, not a full counter name, and it is not in FIXED_SUMMARY_COUNTER.
     */
    public static final String EMOJI_COUNTER_PREFIX = "emo_";

    public static final String EMOJI_VIEW_MORE = "emsgviewmore";

    public static final String EMOJI_FIRST_CHOICE = "emsgtfirst";

    public static final String EMOJI_MORE_CHOICE = "emsgtmore";

    public static final String EMOJI_UPDATE = "emsgupdate";

    /**
     * EMO_ROW_STROKE is left out of FIXED_SUMMARY_COUNTER, while EMO_STROKE is in it.
     */
    public static final String EMO_ROW_STROKE = "emkrst"; //Lần nhập emojii row

    public static final String EMO_STROKE = "emkst";   //Lần nhập emojii

    public static final String SEARCH_RESULT_EMO_STROKE = "emksts";   //Lần tìm kiếm emojii bằng cách nhập keyword

    /**
     * Shares the start "emsg" with SUGGESTION_EMO_STROKE_OTHER and the four EMOJI_* names above,
     * but each full string is distinct.
     */
    public static final String SUGGESTION_EMO_STROKE_1ST = "emsg";   //emojii action trong suggestion emojii, first choice

    public static final String SUGGESTION_EMO_STROKE_OTHER = "emsgm";   //emojii action trong suggestion emojii, more choices

    /**
     * Long-form names, unlike the short keys around them; neither is in FIXED_SUMMARY_COUNTER.
     */
    public static final String EMOJI_INSERT = "emoji_insert";

    public static final String EMOJI_REPLACE = "emoji_replace";

    public static final String OPEN_EMOJI_KEYBOARD_WITHOUT_SUGGESTION = "eminsg";

    public static final String OPEN_EMOJI_KEYBOARD_WITH_SUGGESTION = "emisg";

    public static final String OPEN_SEARCH_EMOJI = "emsbtn";

    /**
     * Separate from MP3_SUGGESTION_UPDATE and YOUTUBE_SUGGESTION_UPDATE, which are counted under
     * their own names.
     */
    public static final String SUGGESTION_UPDATE = "sgtupd"; //số lần load lại suggestion

    public static final String OPEN_TOOLBOX = "optb"; //số lần mở toolbox

    public static final String CORRECTED_WORDS = "cw";

    public static final String CORRECTION_REVERSION = "cr";

    public static final String OPEN_THEME_EVENT_BANNER = "opbn"; //số lần mở sự kiện từ toolbox

    //Theme manager
    public static final String OPEN_THEME_STORE_TOOLBOX = "lbk_otst"; //Mở Store từ Toolbox
    /**
     * In this group, OPEN_THEME_STORE_MAIN, OPEN_THEME_FROM_SHARE, both CLICK_EXPEND_* names and
     * the three theme-pack names are not in FIXED_SUMMARY_COUNTER.
     */
    public static final String OPEN_THEME_STORE_MAIN = "lbk_otsm";
    public static final String OPEN_THEME_FROM_SHARE = "lbk_op_fb";
    public static final String OPEN_THEME_SCREEN = "lbk_ot"; //Mở màn hình chọn theme
    public static final String CREATE_CUSTOM_THEME = "lbk_cct"; //Số lần tạo theme tủ
    public static final String DELETE_CUSTOM_THEME = "lbk_dct"; //Số lần xóa theme tủ
    public static final String CHANGE_THEME = "thmchg"; //Số lần chọn theme trong màn hình chọn
    public static final String CLICK_SLIDESHOW = "lbk_css"; //Số lần play slideshow trong màn hình chọn theme
    public static final String CLICK_EXPEND_LBTHEME_SECTION = "lbk_cels";
    public static final String CLICK_EXPEND_SHARED_SECTION = "lbk_cecs";
    public static final String CHANGE_SORT = "lbk_cs"; //Số lần đổi sắp xếp trong màn hình chọn
    public static final String CREATE_THEME_PACK = "lbk_cre_pck";
    public static final String USE_THEME_PACK = "lbk_use_pck";
    public static final String USE_THEME_PACK_FROM_TOOLBOX = "lbk_use_pack_tb";

    public static final String DOWNLOAD_FROM_ITEM = "lbk_dfi"; //Số lần tải theme ở màn hình list theme
    public static final String DOWNLOAD_FROM_DETAIL = "lbk_dfd"; //Số lần tải theme ở màn hình detail theme
    public static final String DOWNLOAD_APPLY_FROM_DETAIL = "lbk_afd"; //Số lần tải theme và áp dụng ở màn hình chi tiết
    public static final String DOWNLOAD_APPLY_FROM_MY_THEME = "lbk_amt"; //Số lần tải theme và áp dụng ở màn hình riêng của tôi
    public static final String DELETE_SINGLE_THEME = "lbk_dst"; //Số lần xóa một lbtheme
    public static final String DELETE_THEME_KIT = "lbk_dtk"; //Số lần xóa một bộ themes
    /**
     * The only name in this group left out of FIXED_SUMMARY_COUNTER.
     */
    public static final String OPEN_THEME_DETAILS = "lbk_otd"; //Số lần mở cửa màn hình chi tiết theme
    public static final String OPEN_LIST_PURCHASED = "lbk_olp"; //Số lần mở cửa màn hình purchase em
    public static final String OPEN_lIST_SHARE = "lbk_ols"; //Số lần mở cửa danh sách share em lên store
    public static final String UNSHARE = "lbk_us"; //Số lần bấm nut un share
    public static final String TOOLBAR_THEME_CLICK_RANDOM_THEME = "tb_th_random"; //click random theme toolbar
    public static final String TOOLBAR_THEME_CHANGE_THEME = "tb_th_apply"; //click change theme toolbar

    // stickers
    public static final String OPEN_SETTING = "op_set";
    public static final String OPEN_STICKER_KEYBOARD = "op_stc";
    public static final String OPEN_TIEQ_VIET_TRANSFORMER = "op_tieq_viet";
    public static final String SEND_TIEQ_VIET_TRANSFORMER = "se_tieq_viet";

    /**
     * These values end in "_" and are not in FIXED_SUMMARY_COUNTER, so no zero entries are ever
     * filled in for them.
     */
    public static final String STICKER_KEYBOARD_COUNTER_PREFIX = "kb_stc_";
    public static final String STICKER_COUNTER_PREFIX = "stc_";
    public static final String DOWNLOAD_COUNTER = "dwn_";
    public static final String SHARE_COUNTER_ZL = "shr_zl_";
    public static final String SHARE_COUNTER_FB = "shr_fb_";
    public static final String SHARE_COUNTER_OTHER = "shr_oth_";
    public static final String SHARE_COUNTER_ME = "shr_me_";

    public static final String DOWNLOAD_STICKER = "dwn_s";
    public static final String OPEN_STICKER_SEARCH_SUGGESTION_KEYBOARD = "kb_t_suggest";
    public static final String SHARE_ZALO = "share_zl";
    public static final String SHARE_FB = "share_fb";
    public static final String SHARE_OTHER = "share_oth";

    public static final String SHARE_FB_MESSENGER = "share_msg";
    public static final String STICKER_KEYBOARD_SEARCH = "stick_s";

    public static final String LOGIN_FACEBOOK = "login_fb";
    public static final String LOGIN_ZALO = "login_zl";

    public static final String TAKE_PHOTO = "selfie";
    public static final String CHOOSE_GALLERY = "choose_gal";
    public static final String CAMERA_BACK = "ca_back";
    public static final String CAMERA_FRONT = "ca_front";
    public static final String CLOSE_CAMERA = "cls_ca";

    public static final String STICKER_KEYBOARD_SEARCH_STROKE = "stick_s_strk";
    public static final String STICKER_KEYBOARD_STROKE = "stick_strk";
    public static final String MADE_FACE = "made_face";
    public static final String BACK_AT_CUSTOM_FACE = "back_ctf";
    public static final String CHOOSE_DRAW_HAIR = "h_draw";
    public static final String CHOOSE_MASK_HAIR = "h_mask";
    public static final String SEARCH_TOUCH_STICKER = "t_seach";
    public static final String HOME_TOUCH_STICKER = "t_home";
    public static final String TOUCH_CAMERA_HOME = "t_ca_home";
    public static final String TOUCH_CAMERA_MNG = "t_ca_mng";
    public static final String CHANGE_FACE_IN_DETAIL = "fchg_dts";
    public static final String CHANGE_FACE_IN_MNG = "fchg_mng";
    public static final String CHANGE_FACE_IN_MNG_ALL = "fchg_all";

    public static final String TOUCH_SUGGESTION = "t_suggest";

    // theme store
    public static final String PERMISSION_ID_ACCEPT = "pms_id_acpt";
    /**
     * Pairs with PERMISSION_ID_ACCEPT, so each answer is counted on its own. No name from this
     * group down is in FIXED_SUMMARY_COUNTER.
     */
    public static final String PERMISSION_ID_DENY = "pms_id_deny";
    public static final String PERMISSION_OPEN_GALLERY_ACCEPT = "pms_gallery_acpt";
    public static final String PERMISSION_OPEN_GALLERY_DENY = "pms_gallery_deny";
    public static final String PERMISSION_DOWNLOAD_THEME_ACCEPT = "pms_dnl_theme_acpt";
    public static final String PERMISSION_DOWNLOAD_THEME_DENY = "pms_dnl_theme_deny";
    public static final String STARTUP_OPEN_THEMES = "start_op_theme";
    public static final String STARTUP_CHANGE_THEMES = "start_ch_theme";
    /**
     * A different string from CREATE_THEME_PACK, so the two are separate counters.
     */
    public static final String CLICK_CREATE_THEME_PACK = "lbk_cl_cre_pck";
    public static final String CLICK_THEME_STORE_TAB = "lbk_cttt"; //Ché theme store tab
    public static final String CLICK_MY_THEME_TAB = "lbk_cmtt"; //Ché my theme store tab
    public static final String CLICK_COMMUNITY_TAB = "lbk_ccmt";
    public static final String SHARE_THEME_STORE = "lbk_sh_st";
    public static final String PASTE_YOUTUBE = "lbk_pyt";
    public static final String COPY_THEME_DOWNLOAD_URL = "lbk_cp_lnk";
    public static final String SHARE_THEME_DOWNLOAD_URL = "lbk_sh_lnk";
    public static final String TAKE_KEYBOARD_SCREENSHOT = "lbk_tk_scr";
    public static final String SEARCH_YOUTUBE = "lbk_sytn";

    // MP3 Player
    public static final String OPEN_MP3_VIEW = "op_mp3_view";
    public static final String OPEN_MP3_SUGGEST_TOOLBAR = "op_mp3_sg_tb";
    public static final String MP3_SUGGESTION_UPDATE= "mp3_sg_upd";
    public static final String PASTE_MP3 = "mp3_paste_link";

    // YOUTUBE
    public static final String OPEN_YOUTUBE_VIEW = "op_youtube_view";
    public static final String OPEN_YOUTUBE_SUGGEST_TOOLBAR = "op_youtube_sg_tb";
    public static final String YOUTUBE_SUGGESTION_UPDATE= "youtube_sg_upd";
    public static final String OPEN_YOUTUBE_TOOLBAR = "op_youtube_tb";

    // toolbar

    public static final String OPEN_THEME_TOOLBAR = "op_theme_tb";
    public static final String OPEN_SETTINGS_TOOLBAR = "op_settings_tb";
    public static final String OPEN_NOTE_TOOLBAR = "op_note_tb";

    //toolbar note
    public static final String OPEN_TO_NOTE_SETTINGS_MANAGER = "op_note_sts";
    /**
     * One name per entry point; a total of notes created needs all three CREATE_NOTE_* counts.
     */
    public static final String CREATE_NOTE_FROM_SETTINGS = "tb_cr_note_settings";
    public static final String CREATE_NOTE_FROM_TOOLBAR = "tb_cr_note";
    public static final String CREATE_NOTE_FROM_FIRST_ITEM = "tb_cr_note_first";
    public static final String DELETE_NOTE = "dl_note";
    public static final String EDIT_NOTE = "edt_note";
    public static final String SHARE_NOTE = "sh_note";
    public static final String PASTE_NOTE_CONTENT = "tb_paste_note";

    //notification note
    public static final String NOTE_COUNTER = "cnt_note";
}
