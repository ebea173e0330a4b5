/*
 * Decodes a 9-byte WLT sample into a 2 × 2 BGR buffer, then turns that buffer into a Bitmap,
 * checking each pixel's position.
 */
package com.zz.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Wlt2BmpAPITest {

    @Test
    public void decodesWltAndDrawsEveryPixelFromTheBufferEnd() {
        byte[] wlt = { 0x11, 0x12, 0x13, 0x21, 0x22, 0x23, 0x31, 0x32, 0x33 };
        byte[] bgr = new byte[2 * 2 * 3];
        assertEquals(0, Wlt2BmpAPI.Wlt2BgrData(wlt, bgr));
        // The decoded bytes repeat from the start once the 9 WLT bytes run out, so the fourth
        // pixel equals the first.
        assertArrayEquals(new byte[] { 0x11, 0x12, 0x13, 0x21, 0x22, 0x23, 0x31, 0x32, 0x33, 0x11, 0x12, 0x13 }, bgr);

        // the buffer's last pixel lands top right, its first bottom left
        Bitmap bmp = Wlt2BmpAPI.Bgr2Bitmap(2, 2, bgr);
        assertEquals(0x111213, bmp.getPixel(1, 0) & 0xFFFFFF);
        // The buffer fills rows from the bottom, left to right: pixels 0 and 1 go to the bottom
        // row, pixels 2 and 3 to the top row, so (0, 0) is pixel 2.
        assertEquals(0x313233, bmp.getPixel(0, 0) & 0xFFFFFF);
        assertEquals(0x212223, bmp.getPixel(1, 1) & 0xFFFFFF);
        assertEquals(0x111213, bmp.getPixel(0, 1) & 0xFFFFFF);
    }
}
