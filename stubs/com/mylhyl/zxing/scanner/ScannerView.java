// Stand-in for the zxing scanner view library, which no registry serves. A camera is a device,
// so this view opens none: onResume, onPause and toggleLight do nothing. decode(Bitmap) (not in
// the library) reads a frame it is handed with zxing core and reports a code to the listener.
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class ScannerView extends FrameLayout {

    private OnScannerCompletionListener listener;
    private ScannerOptions options;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void setScannerOptions(ScannerOptions options) {
        this.options = options;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void toggleLight(boolean on) {
    }

    /**
     * Decodes one frame with the options' scan mode (any format when none is set). On success it
     * reports the code to the listener on the calling thread and returns true.
     */
    public boolean decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (options != null && options.scanMode != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(options.scanMode));
        }
        Result result;
        try {
            result = new MultiFormatReader().decode(image, hints);
        } catch (ReaderException e) {
            return false;
        }
        if (listener != null) {
            listener.onScannerCompletion(result, ResultParser.parseResult(result), frame);
        }
        return true;
    }
}
