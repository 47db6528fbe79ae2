package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's extra drawing operations, which MicroEmulator lacks; only the
 * members that the app calls. DirectUtils hands out the working implementation.
 */
public interface DirectGraphics {
    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;
    /** 16-bit pixels laid out as 0xARGB. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws an image turned by 90, 180 or 270 degrees counter-clockwise, or mirrored (8192). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    /** Fills the polygon with the colour, blended by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
