// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): only the
// option values that the builder takes. The stand-in does not crop, so they change nothing.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }

    public enum CropShape {
        RECTANGLE
    }
}
