/*
 * A static catalog that builds mask layers from drawable resources. Faces and the camera mask are
 * plain layers without thumbnails, so they fall back to the full image. Each hair list puts plain
 * layers with thumbnails first, then neck hairs as overlay layers that are drawn in colour. The
 * eye line is an overlay layer. Every call creates new layer objects, so bitmaps cached inside
 * layers are never shared between returned lists.
 */
package com.quadeno.laban.gif.mask;

import android.content.Context;

import com.quadeno.laban.gif.R;

import java.util.ArrayList;
import java.util.List;

public class MaskFactory {
    // CAMERA MASK
    public static MaskLayer getCameraMask() {
        // A new instance each call, using the same resource as the first face.
        return new MaskLayer.ResourcesMaskLayer(R.drawable.face_1);
    }
    // END CAMERA MASK


    // FACE
    public static List<MaskLayer> getFaces(Context context) {
        List<MaskLayer> masks = new ArrayList<>();

        int[] faces = new int[]{
                R.drawable.face_1
                , R.drawable.face_2
                , R.drawable.face_3
                , R.drawable.face_4
                , R.drawable.face_5
                , R.drawable.face_6
        };

        // No thumb is set, so getThumbnail returns the full face drawable.
        for (int face : faces) {
            masks.add(new MaskLayer.ResourcesMaskLayer(face));
        }

        return masks;
    }
    // END FACE


    // HAIRS
    public static List<MaskLayer> getMaleHairs(Context context) {
        List<MaskLayer> masks = new ArrayList<>();

        int[] maleHairs = {
                R.drawable.hair_11
                , R.drawable.hair_12
                , R.drawable.hair_13
                , R.drawable.hair_14
                , R.drawable.hair_15
                , R.drawable.hair_16
                , R.drawable.hair_17
                , R.drawable.hair_18
                , R.drawable.hair_19
        };

        // Paired with maleHairs by index, so both arrays must keep the same length and order; a
        // shorter thumb array would throw ArrayIndexOutOfBoundsException.
        int[] maleThumbs = {
                R.drawable.hair_small_11
                , R.drawable.hair_small_12
                , R.drawable.hair_small_13
                , R.drawable.hair_small_14
                , R.drawable.hair_small_15
                , R.drawable.hair_small_16
                , R.drawable.hair_small_17
                , R.drawable.hair_small_18
                , R.drawable.hair_small_19
        };

        for (int i = 0; i < maleHairs.length; ++i) {
            masks.add(new MaskLayer.ResourcesMaskLayer(maleHairs[i]).thumb(maleThumbs[i]));
        }

        // Neck hairs become overlay layers: their colour bitmap is kept instead of being turned
        // into an alpha mask.
        int[] neckHairs = {
                R.drawable.hair_27
                , R.drawable.hair_28
                , R.drawable.hair_29
                , R.drawable.hair_30
                , R.drawable.hair_31
        };

        int[] neckThumbs = {
                R.drawable.hair_small_27
                , R.drawable.hair_small_28
                , R.drawable.hair_small_29
                , R.drawable.hair_small_30
                , R.drawable.hair_small_31
        };

        for (int i = 0; i < neckHairs.length; ++i) {
            masks.add(new OverlayMaskLayer.ResourcesOverlayMaskLayer(neckHairs[i]).thumb(neckThumbs[i]));
        }

        // Order is the 9 plain hairs (indices 0 to 8), then the 5 neck hairs (indices 9 to 13).
        return masks;
    }

    public static List<MaskLayer> getFemaleHairs(Context context) {
        List<MaskLayer> masks = new ArrayList<>();

        // Index 0 pairs R.drawable.none with R.drawable.no_hair, so hair_01 sits at index 1 and
        // every numbered hair is shifted by one.
        int[] femalehairs = {
                R.drawable.none
                , R.drawable.hair_01
                , R.drawable.hair_02
                , R.drawable.hair_03
                , R.drawable.hair_04
                , R.drawable.hair_05
                , R.drawable.hair_06
                , R.drawable.hair_07
                , R.drawable.hair_08
                , R.drawable.hair_09
                , R.drawable.hair_10
        };
        int[] femalethumbs = {
                R.drawable.no_hair
                , R.drawable.hair_small_01
                , R.drawable.hair_small_02
                , R.drawable.hair_small_03
                , R.drawable.hair_small_04
                , R.drawable.hair_small_05
                , R.drawable.hair_small_06
                , R.drawable.hair_small_07
                , R.drawable.hair_small_08
                , R.drawable.hair_small_09
                , R.drawable.hair_small_10
        };
        // The list gets 11 plain entries (indices 0 to 10), followed by 7 overlay entries (indices
        // 11 to 17).
        for (int i = 0; i < femalehairs.length; ++i) {
            masks.add(new MaskLayer.ResourcesMaskLayer(femalehairs[i]).thumb(femalethumbs[i]));
        }

        int[] neckHairs = {
                R.drawable.hair_20
                , R.drawable.hair_21
                , R.drawable.hair_22
                , R.drawable.hair_23
                , R.drawable.hair_24
                , R.drawable.hair_25
                , R.drawable.hair_26
        };

        int[] neckThumbs = {
                R.drawable.hair_small_20
                , R.drawable.hair_small_21
                , R.drawable.hair_small_22
                , R.drawable.hair_small_23
                , R.drawable.hair_small_24
                , R.drawable.hair_small_25
                , R.drawable.hair_small_26
        };

        for (int i = 0; i < neckHairs.length; ++i) {
            masks.add(new OverlayMaskLayer.ResourcesOverlayMaskLayer(neckHairs[i]).thumb(neckThumbs[i]));
        }

        return masks;
    }
    // END HAIRS


    // EYELINE
    public static OverlayMaskLayer getEyeLine() {
        // Returned as an OverlayMaskLayer to match FaceMask.setLine's parameter type; no thumbnail
        // is set.
        return new OverlayMaskLayer.ResourcesOverlayMaskLayer(R.drawable.line_face);
    }
    // END EYELINE

}
