/*
 * Runs a domino game on a 128 by 128 canvas as a stack of screens, each a handler that runScreen
 * calls with 0 to enter, 1 to leave, 2 to update and 3 to paint. The thread started by the
 * constructor turns queued keys into bit masks, updates the top screen and repaints about every 76
 * ms; paint then clears dirtyFlags, whose bits ask for redraws. Screens step through sub-states
 * held in an eight-slot phase ring, and long loads run one step per tick on the loading screen.
 * Resources come from packed files indexed at start, and settings, map progress and a match
 * snapshot live in three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Supplies the display, the version property, platform requests and the final destroyApp call.
     * The constructor reads its app property, so it must be set before a GameCanvas is made.
     */
    static DominoMIDlet midlet;
    static String appVersion;
    static GameCanvas self;
    /**
     * Set by pauseGame and cleared by showNotify. While it is set, the run loop only yields and
     * paint returns without drawing.
     */
    static boolean paused;
    /**
     * Ends the run loop. Every stacked screen is then left and the shared objects are dropped
     * before destroyApp.
     */
    static boolean exitRequested;
    /**
     * Start of the current frame; the loop sleeps away whatever is left of the 76 ms budget
     * measured from it.
     */
    static long startTime;
    /**
     * The Graphics handed to paint, kept so each screen's phase 3 can draw through it; it is only
     * valid during that paint call.
     */
    static Graphics screenGraphics;
    /**
     * Counts update ticks. The blinking effects test frameNumber % 6 >= 3, which is true for three
     * ticks and false for the next three.
     */
    static int frameNumber;
    // Screen state stack
    static int[] screenStack = new int[10];
    /**
     * Index of the top entry in screenStack; -1 means no screen. With ten slots, at most ten
     * screens can be stacked.
     */
    static int screenStackTop = -1;
    /**
     * Id of the screen on top of the stack, 0 to 13, as runScreen dispatches it.
     */
    static int currentScreen = 0;
    /**
     * Redraw requests raised during updates and cleared to 0 after each paint. All eight low bits
     * together (0xFF) ask a screen to repaint everything; bit value 1 asks for the list, 2 for the
     * panel, and 512 marks a match phase that has just changed.
     */
    static int dirtyFlags = 0;
    /**
     * One row per screen side, 0 bottom, 1 left, 2 top, 3 right as arrangeHand lays hands out:
     * [0,1] figure position, [2,3] score badge, [4,5] hand centre and speech anchor, [6,7] back
     * arrow, [8,9] forward arrow, [10,11] the bar that stands for a hidden hand. Side 0 is the
     * person and has no bar, hence -1.
     */
    static final int[][] seatLayouts = {
        {64, 104, 10, 98, 64, 87, 26, 116, 102, 116, -1, -1},
        {0, 55, 10, 16, 20, 55, 12, 17, 12, 93, 7, 55},
        {66, 0, 110, 1, 64, 24, 26, 12, 102, 12, 65, 3},
        {128, 55, 117, 92, 108, 55, 116, 17, 116, 93, 119, 55}
    };
    // Write and read positions of the 8-entry phase ring buffer
    static int phaseWriteIndex;
    /**
     * Equal read and write indices mean no phase is waiting.
     */
    static int phaseReadIndex;
    /**
     * The phase most recently taken from the queue; handlePhaseChange compares it with stage to
     * detect a change.
     */
    static byte currentPhase;
    /**
     * The last phase that handlePhaseChange has seen, which the screen updates switch on.
     * forcePhase sets it to -1 so the next check always counts as a change.
     */
    static byte stage;
    /**
     * Eight slots, created by the first resetPhaseQueue; both indices wrap with & 7.
     */
    static byte[] phaseQueue;
    /**
     * Number of packed resources. resourceEntries holds two ints for each: its byte size and its
     * running offset across all the resource files.
     */
    static int resourceCount;
    static int[] resourceEntries;
    /**
     * For each resource, the number n of the file "/n" that holds it.
     */
    static byte[] resourceFileIds;
    /**
     * The running offset at which each file's data begins, so a resource's offset minus its file's
     * entry is its position inside that file.
     */
    static int[] fileStartOffsets;
    static int stringGroupCount;
    /**
     * One array of strings per group, loaded by getString on first use and kept for the rest of
     * the run.
     */
    static String[][] stringGroups;
    /**
     * Shared stream used by the resource readers; each read closes it and sets it back to null.
     */
    static DataInputStream dataStream;
    /**
     * Moves every string lookup on by eight groups per step. It is stored as byte 0 of the
     * settings record and restored by loadSettings.
     */
    static int stringBlock;
    static int previousHeldKeys;
    /**
     * Keys held down after the last updateKeys, as KEY_ bit flags; previousHeldKeys keeps the
     * value from the tick before, so a key that just went down is in heldKeys but not in
     * previousHeldKeys.
     */
    static int heldKeys;
    /**
     * Ring of 16 key events written on the event thread by keyPressed and keyReleased and drained
     * on the game thread by updateKeys.
     */
    static int[] keyEvents = new int[16];
    /**
     * Read index of the 16-entry key event buffer, while keyWriteIndex is the write index.
     */
    static int keyReadIndex;
    static int keyWriteIndex;
    /**
     * Keys both pressed and released since the previous tick, so a tap shorter than one frame
     * still registers once.
     */
    static int tappedKeys;
    /**
     * Raw key code of the last press, read by multi-tap name entry; the profile screen clears it
     * every tick so each press is used once.
     */
    static int lastKeyCode;
    static Random random;
    /**
     * A 16 by 16 block of 0x88000000 pixels, black with alpha 0x88, built on the first
     * drawBackdrop call and reused.
     */
    private static int[] backdropTile = null;
    /**
     * One row per game mode, four rules each: [0] how the first leader is found (0 highest double,
     * 1 pieces drawn from the pile, otherwise hand totals), [1] 1 lets a double become a spinner
     * on a four-column board, [2] the most draws per turn, where 0 also hides the pile, [3] 1
     * forbids drawing after a play.
     */
    static final byte[][] MODE_RULES = {
        {0, 1, 127, 1}, {0, 1, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0}, {0, 1, 1, 0}, {1, 0, 1, 1}, {2, 1, 0, 1}
    };
    static TextRenderer iconRenderer;
    static Widget upArrow;
    static Widget downArrow;
    static Widget leftArrow;
    static Widget rightArrow;
    /**
     * Labels and ids of the list that drawList shows, at most ten. A negative id marks a disabled
     * item, drawn in style 2 and not accepted by moveCursor.
     */
    static String[] labels = new String[10];
    static int[] itemIds = new int[10];
    /**
     * Keys that move the list cursor forward and back. showList picks left and right for the row
     * of map cells and up and down for every other list.
     */
    static int downMask;
    static int upMask;
    static int listX;
    static int listY;
    static int listAnchor;
    static int itemCount;
    static int cursorIndex;
    /**
     * Id of the item under the cursor, negative when that item is disabled; screens compare it
     * with command ids after moveCursor returns true.
     */
    static int pendingCommand;
    /**
     * Index of the top visible row; drawList draws visibleRows rows from it.
     */
    static int firstVisibleRow;
    static int visibleRows;
    static int arrowLeftX;
    static int arrowRightX;
    static int arrowY;
    /**
     * 1 is the row of five map cells drawn side by side; any other value draws a vertical list of
     * labels.
     */
    static byte listType;
    /**
     * Score a player, or a team in team play, must reach to end the match; read from stat 3 of the
     * chosen cell.
     */
    static int targetScore;
    static Widget selectionArrow;
    static TextRenderer listFont;
    /**
     * Next text id for the auto-play announcement, cycling through 4000 to 4118.
     */
    private static int nextAutoPlayTextId;
    private static boolean cheatsEnabled = false;
    private static boolean autoPlay = false;
    /**
     * Key sequences checked by checkCheatCodes, one row each. Row 0 unlocks all the others, whose
     * effects depend on the screen that is showing.
     */
    private static final int[][] cheatCodes = {
            {GameCanvas.KEY_NUM7, GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM1, GameCanvas.KEY_NUM1},
            {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM1}, {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM2},
            {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM3}, {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM4},
            {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM5}, {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM7},
            {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM8}, {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM9},
            {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM0}, {GameCanvas.KEY_STAR, GameCanvas.KEY_NUM0, GameCanvas.KEY_POUND}};
    /**
     * How many keys of each sequence have been matched so far; a wrong key sets the count back to
     * 0.
     */
    private static int[] cheatProgress = new int[cheatCodes.length];
    /**
     * Bytes built by buildGameState at the start of each turn and written as the GLDFI record.
     */
    private static byte[] matchSnapshot;
    /**
     * A snapshot read back from GLDFI, or copied from matchSnapshot when a match is left, and used
     * once by the next startRound to resume.
     */
    private static byte[] savedSnapshot;
    /**
     * Saved soft key labels, two slots per pushed level: left then right.
     */
    private static int[] softKeyLabelStack = new int[10];
    private static int menuDepth;
    /**
     * String ids of the soft key labels; 0 draws nothing on that side.
     */
    private static int rightSoftKeyLabel;
    private static int leftSoftKeyLabel;
    /**
     * Selected panel button: 0 the left one, 1 the right one.
     */
    private static byte panelChoice;
    /**
     * Opening step 0 to 4; only at 4 is the panel fully open and taking keys.
     */
    private static byte panelOpenStep;
    private static String panelText;
    /**
     * Panel options: 1 confirm closes it, 2 adds left and right buttons and also closes on
     * confirm, 8 grows it open, 16 uses bodyRenderer, 32 fills it dark blue, 64 draws the
     * background image behind it.
     */
    private static int panelFlags;
    private static int panelLeftX;
    private static int panelTopY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Lines that fit in the panel. scrollY, a line index, moves by this many lines per key press.
     */
    private static int visibleLines;
    private static int leftButtonX;
    private static int rightButtonX;
    private static int buttonRowY;
    private static int scrollY;
    private static int totalLines;
    private static int panelTextAnchor;
    private static int panelTextX;
    private static int panelTextY;
    private static int scrollArrowX;
    private static int upArrowY;
    private static int downArrowY;
    private static TextRenderer panelFont;
    private static int panelIconX;
    private static int panelIconY;
    private static Image panelIcon;
    /**
     * Percent chance, by opponent skill 0 to 2, that playForComputer looks for its best move
     * instead of taking a random legal one.
     */
    static final int[] SKILL_CHANCES = {70, 80, 90};
    static final int[] bonusValues = {5, 10, 20};
    /**
     * Eighteen (first text id, count) pairs: three speech styles times six event types. Style 1
     * with event 2 is pair 8, which gives the ids 4054 to 4062.
     */
    private static final int[] speechTextRanges = {
        4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6,
        4036, 7, 4043, 5, 4048, 6, 4054, 9, 4063, 7,
        4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8,
        4099, 9, 4108, 4, 4112, 7
    };
    /**
     * Three values per character, sixteen characters: [0] its speech style for speechTextRanges,
     * [1] the resource id of its sprite sheet, [2] its colour variant.
     */
    private static final int[] CHARACTER_DATA = {
        0, 3, 0, 1, 4, 1, 1, 5, 1, 2, 3, 1, 0, 6, 1,
        0, 6, 0, 2, 3, 4, 0, 4, 2, 2, 5, 1, 1, 5, 4,
        0, 6, 1, 1, 6, 1, 2, 3, 3, 1, 4, 1, 1, 6, 0,
        2, 5, 0
    };
    /**
     * Coins needed to unlock each of the seven map levels; level 0 needs none.
     */
    static final int[] UNLOCK_COINS = {0, 500, 1000, 3000, 12000, 60000, 230000};
    /**
     * Cost of playing a cell on each level, each price three times the one before.
     */
    static final int[] matchPrices = {50, 150, 450, 1350, 4050, 12150, 36450};
    /**
     * Coins paid for a level at 100 percent completion; claimBonus scales it by completionPercent.
     */
    static final int[] completionBonuses = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    /**
     * Four neighbours per level: the level reached with left, right, up and down on the map, read
     * as stats 1 to 4 of lookupStat.
     */
    static final byte[] NEIGHBOUR_LEVELS = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2, 6, 6, 1, 3, 3, 3, 6, 0, 5, 4, 0, 0};
    /**
     * Nine stats per cell, five cells per row: [0] mode, [1] highest pip, [2] columns, [3] target
     * score divided by ten, [4] players (5 means two teams of two), [5] hand size, [6..8] the
     * opponents, which also pick story pictures and names; -1 marks an unused slot. Row 7 is read
     * for the story cells.
     */
    static final byte[] CELL_TABLE = {1, 6, 2, 2, 4, 5, 0, 1, 2, 0, 6, 2, 2, 4, 5, 1, 4, 0, 3, 6, 2, 5, 4, 5, 0, 1, 2, 0, 9, 4, 2, 2, 10, 1, -1, -1, 2, 6, 2, 5, 4, 5, 2, 1, 4, 2, 9, 4, 10, 4, 8, 3, 0, 2, 3, 9, 4, 10, 2, 10, 3, -1, -1, 7, 6, 4, 6, 4, 5, 5, 2, 1, 0, 6, 4, 3, 2, 7, 4, -1, -1, 1, 9, 4, 3, 4, 10, 5, 2, 3, 6, 6, 4, 8, 4, 5, 3, 5, 4, 2, 6, 2, 15, 2, 7, 2, -1, -1, 4, 6, 2, 10, 4, 5, 0, 1, 5, 3, 9, 4, 15, 4, 8, 0, 1, 3, 7, 6, 2, 8, 2, 10, 5, -1, -1, 7, 6, 4, 10, 4, 5, 6, 8, 7, 4, 9, 4, 20, 4, 8, 6, 8, 7, 6, 6, 2, 10, 2, 7, 6, -1, -1, 5, 6, 2, 10, 4, 5, 7, 8, 10, 1, 9, 4, 5, 2, 10, 10, -1, -1, 1, 9, 4, 8, 5, 10, 8, 10, 6, 0, 9, 4, 8, 4, 8, 8, 6, 7, 2, 6, 2, 30, 5, 5, 7, 10, 11, 4, 9, 2, 30, 4, 8, 11, 8, 7, 5, 6, 2, 12, 5, 7, 11, 10, 8, 7, 9, 4, 17, 2, 15, 11, -1, -1, 4, 9, 2, 40, 2, 7, 8, -1, -1, 3, 9, 4, 30, 5, 8, 8, 10, 9, 5, 6, 2, 15, 4, 5, 9, 11, 7, 6, 6, 4, 15, 5, 5, 9, 10, 7, 0, 9, 4, 15, 5, 8, 12, 10, 13, 7, 9, 4, 20, 5, 8, 12, 10, 14, 6, 9, 4, 20, 4, 8, 12, 13, 14, 4, 9, 2, 50, 5, 8, 14, 10, 13, 5, 6, 2, 20, 2, 7, 15, -1, -1, 0, 0, 0, 0, 2, 0, 10, -1, -1, 0, 0, 0, 0, 3, 0, 15, 10, -1};
    /**
     * String ids by index, -1 for none: 0 to 3 map notices, 4 and 5 board hints, 7 the talk when a
     * previous winner leads, 10 to 41 mode hints in blocks of eight, 42 to 49 opening talk per
     * mode.
     */
    private static final int[] textIds = {7030, 7031, 7032, 7033, 7028, 7026, 7027, 7022, 7029, 7025, 7009, 7009, 7010, 7010, 7011, 7012, 7013, 7014, 7015, -1, 7015, 7015, 7015, 7016, 7016, -1, 7024, 7023, 7024, 7024, 7024, 7024, 7024, 7023, 7017, 7017, -1, -1, -1, 7017, 7018, -1, 7019, 7019, 7020, 7020, 7020, 7019, 7020, 7021};
    /**
     * Coin value of each prize slot, paid once when it is cashed in the shop, and shown in its
     * unlock notice.
     */
    static final int[] BONUS_THRESHOLDS = {500, 700, 1000, 20000, 300000};
    /**
     * True when no blocking panel is open in the match; while false, updateMatch sends every key
     * to the panel.
     */
    private static boolean panelClosed;
    /**
     * Character offsets built by splitLines so drawPanel can cut out the visible lines of a
     * scrolling panel.
     */
    public static int[] lineBreaks;
    private static boolean musicOn;
    /**
     * Nineteen clips read from resources 15 to 33, indexed by song id minus 15.
     */
    private static byte[][] soundData;
    /**
     * Slot of the clip loaded in musicPlayer, or -1 when none is.
     */
    private static int currentSongSlot;
    private static Player musicPlayer;
    /**
     * Last song id and loop count asked of startSong, kept so resumeSong can restart them after a
     * pause.
     */
    private static int currentSound = -1;
    private static int currentLoops = -1;
    /**
     * Steps each loading task counts before its progress bar gives way to the status text, for
     * tasks 0 to 6.
     */
    private static final byte[] LOAD_STEP_COUNTS = {16, 10, 12, 4, 7, 6, 8};
    private static int loadTask;
    private static int loadStep;
    private static int loadStepCount;
    private static String promptText;
    private static String hintText;
    /**
     * False until the first map load, which always shows hint 2003; later loads pick one at
     * random.
     */
    private static boolean introShown = false;
    /**
     * Title list commands. Entry 0 becomes continue (8001) or new game (8002), and the links entry
     * is set to 0, which addItem skips, when links are unavailable.
     */
    static int[] commandIds = {8002, 8017, 8004, 8008, 8009};
    /**
     * With five commands this is 2, the slot of 8004, the links item.
     */
    private static final int LINKS_ITEM_INDEX = commandIds.length - 3;
    private static int linksIconX;
    private static int linksIconY;
    private static Image linksIcon;
    /**
     * Makes the links item blink on the title; it is cleared and the settings saved once the links
     * screen opens.
     */
    private static boolean highlightLinks;
    /**
     * True when a progress record was read or a profile has been confirmed; without it,
     * saveProgress and writeSnapshotRecord delete their records instead.
     */
    private static boolean hasProgress;
    private static byte hasHelpText;
    private static boolean hintsEnabled;
    private static boolean lessTalk;
    private static boolean vibrationEnabled;
    /**
     * One bit per textIds index already shown, so every notice, hint and talk text appears once
     * per saved game.
     */
    private static long shownHints;
    private static TextRenderer titleSheet;
    /**
     * The 91 pieces of a double-twelve set, built once at load. A piece's id is its index here,
     * and the smaller sets use the first 28 or 55.
     */
    private static Piece[] allNodes;
    /**
     * The piece played first, at the middle of the board; null until the first play of a round.
     */
    static Piece firstPiece;
    /**
     * Value a piece must match on each column, -1 while the column is not yet open.
     */
    static byte[] openEnds;
    /**
     * The lines of pieces growing out from firstPiece, one Slot each.
     */
    static Slot[] columns;
    private static Slot stockPile;
    static Player2[] players;
    private static Player2 activePlayer;
    private static byte activeIndex;
    /**
     * First piece of each seat's visible window of up to five pieces.
     */
    private static Piece[] firstShown;
    /**
     * Ticks left before a computer player moves.
     */
    private static int turnDelay;
    /**
     * Column of the move under way: -1 for the first piece, -2 for a piece drawn from the pile.
     */
    private static int selectedColumn;
    /**
     * First index in layoutSheet of the path groups for the chosen board layout, one group per
     * column.
     */
    private static int layoutOffset;
    private static int lastHit;
    /**
     * One bit per seat whose figure is animating and drawn over the board.
     */
    private static int animatedPlayers;
    private static int pendingCount;
    private static int handLeftX;
    private static int handRightX;
    /**
     * Players who have passed since the last play; when it reaches numPlayers the round is
     * blocked.
     */
    private static byte passCount;
    /**
     * Pieces drawn by the active player this turn; nextTurn sets it back to 0.
     */
    private static byte drawCount;
    private static byte phaseTicks;
    private static byte boardLayout;
    /**
     * Seat that won the last round, or -1 before a round has been won.
     */
    private static byte lastWinner;
    private static byte failCount;
    private static byte leadSlot;
    private static byte savedSlot;
    /**
     * x, y and orientation flags from computeTarget for the piece about to be placed.
     */
    private static int[] placeTarget;
    /**
     * Totals shown beside each seat; they are copied from the real totals when a round starts, a
     * play scores or a round ends.
     */
    private static int[] displayedScores;
    /**
     * Seats sorted by standing, filled by showRoundResult and listed by phase 12.
     */
    private static int[] playerOrder;
    /**
     * Per column the next target's x, y and flags, plus 1 or 2 from the target's flag bit 1, as
     * updateColumnMarker fills them.
     */
    private static int[][] columnTargets;
    private static Piece chosenPiece;
    private static Piece cursorNode;
    /**
     * Hides the hand cursor and scroll arrows and lets paintMatch show the opponents' hands, at a
     * round's end.
     */
    private static boolean noCursor;
    /**
     * True after a pass, so that in mode 6 the next player may also use the passer's line.
     */
    private static boolean lastPlayerPassed;
    static boolean teamPlay;
    private static String speechText;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int speechTicks;
    private static int speechDuration;
    private static byte speakerIndex;
    /**
     * Picked from 200 to 500 each round; turnDelay then becomes 2 + randomDelay / 100, which is 4
     * to 7 ticks.
     */
    private static int randomDelay;
    /**
     * Seat that emptied its hand, or -1 when the round ended blocked.
     */
    private static byte wentOutIndex;
    /**
     * Match settings read by loadMatchSettings from the chosen cell.
     */
    static byte mode;
    static byte highestPip;
    static byte columnCount;
    static byte numPlayers;
    static byte handSize;
    static byte firstOpponent;
    static byte secondOpponent;
    static byte thirdOpponent;
    /**
     * Current and final position of movingPiece while phase 9 animates it.
     */
    private static int moveX;
    private static int moveY;
    private static int moveToX;
    private static int moveToY;
    private static Piece movingPiece;
    /**
     * Bounding box of the placed pieces in board coordinates, reset to the point 64, 55 each round
     * and used as the scroll limits.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * Board scroll: offsetY steps toward targetOffsetY by 8 per tick. offsetX and targetOffsetX
     * also drive the map's horizontal slide.
     */
    private static int offsetX;
    private static int offsetY;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static Image boardImage;
    private static Image panelPicture;
    private static TextRenderer pieceSheet;
    private static TextRenderer hudSheet;
    private static TextRenderer layoutSheet;
    private static TextRenderer accessorySheet;
    private static TextRenderer[] figureSheets;
    private static Widget[] figures;
    private static Widget actionMenu;
    private static Widget cursorSprite;
    private static Widget[] columnMarkers;
    private static Widget backArrow;
    private static Widget forwardArrow;
    /**
     * 128 by 128 offscreen image holding the current backdrop, which several screens draw before
     * their own content.
     */
    static Image background;
    static Graphics backgroundGraphics;
    private static int pictureX;
    private static int subMenuIndex;
    private static String resultText;
    /**
     * Items of the match menu; entry 2 is set to 0, which hides it, while hasHelpText is non-zero.
     */
    static final int[] menuLabelIds = {8005, 8019, 8007, 8006, 8008, 8010, 8009};
    /**
     * Items of the options list; openMenuPanel sets or clears the last three depending on the
     * screen underneath.
     */
    static final int[] menuOptionIds = {8011, 8013, 8014, 8018, 8015, 8010, 8016};
    /**
     * Places of the reset, rules and help items in the options list, filled only when the list is
     * opened from the title. With 7 option ids they are 4, 5 and 6.
     */
    private static final int RESET_SLOT = menuOptionIds.length - 3;
    private static final int RULES_SLOT = RESET_SLOT + 1;
    private static final int HELP_SLOT = RULES_SLOT + 1;
    /**
     * Which menu panel is open: -1 none yet, 0 the main list, 1 the options, 2 to 6 the yes/no
     * questions 8025 to 8029.
     */
    private static byte currentChoiceKind;
    private static int menuTop;
    private static String listTitle;
    /**
     * Result per level and cell: 0 locked, 1 open but not yet placed, 2 to 5 the best placing,
     * where 2 is first.
     */
    private static byte[][] cellLevels = new byte[7][5];
    /**
     * Bit per level unlocked on the map; claimedLevels has a bit per level whose completion bonus
     * was paid.
     */
    private static byte unlockedLevels;
    private static byte claimedLevels;
    private static byte lastLevel;
    private static byte lastCell;
    /**
     * Coins to spend on cells. rankingPoints tracks the sum of pointsForLevel over all cells.
     */
    private static int coins;
    private static int rankingPoints;
    /**
     * Selected cell 0 to 4 of the current level.
     */
    private static byte cursorCol;
    /**
     * Map level 0 to 6, or 7 for the story row.
     */
    private static byte currentLevel;
    private static int markerX;
    private static int markerY;
    private static int markerTargetX;
    private static int markerTargetY;
    /**
     * String id of the map title: 5057 while browsing levels, 5058 on a level's cells.
     */
    private static int mapTitleId;
    /**
     * Prize slot whose unlock dialog is waiting, or -1.
     */
    private static byte pendingItem;
    /**
     * Asks the title to open straight on its list instead of the press-a-key prompt.
     */
    private static boolean returnToTitleList;
    private static String levelNameLine;
    private static String statusLine;
    private static String detailLine;
    private static String footerLine;
    private static TextRenderer mapSheet;
    private static TextRenderer cellSheet;
    private static Widget levelArrow;
    private static Widget mapFlag;
    private static Widget modeIcon;
    private static TextRenderer mainMenuSprite;
    private static TextRenderer boardWidget;
    private static TextRenderer detailWidget;

    /**
     * Page of the rules screen; rulesFromMatch limits it to three pages about the current match.
     */
    private static byte rulesPage;
    private static boolean rulesFromMatch;
    /**
     * Rule text ids for each mode, joined with blank lines by buildModeRulesText.
     */
    private static final int[][] modeRuleIds = {{6000, 6001, 6019, 6017, 6002, 6006, 6007, 6003, 6004}, {6000, 6001, 6008, 6017, 6002, 6006, 6007, 6003, 6004}, {6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004}, {6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004}, {6016, 6017, 6021, 6019, 6002, 6006, 6007, 6003, 6004}, {6000, 6022, 6023, 6024, 6002, 6006, 6007, 6003, 6004}, {6009, 6010, 6011, 6012, 6013, 6003, 6005}, {6014, 6015, 6017, 6002, 6007, 6003, 6005}};
    /**
     * Characters cycled by each digit key 0 to 9 in multi-tap entry; the last character of each
     * group is the digit itself.
     */
    private static final char[][] charGroups = {{'0'}, {'-', '.', '@', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    static String playerName;
    private static String teamName;
    private static byte talkStyle;
    private static byte avatarLook;
    private static byte accessory;
    private static int skillLevel;
    /**
     * Profile row 0 to 5 under the cursor, or 6 while the empty-field warning panel is open.
     */
    private static byte optionRow;
    /**
     * Working copies edited on the profile screen; they replace the real values only when the
     * profile is confirmed.
     */
    private static byte editTalkStyle;
    private static byte editAvatarLook;
    private static byte editAccessory;
    private static int editSkillLevel;
    private static StringBuffer nameBuffer;
    private static StringBuffer teamBuffer;
    /**
     * Multi-tap state: the key code being cycled, the position in its character group, and ticks
     * left before the character is fixed.
     */
    private static int lastChar;
    private static int charRepeat;
    private static int charTimer;
    private static Widget leftSpinner;
    private static Widget rightSpinner;
    /**
     * Top of the avatar preview, sliding from 148 up to 113.
     */
    private static int previewY;
    /**
     * Rows of the story picture revealed so far.
     */
    private static int revealTop;
    private static int revealBottom;
    private static int storyPage;
    private static Image[] storyImages;
    private static String messageText;
    /**
     * Page 0 to 4 of the end summary.
     */
    private static byte messageStep;
    private static final int[] prizeNameIds = {8032, 8033, 8034, 8035, 8036};
    /**
     * Bit per prize slot: unlocked for viewing, and, in cashedPrizes, already cashed in the shop.
     */
    private static byte unlockedPrizes;
    private static byte cashedPrizes;
    private static int prizeImageY;
    private static int descY;
    /**
     * Coin figure shown while the shop counts up.
     */
    private static int displayedCoins;
    private static Image prizeImage;
    private static Image overlayImage;
    /**
     * Help page 0 to 8.
     */
    private static int helpPage;
    private static String helpPageText;
    private static TextRenderer smallFont;
    private static TextRenderer bodyRenderer;
    private static TextRenderer defaultTextRenderer;
    /**
     * Person's place in playerOrder after a round, 0 for first.
     */
    private static int personRank;

    // Bit flags of the keys
    private static final int KEY_NUM0 = 0x0001;
    private static final int KEY_NUM1 = 0x0002;
    private static final int KEY_NUM2 = 0x0004;
    private static final int KEY_NUM3 = 0x0008;
    private static final int KEY_NUM4 = 0x0010;
    private static final int KEY_NUM5 = 0x0020;
    private static final int KEY_NUM6 = 0x0040;
    private static final int KEY_NUM7 = 0x0080;
    private static final int KEY_NUM8 = 0x0100;
    private static final int KEY_NUM9 = 0x0200;
    private static final int KEY_POUND = 0x0400;
    private static final int KEY_STAR = 0x0800;
    /**
     * Soft keys sit at bits 14 and 15 and the directions and fire at 17 to 21, all below 8388608
     * (bit 23), the limit queueKeyEvent accepts.
     */
    private static final int KEY_SOFT2 = 0x4000;
    private static final int KEY_SOFT1 = 0x8000;
    private static final int KEY_UP = 0x20000;
    private static final int KEY_LEFT = 0x40000;
    private static final int KEY_RIGHT = 0x80000;
    private static final int KEY_DOWN = 0x100000;
    private static final int KEY_FIRE = 0x200000;

    /**
     * Saves the current soft key labels first, so the new screen can set its own and popState can
     * bring the old pair back. The enter handler then runs, followed by a full redraw request and
     * a collection.
     */
    private static void pushState(int state) {
        pushSoftKeyLabels();
        screenStack[++screenStackTop] = state;
        currentScreen = state;
        runScreen(currentScreen, 0);
        dirtyFlags |= 0xFF;
        System.gc();
    }

    /**
     * The leaving screen's handler runs before the index drops, and the screen below gets no enter
     * call, so it resumes with the state it had.
     */
    private static void popState() {
        runScreen(currentScreen, 1);
        currentScreen = screenStack[--screenStackTop];
        popSoftKeyLabels();
        dirtyFlags |= 0xFF;
        System.gc();
    }

    /**
     * Swaps the top screen without changing the stack depth: leave the old one, stop its music,
     * blank both soft keys, then enter the new one.
     */
    private static void replaceState(int state) {
        runScreen(currentScreen, 1);
        stopSong();
        setMenuIds(0, 0);
        screenStack[screenStackTop] = state;
        currentScreen = state;
        runScreen(currentScreen, 0);
        dirtyFlags |= 0xFF;
        System.gc();
    }

    /**
     * Leaves every stacked screen from the top down, then starts over with a single entry. With
     * -1, as run passes at exit, no handler matches, so nothing is entered.
     */
    private static void resetStates(int state) {
        while (screenStackTop >= 0) {
            runScreen(screenStack[screenStackTop], 1);
            screenStackTop--;
        }
        screenStack[screenStackTop = 0] = currentScreen = state;
        runScreen(currentScreen, 0);
        System.gc();
    }

    /**
     * Id of the screen directly under the top one, or -1 when fewer than two are stacked.
     */
    private static int previousState() {
        return screenStackTop <= 0 ? -1 : screenStack[screenStackTop - 1];
    }

    /**
     * The write index moves before the store, so slot phaseWriteIndex holds the newest phase.
     * Eight slots leave room for seven pending phases; an eighth makes the indices equal again and
     * reads as empty.
     */
    private static void queuePhase(byte newPhase) {
        phaseWriteIndex = (phaseWriteIndex + 1) & 7;
        phaseQueue[phaseWriteIndex] = newPhase;
    }

    /**
     * Mirrors queuePhase: the read index moves first, then the phase at it becomes current.
     */
    private static void dequeuePhase() {
        phaseReadIndex = (phaseReadIndex + 1) & 7;
        currentPhase = phaseQueue[phaseReadIndex];
    }

    private static void resetPhaseQueue(byte newPhase) {
        // Created here on first use; queuePhase and dequeuePhase rely on an earlier reset.
        if (phaseQueue == null) {
            phaseQueue = new byte[8];
        }
        phaseReadIndex = 0;
        phaseWriteIndex = 0;
        // Equal indices mean the queue is empty, and the current phase is set to the given phase.
        phaseQueue[phaseReadIndex] = currentPhase = newPhase;
    }

    private static void forcePhase(byte newPhase) {
        resetPhaseQueue(newPhase);
        // -1 never equals a stored phase here, so the next change check runs its handling even if
        // the new phase equals the last handled phase.
        stage = -1;
    }

    /**
     * Runs the one-time actions of a new phase when currentPhase differs from stage, then records
     * it and asks for a full redraw. The match-only actions: phase 9 starts the active seat's
     * figure, 17 plays song 27 when the person's side won (seat 0, or partner seat 2 in team play)
     * and 24 otherwise, 4 puts label 5001 on the right soft key, and leaving 13 clears the
     * speaker.
     */
    private static void handlePhaseChange() {
        if (currentPhase != stage) {
            if (currentScreen == 4) {
                dirtyFlags |= 512;
                if (currentPhase == 9) {
                    animatedPlayers |= 1 << activeIndex;
                }
                if (currentPhase == 17) {
                    playSong(((lastWinner == 0) || (teamPlay && lastWinner == 2)) ? 27 : 24);
                }
                if (currentPhase == 4) {
                    setMenuIds(5001, -1);
                }
                if (stage == 13) {
                    speakerIndex = -1;
                }
            }
            stage = currentPhase;
            dirtyFlags |= 0xFF;
        }
    }

    /**
     * First step of a screen's update: a queued phase becomes current, then the change check runs.
     */
    private static void prepareFrame() {
        nextPhase();
        handlePhaseChange();
    }

    /** Makes the next queued phase current, if one is queued. */
    private static void nextPhase() {
        if (phaseReadIndex != phaseWriteIndex) {
            dequeuePhase();
        }
    }

    /**
     * The end of the map's slide: the browse sub-state 7 after sliding back to the map, the detail
     * sub-state 8 after sliding to the detail page.
     */
    private static void finishMapSlide() {
        resetPhaseQueue(targetOffsetX < 0 ? (byte) 8 : (byte) 7);
    }

    /**
     * Dispatches one phase to a screen: 0 enter, 1 leave, 2 update, 3 paint. Ids outside 0 to 13,
     * such as -1, do nothing.
     */
    private static void runScreen(int screenId, int phase) {
        switch (screenId) {
            case 0:
                runSplashScreen(phase);
                return;
            case 1:
                runLoadingScreen(phase);
                return;
            case 2:
                runTitleScreen(phase);
                return;
            case 3:
                runSoundPromptScreen(phase);
                return;
            case 4:
                runMatchScreen(phase);
                return;
            case 5:
                runMenuScreen(phase);
                return;
            case 6:
                runMapScreen(phase);
                return;
            case 7:
                runRulesScreen(phase);
                return;
            case 8:
                runProfileScreen(phase);
                return;
            case 9:
                runStoryScreen(phase);
                return;
            case 10:
                runHelpScreen(phase);
                return;
            case 11:
                runSummaryScreen(phase);
                return;
            case 12:
                runShopScreen(phase);
                return;
            case 13:
                runLinkScreen(phase);
        }
    }

    /**
     * One-time start-up, before the splash screen.
     */
    private static void initialize() {
        loadResourceIndex();
    }

    /**
     * Reads the index at the start of file "/0": an int header size, the resource count, the
     * string group count, then per resource a UTF name (skipped), its size and its file number.
     * Offsets run on across files from 4 + header size; with a 100 byte header and sizes 10 and
     * 20, the first two resources sit at 104 and 114. Any failure is ignored and leaves the index
     * partly built.
     */
    private static void loadResourceIndex() {
        try {
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/0"));
            int hdrSize = dataStream.readInt();
            int dataOffset = 4 + hdrSize;
            resourceCount = dataStream.readUnsignedShort();
            stringGroupCount = dataStream.readUnsignedByte();
            resourceEntries = new int[resourceCount << 1];
            resourceFileIds = new byte[resourceCount];
            stringGroups = new String[stringGroupCount][];
            int maxFileId = 0;
            for (int i = 0; i < resourceCount; i++) {
                dataStream.readUTF();
                int resSize = dataStream.readUnsignedShort();
                int fileId = dataStream.read();
                resourceEntries[(i << 1) + 0] = resSize;
                resourceEntries[(i << 1) + 1] = dataOffset;
                resourceFileIds[i] = (byte) fileId;
                if (fileId > maxFileId) {
                    maxFileId = fileId;
                }
                dataOffset += resSize;
            }
            // Sized for file ids 0 to maxFileId plus one spare slot.
            fileStartOffsets = new int[maxFileId + 2];
            int currentFileId = 0;
            fileStartOffsets[0] = 0;
            // File numbers must rise by one at a time in resource order: each change of file id
            // moves currentFileId on by one and records the offset of that file's first resource.
            for (int j = 0; j < resourceCount; j++) {
                if (resourceFileIds[j] != currentFileId) {
                    currentFileId++;
                    fileStartOffsets[currentFileId] = resourceEntries[(j << 1) + 1];
                }
            }
            dataStream.close();
            dataStream = null;
            stringBlock = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one resource: opens its file, skips to its place (its offset minus the file's start)
     * and reads exactly its size into a new array. Any exception returns null.
     */
    private static byte[] readResource(int id) {
        int resSize = resourceEntries[(id << 1) + 0];
        int resOffset = resourceEntries[(id << 1) + 1];
        int fileId = resourceFileIds[id];
        byte[] buf = new byte[resSize];
        try {
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/" + fileId));
            int skip = resOffset - fileStartOffsets[fileId];
            if (skip > 0) {
                dataStream.skip(skip);
            }
            dataStream.readFully(buf);
            dataStream.close();
            dataStream = null;
        } catch (Exception ex) {
            return null;
        }
        return buf;
    }

    /**
     * Wraps a resource's bytes so they can be parsed with DataInputStream calls.
     */
    private static DataInputStream openResourceStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readResource(id)));
    }

    private static Image loadImage(int id) {
        byte[] buf = readResource(id);
        return Image.createImage(buf, 0, buf.length);
    }

    // Ids are group * 1000 + index; groups are loaded lazily from resource 69 + group
    public static String getString(int id) {
        // Each step of stringBlock moves the lookup 8 groups further. With stringBlock 1, id
        // 7030 becomes 15030, giving group 14, index 30, loaded from resource 83.
        int resId = id + stringBlock * 8 * 1000;
        // Groups start at 1000, so ids 1000 to 1999 are group 0. With stringBlock 0, id 5015 is
        // group 4, index 15, read from resource 73.
        int groupIdx = resId / 1000 - 1;
        int stringIdx = resId % 1000;
        // An id whose group lies outside stringGroupCount yields an empty string without any
        // resource read.
        if (groupIdx < 0 || groupIdx >= stringGroupCount) {
            return "";
        }
        if (stringGroups[groupIdx] == null) {
            // A group resource holds a short count, then for each string a short length and that
            // many ISO-8859-1 bytes.
            int j = 0;
            try {
                DataInputStream dis = openResourceStream(69 + groupIdx);
                int count = dis.readShort();
                stringGroups[groupIdx] = new String[count];
                while (j < count) {
                    byte[] strBuf = new byte[dis.readShort()];
                    dis.readFully(strBuf);
                    stringGroups[groupIdx][j] = new String(strBuf, "ISO-8859-1");
                    j++;
                }
            } catch (Exception ex) {
            }
        }
        return stringGroups[groupIdx][stringIdx];
    }

    private static void setStringBlock(int value) {
        stringBlock = value;
    }

    /**
     * Called on the event thread. It only queues the key, so the game thread sees it at its next
     * updateKeys; the raw code is also kept for multi-tap entry.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        queueKeyEvent(keyToFlag(keyCode), 1);
    }

    protected final void keyReleased(int keyCode) {
        queueKeyEvent(keyToFlag(keyCode), 0);
    }

    // Appends to a 16-entry ring buffer; the top bit marks a press
    private static void queueKeyEvent(int flag, int pressed) {
        // One slot always stays empty to tell full from empty. When full, every queued event and
        // all held keys are dropped instead of adding this one.
        if ((keyWriteIndex + 1 & 15) == keyReadIndex) {
            clearInputState();
            return;
        }
        // Unmapped keys give flag 0 and are ignored.
        if (flag > 0 && flag < 8388608) {
            // Shifting an int by -1 uses only the low five bits of the distance, so it is a shift
            // by 31: a press sets the top bit.
            keyEvents[keyWriteIndex] = (pressed << -1) | flag;
            keyWriteIndex = (keyWriteIndex + 1) & 15;
        }
    }

    /**
     * Applies all queued events once per tick. changed collects toggles against heldKeys, so a
     * press counts only when the key is not already down and a release only when it is. A press
     * and release of fire in the same tick toggle twice and leave heldKeys as it was, but fire
     * lands in both masks and therefore in tappedKeys.
     */
    private static void updateKeys() {
        int changed = 0;
        int pressedThisFrame = 0;
        int releasedThisFrame = 0;
        while (keyReadIndex != keyWriteIndex) {
            // The unsigned shift by -1 is a shift by 31, giving 1 for a press and 0 for a release.
            int isPress = keyEvents[keyReadIndex] >>> -1;
            int bit = keyEvents[keyReadIndex] & 0x7fffffff;
            if (isPress == 1) {
                if (((heldKeys ^ changed) & bit) != bit) {
                    changed ^= bit;
                    pressedThisFrame |= bit;
                }
            } else if (((heldKeys ^ changed) & bit) != 0) {
                changed ^= bit;
                releasedThisFrame |= bit;
            }
            keyReadIndex = (keyReadIndex + 1) & 15;
        }
        tappedKeys = pressedThisFrame & releasedThisFrame;
        previousHeldKeys = heldKeys;
        heldKeys ^= changed;
    }

	/**
	 * Maps key codes to KEY_ bits. 42, 35 and 48 to 57 are the MIDP codes for star, pound and the
	 * digits; the negative codes are the direction, fire and soft keys as this code reads them.
	 * Anything else gives 0, which queueKeyEvent ignores.
	 */
	private static int keyToFlag(int keyCode) {
		switch (keyCode) {
		case -1:
			return KEY_UP;
		case -2:
			return KEY_DOWN;
		case -3:
			return KEY_LEFT;
		case -4:
			return KEY_RIGHT;
		case -5:
			return KEY_FIRE;
		case -6:
			return KEY_SOFT1;
		case -7:
			return KEY_SOFT2;
		case 42:
			return KEY_STAR;
		case 35:
			return KEY_POUND;
		case 48:
			return KEY_NUM0;
		case 49:
			return KEY_NUM1;
		case 50:
			return KEY_NUM2;
		case 51:
			return KEY_NUM3;
		case 52:
			return KEY_NUM4;
		case 53:
			return KEY_NUM5;
		case 54:
			return KEY_NUM6;
		case 55:
			return KEY_NUM7;
		case 56:
			return KEY_NUM8;
		case 57:
			return KEY_NUM9;
		default:
			return 0;
		}
	}

	/**
	 * True on every tick a key is held, for repeating actions such as scrolling the board.
	 */
	private static boolean isKeyActive(int keyFlag) {
		if ((tappedKeys & keyFlag) != 0)
			return true;
		if ((heldKeys & keyFlag) != 0)
			return true;
		return false;
	}

	/**
	 * Unlike isKeyActive, a held key counts only in the frame where it is in heldKeys but not in
	 * previousHeldKeys, or when it was latched in tappedKeys.
	 */
	private static boolean isKeyTriggered(int keyFlag) {
		if ((tappedKeys & keyFlag) != 0)
			return true;
		if (((heldKeys & ~previousHeldKeys) & keyFlag) != 0)
			return true;
		return false;
	}

	/**
	 * True if any key went down this tick or was tapped since the last one.
	 */
	private static boolean hasAnyInput() {
		if (tappedKeys != 0)
			return true;
		if ((heldKeys & ~previousHeldKeys) != 0)
			return true;
		return false;
	}

	/**
	 * Drops queued events by moving the read index onto the write index, and forgets all held and
	 * tapped keys.
	 */
	private static void clearInputState() {
		keyReadIndex = keyWriteIndex;
		heldKeys = 0;
		previousHeldKeys = 0;
		tappedKeys = 0;
	}

	/**
	 * Loads a sheet from a resource; callers prepare its variants and build it as they need.
	 */
	private static TextRenderer createTextRenderer(int resId) {
		TextRenderer renderer = new TextRenderer();

		renderer.load(readResource(resId), 0);

		return renderer;
	}

	/**
	 * Replaces %0 to %9 with the matching args entry, leaving a marker alone when its index is
	 * past the end of args. The length is read again each pass because the buffer grows; "%1 of
	 * %0" with {"x", "y"} gives "y of x".
	 */
	private static final String formatMessage(String msg, Object[] args) {
		StringBuffer msgBuf = new StringBuffer(msg);
		for (int i = 0; i < msgBuf.length() - 1; i++) {
			if (msgBuf.charAt(i) == '%') {
				int idx = msgBuf.charAt(i + 1) - '0';
				if (idx >= 0 && idx <= 9 && idx < args.length) {
					msgBuf.delete(i, i + 2);
					msgBuf.insert(i, args[idx]);
				}
			}
		}
		return msgBuf.toString();
	}

	private static final String formatMessageById(int resId, Object[] args) {
		return formatMessage(getString(resId), args);
	}

	/**
	 * Inclusive at both ends, so randomRange(200, 500) can return any of 301 values. The generator
	 * is made on first use.
	 */
	static int randomRange(int min, int max) {
		if (random == null) {
			random = new Random();
		}
		return min + Math.abs(random.nextInt()) % (max - min + 1);
	}

	/**
	 * Vibrates only when vibrationEnabled is set.
	 */
	private static void vibrateIfEnabled(int duration) {
		if (!vibrationEnabled)
			return;
		Display.getDisplay(midlet).vibrate(duration);
	}

	/**
	 * Darkens whatever the current clip allows by drawing the translucent tile over the whole 128
	 * by 128 screen in 16 pixel steps; callers set the clip to limit it to part of the screen.
	 */
	private static final void drawBackdrop(Graphics g) {
		if (backdropTile == null) {
			backdropTile = new int[16 * 16];
			for (int i = 0; i < backdropTile.length; i++)
				backdropTile[i] = 0x88000000;
		}
		for (int y = 0; y < 128; y += 16) {
			for (int x = 0; x < 128; x += 16)
				g.drawRGB(backdropTile, 0, 16, x, y, 16, 16, true);
		}
	}

	/**
	 * Little-endian, least significant byte first; readLong reads the same order back.
	 */
	private static final void writeLong(byte[] buffer, int offset, long value) {
		buffer[offset++] = (byte) (value & 0xFFL);
		buffer[offset++] = (byte) (value >> 8 & 0xFFL);
		buffer[offset++] = (byte) (value >> 16 & 0xFFL);
		buffer[offset++] = (byte) (value >> 24 & 0xFFL);
		buffer[offset++] = (byte) (value >> 32 & 0xFFL);
		buffer[offset++] = (byte) (value >> 40 & 0xFFL);
		buffer[offset++] = (byte) (value >> 48 & 0xFFL);
		buffer[offset++] = (byte) (value >> 56 & 0xFFL);
	}

	private static final void writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 0xFF);
		buffer[offset++] = (byte) (value >> 8 & 0xFF);
		buffer[offset++] = (byte) (value >> 16 & 0xFF);
		buffer[offset++] = (byte) (value >> 24 & 0xFF);
	}

	private static final void writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) (value & 0xFF);
		buffer[offset++] = (byte) (value >> 8 & 0xFF);
	}

	private static final long readLong(byte[] buffer, int offset) {
		return buffer[offset++] & 0xFFL | (buffer[offset++] & 0xFFL) << 8
				| (buffer[offset++] & 0xFFL) << 16 | (buffer[offset++] & 0xFFL)
				<< 24 | (buffer[offset++] & 0xFFL) << 32
				| (buffer[offset++] & 0xFFL) << 40 | (buffer[offset++] & 0xFFL)
				<< 48 | (buffer[offset++] & 0xFFL) << 56;
	}

	private static final int readInt(byte[] buffer, int offset) {
		int r = buffer[offset++] & 0xFF;
		r |= (buffer[offset++] & 0xFF) << 8;
		r |= (buffer[offset++] & 0xFF) << 16;
		r |= (buffer[offset++] & 0xFF) << 24;
		return r;
	}

	/**
	 * The two bytes come back as a signed short, so values written above 32767 read back negative.
	 */
	private static final short readShort(byte[] buffer, int offset) {
		byte b1 = buffer[offset++];
		byte b2 = buffer[offset++];
		return (short) (b1 & 0xFF | (b2 & 0xFF) << 8);
	}

	/**
	 * Fills from the top of the screen down to yOff with the dark blue 0x010430 used behind panels
	 * and lists.
	 */
	private static void fillRowBackground(Graphics g, int yOff) {
		g.setColor(0x010430);
		g.fillRect(0, 0, 128, yOff);
	}

	// Inserts a comma between each group of three digits.
	private static final String formatThousands(int value) {
		StringBuffer buffer = new StringBuffer(String.valueOf(value));
		// Digits only, not counting a minus sign: 1234567 gives (7 - 1) / 3 = 2 commas, inserted
		// at 4 and then at 1 for "1,234,567"; -1234 gives one comma at 2, "-1,234".
		int groups = (buffer.length() - (value >= 0 ? 1 : 2)) / 3;
		int pos = buffer.length() - 3;
		while (groups > 0) {
			buffer.insert(pos, ",");
			groups--;
			pos -= 3;
		}
		return buffer.toString();
	}

	private static void resetItems() {
		itemCount = 0;
	}

	private static void setVisibleCount(int count) {
		visibleRows = count;
	}

	/**
	 * Zero ids are skipped. A negative id shows the label of its absolute value and stays
	 * negative, which marks the item disabled.
	 */
	private static void addItem(int resId) {
		if (resId != 0) {
			itemIds[itemCount] = resId;
			labels[itemCount++] = getString(Math.abs(resId));
		}
	}

	/**
	 * Moves the cursor to index and returns that item's id, also kept in pendingCommand; the
	 * scroll window is left as it is.
	 */
	private static int selectItem(int index) {
		cursorIndex = index;
		pendingCommand = itemIds[index];
		return pendingCommand;
	}

	/**
	 * Finds the first item with this exact id and puts the cursor on it; returns -1 and leaves the
	 * cursor when none matches.
	 */
	private static int findItemIndex(int resId) {
		for (int i = 0; i < itemCount; i++) {
			if (itemIds[i] == resId) {
				cursorIndex = i;
				pendingCommand = resId;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Negates the first matching id, which greys the label and stops confirm on it; enableItem
	 * turns it back.
	 */
	private static void disableItem(int resId) {
		for (int i = 0; i < itemCount; i++) {
			if (itemIds[i] == resId) {
				itemIds[i] = -resId;
				return;
			}
		}
	}

	private static void enableItem(int resId) {
		for (int i = 0; i < itemCount; i++) {
			if (itemIds[i] == -resId) {
				itemIds[i] = resId;
				return;
			}
		}
	}

	/**
	 * Returns true only when confirm is pressed on an enabled item (non-negative id). firstVisibleRow
	 * is the first visible row and visibleRows the visible count. With 8 items and 5 visible,
	 * pressing up at index 0 moves to index 7 and scrolls the window to start at 3.
	 */
	private static boolean moveCursor() {
		if (isKeyTriggered(downMask)) {
			// The window scrolls down only when the cursor sits on its last visible row.
			if (cursorIndex - firstVisibleRow >= visibleRows - 1)
				firstVisibleRow++;
			cursorIndex = (cursorIndex + 1) % itemCount;
			// Wrapping past the end brings the window back to the top.
			if (cursorIndex == 0)
				firstVisibleRow = 0;
		} else if (isKeyTriggered(upMask)) {
			if (cursorIndex == firstVisibleRow) {
				if (firstVisibleRow == 0)
					firstVisibleRow = itemCount - visibleRows;
				else
					firstVisibleRow--;
			}
			if (cursorIndex == 0)
				cursorIndex = itemCount - 1;
			else
				cursorIndex--;
		} else if (isKeyTriggered(KEY_FIRE | KEY_SOFT1 | KEY_NUM5) && itemIds[cursorIndex] >= 0) {
			return true;
		}
		// The cell row (list type 1) does not reset the cursor widget or request a list redraw.
		if (listType != 1) {
			selectionArrow.reset();
			dirtyFlags |= 1;
		}
		pendingCommand = itemIds[cursorIndex];
		return false;
	}

	/**
	 * Bit 1 of dirtyFlags requests this redraw and is cleared once done. With list type 1 the five cells
	 * are laid out 25 px apart and the selected one is skipped here.
	 */
	private static void drawList(Graphics g) {
		if ((dirtyFlags & 1) != 1)
			return;
		if (listType == 1) {
			int cellX = listX;
			for (byte i = 0; i < 5; i++) {
				if (i != cursorIndex)
					drawCell(g, cellX, 90, i, false);
				cellX += 25;
			}
		}
		else {
			int x = listX;
			int y = listY;
			int lineHeight = listFont.lineHeight;
			for (int i = firstVisibleRow; i < firstVisibleRow + visibleRows; i++) {
				if (i == cursorIndex) {
					g.setColor(0x007DD4);
					g.fillRect(0, y, 128, lineHeight - 1);
					g.setColor(0x52BAFF);
					g.drawRect(0, y - 1, 127, lineHeight);
					// Anchor 20 (TOP|LEFT) draws only the left arrow; anchor 17 (TOP|HCENTER) also draws a right one. Arrows
					// sit 6 px outside half of lastTextWidth.
					if (listAnchor == 20) {
						arrowLeftX = listX - 4 - 2;
					} else {
						listFont.layoutText(labels[i], -1, -1);
						arrowLeftX = x - (TextRenderer.lastTextWidth >> 1) - 6;
						arrowRightX = x + (TextRenderer.lastTextWidth >> 1) + 6;
					}
					arrowY = y - 5 + (lineHeight >> 1);
					selectionArrow.setPosition(arrowLeftX, arrowY);
					selectionArrow.draw(g);
					if (listAnchor == 17) {
						selectionArrow.setPosition(arrowRightX, arrowY);
						selectionArrow.draw(g);
					}
				}
				listFont.drawText(g, labels[i], x, y, listAnchor, itemIds[i] < 0 ? 2
						: 0);
				y += lineHeight;
			}
		}
		dirtyFlags &= ~1;
	}

	/**
	 * Zero ids are skipped, so startIndex counts only the items that were added. A count of -1, or
	 * one above the item count, shows every item. If startIndex lies past the first page, the
	 * window is placed so the cursor sits near its middle, but never past the last item; with 5
	 * visible and startIndex 7, the window starts at 5 in a list of 10 and at 3 in a list of 8.
	 */
	private static void showList(int[] items, int x, int y, int textAnchor, int count, int startIndex,
			byte type) {
		listAnchor = textAnchor;
		listX = x;
		listY = y;
		listType = type;
		downMask = listType == 1 ? KEY_RIGHT | KEY_NUM6 : KEY_DOWN
				| KEY_NUM8;
		upMask = listType == 1 ? KEY_LEFT | KEY_NUM4 : KEY_UP
				| KEY_NUM2;
		listFont = defaultTextRenderer;
		resetItems();
		for (int i = 0; i < items.length; i++)
			addItem(items[i]);
		if (count == -1 || count > itemCount)
			count = itemCount;
		setVisibleCount(count);
		selectItem(startIndex);
		if (cursorIndex >= visibleRows) {
			firstVisibleRow = Math.min(cursorIndex - visibleRows / 2, itemCount - visibleRows);
			if (firstVisibleRow < 0)
				firstVisibleRow = 0;
		} else
			firstVisibleRow = 0;
		int arrowYTop = listY - 1;
		int arrowYBottom = listY + (visibleRows * listFont.lineHeight) - 2;
		upArrow.setPosition(x, arrowYTop);
		downArrow.setPosition(x, arrowYBottom);
	}

	/**
	 * Centres the list on listY and moves listY to the first row. A header adds one and a half
	 * lines above: five rows of 10 pixels with a header give a height of 65, menuTop 32 above the
	 * centre and the first row 15 below menuTop. Without a header the first row sits 2 below
	 * menuTop. Returns the height.
	 */
	private static int layoutList(boolean withHeader) {
		int count = itemCount;
		if (count > visibleRows)
			count = visibleRows;
		int total = count * listFont.lineHeight
				+ (withHeader ? 3 : 0) * listFont.lineHeight / 2;
		menuTop = listY - total / 2;
		listY = menuTop + (withHeader ? 3 * listFont.lineHeight / 2 : 2);
		return total;
	}

	/**
	 * Advances each sequence whose next key was triggered this tick and resets any other,
	 * returning true when one completes. Only sequence 0 is checked until it has been entered
	 * once. Completing a sequence resets it and every later one, then runs its effect.
	 */
	private static boolean checkCheatCodes() {
		if (!hasAnyInput()) {
			return false;
		}
		for (int i = 0; i < cheatCodes.length; i++) {
			if (i > 0 && !cheatsEnabled) {
				return false;
			}
			if (isKeyTriggered(cheatCodes[i][cheatProgress[i]])) {
				cheatProgress[i]++;
				if (cheatProgress[i] >= cheatCodes[i].length) {
					for (int j = i; j < cheatCodes.length; j++) {
						cheatProgress[j] = 0;
					}
					switch (i) {
					case 0:
						cheatsEnabled = true;
						vibrateIfEnabled(400);
						break;
					case 1:
					case 2:
						if (currentScreen == 4) {
							// Sequence 1 awards a quarter of targetScore and sequence 2 the full
							// goal, both to player 0. Modes 6 and 7 swap the sides, giving it to
							// every other player.
							int bonus = i == 1 ? targetScore / 4 : targetScore;
							for (int p = 0; p < numPlayers; p++) {
								if (mode != 6 && mode != 7) {
									players[p].score = p == 0 ? bonus : 0;
								} else {
									players[p].score = p == 0 ? 0 : bonus;
								}
								players[p].totalScore += players[p].score;
							}
							lastWinner = 0;
							endRound();
						}
						break;
					// Sequences 3 and 4 give half or all of targetScore to the opponents' side and
					// make seat 1 the winner, the reverse of sequences 1 and 2.
					case 3:
					case 4:
						if (currentScreen == 4) {
							int bonus = i == 3 ? targetScore / 2 : targetScore;
							for (int p = 0; p < numPlayers; p++) {
								if (mode != 6 && mode != 7) {
									players[p].score = p != 0 ? bonus : 0;
								} else {
									players[p].score = p != 0 ? 0 : bonus;
								}
								players[p].totalScore += players[p].score;
							}
							lastWinner = 1;
							endRound();
						}
						break;
					// Sequence 5 ends the match at once with the current totals and marks it
					// finished.
					case 5:
						if (currentScreen == 4) {
							finishMatch();
							actionMenu.active = true;
						}
						break;
					// Sequence 6 opens every locked cell of an unlocked level on the map and
					// rebuilds the cell row.
					case 6:
						if (currentScreen == 6 && (unlockedLevels & 1 << currentLevel) != 0) {
							for (int k = 0; k < 5; k++) {
								if (cellLevels[currentLevel][k] == 0) {
									cellLevels[currentLevel][k] = 1;
								}
							}
							showChoices(currentLevel);
							selectCell(cursorCol);
							dirtyFlags |= 1;
						}
						break;
					// Sequence 7 unlocks every prize in the shop and re-enters the shop to redraw
					// its list.
					case 7:
						if (currentScreen == 12) {
							for (int k = 0; k < itemCount; k++) {
								unlockedPrizes |= 1 << k;
								enableItem(8032 + k);
							}
							runShopScreen(0);
						}
						break;
					// Sequence 8, while browsing the map, unlocks the selected level and sets
					// coins to that level's unlock price.
					case 8:
						if (currentScreen == 6 && currentPhase == 7) {
							if ((unlockedLevels & 1 << currentLevel) == 0) {
								coins = lookupStat(currentLevel, 0);
								// Unlocking level 6 or beyond raises rankingPoints to at least 35000.
								if (currentLevel >= 6 && rankingPoints < 35000) {
									rankingPoints = 35000;
								}
								unlockedLevels |= 1 << currentLevel;
							}
							selectLevel(currentLevel);
							buildStatusText(currentLevel);
							refreshStatusLine();
						}
						break;
					// Sequence 9 unlocks every level; coins end at the unlock price of the last
					// level that was locked.
					case 9:
						if (currentScreen == 6) {
							for (int k = 0; k < 7; k++) {
								if ((unlockedLevels & 1 << k) == 0) {
									coins = lookupStat(k, 0);
									if (k >= 6 && rankingPoints < 35000) {
										rankingPoints = 35000;
									}
									unlockedLevels |= 1 << k;
								}
							}
							selectLevel(currentLevel);
							refreshStatusLine();
						}
						break;
					// Sequence 10 switches auto play and announces it in a speech bubble before
					// the turn goes on.
					case 10:
						if (currentScreen == 4) {
							autoPlay = !autoPlay;
							nextAutoPlayTextId = 4000;
							showMessage(activeIndex, (byte) 7, true);
							queuePhase((byte) 13);
						}
						break;
					default:
						break;
					}
					return true;
				}
			} else {
				cheatProgress[i] = 0;
			}
		}
		return false;
	}

	// Progress record layout: level and prize masks at 0-1 and 54-55, lastCell at 2, lastLevel at 56,
	// cell levels from 3, coins at 38, rankingPoints at 42, shownHints at 46.
	private static void saveProgress() {
		// Without progress the record is deleted, so the next launch finds none and starts a new
		// game.
		if (!hasProgress) {
			try {
				RecordStore.deleteRecordStore("GLDFP");
			} catch (Exception e) {
			}
			return;
		}
		try {
			// 57 bytes: three header bytes, the 7 by 5 cell levels at 3 to 37, then coins, ranking
			// points and the shown-hint bits, then the two prize masks and the last level.
			byte[] data = new byte[57];
			data[0] = unlockedLevels;
			data[1] = claimedLevels;
			data[2] = lastCell;
			data[54] = unlockedPrizes;
			data[55] = cashedPrizes;
			data[56] = lastLevel;
			writeLong(data, 46, shownHints);
			writeInt(data, 38, coins);
			writeInt(data, 42, rankingPoints);
			int offset = 3;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 5; j++) {
					data[offset++] = cellLevels[i][j];
				}
			}
			writeRecord("GLDFP", data);
		} catch (Exception e) {
		}
	}

	private static boolean loadProgress() {
		try {
			// A missing store throws here, before any field changes, and the method returns false.
			byte[] data = readRecord("GLDFP");
			unlockedLevels = data[0];
			claimedLevels = data[1];
			lastCell = data[2];
			unlockedPrizes = data[54];
			cashedPrizes = data[55];
			lastLevel = data[56];
			shownHints = readLong(data, 46);
			coins = readInt(data, 38);
			rankingPoints = readInt(data, 42);
			int offset = 3;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 5; j++) {
					cellLevels[i][j] = data[offset++];
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The buffer is reused between calls. Scores are stored as little-endian shorts, so values
	 * above 32767 wrap. writeList returns the offset after what it wrote.
	 */
	private static void buildGameState() {
		if (matchSnapshot == null) {
			matchSnapshot = new byte[150];
		}
		int offset = 0;
		// Five header bytes: active seat, pass count, draw count, board layout and the passed
		// flag.
		matchSnapshot[offset++] = activeIndex;
		matchSnapshot[offset++] = passCount;
		matchSnapshot[offset++] = drawCount;
		matchSnapshot[offset++] = boardLayout;
		matchSnapshot[offset++] = (byte) (lastPlayerPassed ? 1 : 0);
		for (int i = 0; i < numPlayers; i++) {
			Player2 player = players[i];
			writeShort(matchSnapshot, offset, (short) player.score);
			offset += 2;
			writeShort(matchSnapshot, offset, (short) player.totalScore);
			offset += 2;
			offset = writeList(matchSnapshot, offset, player.hand, false);
		}
		offset = writeList(matchSnapshot, offset, stockPile, false);
		// A missing first piece is stored as -1.
		matchSnapshot[offset++] = firstPiece == null ? (byte) -1 : firstPiece.pieceId;
		// Columns use the extended form, which adds the flags byte of mode 5 corner pieces so
		// their orientation can be restored.
		for (int i = 0; i < columnCount; i++) {
			offset = writeList(matchSnapshot, offset, columns[i], true);
		}
	}

	/**
	 * Writes the snapshot from the last buildGameState. If none was built, or hasProgress is
	 * clear, the record is deleted instead.
	 */
	private static void writeSnapshotRecord() {
		if (!hasProgress || matchSnapshot == null) {
			try {
				RecordStore.deleteRecordStore("GLDFI");
			} catch (Exception e) {
			}
		} else {
			try {
				writeRecord("GLDFI", matchSnapshot);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The raw bytes are kept in savedSnapshot; it is null when the record can't be read.
	 */
	private static boolean loadSnapshotRecord() {
		try {
			savedSnapshot = readRecord("GLDFI");
			return true;
		} catch (Exception e) {
		}
		savedSnapshot = null;
		return false;
	}

    // Record layout: 8 header bytes (state, option bits, settings, two string lengths) followed by both strings.
    private static void saveSettings()
    {
        try
        {
            // Header bytes: 0 stringBlock, 1 option bits (hintsEnabled 1, lessTalk 2, vibrationEnabled 4,
            // highlightLinks 8), 2 skillLevel, 3 talkStyle, 4 avatarLook, 5 accessory. Each
            // string length is stored in one byte. Any failure abandons the save silently.
            byte[] nameBytes = playerName.getBytes();
            byte[] teamBytes = teamName.getBytes();
            byte nameLength = (byte) playerName.length();
            byte teamLength = (byte) teamName.length();
            byte options = 0;

            if (hintsEnabled)
            {
                options = 1;
            }

            if (lessTalk)
            {
                options |= 2;
            }

            if (vibrationEnabled)
            {
                options |= 4;
            }

            if (highlightLinks)
            {
                options |= 8;
            }

            byte[] data;
            (data = new byte[8 + nameLength + teamLength])[0] = (byte) stringBlock;
            data[1] = options;
            data[2] = (byte) skillLevel;
            data[3] = talkStyle;
            data[4] = avatarLook;
            data[5] = accessory;
            data[6] = nameLength;
            data[7] = teamLength;
            System.arraycopy(nameBytes, 0, data, 8, nameLength);
            System.arraycopy(teamBytes, 0, data, 8 + nameLength, teamLength);
            writeRecord("GLDFC", data);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static boolean loadSettings()
    {
        try
        {
            byte[] data;
            byte options = (data = readRecord("GLDFC"))[1];
            stringBlock = data[0];
            skillLevel = data[2];
            talkStyle = data[3];
            avatarLook = data[4];
            accessory = data[5];
            byte nameLength = data[6];
            byte teamLength = data[7];
            // Both strings are decoded with the platform default encoding, the same one getBytes
            // used when saving.
            playerName = new String(data, 8, nameLength);
            teamName = new String(data, 8 + nameLength, teamLength);
            hintsEnabled = (options & 1) != 0;
            lessTalk = (options & 2) != 0;
            vibrationEnabled = (options & 4) != 0;
            highlightLinks = (options & 8) != 0;
            // setStringBlock runs only after every field has been read.
            setStringBlock(stringBlock);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static int writeList(byte[] buf, int pos, Slot slot, boolean extended)
    {
        int count = slot.count;
        buf[pos++] = (byte) count;
        if (!extended)
        {
            // Linked nodes are written back to front so the list reads in order.
            int end = pos + count;
            Piece node = slot.head;
            while (true)
            {
                if (node == null)
                {
                    break;
                }
                buf[--end] = node.pieceId;
                node = node.next;
            }
            pos = end + count;
            return pos;
        }
        // slot.get can return null for some indexes, so indexes keep advancing until count pieces
        // have been written.
        int placed = 0;
        int slotIndex = 0;
        while (placed < count)
        {
            Piece node;
            if ((node = slot.get(slotIndex)) != null)
            {
                buf[pos++] = node.pieceId;
                if (isCornerNode(node))
                {
                    buf[pos++] = node.flags;
                }
                placed++;
            }
            slotIndex++;
        }
        return pos;
    }

    /**
     * Each id indexes allNodes, and the pieces are added back with add mode 0 in stored order.
     */
    private static int readList(byte[] buf, int pos, Slot slot)
    {
        byte count = buf[pos++];
        int i = 0;
        for (; i < count; i++)
        {
            slot.add(allNodes[buf[pos++]], 0);
        }
        return pos;
    }

    /**
     * Each store keeps a single record, id 1: the first save adds it and later saves overwrite it.
     * The store is created when missing.
     */
    private static void writeRecord(String name, byte[] data) throws Exception
    {
        RecordStore store;
        if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
        {
            store.addRecord(data, 0, data.length);
        }
        else
        {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Opens without creating, so a missing store throws; callers take that as no saved data.
     */
    private static byte[] readRecord(String name) throws Exception
    {
        RecordStore store;
        byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        store.closeRecordStore();
        return record;
    }

    // -1 leaves the corresponding id unchanged.
    private static void setMenuIds(int rightLabel, int leftLabel)
    {
        if (rightLabel != -1)
        {
            rightSoftKeyLabel = rightLabel;
        }

        if (leftLabel != -1)
        {
            leftSoftKeyLabel = leftLabel;
        }
    }

    /**
     * The right label is drawn right-aligned at x 127 and the left one left-aligned at x 1, both
     * sitting on the bottom edge: anchors 40 and 36 are BOTTOM with RIGHT or LEFT.
     */
    private static void drawSoftKeyLabels(Graphics g)
    {
        if (rightSoftKeyLabel != 0)
        {
            bodyRenderer.drawText(g, getString(rightSoftKeyLabel), 127, 128, 40, 1);
        }

        if (leftSoftKeyLabel != 0)
        {
            if (leftSoftKeyLabel == 5006)
            {
                iconRenderer.drawFrame(g, 6, 11, 128, 0, 0, 0);
                return;
            }

            // Style 2 draws the label disabled when the action does not apply to the current cell,
            // prize or level. Id 5006 shows an icon instead of text.
            int style = 1;
            if ((leftSoftKeyLabel != 5005 || isCellEnabled(currentLevel, cursorCol)) && (leftSoftKeyLabel != 5008 || (unlockedPrizes & 1 << cursorIndex) != 0) && (leftSoftKeyLabel != 5009 || (cashedPrizes & 1 << cursorIndex) == 0) && (leftSoftKeyLabel != 5011 || (unlockedLevels & 1 << currentLevel) != 0))
            {
                style = 1;
            }
            else
            {
                style = 2;
            }

            bodyRenderer.drawText(g, getString(leftSoftKeyLabel), 1, 128, 36, style);
        }
    }

    /**
     * Pushes left then right, the order popSoftKeyLabels undoes.
     */
    private static void pushSoftKeyLabels()
    {
        softKeyLabelStack[menuDepth++] = leftSoftKeyLabel;
        softKeyLabelStack[menuDepth++] = rightSoftKeyLabel;
    }

    private static void popSoftKeyLabels()
    {
        // Java evaluates arguments left to right, so the first pop yields rightSoftKeyLabel and the
        // second yields leftSoftKeyLabel. This undoes pushSoftKeyLabels's order. Each push takes two of
        // the ten slots, so at most five levels can nest.
        setMenuIds(softKeyLabelStack[--menuDepth], softKeyLabelStack[--menuDepth]);
    }

    // Records the index of every line break, with -1 before the first line and the text end after the last.
    private static void splitLines(String text)
    {
        // The array needs totalLines + 1 entries, so totalLines must count the lines of the text.
        // Example: "ab\ncd" gives -1, 2, 5. Line i runs from lineBreaks[i] + 1 up to
        // lineBreaks[i + 1].
        lineBreaks = new int[totalLines + 1];
        int len = text.length();
        int line = 0;
        lineBreaks[0] = -1;
        int pos;
        for (pos = 0; pos < len; pos++)
        {
            if (text.charAt(pos) == '\n')
            {
                lineBreaks[++line] = pos;
            }
        }

        lineBreaks[++line] = pos;
    }

    /**
     * Lays out a panel without drawing it: wraps the text to the width less 8, sizes the panel
     * from the text when height is not positive, places the text by the anchor bits, prepares
     * paging when the lines do not fit, and places the buttons and icon. Bit 2 of dirtyFlags then
     * asks drawPanel to paint it.
     */
    private static void openPanel(String text, int x, int y, int width, int height, int flags, byte defaultChoice, int textAnchor)
    {
        // In these states the panel always covers the lower screen and draws background behind it
        // (flag 64). It also drops flag 8, so it opens without the grow steps.
        if (currentScreen == 2 || previousState() == 2 && currentScreen == 5)
        {
            flags = flags & -9 | 64;
            x = 0;
            y = 52;
            width = 128;
            height = 68;
        }
        // A negative x centres the panel on the 128 pixel screen, so a width of 116 gives 6.
        panelLeftX = x >= 0 ? x : 64 - (width >> 1);
        panelTopY = y;
        panelWidth = width;
        panelFlags = flags;
        panelChoice = defaultChoice;
        scrollY = 0;
        totalLines = 0;
        dirtyFlags |= 0x2;
        if (panelIcon != null)
        {
            // Leave room for the icon while laying out the text.
            panelLeftX += 50;
            panelWidth -= 50;
            panelFont = bodyRenderer;
        }
        else
        {
            panelFont = (panelFlags & 0x10) != 0 ? bodyRenderer : smallFont;
        }
        // 1 when the panel has yes/no buttons, which take 18 pixels at the bottom.
        int buttonRow = (flags & 0x2) != 0 ? 1 : 0;
        // Flag 8 starts at step 0 so handlePanelInput grows the panel over four ticks; otherwise
        // it opens at once at step 4.
        panelOpenStep = (flags & 8) != 0 ? (byte) 0 : (byte) 4;
        if (text != null)
        {
            panelText = panelFont.wrapText(text, panelWidth - 8);
            panelFont.layoutText(panelText, -1, -1);
            totalLines = TextRenderer.lineCount;
            int textArea;
            if (height > 0)
            {
                // A given height is kept, but never below 20 pixels.
                panelHeight = height > 20 ? height : 20;
                // visibleLines is the number of visible lines: the height minus a 16 pixel margin, minus
                // 18 more when a button row is shown. Example: height 68, no buttons and line
                // height 10 give (52 + 3) / 10 = 5.
                visibleLines = ((textArea = (buttonRow != 0 ? height - 18 : height) - 16) + 3) / panelFont.lineHeight;
            }
            else
            {
                // Automatic height: the text, a 16 pixel margin and 18 for buttons, with y taken
                // as the centre. 30 pixels of text with buttons give 64, so y 64 puts the top at
                // 32.
                panelHeight = (textArea = TextRenderer.textHeight) + 16 + (buttonRow != 0 ? 18 : 0);
                visibleLines = totalLines;
                panelTopY -= panelHeight >> 1;
            }

            // These are the Graphics anchor bits: 16 TOP, 4 LEFT, 8 RIGHT, 1 HCENTER. Vertical
            // centring (textAnchor bit 2) applies only when all lines fit.
            panelTextAnchor = 16;
            if ((textAnchor & 4) != 0)
            {
                panelTextAnchor |= 4;
                panelTextX = panelLeftX + 4;
            }

            if ((textAnchor & 8) != 0)
            {
                panelTextAnchor |= 8;
                panelTextX = panelLeftX + panelWidth - 4;
            }

            if ((textAnchor & 1) != 0)
            {
                panelTextAnchor |= 1;
                panelTextX = panelLeftX + panelWidth / 2;
            }

            panelTextY = ((textAnchor & 2) != 0 && totalLines <= visibleLines ? panelTopY + (textArea - TextRenderer.textHeight) / 2 : panelTopY) + 8;
            // Too many lines: offsets are built for paging, the text moves down 6 pixels to clear
            // the up arrow, and one line is given up to the arrows.
            if (visibleLines < totalLines)
            {
                splitLines(panelText);
                panelTextY += 6;
                visibleLines--;
            }

            scrollArrowX = panelLeftX + (panelWidth >> 1);
            upArrowY = panelTextY - 2;
            downArrowY = panelTextY + visibleLines * panelFont.lineHeight;
            upArrow.setPosition(scrollArrowX, upArrowY);
            downArrow.setPosition(scrollArrowX, downArrowY);
            scrollArrowX -= 3;
            upArrowY -= 5;
            // Panels that close on confirm swap in their own left label, 5004 with buttons and
            // 5012 without; handlePanelInput restores the old pair when they close.
            if ((panelFlags & 3) != 0)
            {
                pushSoftKeyLabels();
                setMenuIds(0, (panelFlags & 2) != 0 ? 5004 : 5012);
            }
        }
        else
        {
            // A panel without text keeps the given height and draws only its frame.
            panelHeight = height;
            panelText = null;
        }

        if (panelIcon != null)
        {
            panelLeftX -= 50;
            panelWidth += 50;
            panelIconX = panelLeftX;
            panelIconY = panelTopY + 8;
            panelTextX -= 4;
        }

        // Button labels sit 13 pixels above the bottom edge, 15 pixels either side of the centre.
        buttonRowY = panelTopY + panelHeight - 8 - 5;
        if ((flags & 2) != 0)
        {
            leftButtonX = panelLeftX + panelWidth / 2 - 15;
            rightButtonX = panelLeftX + panelWidth / 2 + 15;
        }

        panelClosed = false;
    }

    private static void setPanelIcon(Image image)
    {
        panelIcon = image;
    }

    /**
     * Grows the panel one step per tick until it is open, then pages the text, moves the yes/no
     * choice and asks for redraws. It returns true only when confirm closes a panel with flag 1 or
     * 2, which also restores the soft keys and drops the icon; panels without text never close
     * here.
     */
    private static boolean handlePanelInput()
    {
        if (panelOpenStep < 4)
        {
            ++panelOpenStep;
            dirtyFlags |= 2;
        }
        else if (panelText != null)
        {
            // The scroll keys move a whole page of visibleLines lines at a time.
            if (isKeyTriggered(KEY_UP | KEY_NUM2) && scrollY > 0)
            {
                scrollY -= visibleLines;
            }
            else if (isKeyTriggered(KEY_DOWN | KEY_NUM8) && scrollY + visibleLines < totalLines)
            {
                scrollY += visibleLines;
            }

            if (isKeyTriggered(KEY_FIRE | KEY_SOFT1 | KEY_NUM5) && (panelFlags & 3) != 0)
            {
                popSoftKeyLabels();
                panelClosed = true;
                setPanelIcon(null);
                return true;
            }

            if ((panelFlags & 2) != 0)
            {
                if (isKeyTriggered(KEY_LEFT | KEY_NUM4))
                {
                    panelChoice = 0;
                }

                if (isKeyTriggered(KEY_RIGHT | KEY_NUM6))
                {
                    panelChoice = 1;
                }
            }

            if (isKeyTriggered(KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT | KEY_NUM2 | KEY_NUM4 | KEY_NUM6 | KEY_NUM8))
            {
                dirtyFlags |= 2;
            }

            if (scrollY > 0 || scrollY + visibleLines < totalLines)
            {
                upArrow.reset();
                downArrow.reset();
            }
        }

        return false;
    }

    private static void drawPanel(Graphics g)
    {
        // While opening, the frame grows in four steps.
        if (panelOpenStep > 0 && panelOpenStep < 4)
        {
            // At step 2 a 116 by 64 panel is drawn 58 by 32, centred on where the full frame will
            // be.
            int width = panelOpenStep * panelWidth / 4;
            int height = panelOpenStep * panelHeight / 4;
            int frameX = panelLeftX + (panelWidth - width >> 1);
            int frameY = panelTopY + (panelHeight - height >> 1);
            drawPanelFrame(g, frameX, frameY, width, height);
            drawSoftKeyLabels(g);
        }

        if (panelOpenStep >= 4)
        {
            if ((2 & dirtyFlags) == 2)
            {
                drawPanelFrame(g, panelLeftX, panelTopY, panelWidth, panelHeight);
                if (panelIcon != null)
                {
                    // The icon is centred in the 50 pixel column on the panel's left.
                    g.drawImage(panelIcon, panelIconX - (panelIcon.getWidth() - 50 >> 1), panelIconY, 0);
                }

                if (panelText != null)
                {
                    if (visibleLines < totalLines)
                    {
                        // Shows visibleLines lines starting at scrollY, cut from the stored offsets.
                        // Paging by whole pages can pass totalLines, hence the clamp below.
                        int start = lineBreaks[scrollY] + 1;
                        int lastLine = scrollY + visibleLines;
                        int end;
                        if (lastLine > totalLines)
                        {
                            end = lineBreaks[totalLines];
                        }
                        else
                        {
                            end = lineBreaks[lastLine];
                        }

                        panelFont.drawText(g, panelText.substring(start, end), panelTextX, panelTextY, panelTextAnchor);
                    }
                    else
                    {
                        panelFont.drawText(g, panelText, panelTextX, panelTextY - scrollY * panelFont.lineHeight, panelTextAnchor);
                    }
                }

                if ((panelFlags & 2) != 0)
                {
                    int selectedX = 0;
                    int selectedWidth = 0;
                    // The chosen button is drawn in style 1, the other in style 0, and arrow
                    // frames 17 and 18 bracket the chosen label using its measured width.
                    smallFont.drawText(g, getString(5013), leftButtonX, buttonRowY, 3, panelChoice == 0 ? 1 : 0);
                    if (panelChoice == 0)
                    {
                        selectedX = leftButtonX;
                        selectedWidth = TextRenderer.lastTextWidth;
                    }

                    smallFont.drawText(g, getString(5014), rightButtonX, buttonRowY, 3, panelChoice == 1 ? 1 : 0);
                    if (panelChoice == 1)
                    {
                        selectedX = rightButtonX;
                        selectedWidth = TextRenderer.lastTextWidth;
                    }

                    iconRenderer.drawFrame(g, 17, selectedX - (selectedWidth >> 1), buttonRowY, 0, 0, 0);
                    iconRenderer.drawFrame(g, 18, selectedX + (selectedWidth >> 1), buttonRowY, 0, 0, 0);
                }

                drawSoftKeyLabels(g);
                dirtyFlags &= ~2;
            }

            if (scrollY > 0)
            {
                drawPanelFrame(g, scrollArrowX, upArrowY, 7, 5);
                upArrow.draw(g);
            }

            if (scrollY + visibleLines < totalLines)
            {
                drawPanelFrame(g, scrollArrowX, downArrowY + 1, 7, 5);
                downArrow.draw(g);
            }
        }
    }

    /**
     * Clips to the frame plus one pixel on each side, then fills it by panelFlags: the background
     * image for 64, the dark blue 0x010430 (66608) for 32, otherwise the dark blue with a border
     * once fully open. The clip is reset to the whole screen afterwards.
     */
    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        if ((panelFlags & 64) != 0)
        {
            g.drawImage(background, 0, 0, 0);
        }
        else if ((panelFlags & 32) != 0)
        {
            g.setColor(66608);
            g.fillRect(panelLeftX, panelTopY, panelWidth, panelHeight);
        }
        else
        {
            fillRowBackground(g, 128);
            if (panelOpenStep >= 4)
            {
                drawFrameBorder(g, panelLeftX, panelTopY, panelWidth, panelHeight);
            }
        }

        g.setClip(0, 0, 128, 128);
    }

    /**
     * Two rectangles 2 pixels apart, then corner frames 33 to 36 at the four corners.
     */
    private static void drawFrameBorder(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(19967);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(19967);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        iconRenderer.drawFrame(g, 33, x, y, 0, 0, 0);
        iconRenderer.drawFrame(g, 35, x, y + h, 0, 0, 0);
        iconRenderer.drawFrame(g, 34, x + w, y, 0, 0, 0);
        iconRenderer.drawFrame(g, 36, x + w, y + h, 0, 0, 0);
    }

    /**
     * Keeps every song in memory, resource 15 + i in slot i, so starting one needs no further
     * resource reads.
     */
    private static void loadSongs()
    {
        int i = 0;
        soundData = new byte[19][];
        for (; i < 19; i++)
        {
            int songId = 15 + i;
            soundData[i] = readResource(songId);
        }
    }

    private static void playSong(int index)
    {
        startSong(index, 0);
    }

    /**
     * A new thread makes and starts the player each time, off the game loop. When the requested
     * slot is already loaded, the existing player is started again instead. A loop count of 0
     * leaves the player's default, and -1 is the media API value for looping without end, as the
     * map and story songs use.
     */
    private static void startSong(final int index, final int loops)
    {
        if (musicOn && index >= 0)
        {
            // Ids from 15 are MIDI songs; ids from Integer.MAX_VALUE are wave sounds stored after them.
            final boolean isMidi;
            final int slot;
            if (index >= Integer.MAX_VALUE)
            {
                slot = 19 + index - Integer.MAX_VALUE;
                isMidi = false;
            }
            else
            {
                slot = index - 15;
                isMidi = true;
            }

            currentSound = index;
            currentLoops = loops;
            (new Thread(new Runnable()
            {
                int songIndex;
                int loopCount;
                boolean midi;

                {
                    songIndex = slot;
                    midi = isMidi;
                    loopCount = loops;
                }

                public final void run()
                {
                    try
                    {
                        if (songIndex == getCurrentSongSlot() && getMusicPlayer() != null)
                        {
                            if (loopCount != 0)
                            {
                                getMusicPlayer().setLoopCount(loopCount);
                            }

                            getMusicPlayer().start();
                            return;
                        }

                        // A different clip: the old player is closed before a new one is made from
                        // the stored bytes, with the MIDI or WAV type chosen above.
                        stopSong();
                        setMusicPlayer(Manager.createPlayer(new ByteArrayInputStream(getSongData()[songIndex]), midi ? "audio/midi" : "audio/x-wav"));
                        if (loopCount != 0)
                        {
                            getMusicPlayer().setLoopCount(loopCount);
                        }

                        getMusicPlayer().start();
                        setCurrentSongSlot(songIndex);
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
            })).start();
        }
    }

    /**
     * Stops and closes the player, swallowing any error, and forgets its slot so the next start
     * builds a new player.
     */
    static void stopSong()
    {
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.close();
            }
        }
        catch (Exception e)
        {
        }

        musicPlayer = null;
        currentSongSlot = -1;
    }

    private static boolean isSongPlaying()
    {
        if (currentSongSlot >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
        {
            return true;
        }

        return false;
    }

    private static void releaseMusic()
    {
        stopSong();
        soundData = null;
        musicPlayer = null;
    }

    /**
     * Forgets the remembered song unless it is playing right now, so resumeSong after a pause only
     * restarts music that was running.
     */
    private static void stopAllMusic()
    {
        if (!isSongPlaying())
        {
            currentSound = -1;
            currentLoops = -1;
        }

        stopSong();
    }

    private static void resumeSong()
    {
        if (currentSound >= 0)
        {
            startSong(currentSound, currentLoops);
        }
    }

    /**
     * Sound question shown before the title. Either answer replaces this screen with the title
     * (2); only the left button turns music on.
     */
    private static void runSoundPromptScreen(int phase)
    {
        if (phase == 2)
        {
            if (handlePanelInput())
            {
                musicOn = panelChoice == 0;
                replaceState(2);
                return;
            }
        }
        else
        {
            if (phase == 3)
            {
                if ((255 & dirtyFlags) == 255)
                {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                }

                drawPanel(screenGraphics);
                return;
            }

            if (phase == 0)
            {
                // Opens the sound prompt with yes and no buttons (flag 2), the grow animation
                // (flag 8), automatic height and centred text. In phase 2, confirming the
                // first choice turns music on.
                openPanel(getString(5015), 6, 64, 116, -1, 10, (byte)0, 3);
                return;
            }
        }
    }

    // ========================================================================
    // LOADING
    // ========================================================================

    /**
     * Loads the resources of a loading task one step per tick (phase 2), draws the loading screen
     * (phase 3) and drops its texts (phase 0 or 1).
     */
    private static void runLoadingScreen(int phase) {
        if (phase == 2) {
            // startLoading sets loadStep to -1, so the first tick after entering a screen only
            // advances the counter. Loading begins on the next tick, and the progress bar starts
            // from an empty width.
            if (loadStep < 0) {
                loadStep++;
                return;
            }
            int nextState = -1;
            if (loadTask == 2) {
                switch (loadStep) {
                    case 0: {
                        // One board image per level, from resource 61 onward.
                        boardImage = loadImage(61 + currentLevel);
                        break;
                    }
                    case 1:
                        pieceSheet = createTextRenderer(0);
                        pieceSheet.prepareVariant(0, -1, -1);
                        pieceSheet.build();
                        break;
                    case 2:
                        hudSheet = createTextRenderer(8);
                        hudSheet.prepareVariant(0, -1, -1);
                        hudSheet.build();
                        break;
                    case 3:
                        // Steps 3 to 6 make one sprite per seat; seats past numPlayers are
                        // skipped.
                        createPlayerSprite(0);
                        break;
                    case 4:
                        createPlayerSprite(1);
                        break;
                    case 5:
                        if (numPlayers >= 3) {
                            createPlayerSprite(2);
                        }
                        break;
                    case 6:
                        if (numPlayers >= 4) {
                            createPlayerSprite(3);
                        }
                        break;
                    case 7: {
                        // Overlay depends on the level tier.
                        if (currentLevel >= 6)
                            panelPicture = loadImage(53);
                        else if (currentLevel >= 3)
                            panelPicture = loadImage(54);
                        else
                            panelPicture = loadImage(52);
                        break;
                    }
                    case 8:
                        accessorySheet = createTextRenderer(13);
                        accessorySheet.prepareVariant(0, -1, -1);
                        accessorySheet.build();
                        break;
                    case 9:
                        layoutSheet = createTextRenderer(9);
                        layoutSheet.build();
                        break;
                    case 10:
                        // Allocates the match arrays and widgets; it reads numPlayers,
                        // columnCount, figureSheets and hudSheet, so it must follow the sprite and
                        // sheet steps.
                        initBuffers();
                        break;
                    default:
                        // After the last step, the loading screen waits for fire or 5 before the
                        // match screen replaces it.
                        if (isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
                            nextState = 4;
                        }
                }
            } else if (loadTask == 0) {
                switch (loadStep) {
                    case 0:
                        // A 128x128 offscreen buffer. Later steps and other screens draw into
                        // backgroundGraphics, so this step must run before them.
                        background = Image.createImage(128, 128);
                        backgroundGraphics = background.getGraphics();
                        break;
                    case 1:
                        break;
                    case 2:
                        smallFont = createTextRenderer(2);
                        smallFont.prepareVariant(0, -1, -1);
                        break;
                    case 3:
                        defaultTextRenderer = createTextRenderer(1);
                        defaultTextRenderer.prepareVariant(0, -1, -1);
                        defaultTextRenderer.prepareVariant(1, -1, -1);
                        break;
                    case 4:
                        // Body text reuses the small font.
                        bodyRenderer = smallFont;
                        break;
                    case 5: {
                        // Glyph width table: one unsigned byte per glyph.
                        byte[] widthBytes = readResource(68);
                        TextRenderer.glyphWidths = new short[widthBytes.length];
                        for (int i = 0; i < widthBytes.length; i++) {
                            TextRenderer.glyphWidths[i] = (short) (widthBytes[i] & 0xFF);
                        }
                        break;
                    }
                    case 6: {
                        iconRenderer = createTextRenderer(11);
                        iconRenderer.prepareVariant(0, -1, -1);
                        iconRenderer.build();
                        upArrow = new Widget(iconRenderer);
                        upArrow.setAnimation(0, true);
                        downArrow = new Widget(iconRenderer);
                        downArrow.setAnimation(1, true);
                        leftArrow = new Widget(iconRenderer);
                        leftArrow.setAnimation(2, true);
                        rightArrow = new Widget(iconRenderer);
                        rightArrow.setAnimation(3, true);
                        selectionArrow = new Widget(iconRenderer);
                        selectionArrow.setAnimation(5, true);
                        break;
                    }
                    case 7:
                        break;
                    case 8:
                        break;
                    case 9: {
                        loadSongs();
                        break;
                    }
                    case 10: {
                        // Triangular grid of 13 rows: row r holds r + 1 cells, 91 in total.
                        allNodes = new Piece[91];
                        // Ids run (0,0), (1,0), (1,1), (2,0) and so on, so (h,l) gets h * (h + 1)
                        // / 2 + l, which makes (3,1) piece 7. The first 28 ids form the double-six
                        // set and the first 55 the double-nine set.
                        byte pieceId = 0;
                        byte highValue = 0;
                        while (highValue <= 12) {
                            byte lowValue = 0;
                            while (lowValue <= highValue) {
                                allNodes[pieceId] = new Piece(highValue, lowValue, pieceId);
                                pieceId++;
                                lowValue++;
                            }
                            highValue++;
                        }
                        break;
                    }
                    case 11: {
                        // First launch or unreadable settings: defaults are set, the string block
                        // reset and the record saved.
                        if (!loadSettings()) {
                            hintsEnabled = true;
                            lessTalk = false;
                            vibrationEnabled = true;
                            highlightLinks = true; // the links item blinks until the links screen is opened
                            setStringBlock(0);
                            playerName = getString(5069);
                            teamName = getString(5070);
                            talkStyle = 0;
                            avatarLook = 0;
                            accessory = 0;
                            saveSettings();
                        }
                        // True when saved progress exists. setTitlePhase then offers command 8001
                        // instead of 8002 and adds the average percentage.
                        hasProgress = loadProgress();
                        if (hasProgress) {
                            // With progress, any saved match is loaded too, for continuing.
                            loadSnapshotRecord();
                        } else {
                            // No progress record: the map starts fresh and empty records are
                            // written.
                            resetGame();
                        }
                        break;
                    }
                    case 12:
                        WebLinks.reset();
                        break;
                    case 13:
                        titleSheet = createTextRenderer(14);
                        break;
                    case 14:
                        // The title art is drawn once into the background buffer, which the title
                        // then shows.
                        titleSheet.drawFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
                        break;
                    case 15:
                        linksIcon = loadImage(55);
                        break;
                    default:
                        // Clearing the overlay stops the paint branch for task 0 from drawing
                        // the overlay and progress bar.
                        overlayImage = null;
                        nextState = 3;
                }
            } else if (loadTask == 1) {
                switch (loadStep) {
                    case 0: {
                        mapSheet = createTextRenderer(10);
                        break;
                    }
                    case 1: {
                        mapSheet.prepareVariant(0, -1, -1);
                        mapSheet.build();
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        break;
                    case 9: {
                        cellSheet = createTextRenderer(7);
                        cellSheet.prepareVariant(0, -1, -1);
                        break;
                    }
                    default:
                        if (isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
                            nextState = 6;
                        }
                }
            } else if (loadTask == 3) {
                switch (loadStep) {
                    case 0: {
                        titleSheet = createTextRenderer(14);
                        break;
                    }
                    case 1: {
                        // Redraws the title art into the background and darkens its lower part,
                        // from y 57 down, behind the list.
                        titleSheet.selectVariant(0);
                        titleSheet.drawFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
                        backgroundGraphics.setClip(0, 57, 128, 72);
                        drawBackdrop(backgroundGraphics);
                        backgroundGraphics.setClip(0, 0, 128, 128);
                        break;
                    }
                    case 2: {
                        linksIcon = loadImage(55);
                        break;
                    }
                    default:
                        nextState = 2;
                }
            } else if (loadTask == 4) {
                switch (loadStep) {
                    case 0:
                        // Task 4 replaces figureSheets with a single sprite. Its five colour variants are
                        // prepared one per step, and it is built on the last of them.
                        figureSheets = new TextRenderer[1];
                        figureSheets[0] = createTextRenderer(12);
                        figureSheets[0].prepareVariant(0, 0, 0);
                        break;
                    case 1:
                        figureSheets[0].prepareVariant(1, 0, 0);
                        break;
                    case 2:
                        figureSheets[0].prepareVariant(2, 0, 0);
                        break;
                    case 3:
                        figureSheets[0].prepareVariant(3, 0, 0);
                        break;
                    case 4:
                        figureSheets[0].prepareVariant(4, 0, 0);
                        figureSheets[0].build();
                        break;
                    case 5: {
                        accessorySheet = createTextRenderer(13);
                        accessorySheet.prepareVariant(0, -1, -1);
                        accessorySheet.build();
                        break;
                    }
                    case 6: {
                        // Both spinners share iconRenderer, which is built in step 6 of task 0.
                        leftSpinner = new Widget(iconRenderer);
                        rightSpinner = new Widget(iconRenderer);
                        leftSpinner.setAnimation(2, true);
                        rightSpinner.setAnimation(3, true);
                        break;
                    }
                    default: {
                        nextState = 8;
                    }
                }
            } else if (loadTask == 5) {
                // Steps 2-4 load icon (loadStep - 2).
                switch (loadStep) {
                    case 0: {
                        // Story backdrop drawn at y 16 on black.
                        Image image = loadImage(50);
                        backgroundGraphics.setColor(0);
                        backgroundGraphics.fillRect(0, 0, 128, 128);
                        backgroundGraphics.drawImage(image, 0, 16, 0);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        // Column 4 is the same value loadMatchSettings reads into numPlayers. Minus
                        // one leaves the players after the first, capped at three icons. For
                        // example, a stored 5 gives 4, which is capped to 3.
                        int enemyCount = lookupCell(currentLevel, cursorCol, 4) - 1;
                        storyImages = new Image[Math.min(enemyCount, 3)];
                        // falls through
                    }
                    case 3:
                    case 4: {
                        // Each story page's picture comes from the cell's character stat, resource
                        // 34 + character; -1 leaves that page without a picture.
                        int idx = lookupCell(currentLevel, cursorCol, 6 + (loadStep - 2));
                        if (idx >= 0) {
                            storyImages[loadStep - 2] = loadImage(34 + idx);
                        }
                        break;
                    }
                    default:
                        nextState = 9;
                }
            } else if (loadTask == 6) {
                switch (loadStep) {
                    // The shop needs no extra resources; these steps only fill the bar before
                    // waiting for a key.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        break;
                    default:
                        if (isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
                            nextState = 12;
                        }
                }
            }
            // The switch happens before loadStep is incremented. The default branch is reached
            // once loadStep passes the last numbered case. Tasks 1, 2 and 6 then wait for a key,
            // while 0, 3, 4 and 5 switch at once.
            if (nextState != -1) {
                replaceState(nextState);
            }
            loadStep++;
            // The status text is fetched only on the tick that completes the last step, and only
            // while on screen 1.
            if (currentScreen == 1 && loadStep == loadStepCount) {
                // Text shown once every step of the screen has run.
                promptText = getString(2001);
            }
            System.gc();
        } else if (phase == 3) {
            // Full redraw clears the whole canvas first.
            if ((0xFF & dirtyFlags) == 255) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
            }
            switch (loadTask) {
                case 0:
                    // Task 0 shows the splash image, loaded by the splash screen, until its last
                    // step clears it.
                    if (overlayImage != null) {
                        screenGraphics.drawImage(overlayImage,
                                64 - (overlayImage.getWidth() / 2),
                                64 - (overlayImage.getHeight() / 2), 0);
                        drawProgressBar(screenGraphics, loadStep, loadStepCount);
                    }
                    break;
                case 1:
                case 2:
                case 6: {
                    if ((0xFF & dirtyFlags) == 255) {
                        // Tasks that wait for a key draw their hint on dark blue above the bar
                        // area on a full redraw.
                        fillRowBackground(screenGraphics, 108);
                        if (loadTask == 2) {
                            bodyRenderer.drawText(screenGraphics, hintText, 4, 54, 6);
                        } else {
                            smallFont.drawText(screenGraphics, hintText, 64, 54, 3);
                        }
                    }
                    // Once every step has run, the bar is replaced by the blinking status text.
                    if (loadStep < loadStepCount) {
                        drawProgressBar(screenGraphics, loadStep, loadStepCount);
                    } else {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 108, 128, 20);
                        if (frameNumber % 6 >= 3) {
                            bodyRenderer.drawText(screenGraphics, promptText, 64, 118, 3);
                        }
                    }
                    break;
                }
                default:
                    drawProgressBar(screenGraphics, loadStep, loadStepCount);
            }
        } else if (phase == 0 || phase == 1) {
            hintText = null;
            promptText = null;
            System.gc();
        }
    }

    /** Draws the loading progress bar at the bottom of the canvas. */
    static final void drawProgressBar(Graphics g, int loaded, int total) {
        loaded++;
        int barWidth = loaded >= total ? 64 : (loaded * 64) / total;

        g.setColor(0xFF); // Blue
        g.fillRect(32, 122, barWidth, 3);

        g.setColor(0xFFFFFF); // White
        g.drawRect(32, 120, 64, 6);
        if (loadTask != 0 && (0xFF & dirtyFlags) == 255) {
            bodyRenderer.drawText(g, promptText, 64, 108, 1);
        }
    }

    /** Switches to the loading screen for the given loading task. */
    private static void startLoading(int task) {
        replaceState(1);
        if (task == 1) {
            // The first map load shows hint 2003, later ones any of 2003 to 2017.
            hintText = getString((2003 + (introShown ? randomRange(0, 14) : 0)));
            introShown = true;
        }
        if (task == 2) {
            // The stats must be computed before task 2 loads, because its steps read
            // numPlayers, players and currentLevel.
            loadMatchSettings();
            hintText = buildDetailText();
        }
        if (task == 6) {
            hintText = getString(2002);
        }
        if (hintText != null) {
            // Hints are wrapped to 120 pixels once, here.
            hintText = smallFont.wrapText(hintText, 120);
        }
        loadTask = task;
        loadStep = -1;
        // The index is the loading task, so task must be 0 to 6. The count decides when the
        // progress bar gives way to the blinking status text.
        loadStepCount = LOAD_STEP_COUNTS[task];
        promptText = getString(2000);
    }

    /** Creates and builds the sprite of the given player slot. */
    private static void createPlayerSprite(int playerNumber) {
        // Slot 0 allocates the figureSheets array sized by numPlayers. It must be built before slots 1
        // to 3, which is why steps 3 to 6 of task 2 run in that order.
        if (playerNumber == 0) {
            figureSheets = new TextRenderer[numPlayers];
            figureSheets[playerNumber] = createTextRenderer(12);
            figureSheets[playerNumber].prepareVariant(avatarLook, -1, -1);
            figureSheets[playerNumber].selectVariant(avatarLook);
        } else {
            // The seat's screen side chooses the prepareVariant call. Side 1 uses the plain call, 2
            // passes an extra 4 and 3 passes an extra 3. Any other side skips prepareVariant, and the
            // sprite still gets selectVariant and build.
            byte seatSide = players[playerNumber].screenSide;
            int colourVariant = lookupPlayerValue(playerNumber, 2);
            int sheetId = lookupPlayerValue(playerNumber, 1);
            figureSheets[playerNumber] = createTextRenderer(sheetId);
            if (seatSide == 1)
                figureSheets[playerNumber].prepareVariant(colourVariant, -1, -1);
            if (seatSide == 2)
                figureSheets[playerNumber].prepareVariant(colourVariant, -1, -1, 4);
            if (seatSide == 3)
                figureSheets[playerNumber].prepareVariant(colourVariant, -1, -1, 3);
            figureSheets[playerNumber].selectVariant(colourVariant);
        }
        figureSheets[playerNumber].build();
    }

    private static void loadMatchSettings() {
        // Each stat is one column of the row for the current level and cell. Columns 0 to 8 are
        // read here.
        mode = (byte)lookupCell(currentLevel, cursorCol, 0);
        highestPip = (byte)lookupCell(currentLevel, cursorCol, 1);
        columnCount = (byte)lookupCell(currentLevel, cursorCol, 2);
        numPlayers = (byte)lookupCell(currentLevel, cursorCol, 4);
        handSize = (byte)lookupCell(currentLevel, cursorCol, 5);
        firstOpponent = (byte)lookupCell(currentLevel, cursorCol, 6);
        secondOpponent = (byte)lookupCell(currentLevel, cursorCol, 7);
        thirdOpponent = (byte)lookupCell(currentLevel, cursorCol, 8);
        targetScore = lookupCell(currentLevel, cursorCol, 3);
        // A value of 5 means four players in two teams.
        if (numPlayers == 5) {
            numPlayers = 4;
            teamPlay = true;
        } else {
            teamPlay = false;
        }

        // Levels 0 to 2 add no skill, 3 and 4 add one, 5 and above add two.
        int levelSkill = 0;
        if (currentLevel >= 3) levelSkill = 1;
        if (currentLevel >= 5) levelSkill = 2;

        byte playerSkill = (byte) (levelSkill + skillLevel);
        // For example, level 5 with skillLevel 1 gives 3, which is capped to 2.
        if (playerSkill > 2) playerSkill = 2;
        players = new Player2[numPlayers];
        // Kind -1 marks the first player. createPlayerSprite never reads the kind for slot 0.
        players[0] = new Player2((byte) -1, playerSkill);
        players[1] = new Player2(firstOpponent, playerSkill);
        if (numPlayers >= 3)
            players[2] = new Player2(secondOpponent, playerSkill);
        if (numPlayers >= 4)
            players[3] = new Player2(thirdOpponent, playerSkill);
        assignSeats();
    }

    // Update (2), paint (3) and show/hide events (0/1) of the title menu.
    private static void runTitleScreen(int eventType) {
        if (eventType == 2) { // Tick
            prepareFrame();
            switch (stage) {
                case 0:
                    // Stage 0 is the press-a-key prompt; any key darkens the lower backdrop and
                    // opens the list.
                    if (hasAnyInput()) {
                        backgroundGraphics.setClip(0, 57, 128, 72);
                        drawBackdrop(backgroundGraphics);
                        backgroundGraphics.setClip(0, 0, 128, 128);
                        setTitlePhase((byte)1);
                    }
                    break;
                case 1:
                    if (moveCursor()) {
                        // Continuing restores the last cell and level. It starts task 2 (the match) when
                        // a saved snapshot exists, otherwise task 1 (the map).
                        if (pendingCommand == 8001) {
                            cursorCol = lastCell;
                            currentLevel = lastLevel;
                            hasHelpText = 0;
                            startLoading(savedSnapshot != null ? 2 : 1);
                        }
                        if (pendingCommand == 8002)
                            startNewGame();
                        // Exit asks for confirmation; setTitlePhase(2) opens that panel.
                        if (pendingCommand == 8009) {
                            setTitlePhase((byte)2);
                        }
                        if (pendingCommand == 8008) {
                            pushState(5);
                        }
                        if (pendingCommand == 8017) {
                            startLoading(6);
                        }
                        if (pendingCommand == 8004) {
                            replaceState(13);
                        }
                    }
                    // Request a full redraw every sixth frame.
                    if (highlightLinks && frameNumber % 6 == 0)
                        dirtyFlags |= 0xFF;
                    break;
                case 2:
                    if (handlePanelInput()) {
                        // The left button (0) exits; the right one returns to the list.
                        if (panelChoice != 0)
                            resetPhaseQueue((byte)1);
                        else
                            exitRequested = true;
                    }
                    break;
                case 3:
                    // Stage 3 is the notice after a reset; closing it returns to the list with the
                    // cursor on the first item.
                    if (handlePanelInput()) {
                        setTitlePhase((byte)1);
                        selectItem(0);
                    }
                    break;
            }
        } else if (eventType == 3) { // Paint
            switch (stage) {
                case 0:
                    screenGraphics.drawImage(background, 0, 0, 0);
                    if (frameNumber % 6 >= 3)
                        smallFont.drawText(screenGraphics, promptText, 64, 110, 3, 0);
                    break;
                case 1:
                    if ((1 & dirtyFlags) == 1) {
                        screenGraphics.drawImage(background, 0, 0, 0);
                        // The list is drawn only while the title is on top, not when a menu above
                        // repaints it as a backdrop.
                        if (currentScreen == 2) {
                            drawList(screenGraphics);
                            drawSoftKeyLabels(screenGraphics);
                        }
                    }
                    // The links icon shows on 3 of every 6 frames, only in state 2 and only once
                    // WebLinks is available.
                    if (highlightLinks && frameNumber % 6 >= 3 && currentScreen == 2 && WebLinks.available)
                        screenGraphics.drawImage(linksIcon, linksIconX, linksIconY, 0); // Blink
                    break;
                case 2:
                case 3:
                    if ((0xFF & dirtyFlags) == 255) {
                        screenGraphics.drawImage(background, 0, 0, 0);
                    }
                    drawPanel(screenGraphics);
                    break;
            }
        } else if (eventType == 0) {
            playSong(26);
            // On show, the title opens on phase 1 (the list) if requested, otherwise on phase 0. The
            // request is then cleared.
            setTitlePhase(returnToTitleList ? (byte)1 : (byte)0);
            returnToTitleList = false;
        } else if (eventType == 1) {
            titleSheet = null;
        }
    }

    private static void setTitlePhase(byte titlePhase) {
        if (titlePhase == 1) {
            // The first command depends on saved progress.
            commandIds[0] = hasProgress ? 8001 : 8002;
            if (!WebLinks.available)
                commandIds[LINKS_ITEM_INDEX] = 0;
            // The list sits at x 14 around y 86, left-aligned, with every item visible.
            showList(commandIds, 14, 86, 20, 10, 0, (byte)2);
            layoutList(false);

            // Average progress over the seven levels.
            if (hasProgress) {
                int total = 0;
                byte i = 0;
                while (i < 7) {
                    total += completionPercent(i);
                    i++;
                }
                // The completion percentages of the seven levels are summed and divided by 7:
                // levels at 100 and 73 and five at 0 give 24%.
                labels[0] = labels[0] + " " + total / 7 + "%";
            }
            if (WebLinks.available) {
                // The label is measured before the prefix is added. The icon then sits on row
                // LINKS_ITEM_INDEX, one frame height per row below listY.
                defaultTextRenderer.layoutText(labels[LINKS_ITEM_INDEX], -1, -1);
                linksIconX = (14 + TextRenderer.lastTextWidth + 3);
                linksIconY = (listY + (defaultTextRenderer.lineHeight * LINKS_ITEM_INDEX));
                labels[LINKS_ITEM_INDEX] = "^1" + labels[LINKS_ITEM_INDEX];
            }
            setMenuIds(0, 5004);
        } else if (titlePhase == 0) {
            // The prompt is wrapped to 118 pixels.
            promptText = smallFont.wrapText(getString(5016), 128 - 10);
        } else if (titlePhase == 2) {
            // The exit question starts on the right button.
            openPanel(getString(8026), 6, 64, 116, -1, 10, (byte)1, 3);
        }
        if (titlePhase == 3) {
            // Flags 9: confirm closes it and it grows open.
            openPanel(getString(5066), 6, 64, 116, -1, 9, (byte)1, 3);
        }
        // Forcing makes the next prepareFrame handle the phase even when the title is already in
        // it.
        forcePhase(titlePhase);
    }

    private static void startNewGame() {
        // Cell and level go back to zero before task 4 (the profile) loads.
        cursorCol = 0;
        lastCell = 0;
        currentLevel = 0;
        lastLevel = 0;
        hasHelpText = 0;
        startLoading(4);
    }

	
	/** Creates core game objects */
	private static void initBuffers() {
		
		// players and figureSheets must already hold at least numPlayers entries.
		openEnds = new byte[ columnCount ];
		
		placeTarget = new int[ 3 ];
		
		columnTargets = new int[ columnCount ][ 4 ];
		
		displayedScores = new int[ numPlayers ];
		
		playerOrder = new int[ numPlayers ];
		
		firstShown = new Piece[ numPlayers ];
		
		// -1: no round has been won yet, so the mode's rule picks who starts.
		lastWinner = -1;
		
		figures = new Widget[ numPlayers ];
		
		for ( int i = 0; i < numPlayers; ++i ) {
			
			figures[i] = new Widget( figureSheets[i] );
			// Both scores start at zero for a new match.
			players[i].totalScore = 0;
			players[i].score  = 0;
			
		}
		
		// actionMenu's active flag later marks a finished match for phase 22.
		actionMenu  = new Widget( hudSheet );
		cursorSprite = new Widget( pieceSheet );
		
		columnMarkers = new Widget[ columnCount ];
		
		for( int i = 0; i < columnCount; ++i ) {
			
			columnMarkers[i] = new Widget( hudSheet );
			
		}
		
        backArrow = new Widget( hudSheet );
		forwardArrow = new Widget( hudSheet );

		
		backArrow.setAnimation( 2, true );
		forwardArrow.setAnimation( 3, true );
	}
	
	// === Level initialization ===
	
	private static void startRound() {
	
		// Requires firstShown and players to be allocated, since clearRound writes to both.
		clearRound();
		
		// Fresh empty columns with closed ends, and a fresh pile, each round.
		columns = new Slot[ columnCount ];
		
		for ( int i = 0; i < columnCount; ++i ) {
			
			columns[ i ] = new Slot();
			openEnds[ i ] = -1;
			
		}
		
		stockPile = new Slot();
		
		for ( int i = 0; i < numPlayers; ++i ) {
			
			players[ i ].hand  = new Slot();
			players[i].score  = 0;
			displayedScores[ i ] = players[ i ].totalScore;
			
		}
		// Set size by highest pip: 28 for double six, 55 for double nine, 91 for double twelve,
		// always the first pieces of allNodes.
		int cardCount = 28;
		
		if ( highestPip == 9 ) {
			cardCount = 55;
		}
		
		if ( highestPip == 12 ) {
			cardCount = 91;
		}
		// The bounding box starts as the board centre point and grows as pieces are placed.
		maxX = 64;
		minX = 64;
		maxY = 55;
		minY = 55;
		targetOffsetY = 0;
		offsetY = 0;
		targetOffsetX = 0;
		offsetX = 0;
		 // A long first wait before a computer moves.
		 turnDelay = 30;
		panelClosed = true;
		noCursor = false; 
		 failCount = 0;
		animatedPlayers = 0;
		pendingCount = 0;
		randomDelay = randomRange( 200, 500 );
		wentOutIndex = -1;
		
		// The right key is blank and the left key shows 5006, which drawSoftKeyLabels draws as an
		// icon.
		setMenuIds( 0, 5006 );
		
		playSong( 15 );
		
		arrangeHand( 0 );
		
		dirtyFlags |= 0x200;
		
		// Phase 15 runs first; a hint (24) and then the deal or the draw for the lead queue behind
		// it.
		forcePhase( ( byte ) 15 );
		
		if ( showHint( 4 ) )
		{
			queuePhase( ( byte ) 24 );
		}
		
		// Check for saved game state
		if ( hasHelpText == 0 && savedSnapshot != null ) {
			
			// The save layout is read in this fixed order and must match the writer byte for byte.
			// It holds five header bytes, then for each player a score short, a total-score short and a
			// piece list, then the pile list, then one start-piece id, then each column's count
			// and ids.
			int ptr = 0;
			
			activeIndex = savedSnapshot[ ptr++ ];
			passCount   = savedSnapshot[ ptr++ ];
			drawCount   = savedSnapshot[ ptr++ ];
			boardLayout = savedSnapshot[ ptr++ ];
			lastPlayerPassed = savedSnapshot[ ptr++ ] == 1;			
			
			for ( int i = 0; i < numPlayers; ++i ) {
				
				players[ i ].score = readShort( savedSnapshot, ptr );
				ptr += 2;
				players[ i ].totalScore = readShort( savedSnapshot, ptr );
				ptr += 2;
				
				displayedScores[ i ] = players[ i ].totalScore;
				
				ptr  = readList( savedSnapshot, ptr, players[ i ].hand );
			}
			ptr = readList( savedSnapshot, ptr, stockPile );
			
			// The saved layout is applied before any piece is placed, so computeTarget follows the
			// same paths as when the pieces were first played.
			applyLayout( highestPip, boardLayout );
			
			byte id =  savedSnapshot[ ptr++ ];
			
			if ( id >= 0 ) {
				
				Piece node =  allNodes[ id ];
				
				// The first piece goes through the same target, orientation and placement steps as
				// in play.
				computeTarget( -1, placeTarget, null );
				
				orientPiece( node, -1, openEnds, placeTarget );
				
				placePiece( node, -1 );  
				
			}
			
			for ( int i = 0; i < columnCount; ++i ) {
				
				int count =  savedSnapshot[ ptr++ ];
				
				for ( int k = 0; k < count; ++k ) {
					
                                        Piece node;
					// Corner pieces carry their saved flags byte, read before the piece is placed.
					if ( isCornerNode( node = allNodes[  savedSnapshot[ ptr++ ] ] ) ) {
						
						node.flags  = savedSnapshot[ ptr++ ];
					}
					computeTarget( i, placeTarget, node );
					
					orientPiece( node, i, openEnds, placeTarget );
					
					placePiece( node, i );
					
				}
				
			}
			
			// The snapshot is used once; later rounds deal afresh.
			savedSnapshot = null;
			
			firstShown[ 0 ] = players[ 0 ].hand.head;
			
			activePlayer = players[ activeIndex ];
			
			arrangeHand( 0 );
			
			cursorNode = firstShown[ 0 ];
			
			queuePhase( ( byte ) 1 );
			
			// A resumed computer turn plays on the next tick.
			turnDelay = 1;
			
			return;
		}      
		  
		applyLayout( highestPip, ( byte ) -1 );
		
		// Shuffle cards
		int order[] = new int[ cardCount ];
		
		for ( int i = 0; i < cardCount; ++i ) {
			
			order[ i ] = i;
			
		}
		
		// Each position is swapped with a randomly chosen one.
		for ( int i = 0; i < cardCount; ++i ) {
			int dst = randomRange( 0, cardCount - 1 );
			
			int temp     = order[ i ];
			order[ i ] = order[ dst ];
			order[dst] = temp;
		}
		
		// Fill the pile
		for ( int i = 0; i < cardCount; ++i ) {
			
			stockPile.add( allNodes[ order[ i ] ], 0 );
		}
		
		passCount = 0;
		
		drawCount = 0;
		
		// On the first round of a mode whose leader comes from the pile, the draw for the lead
		// runs first in phase 18; otherwise the deal is queued.
		if ( MODE_RULES[mode][0] == 1 && lastWinner == -1 ) {
			
			moveX = 57;
		
			moveY = 66;
			
			phaseTicks = 0;
			
			arrangeHand( 0 );
			
			queuePhase( ( byte ) 18 );
			
		} else {
			
			queueDeal();
			
		}
		
	}
	
	/** Selects the active player and shows talk */
	private static void chooseFirstPlayer() {
		
		// talkIndex 42 + mode and helpIndex 34 + mode index textIds for the opening talk and the
		// mode's help.
		int talkIndex = 42 + mode;
		int helpIndex = 34 + mode;
		
		if ( lastWinner < 0 )
		{
			if ( MODE_RULES[ mode ][0] == 0 ) {
				
				Piece first  = null;
				
				activeIndex  = -1;
				
				for ( byte i = 0; i < numPlayers; ++i ) {
					
					Piece node = players[ i ].findHighestDouble();
					
					// The null check on first short-circuits before first.topValue is read. Because
					// the comparison is strict, ties go to the lower index.
					if ( ( first == null && node != null )
						||( node != null && node.topValue > first.topValue) ) {
						
						first = node;
						
						activeIndex = i;
						
					}
					
				}
				
				// No double in any hand: the first double in the pile replaces the head of seat
				// 1's hand, which then leads. The pile must hold a double.
				if (  first == null ) {
					
					// No card satisfies
					Piece node = stockPile.head;
					while ( node.topValue != node.bottomValue ) {
						
						node  = node.next;
						
					}
					
					stockPile.remove( node );
					Piece card =  players[ 1 ].hand.head;
					
					players[ 1 ].hand.remove( card );
					
					players[ 1 ].hand.add( node, 1 );
					
					stockPile.add( card, 0 );
					
					activeIndex = 1;
					
				}
				
			} else if ( MODE_RULES[mode][0] == 1 ) {
				
				// Assumes the pile holds at least numPlayers pieces. Player i is judged by the
				// i-th piece from the head. The higher sum wins; on equal sums the larger single
				// value wins, so (6,2) beats (5,3). Full ties keep the earlier player.
				Piece pilePiece = stockPile.head;
				
				int  max  = -1;
				
				int  bestHigh  = -1;
				
				for ( byte i = 0; i < numPlayers; ++i ) {
					
					int num = pilePiece.topValue + pilePiece.bottomValue;
					
					if ( num > max ) {
						
						max = num;
						
						bestHigh =  Math.max( pilePiece.topValue, pilePiece.bottomValue );
						
						activeIndex = i;
						
					} else if ( num == max ) {
						
						int high = Math.max( pilePiece.topValue, pilePiece.bottomValue );
						
						if ( high > bestHigh ) {
							
							bestHigh = high;
							
							activeIndex = i;
						}
					}
					
					pilePiece = pilePiece.next;
					
				}
				
			} else {
				
                                Piece handPiece;
				int max = -1;
				
				for ( byte i = 0; i < numPlayers; ++i ) {
					
					int num = 0;
					
					handPiece  = players [ i ].hand.head;
					
					while ( handPiece != null ) {
						
						num += handPiece.topValue  + handPiece.bottomValue;
						
						handPiece = handPiece.next;
						
					}
					
					if ( num == max ) {
						
						handPiece  = players[ activeIndex ].hand.head;
						
						// The loop ends as soon as activeIndex becomes i after a swap. On a tie,
						// the first leader piece whose sum beats one of player i's pieces is
						// exchanged. Player i's total becomes max + leaderSum - challengerSum. With both hands at 20
						// and sums of 7 and 5, player i ends on 22 and leads.
						while ( handPiece != null && activeIndex != i ) {
							
							Piece challengerPiece = players[ i ].hand.head;
							
							while ( challengerPiece != null ) {
								
								int leaderSum = handPiece.topValue + handPiece.bottomValue;
								
								int challengerSum = challengerPiece.topValue + challengerPiece.bottomValue;
								
								if ( leaderSum > challengerSum ) {
									
									players[  activeIndex ].hand.remove( handPiece );
									
									players[  i ].hand.remove( challengerPiece );
									
									players[  activeIndex ].hand.add( challengerPiece, 1 );
									
									players[  i ].hand.add( handPiece, 1 );
									
									max = max + leaderSum - challengerSum;
									
									activeIndex = i;
									
									break;
									
								}
								
								challengerPiece = challengerPiece.next;
							}
							handPiece = handPiece.next;
						}
						
					} else if ( num > max ) {
						
						max = num;
						
						activeIndex = i;
						
					}
					
				}
				
			}
			
		}
		else 
		{
			activeIndex = lastWinner; 
			talkIndex = 7;   
		}
		
		// Show player talk
		activePlayer = players[ activeIndex ];
		
		// The shownHints bits record which messages were already shown, so each shows once. With
		// mode at most 7, talkIndex stays at 49 or below and helpIndex at 41 or below, within the 64 bits of a
		// long. The help text is added only when the human player (index 0) starts naturally.
		if ( ( shownHints & ( 1L << talkIndex ) ) == 0 || ( ( shownHints & ( 1L << helpIndex ) ) == 0 && (  activeIndex == 0 && lastWinner == -1  ) ) ) {
			
			// %0 in the talk text becomes the leader's label.
			String msg = formatMessageById( textIds[ talkIndex ], new String[] { activePlayer.label } );
			shownHints |= 1L << talkIndex;
			
			if ( msg.charAt( 0 ) == '.' ) {
				msg = '|' + msg;
			}
			
			if (  activeIndex == 0 && lastWinner == -1 )
			{
				String help = textIds[ helpIndex ] < 0 ? "" : getString( textIds[ helpIndex ] );  
				shownHints |= 1L << helpIndex;
			
				if ( help.length() > 0 ) {
				
					msg = msg + "\n" + help;
				
				} 
			
			}
			
			// The panel shows the level's picture on its left.
			panelIcon = panelPicture;
			
			// Full-width panel at y 17, 95 pixels tall, closing on confirm and growing open.
			openPanel( msg, 0, 17, 128, 95, 9, ( byte) 0, 3 );
			
			firstShown[ 0 ] = players[ 0 ].hand.head;
			
			arrangeHand( 0 );
			
			// Phase 20 runs once the panel closes and starts the deal or the turn.
			resetPhaseQueue( ( byte ) 20 );
		} 
		else 
		{
			// No talk to show: deal now on a first draw-for-lead round, otherwise start the turn.
			if ( MODE_RULES[mode][0] == 1 && lastWinner == -1 ) {
				
				queueDeal();
				
			} else {
				
				startTurn();
				
			}
			
		}
		
	}
	
	// === Level progression ===
	
	/** Queues the deal (phase 23). */
	private static void queueDeal() {
		
		if ( MODE_RULES[mode][0] == 1 && lastWinner == -1 ) {
			
			resetPhaseQueue( ( byte ) 23 );
			
		} else {
			
			queuePhase( ( byte ) 23 );
			
		}
		
	}
	
	/** Resets the hand view and starts the turn phase (1). */
	private static void startTurn() {
		
		// The person's hand window returns to its first piece, with the cursor on it.
		firstShown[ 0 ] = players[ 0 ].hand.head;
		
		arrangeHand( 0 );
		
		cursorNode = firstShown[ 0 ];
		
		forcePhase( ( byte ) 1 );
		
	}
	
	/** Resets runtime objects */
	private static void clearRound() {
		
		// Drops the round's objects and resets every piece, so the next round starts from clean
		// pieces.
		firstShown[ 0 ]  = null;
		movingPiece   = null;
		chosenPiece  = null;
		firstPiece  = null;
		
		columns = null;
		stockPile  = null;
		activePlayer = null;
		
		for ( int i = 0; i < numPlayers; ++i ) {
			
			players[ i ].hand  = null;
			
		}
		
                int i = 0;
		while(  i < allNodes.length   ) {
			
			allNodes[ i ].reset();
			i++;
			
		}
		
		autoPlay = false;
		
	}
	
	/** Frees all resources */
	private static void releaseResources()
	{
		clearRound();
		
		openEnds   = null;
		placeTarget  = null;
		columnTargets = null;
		
		players   = null;
		
		playerOrder  = null;
		displayedScores = null;
		
		boardImage  = panelPicture = null;
		
		figures    = null;
		actionMenu  = null;
		cursorSprite = null;
		columnMarkers  = null;
		backArrow = null;
		forwardArrow = null;
		
		pieceSheet  = null;
		hudSheet   = null;
		figureSheets    = null;
		
		accessorySheet   = null;
		
		layoutSheet  = null;
		
		promptText  = null;
	}
	
	/** Paints game screen */

	// === Rendering ===

	private static void paintBoard( Graphics g ) {
		
		drawBackground( g );  
		
		paintPlacedPieces( g, false );
				
		for ( int i = 0; i < numPlayers; ++i )
		{
			if ( i != 0 || i == activeIndex || stage > 16 ) {
				
				if ( ( animatedPlayers & 1 << i ) != 0 ) {
					
					// 6 sets bits 1 and 2 (hand and score). For player 0, 513 adds bit 0 (frame)
					// and bit 9, which skips the strip at handRightX.
					paintSeat( g, i, 6 | ( i == 0 ? 513 : 0 ) );
					
				} 
				else 
				{
					
					paintSeat( g, i, 255 );
					
				}
			}
		}
		
		paintPile( g, 255 );
		
	}
	
	private static void drawBackground(Graphics g) {
		g.drawImage( boardImage, 0, 0, 0 );		
	}
	
	private static void paintSeat(Graphics g, int id, int flags ) {
		
		// flags bits: 1 figure, 2 hand or hidden-hand bar, 4 score. For seat 0, 512 skips the
		// right figure frame, 1024 the left one with its accessory, and 2048 first repaints the
		// strip under the hand.
		int seatLayout[] = seatLayouts[ players[ id ].screenSide ];
		
		if ( ( flags & ( 1 << 11 ) ) > 0 &&  id == 0 ) {
			g.setClip( 0, 97 + 6, 128, 26 );
			drawBackground( g );
			g.setClip( 0, 0, 128, 128 );
			
		}
		
		if ( ( flags & 2 ) > 0 ) {
			
			if ( id == 0 ) {
				
				int size  = 5;
				
				// While the person's piece is in flight, one fewer piece is shown.
				if ( stage == 9 && id == activeIndex && movingPiece != null ) 
					size--;
					
				paintHand( g, id, size );
				
			} else	if ( players[ id ].hand.count > 0 ) {
			
				// Opponents show a bar of up to nine marks instead of their pieces; side 2 draws
				// it across.
				paintBar( g, seatLayout[ 10 ], seatLayout[ 11 ], players[ id ].screenSide == 2, players[ id ].hand.count < 9 ? players[ id ].hand.count : 9 );
			}
		
		}
		
		if ( ( flags & 1 ) > 0 )
		{
			if ( id == 0 ) {
				
				if ( ( flags & ( 1 << 10 ) )  == 0 ) {
					
					figureSheets[ id ].drawFrame( g, 0, handLeftX, 128, 0, 0, 0 );
					
					// The accessory sprite is drawn over the person's figure.
					drawSprite( g, accessory,  handLeftX, 128 );
				}
				
				if ( ( flags & ( 1 << 9 ) )  == 0 ) {
				
					figureSheets[ id ].drawFrame( g, 1, handRightX, 128, 0, 0, 0 );
					
				}
				
				if ( !noCursor )
				{
					// Back arrow when the window does not start at the hand's head; forward arrow
					// when more than five pieces lie from the window on.
					if ( firstShown[ id ] != players[ id ].hand.head )
					{
						backArrow.setPosition( seatLayout[ 6 ], seatLayout[7] );
						
                        backArrow.draw( g );
					}
				
					if (  players[id].hand.indexOf( firstShown[id] ) < players[id].hand.count - 5 )
					{
						forwardArrow.setPosition( seatLayout[8], seatLayout[ 9 ] );
			
						forwardArrow.draw( g );
					}
				
				}
			
				if ( panelClosed ) {
					
					drawSoftKeyLabels( g );
				}
				
			} else {
				
				figureSheets[id].drawFrame( g, 0, seatLayout[ 0 ], seatLayout[ 1 ], 0, 0 , 0 );
				
				// For the top seat the pile is drawn again after the figure.
				if ( players[id].screenSide == 2)
				{
					paintPile( g, 255 );
				}
			}
			
		}
		
		
		
		if ( ( flags & 4 ) > 0 ) {
	
            hudSheet.drawFrame( g, 0, seatLayout[ 2 ], seatLayout[ 3 ], 0, 0, 0 );				
			// The total is drawn just above the badge's centre.
			bodyRenderer.drawText( g, "" + displayedScores[ id ], seatLayout[ 2 ], seatLayout[ 3 ] - 2, 1 );
		}
		
	}  
	
	// === Player & board painting ===
	
	private static void paintBar( Graphics g, int x, int y, boolean flip, int count ) {
		
		if ( count == 0 ) {
			
			return;
			
		}
		
		// Each mark is 2 pixels with a 1 pixel gap, so 9 pieces make 26 pixels, centred on x when
		// across and on y when down.
		int total = count * ( 2 + 1 ) - 1;
		
		int         frame;
		
		if ( flip ) {
			
			x -= total >> 1;
			g.setClip( x, y, total, 2 );
			frame  = 7;
			
		} else {
			
			y -= total >> 1;
			g.setClip( x, y, 2, total );
			frame  = 6;
			
		}
		
		// The bar module is clipped to that length, which shows only as many marks as counted.
		hudSheet.drawModuleAt( g, frame, x, y, 0 );
		
		g.setClip( 0, 0, 128, 128 );
		
	}  
	
	/** Paints the pile. */
	
	// === Pile painting ===
	
	private static void paintPile( Graphics g, int flags ) {
		
		// Modes whose draw limit is 0 show no pile.
		if ( MODE_RULES[ mode ][ 2 ] == 0 ) {
			
			return;
			
		}
		
		if ( ( flags & ( 1 << 3 ) ) > 0 ) {
			
			hudSheet.drawFrame( g, 1, 17, 3, 0, 0, 0 );
			
		}
		
		// Pile length
		if ( ( flags & ( 1 << 1 ) ) > 0 ) {
			
			paintBar( g, 17, 3, true, stockPile.count >= 9 ? 9 : stockPile.count );
			
		}
		
	}
	
	/** Draw single card */

	// === Card drawing ===
	
	private static void paintNode(Graphics g, Piece node) {
		
		// A piece is its body module plus one pip module per half, module 3 + value; blank halves
		// show only the body.
		pieceSheet.drawModuleAt(g, node.bodyModule, node.x, node.y, 0);
		
		if (node.topValue > 0)
			pieceSheet.drawModuleAt(g, 3+node.topValue, node.topValueX, node.topValueY, node.colorIndex);
		
		if (node.bottomValue > 0)
			pieceSheet.drawModuleAt(g, 3+node.bottomValue, node.bottomValueX, node.bottomValueY, node.colorIndex);
	}  
	
	/** Paint active tile */
	private static void paintCursorFrame(Graphics g, Piece node) {
		
		if (node != null) {
			
			// Draws an 11 by 22 rectangle round the piece and a second outline one pixel further
			// out.
			int x = node.x;
			
			int y = node.y;
			
			g.setColor( 16751616 );
			
			g.drawRect( x, y, 11, 22 );
			
			g.setColor( 16187136 );  
			
			g.drawLine( x, y - 1, x + 13 - 2, y - 1 );
			
			g.drawLine( x, y + 24 - 1, x + 13 - 2, y + 24 - 1 );
			
			g.drawLine( x - 1, y, x - 1, y + 24 - 2 );
			
			g.drawLine( x + 13 - 1, y, x + 13 - 1, y + 24 - 2 );		
		}
	}
	
	/** Paint marker */
	private static void paintMarker(Graphics g, Piece node) {
		int frame;
		
		// Frame 2 or 3, chosen by bit 0 of the piece flags.
		if ( ( node.flags & 0x01 ) > 0 ) {
			
			frame = 2;
			
		} else {
			
			frame = 3;
			
		}
		
		pieceSheet.drawModuleAt( g, frame, node.x, node.y, 0 );
		
	}  
	
	/** Paints card layout */
	private static void paintPlacedPieces(Graphics g, boolean drawSeats) {
		
		// Clipped to the board area, 12..116 by 8..102, so pieces never draw over the seats.
		g.setClip(12, 8, 104, 94);
		
		// Background
		drawBackground( g );  
		
		g.translate( offsetX, offsetY );	
		
		// Columns are drawn around the first piece, so it lies over columns 0 and 2 and under 1
		// and 3.
		if ( columnCount == 2 ) {
			paintColumn( g, 0 );
			
			if ( firstPiece != null  ) paintNode( g, firstPiece );  
			
			paintColumn( g, 1 );
			
		} else if ( columnCount == 4 ) {
			
			paintColumn( g, 0 );
			paintColumn( g, 2 );
			
			if ( firstPiece != null  ) paintNode( g, firstPiece );			
			
			paintColumn( g, 1 );
			paintColumn( g, 3 );
			
		} 
		// The translation is undone before paintSeat, which uses screen coordinates.
		g.translate( -offsetX, -offsetY );
		
		if ( drawSeats ) {
			for ( int i = 0; i < numPlayers; ++i ) {
				
				// Seats get their score and, unless animating, their figure.
				paintSeat( g, i, 4|( ( ( ( animatedPlayers & 1 << i ) != 0 ) )?0:1 ) );
				
			} 
		}
		
		g.setClip( 0, 0, 128, 128 );
		 
	}

	private static void paintColumn( Graphics g, int col ) {
		
		Piece node = columns[col].head;
		
		while (node != null) {
			
			int screenY = node.y + offsetY;
			
			// Skips pieces scrolled out of the board rows.
			if (screenY >= -16 && screenY <= 102) {
				
				paintNode(g, node);
				
			}
			
			node = node.next;
		}
	}  
	
	/** Draws player's hand */

	// === Hand painting ===
	
	private static void paintHand( Graphics g, int id, int size ) {
		// Draws at most size pieces from the window's first piece, with the cursor frame on the
		// person's selected piece.
		Piece node = firstShown[ id ];
		
		while ( node != null ) {
		
			if ( size <= 0 ) break;  
		
			paintNode(g, node);
	
			if (node == cursorNode && activeIndex == 0 && !noCursor) {
			
				paintCursorFrame(g, node);
			
			}  
			
			node = node.next;
			
			size--;
		}
	
	}  
	
	

   private static void arrangeHand(int seat) {
      byte side;
      // Sides 0 and 2 lay the hand across, 1 and 3 down. Up to five pieces 13 pixels apart are
      // centred on the seat's [4] or [5] value: three pieces on side 0 give a width of 39 and x
      // 45.
      boolean horizontal = (side = players[seat].screenSide) == 2 || side == 0;
      int handWidth = players[seat].hand.count < 5 ? players[seat].hand.count * 13 : 65;
      int x;
      int y;
      int stepX;
      int stepY;
      if (horizontal) {
         x = seatLayouts[side][4] - (handWidth >> 1);
         y = side == 0 ? 104 : 0;
         stepX = 13;
         stepY = 0;
      } else {
         x = side == 1 ? 0 : 104;
         y = seatLayouts[side][5] - (handWidth >> 1);
         stepX = 0;
         stepY = 13;
      }

      // For seat 0, handLeftX and handRightX store the hand's left and right edges, with fixed bounds
      // 45..83 while the hand is narrower than three pieces.
      if (seat == 0) {
         if (handWidth < 39) {
            handLeftX = 45;
            handRightX = 83;
         } else {
            handLeftX = x;
            handRightX = handLeftX + handWidth;
         }
      }

      Piece piece;
      // Every piece from the window's first piece on is positioned, not only the five shown.
      for(piece = firstShown[seat]; piece != null; piece = piece.next) {
         piece.setPosition(x, y);
         piece.setOrientation(horizontal, false);
         x += stepX;
         y += stepY;
      }

   }

   private static void animateToHand(Piece piece, int seat) {
      int toX;
      int toY;
      if (seat == 0) {
         // For the person the piece lands on the window's first piece, 7 pixels further left when
         // fewer than five are held; for others it lands centred on the figure.
         int shift = players[seat].hand.count < 5 ? 7 : 0;
         toX = firstShown[seat].x - shift;
         toY = firstShown[seat].y;
      } else {
         toX = seatLayouts[players[seat].screenSide][0] - piece.width / 2;
         toY = seatLayouts[players[seat].screenSide][1] - piece.height / 2;
      }

      // pieces are dealt from the stock near the top of the board
      startAnimation(piece, 17 - piece.width / 2, 3 - piece.height / 2, toX, toY);
   }

   private static void animateFromSeat(Piece piece, int seat, int toX, int toY) {
      int fromX;
      int fromY;
      if (seat == 0) {
         fromX = piece.x;
         fromY = piece.y;
      } else {
         fromX = seatLayouts[players[seat].screenSide][0] - piece.width / 2;
         fromY = seatLayouts[players[seat].screenSide][1] - piece.height / 2;
      }

      startAnimation(piece, fromX, fromY, toX, toY);
   }

   private static void startAnimation(Piece piece, int fromX, int fromY, int toX, int toY) {
      movingPiece = piece;
      moveX = fromX;
      moveY = fromY;
      moveToX = toX;
      moveToY = toY;
      piece.setPosition(moveX, moveY);
   }

   /**
    * Corrects by a single lap only, so the offset must lie within -numPlayers..numPlayers.
    * With 4 players, index 3 and offset 2 give 1.
    */
   private static byte wrapPlayerIndex(int index, int offset) {
      int result;
      if ((result = index + offset) >= numPlayers) {
         result -= numPlayers;
      }

      if (result < 0) {
         result += numPlayers;
      }

      return (byte)result;
   }

   // Fills target with the x, y and orientation flags of the next piece placed on the given column.
   private static void computeTarget(int column, int[] target, Piece piece) {
      if (column == -1) {
         target[0] = 52;
         target[1] = 48;
         target[2] = 0;
      } else {
         int count = columns[column].count;
         int flags = 0;
         Piece end = count == 0 ? firstPiece : columns[column].top;
         // Each column follows a path group in layoutSheet; the step from the piece count to count
         // + 1 gives the offset from the column's last piece, or from firstPiece while the column
         // is empty.
         short start = layoutSheet.startIndex[layoutOffset + column];
         short length = layoutSheet.frameCount[layoutOffset + column];
         int from = count;
         int to = count + 1;
         // Past the end of the group the path repeats from step 3: with a group of 10 and 12
         // pieces, from becomes 3 + 9 % 7 = 5 and to becomes 6.
         if (from >= length) {
            to = (from = 3 + (from - 3) % (length - 3)) + 1;
         }

         if (to >= length) {
            from = (to = 3 + (to - 3) % (length - 3)) - 1;
         }

         int fromIndex = from + start;
         int toIndex = to + start;
         int dx = layoutSheet.xOffsets[toIndex] - layoutSheet.xOffsets[fromIndex];
         int dy = layoutSheet.yOffsets[toIndex] - layoutSheet.yOffsets[fromIndex];
         // A hold value of 0 on the next step sets flag 1, the orientation orientPiece applies,
         // and step flags 1 or 2 set flag 2, which makes orientPiece match the bottom half first.
         if (layoutSheet.hold[toIndex] == 0) {
            flags = 1;
         }

         byte stepFlags;
         if (((stepFlags = layoutSheet.flags[toIndex]) & 2) != 0 || (stepFlags & 1) != 0) {
            flags |= 2;
         }

         // A double marked by playPiece (flag 8) is laid across the line: its flag is the opposite
         // of the end piece's bit 1, and the fixed offsets -6 and 23 or -12 place it against that
         // end.
         if (piece != null && (piece.flags & 8) != 0) {
            if ((end.flags & 1) != 0) {
               flags = 0;
               dx = -6;
               if (dy > 0) {
                  dy = 23;
               } else {
                  dy = -12;
               }
            } else {
               flags = 1;
               dy = -6;
               if (dx > 0) {
                  dx = 23;
               } else {
                  dx = -12;
               }
            }
         }

         target[0] = end.x + dx;
         target[1] = end.y + dy;
         target[2] = flags;
      }

   }

   /**
    * Keeps the span top..top+height inside the band 28..82 after adding targetOffsetY. With top 10, height
    * 30 and targetOffsetY 0, targetOffsetY becomes 18.
    */
   private static void clampScroll(int top, int height) {
      int limit;
      int shift;
      if (top + targetOffsetY < 28) {
         limit = 28;
         shift = top;
      } else {
         if (top + height + targetOffsetY <= 82) {
            return;
         }

         limit = 82 - top;
         shift = height;
      }

      targetOffsetY = limit - shift;
   }

   private static void orientPiece(Piece piece, int column, byte[] ends, int[] target) {
      if (column == -1) {
         // A double as first piece on a board of more than two columns opens every column on its
         // value; otherwise its two halves open columns 0 and 1.
         if (columnCount > 2 && piece.topValue == piece.bottomValue) {
            for(int i = 0; i < columnCount; ++i) {
               ends[i] = piece.topValue;
            }
         } else {
            ends[0] = piece.topValue;
            ends[1] = piece.bottomValue;
         }

         piece.setOrientation(false, false);
      } else {
         boolean topFirst = (target[2] & 2) == 0;
         // Mode 5 corner pieces keep the reversal stored in their flags instead of being matched.
         if (isCornerNode(piece)) {
            piece.setOrientation((target[2] & 1) != 0, (piece.flags & 2) != 0);
         } else {
            boolean flipped;
            // The half that meets the end is the top when topFirst, so the piece is flipped when
            // that half does not match.
            if (topFirst) {
               flipped = !matches(piece.topValue, ends[column]);
            } else {
               flipped = !matches(piece.bottomValue, ends[column]);
            }

            piece.setOrientation((target[2] & 1) != 0, flipped);
         }

         // The new open end is the other half, as openEnd reads it.
         ends[column] = openEnd(piece, topFirst);
      }

   }

   /**
    * After orientPiece, this returns the half left free: the top when the reversed bit (2) equals
    * topFirst, otherwise the bottom.
    */
   private static byte openEnd(Piece piece, boolean topFirst) {
      if ((piece.flags & 2) != 0 == topFirst) {
         return piece.topValue;
      } else {
         return piece.bottomValue;
      }
   }

   /**
    * minX and maxX hold the lowest and highest x of all placed pieces, and minY and maxY
    * the y range. These set the scroll limits.
    */
   private static void placePiece(Piece piece, int column) {
      piece.setPosition(placeTarget[0], placeTarget[1]);
      if (column == -1) {
         firstPiece = piece;
      } else {
         columns[column].add(piece, 2);
      }

      // Column markers move to the next free place after every placement; -1 updates them all.
      updateColumnMarker(column);
      if (piece.x < minX) {
         minX = piece.x;
      }

      if (piece.x + piece.width > maxX) {
         maxX = piece.x + piece.width;
      }

      if (piece.y < minY) {
         minY = piece.y;
      }

      if (piece.y + piece.height > maxY) {
         maxY = piece.y + piece.height;
      }

   }

   static final boolean isBeyond(Piece first, Piece second) {
      return isBeyondAt(first.x, first.y, first.flags, second.x, second.y);
   }

   private static boolean isBeyondAt(int x, int y, int flags, int otherX, int otherY) {
      return (flags & 1) != 0 && (otherY >= y + 23 || otherX >= x + 12) || (flags & 1) == 0 && (otherX >= x + 23 || otherY >= y + 12);
   }

   private static void scrollHand(int seat, Piece piece) {
      Slot slot;
      // Only hands of more than five pieces scroll. A piece before the window becomes its first;
      // one past it becomes its last, so index 7 with the window at 0 moves the first to 3.
      if ((slot = players[seat].hand).count > 5) {
         int index = slot.indexOf(piece);
         int headIndex = slot.indexOf(firstShown[seat]);
         if (index < headIndex) {
            firstShown[seat] = piece;
         } else {
            if (index < headIndex + 5) {
               return;
            }

            firstShown[seat] = slot.findPiece(index - 5 + 1);
         }

         arrangeHand(seat);
      }
   }

   private static void updateColumnMarker(int column) {
      if (column == -1) {
         for(int i = 0; i < columnCount; ++i) {
            updateColumnMarker(i);
         }

      } else {
         // The marker sits just inside where the next piece would go: 2 pixels in, or 13 along the
         // line when the target is reversed, plus 5.
         computeTarget(column, columnTargets[column], null);
         int x = columnTargets[column][0];
         int y = columnTargets[column][1];
         if ((columnTargets[column][2] & 1) != 0) {
            columnTargets[column][3] = 1;
            x += 2;
            if ((columnTargets[column][2] & 2) != 0) {
               y += 13;
            } else {
               y += 2;
            }
         } else {
            columnTargets[column][3] = 2;
            y += 2;
            if ((columnTargets[column][2] & 2) != 0) {
               x += 13;
            } else {
               x += 2;
            }
         }

         // Marker animation 4 + column.
         columnMarkers[column].setAnimation(4 + column, true);
         columnMarkers[column].setPosition(x + 5, y + 5);
      }
   }

   private static void scrollByKeys() {
      // Scrolls 8 pixels per tick while held, and only while pieces lie beyond the band 28..82.
      if (isKeyActive(KEY_UP | KEY_NUM2) && minY + targetOffsetY < 28) {
         targetOffsetY += 8;
      }

      if (isKeyActive(KEY_DOWN | KEY_NUM8) && maxY + targetOffsetY > 82) {
         targetOffsetY -= 8;
      }

   }

   /**
    * Seat 0, the person, always gets screen side 0 (the bottom). Player counts other than 2 to 4 leave the other seats unchanged.
    */
   private static void assignSeats() {
      players[0].screenSide = 0;
      if (numPlayers == 2) {
         players[1].screenSide = 2;
      } else if (numPlayers == 3) {
         players[1].screenSide = 1;
         players[2].screenSide = 3;
      } else {
         if (numPlayers != 4) {
            return;
         }

         players[1].screenSide = 1;
         players[2].screenSide = 2;
         players[3].screenSide = 3;
      }

   }

   /**
    * Moves at most 8 per call and never overshoots targetOffsetY. Returns true while still moving.
    */
   private static boolean stepScroll() {
      if (offsetY < targetOffsetY) {
         offsetY += 8;
         if (offsetY > targetOffsetY) {
            offsetY = targetOffsetY;
         }
      } else if (offsetY > targetOffsetY) {
         offsetY -= 8;
         if (offsetY < targetOffsetY) {
            offsetY = targetOffsetY;
         }
      }

      return offsetY != targetOffsetY;
   }

   private static boolean stepAnimation(int divisor) {
      // Moves a 1/divisor share of the remaining distance each tick and snaps when both axes are
      // closer than divisor: from 30 pixels away with divisor 3 it moves 10, then 6, then 4.
      moveX += (moveToX - moveX) / divisor;
      moveY += (moveToY - moveY) / divisor;
      if (Math.abs(moveToX - moveX) < divisor && Math.abs(moveToY - moveY) < divisor) {
         movingPiece.setPosition(moveToX, moveToY);
         return false;
      } else {
         movingPiece.setPosition(moveX, moveY);
         return true;
      }
   }

   /**
    * Finds the round winner as the lowest pip total left in hand, an empty hand counting as -1 so
    * whoever went out wins. Ties go to the hand with the smallest piece sum, then that piece's
    * lower half, then the earlier seat. It then scores the round and returns the winner.
    */
   private static byte scoreRound() {
      int[] totals = new int[numPlayers];
      int best = Integer.MAX_VALUE;
      int bestMinSum = Integer.MAX_VALUE;
      int bestLow = Integer.MAX_VALUE;
      byte winner = -1;

      for(byte player = 0; player < numPlayers; ++player) {
         int total = 0;
         int minSum = Integer.MAX_VALUE;
         int low = Integer.MAX_VALUE;
         Piece piece;
         if ((piece = players[player].hand.head) == null) {
            total = -1;
         } else {
            while(piece != null) {
               int sum = piece.topValue + piece.bottomValue;
               total += sum;
               if (minSum > sum) {
                  minSum = sum;
                  low = piece.topValue < piece.bottomValue ? piece.topValue : piece.bottomValue;
               }

               piece = piece.next;
            }
         }

         if (total < best || total == best && (minSum < bestMinSum || minSum == bestMinSum && low < bestLow)) {
            winner = player;
            best = total;
            bestMinSum = minSum;
            bestLow = low;
         }

         totals[player] = total < 0 ? 0 : total;
      }

      // Except in modes 6 and 7, the winner takes everyone else's pips minus its own, leaving out
      // the partner two seats on in team play. In modes 6 and 7 each player instead adds its
      // own pips.
      if (mode != 6 && mode != 7) {
         int points = 0;
         byte partner = teamPlay ? wrapPlayerIndex(winner, 2) : -1;

         for(byte player = 0; player < numPlayers; ++player) {
            if (player != partner) {
               if (player == winner) {
                  points -= totals[player];
               } else {
                  points += totals[player];
               }
            }
         }

         // Modes 2 and 3 round the points to the nearest 5 or 3: in mode 2, 23 becomes 25 and 22
         // becomes 20.
         if (mode == 2 || mode == 3) {
            int unit = mode == 2 ? 5 : 3;
            points = (points + unit / 2) / unit * unit;
         }

         players[winner].score += points;
         players[winner].totalScore += points;
         return winner;
      } else {
         for(byte player = 0; player < numPlayers; ++player) {
            players[player].score += totals[player];
            players[player].totalScore += totals[player];
         }

         return winner;
      }
   }

   /**
    * Scoring per play in modes 2 to 4: the open ends are summed, and empty columns count only for
    * 0 and 1, whose ends come from the first piece. Mode 2 scores a total divisible by 5, mode 3
    * by 3, and mode 4 either, adding both: ends 6 and 9 give 15, worth 15 in mode 2 and 30 in mode
    * 4.
    */
   public static int scoreEnds(byte[] ends, Piece piece, int column) {
      if (mode != 2 && mode != 3 && mode != 4) {
         return 0;
      } else {
         int score = 0;
         int total = 0;

         for(int i = 0; i < columnCount; ++i) {
            if (columns[i].count > 0) {
               // doubles at an open end count twice
               if ((columns[i].top.topValue == columns[i].top.bottomValue || i == column && piece.topValue == piece.bottomValue) && firstPiece.topValue != firstPiece.bottomValue && columnCount > 2) {
                  total += ends[i] << 1;
               } else {
                  total += ends[i];
               }
            } else {
               if (i != 0 && i != 1) {
                  continue;
               }

               total += ends[i];
            }
         }

         if ((mode == 2 || mode == 4) && total % 5 == 0) {
            score = total;
         }

         if ((mode == 3 || mode == 4) && total % 3 == 0) {
            score += total;
         }

         return score;
      }
   }

   /**
    * Drawing stops at the per-mode limit in column 2 of MODE_RULES, or when the stock is empty.
    * After a play it is allowed only where column 3 is 0.
    */
   private static boolean canDraw(boolean afterPlay) {
      return drawCount < MODE_RULES[mode][2] && stockPile.count > 0 && (!afterPlay || MODE_RULES[mode][3] == 0);
   }

   /**
    * Mode 5 pairs ends that add up to 7; every other mode needs equal values.
    */
   public static final boolean matches(int value, int end) {
      if (mode == 5) {
         return value + end == 7;
      } else {
         return value == end;
      }
   }

   /**
    * Outside mode 6 every bit is set. In mode 6 each bit stands for one seat state, with a
    * two-seat layout using only bits 1 and 2. With lastPlayerPassed the previous player's seat is added.
    */
   public static final int allowedColumns() {
      if (mode != 6) {
         return 255;
      } else {
         int mask = 0;
         byte side = activePlayer.screenSide;
         if (numPlayers == 2) {
            if (side == 2) {
               mask |= 1;
            }

            if (side == 0) {
               mask |= 2;
            }
         } else {
            if (side == 1) {
               mask |= 1;
            }

            if (side == 3) {
               mask |= 2;
            }

            if (side == 2) {
               mask |= 4;
            }

            if (side == 0) {
               mask |= 8;
            }
         }

         if (lastPlayerPassed) {
            side = players[wrapPlayerIndex(activeIndex, -1)].screenSide;
            if (numPlayers == 2) {
               if (side == 2) {
                  mask |= 1;
               }

               if (side == 0) {
                  mask |= 2;
               }
            } else {
               if (side == 1) {
                  mask |= 1;
               }

               if (side == 3) {
                  mask |= 2;
               }

               if (side == 2) {
                  mask |= 4;
               }

               if (side == 0) {
                  mask |= 8;
               }
            }
         }

         return mask;
      }
   }

   /**
    * Only with four columns, in a mode whose MODE_RULES column 1 is 1, and when the first piece is
    * not itself a double.
    */
   private static boolean isSpinnerDouble(Piece piece) {
      if (piece != null && columnCount == 4) {
         return MODE_RULES[mode][1] == 1 && piece.topValue == piece.bottomValue && firstPiece.topValue != firstPiece.bottomValue;
      } else {
         return false;
      }
   }

   /**
    * Makes a new spinner double the centre of the board. Scroll and bounding box are reset and
    * columns 0 and 1 emptied; the double becomes firstPiece, the column it topped is replayed from
    * it in reverse into one arm, followed by the old first piece and then the other column, so the
    * old line becomes that single arm.
    */
   private static void relayFromSpinner(Piece piece) {
      piece.flags &= ~8;
      maxX = 64;
      minX = 64;
      maxY = 55;
      minY = 55;
      targetOffsetY = 0;
      offsetY = 0;
      targetOffsetX = 0;
      offsetX = 0;
      int otherColumn = columnCount == 8 ? 4 : 1;
      Slot first = columns[0];
      Slot second = columns[otherColumn];
      columns[0] = new Slot();
      columns[otherColumn] = new Slot();
      Slot source;
      int target;
      if (piece == first.top) {
         source = first;
         // With four columns the arm is column 3 when the double topped column 0, and column 2
         // otherwise.
         target = columnCount != 2 && columnCount != 8 ? 3 : otherColumn;
      } else {
         source = second;
         target = columnCount != 2 && columnCount != 8 ? 2 : 0;
      }

      leadSlot = (byte)target;
      Piece oldFirst = firstPiece;
      source.remove(piece);
      computeTarget(-1, placeTarget, null);
      orientPiece(piece, -1, openEnds, placeTarget);
      placePiece(piece, -1);

      for(int i = source.count - 1; i >= 0; --i) {
         Piece next;
         if ((next = source.get(i)) != null) {
            source.remove(next);
            computeTarget(target, placeTarget, null);
            orientPiece(next, target, openEnds, placeTarget);
            placePiece(next, target);
         }
      }

      computeTarget(target, placeTarget, null);
      orientPiece(oldFirst, target, openEnds, placeTarget);
      placePiece(oldFirst, target);
      Slot other;
      int count = (other = source == first ? second : first).count;

      for(int i = 0; i < count; ++i) {
         Piece next;
         if ((next = other.get(i)) != null) {
            other.remove(next);
            computeTarget(target, placeTarget, null);
            orientPiece(next, target, openEnds, placeTarget);
            placePiece(next, target);
         }
      }

   }

    private static void showRoundResult() {
        // Round end: hands are shown, seats ranked, the result panel opened, the next leader
        // picked and the following phases queued.
        noCursor = true;
        setMenuIds(0, 0);

        for (int idx = 0; idx < numPlayers; ++idx) {
            playerOrder[idx] = idx;

            // Player 0 is skipped here, so firstShown[0] is left as it was.
            if (idx != 0) {
                firstShown[idx] =
                        players[idx].hand.head;
            }

            arrangeHand(idx);
        }

        personRank = numPlayers - 1;

        boolean lowScoreWins = mode == 6 || mode == 7;

        if (teamPlay) {
            // teams are players 0+2 and 1+3
            int teamATotal = players[0].totalScore + players[2].totalScore;
            int teamBTotal = players[1].totalScore + players[3].totalScore;

            // The team with the larger total goes first, or the smaller one in modes 6 and
            // 7. A tie puts players 0 and 2 first. This branch reads players 0 to 3, so
            // teamPlay needs four players.
            if (lowScoreWins && teamATotal <= teamBTotal || !lowScoreWins && teamATotal >= teamBTotal) {
                playerOrder[0] = 0;
                playerOrder[1] = 2;
                playerOrder[2] = 1;
                playerOrder[3] = 3;
            } else {
                playerOrder[0] = 1;
                playerOrder[1] = 3;
                playerOrder[2] = 0;
                playerOrder[3] = 2;
            }

            // Within each team the higher scorer comes first, or the lower in modes 6 and 7.
            for (int i = 0; i < 4; i += 2)
                if (lowScoreWins && players[playerOrder[i]].totalScore > players[playerOrder[i + 1]].totalScore || !lowScoreWins && players[playerOrder[i]].totalScore < players[playerOrder[i + 1]].totalScore) {
                    int j = playerOrder[i];
                    playerOrder[i] = playerOrder[i + 1];
                    playerOrder[i + 1] = j;
                }
        } else {
            // Exchange sort on totalScore: descending normally, ascending in modes 6 and 7. Equal
            // values are never swapped.
            for (int i = 0; i < numPlayers - 1; ++i) {
                for (int j = i + 1; j < numPlayers; j++) {
                    if (lowScoreWins && players[playerOrder[i]].totalScore > players[playerOrder[j]].totalScore || !lowScoreWins && players[playerOrder[i]].totalScore < players[playerOrder[j]].totalScore) {
                        int k = playerOrder[i];
                        playerOrder[i] = playerOrder[j];
                        playerOrder[j] = k;
                    }
                }
            }
        }

        // The scan stops before the last position, so when player 0 is sorted last, personRank
        // keeps the numPlayers - 1 set above, which is that same position.
        for (int idx = 0; idx < numPlayers - 1; ++idx)
            if (playerOrder[idx] == 0) {
                personRank = idx;
                break;
            }

        String s = "";
        if (lastWinner == -1) {
            s = getString(5020);
        } else {
            // The extra line is prefixed only when the round ended blocked, every player having
            // passed.
            if (passCount >= numPlayers)
                s = getString(5019) + '\n';

            int textId = 5017;
            if (mode == 6 || mode == 7) {
                textId = 5018;
            }

            s = s + formatMessage(getString(textId), new String[]{players[lastWinner].label, String.valueOf(players[lastWinner].score)});
        }

        // A 78 pixel panel at x 25 centred on row 64, with centred text.
        openPanel(s, 25, 64, 78, -1, 9, (byte) 0, 17);
        forcePhase((byte) 15);

        if (lastWinner != -1 && wentOutIndex == -1) {
            // When the round was blocked (no seat went out), the named seat opens when all moves match or on a coin flip,
            // otherwise the seat after it opens.
            boolean flag = allEndsEqual() || randomRange(0, 1) == 0;
            activeIndex = flag ? lastWinner : wrapPlayerIndex(lastWinner, 1);
            activePlayer = players[activeIndex];
            if (flag && activeIndex != 0) {
                // allEndsEqual is passed as skipRollCheck, so that case always shows its message.
                // Phase 13 is queued only when a message was shown.
                if (showMessage(activeIndex, teamPlay ? (byte) 4 : (byte) 2, allEndsEqual())) {
                    queuePhase((byte) 13);
                }
            }
            if (!flag && activeIndex != 0) {
                if (showMessage(activeIndex, teamPlay ? (byte) 5 : (byte) 3, false)) {
                    queuePhase((byte) 13);
                }
            }
        }

        // After the panel: 17 plays the result song and lasts up to 40 ticks, 12 opens the
        // standings, 15 waits for that panel to close, and 22 starts the next round or ends the
        // match.
        queuePhase((byte) 17);
        queuePhase((byte) 12);
        queuePhase((byte) 15);
        queuePhase((byte) 22);
    }

    private static void dealHands() {

        for (int idx = 0; idx < numPlayers; ++idx) {
            for (int j = 0; j < handSize; j++) {
                Piece link = stockPile.head;
                stockPile.remove(link);
                int i = 0;
                Slot slot = players[idx].hand;
                // Player 0 is added with flag 1 and every other player with 0. Each player takes
                // handSize pieces from the head of the active slot in turn.
                if (idx == 0) {
                    i = 1;
                } else {
                    i = 0;
                }

                slot.add(link, i);
            }
        }
    }

    private static int lookupCell(int level, int cell, int stat) {
        // The table holds 5 cells of 9 stats per level, so the offset is level * 45 + cell * 9 +
        // stat. Example: level 1, cell 2, stat 3 reads offset 66.
        byte b = CELL_TABLE[level * 5 * 9 + cell * 9 + stat];

        // Stat 3, the target score, is stored divided by ten and scaled back here.
        if (stat == 3) {
            return b * 10;
        }

        return b;
    }

    /**
     * Level stats: 0 unlock coins, 1 to 4 map neighbours, 5 match price, 6 completion bonus.
     */
    private static int lookupStat(int mapLevel, int stat) {
        if (stat == 0) {
            return UNLOCK_COINS[mapLevel];
        }

        if (stat >= 1 && stat <= 4) {
            // NEIGHBOUR_LEVELS holds four values per level, 28 entries for levels 0 to 6. Example: level
            // 2, stat 3 reads entry 10.
            return NEIGHBOUR_LEVELS[(mapLevel << 2) + stat - 1];
        }

        if (stat == 5) {
            return matchPrices[mapLevel];
        }

        if (stat == 6) {
            return completionBonuses[mapLevel];
        }

        // Any stat outside 0 to 6 yields -1.
        return -1;
    }

    /**
     * A negative layout means pick one: two columns choose among ten, except that double nine
     * always uses 0, and four columns always use 0.
     */
    private static void applyLayout(int topPip, byte layout) {
        if (layout < 0) {
            if (columnCount == 2) {
                layout = topPip == 9 ? 0 : (byte) randomRange(0, 9);
            } else if (columnCount == 4) {
                layout = (byte) randomRange(0, 0);
            }
        }

        if (columnCount == 2) {
            // Two columns use offsets from 0 in steps of 2, four columns from 20 in steps of 4, so
            // layout 3 gives 6 or 32. Other column counts leave layoutOffset unchanged but still
            // store the layout.
            layoutOffset = layout * 2;
        } else if (columnCount == 4) {
            layoutOffset = 20 + layout * 4;
        }

        boardLayout = layout;
    }

    private static final int getPrice(byte level, byte cellIndex) {
        // When stat 4 of the cell (the player count) is 2 the retry cost doubles, for example 450 becomes 900 at level
        // 2.
        if (lookupCell(level, cellIndex, 4) == 2) {
            return lookupStat(level, 5) << 1;
        }

        return lookupStat(level, 5);
    }

    /**
     * Sets up a speech bubble for a seat and returns whether one was made. Event 7 cycles the
     * auto-play texts, 6 is a pass and also starts the seat's figure, 2 and 4 use text 4001 when
     * all ends are equal, and other events pick a random line for the speaker's style. Without
     * skipRollCheck a roll of 51 to 100 out of 0 to 100 skips it; mode 6 never speaks on event 1.
     */
    private static boolean showMessage(byte playerIndex, byte eventType, boolean skipRollCheck) {
        if (lessTalk) {
            // With lessTalk on, only event types 6 and 7 can show a message.
            if (eventType != 6 && eventType != 7) {
                return false;
            }
        }

        if (!skipRollCheck &&
                randomRange(0, 100) > 50) {
            return false;
        }

        if (mode == 6 && eventType == 1) {
            return false;
        }

        // This runs only once every early return has passed, so turnDelay is halved only when a
        // message is actually shown.
        turnDelay /= 2;
        speechTicks = 0;
        speakerIndex = playerIndex;

        byte side = players[playerIndex].screenSide;
        int x = seatLayouts[side][4];
        int y = seatLayouts[side][5];
        int textId = 0;

        if (eventType == 7) {
            textId = nextAutoPlayTextId++;

            if (nextAutoPlayTextId > 4118)
                nextAutoPlayTextId = 4000;

        } else if (eventType == 6) {
            textId = 4000;

            // The seat that went out gets no drop animation and no bit in animatedPlayers.
            if (playerIndex != wentOutIndex) {
                animatedPlayers |= 1 << playerIndex;

                if (playerIndex == 0) {
                    figures[playerIndex].setAnimation(2, false);
                    figures[playerIndex].setPosition(handRightX, 128);
                } else {
                    figures[playerIndex].setAnimation(4, false);
                    figures[playerIndex].setPosition(seatLayouts[side][0], seatLayouts[side][1]);
                }
                lastHit = figures[playerIndex].getStep();
            }
        } else {
            if ((eventType == 2 || eventType == 4) && allEndsEqual()) {
                textId = 4001;
            } else {
                int j = 0;
                if (playerIndex == 0) {
                    j = talkStyle;
                } else {
                    j = lookupPlayerValue(playerIndex, 0);
                }

                // speechTextRanges holds (first text id, count) pairs, 6 event types per character
                j = (j * 6 + eventType) * 2;

                int k = speechTextRanges[j];
                textId = randomRange(k, k + speechTextRanges[j + 1] - 1);
            }
        }

        speechText = getString(textId);

        // Shown for one tick per character plus 15.
        speechDuration = speechText.length() + 15;
        speechText = bodyRenderer.wrapText(speechText, 92);
        bodyRenderer.layoutText(speechText, -1, -1);
        // The box is the text width plus 6, at most 98 pixels.
        boxWidth = TextRenderer.lastTextWidth < 92 ? TextRenderer.lastTextWidth + 6 : 98;
        boxHeight = TextRenderer.textHeight + 6;
        // The screen side picks where the box sits: 1 puts the box to the right and 3 to the left, both
        // centred vertically; 2 puts it below and 0 above, both centred horizontally.
        if (side == 1) {
            boxX = x;
            boxY = y - boxHeight / 2;
        }
        if (side == 3) {
            boxX = x - boxWidth;
            boxY = y - boxHeight / 2;
        }
        if (side == 2) {
            boxX = x - boxWidth / 2;
            boxY = y;
        }
        if (side == 0) {
            boxX = x - boxWidth / 2;
            boxY = y - boxHeight;
        }

        return true;
    }

    /**
     * Opens a hint panel once per hint when hints are on, returning true when one opened. Hint 5
     * applies only once the board is over 54 pixels tall, and 10, 18, 26 and 34 add the mode to
     * reach that mode's text. A -1 text returns false without marking the hint shown.
     */
    private static boolean showHint(int hintType) {
        if (!hintsEnabled) {
            return false;
        }

        int index = -1;
        switch (hintType) {
            case 5:
                if (maxY - minY > 54) {
                    index = 5;
                }

                break;
            case 10:
            case 18:
            case 26:
            case 34:
                index = hintType + mode;
                break;
            default:
                index = hintType;
                break;
        }

        if (mode == 6) {
            if (hintType == 18 && firstPiece == null) {
                index = 9;
            }

            if (hintType == 10 && lastPlayerPassed) {
                index = 8;
            }

        }

        // each hint is shown only once; shown hints are marked by bit in shownHints
        if (index != -1 && (shownHints & 1L << index) == 0L) {

            int textId = textIds[index];

            if (textId == -1) {
                return false;
            }

            String s = getString(textId);

            // 7028 gets the player's name, 7010 the 5 or 3 of the mode, and several texts get the
            // 7009 title line above them.
            if (textId == 7028) {
                s = formatMessage(s, new String[]{playerName});
            }
            if (textId == 7010) {

                int fieldVal = mode == 2 ? 5 : 3;

                s = formatMessage(s, new String[]{String.valueOf(fieldVal)});
            }

            if (textId == 7010 || textId == 7011 || textId == 7014 || textId == 7013 || textId == 7029) {
                s = getString(7009) + '\n' + s;
            }

            setPanelIcon(panelPicture);
            openPanel(s, 0, 16, 128, 96, 9, (byte) 0, 3);
            shownHints |= 1L << index;

            return true;
        }

        return false;
    }

    private static void drawSprite(Graphics g, int spriteIndex, int anchorX, int anchorY) {
        // Nothing is drawn when spriteIndex is 0 or less. Sprite n is module n - 1, drawn 21 pixels
        // left of and 20 above the anchor.
        if (spriteIndex > 0) {

            accessorySheet.drawModuleAt(g, spriteIndex - 1, anchorX - 21, anchorY - 20, 0);
        }
    }

    /**
     * delta picks a seat relative to the active one through wrapPlayerIndex.
     */
    static boolean isHandEmpty(int delta) {
        return !players[wrapPlayerIndex(activeIndex, delta)].isPlaying();
    }

    private static final boolean isHeldKey(int keyMask) {
        if (isKeyTriggered(keyMask) && lastChar == lastKeyCode && charTimer > 0) {
            return true;
        }

        return false;
    }

    private static Piece moveHandCursor(Piece piece) {
        if (isKeyTriggered(KEY_LEFT | KEY_NUM4 | KEY_RIGHT | KEY_NUM6)) {
            // Left and right move one piece, never past either end, and the window follows the
            // cursor.
            if (isKeyTriggered(KEY_LEFT | KEY_NUM4) && piece.prev != null) {
                piece = piece.prev;
            }

            if (isKeyTriggered(KEY_RIGHT | KEY_NUM6) && piece.next != null) {
                piece = piece.next;
            }

            scrollHand(0, piece);
        }

        return piece;
    }

    private static int lookupPlayerValue(int playerIndex, int valueIndex) {
        return CHARACTER_DATA[players[playerIndex].characterId * 3 + valueIndex];
    }

    private static boolean allEndsEqual() {
        // Only modes 0 and 1 can report equal ends; the first columnCount entries of openEnds
        // are compared.
        if (mode != 0) {
            if (mode != 1) {
                return false;
            }
        }

        byte firstEnd = openEnds[0];

        for (int idx = 1; idx < columnCount; idx++) {
            if (openEnds[idx] != firstEnd) {
                return false;
            }
        }

        return true;
    }

    static final boolean isCornerNode(Piece piece) {
        // In mode 5 these are the 0-0 and every piece whose two ends add up to 7.
        if (mode == 5 && (piece.topValue + piece.bottomValue == 7 || piece.topValue == 0 && piece.bottomValue == 0)) {
            return true;
        }

        return false;
    }

    /**
     * Menus over another screen: kinds 0 and 1 are lists, 2 and above yes/no panels. In lists the
     * right soft key saves options and goes back, left, right and fire switch an option, and
     * confirm runs the selected command. In panels the right button returns to a list and the left
     * acts: 3 exits, 2 quits to the title keeping a copy of the match, 4 abandons it for the map,
     * 5 resets progress, 6 restarts the match.
     */
    private static void runMenuScreen(int screenPhase) {

        if (screenPhase == 2) {
            if (currentChoiceKind < 2) {

                // Until panelOpenStep reaches 4 every key goes to the panel and the list ignores
                // input.
                if (panelOpenStep < 4) {
                    handlePanelInput();
                    return;
                }

                if (isKeyTriggered(KEY_SOFT2)) {

                    if (currentChoiceKind == 1) {
                        saveSettings();
                    }

                    // From the title, going back reopens the title list with the cursor on the
                    // first item.
                    if (previousState() == 2) {
                        setTitlePhase((byte) 1);
                        selectItem(0);
                        popState();
                        return;
                    }

                    if (currentChoiceKind != 1) {
                        popState();
                        return;
                    }

                    // From the options over a match, going back returns to the main menu list.
                    openMenuPanel((byte) 0);

                    return;
                }

                // Toggling an option marks bit 0 of dirtyFlags so the next draw repaints the list.
                if (isKeyTriggered(KEY_LEFT | KEY_NUM4 | KEY_RIGHT | KEY_NUM6 | KEY_FIRE | KEY_NUM5 | KEY_SOFT1)) {
                    if (pendingCommand == 8011) {
                        setMusicEnabled(!musicOn);
                    }

                    if (pendingCommand == 8013) {
                        hintsEnabled = !hintsEnabled;
                    }

                    if (pendingCommand == 8014) {
                        lessTalk = !lessTalk;
                    }

                    if (pendingCommand == 8018) {
                        vibrationEnabled = !vibrationEnabled;
                        vibrateIfEnabled(400);
                    }

                    dirtyFlags |= 1;
                }

                if (moveCursor()) {
                    if (pendingCommand == 8005) {
                        popState();
                    }

                    if (pendingCommand == 8009) {
                        openMenuPanel((byte) 3);
                    }

                    if (pendingCommand == 8006) {
                        openMenuPanel((byte) 2);
                    }

                    if (pendingCommand == 8007) {
                        openMenuPanel((byte) 4);
                    }

                    if (pendingCommand == 8019) {
                        openMenuPanel((byte) 6);
                    }

                    if (pendingCommand == 8010) {
                        // The rules screen shows the match pages only when the menu is over a
                        // match.
                        rulesFromMatch = previousState() == 4;
                        pushState(7);
                    }

                    if (pendingCommand == 8008) {
                        openMenuPanel((byte) 1);
                    }

                    if (pendingCommand == 8015) {
                        openMenuPanel((byte) 5);
                    }

                    if (pendingCommand == 8016) {
                        pushState(10);

                        return;
                    }

                }

            } else {
                if (handlePanelInput()) {

                    // A non-zero panelChoice returns to a list instead of acting: the options list
                    // with 8015 selected for kind 5, the main list otherwise.
                    if (panelChoice != 0) {

                        if (currentChoiceKind == 5) {
                            openMenuPanel((byte) 1);
                            findItemIndex(8015);
                        } else {

                            openMenuPanel((byte) 0);
                        }

                        return;
                    }

                    if (currentChoiceKind == 3) {
                        exitRequested = true;
                    } else {

                        if (currentChoiceKind == 2) {
                            // A copy of 150 bytes of matchSnapshot is kept only over screen 4 (the match) with
                            // no help text; the source must hold at least 150 bytes.
                            if (previousState() == 4 && hasHelpText == 0 && matchSnapshot != null) {
                                savedSnapshot = new byte[150];
                                System.arraycopy(matchSnapshot, 0, savedSnapshot, 0, 150);
                            }

                            popState();
                            startLoading(3);
                        }

                        if (currentChoiceKind == 4) {
                            matchSnapshot = null;
                            writeSnapshotRecord();
                            returnToTitleList = false;

                            popState();
                            startLoading(1);
                        }

                        if (currentChoiceKind == 5) {
                            resetGame();
                            popState();
                            setTitlePhase((byte) 3);
                        }

                        if (currentChoiceKind == 6) {
                            popState();
                            initBuffers();
                            startRound();
                            System.gc();

                            return;
                        }
                    }
                }

                return;
            }
        } else {

            if (screenPhase == 3) {
                // A full repaint first draws the screen underneath through its own paint phase,
                // darkened unless it is the title, then sets all eight bits again, since that
                // paint may have cleared the list and panel bits, so the rest of this paint is
                // full too.
                if ((0xff & dirtyFlags) == 255) {
                    int lowerState = previousState();

                    runScreen(lowerState, 3);

                    if (lowerState != 2) {
                        drawBackdrop(screenGraphics);
                    }

                    drawSoftKeyLabels(screenGraphics);

                    dirtyFlags |= 255;
                }

                // Question panels need only the panel.
                if (currentChoiceKind >= 2) {
                    drawPanel(screenGraphics);

                    return;
                }

                // Lists redraw only when the list or panel is dirty, and then draw both.
                if ((1 & dirtyFlags) != 1 && (2 & dirtyFlags) != 2) {
                    return;
                }

                dirtyFlags |= 3;

                drawPanel(screenGraphics);

                if (panelOpenStep < 4) {
                    return;
                }

                defaultTextRenderer.drawText(screenGraphics, listTitle,
                        64, menuTop, 1, 1);
                // Over a match the list is clipped to the panel's inside.
                if (previousState() != 2) {
                    screenGraphics.setClip(
                            panelLeftX + 3, panelTopY, panelWidth - 6, panelHeight);
                }

                drawList(screenGraphics);

                // Options show their on or off text at x 104, bracketed by arrows spaced by the
                // width of "OFF".
                if (currentChoiceKind == 1) {
                    String label = "OFF";
                    defaultTextRenderer.layoutText(label, -1, -1);

                    int bw = TextRenderer.lastTextWidth >> 1;
                    int bh = (TextRenderer.textHeight >> 1) - 1;

                    int curY = listY;
                    for (int idx = 0; idx < itemCount; ++idx) {
                        String switchText = null;

                        switch (itemIds[idx]) {
                            case 8011:
                                switchText = getString(musicOn ? 8020 : 8021);

                                break;
                            case 8013:
                                switchText = getString(hintsEnabled ? 8020 : 8021);

                                break;
                            case 8014:
                                switchText = getString(lessTalk ? 8020 : 8021);

                                break;
                            case 8018:
                                switchText = getString(vibrationEnabled ? 8020 : 8021);

                                break;

                            default:
                                switchText = null;
                                break;
                        }

                        if (switchText != null) {
                            defaultTextRenderer.drawText(screenGraphics, switchText, 104,
                                    curY, 17);
                            iconRenderer.drawFrame(screenGraphics, 17, 104 - bw,
                                    curY + bh, 0, 0, 0);
                            iconRenderer.drawFrame(screenGraphics, 18, 104 + bw,
                                    curY + bh, 0, 0, 0);
                        }

                        curY += defaultTextRenderer.lineHeight;
                    }
                }

                screenGraphics.setClip(0, 0, 128, 128);

                return;
            }
            if (screenPhase == 0) {
                // Opens the main list over a match and the options over the title; over any other
                // screen no panel opens.
                currentChoiceKind = -1;

                setMenuIds(5002, 5004);

                byte listKind;

                // Only screens 2 and 4 underneath open a list panel; any other screen returns with
                // currentChoiceKind at -1.
                switch (previousState()) {
                    case 2:
                        listKind = 1;
                        break;
                    case 4:
                        listKind = 0;
                        break;

                    default:
                        return;
                }

                openMenuPanel(listKind);
            } else if (screenPhase == 1) {
                // The map's cell row shares the list state, so it is rebuilt when a menu closes
                // over the map.
                if (previousState() == 6) {
                    showChoices(currentLevel);
                }

                panelClosed = true;
                listTitle = null;
            }
        }

    }

	private static void openMenuPanel(final byte kind)
	{
		String s;
		int x;
		int y;
		int width;
		int height;
		int flags;
		byte defaultChoice;
		int anchor;
		if (kind < 2)
		{
			int[] ids = null;
			if (kind == 0)
			{
				ids = menuLabelIds;
				// Item 8007 is listed only while hasHelpText is 0.
				ids[2] = (hasHelpText == 0) ? 8007 : 0;
				listTitle = getString(8000);
			}
			if (kind == 1)
			{
				ids = menuOptionIds;
				String label;
				if (previousState() == 2)
				{
					// Reset, rules and help are offered only from the title.
					ids[RESET_SLOT] = 8015;
					ids[HELP_SLOT] = 8016;
					ids[RULES_SLOT] = 8010;
					label = "";
				}
				else
				{
					ids[RESET_SLOT] = 0;
					ids[HELP_SLOT] = 0;
					ids[RULES_SLOT] = 0;
					label = getString(8008);
				}
				listTitle = label;
			}
			// Centre row: 86 over the title, 64 elsewhere.
			final int centerY = (previousState() == 2) ? 86 : 64;
			if (kind == 1)
			{
				// Options are left-aligned at x 16 and the main list centred on 64; both show
				// every item.
				showList(ids, 16, centerY, 20, ids.length, 0, (byte)0);
			}
			else
			{
				showList(ids, 64, centerY, 17, ids.length, 0, (byte)0);
			}
			// Panel height is the list height plus the font padding above and below; a header line
			// is kept only when not over the title.
			final int listHeight = layoutList(previousState() != 2) + defaultTextRenderer.padding * 2;
			s = null;
			x = 2;
			y = centerY - listHeight / 2;
			width = 124;
			height = listHeight;
			// Only the first panel of a menu visit grows open; switching lists keeps it still.
			flags = ((currentChoiceKind == -1) ? 8 : 0);
			defaultChoice = 0;
			anchor = 0;
		}
		else
		{
			String text = null;
			switch (kind)
			{
				case 2:
					text = getString(8025);
					break;
				case 3:
					text = getString(8026);
					break;
				case 4:
					text = getString(8027);
					break;
				case 5:
					text = getString(8028);
					break;
				case 6:
					text = getString(8029);
					break;
				default:
					break;
			}
			// Quitting or exiting from a match adds text 8031 while hasHelpText is 0.
			if ((kind == 2 || kind == 3) && previousState() == 4 && hasHelpText == 0)
			{
				text = text + " " + getString(8031);
			}
			s = text;
			x = 6;
			y = 64;
			width = 116;
			height = -1;
			flags = 2;
			defaultChoice = 1;
			anchor = 3;
		}
		openPanel(s, x, y, width, height, flags, defaultChoice, anchor);
		currentChoiceKind = kind;
		// Forces the full repaint path in runMapScreen, which requires all eight low bits to be set.
		dirtyFlags |= 0xFF;
	}

	private static void setMusicEnabled(final boolean musicEnabled)
	{
		if (musicOn && !musicEnabled)
		{
			stopSong();
			musicOn = musicEnabled;
		}
		if (!musicOn && musicEnabled)
		{
			musicOn = musicEnabled;
			// Turning music on plays the title song over the title, otherwise song 33.
			playSong((previousState() == 2) ? 26 : 33);
		}
	}

	// phase 0: enter, 1: leave, 2: update, 3: paint
	private static void runMapScreen(final int phase) {
		if (phase == 0) {
			enterMapScreen();
			return;
		}
		if (phase == 1) {
			// Leaving remembers the cell and level for continuing, saves progress and drops the
			// map sheets.
			lastCell = cursorCol;
			lastLevel = currentLevel;
			saveProgress();
			releaseMapResources();
			return;
		}
		if (phase == 2) {
			prepareFrame();
			// Stages 0 to 5 are notices closed by confirm, 6 the marker moving, 7 browsing levels,
			// 8 a level's cells, 9 the slide between them.
			switch (stage) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: {
					// When a notice closes, the next event shows; with none left, the map returns
					// to the cell view after stage 0 or the level view otherwise, and progress is
					// saved.
					if (handlePanelInput()) {
						if (stage == 4) {
							prizeImage = null;
						}
						if (showNextEvent()) {
							return;
						}
						if (stage == 0) {
							selectCell(cursorCol);
						} else {
							selectLevel(currentLevel);
						}
						saveProgress();
						return;
					}
					break;
				}
				case 6: {
					// Halves the distance each tick and snaps within 1 pixel: a distance of 40
					// goes 20, 10, 5, 3, 2, 1, then snaps.
					markerX = ((Math.abs(markerTargetX - markerX) <= 1) ? markerTargetX : (markerX + (markerTargetX - markerX >> 1)));
					markerY = ((Math.abs(markerTargetY - markerY) <= 1) ? markerTargetY : (markerY + (markerTargetY - markerY >> 1)));
					if (markerX == markerTargetX && markerY == markerTargetY) {
						resetPhaseQueue((byte) 7);
					}
					mapFlag.update();
					return;
				}
				case 7: {
					checkCheatCodes();
					if (isKeyTriggered(KEY_SOFT2)) {
						returnToTitleList = true;
						startLoading(3);
						return;
					}
					if (isKeyTriggered(KEY_LEFT | KEY_NUM4 | KEY_RIGHT | KEY_NUM6 | KEY_UP | KEY_NUM2 | KEY_DOWN | KEY_NUM8)) {
						byte nextLevel = -1;
						// Arrows move to the neighbour from NEIGHBOUR_LEVELS; a negative entry
						// means no neighbour that way, and the later key wins when several fire.
						if (isKeyTriggered(KEY_LEFT | KEY_NUM4)) {
							nextLevel = (byte) lookupStat(currentLevel, 1);
						}
						if (isKeyTriggered(KEY_RIGHT | KEY_NUM6)) {
							nextLevel = (byte) lookupStat(currentLevel, 2);
						}
						if (isKeyTriggered(KEY_UP | KEY_NUM2)) {
							nextLevel = (byte) lookupStat(currentLevel, 3);
						}
						if (isKeyTriggered(KEY_DOWN | KEY_NUM8)) {
							nextLevel = (byte) lookupStat(currentLevel, 4);
						}
						if (nextLevel >= 0) {
							selectLevel(nextLevel);
							buildStatusText(nextLevel);
						}
					}
					// Entering select mode requires the current level to be unlocked.
					if (isKeyTriggered(KEY_FIRE | KEY_NUM5 | KEY_SOFT1) && (unlockedLevels & (1 << currentLevel)) != 0) {
						setSelectMode(true);
					}
					levelArrow.update();
					mapFlag.update();
					return;
				}
				case 8: {
					checkCheatCodes();
					if (isKeyTriggered(KEY_SOFT2)) {
						setSelectMode(false);
						return;
					}
					// The cell row moves the cursor and the mode text panel pages.
					moveCursor();
					handlePanelInput();
					modeIcon.update();
					if (cursorCol != cursorIndex) {
						selectCell((byte) cursorIndex);
					}
					// Fire plays only an enabled cell, loading its story (task 5).
					if (isKeyTriggered(KEY_FIRE | KEY_NUM5 | KEY_SOFT1) && isCellEnabled(currentLevel, cursorCol)) {
						startLoading(5);
						return;
					}
					break;
				}
				case 9: {
					if (targetOffsetX == offsetX) {
						finishMapSlide();
						return;
					}
					// Same halving ease as the map cursor, but it snaps when under 2 away.
					// finishMapSlide runs on the tick after the target is reached, not on the same
					// tick.
					offsetX = ((Math.abs(targetOffsetX - offsetX) >= 2) ? (offsetX + (targetOffsetX - offsetX >> 1)) : targetOffsetX);
					break;
				}
				default:
					break;
			}
			return;
		}
		if (phase == 3) {
			// Paint redraws everything only when all eight low dirty bits are set. Stage -1, set
			// by enterMapScreen, skips the title until a state is entered.
			if (((0xFF & dirtyFlags) == 0xFF) && stage >= 0) {
				drawMapFrame(screenGraphics);
			}
			switch (stage) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: {
					if ((0xFF & dirtyFlags) == 0xFF) {
						if (stage == 0) {
							screenGraphics.drawImage(background, 0, 0, 0);
						} else {
							drawMapScreen(screenGraphics);
						}
						drawBackdrop(screenGraphics);
					}
					drawPanel(screenGraphics);
					// Prize notices show the prize image under the panel's text.
					if (stage == 4 && panelOpenStep >= 4) {
						screenGraphics.drawImage(prizeImage, 64, panelTopY + panelHeight - 4, 33);
						return;
					}
					break;
				}
				case 6:
				case 7: {
					drawMapScreen(screenGraphics);
					return;
				}
				case 8: {
					drawDetailPanel(screenGraphics);
					return;
				}
				case 9: {
					// During the slide the map is drawn shifted by offsetX and the detail page,
					// kept in the background buffer, 128 pixels to its right.
					screenGraphics.translate(offsetX, 0);
					drawMapScreen(screenGraphics);
					screenGraphics.translate(128, 0);
					screenGraphics.setClip(0, 11, 128, 97);
					screenGraphics.drawImage(background, 0, 0, 0);
					screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
					screenGraphics.setClip(0, 0, 128, 128);
					break;
				}
				default:
					break;
			}
		}
	}

	private static void selectLevel(final byte level) {
		currentLevel = level;
		// Group 4 of the map sheet holds the level positions; the marker aims 11 pixels lower
		// because the map area starts at y 11.
		final short start = mapSheet.groupStart[4];
		markerTargetX = mapSheet.moduleX[start + level];
		markerTargetY = mapSheet.moduleY[start + level] + 11;
		levelArrow.setPosition(markerTargetX, markerTargetY);
		mapTitleId = 5057;
		// Phase 6 moves the marker and becomes 7 on arrival.
		forcePhase((byte)6);
		setMenuIds(8000, 5011);
	}

	private static void selectCell(final byte cell) {
		cursorCol = cell;
		final int cellMode = lookupCell(currentLevel, cursorCol, 0);
		// The mode's description panel sits between y 39 and 89; flags 48 give body font and a
		// solid fill.
		openPanel(getString(7000 + cellMode), 0, 39, 128, 50, 48, (byte)0, 3);
		mapTitleId = 5058;
		forcePhase((byte)8);
		// Right key back (5010), left key play (5005), which drawSoftKeyLabels greys for a locked
		// cell.
		setMenuIds(5010, 5005);
		modeIcon.setAnimation(cellMode, true);
		// Cells are 25 pixels apart from listX.
		modeIcon.setPosition(listX + cursorIndex * 25, 90);
	}

	private static void showChoices(final int level) {
		final int[] array = new int[5];
		for (byte b = 0; b < 5; ++b) {
			final int modeNameId = 5049 + lookupCell(level, b, 0);
			// Locked cells get negative ids, which moveCursor will not confirm.
			array[b] = (isCellEnabled(currentLevel, b) ? modeNameId : (-modeNameId));
		}
		// Cell row at x 3, y 90, with the cursor on cursorCol.
		showList(array, 3, 90, 20, 5, cursorCol, (byte)1);
	}

	private static void resetRowCells(final int mapLevel) {
		for (byte b = 0; b < 5; ++b) {
			byte newLevel;
			if (b < 3) {
				newLevel = 1;
			}
			else {
				newLevel = 0;
			}
			// The old level's cost is subtracted before the cell is overwritten. This keeps
			// rankingPoints equal to the sum of pointsForLevel over all cells. The first three cells
			// restart at level 1, and the last two restart locked at 0.
			rankingPoints -= pointsForLevel(cellLevels[mapLevel][b]);
			cellLevels[mapLevel][b] = newLevel;
		}
		cursorCol = 0;
		if (currentScreen == 6) {
			// On the map a reset row also shows a notice naming the level.
			final String s = getString(5026 + currentLevel);
			openPanel(formatMessageById(5065, new String[] { s }), 6, 64, 116, -1, 9, (byte)0, 3);
			refreshStatusLine();
			footerLine = "0%";
			forcePhase((byte)2);
		}
	}

	private static void resetGame() {
		for (int i = 0; i < 7; ++i) {
			resetRowCells(i);
		}
		// A new game starts with 500 coins, and every level whose conditions those meet is
		// unlocked, which is level 0 only since all cells were just reset.
		coins = 500;
		rankingPoints = 0;
		unlockedPrizes = 0;
		cashedPrizes = 0;
		unlockedLevels = 0;
		lastLevel = 0;
		currentLevel = 0;
		lastCell = 0;
		cursorCol = 0;
		claimedLevels = 0;
		shownHints = 0L;
		savedSnapshot = null;
		matchSnapshot = null;
		hasProgress = false;
		for (int j = 0; j < 7; ++j) {
			if (isUnlocked(j, coins, rankingPoints)) {
				unlockedLevels |= 1 << j;
			}
		}
		saveProgress();
		writeSnapshotRecord();
	}

	/**
	 * The cell level is rank + 2, or 5 when rank is at or past numPlayers - 1. A lower level is a
	 * better upgrade, so an upgraded cell is only replaced by a lower level, and rankingPoints moves by
	 * the cost difference: going from level 4 (200) to level 2 (1500) adds 1300. The price is
	 * charged in every case, and coins is clamped at 0.
	 */
	private static void upgradeCell(final byte rank) {
		final byte oldLevel = cellLevels[currentLevel][cursorCol];
		final byte newLevel = (rank >= numPlayers - 1) ? (byte) 5 : (byte) (rank + 2);
		// A cell not placed before takes any result.
		if (oldLevel < 2) {
			cellLevels[currentLevel][cursorCol] = newLevel;
			rankingPoints += pointsForLevel(newLevel);
		}
		else if (newLevel < oldLevel) {
			cellLevels[currentLevel][cursorCol] = newLevel;
			rankingPoints += pointsForLevel(newLevel) - pointsForLevel(oldLevel);
		}
		matchSnapshot = null;
		coins -= getPrice(currentLevel, cursorCol);
		if (coins < 0) {
			coins = 0;
		}
	}

	/**
	 * Ranking points for a cell result: 1500 for first, 900 for second, 200 for third, none
	 * otherwise.
	 */
	private static final int pointsForLevel(final byte cellLevel) {
		if (cellLevel == 2) {
			return 1500;
		}
		if (cellLevel == 3) {
			return 900;
		}
		if (cellLevel == 4) {
			return 200;
		}
		return 0;
	}

	/**
	 * Completion weight of a cell result: 3, 2, 1 or 0.
	 */
	private static final int cellBonus(final byte level, final byte cell) {
		final byte cellLevel = cellLevels[level][cell];
		if (cellLevel == 2) {
			return 3;
		}
		if (cellLevel == 3) {
			return 2;
		}
		if (cellLevel == 4) {
			return 1;
		}
		return 0;
	}

	private static boolean isUnlocked(final int level, final int coinsHeld, final int pointsHeld) {
		// Level 0 needs only the coins. Every other level also needs the previous level fully upgraded,
		// and level 6 additionally needs rankingPoints of at least 35000.
		return (level < 1 || isFullyUpgraded(level - 1)) && coinsHeld >= lookupStat(level, 0) && pointsHeld >= ((level < 6) ? 0 : 35000);
	}

	private static boolean isCellEnabled(final byte level, final byte cell) {
		// A cell is playable once its level is unlocked and the cell is not locked (0).
		return (unlockedLevels & (1 << level)) != 0 && cellLevels[level][cell] != 0;
	}

	/**
	 * Opens cell 3 when exactly two cells of the level have a placing (2 or above), and cell 4
	 * once cell 3 has one. Returns the newly opened cell, or -1 when none opened.
	 */
	private static int unlockNextCell() {
		int upgradedCount = 0;
		int nextCell = -1;
		for (int i = 0; i < 5; ++i) {
			if (cellLevels[currentLevel][i] >= 2) {
				++upgradedCount;
			}
		}
		if (upgradedCount == 2) {
			nextCell = 3;
		}
		if (cellLevels[currentLevel][3] >= 2) {
			nextCell = 4;
		}
		if (nextCell >= 0 && cellLevels[currentLevel][nextCell] == 0) {
			cellLevels[currentLevel][nextCell] = 1;
			return nextCell;
		}
		return -1;
	}

	private static String buildChoiceLabel(final int slot) {
		final String[] array = new String[2];
		array[0] = String.valueOf(slot + 1);
		array[1] = getString(5049 + lookupCell(currentLevel, slot, 0));
		// Text 5062 with the cell's number counted from 1 and its mode name.
		return formatMessageById(5062, array);
	}

	/**
	 * Unlocks the first level from 1 to 6 that newly meets isUnlocked, makes it current and opens
	 * its notice. Levels 1, 3, 5 and 6 also set prize slots 0 to 3 to be announced.
	 */
	private static boolean unlockNextLevel() {
		for (byte b = 1; b < 7; ++b) {
			if (isUnlocked(b, coins, rankingPoints) && (unlockedLevels & 1 << b) == 0) {
				unlockedLevels |= 1 << b;
				pendingItem = (byte)((b == 1) ? 0 : ((b == 3) ? 1 : ((b == 5) ? 2 : ((b == 6) ? 3 : -1))));
				openPanel(formatMessageById(5063, new String[] { levelName(b) }), 6, 64, 116, -1, 9, (byte)0, 3);
				cursorCol = 0;
				lastCell = 0;
				currentLevel = b;
				lastLevel = b;
				buildStatusText(currentLevel);
				return true;
			}
		}
		return false;
	}

	/**
	 * Pays a level's completion bonus once, when all its cells have a placing: percent times
	 * completionBonuses / 100. Level 0 with placings 2, 2, 3, 3, 4 is 73 percent, so 2500 * 73 /
	 * 100 = 1825 coins. Returns the notice text, or null.
	 */
	private static String claimBonus() {
		if (isFullyUpgraded(currentLevel) && (claimedLevels & 1 << currentLevel) == 0) {
			claimedLevels |= 1 << currentLevel;
			final int rowPercent = completionPercent(currentLevel);
			if (rowPercent > 0) {
				final int bonusAmount = rowPercent * lookupStat(currentLevel, 6) / 100;
				coins += bonusAmount;
				refreshStatusLine();
				final String[] array = new String[3];
				array[0] = formatThousands(bonusAmount);
				array[1] = levelName(currentLevel);
				array[2] = String.valueOf(rowPercent);
				return formatMessageById(5067, array);
			}
		}

		return null;
	}

	private static boolean isFullyUpgraded(final int level) {
		for (int i = 0; i < 5; ++i) {
			if (cellLevels[level][i] < 2) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasUpgrade(final int level) {
		for (int i = 0; i < 5; ++i) {
			if (cellLevels[level][i] >= 2) {
				return true;
			}
		}
		return false;
	}

	// Opens the next pending dialog event, if any.
	private static boolean showNextEvent() {
		int noticeIndex = -1;
		// The notices use bits 0 to 3 of shownHints: notice 2 needs a placing on the last level
		// played, notice 3 a fully placed current level.
		if ((shownHints & 0x1L) == 0x0L) {
			noticeIndex = 0;
		}
		else if ((shownHints & 0x2L) == 0x0L) {
			noticeIndex = 1;
		}
		else if ((shownHints & 0x4L) == 0x0L && hasUpgrade(lastLevel)) {
			noticeIndex = 2;
		}
		else if ((shownHints & 0x8L) == 0x0L && isFullyUpgraded(currentLevel)) {
			noticeIndex = 3;
		}
		if (noticeIndex != -1) {
			shownHints |= 0x1L << noticeIndex;
			openPanel(getString(textIds[noticeIndex]), 0, 17, 128, 95, 9, (byte)0, 6);
			resetPhaseQueue((byte)5);
			dirtyFlags |= 0xFF;
			return true;
		}
		final int openedCell = unlockNextCell();
		showChoices(currentLevel);
		if (openedCell != -1) {
			showChoices(currentLevel);
			mapTitleId = 5058;
			selectCell(cursorCol);
			forcePhase((byte)0);
			setMenuIds(0, 0);
			dirtyFlags |= 0xFF;
			// The cell page is drawn into the background buffer so stage 0 can show it behind the
			// notice.
			drawMapFrame(backgroundGraphics);
			drawDetailPanel(backgroundGraphics);
			openPanel(buildChoiceLabel(openedCell), 6, 64, 116, -1, 9, (byte)0, 17);
			return true;
		}
		final String bonusText = claimBonus();
		if (bonusText != null) {
			openPanel(bonusText, 6, 64, 116, -1, 9, (byte)0, 3);
			resetPhaseQueue((byte)3);
			return true;
		}
		// The unlockedPrizes bit makes each item's dialog appear only once, even if pendingItem is set
		// again.
		if (pendingItem >= 0 && (unlockedPrizes & 1 << pendingItem) == 0) {
			unlockedPrizes |= 1 << pendingItem;
			final String s = formatMessageById(5064, new String[] { getString(8032 + pendingItem), formatThousands(BONUS_THRESHOLDS[pendingItem]) });
			prizeImage = loadImage(56 + pendingItem);
			final String wrapped = smallFont.wrapText(s, 108);
			smallFont.layoutText(wrapped, -1, -1);
			// The panel height adds text, a 16 px margin and the image height. Its y of 64 - noticeHeight /
			// 2 centres it on row 64.
			final int noticeHeight = TextRenderer.textHeight + 16 + prizeImage.getHeight();
			openPanel(wrapped, 6, 64 - noticeHeight / 2, 116, noticeHeight, 9, (byte)0, 17);
			forcePhase((byte)4);
			pendingItem = -1;
			return true;
		}
		if (unlockNextLevel()) {
			resetPhaseQueue((byte)1);
			return true;
		}
		return false;
	}

	/**
	 * Makes the map widgets, puts the marker at 64, 59, builds its texts and starts the looping
	 * map song, then shows any pending event, or else the cell view when returnToTitleList is set,
	 * or the level view.
	 */
	private static void enterMapScreen() {
		levelArrow = new Widget(mapSheet);
		levelArrow.setAnimation(0, true);
		mapFlag = new Widget(mapSheet);
		mapFlag.setAnimation(1, true);
		mapFlag.setPosition(6, 11);
		modeIcon = new Widget(cellSheet);
		pendingItem = -1;
		// Starts below every stage so nothing is painted until showNextEvent or selectLevel moves
		// to a real state.
		stage = -1;
		markerX = 64;
		markerY = 59;
		mapTitleId = 5057;
		refreshStatusLine();
		buildStatusText(currentLevel);
		startSong(25, -1);
		if (!showNextEvent()) {
			if (returnToTitleList) {
				selectCell(cursorCol);
				return;
			}
			selectLevel(currentLevel);
		}
	}

	private static void refreshStatusLine() {
		statusLine = formatMessageById(5068, new String[] { formatThousands(coins), formatThousands(rankingPoints) });
	}

	private static void releaseMapResources() {
		levelArrow = null;
		mapFlag = null;
		modeIcon = null;
		mapSheet = null;
		cellSheet = null;
		footerLine = null;
		statusLine = null;
		detailLine = null;
		levelNameLine = null;
	}

	/**
	 * Sum of cellBonus over the five cells as a percentage of the maximum 15: a sum of 11 gives
	 * 73.
	 */
	private static int completionPercent(final byte level) {
		int sum = 0;
		for (byte cell = 0; cell < 5; ++cell) {
			sum += cellBonus(level, cell);
		}
		return sum * 100 / 15;
	}

	private static String levelName(final byte level) {
		return getString(5026 + level);
	}

  private static void drawMapScreen(Graphics g) {
    // The map fills rows 11 to 107.
    g.setClip(0, 11, 128, 97);

    mapSheet.drawFrame(g, 8, 0, 11, 0, 0, 0);

    int centerX = markerX + 4;
    int centerY = markerY + 4;
    g.setColor(16777215);
    // White crosshair lines through the marker's centre, stopping 2 pixels short of its 8 pixel
    // box.
    g.drawLine(centerX, 11, centerX, markerY - 2);
    g.drawLine(centerX, markerY + 8 + 2, centerX, 128);
    g.drawLine(0, centerY, markerX - 2, centerY);
    g.drawLine(markerX + 8 + 2, centerY, 128, centerY);

    mapSheet.drawFrame(g, 3, markerX, markerY, 0, 0, 0);

    int idx = mapSheet.groupStart[4];
    int n = mapSheet.groupSize[4];
    // Group 4 frame positions are relative to the map area, which starts at y 11. setSelectMode
    // adds the same 11 to markerY.
    g.translate(0, 11);
    for (int i = 0; i < n; i++) {
      // The first 7 frames show each level's unlocked or locked state from unlockedLevels. The next
      // 7 are level labels, with the current level using the variant 7 frames later.
      if (i < 7) {
        mapSheet.drawModuleAt(
            g, (unlockedLevels & (1 << i)) != 0 ? 0 : 2, mapSheet.moduleX[idx], mapSheet.moduleY[idx], 0);
      } else if (i < 14) {
        mapSheet.drawModuleAt(
            g, mapSheet.moduleIds[idx] + ((i - 7 == currentLevel) ? 7 : 0), mapSheet.moduleX[idx],
            mapSheet.moduleY[idx], 0);
      } else {
        mapSheet.drawModuleAt(g, mapSheet.moduleIds[idx], mapSheet.moduleX[idx], mapSheet.moduleY[idx], 0);
      }
      idx++;
    }
    g.translate(0, -11);
    // The level arrow appears only once the marker has reached the selected level and that level
    // is unlocked.
    if (markerX == markerTargetX && (unlockedLevels & (1 << currentLevel)) != 0) {
      levelArrow.draw(g);
    }

    mapFlag.draw(g);
    if (hasHelpText == 0) {
      bodyRenderer.drawText(g, statusLine, 1, 85, 20);
    }
    g.setClip(0, 0, 128, 128);
  }

  private static void drawDetailPanel(Graphics g) {
    byte cellLevel = cellLevels[currentLevel][cursorCol];
    // The full detail redraw needs the list bit; the focused cell redraws every tick.
    if ((1 & dirtyFlags) == 1) {
      g.setColor(66608);
      g.fillRect(0, 11, 128, 97);
      // Open cells show their mode name and, below it, 5086 before a placing or 5087 after.
      if (cellLevel != 0) {
        bodyRenderer.drawText(g, getString(5049 + lookupCell(currentLevel, cursorCol, 0)), 64, 16, 17, 0);
        int statusId = cellLevel == 1 ? 5086 : 5087;
        bodyRenderer.drawText(
            g, "(" + getString(statusId) + ")", 64, 26,
            17, 2);
      }
      drawList(g);
      drawSoftKeyLabels(g);
    }
    drawCell(g, modeIcon.x, modeIcon.y, cursorCol, true);
    // A locked cell blinks the lock frame and shows no panel.
    if (cellLevels[currentLevel][cursorCol] == 0) {
      // blink the locked marker
      if ((frameNumber % 6) >= 3) {
        mapSheet.drawFrame(g, 9, 64, 39, 0, 0, 0);
        return;
      }
      g.setColor(66608);
      g.fillRect(0, 39, 128, 50);
      return;
    }
    drawPanel(g);
  }

  private static void drawCell(Graphics g, int x, int y, byte cellIndex, boolean focused) {
    // Background module 0 for open cells not yet placed, 1 otherwise; then locked cells get black
    // and a lock, the focused cell its animated icon, and others their mode frame.
    byte cellLevel = cellLevels[currentLevel][cellIndex];
    cellSheet.drawModuleAt(g, cellLevel == 1 ? 0 : 1, x, y, 0);
    g.setClip(x + 1, y + 1, 20, 14);
    if (cellLevel == 0) {
      g.setColor(0);
      g.fillRect(x, y, 22, 16);
      mapSheet.drawFrame(g, 9, x + 11, y, 0, 0, 0);
    } else if (focused) {
      modeIcon.draw(g);
    } else {
      cellSheet.drawFrame(g, 1 + lookupCell(currentLevel, cellIndex, 0), x, y, 0, 0, 0);
    }
    g.setClip(0, 0, 128, 128);
    if (focused) {
      cellSheet.drawFrame(g, 0, x, 90, 0, 0, 0);
    }
    if (cellLevel >= 2) {
      // The badge frame is 69 + cellLevel, so level 2 draws frame 71.
      cellSheet.drawFrame(g, 69 + cellLevel, x, y, 0, 0, 0);
    }
  }

  /**
   * Starts the slide between the map and a level's cells. Entering aims the cursor at the first
   * open cell without a placing and slides to -128; leaving puts the marker on the level and
   * slides back. The detail page is drawn into the background buffer, phase 9 runs the slide, and
   * finishMapSlide picks the next phase by direction.
   */
  private static void setSelectMode(boolean enter) {
    int targetStage;
    if (enter) {
      offsetX = 0;
      targetOffsetX = -128;
      for (byte b = 0; b < 5; b++) {
        if (isCellEnabled(currentLevel, b) && cellLevels[currentLevel][b] < 2) {
          cursorCol = b;
          break;
        }
      }
      showChoices(currentLevel);
      selectCell(cursorCol);
      targetStage = 8;
    } else {
      offsetX = -128;
      targetOffsetX = 0;
      int k = mapSheet.groupStart[4];
      markerX = mapSheet.moduleX[k + currentLevel];
      markerY = mapSheet.moduleY[k + currentLevel] + 11;
      selectLevel(currentLevel);
      targetStage = 7;
    }
    queuePhase((byte) targetStage);
    dirtyFlags |= 3;
    drawDetailPanel(backgroundGraphics);
    resetPhaseQueue((byte) 9);
  }

  /**
   * The map's frame: header and footer modules, the level name at bottom left, the footer text at
   * bottom right, the title and the soft keys.
   */
  private static void drawMapFrame(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    mapSheet.drawModuleAt(g, 21, 0, 0, 0);
    mapSheet.drawModuleAt(g, 29, 0, 108, 0);
    defaultTextRenderer.drawText(g, levelNameLine, 2, 114, 6);
    // The footer is hidden only for an unlocked level while hasHelpText is non-zero.
    if ((unlockedLevels & (1 << currentLevel)) == 0 || hasHelpText == 0) {
      defaultTextRenderer.drawText(g, footerLine, 125, 114, 10);
    }
    defaultTextRenderer.drawText(g, getString(mapTitleId), 64, 6, 3, 0);
    drawSoftKeyLabels(g);
  }

  private static void buildStatusText(byte level) {
    String footer;
    levelNameLine = levelName(level);
    // Unlocked levels show a percentage. Locked ones build the unlock text, naming the previous
    // level, wrapped to 96 px, and level 6 uses its own message.
    if ((unlockedLevels & (1 << level)) != 0) {
      footer = completionPercent(level) + "%";
    } else {
      int textId = level == 6 ? 5061 : 5060;
      detailLine =
          formatMessageById(
              textId,
              new String[] {
                formatThousands(lookupStat(level, 0)), formatThousands(35000),
                levelName((byte) (level - 1))
              });
      detailLine = smallFont.wrapText(detailLine, 96);
      footer = getString(5059);
    }
    footerLine = footer;
  }

  private static void runRulesScreen(int phase) {
    switch (phase) {
      case 2:
        if (isKeyTriggered(KEY_LEFT | KEY_NUM4 | KEY_RIGHT | KEY_NUM6)) {
          if (rulesFromMatch) {
            rulesPage = (byte) wrapValue(rulesPage, 0, 2);
          } else {
            rulesPage = (byte) wrapValue(rulesPage, 0, 8);
          }
          showRulesPage();
        }
        handlePanelInput();
        if (isKeyTriggered(KEY_SOFT2)) {
          popState();
          // popState may change currentScreen, so this is read after it.
          if (currentScreen != 5) {
            setTitlePhase((byte) 1);
          } else {
            openMenuPanel(currentChoiceKind);
            if (!rulesFromMatch) {
              selectItem(RULES_SLOT);
            }
          }
        }
        leftArrow.update();
        rightArrow.update();
        break;
      case 0:
        setMenuIds(5002, 0);
        rulesPage = 0;
        showRulesPage();
        smallFont.layoutText(promptText, -1, -1);
        // Arrows sit symmetrically around centre 64, 5 px beyond the title's edges. A 40 px title
        // gives arrowGap = 25, putting the arrows at x 39 and 89.
        int arrowGap = TextRenderer.lastTextWidth / 2 + 5;
        leftArrow.setPosition(64 - arrowGap, 7);
        rightArrow.setPosition(64 + arrowGap, 7);
        break;
      case 3:
        if ((0xff & dirtyFlags) == 255) {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 128, 128);
          drawSoftKeyLabels(screenGraphics);
        }
        drawPanel(screenGraphics);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 2, 128, 10);
        smallFont.drawText(screenGraphics, promptText, 64, 7, 3, 1);
        leftArrow.draw(screenGraphics);
        rightArrow.draw(screenGraphics);
        break;
      case 1:
        promptText = null;
        hintText = null;
        break;
      default:
        break;
    }
  }

  private static void showRulesPage() {
    if (rulesFromMatch) {
      hintText =
          rulesPage == 0
              ? buildDetailText()
              : rulesPage == 1 ? buildModeRulesText(mode) : buildGeneralRulesText();
      promptText = getString(8010) + " " + (rulesPage + 1) + "/3";
    } else {
      // Outside a match there are 9 pages (0 to 8): page 0 is the general text and pages 1 to
      // 8 show help index rulesPage - 1. This matches wrapValue(rulesPage, 0, 8) above. From
      // a match there are 3 pages, matching the 0..2 range.
      hintText = rulesPage == 0 ? buildGeneralRulesText() : buildModeRulesText(rulesPage - 1);
      promptText = getString(8010) + " " + (rulesPage + 1) + "/9";
    }
    // Setting all eight bits forces the full repaint in runRulesScreen case 3.
    openPanel(hintText, 0, 15, 128, 94, 0, (byte) 0, 6);
    dirtyFlags |= 0xff;
  }

  private static String buildDetailText() {
    return formatMessage(
        getString(5073 + hasHelpText),
        new String[] {
          levelName(currentLevel), String.valueOf(cursorCol + 1),
          formatThousands(getPrice(currentLevel, cursorCol)), getString(5049 + mode),
          String.valueOf(lookupCell(currentLevel, cursorCol, 1)), String.valueOf(columnCount),
          lookupCell(currentLevel, cursorCol, 3) + (teamPlay ? "\n" + getString(5088) : ""),
          formatThousands(coins), formatThousands(rankingPoints),
          "^1"
        });
  }

  private static String buildModeRulesText(int modeIndex) {
    String text = "^3" + getString(5049 + modeIndex);
    String[] numbers =
        modeIndex == 2 ? new String[] {"5", "10", "15", "20"} : modeIndex == 3 ? new String[] {"3", "6", "9", "12"} : null;
    // Each help entry is preceded by a blank line. Only entries 6018 and 6020 are filled in, from
    // the number set chosen by modeIndex.
    for (int j = 0; j < modeRuleIds[modeIndex].length; j++) {
      String prefix = text + "\n\n";
      String item = getString(modeRuleIds[modeIndex][j]);
      if (modeRuleIds[modeIndex][j] == 6018 || modeRuleIds[modeIndex][j] == 6020) {
        item = formatMessage(item, numbers);
      }
      text = prefix + item;
    }
    return text;
  }

  private static String buildGeneralRulesText() {
    String secondPart = getString(6026);
    String firstPart = getString(6027);
    return formatMessage(getString(6025), new String[] {"1", "3", firstPart, secondPart});
  }

  private static void runProfileScreen(int phase) {
    switch (phase) {
      case 3:
        boolean fullRedraw = (0xff & dirtyFlags) == 255;
        if (fullRedraw) {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 128, 128);
          drawFrameBorder(screenGraphics, 0, 0, 128, 118);
          drawSoftKeyLabels(screenGraphics);
          iconRenderer.drawFrame(screenGraphics, 15, 9, 8, 0, 0, 0);
          iconRenderer.drawFrame(screenGraphics, 16, 9, 89, 0, 0, 0);
        }
        screenGraphics.setClip(3, 3, 122, 112);
        String valueText = null;
        byte rowIndex = 0;
        int rowY = 16;
        while (rowIndex < 6) {
          if (optionRow == rowIndex || fullRedraw) {
            if (optionRow == rowIndex) {
              screenGraphics.setColor(32212);
              screenGraphics.fillRect(0, rowY - 6, 128, 12);
              screenGraphics.setColor(5421823);
              screenGraphics.drawRect(0, rowY - 6, 128, 12);
            }
            switch (rowIndex) {
              case 0:
                valueText = toTitleCase(nameBuffer);
                break;
              case 1:
                valueText = toTitleCase(teamBuffer);
                break;
              case 2:
                valueText = getString(5082 + editTalkStyle);
                break;
              case 3:
                valueText = (editAvatarLook + 1) + "/5";
                break;
              case 4:
                valueText = editAccessory != 0
                    ? editAccessory + "/4"
                    : getString(5081);
                break;
              case 5:
                valueText = getString(8022 + editSkillLevel);
                break;
              default:
                break;
            }
            defaultTextRenderer.drawText(screenGraphics, getString(5074 + rowIndex), 4, rowY + 1, 6);
            smallFont.drawText(screenGraphics, valueText, 86, rowY, 3);
            if (rowIndex == optionRow) {
              if (optionRow == 0 || optionRow == 1) {
                drawCaret(screenGraphics, rowY);
              } else {
                drawArrows(screenGraphics, rowY);
              }
            }
          }
          rowY += 13;
          rowIndex++;
        }
        if (((1 & dirtyFlags) == 1)) {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(15, 88, 98, 30);
          figureSheets[0].selectVariant(editAvatarLook);
          figureSheets[0].drawFrame(screenGraphics, 0, 54, previewY, 0, 0, 0);
          figureSheets[0].drawFrame(screenGraphics, 1, 74, previewY, 0, 0, 0);
          drawSprite(screenGraphics, editAccessory, 54, previewY);
        }
        screenGraphics.setClip(0, 0, 128, 128);
        if (optionRow == 6) {
          if (fullRedraw) {
            drawBackdrop(screenGraphics);
          }
          drawPanel(screenGraphics);
        }
        break;
      case 0:
        nameBuffer = new StringBuffer(playerName);
        teamBuffer = new StringBuffer(teamName);
        editTalkStyle = talkStyle;
        editAvatarLook = avatarLook;
        editAccessory = accessory;
        editSkillLevel = skillLevel;
        optionRow = 0;
        charTimer = 0;
        lastChar = 0;
        charRepeat = 0;
        lastKeyCode = 0;
        previewY = 148;
        setMenuIds(8000, 5003);
        break;
      case 2:
        if (optionRow == 6) {
          if (handlePanelInput()) {
            optionRow = nameBuffer.length() == 0 ? (byte) 0 : (byte) 1;
            dirtyFlags |= 255;
          }
        } else {
          // slide the preview up into place
          if (previewY > 113) {
            previewY -= 5;
            if (previewY < 113) {
              previewY = 113;
            }
            dirtyFlags |= 1;
          }
          if (isKeyTriggered(KEY_SOFT2)) {
            returnToTitleList = true;
            startLoading(3);
            return;
          } else if (isKeyTriggered(KEY_SOFT1)) {
            // Fields are trimmed first, so whitespace-only input counts as empty. optionRow 6
            // sends later input to the warning panel until it closes.
            if (nameBuffer.toString().trim().length() == 0
                || teamBuffer.toString().trim().length() == 0) {
              optionRow = 6;
              openPanel(getString(5080), 6, 64, 116, -1, 9, (byte) 0, 3);
              dirtyFlags |= 0xff;
              return;
            } else {
              playerName = nameBuffer.toString().trim();
              teamName = teamBuffer.toString().trim();
              talkStyle = editTalkStyle;
              avatarLook = editAvatarLook;
              accessory = editAccessory;
              skillLevel = editSkillLevel;
              hasProgress = true;
              saveProgress();
              writeSnapshotRecord();
              saveSettings();
              startLoading(1);
              return;
            }
          } else if (!isKeyTriggered(KEY_UP | KEY_DOWN)
              && (optionRow == 0 || optionRow == 1 || !isKeyTriggered(KEY_NUM2 | KEY_NUM8))) {
            switch (optionRow) {
              case 0:
                appendChar(nameBuffer);
                break;
              case 1:
                appendChar(teamBuffer);
                break;
              case 2:
                editTalkStyle = (byte) wrapValue(editTalkStyle, 0, 2);
                break;
              case 3:
                editAvatarLook = (byte) wrapValue(editAvatarLook, 0, 4);
                dirtyFlags |= 1;
                break;
              case 4:
                editAccessory = (byte) wrapValue(editAccessory, 0, 4);
                dirtyFlags |= 1;
                break;
              case 5:
                editSkillLevel = wrapValue(editSkillLevel, 0, 2);
                break;
              default:
                break;
            }
            leftSpinner.update();
            rightSpinner.update();
          } else {
            if (isKeyTriggered(KEY_UP | KEY_NUM2)) {
              optionRow--;
              if (optionRow < 0) {
                optionRow = 5;
              }
            } else {
              optionRow++;
              if (optionRow > 5) {
                optionRow = 0;
              }
            }
            charTimer = 1;
            dirtyFlags |= 255;
          }
        }
        lastKeyCode = 0;
        break;
      case 1:
        figureSheets = null;
        accessorySheet = null;
        teamBuffer = null;
        nameBuffer = null;
        rightSpinner = null;
        leftSpinner = null;
        break;
      default:
        break;
    }
  }

  // Multi-tap text entry: repeated presses of the same digit key cycle through its characters.
  private static void appendChar(StringBuffer entryBuffer) {
    charTimer--;
    if (charTimer == 0) {
      lastChar = 0;
      charRepeat = 0;
    }
    if (lastKeyCode == 0) {
      return;
    }
    // -3 deletes the last character; on an empty buffer it does nothing. A delete or a space ends
    // the character being typed, so the next press of the same key starts a new one.
    if (lastKeyCode == -3) {
      lastChar = 0;
      if (entryBuffer.length() > 0) {
        entryBuffer.deleteCharAt(entryBuffer.length() - 1);
        return;
      }
    } else {
      if ((lastKeyCode == -4 || lastKeyCode == Canvas.KEY_STAR) && entryBuffer.length() < 8) {
        lastChar = 0;
        entryBuffer.append(' ');
        return;
      }
      // The '0' key (48) never cycles, so each press adds a new character. Any other repeated
      // digit replaces the last character with the next entry in its charGroups row, wrapping to
      // the first.
      if (lastKeyCode == lastChar && lastKeyCode != Canvas.KEY_NUM0) {
        int charIndex = lastChar - Canvas.KEY_NUM0;
        if (charIndex < 0 || charIndex > 9) {
          return;
        }
        charRepeat++;
        if (charRepeat >= charGroups[charIndex].length) {
          charRepeat = 0;
        }
        entryBuffer.setCharAt(entryBuffer.length() - 1, charGroups[charIndex][charRepeat]);
      } else {
        lastChar = lastKeyCode;
        charRepeat = 0;
        int charIndex = lastChar - Canvas.KEY_NUM0;
        if (charIndex < 0 || charIndex > 9) {
          return;
        }
        if (entryBuffer.length() < 8) {
          entryBuffer.append(charGroups[charIndex][charRepeat]);
        } else {
          entryBuffer.setCharAt(entryBuffer.length() - 1, charGroups[charIndex][charRepeat]);
        }
      }
      charTimer = 15;
    }
  }

  private static void drawArrows(Graphics g, int y) {
    leftSpinner.setPosition(86 - (TextRenderer.lastTextWidth >> 1) + 2, y);
    leftSpinner.draw(g);
    rightSpinner.setPosition(86 + (TextRenderer.lastTextWidth >> 1) - 1, y);
    rightSpinner.draw(g);
  }

  private static void drawCaret(Graphics g, int y) {
    int caretX = 86 + (TextRenderer.lastTextWidth >> 1) + 2;
    if (charTimer > 0 || (frameNumber % 6) >= 3) {
      g.setColor(16777215);
      g.drawLine(caretX, y - 5, caretX, y + 4);
    }
  }

  /**
   * Steps value inside the inclusive range [min, max] and wraps at both ends. For example, wrapValue(2, 0,
   * 2) with the increase key gives 0. If both key groups fire in the same frame, they cancel out.
   */
  private static int wrapValue(int value, int min, int max) {
    if (isKeyTriggered(KEY_LEFT | KEY_NUM4)) {
      value--;
      if (value < min) {
        value = max;
      }
    }
    if (isKeyTriggered(KEY_RIGHT | KEY_NUM6)) {
      value++;
      if (value > max) {
        value = min;
      }
    }
    return value;
  }

    // Upper-cases the first letter of each word and lower-cases the rest.
    private static String toTitleCase(StringBuffer buffer) {
        for (int i = 0; i < buffer.length(); i++) {
            int offset;
            int base;
            if (i != 0 && buffer.charAt(i - 1) != ' ') {
                if (buffer.charAt(i) < 'A' || buffer.charAt(i) > 'Z') {
                    continue;
                }
                offset = buffer.charAt(i) - 65;
                base = 97;
            } else {
                if (buffer.charAt(i) < 'a' || buffer.charAt(i) > 'z') {
                    continue;
                }
                offset = buffer.charAt(i) - 97;
                base = 65;
            }
            buffer.setCharAt(i, (char) (offset + base));
        }
        return new String(buffer);
    }

    // Screen handlers take a phase: 0 = enter, 1 = leave, 2 = update, 3 = paint.
    private static void runStoryScreen(int phase) {
        if (phase == 2) {
            prepareFrame();
            switch (stage) {
                case 0:
                    revealTop -= 10;
                    revealBottom += 10;
                    if (revealTop < 16) {
                        revealTop = 15;
                        revealBottom = 74;
                        resetPhaseQueue((byte) 1);
                        setMenuIds(0, 5003);
                        return;
                    }
                    break;
                case 1:
                    {
                        handlePanelInput();
                        if (isKeyTriggered(KEY_FIRE | KEY_SOFT1 | KEY_NUM5)) {
                            storyPage++;
                            // After the last page, chapter 7 restores the chapter and episode held
                            // before the story. The story then starts loading task 1 for chapter 3 or
                            // screen 11 for chapter 6. Other chapters start task 2.
                            if (storyPage >= storyImages.length) {
                                if (currentLevel == 7) {
                                    currentLevel = lastLevel;
                                    cursorCol = lastCell;
                                    if (currentLevel == 3) {
                                        startLoading(1);
                                    }
                                    if (currentLevel == 6) {
                                        replaceState(11);
                                        return;
                                    }
                                    break;
                                }
                                startLoading(2);
                                return;
                            }
                            updateStoryPage();
                            setMenuIds(5002, 5003);
                            return;
                        }
                        if (isKeyTriggered(KEY_SOFT2) && storyPage > 0) {
                            storyPage--;
                            // On the first page the right soft key (back) is hidden, because there is no
                            // earlier page.
                            setMenuIds(storyPage == 0 ? 0 : 5002, 5003);
                            updateStoryPage();
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (phase == 3) {
            if ((0xff & dirtyFlags) == 255 || stage == 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                if (stage == 1) {
                    bodyRenderer.drawText(screenGraphics, levelName(lastLevel), 64, 8, 3, 1);
                    drawSoftKeyLabels(screenGraphics);
                }
                screenGraphics.setClip(0, revealTop, 128, revealBottom - revealTop + 1);
                screenGraphics.drawImage(background, 0, 0, 0);
                if (revealTop < 16) {
                    screenGraphics.setClip(0, 17, 128, 58);
                }
                screenGraphics.drawImage(storyImages[storyPage], pictureX, 74, 33);
                screenGraphics.setClip(0, 0, 128, 128);
            }
            if (stage == 1) {
                boolean softKeysDirty = (2 & dirtyFlags) == 2;
                drawPanel(screenGraphics);
                if (softKeysDirty) {
                    smallFont.drawText(screenGraphics, promptText, 5, 79, 6, 3);
                    return;
                }
            }
        } else {
            if (phase == 0) {
                revealBottom = 45;
                revealTop = 45;
                forcePhase((byte) 0);
                storyPage = 0;
                updateStoryPage();
                startSong(17 + lastLevel, -1);
                return;
            }
            if (phase == 1) {
                storyImages = null;
                promptText = null;
            }
        }
    }

    private static void updateStoryPage() {
        promptText = "^3" + getString(5033 + lookupCell(currentLevel, cursorCol, 6 + storyPage));
        String pageText = getString(3000 + (currentLevel * 5 * 3 + cursorCol * 3 + storyPage));
        pictureX = 24 + 40 * storyPage;
        openPanel(pageText, 0, 77, 128, 51, 32, (byte) 0, 20);
        dirtyFlags |= 0xff;
    }

    private static void runSummaryScreen(int phase) {
        if (phase == 2) {
            handlePanelInput();
            if (panelOpenStep >= 4 && isKeyTriggered(KEY_FIRE | KEY_SOFT1 | KEY_NUM5)) {
                messageStep++;
                // Pages 0 to 4 are shown in turn. After page 4 the links screen opens if links are
                // available, otherwise loading task 3 (the title).
                if (messageStep <= 4) {
                    showSummaryPage(messageStep, false);
                    return;
                }
                if (WebLinks.available) {
                    replaceState(13);
                    return;
                }
                startLoading(3);
                return;
            }
        } else if (phase == 3) {
            if ((0xff & dirtyFlags) == 255) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
            }
            if ((2 & dirtyFlags) == 2) {
                dirtyFlags |= 0xff;
            }
            drawPanel(screenGraphics);
            if (dirtyFlags != 0) {
                if (messageStep != 0 && messageStep != 1) {
                    if (messageStep == 2) {
                        screenGraphics.drawImage(prizeImage, 64, 28, 17);
                        smallFont.drawText(screenGraphics, getString(8036), 64, 114, 33);
                        return;
                    }
                } else if (panelOpenStep >= 4) {
                    screenGraphics.drawImage(panelPicture, 64, 13, 17);
                    bodyRenderer.drawText(screenGraphics, messageText, 64, 71, 17);
                    return;
                }
            }
        } else {
            if (phase == 0) {
                setMenuIds(0, 5003);
                playSong(27);
                panelPicture = loadImage(53);
                prizeImage = loadImage(60);
                unlockedPrizes |= 0x10;
                saveProgress();
                showSummaryPage((byte) 0, true);
                return;
            }
            if (phase == 1) {
                setPanelIcon(null);
                panelPicture = null;
                messageText = null;
                prizeImage = null;
            }
        }
    }

    private static void showSummaryPage(byte page, boolean animate) {
        messageStep = page;
        if (page == 2) {
            setPanelIcon(null);
            openPanel(null, 0, 7, 128, 115, 0, (byte) 0, 0);
        } else if (page == 1) {
            messageText = bodyRenderer.wrapText(getString(7034), 112);
            setPanelIcon(null);
            openPanel(null, 0, 7, 128, 115, 0, (byte) 0, 3);
        } else if (page == 0) {
            messageText = bodyRenderer.wrapText(claimBonus(), 112);
            if (messageText == null) {
                showSummaryPage((byte) 1, true);
                return;
            }
            setPanelIcon(null);
            openPanel(null, 0, 7, 128, 115, 8, (byte) 0, 3);
            saveProgress();
        } else if (page == 3) {
            setPanelIcon(panelPicture);
            openPanel(formatMessage(getString(7035), new String[]{formatThousands(coins), formatThousands(rankingPoints)}), 0, 7, 128, 115, animate ? 8 : 0, (byte) 0, 3);
        }
        if (page == 4) {
            setPanelIcon(panelPicture);
            openPanel(getString(7036), 0, 7, 128, 115, 0, (byte) 0, 3);
        }
        dirtyFlags |= 0xff;
    }

    private static void runShopScreen(int phase) {
        if (phase == 2) {
            prepareFrame();
            checkCheatCodes();
            switch (stage) {
                case 0:
                    if (isKeyTriggered(KEY_SOFT2)) {
                        startLoading(3);
                    }
                    if (moveCursor()) {
                        setShopPhase((byte) 1);
                        return;
                    }
                    break;
                case 1:
                    if (isKeyTriggered(KEY_SOFT2)) {
                        setShopPhase((byte) 0);
                    }
                    // A slot can be bought only while its bit in cashedPrizes is clear, so each
                    // item is bought at most once.
                    if (isKeyTriggered(KEY_SOFT1) && (cashedPrizes & 1 << cursorIndex) == 0) {
                        displayedCoins = coins;
                        setShopPhase((byte) 2);
                        return;
                    }
                    break;
                case 2:
                    {
                        // Counts the shown amount up towards the new total.
                        int target = coins + BONUS_THRESHOLDS[cursorIndex];
                        // coins and cashedPrizes change, and progress is saved, only when the
                        // counter reaches the target.
                        if (displayedCoins >= target) {
                            coins += BONUS_THRESHOLDS[cursorIndex];
                            cashedPrizes |= 1 << cursorIndex;
                            setShopPhase((byte) 1);
                            saveProgress();
                            return;
                        }
                        int step = (target - displayedCoins) / 2;
                        displayedCoins += step + 1;
                        if (displayedCoins > target) {
                            displayedCoins = target;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (phase == 3) {
            if (dirtyFlags != 0) {
                fillRowBackground(screenGraphics, 128);
                drawSoftKeyLabels(screenGraphics);
                switch (stage) {
                    case 0:
                        defaultTextRenderer.drawText(screenGraphics, promptText, 64, 40, 17, 1);
                        drawList(screenGraphics);
                        break;
                    case 1:
                    case 2:
                        screenGraphics.drawImage(prizeImage, 64 - prizeImage.getWidth() / 2, prizeImageY, 0);
                        break;
                    default:
                        break;
                }
            }
            if (stage == 1 && dirtyFlags != 0 || stage == 2) {
                screenGraphics.setClip(0, descY - 3, 128, 128 - descY - 10);
                fillRowBackground(screenGraphics, 128);
                screenGraphics.setClip(0, 0, 128, 128);
                bodyRenderer.drawText(screenGraphics, formatMessage(promptText, new String[]{formatThousands(displayedCoins)}), 64, descY, 17, 0);
                return;
            }
        } else {
            if (phase == 0) {
                showList(prizeNameIds, 64, 64, 17, prizeNameIds.length, 0, (byte) 0);
                layoutList(true);
                for (int index = 0; index < itemCount; index++) {
                    if ((unlockedPrizes & 1 << index) == 0) {
                        disableItem(8032 + index);
                        labels[index] = "?????";
                    }
                }
                setShopPhase((byte) 0);
                return;
            }
            if (phase == 1) {
                prizeImage = null;
                promptText = null;
                returnToTitleList = true;
            }
        }
    }

    private static void setShopPhase(byte phase) {
        if (phase == 0) {
            promptText = getString(8017);
            setMenuIds(5002, 5008);
            prizeImage = null;
            System.gc();
        } else {
            if (prizeImage == null) {
                prizeImage = loadImage(56 + cursorIndex);
            }
            String description = getString(8032 + cursorIndex) + "\n$" + formatThousands(BONUS_THRESHOLDS[cursorIndex]);
            String prompt = getString(5071);
            promptText = description + "\n" + prompt;
            bodyRenderer.layoutText(promptText, -1, -1);
            prizeImageY = 64 - (prizeImage.getHeight() + TextRenderer.textHeight + 8) / 2;
            descY = prizeImageY + prizeImage.getHeight() + 8 - 3;
            displayedCoins = coins;
            setMenuIds(5002, 5009);
        }
        forcePhase(phase);
    }

    private static void runSplashScreen(int phase) {
        if (phase == 2) {
            startLoading(0);
            return;
        }
        if (phase == 3) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.drawImage(overlayImage, 64 - overlayImage.getWidth() / 2, 64 - overlayImage.getHeight() / 2, 0);
            return;
        }
        if (phase == 0) {
            overlayImage = loadImage(51);
        }
    }

    private static void runHelpScreen(int phase) {
        if (phase == 2) {
            if (panelOpenStep >= 4) {
                if (isKeyTriggered(KEY_LEFT | KEY_NUM4)) {
                    showHelpPage(helpPage - 1);
                }
                if (isKeyTriggered(KEY_RIGHT | KEY_NUM6)) {
                    showHelpPage(helpPage + 1);
                }
                if (isKeyTriggered(KEY_SOFT2)) {
                    popState();
                    openMenuPanel(currentChoiceKind);
                    selectItem(HELP_SLOT);
                }
                leftArrow.update();
                rightArrow.update();
                return;
            }
            handlePanelInput();
            return;
        }
        if (phase == 3) {
            if ((0xff & dirtyFlags) == 255) {
                screenGraphics.drawImage(background, 0, 0, 0);
                drawSoftKeyLabels(screenGraphics);
            }
            if ((2 & dirtyFlags) == 2) {
                drawPanel(screenGraphics);
                dirtyFlags |= 0xff;
            }
            if (panelOpenStep >= 4) {
                drawPanelFrame(screenGraphics, panelLeftX, 6, panelWidth, 10);
                smallFont.drawText(screenGraphics, getString(8016), 64, 11, 3, 1);
                if (helpPage > 0) {
                    leftArrow.draw(screenGraphics);
                }
                if (helpPage < 8) {
                    rightArrow.draw(screenGraphics);
                }
                if (dirtyFlags != 0) {
                    smallFont.drawText(screenGraphics, helpPageText, 64, 65, 3);
                    return;
                }
            }
        } else {
            if (phase == 0) {
                showHelpPage(0);
                openPanel(null, 0, 1, 128, 117, 8, (byte) 0, 0);
                setMenuIds(5002, 0);
                smallFont.layoutText(getString(8016), -1, -1);
                int arrowOffset = TextRenderer.lastTextWidth / 2 + 5;
                leftArrow.setPosition(64 - arrowOffset, 11);
                rightArrow.setPosition(64 + arrowOffset, 11);
                return;
            }
            if (phase == 1) {
                helpPageText = null;
            }
        }
    }

    private static void showHelpPage(int page) {
        helpPage = page;
        if (helpPage >= 9) {
            helpPage = 8;
        }
        if (helpPage < 0) {
            helpPage = 0;
        }
        helpPageText = getString(1000 + helpPage);
        if (helpPage == 8) {
            helpPageText = smallFont.wrapText(helpPageText, 118);
        }
        helpPageText = formatMessage(helpPageText, new String[]{"3", appVersion});
        dirtyFlags |= 0xff;
    }

    private static void runLinkScreen(int phase) {
        if (phase == 2) {
            int action = 0;
            if (isKeyTriggered(KEY_UP | KEY_NUM2)) {
                action = 1;
            }
            if (isKeyTriggered(KEY_DOWN | KEY_NUM8)) {
                action = 2;
            }
            if (isKeyTriggered(KEY_LEFT | KEY_NUM4)) {
                action = 3;
            }
            if (isKeyTriggered(KEY_RIGHT | KEY_NUM6)) {
                action = 4;
            }
            if (isKeyTriggered(KEY_SOFT2)) {
                action = 6;
            }
            if (isKeyTriggered(KEY_FIRE | KEY_SOFT1 | KEY_NUM5)) {
                action = 5;
            }
            // Returning true means the links screen is done. The title list is then requested
            // and loading task 3 (the title) starts.
            if (WebLinks.handleKey(action)) {
                returnToTitleList = true;
                startLoading(3);
            }
            if (WebLinks.pendingUrl != null) {
                try {
                    midlet.platformRequest(WebLinks.pendingUrl);
                } catch (Exception ex) {}
                WebLinks.pendingUrl = null;
                return;
            }
        } else {
            if (phase == 3) {
                dirtyFlags |= 0xff;
                WebLinks.paint(screenGraphics);
                return;
            }
            if (phase == 0) {
                currentSound = -1;
                if (highlightLinks) {
                    highlightLinks = false;
                    saveSettings();
                }
                promptText = getString(2000);
                WebLinks.open(promptText);
            }
        }
    }

    protected GameCanvas() {
        paused = false;
        exitRequested = false;
        appVersion = midlet.getAppProperty("MIDlet-Version");
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run() {
        initialize();
        pushState(0);
        frameNumber = 0;
        startTime = System.currentTimeMillis();
        while (!exitRequested) {
            Thread.yield();
            try {
                if (paused) {
                    continue;
                }
                startTime = System.currentTimeMillis();
                frameNumber++;
                updateKeys();
                runScreen(currentScreen, 2);
                repaint();
                serviceRepaints();
                long remaining = 76L - (System.currentTimeMillis() - startTime);
                if (remaining > 0L) {
                    Thread.sleep(remaining);
                }
            } catch (Exception ex) {}
        }
        resetStates(-1);
        downArrow = null;
        upArrow = null;
        rightArrow = null;
        leftArrow = null;
        background = null;
        backgroundGraphics = null;
        smallFont = null;
        bodyRenderer = null;
        defaultTextRenderer = null;
        TextRenderer.glyphWidths = null;
        iconRenderer = null;
        allNodes = null;
        releaseMusic();
        System.gc();
        midlet.destroyApp(true);
    }

    protected final void paint(Graphics g) {
        if (paused) {
            return;
        }
        try {
            screenGraphics = g;
            runScreen(currentScreen, 3);
            dirtyFlags = 0;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static void pauseGame() {
        if (!paused) {
            paused = true;
            stopAllMusic();
        }
    }

    protected final void showNotify() {
        Thread.yield();
        paused = false;
        dirtyFlags |= 0xff;
        clearInputState();
        if (currentScreen == 4 && panelClosed) {
            queueKeyEvent(KEY_SOFT1, 1);
            queueKeyEvent(KEY_SOFT1, 0);
        }
        if (currentScreen != 4) {
            panelChoice = 1;
        }
        if (currentScreen == 5 && itemIds[0] == 8005) {
            selectItem(0);
        }
        resumeSong();
    }

    protected final void hideNotify() {
        pauseGame();
    }

    static int getCurrentSongSlot() {
        return currentSongSlot;
    }

    static Player getMusicPlayer() {
        return musicPlayer;
    }

    static byte[][] getSongData() {
        return soundData;
    }

    static Player setMusicPlayer(Player musPlayer) {
        musicPlayer = musPlayer;
        return musPlayer;
    }

    static int setCurrentSongSlot(int slot) {
        // Stores the slot of the song just started and returns it.
        currentSongSlot = slot;
        return slot;
    }

    /**
     * Screen 4, the match. Its phase (stage) runs the round: 15 go on, 24 after a hint, 18 drawing
     * for the lead, 23 the deal, 20 after the talk panel, 1 a turn, 4 choosing an end, 9 a piece on
     * its way, 13 speech, 17 the round's end, 12 the standings, 22 the next round or the way out.
     * A phase that is done makes the next queued one current; an open panel takes the keys first.
     */
    private static void runMatchScreen(int phase) {
        if (phase == 0) {
            startRound();
        } else if (phase == 1) {
            releaseResources();
        } else if (phase == 2) {
            updateMatch();
        } else if (phase == 3) {
            paintMatch(screenGraphics);
        }
    }

    private static void updateMatch() {
        if (checkCheatCodes()) {
            return;
        }
        handlePhaseChange();
        // handlePhaseChange raises bit 512 when the phase has just changed.
        boolean entered = (dirtyFlags & 512) != 0;
        stepScroll();
        for (int i = 0; i < numPlayers; i++) {
            if ((animatedPlayers & 1 << i) != 0) {
                figures[i].update();
            }
        }
        if (!panelClosed) {
            handlePanelInput();
            return;
        }
        if (isKeyTriggered(KEY_SOFT1)) {
            pushState(5);
            return;
        }
        switch (stage) {
            case 15:
            case 24:
                nextPhase();
                break;
            case 20:
                if (MODE_RULES[mode][0] == 1 && lastWinner == -1) {
                    queueDeal();
                } else {
                    startTurn();
                }
                break;
            case 18:
                // Each player's piece from the pile shows in turn, then the lead is decided.
                if (++phaseTicks > numPlayers * 6 + 12 || isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
                    chooseFirstPlayer();
                }
                break;
            case 23:
                if (entered) {
                    dealHands();
                    firstShown[0] = players[0].hand.head;
                    arrangeHand(0);
                    phaseTicks = 0;
                }
                if (++phaseTicks > 8) {
                    if (MODE_RULES[mode][0] == 1 && lastWinner == -1) {
                        startTurn();
                    } else {
                        chooseFirstPlayer();
                    }
                }
                break;
            case 1:
                updateTurn(entered);
                break;
            case 4:
                updateEndChoice();
                break;
            case 9:
                if (!stepAnimation(3)) {
                    completeMove();
                }
                break;
            case 13:
                if (++speechTicks >= speechDuration || isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
                    if (phaseReadIndex == phaseWriteIndex) {
                        // Speech queued during a turn (cheat 10) goes back to the turn.
                        forcePhase((byte) 1);
                    } else {
                        nextPhase();
                    }
                }
                break;
            case 17:
                if (entered) {
                    phaseTicks = 0;
                }
                if (++phaseTicks > 40 || isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
                    nextPhase();
                }
                break;
            case 12:
                StringBuffer standings = new StringBuffer();
                for (int i = 0; i < numPlayers; i++) {
                    Player2 player = players[playerOrder[i]];
                    standings.append(i + 1).append(". ").append(player.label).append(' ')
                            .append(player.totalScore).append('\n');
                }
                openPanel(standings.toString(), 6, 64, 116, -1, 9, (byte) 0, 3);
                nextPhase();
                break;
            case 22:
                if (actionMenu.active) {
                    startLoading(currentLevel == 7 ? 5 : 1);
                } else if (isMatchOver()) {
                    finishMatch();
                    actionMenu.active = true;
                } else {
                    startRound();
                }
                break;
        }
    }

    /**
     * Phase 1: the person chooses with the cursor over the hand; an opponent, or the person while
     * autoPlay is on, plays after a short wait.
     */
    private static void updateTurn(boolean entered) {
        if (phaseReadIndex != phaseWriteIndex) {
            nextPhase();
            return;
        }
        boolean person = activeIndex == 0 && !autoPlay;
        if (entered) {
            setMenuIds(0, -1);
            animatedPlayers &= ~(1 << activeIndex);
            buildGameState();
            writeSnapshotRecord();
            if (person && !showHint(10)) {
                if (firstPiece == null) {
                    showHint(18);
                } else if (!hasMove()) {
                    showHint(26);
                }
            }
        }
        if (!person) {
            if (--turnDelay <= 0) {
                turnDelay = 2 + randomDelay / 100;
                playForComputer();
            }
            return;
        }
        scrollByKeys();
        cursorNode = moveHandCursor(cursorNode);
        if (isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
            int mask = legalMask(cursorNode);
            if (mask != 0) {
                int column = lowestColumn(mask);
                if (firstPiece != null && (mask & (mask - 1)) != 0) {
                    // More than one end fits: the person chooses it in phase 4.
                    chosenPiece = cursorNode;
                    selectedColumn = column;
                    forcePhase((byte) 4);
                } else {
                    playPiece(cursorNode, column);
                }
            } else if (!hasMove()) {
                if (canDraw(false)) {
                    drawFromPile();
                } else {
                    passTurn();
                }
            }
        }
    }

    /** Phase 4: the arrows move between the ends that fit, fire plays, the right soft key goes back. */
    private static void updateEndChoice() {
        int mask = legalMask(chosenPiece);
        scrollByKeys();
        if (isKeyTriggered(KEY_SOFT2)) {
            forcePhase((byte) 1);
            return;
        }
        if (mask != 0 && isKeyTriggered(KEY_LEFT | KEY_RIGHT | KEY_NUM4 | KEY_NUM6)) {
            int step = isKeyTriggered(KEY_RIGHT | KEY_NUM6) ? 1 : columnCount - 1;
            do {
                selectedColumn = (selectedColumn + step) % columnCount;
            } while ((mask & 1 << selectedColumn) == 0);
        }
        if (isKeyTriggered(KEY_FIRE | KEY_NUM5)) {
            playPiece(chosenPiece, selectedColumn);
        }
    }

    /** The ends a piece fits, one bit a column; any piece fits as the first one. */
    private static int legalMask(Piece piece) {
        if (firstPiece == null) {
            return 1;
        }
        int mask = 0;
        for (int i = 0; i < columnCount; i++) {
            if (matches(piece.topValue, openEnds[i]) || matches(piece.bottomValue, openEnds[i])) {
                mask |= 1 << i;
            }
        }
        return mask & allowedColumns();
    }

    private static int lowestColumn(int mask) {
        int column = 0;
        while ((mask & 1 << column) == 0) {
            column++;
        }
        return column;
    }

    private static boolean hasMove() {
        for (Piece p = activePlayer.hand.head; p != null; p = p.next) {
            if (legalMask(p) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * An opponent's choice: with the chance of its skill (SKILL_CHANCES) the piece and end that score
     * most (scoreEnds), then the heaviest; otherwise any piece that fits. It draws or passes when
     * nothing fits.
     */
    private static void playForComputer() {
        boolean best = randomRange(1, 100) <= SKILL_CHANCES[activePlayer.skill];
        Piece chosen = null;
        int column = 0;
        int bestValue = -1;
        for (Piece p = activePlayer.hand.head; p != null; p = p.next) {
            int mask = legalMask(p);
            for (int c = 0; c < columnCount && mask != 0; c++) {
                if ((mask & 1 << c) == 0) {
                    continue;
                }
                int value = randomRange(0, 99);
                if (best) {
                    value = p.topValue + p.bottomValue;
                    if (firstPiece != null) {
                        byte[] ends = new byte[columnCount];
                        System.arraycopy(openEnds, 0, ends, 0, columnCount);
                        ends[c] = matches(p.topValue, openEnds[c]) ? p.bottomValue : p.topValue;
                        value += scoreEnds(ends, p, c) * 100;
                    }
                }
                if (value > bestValue) {
                    bestValue = value;
                    chosen = p;
                    column = c;
                }
            }
        }
        if (chosen != null) {
            playPiece(chosen, column);
        } else if (canDraw(false)) {
            drawFromPile();
        } else {
            passTurn();
        }
    }

    /** The piece leaves the hand and moves to its place on the board in phase 9. */
    private static void playPiece(Piece piece, int column) {
        if (firstPiece == null) {
            column = -1;
        } else if (piece.topValue == piece.bottomValue) {
            piece.flags |= 8;
        }
        activePlayer.hand.remove(piece);
        if (activeIndex == 0) {
            firstShown[0] = players[0].hand.head;
            arrangeHand(0);
        }
        computeTarget(column, placeTarget, piece);
        orientPiece(piece, column, openEnds, placeTarget);
        animateFromSeat(piece, activeIndex, placeTarget[0] + offsetX, placeTarget[1] + offsetY);
        selectedColumn = column;
        startMove();
    }

    /** Drawing from the pile: the piece moves from the pile to the hand in phase 9. */
    private static void drawFromPile() {
        Piece piece = stockPile.head;
        stockPile.remove(piece);
        drawCount++;
        animateToHand(piece, activeIndex);
        selectedColumn = -2;
        startMove();
    }

    private static void startMove() {
        forcePhase((byte) 9);
        // The seat's figure plays its move animation while the piece travels.
        Widget figure = figures[activeIndex];
        figure.setAnimation(activeIndex == 0 ? 2 : 4, false);
        int[] seat = seatLayouts[activePlayer.screenSide];
        figure.setPosition(activeIndex == 0 ? handRightX : seat[0], activeIndex == 0 ? 128 : seat[1]);
    }

    /** The end of phase 9: a drawn piece joins the hand, a played one is placed and scored. */
    private static void completeMove() {
        Piece piece = movingPiece;
        movingPiece = null;
        animatedPlayers &= ~(1 << activeIndex);
        if (selectedColumn == -2) {
            activePlayer.hand.add(piece, activeIndex == 0 ? 1 : 0);
            if (activeIndex == 0) {
                firstShown[0] = players[0].hand.head;
                arrangeHand(0);
                cursorNode = piece;
                scrollHand(0, piece);
            }
            forcePhase((byte) 1);
            speakFirst(showMessage(activeIndex, (byte) 1, false));
        } else {
            placePiece(piece, selectedColumn);
            if (selectedColumn >= 0 && isSpinnerDouble(piece)) {
                relayFromSpinner(piece);
            }
            clampScroll(piece.y, piece.height);
            passCount = 0;
            lastPlayerPassed = false;
            int points = scoreEnds(openEnds, piece, selectedColumn);
            activePlayer.score += points;
            activePlayer.totalScore += points;
            displayedScores[activeIndex] = activePlayer.totalScore;
            if (activeIndex == 0) {
                showHint(5);
            }
            if (isHandEmpty(0)) {
                // The hand is empty: the round is over.
                wentOutIndex = activeIndex;
                lastWinner = scoreRound();
                endRound();
                return;
            }
            boolean spoke = points > 0 && showMessage(activeIndex, (byte) 0, false);
            nextTurn();
            speakFirst(spoke);
        }
    }

    /** No piece fits and none can be drawn: the player knocks; when all have, the round is blocked. */
    private static void passTurn() {
        passCount++;
        if (passCount >= numPlayers) {
            wentOutIndex = -1;
            lastWinner = scoreRound();
            endRound();
            return;
        }
        boolean spoke = showMessage(activeIndex, (byte) 6, true);
        // In mode 6 the next player may also play on the line of the one who passed.
        lastPlayerPassed = true;
        nextTurn();
        speakFirst(spoke);
    }

    /** A speech bubble just set up by showMessage shows (phase 13) before the turn goes on. */
    private static void speakFirst(boolean spoke) {
        if (spoke) {
            forcePhase((byte) 13);
            queuePhase((byte) 1);
        }
    }

    private static void nextTurn() {
        drawCount = 0;
        activeIndex = wrapPlayerIndex(activeIndex, 1);
        activePlayer = players[activeIndex];
        startTurn();
    }

    /**
     * The round is over, its scores are set and lastWinner names its winner: the totals are
     * shown and the round's end runs (showRoundResult).
     */
    private static void endRound() {
        closePanel();
        movingPiece = null;
        for (int i = 0; i < numPlayers; i++) {
            displayedScores[i] = players[i].totalScore;
        }
        showRoundResult();
    }

    /** A panel still open (a hint, the intro) is closed as its soft key would, before the next one opens. */
    private static void closePanel() {
        if (!panelClosed) {
            popSoftKeyLabels();
            panelClosed = true;
            setPanelIcon(null);
        }
    }

    /** A player, or a team, has reached the match's target. */
    private static boolean isMatchOver() {
        for (int i = 0; i < numPlayers; i++) {
            if (teamTotal(i) >= targetScore) {
                return true;
            }
        }
        return false;
    }

    private static int teamTotal(int player) {
        int total = players[player].totalScore;
        if (teamPlay) {
            total += players[wrapPlayerIndex(player, 2)].totalScore;
        }
        return total;
    }

    /**
     * The match is over: the person's place (0 first) upgrades the cell and pays its price on the
     * map, the progress is saved, the snapshot dropped, and the standings are shown before the
     * way out (phase 22). Completing chapter 3 or 6 leads to its story (row 7).
     */
    private static void finishMatch() {
        closePanel();
        boolean lowWins = mode == 6 || mode == 7;
        int own = teamTotal(0);
        int rank = 0;
        for (int i = 1; i < numPlayers; i++) {
            if (teamPlay && i == 2) {
                continue;
            }
            int total = teamTotal(i);
            if (lowWins ? total < own : total > own) {
                rank = teamPlay ? numPlayers - 1 : rank + 1;
            }
        }
        boolean wasComplete = isFullyUpgraded(currentLevel);
        upgradeCell((byte) rank);
        if (!wasComplete && isFullyUpgraded(currentLevel) && (currentLevel == 3 || currentLevel == 6)) {
            cursorCol = (byte) (currentLevel == 3 ? 0 : 1);
            currentLevel = 7;
        }
        saveProgress();
        writeSnapshotRecord();
        noCursor = true;
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < numPlayers; i++) {
            result.append(players[i].label).append(' ').append(players[i].totalScore).append('\n');
        }
        openPanel(result.toString(), 6, 64, 116, -1, 9, (byte) 0, 3);
        forcePhase((byte) 15);
        queuePhase((byte) 22);
    }

    private static void paintMatch(Graphics g) {
        paintBoard(g);
        if (activeIndex != 0 && stage <= 16) {
            // paintBoard leaves the person's seat out while another player is on turn.
            paintSeat(g, 0, 255);
        }
        for (int i = 0; i < numPlayers; i++) {
            if ((animatedPlayers & 1 << i) != 0) {
                figures[i].draw(g);
            }
            if (i != 0 && noCursor) {
                // At the round's end the opponents' hands are shown.
                paintHand(g, i, 5);
            }
        }
        if (stage == 18) {
            for (int i = 0; i < numPlayers && i < phaseTicks / 6; i++) {
                int[] seat = seatLayouts[players[i].screenSide];
                Piece piece = stockPile.findPiece(i);
                piece.setPosition(Math.max(0, Math.min(105, seat[4] - 11)), seat[5] - 6);
                paintNode(g, piece);
            }
        }
        if (movingPiece != null) {
            paintNode(g, movingPiece);
        }
        if (stage == 1 && activeIndex == 0 && !autoPlay && cursorNode != null) {
            paintMarker(g, cursorNode);
        }
        if (stage == 4) {
            paintMarker(g, chosenPiece);
            if (frameNumber % 6 >= 3) {
                g.translate(offsetX, offsetY);
                columnMarkers[selectedColumn].draw(g);
                g.translate(-offsetX, -offsetY);
            }
        }
        if (stage == 13 && speakerIndex >= 0) {
            g.setColor(0x010430);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(0x52BAFF);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            bodyRenderer.drawText(g, speechText, boxX + 3, boxY + 3, 20);
        }
        if (!panelClosed) {
            dirtyFlags |= 2;
            drawPanel(g);
        }
    }
}
