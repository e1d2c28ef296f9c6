/*
 * Picks preview and picture sizes from a camera's supported size lists by wrapping each
 * Camera.Size in a PictureSize and scoring or filtering those. The preview choice sorts by a
 * distance in which deviation from a 1.33 aspect ratio outweighs size, then width decides. The
 * picture choice keeps only exact 4:3 sizes and compares them with the 1440x1080 limits.
 */
package com.quadeno.laban.gif;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraSizeBuilder {
    /**
     * Only the picture selection reads these limits, as the boundary between the two passes.
     */
    private static final int MAX_PREVIEW_WIDTH = 1440;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * Returns null when no supported size has an exact 4:3 ratio.
     */
    static PictureSize getProperPictureSizeForPicture(List<Camera.Size> sizeList) {
        List<PictureSize> arr = populatePictureSizeFromSize(sizeList);
        return getProperPictureSizeForPictureEx(arr);
    }

    // Prefers the smallest exact 4:3 size above the limits, otherwise the largest 4:3 size within them.
    private static PictureSize getProperPictureSizeForPictureEx(List<PictureSize> arr) {
        PictureSize desiredSize = null;
        for (PictureSize size : arr) {
            // For 4032x3024, 1600x1200 and 1440x1080, the first two exceed the limits and
            // 1600x1200 has the smaller area, so it wins; 1440x1080 equals the limits and counts
            // only in the second pass.
            if ((size.width > MAX_PREVIEW_WIDTH || size.height > MAX_PREVIEW_HEIGHT)
                    && size.height * 4 == size.width * 3) {
                if (desiredSize == null || desiredSize.getArea() > size.getArea()) {
                    desiredSize = size;
                }
            }
        }

        if (desiredSize == null) {
            for (PictureSize size : arr) {
                if (size.width <= MAX_PREVIEW_WIDTH && size.height <= MAX_PREVIEW_HEIGHT
                        && size.height * 4 == size.width * 3) {
                    if (desiredSize == null || desiredSize.getArea() < size.getArea()) {
                        desiredSize = size;
                    }
                }
            }
        }

        return desiredSize;
    }

    static PictureSize getProperPictureSizeForPreview(List<Camera.Size> sizeList) {
        List<PictureSize> arr = populatePictureSizeFromSize(sizeList);
        Collections.sort(arr, new Comparator<PictureSize>() {
            @Override
            public int compare(PictureSize o1, PictureSize o2) {
                // Scores stay within int range for real sizes, so subtraction orders them
                // ascending, best first.
                return o1.getDistanceForPreview() - o2.getDistanceForPreview();
            }
        });

        // An empty supported list yields null.
        return arr.isEmpty() ? null : arr.get(0);
    }

    /**
     * a size set of Camera
     */
    public static class Size {
        private Size(Parcel in) {
            width = in.readInt();
            height = in.readInt();
        }

        public int width;
        public int height;

        @Override
        public boolean equals(Object obj) {
            boolean dif = obj == null;

            if (!dif) {
                dif = !(obj instanceof Size);
            }
            if (!dif) {
                Size otherSize = (Size) obj;
                dif = width != otherSize.width || height != otherSize.height;
            }

            return !dif;
        }

        int min() {
            return Math.min(width, height);
        }

        public void set(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
            @Override
            public Size createFromParcel(Parcel in) {
                return new Size(in);
            }

            @Override
            public Size[] newArray(int size) {
                return new Size[size];
            }
        };
    }

    private static ArrayList<PictureSize> populatePictureSizeFromSize(List<Camera.Size> sizeList) {
        ArrayList<PictureSize> arr = new ArrayList<>();
        for (Camera.Size size : sizeList) {
            arr.add(new PictureSize(size));
        }
        return arr;
    }

    static class PictureSize {
        /**
         * Shared by every instance; getDistanceForPicture reads its shorter side as the target
         * size.
         */
        static Size screenSize;
        public int width, height;

        PictureSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        PictureSize(Camera.Size size) {
            this(size.width, size.height);
        }

        public PictureSize(PictureSize other) {
            this(other.width, other.height);
        }

        public int getArea() {
            return this.width * this.height;
        }

        float getAspectRatio() {
            return (float) width / (float) height;
        }

        public int getDistanceForPicture() {
            float desiredRatio = 1.33f;                                     //ratio 4/3f
            // The target height is the screen's shorter side, but never below 480.
            int desiredSize = Math.max(480, screenSize.min());              //nearest to 480

            // The 10^7 factor makes any ratio difference outweigh the size term: a 16:9 size adds
            // about 4.47 million.
            float weightRatioFactor = Math.abs(getAspectRatio() - desiredRatio) * 10000000f;
            int weightSizeFactor = Math.abs(desiredSize - height);
            return (int) (weightSizeFactor + weightRatioFactor);
        }

        int getDistanceForPreview() {
            float desiredRatio = 1.33f;                                 //ratio 4/3f
            float weightRatioFactor = Math.abs(getAspectRatio() - desiredRatio) * 10000000f;
            // Wider sizes score lower, and every exact 4:3 size gets the same ratio term of about
            // 33333 (1.3333 against 1.33), so 1440x1080 scores 98560 + 33333 = 131893 and width
            // alone ranks such sizes.
            int weightSizeFactor = 100000 - width;
            return (int) (weightSizeFactor + weightRatioFactor);
        }
    }
}
