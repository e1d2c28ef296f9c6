package com.quadeno.inputmethod.labankey.themestore.model;

/**
 * A theme store category: its id, display name and cover image URL.
 */
public class Category {
    private String mId;
    private String mName;
    private String mImageLink;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImageLink() {
        return mImageLink;
    }

    public void setImageLink(String imageLink) {
        mImageLink = imageLink;
    }
}
