/**
 * A list of pieces: a hand, the pile or one line of the board. The pieces are chained through
 * Piece.next and Piece.prev from head to top; get(i) reads them in the order they were added, and a
 * removed piece leaves an empty place there, so a loop over get(i) may go on removing.
 */
final class Slot {

    Piece head;
    Piece top;
    int count;
    private Piece[] items = new Piece[8];
    private int used;

    /** Mode 0 puts the piece in front of the head; any other mode puts it after the top. */
    void add(Piece piece, int mode) {
        if (mode == 0) {
            piece.prev = null;
            piece.next = head;
            if (head != null) {
                head.prev = piece;
            } else {
                top = piece;
            }
            head = piece;
        } else {
            piece.next = null;
            piece.prev = top;
            if (top != null) {
                top.next = piece;
            } else {
                head = piece;
            }
            top = piece;
        }
        if (used == items.length) {
            Piece[] grown = new Piece[used * 2];
            System.arraycopy(items, 0, grown, 0, used);
            items = grown;
        }
        items[used++] = piece;
        count++;
    }

    void remove(Piece piece) {
        for (int i = 0; i < used; i++) {
            if (items[i] == piece) {
                items[i] = null;
                if (piece.prev != null) {
                    piece.prev.next = piece.next;
                } else {
                    head = piece.next;
                }
                if (piece.next != null) {
                    piece.next.prev = piece.prev;
                } else {
                    top = piece.prev;
                }
                piece.next = null;
                piece.prev = null;
                count--;
                return;
            }
        }
    }

    /** The place of the piece from the head, or -1. */
    int indexOf(Piece piece) {
        int i = 0;
        for (Piece p = head; p != null; p = p.next) {
            if (p == piece) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** The piece at a place from the head, or null. */
    Piece findPiece(int index) {
        Piece p = head;
        while (p != null && index-- > 0) {
            p = p.next;
        }
        return p;
    }

    /** The i-th piece added, or null once it was removed or past the end. */
    Piece get(int i) {
        return i >= 0 && i < used ? items[i] : null;
    }
}
