/**
 * A seat at the table: the person (type -1) or an opponent (its character id), its hand and its
 * scores.
 */
final class Player2 {

    /** Seat on the screen: 0 bottom, 1 left, 2 top, 3 right. */
    byte screenSide;
    /** Character id of an opponent, -1 for the person. */
    byte characterId;
    /** How well an opponent chooses, 0 to 2. */
    byte skill;
    Slot hand;
    int score;
    int totalScore;
    String label;

    Player2(byte type, byte skill) {
        characterId = type;
        this.skill = skill;
        label = type < 0 ? GameCanvas.playerName : GameCanvas.getString(5033 + type);
    }

    /** The highest double in the hand, or null. */
    Piece findHighestDouble() {
        Piece best = null;
        for (Piece p = hand.head; p != null; p = p.next) {
            if (p.topValue == p.bottomValue && (best == null || p.topValue > best.topValue)) {
                best = p;
            }
        }
        return best;
    }

    /** True while the hand still holds pieces. */
    boolean isPlaying() {
        return hand != null && hand.count > 0;
    }
}
