/*
 * A Category that adds an integer group type, meant to hold one of the four TYPE_GROUP constants
 * below.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

public class Group extends Category {
    public static final int TYPE_GROUP_BANNER = 1;
    public static final int TYPE_GROUP_THEME = 2;
    public static final int TYPE_GROUP_SHARE_THEME = 3;
    public static final int TYPE_GROUP_MAKE_THEME = 4;

    /**
     * Defaults to 0, which matches none of the TYPE_GROUP constants until setGroupType is called.
     */
    private int mGroupType;

    public int getGroupType() {
        return mGroupType;
    }

    public void setGroupType(int groupType) {
        this.mGroupType = groupType;
    }
}
