/*
 * Gathers faces: a default face, one face per Emotion, a list of other faces, an emotion list and
 * a total page count. append merges another FaceList into this one, and reset empties this one so
 * it can be filled again.
 */
package com.quadeno.laban.gif.persistent;

import com.quadeno.laban.gif.sticker.Face;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaceList {
    Face mDefaultFace;
    public HashMap<Emotion, Face> mEmotioned = new HashMap<Emotion, Face>();
    List<Face> mFaces = new ArrayList<>();
    List<Emotion> mEmo = new ArrayList<>();
    int totalPages;

    public void setDefaultFace(Face face) {
        mDefaultFace = face;
    }

    public Face getDefault() {
        return mDefaultFace ;
    }

    public void setEmotion(Emotion e,Face s) {
        mEmotioned.put(e,s);
    }

    public Face getFaceforEmotion(Emotion e) {
        return mEmotioned.get(e);
    }

    public void setFaces(List<Face> f) {
        mFaces = f;
    }

    public List<Face> getOthers() {
        return mFaces;
    }

    public void setTotalPages(int pages) {
        totalPages = pages;
    }

    public int getPages() {
        return totalPages;
    }

    public void setEmoList(List<Emotion> emo) {
        this.mEmo = emo;
    }

    public List<Emotion> getEmoList() {
        return mEmo;
    }

    /**
     * Fills only what is missing here. The default and each emotion slot are taken from other only
     * while they are still null. For example, if this list has HAPPY and other has HAPPY and SAD,
     * this list keeps its own HAPPY and gains SAD. The other faces are always appended, and the
     * emotion list is copied only while this one is empty.
     */
    public void append(FaceList other) {
        if (mDefaultFace == null && other.getDefault() != null) {
            mDefaultFace = other.getDefault();
        }

        for (Emotion emotion : Emotion.values()) {

            if (mEmotioned.get(emotion) == null) {
                mEmotioned.put(emotion, other.getFaceforEmotion(emotion));
            }


        }

        mFaces.addAll(other.getOthers());

        if(mEmo.isEmpty()) {
            mEmo.addAll(other.getEmoList());
        }
    }

    /**
     * totalPages is left unchanged.
     */
    public void reset() {

        mEmotioned.clear();
        mFaces.clear();
        mEmo.clear();
        mDefaultFace = null;
    }

}
