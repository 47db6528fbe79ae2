/*
 * Runs one scrollable menu screen: up to 30 Sprite items inside a framed area, with a pre-rendered
 * title, soft-key labels, scroll arrows and, on some screens, an animated display with point
 * effects. update does one-time setup after the item list changes: it makes sure an item is
 * active, marks in Game.needImage the images the screen id needs, loads the missing ones and
 * forces a full repaint. paint then redraws only the layers whose bits are set in dirtyFlags, in
 * the order background, display, frame, items, soft keys, and normally clears all bits at the end.
 * handleKey moves the selection between items through select(false) and select(true), or scrolls
 * bounds by 11 pixels, sets bits for the next paint and returns an outcome code. State shared with
 * Game (screenMode, texts, images, needImage, keyState, pendingSound) is read and written across
 * all of these methods.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields are public and are read or written directly from outside; the time fields hold
 * System.currentTimeMillis values that are compared against fixed millisecond gaps.
 */
public final class CardStack {
    /**
     * Rectangle on screen where items are drawn; paint clips to it, and handleKey compares item
     * positions against its height.
     */
    public Rect area;
    /**
     * Content extent relative to area: it starts as the area's size at the origin and grows in
     * addItem. bounds.top is zero or negative, and its negation is how far the content has
     * scrolled up, so an item's on-screen y is layout.top + bounds.top.
     */
    public Rect bounds;
    /**
     * Text last rendered into titleImage; setLabel compares new text against it so the same text
     * is not rendered twice.
     */
    public String label;
    // Redraw bits: 1 background, 4 items, 8 frame, 0x20 buttons, 0x40 display
    public char dirtyFlags;
    /**
     * Screen type as tested here ('d', 'e' or 'h'): it picks the label set in drawButtons and
     * decides which of the key bits 0x20 and 0x10 handleKey turns into results 1 and 2.
     */
    public char kind;
    /**
     * Cleared by addItem and clearItems; update does its setup only while this is false and sets
     * it true at the end.
     */
    public boolean layoutValid;
    /**
     * Fixed array of 30 slots; only the first itemCount entries are used.
     */
    public Sprite[] items;
    public int itemCount;

    /**
     * Set by drawFrame from the scroll position and read by drawButtons to show scroll arrows, so
     * drawFrame must run before drawButtons within a paint.
     */
    public boolean moreAbove;
    public boolean moreBelow;
    /**
     * Selects screen-specific backgrounds, labels, image needs and behaviour in every method; -10,
     * -2 and -1 get their own handling.
     */
    public int screenId;
    public int subState;
    /**
     * When 0, drawDisplay fills items[0] with sign or score text and draws the matching icon; the
     * constructor starts it at -1.
     */
    public byte phase;
    /**
     * Background for screens with id 150 or more, drawn as a 128-pixel-wide buffer in the 444
     * pixel format; clearItems drops it.
     */
    public short[] pixels;
    public Image titleImage;
    /**
     * Blink timing for drawDisplay: a blink ends once more than 50 ms have passed since it began,
     * and the next one starts after blinkInterval ms.
     */
    public long lastBlinkTime;
    public boolean blinking;
    public int blinkInterval;
    /**
     * For 3000 ms after flashStart, drawDisplay may set pulse, which draws random overlay images
     * for a single frame.
     */
    public boolean flashing;
    public long flashStart;
    public long lastPulseTime;
    public boolean pulse;
    /**
     * Added to 29 to choose the two side images in drawDisplay; the starting value 2 selects image
     * 31, which paint also draws in the static scenes.
     */
    public int leftFrame;
    public int rightFrame;
    /**
     * Time shakeOffset was last rolled on screen -10; paint also uses it to decide when to redraw
     * the items there.
     */
    public long lastShakeTime;
    /**
     * Effect strength for drawPoints: it widens or narrows the focus bands in subStep 4, colours
     * the dots in subStep 0, sizes the dots in subStep 1 and sets the alpha of the focus fill in
     * subStep 3.
     */
    public int intensity;
    /**
     * Has a different meaning in each subStep of drawPoints: extra band width in 4, number of
     * links drawn in 0, and the trigger for a white flash in 1 (reset there) and in 3 (when equal
     * to 1).
     */
    public int glow;

    public int pointCount;
    /**
     * Rows of per-point ints: [0] is x and [1] is y, as screen pixels in subSteps 0 and 4 and as
     * tenths of a pixel in subSteps 1 to 3; subSteps 2 and 3 also read [3]. Only the first
     * pointCount rows are drawn.
     */
    public int[][] points;

    /**
     * Region highlighted in subSteps 3 and 4 of drawPoints; while it is null those subSteps draw
     * nothing.
     */
    public Rect focusRect;
    /**
     * Draws images[16] at (78,64) in drawPoints; subStep 4 also checks that the image is loaded,
     * but the other subSteps do not.
     */
    public boolean showHint;
    /**
     * Time of the last scroll step in handleKey, so that a held key repeats at most once every 100
     * ms.
     */
    public long lastAutoMove;
    /**
     * Bit 2 flips whenever bounds.top changes and bit 1 whenever bounds.top minus the bar height
     * changes; drawFrame uses them to alternate between two corner images at the top and at the
     * bottom.
     */
    private byte cornerFlags;
    /**
     * Both start at 9999, so the first frame draw counts as a change and flips both corner bits.
     */
    private int lastBound;
    private int lastOffset;
    /**
     * Slide request read by paint on screen -10: -1 starts a slide of the active item and becomes
     * -2, and -5 snaps the item to its layout.left. handleKey stores here the index of a kind-6
     * item it leaves.
     */
    public int pendingIndex;
    /**
     * While true, handleKey queues no further slide; on screen -10, paint clears it 250 ms after
     * the active item's scrollStart.
     */
    private boolean movePending;
    /**
     * Rolled as randomInt(32)+32 at most once every 200 ms; its bit pairs 4–5, 2–3 and 0–1 set the
     * lift and flip of three sprites on screen -10.
     */
    public int shakeOffset;


    /**
     * Keeps rect as area and makes bounds a copy moved to the origin, so content starts unscrolled
     * and exactly fills the area until addItem extends it. All dirty bits start set, so the first
     * paint draws every layer, and setLabel renders the title straight away.
     */
    public CardStack(Rect rect, int screenId, String title, char kind) {
        this.label = null;
        this.dirtyFlags = 0xFF;
        this.kind = 'd';
        this.layoutValid = false;
        this.items = null;
        this.itemCount = 0;
        this.moreAbove = false;
        this.moreBelow = false;
        this.subState = 0;
        this.phase = -1;
        this.pixels = null;
        this.titleImage = null;
        this.lastBlinkTime = 0L;
        this.blinking = false;
        this.blinkInterval = 1000;
        this.flashing = false;
        this.flashStart = 0L;
        this.lastPulseTime = 0L;
        this.pulse = false;
        this.leftFrame = 2;
        this.rightFrame = 2;
        this.lastShakeTime = 0L;
        this.pointCount = 0;
        this.points = null;
        this.focusRect = null;
        this.showHint = false;
        this.lastAutoMove = 0L;
        this.cornerFlags = 0;
        this.lastBound = 9999;
        this.lastOffset = 9999;
        this.pendingIndex = -1;
        this.movePending = true;
        this.shakeOffset = 0;

        Game.randomInt(40);
        Game.randomInt(70);

        this.area = rect;
        this.bounds = new Rect(this.area);
        this.bounds.setPosition(0, 0);
        this.setLabel(title);
        this.items = new Sprite[30];
        this.itemCount = 0;
        this.kind = kind;
        this.subState = 0;
        this.screenId = screenId;
    }


