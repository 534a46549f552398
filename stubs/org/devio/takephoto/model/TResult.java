/* Stand-in for TakePhoto's TResult (org.devio.takephoto), written for this project: the outcome of one pick. */
package org.devio.takephoto.model;

public class TResult {
    private final TImage image;

    public TResult(TImage image) {
        this.image = image;
    }

    public TImage getImage() {
        return image;
    }
}
