/**
 * One domino of the set: its two ends, its id (its index in GameCanvas.allNodes), the links of the
 * list that holds it, and where and how it lies on the board.
 */
final class Piece {

    byte topValue;
    byte bottomValue;
    byte value;
    Piece next;
    Piece prev;
    /** Bit 0 upright, bit 1 flipped, bit 3 laid across the end piece. */
    byte flags;
    int x;
    int y;
    int width;
    int height;
    /** Sheet module of the body, the places of the two pip tiles and their palette. */
    int frameIndex;
    int valueAX;
    int valueAY;
    int valueBX;
    int valueBY;
    int colorIndex;

    Piece(byte hi, byte lo, byte id) {
        topValue = hi;
        bottomValue = lo;
        value = id;
        reset();
    }

    /** Clears what a round left: links, flags and place. */
    void reset() {
        next = null;
        prev = null;
        flags = 0;
        setState(false, false);
        setPosition(0, 0);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        placeValues();
    }

    /** A lying piece is 23x12 and an upright one 12x23; a flipped one shows its ends swapped. */
    void setState(boolean upright, boolean flipped) {
        flags = (byte) ((flags & ~3) | (upright ? 1 : 0) | (flipped ? 2 : 0));
        width = upright ? 12 : 23;
        height = upright ? 23 : 12;
        frameIndex = upright ? 1 : 0;
        placeValues();
    }

    private void placeValues() {
        int firstX = x + 1;
        int firstY = y + 1;
        int secondX = (flags & 1) != 0 ? firstX : x + 13;
        int secondY = (flags & 1) != 0 ? y + 13 : firstY;
        boolean flipped = (flags & 2) != 0;
        valueAX = flipped ? secondX : firstX;
        valueAY = flipped ? secondY : firstY;
        valueBX = flipped ? firstX : secondX;
        valueBY = flipped ? firstY : secondY;
    }
}
