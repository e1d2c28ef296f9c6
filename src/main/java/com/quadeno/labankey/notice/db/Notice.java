/*
 * Holds one notice in memory: an id, a type, a read status, a show flag, English and Vietnamese
 * titles and contents, timestamps, an action id and an event icon. NoticeDb builds these objects
 * from table rows and turns them back into rows. A few methods here call NoticeDb themselves to
 * delete or hide the stored row. The full constructor records the app's version and creates an
 * icon tied to the notice id. The no-argument constructor leaves every field at its default, so
 * setIcon must run before getEventIcon or setIconUrl is used.
 */
package com.quadeno.labankey.notice.db;

import android.content.Context;

import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.labankey.notice.NoticeUtils;
import com.quadeno.labankey.notice.event.NoticeEventIcon;
import com.quadeno.labankey.notice.event.NoticeEventImage;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;

public class Notice
{
    /**
     * Matches the initial value of mActionId, so a notice whose action id is never set reads as
     * having no action.
     */
    public static final int NO_ACTION = 0;
    private long mId;
    private long mCreatedTime;
    private long mExpireTime;
    private long mUpdatedTime;
    private String mTitleEn;
    private String mTitleVi;
    private String mContentEn;
    private String mContentVi;
    private NoticeEventImage mEventIcon;
    private boolean mIsClicked;
    private int mType;
    private int mStatus;
    private int isShow;
    private int mActionId = 0;
    private String mIconUrl;
    private int mVersionCode;
    private String mVersionName;

    /**
     * NOTE_SHOW and NOTE_HIDE are values of isShow, NOTE_WHATS_NEW and NOTE_NEWS are values of
     * mType, and NOTE_READ and NOTE_UNREAD are values of mStatus. NOTE_HIDE and NOTE_WHATS_NEW can
     * both be 1 because they are never compared against the same field.
     */
    public static final int NOTE_SHOW = 0;
    public static final int NOTE_HIDE = 1;
    public static final int NOTE_WHATS_NEW = 1;
    public static final int NOTE_NEWS = 2;
    public static final int NOTE_READ = 3;
    public static final int NOTE_UNREAD = 4;
    public static final int NOTE_IMPORTANT = 5;

    public Notice() {
    }

    public Notice(Context context, long Id, int Type, int Status, String TitleEn,
                  String TitleVi, String ContentEn, String ContentVi, long createdTime) {
        mId = Id;
        mType = Type;
        mTitleEn = TitleEn;
        mTitleVi = TitleVi;
        mContentEn = ContentEn;
        mContentVi = ContentVi;
        mStatus = Status;
        mCreatedTime = createdTime;
        mIsClicked = false;
        // The icon takes the notice id so that the icon and the row it belongs to share one key.
        mEventIcon = new NoticeEventIcon();
        mEventIcon.setEventId(mId);
        isShow = NOTE_SHOW;
        // Both version values come from the installed package at construction time. NoticeDb's
        // genValues writes no version column, so they are not kept across a save and reload.
        mVersionCode = LoggerUtils.getVersionCode(context, context.getPackageName());
        mVersionName = LoggerUtils.getVersionName(context, context.getPackageName());
    }

    public boolean isRead() {
        return mStatus == NOTE_READ;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setTitleEn(String titleEn) {
        this.mTitleEn = titleEn;
    }

    public String getTitleEn() {
        return mTitleEn;
    }

    public void setTitleVi(String titleVi) {
        this.mTitleVi = titleVi;
    }

    public String getTitleVi() {
        return mTitleVi;
    }

    public String getContentEn() {
        return mContentEn;
    }

    public void setContentEn(String contentEn) {
        this.mContentEn = contentEn;
    }

    public String getContentVi() {
        return mContentVi;
    }

    public void setContentVi(String contentVi) {
        this.mContentVi = contentVi;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long createdTime) {
        this.mCreatedTime = createdTime;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long expireTime) {
        this.mExpireTime = expireTime;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Updates both mIconUrl and the icon's download URL. genValues stores only the icon's URL, so
     * a value placed in mIconUrl alone would never reach the database.
     */
    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
        mEventIcon.setDownloadUrl(iconUrl);
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setUpdatedTime(long updatedTime) {
        this.mUpdatedTime = updatedTime;
    }

    public long getUpdatedTime() {
        return mUpdatedTime;
    }

    /**
     * Deletes the database row first and then the icon file whose path is derived from the id.
     * Only the id is used, so this works on any notice object that carries the right id.
     */
    public void removeFromStorageData(Context context) {
        NoticeDb.getInstance(context).deleteNoticeEvent(getId());
        FileUtils.removeFileIfExist(NoticeUtils.getAbsoluteIconPath(context, getId()));
    }

    public NoticeEventImage getEventIcon() {
        return mEventIcon;
    }

    public void setIcon(NoticeEventIcon noticeEventIcon) {
        mEventIcon = noticeEventIcon;
    }

    public void setClicked(boolean isClicked) {
        mIsClicked = isClicked;
    }

    public boolean isClicked() {
        return mIsClicked;
    }

    /**
     * Returns true when the other notice is null, has a different id, or has a different updated
     * time. Example: two notices with id 7 and updated times 100 and 200 differ, while two with
     * the same id and time are equal here even if their status or text differ.
     */
    public boolean isDifferenceFrom(Notice noticeEvent) {
        return noticeEvent == null || getId() != noticeEvent.getId()
                || getUpdatedTime() != noticeEvent.getUpdatedTime();
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int mIsShow) {
        this.isShow = mIsShow;
    }

    /**
     * Writes NOTE_HIDE to the stored row only; the isShow field of this object keeps its current
     * value.
     */
    public void setHideNotice(Context context){
        NoticeDb.getInstance(context).updateHideNotice(getId());
    }

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int action) {
        this.mActionId = action;
    }

}
