/* Stand-in for TakePhoto's TImage (org.devio.takephoto), written for this project: the file a pick produced. */
package org.devio.takephoto.model;

public class TImage {
    private final String compressPath;

    public TImage(String compressPath) {
        this.compressPath = compressPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
