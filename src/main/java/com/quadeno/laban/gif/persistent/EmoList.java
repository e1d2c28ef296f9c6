/*
 * Holds a default Face, a map from each Emotion to the Face chosen for it, and an ordered Emotion
 * list. Setters replace the values, and getters return the stored objects themselves. An emotion
 * that was never set maps to null.
 */
package com.quadeno.laban.gif.persistent;

import com.quadeno.laban.gif.sticker.Face;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmoList {
    Face mDefaultFace;
    public HashMap<Emotion, Face> mEmotioned = new HashMap<Emotion, Face>();
    List<Emotion> mEmo = new ArrayList<>();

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

    public void setEmoList(List<Emotion> emo) {
        this.mEmo = emo;
    }

    public List<Emotion> getEmoList() {
        return mEmo;
    }
}