    /**
     * Renders the text once into a transparent image 11 pixels high and as wide as
     * Game.measureText reports, so drawFrame can blit it on every frame without drawing text.
     * Null, empty or unchanged text returns early and leaves the image as it is. The OR with 0x1E
     * sets the items and frame bits, among others, so the next paint redraws the title and the
     * items under it.
     */
    public final void setLabel(String label) {
        if (label == null || label.length() == 0) {
            return;
        }

        if (this.label != null && this.label.compareTo(label) == 0) {
            return;
        }

        this.label = label;
        // DirectUtils.createImage takes width, height and an ARGB fill; a fill of 0 makes every
        // pixel fully transparent, so only the glyphs show over the frame.
        this.titleImage = DirectUtils.createImage(
            Game.measureText(this.label, 1),
            11,
            0
        );

        Game.drawText(
            this.label,
            0,
            0,
            this.titleImage.getGraphics(),
            1
        );

        this.dirtyFlags |= 0x1E;
    }

    /**
     * Draws the 11-row soft-key strip below the 117-row content area: a background fill, left and
     * right labels taken from Game.texts by kind and screenId, and arrows for scrolling or a
     * left/right choice. The fill happens only in non-negative modes, while labels and arrows
     * appear only in modes 0, -3 and 11, so in mode -3 the labels are drawn over whatever is
     * already there.
     */
    public final void drawButtons(Graphics graphics) {
        String leftText;
        String rightText;

        // The clip keeps all drawing inside rows 117 to 127.
        graphics.setClip(0, 117, 128, 11);
        graphics.setColor(0x102040);
        if (Game.screenMode >= 0) {
            graphics.fillRect(0, 117, 128, 11);
        }

        if (Game.screenMode == 0 || Game.screenMode == -3 || Game.screenMode == 11) {
            leftText = "";
            rightText = "";

            // Kind 'e' only ever sets the left label and 'h' only the right one; any other kind
            // leaves both empty, while the arrows below are still drawn.
            switch (this.kind) {
                case 'd':
                    // Any screen id without its own case gets the 51/45 pair; screens 70 and 71
                    // choose one label from Game.isPartnerMode.
                    switch (this.screenId) {
                        default:
                            leftText = Game.texts[51][0];
                            rightText = Game.texts[45][0];
                            break;

                        case 20:
                        case 157:
                            leftText = Game.texts[40][0];
                            rightText = Game.texts[41][0];
                            break;

                        case 21:
                            leftText = Game.texts[38][0];
                            rightText = Game.texts[39][0];
                            break;

                        case 151:
                        case 152:
                        case 153:
                        case 154:
                        case 158:
                            leftText = Game.texts[42][0];
                            rightText = Game.texts[43][0];
                            break;

                        case 172:
                            leftText = Game.texts[46][0];
                            rightText = Game.texts[47][0];
                            break;
                        
                        case 75:
                            leftText = Game.texts[51][0];
                            rightText = Game.texts[49][0];
                            break;

                        case 70:
                            leftText = Game.texts[48][0];
                            rightText = (Game.isPartnerMode ? Game.texts[45][0] : Game.texts[49][0]);
                            break;

                        case 71:
                            leftText = (Game.isPartnerMode ? Game.texts[49][0] : Game.texts[50][0]);
                            rightText = Game.texts[45][0];
                            break;

                        case 73:
                            leftText = Game.texts[49][0];
                            rightText = Game.texts[45][0];
                            break;

                        case 53:
                            // Screen 53 requires items[0]; the left label depends on whether the
                            // time typed there is valid (timeValid 1).
                            leftText = (this.items[0].timeValid == 1 ? Game.texts[52][0] : Game.texts[46][0]);
                            rightText = Game.texts[45][0];
                            break;

                        case 76:
                            leftText = Game.texts[48][0];
                            rightText = Game.texts[45][0];
                            break;

                        case 77:
                            leftText = Game.texts[44][0];
                            rightText = Game.texts[45][0];
                            break;

                        case 156:
                            leftText = Game.texts[52][0];
                            rightText = Game.texts[45][0];
                            break;
                    }
                    break;

                case 'e':
                    switch (this.screenId) {
                        default:
                            leftText = Game.texts[51][0];
                            break;

                        case 11:
                        case 12:
                            leftText = Game.texts[45][0];
                            break;

                        case 22:
                        case 171:
                        case 172:
                        case 174:
                            leftText = Game.texts[46][0];
                            break;

                        case 155:
                        case 156:
                            leftText = Game.texts[47][0];
                            break;
                    }
                    break;

                case 'h':
                    leftText = "";
                    rightText = Game.texts[45][0];
                    break;
            }

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            // Draws one arrow upright and bottom-anchored (36) just above y 121 and one rotated
            // 180 degrees and top-anchored (20) at y 124, forming an up/down pair at x 61 whenever
            // drawFrame found hidden content.
            if (this.moreAbove || this.moreBelow) {
                dg.drawImage(
                    Game.images[5],
                    61,
                    121,
                    36,
                    0
                );
                dg.drawImage(
                    Game.images[5],
                    61,
                    124,
                    20,
                    180
                );
            }

            // Requires at least one item. A kind-5 first item gets two arrows side by side,
            // rotated 270 and 90 degrees: the first is top-left anchored at x 67 and the second
            // top-right anchored at x 63.
            if (this.items[0].kind == 5) {
                dg.drawImage(
                    Game.images[5],
                    67,
                    120,
                    20,
                    270
                );
                dg.drawImage(
                    Game.images[5],
                    63,
                    120,
                    24,
                    90
                );
            }

            graphics.setFont(Game.font);
            graphics.setColor(0xDEDEF6);

            // The left label is top-left anchored at x 1 and the right one top-right anchored (24)
            // at x 127, so each stays against its own edge whatever its width.
            if (leftText.length() > 0) {
                graphics.drawString(
                    leftText,
                    1,
                    118,
                    20
                );
            }

            if (rightText.length() > 0) {
                graphics.drawString(
                    rightText,
                    127,
                    118,
                    24
                );
            }
        }
    }

