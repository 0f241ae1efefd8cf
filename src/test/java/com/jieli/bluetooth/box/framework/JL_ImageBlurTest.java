/*
 * Tests JL_ImageBlur on a 9 x 9 black image with one white pixel in the middle, and on an image of
 * a single colour. blurBitmap is checked by comparing it with blurIntArray run on the same pixels.
 */
package com.jieli.bluetooth.box.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JL_ImageBlurTest {
    private static final int SIZE = 9;

    private static int[] brightDot() {
        int[] pixels = new int[SIZE * SIZE];
        Arrays.fill(pixels, Color.BLACK);
        // Row 4, column 4, which is index 40, the centre of the 9 x 9 grid.
        pixels[4 * SIZE + 4] = Color.WHITE;
        return pixels;
    }

    @Test
    public void blurIntArraySpreadsADotAndKeepsAFlatImage() {
        int[] pixels = brightDot();
        JL_ImageBlur.blurIntArray(pixels, SIZE, SIZE, 2);
        int centre = Color.red(pixels[4 * SIZE + 4]);
        int next = Color.red(pixels[4 * SIZE + 5]);
        // The blur spreads the dot: the centre dims, and its neighbour brightens, but less than
        // the centre.
        assertTrue(centre < 255 && next > 0 && next < centre);
        assertEquals(next, Color.red(pixels[4 * SIZE + 3]));
        // The green of the pixel above equals the red of the pixel on the left. The blur treats
        // both axes alike and keeps the white dot's channels equal.
        assertEquals(next, Color.green(pixels[3 * SIZE + 4]));
        // Column 7 lies 3 pixels from the centre, beyond radius 2, so it stays pure black.
        assertEquals(Color.BLACK, pixels[4 * SIZE + 7]); // beyond the radius
        for (int pixel : pixels) {
            assertEquals(255, Color.alpha(pixel));
        }

        int[] flat = new int[SIZE * SIZE];
        Arrays.fill(flat, 0x80336699);
        // Averaging equal values changes nothing, so a flat image, even one with alpha 0x80, comes
        // back bit for bit.
        JL_ImageBlur.blurIntArray(flat, SIZE, SIZE, 3);
        for (int pixel : flat) {
            assertEquals(0x80336699, pixel);
        }
    }

    @Test
    public void blurBitmapBlursItsPixels() {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(brightDot(), 0, SIZE, 0, 0, SIZE, SIZE);
        JL_ImageBlur.blurBitmap(bitmap, 2);
        int[] expected = brightDot();
        JL_ImageBlur.blurIntArray(expected, SIZE, SIZE, 2);
        int[] actual = new int[SIZE * SIZE];
        bitmap.getPixels(actual, 0, SIZE, 0, 0, SIZE, SIZE);
        assertArrayEquals(expected, actual);
        assertTrue(Color.red(actual[4 * SIZE + 5]) > 0);
    }
}
