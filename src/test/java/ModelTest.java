import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The rules of the match's model classes: the order a Slot keeps, removing, the ready double. */
public class ModelTest {

    private static Piece piece(int hi, int lo, int id) {
        return new Piece((byte) hi, (byte) lo, (byte) id);
    }

    private static String order(Slot slot) {
        StringBuffer s = new StringBuffer();
        for (Piece p = slot.head; p != null; p = p.next) {
            s.append(p.pieceId);
        }
        return s.toString();
    }

    /** Mode 0 puts a piece in front, any other mode after the top; remove keeps the chain and leaves a hole in get(i). */
    @Test
    public void slotKeepsOrderAndHoles() {
        Slot slot = new Slot();
        Piece a = piece(1, 0, 1);
        Piece b = piece(2, 0, 2);
        Piece c = piece(3, 0, 3);
        slot.add(a, 1);
        slot.add(b, 0);
        slot.add(c, 2);
        assertEquals("213", order(slot));
        assertSame(c, slot.top);
        assertEquals(2, slot.indexOf(c));
        assertSame(a, slot.findPiece(1));
        slot.remove(a);
        assertEquals("23", order(slot));
        assertEquals(2, slot.count);
        assertNull(slot.get(0));
        assertSame(b, slot.get(1));
        assertSame(b, c.prev);
        slot.remove(c);
        assertSame(b, slot.top);
        assertNull(b.next);
    }

    /** The ready piece is the highest double in the hand, or none. */
    @Test
    public void readyPieceIsTheHighestDouble() {
        Player2 player = new Player2((byte) -1, (byte) 0);
        player.hand = new Slot();
        player.hand.add(piece(5, 3, 1), 1);
        assertNull(player.findHighestDouble());
        Piece two = piece(2, 2, 2);
        Piece four = piece(4, 4, 3);
        player.hand.add(two, 1);
        player.hand.add(four, 0);
        assertSame(four, player.findHighestDouble());
    }
}