    /**
     * Draws the animated display in the top 92 rows: a blinking overlay, two side images, random
     * pulse overlays while flashing, the point effects in mode 12 and, in phase 0, the result text
     * and icon. Every call advances the blink and flash timers from the current time. The screenId
     * parameter is only passed on to drawPoints.
     */
    public final void drawDisplay(Graphics graphics, int screenId) {
        // saved is built from the graphics before the display clip is applied, and is applied
        // again at the end so the caller gets its clip back.
        Rect saved = new Rect(graphics);
        Rect display = new Rect(0, 0, 128, 92);
        long now = System.currentTimeMillis();
        display.applyClip(graphics);

        // Two-state blink: a running blink ends once more than 50 ms have passed; otherwise a new
        // one starts when blinkInterval has elapsed, and the next interval is chosen at random. If
        // randomInt(7) returns 2, the next interval is (2+3)*300 = 1500 ms.
        if (this.blinking) {
            if (now - this.lastBlinkTime > 50L) {
                this.blinking = false;
            }

        } else if (now - this.lastBlinkTime > this.blinkInterval) {
            this.blinking = true;
            this.lastBlinkTime = now;
            this.blinkInterval = (Game.randomInt(7) + 3) * 300;
        }

        // Flashing lasts 3000 ms from flashStart. Within that time, pulse is set whenever more
        // than 200 ms have passed since lastPulseTime, and it is cleared again after drawing
        // below.
        if (this.flashing) {
            if (now - this.flashStart > 3000L) {
                this.flashing = false;

            } else {
                this.pulse = now - this.lastPulseTime > 200L;
            }
        }

        if (this.blinking) {
            graphics.drawImage(
                Game.images[32],
                display.left + 81,
                display.top + 22,
                20
            );
            graphics.drawImage(
                Game.images[32],
                display.left + 94,
                display.top + 22,
                20
            );
        }

        // The left side image is flipped horizontally (8192) and bottom-left anchored at x 68, and
        // the right one is drawn unchanged and bottom-right anchored at x 111, so with equal
        // frames the two mirror each other across the gap.
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        dg.drawImage(
            Game.images[29 + this.leftFrame],
            display.left + 68,
            display.top + 54,
            36,
            8192
        );
        dg.drawImage(
            Game.images[29 + this.rightFrame],
            display.left + 111,
            display.top + 54,
            40,
            0
        );

        if (this.pulse) {
            // The two low bits of randomInt(3) decide separately whether images 33 and 34 are
            // drawn; a result of 2, for example, draws only image 34.
            int flags = Game.randomInt(3);

            if ((flags & 1) != 0) {
                graphics.drawImage(
                    Game.images[33],
                    display.left + 86,
                    display.top + 34,
                    20
                );
            }

            if ((flags & 2) != 0) {
                graphics.drawImage(
                    Game.images[34],
                    display.left + 86,
                    display.top + 34,
                    20
                );
            }

            this.pulse = false;
        }

        if (Game.screenMode == 12) {
           drawPoints(graphics, screenId);
        }

        // Requires items[0]. Its text is replaced only while its lineCount is at most 1, so once
        // the item reports more lines it is left alone on later frames.
        if (this.phase == 0) {
            if (this.items[0].lineCount <= 1) {
                if (Game.subStep == 0) {
                    this.items[0].setText(Game.texts[56][Game.selectedSign]);

                } else {
                    this.items[0].setText(Game.texts[57][Game.compatScore]);
                }
            }

            // Mode 0 uses the sign image at 17 + selectedSign, other modes the image at 35
            // + compatScore; missing images are skipped.
            int iconIndex = Game.subStep == 0 ? 17 + Game.selectedSign : 35 + Game.compatScore;
            // The icon is centred (anchor 3) on (89,76); because of the null check it appears only
            // once the image has been loaded.
            if (Game.images[iconIndex] != null) {
                graphics.drawImage(
                    Game.images[iconIndex],
                    display.left + 89,
                    display.top + 76,
                    3
                );
            }
        }

        saved.applyClip(graphics);
    }

    /**
     * Draws the point effect for the current Game.subStep, 0 to 4; any other value draws nothing.
     * subSteps 3 and 4 need focusRect. The polygon fills take ARGB colours, with the top byte as
     * alpha.
     */
    public final void drawPoints(Graphics graphics, int index) {
        // Default quad covering the whole 128x128 screen; subSteps 1 and 3 fill it as a
        // translucent white flash, and subStep 4 overwrites it with band corners.
        int[] xs = { 0, 128, 128, 0 };
        int[] ys = { 0, 0, 128, 128 };
        int i;

        switch (Game.subStep) {
            case 4:
                if (this.focusRect != null) {
                    DirectGraphics directGraphics;
                    graphics.setColor(0x00FF00);
                    directGraphics = DirectUtils.getDirectGraphics(graphics);

                    // Four vertical bands span the height of focusRect, each narrower and more
                    // opaque than the last, giving a glow that widens with intensity and glow.
                    // With left 80, right 98, intensity 8 and glow 0, the bands run 72..106,
                    // 74..104, 80..98 and an opaque core of 84..94.
                    xs[0] = xs[3] = this.focusRect.left - this.intensity / 2 - this.glow - 4;
                    xs[1] = xs[2] = this.focusRect.right + this.intensity / 2 + this.glow + 4;
                    ys[0] = ys[1] = this.focusRect.top;
                    ys[2] = ys[3] = this.focusRect.bottom;
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0x55FFFF00);

                    xs[0] = xs[3] = this.focusRect.left - this.intensity / 2 - this.glow - 2;
                    xs[1] = xs[2] = this.focusRect.right + this.intensity / 2 + this.glow + 2;
                    ys[0] = ys[1] = this.focusRect.top;
                    ys[2] = ys[3] = this.focusRect.bottom;
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0x55FFFF44);

                    xs[0] = xs[3] = this.focusRect.left + this.intensity / 3 - this.glow - 2;
                    xs[1] = xs[2] = this.focusRect.right - this.intensity / 3 + this.glow + 2;
                    ys[0] = ys[1] = this.focusRect.top;
                    ys[2] = ys[3] = this.focusRect.bottom;
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0x99FFFFFF);

