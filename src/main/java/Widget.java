import javax.microedition.lcdui.Graphics;

/**
 * An animated instance on a sheet: one of the sheet's animations, the step it is at and where it
 * is drawn.
 */
final class Widget {

    public int x;
    public int y;
    /** True while the animation runs; a non-looping one clears it on its last step. */
    public boolean active;

    private final TextRenderer sheet;
    private int animation = -1;
    private boolean loop;
    private int step;
    private int ticks;

    Widget(TextRenderer sheet) {
        this.sheet = sheet;
    }

    /** Starts the animation from its first step. */
    void setAnimation(int animation, boolean loop) {
        this.animation = animation;
        this.loop = loop;
        reset();
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Restarts the current animation. */
    void reset() {
        step = 0;
        ticks = 0;
        active = true;
    }

    /** The current step of the animation. */
    int getStep() {
        return step;
    }

    /** Advances one tick: a step lasts its hold count (at least one tick). */
    void update() {
        int length = length();
        if (!active || length == 0) {
            return;
        }
        int hold = sheet.hold[sheet.startIndex[animation] + step];
        if (++ticks < hold) {
            return;
        }
        ticks = 0;
        if (step + 1 < length) {
            step++;
        } else if (loop) {
            step = 0;
        } else {
            active = false;
        }
    }

    /** Draws the current step's frame at x, y plus the step's offsets. */
    void draw(Graphics g) {
        if (length() == 0) {
            return;
        }
        int k = sheet.startIndex[animation] + step;
        sheet.drawFrame(g, sheet.animFrames[k], x + sheet.xOffsets[k], y + sheet.yOffsets[k], 0, 0, 0);
    }

    private int length() {
        if (sheet == null || sheet.startIndex == null || animation < 0 || animation >= sheet.startIndex.length) {
            return 0;
        }
        return sheet.frameCount[animation];
    }
}
