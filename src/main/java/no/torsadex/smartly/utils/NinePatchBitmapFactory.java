package no.torsadex.smartly.utils;

import android.graphics.Bitmap;
import android.graphics.NinePatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a NinePatch for a plain bitmap, which has no 9-patch chunk of its own.
 */
public class NinePatchBitmapFactory {
    /**
     * Colour entry meaning the region has no single colour and must be drawn from the bitmap.
     */
    private static final int NO_COLOR = 0x00000001;

    /**
     * The chunk header (Res_png_9patch): four bytes of flag and counts, the x-div and y-div
     * offsets, four paddings and the colours offset.
     */
    private static final int HEADER_SIZE = 32;

    /**
     * The bitmap stretches between left and right horizontally and between top and bottom
     * vertically; the rest keeps its size. E.g. a 90 px wide bitmap with left 30 and right 60
     * stretches only its middle third.
     */
    public static NinePatch createNinePatch(Bitmap bitmap, int top, int left, int bottom, int right, String srcName) {
        int numXDivs = 2;
        int numYDivs = 2;
        // One region per cell of the grid the divs make: 3 x 3
        int numColors = (numXDivs + 1) * (numYDivs + 1);
        int xDivsOffset = HEADER_SIZE;
        int yDivsOffset = xDivsOffset + numXDivs * 4;
        int colorsOffset = yDivsOffset + numYDivs * 4;

        // The chunk is read in the device's native byte order
        ByteBuffer buffer = ByteBuffer.allocate(colorsOffset + numColors * 4).order(ByteOrder.nativeOrder());
        // wasDeserialized: anything but -1 marks a valid chunk
        buffer.put((byte) 1);
        buffer.put((byte) numXDivs);
        buffer.put((byte) numYDivs);
        buffer.put((byte) numColors);
        buffer.putInt(xDivsOffset);
        buffer.putInt(yDivsOffset);
        // Padding left, right, top, bottom
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(colorsOffset);
        buffer.putInt(left);
        buffer.putInt(right);
        buffer.putInt(top);
        buffer.putInt(bottom);
        for (int i = 0; i < numColors; i++) {
            buffer.putInt(NO_COLOR);
        }

        return new NinePatch(bitmap, buffer.array(), srcName);
    }
}
