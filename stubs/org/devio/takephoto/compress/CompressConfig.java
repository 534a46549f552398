/* Stand-in for TakePhoto's CompressConfig (org.devio.takephoto), written for this project: largest side in pixels and whether the uncompressed file is kept. */
package org.devio.takephoto.compress;

public class CompressConfig {
    /**
     * There is no byte-size limit here, unlike the library's maxSize; only the pixel bound is
     * applied.
     */
    int maxPixel = 1200;
    boolean reserveRaw = true;

    public int getMaxPixel() {
        return maxPixel;
    }

    public boolean isEnableReserveRaw() {
        return reserveRaw;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder setMaxPixel(int maxPixel) {
            config.maxPixel = maxPixel;
            return this;
        }

        public Builder enableReserveRaw(boolean reserveRaw) {
            config.reserveRaw = reserveRaw;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
