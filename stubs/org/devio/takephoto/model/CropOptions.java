/* Stand-in for TakePhoto's CropOptions (org.devio.takephoto), written for this project: the width:height ratio the picked image is cropped to. */
package org.devio.takephoto.model;

public class CropOptions {
    int aspectX = 1;
    int aspectY = 1;
    /**
     * Never read in this stub; the library uses it to pick its own crop screen over the system
     * one.
     */
    boolean withOwnCrop;

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public static class Builder {
        private final CropOptions options = new CropOptions();

        public Builder setAspectX(int aspectX) {
            options.aspectX = aspectX;
            return this;
        }

        public Builder setAspectY(int aspectY) {
            options.aspectY = aspectY;
            return this;
        }

        public Builder setWithOwnCrop(boolean withOwnCrop) {
            options.withOwnCrop = withOwnCrop;
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
