import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    static GloftDOFE midlet;
    static String appVersion;
    static GameCanvas self;
    static boolean paused;
    static boolean exitRequested;
    static long startTime;
    static Graphics screenGraphics;
    static int animFrame2;
    // Screen state stack
    static int[] highScores = new int[10];
    /**
     * Index of the top of the screen stack, -1 when empty.
     */
    static int selectedIndex = -1;
    static int currentScreen = 0;
    static int dirtyFlags = 0;
    static final int[][] levelData = {
        {64, 104, 10, 98, 64, 87, 26, 116, 102, 116, -1, -1},
        {0, 55, 10, 16, 20, 55, 12, 17, 12, 93, 7, 55},
        {66, 0, 110, 1, 64, 24, 26, 12, 102, 12, 65, 3},
        {128, 55, 117, 92, 108, 55, 116, 17, 116, 93, 119, 55}
    };
    // Write and read positions of the 8-entry phase ring buffer
    static int actionRequest;
    static int maxLevel;
    /**
     * Current phase, taken from the 8-entry phase buffer.
     */
    static byte lastMenuPhase;
    /**
     * Last phase handled by the change check.
     */
    static byte stage;
    static byte[] saveData;
    static int menuIndex;
    /**
     * Pairs of size and cumulative offset, one pair per resource entry.
     */
    static int[] cellPositions;
    static byte[] saveBuffer;
    static int[] bestScores;
    static int levelIndex;
    static String[][] labelTable;
    static DataInputStream dataStream;
    /**
     * Selects which block of 8 string groups getString reads.
     */
    static int frameCounter;
    static int frameCounter2;
    /**
     * Mask of keys currently held.
     */
    static int cursor;
    static int[] glyphWidths = new int[16];
    /**
     * Read index of the 16-entry key event buffer, while cursorPos is the write index.
     */
    static int animTimer;
    static int cursorPos;
    /**
     * Keys both pressed and released within the last frame.
     */
    static int coinCount;
    /**
     * Raw code of the last key pressed.
     */
    static int count;
    static Random random;
    private static int[] cachedIds = null;
    static final byte[][] SHAPE_DATA = {
        {0, 1, 127, 1}, {0, 1, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0}, {0, 1, 1, 0}, {1, 0, 1, 1}, {2, 1, 0, 1}
    };
    static TextRenderer iconRenderer;
    static Widget mainMenu;
    static Widget backButton;
    static Widget helpMenu;
    static Widget dialogMenu;
    static String[] labels = new String[10];
    static int[] itemIds = new int[10];
    static int downMask;
    static int upMask;
    static int listX;
    static int listY;
    static int listStyle;
    static int itemCount;
    static int cursorIndex;
    static int pendingCommand;
    static int rowSpacing;
    static int frameCounter3;
    static int arrowLeftX;
    static int arrowRightX;
    static int arrowY;
    static byte currentStage;
    static int countdown;
    static Widget popupMenu;
    static TextRenderer popupFont;
    private static int flashTimer;
    private static boolean paused2 = false;
    private static boolean autoPlay = false;
    private static final int[][] paramTable = {{128, 8, 512, 2, 2}, {2048, 1, 2}, {2048, 1, 4}, {2048, 1, 8}, {2048, 1, 16},
            {2048, 1, 32}, {2048, 1, 128}, {2048, 1, 256}, {2048, 1, 512}, {2048, 1, 1}, {2048, 1, 1024}};
    private static int[] paramCounters = new int[paramTable.length];
    private static byte[] primaryBytes;
    private static byte[] secondaryBytes;
    private static int[] slotValues = new int[10];
    private static int menuDepth;
    private static int pendingAction;
    private static int bottomMenuId;
    private static byte eventKind;
    private static byte eventCounter;
    private static String cachedLabel;
    private static int cursorX;
    private static int cursorY;
    private static int animTick;
    private static int row;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int blinkTimer;
    private static int fadeLevel;
    private static int tickCount;
    private static int lineCount;
    private static int textX;
    private static int textY;
    private static TextRenderer titleFont;
    private static int headerX;
    private static int headerY;
    private static Image splashImage;
    static final int[] costTable = {70, 80, 90};
    static final int[] bonusValues = {5, 10, 20};
    private static final int[] spriteData = {
        4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6,
        4036, 7, 4043, 5, 4048, 6, 4054, 9, 4063, 7,
        4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8,
        4099, 9, 4108, 4, 4112, 7
    };
    private static final int[] animData = {
        0, 3, 0, 1, 4, 1, 1, 5, 1, 2, 3, 1, 0, 6, 1,
        0, 6, 0, 2, 3, 4, 0, 4, 2, 2, 5, 1, 1, 5, 4,
        0, 6, 1, 1, 6, 1, 2, 3, 3, 1, 4, 1, 1, 6, 0,
        2, 5, 0
    };
    static final int[] LEVEL_SCORES = {0, 500, 1000, 3000, 12000, 60000, 230000};
    static final int[] levelCosts = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] costLimits = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static final byte[] CELL_TYPES = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2, 6, 6, 1, 3, 3, 3, 6, 0, 5, 4, 0, 0};
    static final byte[] keyCodes = {1, 6, 2, 2, 4, 5, 0, 1, 2, 0, 6, 2, 2, 4, 5, 1, 4, 0, 3, 6, 2, 5, 4, 5, 0, 1, 2, 0, 9, 4, 2, 2, 10, 1, -1, -1, 2, 6, 2, 5, 4, 5, 2, 1, 4, 2, 9, 4, 10, 4, 8, 3, 0, 2, 3, 9, 4, 10, 2, 10, 3, -1, -1, 7, 6, 4, 6, 4, 5, 5, 2, 1, 0, 6, 4, 3, 2, 7, 4, -1, -1, 1, 9, 4, 3, 4, 10, 5, 2, 3, 6, 6, 4, 8, 4, 5, 3, 5, 4, 2, 6, 2, 15, 2, 7, 2, -1, -1, 4, 6, 2, 10, 4, 5, 0, 1, 5, 3, 9, 4, 15, 4, 8, 0, 1, 3, 7, 6, 2, 8, 2, 10, 5, -1, -1, 7, 6, 4, 10, 4, 5, 6, 8, 7, 4, 9, 4, 20, 4, 8, 6, 8, 7, 6, 6, 2, 10, 2, 7, 6, -1, -1, 5, 6, 2, 10, 4, 5, 7, 8, 10, 1, 9, 4, 5, 2, 10, 10, -1, -1, 1, 9, 4, 8, 5, 10, 8, 10, 6, 0, 9, 4, 8, 4, 8, 8, 6, 7, 2, 6, 2, 30, 5, 5, 7, 10, 11, 4, 9, 2, 30, 4, 8, 11, 8, 7, 5, 6, 2, 12, 5, 7, 11, 10, 8, 7, 9, 4, 17, 2, 15, 11, -1, -1, 4, 9, 2, 40, 2, 7, 8, -1, -1, 3, 9, 4, 30, 5, 8, 8, 10, 9, 5, 6, 2, 15, 4, 5, 9, 11, 7, 6, 6, 4, 15, 5, 5, 9, 10, 7, 0, 9, 4, 15, 5, 8, 12, 10, 13, 7, 9, 4, 20, 5, 8, 12, 10, 14, 6, 9, 4, 20, 4, 8, 12, 13, 14, 4, 9, 2, 50, 5, 8, 14, 10, 13, 5, 6, 2, 20, 2, 7, 15, -1, -1, 0, 0, 0, 0, 2, 0, 10, -1, -1, 0, 0, 0, 0, 3, 0, 15, 10, -1};
    private static final int[] textIds = {7030, 7031, 7032, 7033, 7028, 7026, 7027, 7022, 7029, 7025, 7009, 7009, 7010, 7010, 7011, 7012, 7013, 7014, 7015, -1, 7015, 7015, 7015, 7016, 7016, -1, 7024, 7023, 7024, 7024, 7024, 7024, 7024, 7023, 7017, 7017, -1, -1, -1, 7017, 7018, -1, 7019, 7019, 7020, 7020, 7020, 7019, 7020, 7021};
    static final int[] BONUS_THRESHOLDS = {500, 700, 1000, 20000, 300000};
    private static boolean titleShown;
    public static int[] sharedValues;
    private static boolean createPieceGrid;
    private static byte[][] soundData;
    private static int soundCount;
    private static Player musicPlayer;
    private static int currentSound = -1;
    private static int queuedSound = -1;
    private static final byte[] lengthTable = {16, 10, 12, 4, 7, 6, 8};
    private static int splashX;
    private static int splashY;
    private static int splashTimer;
    private static String promptText;
    private static String hintText;
    private static boolean introShown = false;
    static int[] commandIds = {8002, 8017, 8004, 8008, 8009};
    /**
     * With 5 command ids this is 2.
     */
    private static final int lastMenuIndex = commandIds.length - 3;
    private static int iconX2;
    private static int iconY2;
    private static Image cursorImage;
    private static boolean animating;
    private static boolean dirtyLayout;
    private static byte hasHelpText;
    private static boolean firstRun;
    private static boolean autoPlay2;
    private static boolean debugMode;
    private static long shownHints;
    private static TextRenderer activeMenu;
    private static Piece[] allNodes;
    static Piece dealerCard;
    static byte[] moveBuffer;
    static Slot[] columns;
    private static Slot activeSlot;
    static Player2[] players;
    private static Player2 activePlayer;
    private static byte activeIndex;
    private static Piece[] heads;
    private static int moveCounter;
    private static int selectedSlot;
    private static int dealOffset;
    private static int lastHit;
    private static int activeMask;
    private static int pendingCount;
    private static int leftLimit;
    private static int slotY;
    private static byte lastPlayerCount;
    private static byte drawCount;
    private static byte dialogStep;
    private static byte inputMode;
    private static byte forcedIndex;
    private static byte failCount;
    private static byte leadSlot;
    private static byte savedSlot;
    private static int[] slotStats;
    private static int[] displayedScores;
    private static int[] playerOrder;
    private static int[][] gridCells;
    private static Piece lastSelected;
    private static Piece cursorNode;
    private static boolean noCursor;
    private static boolean hasBonus;
    static boolean bonusRound;
    private static String currentText;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int hoverTicks;
    private static int textLength;
    private static byte activePlayer2;
    private static int randomDelay;
    private static byte humanSide;
    static byte mode;
    static byte difficultyLevel;
    static byte playerCount;
    static byte playerCount2;
    static byte emptyValue;
    static byte sixthStat;
    static byte seventhStat;
    static byte eighthStat;
    private static int animX2;
    private static int animY2;
    private static int baseX;
    private static int targetY;
    private static Piece draggedPiece;
    private static int camWidth;
    private static int camHeight;
    private static int minY;
    private static int maxY;
    private static int offsetX;
    private static int offsetY;
    private static int dragX;
    private static int dragY;
    private static Image buttonImage;
    private static Image backgroundImage;
    private static TextRenderer firstPanel;
    private static TextRenderer iconFont;
    private static TextRenderer fontSheet;
    private static TextRenderer fourthPanel;
    private static TextRenderer[] fonts;
    private static Widget[] menus;
    private static Widget actionMenu;
    private static Widget cursorSprite;
    private static Widget[] cellViews;
    private static Widget pointerView;
    private static Widget toolbar;
    static Image background;
    static Graphics backgroundGraphics;
    private static int menuX;
    private static int subMenuIndex;
    private static String resultText;
    private static int nodeY;
    static final int[] menuLabelIds = {8005, 8019, 8007, 8006, 8008, 8010, 8009};
    static final int[] menuOptionIds = {8011, 8013, 8014, 8018, 8015, 8010, 8016};
    /**
     * With 7 option ids this is 4, so MENU_ITEMS is 5 and firstOptionSlot is 6.
     */
    private static final int lastOptionSlot = menuOptionIds.length - 3;
    private static final int MENU_ITEMS = lastOptionSlot + 1;
    private static final int firstOptionSlot = MENU_ITEMS + 1;
    private static byte currentChoiceKind;
    private static int menuTop;
    private static String statusText2;
    private static byte[][] cellLevels = new byte[7][5];
    private static byte cursorRow;
    private static byte claimedItems;
    private static byte cellColumn;
    private static byte lastSlot;
    private static int bestScore;
    private static int cellPosY;
    private static byte cursorCol;
    private static byte currentLevel;
    private static int animX;
    private static int animY;
    private static int lastSelectX;
    private static int targetY2;
    private static int pendingSfx;
    private static byte pendingItem;
    private static boolean exitRequested2;
    private static String textLine1;
    private static String statusLine;
    private static String detailLine;
    private static String footerLine;
    private static TextRenderer boardSprite;
    private static TextRenderer helpWidget;
    private static Widget labelMenu;
    private static Widget statusMenu;
    private static Widget toolMenu;
    private static TextRenderer mainMenuSprite;
    private static TextRenderer boardWidget;
    private static TextRenderer detailWidget;

    private static byte lastAction;
    private static boolean quitPending;
    private static final int[][] buttonIds = {{6000, 6001, 6019, 6017, 6002, 6006, 6007, 6003, 6004}, {6000, 6001, 6008, 6017, 6002, 6006, 6007, 6003, 6004}, {6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004}, {6016, 6017, 6018, 6019, 6002, 6020, 6007, 6003, 6004}, {6016, 6017, 6021, 6019, 6002, 6006, 6007, 6003, 6004}, {6000, 6022, 6023, 6024, 6002, 6006, 6007, 6003, 6004}, {6009, 6010, 6011, 6012, 6013, 6003, 6005}, {6014, 6015, 6017, 6002, 6007, 6003, 6005}};
    private static final char[][] charGroups = {{'0'}, {'-', '.', '@', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    static String headerText;
    private static String footerText;
    private static byte moveDirection;
    private static byte moveFlag;
    private static byte moveMode;
    private static int bonusLevel;
    private static byte optionRow;
    private static byte optionCol;
    private static byte optionDepth;
    private static byte optionMode;
    private static int optionValue;
    private static StringBuffer logBuffer;
    private static StringBuffer valueBuffer;
    private static int lastChar;
    private static int charRepeat;
    private static int charTimer;
    private static Widget leftSpinner;
    private static Widget rightSpinner;
    private static int panelY;
    private static int panelTop;
    private static int panelBottom;
    private static int imageIndex;
    private static Image[] iconImages;
    private static String messageText;
    private static byte messageStep;
    private static final int[] messageIds = {8032, 8033, 8034, 8035, 8036};
    private static byte bonusMask;
    private static byte fieldMode;
    private static int titleY;
    private static int descY;
    private static int displayedCoins;
    private static Image levelImage;
    private static Image overlayImage;
    private static int volumeLevel;
    private static String titleText;

    private static void pushState(int state) {
        pushSelection();
        // The stack holds 10 entries, so pushing an eleventh screen throws. The screen underneath
        // gets no leave phase and stays entered.
        highScores[++selectedIndex] = state;
        currentScreen = state;
        onStateChange(currentScreen, 0);
        // Sets all of the low 8 dirty bits on every screen change.
        dirtyFlags |= 0xFF;
        System.gc();
    }

    private static void popState() {
        onStateChange(currentScreen, 1);
        // Requires at least two entries. The screen returned to receives no enter phase.
        currentScreen = highScores[--selectedIndex];
        popSelection();
        dirtyFlags |= 0xFF;
        System.gc();
    }

    private static void replaceState(int state) {
        onStateChange(currentScreen, 1);
        stopSong();
        setMenuIds(0, 0);
        // Overwrites the top entry without changing the depth, so the stack must not be empty.
        highScores[selectedIndex] = state;
        currentScreen = state;
        onStateChange(currentScreen, 0);
        dirtyFlags |= 0xFF;
        System.gc();
    }

    private static void resetStates(int state) {
        // Every screen on the stack gets its leave phase, top first.
        while (selectedIndex >= 0) {
            onStateChange(highScores[selectedIndex], 1);
            selectedIndex--;
        }
        highScores[0] = state;
        onStateChange(currentScreen, 0);
        System.gc();
    }

    private static int previousState() {
        // Returns -1 when the stack is empty or holds only one screen.
        return selectedIndex <= 0 ? -1 : highScores[selectedIndex - 1];
    }

    private static void enqueueKey(byte key) {
        // The write index is advanced before storing, so slot 0 after a reset holds the starting
        // phase. Writing 8 phases without reading overwrites unread ones.
        actionRequest = (actionRequest + 1) & 7;
        saveData[actionRequest] = key;
    }

    private static void dequeueKey() {
        // Reading when the read index already equals the write index returns an old slot, so the
        // two indices should differ before this is called.
        maxLevel = (maxLevel + 1) & 7;
        lastMenuPhase = saveData[maxLevel];
    }

    private static void resetKeyQueue(byte key) {
        // The 8-slot buffer is allocated once and reused on later resets.
        if (saveData == null) {
            saveData = new byte[8];
        }
        maxLevel = 0;
        actionRequest = 0;
        // Equal indices mean the queue is empty, and the current phase is set to the given key.
        saveData[maxLevel] = lastMenuPhase = key;
    }

    private static void resetKeyQueueTo(byte key) {
        resetKeyQueue(key);
        // -1 never equals a stored phase here, so the next change check runs its handling even if
        // the key equals the last handled phase.
        stage = -1;
    }

    private static void handleKeyChange() {
        if (lastMenuPhase != stage) {
            if (currentScreen == 4) {
                // Bit 512 lies outside the 0xFF set below and is raised only on phase changes of
                // screen 4.
                dirtyFlags |= 512;
                if (lastMenuPhase == 9) {
                    activeMask |= 1 << activeIndex;
                }
                if (lastMenuPhase == 17) {
                    playSong(((forcedIndex == 0) || (bonusRound && forcedIndex == 2)) ? 27 : 24);
                }
                if (lastMenuPhase == 4) {
                    setMenuIds(5001, -1);
                }
                // This is checked before the stage is updated, so it refers to the phase being
                // left.
                if (stage == 13) {
                    activePlayer2 = -1;
                }
            }
            stage = lastMenuPhase;
            dirtyFlags |= 0xFF;
        }
    }

    /**
     * The stack functions pass phase 0 when a screen is entered and 1 when it is left. Unknown
     * screen ids do nothing.
     */
    private static void onStateChange(int state, int phase) {
        switch (state) {
            case 0:
                runSplashScreen(phase);
                return;
            case 1:
                runPauseScreen(phase);
                return;
            case 2:
                tickOrPaint(phase);
                return;
            case 3:
                handleCommand(phase);
                return;
            case 4:
                dispatch(phase);
                return;
            case 5:
                handleCommand2(phase);
                return;
            case 6:
                runPhase(phase);
                return;
            case 7:
                updateScreen(phase);
                return;
            case 8:
                updateEntryScreen(phase);
                return;
            case 9:
                runLevelSelectScreen(phase);
                return;
            case 10:
                runVolumeScreen(phase);
                return;
            case 11:
                runIntroScreen(phase);
                return;
            case 12:
                runGameScreen(phase);
                return;
            case 13:
                runLinkScreen(phase);
        }
    }

    private static void loadResourceIndex() {
        try {
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/0"));
            int hdrSize = dataStream.readInt();
            // The 4 covers the header-size int itself, so offsets count from the first byte of
            // file 0. With a header size of 20, data starts at 24, and entries of 100 and 50 bytes
            // in file 0 get offsets 24 and 124.
            int dataOffset = 4 + hdrSize;
            menuIndex = dataStream.readUnsignedShort();
            levelIndex = dataStream.readUnsignedByte();
            cellPositions = new int[menuIndex << 1];
            saveBuffer = new byte[menuIndex];
            labelTable = new String[levelIndex][];
            int maxTile = 0;
            for (int i = 0; i < menuIndex; i++) {
                // The entry name is read only to advance the stream and is not kept.
                dataStream.readUTF();
                int resSize = dataStream.readUnsignedShort();
                int tileId = dataStream.read();
                cellPositions[(i << 1) + 0] = resSize;
                cellPositions[(i << 1) + 1] = dataOffset;
                // Stored as a signed byte, so a file id above 127 comes back negative when read as
                // an int.
                saveBuffer[i] = (byte) tileId;
                if (tileId > maxTile) {
                    maxTile = tileId;
                }
                dataOffset += resSize;
            }
            // Sized for file ids 0 to maxTile plus one spare slot.
            bestScores = new int[maxTile + 2];
            int currentTileId = 0;
            bestScores[0] = 0;
            for (int j = 0; j < menuIndex; j++) {
                // Assumes entries are sorted by file id and that the ids rise by exactly one,
                // since the counter is incremented rather than set to the entry's id.
                if (saveBuffer[j] != currentTileId) {
                    currentTileId++;
                    // Records the running offset at which each file starts. If the next entry, 30
                    // bytes, sits in file 1, that file starts at 174, and reading it skips 174 -
                    // 174 = 0 bytes.
                    bestScores[currentTileId] = cellPositions[(j << 1) + 1];
                }
            }
            // Starts string lookups at block 0.
            frameCounter = 0;
        } catch (Exception ex) {
        }
    }

    private static byte[] readResource(int id) {
        int resSize = cellPositions[(id << 1) + 0];
        int resOffset = cellPositions[(id << 1) + 1];
        int tileId = saveBuffer[id];
        byte[] buf = new byte[resSize];
        try {
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/" + tileId));
            // Offsets are cumulative across all files. Subtracting the file's start gives the
            // position within it, and for file 0 this includes the index header.
            int skip = resOffset - bestScores[tileId];
            if (skip > 0) {
                dataStream.skip(skip);
            }
            dataStream.readFully(buf);
            dataStream.close();
            dataStream = null;
        } catch (Exception ex) {
            // Any read failure is reported as null rather than an exception.
            return null;
        }
        return buf;
    }

    private static DataInputStream openResourceStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readResource(id)));
    }

    private static Image loadImage(int id) {
        byte[] buf = readResource(id);
        // A failed read returns null, so the length access throws a NullPointerException here.
        return Image.createImage(buf, 0, buf.length);
    }

    // Ids are group * 1000 + index; groups are loaded lazily from resource 69 + group
    public static String getString(int id) {
        // Each step of frameCounter moves the lookup 8 groups further. With frameCounter 1, id
        // 7030 becomes 15030, giving group 14, index 30, loaded from resource 83.
        int resId = id + frameCounter * 8 * 1000;
        int groupIdx = resId / 1000 - 1;
        int stringIdx = resId % 1000;
        // Ids outside the loaded group count return an empty string instead of throwing.
        if (groupIdx < 0 || groupIdx >= levelIndex) {
            return "";
        }
        // A group is read on first use and cached for later calls.
        if (labelTable[groupIdx] == null) {
            int j = 0;
            try {
                DataInputStream dis = openResourceStream(69 + groupIdx);
                int count = dis.readShort();
                labelTable[groupIdx] = new String[count];
                while (j < count) {
                    // Each string is prefixed by a signed short byte length.
                    byte[] strBuf = new byte[dis.readShort()];
                    dis.readFully(strBuf);
                    labelTable[groupIdx][j] = new String(strBuf, "ISO-8859-1");
                    j++;
                }
            } catch (Exception ex) {
            }
        }
        return labelTable[groupIdx][stringIdx];
    }

    private static void setFrameValue(int value) {
        frameCounter = value;
    }

    protected final void keyPressed(int keyCode) {
        count = keyCode;
        queueKeyEvent(keyToFlag(keyCode), 1);
    }

    protected final void keyReleased(int keyCode) {
        queueKeyEvent(keyToFlag(keyCode), 0);
    }

    // Appends to a 16-entry ring buffer; the top bit marks a press
    private static void queueKeyEvent(int flag, int pressed) {
        // One slot is always left empty so that a full buffer can be told apart from an empty one.
        // When full, all input state is cleared and this event is dropped.
        if ((cursorPos + 1 & 15) == animTimer) {
            clearInputState();
            return;
        }
        // Only flags from 1 to 0x7FFFFF are stored, so zero and negative flags are ignored and bit
        // 31 stays free for the press marker.
        if (flag > 0 && flag < 8388608) {
            // The shift distance of an int is taken modulo 32, so "<< -1" is "<< 31" and puts the
            // press flag in bit 31, clear of the key bits.
            glyphWidths[cursorPos] = (pressed << -1) | flag;
            cursorPos = (cursorPos + 1) & 15;
        }
    }

    private static void updateKeys() {
        int changed = 0;
        int pressedThisFrame = 0;
        int releasedThisFrame = 0;
        // Drains every queued event in one call, so events from several key callbacks are merged
        // into one frame's result.
        while (animTimer != cursorPos) {
            // ">>> -1" is ">>> 31", so this yields exactly 0 or 1 whatever the key bits hold.
            int isPress = glyphWidths[animTimer] >>> -1;
            int bit = glyphWidths[animTimer] & 0x7fffffff;
            if (isPress == 1) {
                // A press only counts if its bits are not already down, taking into account the
                // events drained earlier this frame, so repeated presses of a held key add
                // nothing.
                if (((cursor ^ changed) & bit) != bit) {
                    changed ^= bit;
                    pressedThisFrame |= bit;
                }
            } else if (((cursor ^ changed) & bit) != 0) {
                changed ^= bit;
                releasedThisFrame |= bit;
            }
            animTimer = (animTimer + 1) & 15;
        }
        // Keys both pressed and released within one frame show up here even though the held mask
        // ends unchanged. For example, with nothing held, the queue press 4 then release 4 gives
        // changed 4 then 0, tapped keys 4, and the held mask stays 0.
        coinCount = pressedThisFrame & releasedThisFrame;
        // The held mask of the previous frame is kept here before the toggles of this frame are
        // applied to the held mask.
        frameCounter2 = cursor;
        cursor ^= changed;
    }
}
