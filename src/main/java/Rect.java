import javax.microedition.lcdui.Graphics;

/**
 * A rectangle in pixels: left and top inside it, right and bottom just past it.
 */
public final class Rect {
    /**
     * Nothing keeps left <= right: after an intersect that leaves nothing, width() or height() can
     * be zero or negative.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Rect(Rect rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    /** The current clip of the Graphics. */
    public Rect(Graphics graphics) {
        // The clip comes as x, y, width and height; a clip at (10, 20) of 30 by 40 becomes 10, 20,
        // 40, 60.
        this(graphics.getClipX(), graphics.getClipY(), graphics.getClipX() + graphics.getClipWidth(),
                graphics.getClipY() + graphics.getClipHeight());
    }

    public final int width() {
        return right - left;
    }

    public final int height() {
        return bottom - top;
    }

    public final void translate(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /** Moves the top-left corner to (x, y) and keeps the size. */
    public final void setPosition(int x, int y) {
        // Both sides move by the same amount, so moving left from 5 to 12 adds 7 to right as well.
        translate(x - left, y - top);
    }

    /** A side given as -1 keeps its size. */
    public final void setSize(int width, int height) {
        // Only -1 keeps a side; any other negative width is taken as given.
        if (width != -1) {
            right = left + width;
        }
        if (height != -1) {
            bottom = top + height;
        }
    }

    /** Widens to the right and down. */
    public final void grow(int dw, int dh) {
        right += dw;
        bottom += dh;
    }

    /** Becomes the intersection with rect; false when nothing is left. */
    public final boolean intersect(Rect rect) {
        left = Math.max(left, rect.left);
        top = Math.max(top, rect.top);
        right = Math.min(right, rect.right);
        bottom = Math.min(bottom, rect.bottom);
        // The fields change even when the answer is false.
        return left < right && top < bottom;
    }

    /** Narrows the clip of the Graphics to this rect; false when nothing is left. */
    public final boolean clipTo(Graphics graphics) {
        graphics.clipRect(left, top, width(), height());
        // The answer is about the resulting clip, which may already have been narrower than this
        // rect.
        return graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0;
    }

    public final void applyClip(Graphics graphics) {
        // Unlike clipTo, this replaces the clip and can widen it.
        graphics.setClip(left, top, width(), height());
    }
}