                    xs[0] = xs[3] = this.focusRect.left + this.intensity / 2;
                    xs[1] = xs[2] = this.focusRect.right - this.intensity / 2;
                    ys[0] = ys[1] = this.focusRect.top;
                    ys[2] = ys[3] = this.focusRect.bottom;
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, 0xFFFFFFFF);

                    graphics.setColor(0xFFFF33);

                    // While the lines run from each point to (89,76) they are clipped to the top
                    // 98 rows; afterwards the clip returns to the 117-row content area.
                    graphics.setClip(0, 0, 128, 98);

                    for (i = 0; i < this.pointCount; i++) {
                        graphics.drawLine(
                            this.points[i][0],
                            this.points[i][1],
                            89,
                            76
                        );
                    }

                    if (this.showHint && Game.images[16] != null) {
                        graphics.drawImage(
                            Game.images[16],
                            78,
                            64,
                            20
                        );
                    }

                    graphics.setClip(0, 0, 128, 117);
                }
                break;

            case 0:
                // Game.tables[0][path] holds x and y coordinate arrays, and Game.tables[1][path]
                // holds index pairs of connected points; glow is how many links to draw.
                int path = Game.selectedSign + 1;
                // Row 0 and row 1 of Game.tables[1][path] hold the start and end point indexes of
                // each link. Raising glow from frame to frame reveals the figure one link at a
                // time, so glow must not exceed the number of link pairs in that table.
                graphics.setColor(0x7B799C);
                for (i = 0; i < this.glow; i++) {
                    graphics.drawLine(
                        Game.tables[0][path][0][Game.tables[1][path][0][i]],
                        Game.tables[0][path][1][Game.tables[1][path][0][i]],
                        Game.tables[0][path][0][Game.tables[1][path][1][i]],
                        Game.tables[0][path][1][Game.tables[1][path][1][i]]
                    );
                }

                // Puts intensity into red and green and intensity/2+119 into blue; intensity 100
                // gives 0x6464A9. Each table point is then drawn as a 3-pixel cross.
                graphics.setColor(this.intensity / 2 + 119 | this.intensity * 256 | this.intensity * 65536);
                // The point count for path p is stored at Game.tables[0][0][1][p-1].
                for (i = 0; i < Game.tables[0][0][1][path - 1]; i++) {
                    graphics.drawLine(
                        Game.tables[0][path][0][i] - 1,
                        Game.tables[0][path][1][i],
                        Game.tables[0][path][0][i] + 1,
                        Game.tables[0][path][1][i]
                    );
                    graphics.drawLine(
                        Game.tables[0][path][0][i],
                        Game.tables[0][path][1][i] - 1,
                        Game.tables[0][path][0][i],
                        Game.tables[0][path][1][i] + 1
                    );
                }

                if (this.showHint) {
                    graphics.drawImage(
                        Game.images[16],
                        78,
                        64,
                        20
                    );
                }

                graphics.setColor(0xFFFF00);

                // Only points with y below 79 can twinkle into a 5-pixel cross. A twinkle moves
                // the point to y 90, so each point twinkles at most once and is afterwards drawn
                // as a single pixel.
                for (i = 0; i < this.pointCount; i++) {
                    int width = 0;
                    if (Game.randomInt(10) == 0 && this.points[i][1] < 79) {
                        width += 2;
                    }

                    graphics.drawLine(
                        this.points[i][0] - width,
                        this.points[i][1],
                        this.points[i][0] + width,
                        this.points[i][1]
                    );

                    if (width > 0) {
                        graphics.drawLine(
                            this.points[i][0],
                            this.points[i][1] - width,
                            this.points[i][0],
                            this.points[i][1] + width
                        );
                        this.points[i][1] = 90;
                    }
                }
                break;

            case 1:
                if (this.showHint) {
                    graphics.drawImage(
                        Game.images[16],
                        78,
                        64,
                        20
                    );
                }

                // Points are stored in tenths of a pixel and drawn around x 91 or 92 (a random
                // one-pixel jitter) and y 60. The cross half-width grows with intensity: intensity
                // 45 gives 45/20+1 = 3, and when randomInt(7) returns 0 it gains 2 more and turns
                // yellow.
                for (i = 0; i < this.pointCount; i++) {
                    int width = this.intensity / 20 + 1;
                    int offset = 91 + Game.randomInt(2);

                    graphics.setColor(0xFF6840);
                    if (Game.randomInt(7) == 0) {
                        width += 2;
                        graphics.setColor(0xFFFF00);
                    }

                    graphics.drawLine(
                        offset + this.points[i][0] / 10 - width,
                        60 + this.points[i][1] / 10,
                        offset + this.points[i][0] / 10 + width,
                        60 + this.points[i][1] / 10
                    );

                    if (width > 0) {
                        graphics.drawLine(
                            offset + this.points[i][0] / 10,
                            60 + this.points[i][1] / 10 - width,
                            offset + this.points[i][0] / 10,
                            60 + this.points[i][1] / 10 + width
                        );
                    }

                    // The flash fills the whole-screen default quad in translucent white and
                    // resets glow, so it happens at the first point and only once each time glow
                    // is set; with no points there is no flash.
                    if (this.intensity > 0 && this.glow > 0) {
                        DirectUtils.getDirectGraphics(graphics).fillPolygon(xs, 0, ys, 0, 4, 0x66FFFFFF);
                        this.glow = 0;
                    }
                }
                break;

            case 2:
                if (this.showHint) {
                    graphics.drawImage(
                        Game.images[16],
                        78,
                        64,
                        20
                    );
                }

                // The width comes from points[i][3]: strictly between -3 and 3 gives 3, strictly
                // between -8 and 8 gives 2, and anything else gives 1. A random extra pixel also
                // brightens the colour. Crosses are centred on (89,66), with coordinates in tenths
                // of a pixel.
                for (i = 0; i < this.pointCount; i++) {
                    int width = 1;
                    if (this.points[i][3] > -8 && this.points[i][3] < 8) {
                        width++;
                    }
                    if (this.points[i][3] > -3 && this.points[i][3] < 3) {
                        width++;
                    }

                    graphics.setColor(0xFF8822);
                    if (Game.randomInt(7) == 0) {
                        width++;
                        graphics.setColor(0xFFEEDD);
                    }

                    graphics.drawLine(
                        89 + this.points[i][0] / 10 - width,
                        66 + this.points[i][1] / 10,
                        89 + this.points[i][0] / 10 + width,
                        66 + this.points[i][1] / 10
                    );

                    if (width > 0) {
                        graphics.drawLine(
                            89 + this.points[i][0] / 10,
                            66 + this.points[i][1] / 10 - width,
                            89 + this.points[i][0] / 10,
                            66 + this.points[i][1] / 10 + width
                        );
                    }
                }
                break;

            case 3:
                if (this.focusRect != null) {
                    if (this.showHint) {
                        graphics.drawImage(
                            Game.images[16],
                            78,
                            64,
                            20
                        );
                    }

                    // Points whose [3] is 0 are skipped. A twinkle (white, width 3) is allowed
                    // only when y is below 330 tenths, which puts it above row 58+33 = 91.
                    for (i = 0; i < this.pointCount; i++) {
                        int width = 1;
                        graphics.setColor(0xAAEE66);

                        if (Game.randomInt(7) == 0 && this.points[i][1] < 330) {
                            graphics.setColor(0xFFFFFF);
                            width += 2;
                        }

                        if (this.points[i][3] != 0) {
                            graphics.drawLine(
                                91 + this.points[i][0] / 10 - width,
                                58 + this.points[i][1] / 10,
                                91 + this.points[i][0] / 10 + width,
                                58 + this.points[i][1] / 10
                            );

                            if (width > 0) {
                                graphics.drawLine(
                                    91 + this.points[i][0] / 10,
                                    58 + this.points[i][1] / 10 - width,
                                    91 + this.points[i][0] / 10,
                                    58 + this.points[i][1] / 10 + width
                                );
                            }
                        }
                    }

                    if (this.intensity > 0) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                        int[] rectXs = { this.focusRect.left, this.focusRect.right, this.focusRect.right, this.focusRect.left };
                        int[] rectYs = { this.focusRect.top, this.focusRect.top, this.focusRect.bottom, this.focusRect.bottom };
                        // Adding 16777216*intensity places intensity in the alpha byte, so
                        // intensity 0x40 fills with 0x40C3FF77; intensity is therefore used as an
                        // alpha from 1 to 255.
                        dg.fillPolygon(rectXs, 0, rectYs, 0, 4, 0xC3FF77 + 16777216 * this.intensity);
                        // The pre-decrement and pre-increment widen the quad by one pixel on each
                        // side before the values are copied into the other corners; an opaque
                        // white line two rows high is then drawn across at y 58..59.
                        rectXs[0] = --rectXs[3];
                        rectXs[1] = ++rectXs[2];
                        rectYs[0] = 58;
                        rectYs[1] = 58;
                        rectYs[2] = 59;
                        rectYs[3] = 59;
                        dg.fillPolygon(rectXs, 0, rectYs, 0, 4, 0xFFFFFFFF);
                    }

                    // Unlike subStep 1, this flash does not reset glow, so it repeats on every
                    // frame while glow is 1.
                    if (this.glow == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                        dg.fillPolygon(xs, 0, ys, 0, 4, 0x66FFFFFF);
                    }
                }
                break;
        }
    }

    /**
     * Appends the item, claims it by setting its owner and grows bounds vertically to cover its
     * layout. Items beyond the thirtieth are ignored, though layoutValid is still cleared. Widths
     * are not merged, so bounds.left and bounds.right stay as the area's.
     */
    public final void addItem(Sprite item) {
        this.layoutValid = false;
        if (this.itemCount < 30) {
            item.owner = this;
            this.items[this.itemCount++] = item;
            if (item.layout.top < this.bounds.top) {
                this.bounds.top = item.layout.top;
            }

            if (item.layout.bottom > this.bounds.bottom) {
                this.bounds.bottom = item.layout.bottom;
            }
        }
    }

    /**
     * Detaches every item and drops its line text and line images, then releases the title image
     * and the pixel buffer, calls Game.releaseImages(0) and requests a garbage collection before
     * the next screen is built.
     */
    public final void clearItems() {
        this.layoutValid = false;

        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].owner = null;
            this.items[i].lines = null;
            this.items[i].lineImages = null;
            this.items[i] = null;
        }

        this.itemCount = 0;
        this.titleImage = null;
        this.pixels = null;
        Game.releaseImages(0);
        System.gc();
    }

    /**
     * The active item is the first whose stateFlags has bit 1 set. The result is -1 when no item
     * has it, and callers that use the result as an index into items must rule that case out.
     */
    public final int findActiveIndex() {
        for (int i = 0; i < this.itemCount; i++) {
            if ((this.items[i].stateFlags & 1) != 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns 3 in all cases but two: 1 for key bit 0x20 on a 'd' or 'h' screen, and 2 for bit
     * 0x10 on a 'd' or 'e' screen, unless the active item consumes the key first. With an active
     * item, bit 2 moves the selection forward and bit 1 backward, wrapping round at the ends; with
     * no active item, the same bits scroll the content by 11 pixels. Game.pendingSound records a
     * code for each outcome.
     */
    public final int handleKey(int key) {
        // When the key state is zero, nothing is handled.
        if (Game.keyState == 0) {
            return 3;
        }

        int activeIndex = this.findActiveIndex();
        // If the active item's own handleKey returns 4, that item keeps the key and navigation is
        // skipped.
        if (activeIndex != -1 && this.items[activeIndex].handleKey(key) == 4) {
            return 3;
        }

        // Bit 0x20 is checked before bit 0x10, so a key carrying both bits on a 'd' screen returns
        // 1.
        if ((key & 0x20) != 0) {
            if (this.kind == 'd' || this.kind == 'h') {
                return 1;
            }

        } else if ((key & 0x10) != 0) {
            if (this.kind == 'd' || this.kind == 'e') {
                return 2;
            }
        }

        if (activeIndex != -1) {
            if ((key & 2) != 0) {
                // Leaving an item deselects it and sets the items bit and bit 2. If the item is
                // kind 6 and no slide is pending, its index is recorded for paint, and further
                // slides are blocked until paint clears the flag.
                Game.pendingSound = 2;
                this.items[activeIndex].select(false);
                this.dirtyFlags |= 0x6;

                if (this.items[activeIndex].kind == 6 && !this.movePending) {
                    Game.pendingSound = 15;
                    this.pendingIndex = activeIndex;
                    this.movePending = true;
                }

                // Forward search: the first later item whose select(true) succeeds becomes active.
                // A kind-9 item below the visible area makes bounds move up just enough to put its
                // bottom on the area's bottom edge: with area height 80, layout.bottom 100 and
                // bounds.top -10, delta is 80-100+10 = -10, so bounds.top becomes -20 and the item
                // ends at row 80.
                for (int i = activeIndex + 1; i < this.itemCount; i++) {
                    if (this.items[i].select(true)) {
                        this.items[i].scrollStart = System.currentTimeMillis();
                        if (this.items[i].kind == 9 && this.items[i].layout.bottom + this.bounds.top > this.area.height()) {
                            int delta = this.area.height() - this.items[i].layout.bottom - this.bounds.top;
                            this.bounds.translate(0, delta);
                            this.dirtyFlags |= 0x1F;
                        }

                        System.gc();
                        return 3;
                    }
                }

                // At the last selectable item, a kind-9 item stays selected and sound 20 marks the
                // stop; on screen 50 the selection wraps round instead.
                if (this.items[activeIndex].kind == 9 && this.screenId != 50) {
                    this.items[activeIndex].select(true);
                    Game.pendingSound = 20;
                    System.gc();
                    return 3;
                }

                // Wrap-around: the search runs from the first item up to and including the one
                // just left, so that item is selected again when nothing else can be. A kind-9
                // target while the first item is scrolled out of view above resets bounds to
                // items[0].layout.top.
                for (int i = 0; i <= activeIndex; i++) {
                    if (this.items[i].select(true)) {
                        this.items[i].scrollStart = System.currentTimeMillis();
                        if (this.items[i].kind == 9 && this.items[0].layout.top < -this.bounds.top) {
                            this.bounds.setPosition(0, this.items[0].layout.top);
                            this.dirtyFlags |= 0x1F;
                        }

                        return 3;
                    }
                }

            } else if ((key & 1) != 0) {
                Game.pendingSound = 5;
                this.items[activeIndex].select(false);
                this.dirtyFlags |= 0x6;
                if (this.items[activeIndex].kind == 6 && !this.movePending) {
                    Game.pendingSound = 15;
                    this.pendingIndex = activeIndex;
                    this.movePending = true;
                }

                // The backward search mirrors the forward one. A kind-9 item above the view is
                // brought to the top edge: with bounds.top -30 and layout.top 10, delta is -20,
                // and translating by 20 leaves bounds.top at -10 with the item at row 0.
                for (int i = activeIndex - 1; i >= 0; i--) {
                    if (this.items[i].select(true)) {
                        this.items[i].scrollStart = System.currentTimeMillis();
                        if (this.items[i].kind == 9 && this.items[i].layout.top + this.bounds.top < 0) {
                            int delta = this.bounds.top + this.items[i].layout.top;
                            this.bounds.translate(0, -delta);
                            this.dirtyFlags |= 0x1F;
                        }

                        System.gc();
                        return 3;
                    }
                }

                if (this.items[activeIndex].kind == 9 && this.screenId != 50) {
                    this.items[activeIndex].select(true);
                    Game.pendingSound = 20;
                    System.gc();
                    return 3;
                }

                // Wrap to the end: the search runs down from the last item to the one just left.
                // If the last item reaches below the view, bounds move so that its top lines up
                // with the area's top.
                for (int i = this.itemCount - 1; i >= activeIndex; i--) {
                    if (this.items[i].select(true)) {
                        this.items[i].scrollStart = System.currentTimeMillis();
                        if (this.items[i].kind == 9 && this.items[this.itemCount - 1].layout.bottom > this.area.height() - this.bounds.top) {
                            this.bounds.setPosition(0, -this.items[this.itemCount - 1].layout.top);
                            this.dirtyFlags |= 0x1F;
                        }

                        System.gc();
                        return 3;
                    }
                }
            }

        } else {
            long now;

            // With no active item the keys scroll the content, except in mode 10 and when the
            // content already fits inside the area.
            if (Game.screenMode == 10) {
                return 3;
            }

            if (this.bounds.height() <= this.area.height()) {
                return 3;
            }

            now = System.currentTimeMillis();
            // A fresh key press scrolls at once, while a key held in Game.keyState repeats only
            // once more than 100 ms have passed since the last step. The sound defaults to 20 and
            // becomes 2 only if there was room to scroll.
            if ((key & 2) != 0 || ((Game.keyState & 2) != 0 && now - this.lastAutoMove > 100L)) {
                Game.pendingSound = 20;

                // Scrolls down by 11 and clamps so the bottom of the content never rises above the
                // area's bottom: with area height 80 and bounds.bottom 85, the step leaves 74 and
                // the clamp adds 6 to end at 80.
                if (this.bounds.bottom - this.area.height() > 0) {
                    Game.pendingSound = 2;
                    this.bounds.translate(0, -11);

                    if (this.bounds.bottom < this.area.height()) {
                        this.bounds.translate(0, this.area.height() - this.bounds.bottom);
                    }

                    this.dirtyFlags |= 0x1F;
                }

                // The time is recorded even when nothing moved, so a held key at the end of the
                // content still paces its repeats.
                this.lastAutoMove = System.currentTimeMillis();
                System.gc();
                return 3;
            }

            if ((key & 1) != 0 || ((Game.keyState & 1) != 0 && now - this.lastAutoMove > 100L)) {
                Game.pendingSound = 20;

                // Scrolls up by 11 and clamps at the top: a bounds.top of -5 becomes 6 and is
                // pulled back to 0.
                if (this.bounds.top < 0) {
                    Game.pendingSound = 5;
                    this.bounds.translate(0, 11);

                    if (this.bounds.top > 0) {
                        this.bounds.translate(0, -this.bounds.top);
                    }

                    this.dirtyFlags |= 0x1F;
                }

                this.lastAutoMove = System.currentTimeMillis();
                System.gc();
                return 3;
            }
        }

        System.gc();
        return 3;
    }

    /**
     * Always draws the panel behind the item area; when frame bit 8 is set, it also draws the
     * bar's corner and edge images, the title and the scroll arrows. bar spans the full 128-pixel
     * width starting 18 pixels left of the area and is cut off at the bottom of Game.screenRect;
     * nothing is drawn if bar starts below that. It also recomputes moreAbove and moreBelow, which
     * drawButtons reads.
     */
    private void drawFrame(Graphics graphics) {
        DirectGraphics dg;

        Rect bar = new Rect(
            this.area.left - 18,
            this.area.top,
            this.area.left - 18 + 128,
            this.area.bottom
        );
        dg = DirectUtils.getDirectGraphics(graphics);

        graphics.setClip(0, 0, 128, 117);
        if (bar.top > Game.screenRect.bottom) {
            return;
        }

        if (bar.bottom > Game.screenRect.bottom) {
            bar.bottom = Game.screenRect.bottom;
        }

        // The panel extends 5 pixels beyond the area on each side, with dotted borders 3 pixels to
        // its left and 2 to its right; the stroke is set back to solid for the drawing that
        // follows.
        graphics.setColor(0xCEAA8C);
        graphics.fillRect(
            this.area.left - 5,
            this.area.top,
            this.area.width() + 10,
            this.area.height()
        );

        graphics.setColor(0x5E4F39);
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.drawLine(
            this.area.left - 3,
            this.area.top,
            this.area.left - 3,
            this.area.bottom
        );
        graphics.drawLine(
            this.area.right + 2,
            this.area.top,
            this.area.right + 2,
            this.area.bottom
        );
        graphics.setStrokeStyle(Graphics.SOLID);

        // A scroll step changes bounds.top and flips bit 2, and with a constant bar height it
        // flips bit 1 as well, so the corner images alternate as the content moves: 8 or 7 on the
        // left, 10 or 9 on the right. Screens 48 and 49 force both bits, which fixes the corners
        // at 7 and 9.
        if ((this.dirtyFlags & 8) != 0) {
            if (this.lastBound != this.bounds.top) {
                this.cornerFlags ^= 2;
                this.lastBound = this.bounds.top;
            }

            if (this.lastOffset != this.bounds.top - bar.height()) {
                this.cornerFlags ^= 1;
                this.lastOffset = this.bounds.top - bar.height();
            }

            if (this.screenId == 49 || this.screenId == 48) {
                this.cornerFlags = 3;
            }

            graphics.setClip(0, 0, 128, 117);
            // The top corners and images[6] between them are bottom-anchored (36, 40) one row
            // above bar.top so they sit on the bar's top edge; the bottom row is top-anchored at
            // bar.bottom.
            graphics.drawImage(
                Game.images[8 - (this.cornerFlags & 2) / 2],
                bar.left,
                bar.top - 1,
                36
            );
            graphics.drawImage(
                Game.images[6],
                bar.left + 18,
                bar.top - 1,
                36
            );
            graphics.drawImage(
                Game.images[10 - (this.cornerFlags & 2) / 2],
                bar.right - 2,
                bar.top - 1,
                40
            );

            if (this.area.height() >= 0) {
                graphics.drawImage(
                    Game.images[8 - (this.cornerFlags & 1)],
                    bar.left,
                    bar.bottom,
                    20
                );
                graphics.drawImage(
                    Game.images[6],
                    bar.left + 18,
                    bar.bottom,
                    20
                );
                graphics.drawImage(
                    Game.images[10 - (this.cornerFlags & 1)],
                    bar.right - 2,
                    bar.bottom,
                    24
                );
            }

            // The pre-rendered title sits 20 pixels into the bar, bottom-anchored just above its
            // top edge.
            if (this.titleImage != null) {
                graphics.drawImage(
                    this.titleImage,
                    bar.left + 20,
                    bar.top - 2,
                    36
                );
            }

            // Screen 50 shows two fixed arrows at x 25 and x 88, one of them rotated 180 degrees,
            // and returns before moreAbove and moreBelow are recomputed, so both keep their last
            // values.
            if (this.screenId == 50) {
                dg.drawImage(
                    Game.images[12],
                    25,
                    bar.top - 1,
                    36,
                    0
                );

                dg.drawImage(
                    Game.images[12],
                    88,
                    bar.top - 1,
                    36,
                    180
                );
                System.gc();
                return;
            }

            // Both flags are cleared first and set only in modes 0 and 11, so in other modes
            // neither this method nor drawButtons shows scroll arrows.
            this.moreBelow = false;
            this.moreAbove = false;

            if (Game.screenMode != 0 && Game.screenMode != 11) {
                return;
            } 

            if (this.bounds.top < 0) {
                this.moreAbove = true;
            }

            // More content lies below when the hidden height exceeds the scrolled amount; state 11
            // measures against Game.toRect instead of the area.
            if (-this.bounds.top < this.bounds.height() - (Game.screenMode == 11 ? Game.toRect.height() : this.area.height())) {
                this.moreBelow = true;
            }

            // The up arrow is bottom-anchored above the bar's top and the down arrow is rotated
            // 180 degrees just below the bar's bottom, both at x 88.
            if (this.moreAbove) {
                dg.drawImage(
                    Game.images[12],
                    88,
                    bar.top - 1,
                    36,
                    0
                );
            }

            if (this.moreBelow) {
                dg.drawImage(
                    Game.images[12],
                    88,
                    bar.bottom + 2,
                    20,
                    180
                );
            }
        }

        System.gc();
    }

    /**
     * Redraws only what dirtyFlags asks for, layer by layer: background (bit 1), display (0x40),
     * frame (0x4 or 0x8), items (0x4) and soft keys (0x20), then sets dirtyFlags to 0. Some
     * screens add bits themselves on every call: screens 50..69 repaint on every call, and screen
     * -10 repaints on a timer, while other screens repaint only after something has set a bit.
     * Content is clipped to the top 117 rows, and the remaining 11 rows belong to drawButtons.
     */
    public final void paint(Graphics graphics) {
        long now = System.currentTimeMillis();
        int i;
        int value = 0;
        int j = 0;
        int shift = 0;

        graphics.setClip(0, 0, 128, 117);
        // On screen -10, a pending slide with pendingIndex -1 restarts the active item's scroll at
        // offset 0 and changes pendingIndex to -2; -5 snaps the offset to layout.left, sets the
        // start 200 ms in the past and ends the slide. These lines need an active item, since a
        // findActiveIndex result of -1 would index items[-1].
        if (this.screenId == -10) {
            if (this.movePending) {
                if (this.pendingIndex == -5) {
                    this.items[this.findActiveIndex()].scrollOffset = this.items[this.findActiveIndex()].layout.left;
                    this.items[this.findActiveIndex()].scrollStart = now - 200L;
                    this.movePending = false;

                } else if (this.pendingIndex == -1) {
                    this.items[this.findActiveIndex()].scrollOffset = 0;
                    this.items[this.findActiveIndex()].scrollStart = now;
                    this.movePending = true;
                    this.pendingIndex = -2;
                }

                this.dirtyFlags |= 0x1F;
            } else if (now - this.lastShakeTime > 100L) {
                this.dirtyFlags |= 0x6;
            }

            // The move flag clears 250 ms after the active item's scrollStart, which allows a new
            // slide to be queued in handleKey.
            if (this.movePending && now - this.items[this.findActiveIndex()].scrollStart > 250L) {
                this.movePending = false;
            }
        }

        // Screens 50..69 redraw both the items and the display on every paint.
        if (this.screenId >= 50 && this.screenId < 70) {
            this.dirtyFlags |= 0x44;

        } else {
            // Clearing with -65 (~0x40) drops the display bit outside screens 50..69, so
            // drawDisplay only runs there.
            this.dirtyFlags &= -65;
        }

        if (Game.screenMode == 0 && (this.screenId == 79 || this.screenId == 78)) {
            this.dirtyFlags |= 0x4;
        }

        // Whenever the items will be redrawn, every item first refreshes its images through
        // refreshImages.
        if ((this.dirtyFlags & 0x4) != 0) {
            for (i = 0; i < this.itemCount; i++) {
                this.items[i].refreshImages();
            }
        }

        // If no bit is set, nothing has changed since the last paint and the screen is left as it
        // is.
        if (this.dirtyFlags == 0) {
            return;
        }

        // On screens 74 and 75 the title shows the active position out of 10: active index 2 gives
        // text 20 followed by 3/10. setLabel skips unchanged text, and when the text does change
        // it sets bits that the checks below see in this same call.
        if (this.screenId == 75 || this.screenId == 74) {
            this.setLabel(new StringBuffer().append(Game.texts[20][0]).append(this.findActiveIndex() + 1).append("/").append(10).toString());
        }

        if ((this.dirtyFlags & 0x1) != 0) {
            // Screens -10 and 11..14 use image 14 at the origin as background; all other screens
            // choose by screen id, subState and mode, in the order below.
            if (this.screenId != -10 && (this.screenId < 11 || this.screenId > 14)) {
                // Screens 48 and 49 draw a fixed scene (the panel strip, both background images
                // and the two mirrored side images at y 54) and return, so items, frame and
                // buttons are not drawn and dirtyFlags keeps its bits.
                if (this.screenId == 48 || this.screenId == 49) {
                    graphics.setColor(0x102040);
                    graphics.fillRect(
                        0,
                        90,
                        128,
                        27
                    );
                    graphics.drawImage(
                        Game.images[14],
                        this.area.left - 18 + 128,
                        0,
                        20
                    );
                    graphics.drawImage(
                        Game.images[13],
                        this.area.left - 18,
                        0,
                        20
                    );
                    DirectUtils.getDirectGraphics(graphics)
                        .drawImage(Game.images[31],
                                this.area.left - 18 + 68,
                                54,
                                36,
                                8192);
                    graphics
                        .drawImage(Game.images[31],
                                this.area.left - 18 + 111,
                                54,
                                40);
                    return;
                }

                // subState -3 draws the same scene as screens 48 and 49, but at the origin, and
                // then goes on to the other layers.
                if (this.subState == -3) {
                    graphics.setColor(0x102040);
                    graphics.fillRect(
                        0,
                        90,
                        128,
                        27
                    );
                    graphics.drawImage(
                        Game.images[13],
                        0,
                        0,
                        20
                    );
                    DirectUtils.getDirectGraphics(graphics)
                        .drawImage(Game.images[31],
                                68,
                                54,
                                36,
                                8192);
                    graphics
                        .drawImage(Game.images[31],
                                111,
                                54,
                                40);
                } else if (this.screenId >= 50 && this.screenId <= 69) {
                    // Screens 50..69 place background image 13 106 rows above area.top, so the
                    // background follows the area's position; the fill runs from 15 rows above the
                    // area down to row 118.
                    graphics.setColor(0x102040);
                    graphics.fillRect(
                        this.area.left - 18,
                        this.area.top - 15,
                        128,
                        133 - this.area.top
                    );
                    graphics.drawImage(
                        Game.images[13],
                        this.area.left - 18,
                        this.area.top - 95 - 11,
                        20
                    );
                } else if (this.screenId >= 150) {
                    // Screens 150 and up draw the 128x117 pixel buffer (scan length 128, format
                    // 444) only once it exists; until then the background is left untouched.
                    if (this.pixels != null) {
                        DirectUtils.getDirectGraphics(graphics).drawPixels(
                            this.pixels,
                            false,
                            0,
                            128,
                            0,
                            0,
                            128,
                            117,
                            0,
                            444
                        );
                    }
                } else if (this.screenId >= 70 && this.screenId <= 77 && Game.screenMode == 10
                        && (Game.nextState == 50 || this.subState == 1)) {
                    // Screens 70..77 in mode 10, when heading to state 50 or in subState 1, draw
                    // the display scene offset by area.top, using the same placement as screens
                    // 50..69.
                    graphics.setColor(0x102040);
                    graphics.fillRect(
                        0,
                        this.area.top - 15,
                        128,
                        133 - this.area.top
                    );
                    graphics.drawImage(
                        Game.images[13],
                        0,
                        this.area.top - 95 - 11,
                        20
                    );
                    DirectUtils.getDirectGraphics(graphics)
                        .drawImage(Game.images[31], 68,
                                this.area.top - 95 - 11 + 54, 36,
                                8192);
                    graphics
                        .drawImage(Game.images[31], 111,
                                this.area.top - 95 - 11 + 54, 40);
                } else if (Game.screenMode == -1) {
                    // Mode -1 clears the whole 128x128 screen, soft-key strip included, to white.
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(
                        0,
                        0,
                        128,
                        128
                    );
                } else {
                    graphics.setColor(0x102040);
                    graphics.fillRect(0, 0, 128, 117);
                }
            } else {
                graphics.drawImage(Game.images[14], 0, 0, 20);
            }
        } else if (this.screenId >= 50 && this.screenId <= 69) {
            // Without the background bit, screens 50..69 still redraw image 13, clipped to the top
            // 91 rows, so the display drawn next starts on a fresh background.
            graphics.setClip(0, 0, 128, 91);
            graphics.drawImage(
                Game.images[13],
                this.area.left - 18,
                this.area.top - 95 - 11,
                20
            );
        }

        // paint skips the display in mode 11.
        if (Game.screenMode != 11 && (this.dirtyFlags & 0x40) != 0) {
            drawDisplay(graphics, this.screenId);
        }

        // On screen -10, shakeOffset is rolled again every 200 ms. Its bits 4–5, 2–3 and 0–1 each
        // give a value from 0 to 3, which lifts one of three copies of image 39 by half that many
        // pixels and flips it horizontally when the value is 0. With shakeOffset 45 the values are
        // 2, 3 and 1, so the sprites are drawn at y 59, 70 and 58, none of them flipped.
        if (this.screenId == -10 && (this.dirtyFlags & 0x4) != 0) {
            if (now - this.lastShakeTime > 200L) {
                this.shakeOffset = Game.randomInt(32) + 32;
                this.lastShakeTime = System.currentTimeMillis();
            }

            graphics.setClip(0, 0, 128, 117);
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            int flags = 0;
            if ((j = (this.shakeOffset & 48) >> 4) == 0) {
                flags = 8192;
            }

            dg.drawImage(
                Game.images[39],
                19,
                60 - j / 2,
                20,
                flags
            );

            value = 0;
            if ((shift = (this.shakeOffset & 12) >> 2) == 0) {
                value = 8192;
            }

            dg.drawImage(
                Game.images[39],
                27,
                71 - shift / 2,
                20,
                value
            );

            value = 0;
            if ((i = this.shakeOffset & 3) == 0) {
                value = 8192;
            }

            dg.drawImage(
                Game.images[39],
                35,
                58 - i / 2,
                20,
                value
            );
            this.dirtyFlags |= 0x4;
        }

        // The frame is drawn when either the items bit or the frame bit is set, because items are
        // painted on top of it; screens with id 0 or below get no frame.
        if ((this.dirtyFlags & 0xC) != 0 && this.screenId > 0) {
            this.drawFrame(graphics);
        }

        // Items are clipped to the area within the 117-row content region; screen -2 instead opens
        // up the whole screen.
        graphics.setClip(0, 0, 128, 117);
        this.area.clipTo(graphics);
        if (this.screenId == -2) {
            graphics.setClip(0, 0, 128, 128);
        }

        if ((this.dirtyFlags & 0x4) != 0) {
            for (i = 0; i < this.itemCount; i++) {
                this.items[i].paint(graphics);
            }

            // -5 is ~4, so this clears only the items bit.
            this.dirtyFlags &= -5;
        }

        // Buttons are drawn last so they cover anything that spilled into the bottom strip; -33
        // (~0x20) clears their bit.
        if ((this.dirtyFlags & 0x20) != 0 && (this.screenId >= 0 || this.screenId == -10)) {
            drawButtons(graphics);
            this.dirtyFlags &= -33;
        }

        System.gc();
        // All bits are cleared even when a layer was skipped, so a skipped layer is drawn only
        // after some code sets its bit again.
        this.dirtyFlags = 0;
    }

    /**
     * One-time setup after the item list changes: it makes sure an item is active, marks in
     * Game.needImage the images this screen id needs, releases every unmarked image, loads the
     * missing ones and forces a full repaint. Later calls return at once until addItem or
     * clearItems clears layoutValid.
     */
    public final void update() {
        int i;
        int k;

        if (this.layoutValid) {
            return;
        }

        // layoutValid is used here to record that an item is already active. If none is, the first
        // item whose select(true) succeeds becomes active; if no item succeeds, none is active.
        for (i = 0; i < this.itemCount; i++) {
            if ((this.items[i].stateFlags & 1) != 0) {
                this.layoutValid = true;
            }
        }

        if (!this.layoutValid) {
            for (i = 0; i < this.itemCount && !this.items[i].select(true); i++)
                ;
        }

        long now = System.currentTimeMillis();

        switch (this.screenId) {
            // Screen -10 moves the selection from item 0 to Game.selectedType in mode 0, then
            // falls through to the case for screens 11..14 so that image 14 is needed too.
            case -10:
                if (Game.selectedType > 0 && Game.screenMode == 0) {
                    this.items[0].select(false);
                    this.items[Game.selectedType].select(true);
                }

                Game.releaseImages(16);
                Game.loadGlyphPixels(1);
                for (k = 5; k <= 12; k++) {
                    Game.needImage[k] = true;
                }

                Game.needImage[39] = true;

            case 11:
            case 12:
            case 13:
            case 14:
                Game.needImage[14] = true;
                break;

            case 45:
            case 46:
                Game.releaseImages(16);
                Game.loadGlyphPixels(1);
                for (k = 5; k <= 12; k++) {
                    Game.needImage[k] = true;
                }

                for (k = 29; k <= 34; k++) {
                    Game.needImage[k] = true;
                }

                Game.needImage[13] = true;
                break;

            // Screens 48 and 49 reset Game.selectedType and release images[0] directly.
            case 48:
            case 49:
                Game.selectedType = -1;
                Game.releaseImages(16);
                Game.images[0] = null;
                Game.needImage[13] = true;
                Game.needImage[14] = true;
                Game.needImage[31] = true;
                break;

            case 70:
            case 71:
                Game.needImage[15] = true;
                if (Game.compatScore >= 0) {
                    Game.needImage[35 + Game.compatScore] = true;
                }

                Game.needImage[13] = true;
                Game.needImage[31] = true;
                break;

            case 72:
                Game.needImage[13] = true;
                Game.needImage[31] = true;
                break;

            case 73:
                // Requires items[0]; the needed image index comes from its iconIds[1].
                Game.needImage[this.items[0].iconIds[1]] = true;
                Game.needImage[15] = true;
                Game.needImage[13] = true;
                Game.needImage[31] = true;
                break;

            case 74:
            case 75:
                Game.needImage[15] = true;
                Game.needImage[35] = true;
                Game.needImage[36] = true;
                Game.needImage[37] = true;
                Game.needImage[38] = true;
                Game.needImage[13] = true;
                Game.needImage[31] = true;
                break;

            case 76:
                Game.needImage[17 + Game.selectedSign] = true;
                Game.needImage[15] = true;
                if (Game.compatScore >= 0) {
                    Game.needImage[35 + Game.compatScore] = true;
                }

                break;

            case 77:
                Game.needImage[17 + Game.selectedSign] = true;
                Game.needImage[15] = true;
                if (Game.compatScore >= 0) {
                    Game.needImage[35 + Game.compatScore] = true;
                }

                Game.needImage[13] = true;
                Game.needImage[31] = true;
                break;

            case -2:
                Game.needImage[4] = true;
                break;

            case -1:
                Game.needImage[3] = true;
                break;

            // Screen 69 adds its own icons, then falls through to share the display setup of
            // screens 50..57.
            case 69:
                Game.needImage[16] = true;
                Game.needImage[17 + Game.selectedSign] = true;
                if (Game.compatScore >= 0) {
                    Game.needImage[35 + Game.compatScore] = true;
                }

            case 50:
            case 52:
            case 53:
            case 55:
            case 56:
            case 57:
                Game.needImage[13] = true;
                for (k = 5; k <= 12; k++) {
                    Game.needImage[k] = true;
                }

                for (k = 29; k <= 34; k++) {
                    Game.needImage[k] = true;
                }

                // Restarts the display animation: no blink now, the first blink after 500 ms, and
                // a 3000 ms flash starting now.
                this.blinking = false;
                this.blinkInterval = 500;
                this.lastBlinkTime = now;
                this.flashing = true;
                this.flashStart = now;
                // When screen 50 is entered with Game.selectedType set, the selection moves to
                // that item and the content scrolls so the item's top is at the area's top.
                if (this.screenId == 50 && Game.selectedType > 0) {
                    k = this.findActiveIndex();
                    this.items[k].select(false);
                    this.items[Game.selectedType].select(true);
                    this.bounds.setPosition(0, -this.items[Game.selectedType].layout.top);
                }
                break;
        }

        // Walks every image slot: slots no longer needed are released, and total ends one past the
        // highest needed slot that is still empty. With slots 13 and 31 needed, 13 loaded and 31
        // empty, total is 32 and Game.loadImages(32) is called; a total of 0 means nothing needs
        // loading.
        int total = 0;
        for (k = 0; k < Game.imageCount; k++) {
            if (!Game.needImage[k]) {
                Game.images[k] = null;
            } else if (Game.images[k] == null) {
                total = k + 1;
            }
        }

        System.gc();
        if (total > 0) {
            Game.loadImages(total);
        }

        System.gc();
        // A fresh screen repaints every layer, and each item refreshes its images from the newly
        // loaded set.
        this.dirtyFlags = 0xFF;

        for (i = 0; i < this.itemCount; i++) {
            this.items[i].refreshImages();
        }

        this.layoutValid = true;
    }
}
