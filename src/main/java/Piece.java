/**
 * One domino of the set: its two ends, its id (its index in GameCanvas.allNodes), the links of the
 * list that holds it, and where and how it lies on the board.
 */
final class Piece {

    byte topValue;
    byte bottomValue;
    byte pieceId;
    Piece next;
    Piece prev;
    /** Bit 0 upright, bit 1 flipped, bit 3 laid across the end piece. */
    byte flags;
    int x;
    int y;
    int width;
    int height;
    /** Sheet module of the body, the places of the two pip tiles and their palette. */
    int bodyModule;
    int topValueX;
    int topValueY;
    int bottomValueX;
    int bottomValueY;
    int colorIndex;

    Piece(byte hi, byte lo, byte id) {
        topValue = hi;
        bottomValue = lo;
        pieceId = id;
        reset();
    }

    /** Clears what a round left: links, flags and place. */
    void reset() {
        next = null;
        prev = null;
        flags = 0;
        setOrientation(false, false);
        setPosition(0, 0);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        placeValues();
    }

    /** A lying piece is 23x12 and an upright one 12x23; a flipped one shows its ends swapped. */
    void setOrientation(boolean upright, boolean flipped) {
        flags = (byte) ((flags & ~3) | (upright ? 1 : 0) | (flipped ? 2 : 0));
        width = upright ? 12 : 23;
        height = upright ? 23 : 12;
        bodyModule = upright ? 1 : 0;
        placeValues();
    }

    private void placeValues() {
        int firstX = x + 1;
        int firstY = y + 1;
        int secondX = (flags & 1) != 0 ? firstX : x + 13;
        int secondY = (flags & 1) != 0 ? y + 13 : firstY;
        boolean flipped = (flags & 2) != 0;
        topValueX = flipped ? secondX : firstX;
        topValueY = flipped ? secondY : firstY;
        bottomValueX = flipped ? firstX : secondX;
        bottomValueY = flipped ? firstY : secondY;
    }
}
