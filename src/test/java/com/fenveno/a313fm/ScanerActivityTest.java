/*
 * Checks the text ScanerActivity returns after decoding a QR code rendered in the test. For a URL
 * with a query only the query comes back, while plain text and a URL without a query come back
 * unchanged.
 */
package com.fenveno.a313fm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mylhyl.zxing.scanner.ScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanerActivityTest {

    /**
     * Renders the zxing module matrix pixel by pixel into a 200 by 200 bitmap, black for set
     * modules and white otherwise.
     */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bitmap;
    }

    /**
     * Builds a fresh scanner on each call. A successful decode must finish it with RESULT_OK, and
     * the returned text is its "result" extra.
     */
    private static String scan(String text) throws Exception {
        ScanerActivity scanner = Robolectric.buildActivity(ScanerActivity.class).setup().get();
        ScannerView view = scanner.findViewById(R.id.scanner_view);
        assertTrue(view.decode(qr(text)));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent().getStringExtra("result");
    }

    @Test
    public void returnsTheQueryOfAUrlAndPlainTextAsItIs() throws Exception {
        assertEquals("loc=A-01", scan("http://host/p?loc=A-01"));
        assertEquals("A-01", scan("A-01"));
        assertEquals("http://host/p", scan("http://host/p"));
    }
}
