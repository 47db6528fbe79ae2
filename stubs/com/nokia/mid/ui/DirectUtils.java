package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator lacks: direct graphics over
 * MicroEmulator's Graphics, and mutable images that keep their transparency.
 */
public final class DirectUtils {
    static {
        // MicroEmulator's MIDlet class loader loads its own copy of every class that a MIDlet names,
        // the host's too; the host's image and graphics classes must stay the host's own.
        ClassLoader loader = DirectUtils.class.getClassLoader();
        String[] hostClasses = {"org.microemu.device.MutableImage", "org.microemu.device.DisplayGraphics",
            "org.microemu.device.j2se.J2SEMutableImage", "org.microemu.device.j2se.J2SEDisplayGraphics"};
        try {
            Method leaveToHost = loader.getClass().getMethod("disableClassPreporcessing", String.class);
            for (int i = 0; i < hostClasses.length; i++) {
                leaveToHost.invoke(loader, hostClasses[i]);
            }
        } catch (Exception e) {
            // not loaded by MicroEmulator's MIDlet class loader: these are the host's classes already
        }
    }

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Direct(graphics);
    }

    /** A mutable image of that size, filled with the ARGB colour, transparency kept. */
    public static Image createImage(int width, int height, int argb) {
        return ArgbImage.create(width, height, argb);
    }

    /** MicroEmulator's mutable images are opaque; this one is backed by an ARGB BufferedImage. */
    private static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage argbImage;

        /** Kept apart so that DirectUtils can be checked and set up before this class is loaded. */
        static Image create(int width, int height, int argb) {
            return new ArgbImage(width, height, argb);
        }

        ArgbImage(int width, int height, int argb) {
            super(1, 1);
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = argbImage.createGraphics();
            g.setComposite(java.awt.AlphaComposite.Src);
            g.setColor(new Color(argb, true));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }

        public java.awt.Image getImage() {
            return argbImage;
        }

        public Graphics getGraphics() {
            Graphics2D g = argbImage.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public int getWidth() {
            return argbImage.getWidth();
        }

        public int getHeight() {
            return argbImage.getHeight();
        }

        public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
            argbImage.getRGB(x, y, width, height, rgb, offset, scanlength);
        }
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics graphics;

        Direct(Graphics graphics) {
            this.graphics = graphics;
        }

        public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case 90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                // A rotation combined with the horizontal flip, or any other value, draws unturned
                // here, whereas Nokia's DirectGraphics applies combined manipulations.
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
            }
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            // The manipulation argument is ignored, and every format is read as 4-bit channels,
            // unlike Nokia's, which applies the manipulation and each format's own layout.
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                    int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 15 : 15;
                    argb[row * width + col] = (alpha * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                            | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                }
            }
            // MicroEmulator's drawRGB writes past the clip and without blending, so draw an image
            graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                int format) {
            // every Graphics in MicroEmulator draws on an image: the screen buffer or a mutable image
            MutableImage image = ((DisplayGraphics) graphics).getImage();
            int[] argb = new int[width * height];
            image.getRGB(argb, 0, width, x, y, width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    // Formats other than 4444 ARGB get 4-bit RGB with zero alpha here, not their
                    // own layout.
                    int alpha = format == TYPE_USHORT_4444_ARGB ? (p >>> 28) << 12 : 0;
                    pixels[offset + row * scanlength + col] = (short) (alpha | ((p >> 20) & 15) << 8
                            | ((p >> 12) & 15) << 4 | ((p >> 4) & 15));
                }
            }
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int[] xs = new int[nPoints];
            int[] ys = new int[nPoints];
            for (int i = 0; i < nPoints; i++) {
                xs[i] = xPoints[xOffset + i];
                ys[i] = yPoints[yOffset + i];
            }
            Graphics2D g = ((J2SEDisplayGraphics) graphics).getGraphics();
            Color saved = g.getColor();
            g.setColor(new Color(argbColor, true));
            g.fillPolygon(xs, ys, nPoints);
            g.setColor(saved);
        }
    }
}
