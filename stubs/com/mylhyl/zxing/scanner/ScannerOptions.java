// Stand-in for the zxing scanner view library, which no registry serves: the scanner's
// settings. Only the scan mode is used (by ScannerView.decode); the look settings are kept
// and nothing draws them.
package com.mylhyl.zxing.scanner;

import com.google.zxing.BarcodeFormat;

public class ScannerOptions {

    public enum LaserStyle { RES_GRID }

    int frameStrokeColor;
    int frameCornerColor;
    int frameStrokeWidth;
    LaserStyle laserStyle;
    int laserResId;
    int mediaResId;
    BarcodeFormat scanMode;

    public static class Builder {
        private final ScannerOptions options = new ScannerOptions();

        public Builder setFrameStrokeColor(int color) {
            options.frameStrokeColor = color;
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            options.frameCornerColor = color;
            return this;
        }

        public Builder setLaserStyle(LaserStyle style, int resId) {
            options.laserStyle = style;
            options.laserResId = resId;
            return this;
        }

        public Builder setFrameStrokeWidth(int width) {
            options.frameStrokeWidth = width;
            return this;
        }

        public Builder setMediaResId(int resId) {
            options.mediaResId = resId;
            return this;
        }

        public Builder setScanMode(BarcodeFormat format) {
            options.scanMode = format;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
