import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Главный экран игры (Canvas) с пошаговой загрузкой ресурсов и индикатором
 * прогресса.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // -------------------- ТАБЛИЦЫ --------------------
    static final byte[][] STEP_TABLE = { { 0, 1, 127, 1 }, { 0, 1, 0, 1 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 },
            { 1, 1, 127, 0 }, { 0, 1, 1, 0 }, { 1, 0, 1, 1 }, { 2, 1, 0, 1 } };
    static final int[] LEVEL_SCORES = { 0, 500, 1000, 3000, 12000, 60000, 230000 };
    static final int[] levelCosts = { 50, 150, 450, 1350, 4050, 12150, 36450 };
    static final byte[] CELL_TYPES = {
            6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2,
            6, 6, 1, 3, 3, 3, 6, 0, 5, 4, 0, 0
    };
    static final int[] BONUS_THRESHOLDS = { 500, 700, 1000, 20000, 300000 };

    // -------------------- УПРАВЛЕНИЕ СОСТОЯНИЯМИ --------------------
    static int selectedIndex = -1;
    static int currentState = 0; // текущее состояние меню
    static int dirtyFlags = 0;
    static int extraValue;
    static int extraCount;
    static byte[] saveBytes;
    static byte stage; // текущий экран
    static int stageTimer;
    static int[] valueTable;
    static byte[] stateBytes;
    static int[] offsetTable;
    static int phase;
    static String[][] textTable;
    static int counter;
    static int limit;
    static int[] slotValues = new int[16];
    static int position;
    static int span;
    private static int[] cache = null;

    // -------------------- СПРАЙТЫ И ВИДЖЕТЫ --------------------
    static TextRenderer iconRenderer;
    static Widget mainMenu;
    static Widget backButton;
    static Widget helpMenu;
    static Widget dialogMenu;
    static String[] labels = new String[10];
    static int option;
    static int listY;
    static int selection;
    static int cursor;
    static int actionCode;
    static byte pageIndex;
    static Widget cursorWidget;
    static TextRenderer titleFont;
    private static final int[][] SPRITE_DEFS = {
            { 128, 8, 512, 2, 2 },
            { 2048, 1, 2 },
            { 2048, 1, 4 },
            { 2048, 1, 8 },
            { 2048, 1, 16 },
            { 2048, 1, 32 },
            { 2048, 1, 128 },
            { 2048, 1, 256 },
            { 2048, 1, 512 },
            { 2048, 1, 1 },
            { 2048, 1, 1024 },
    };
    private static byte[] backupData;
    private static int menuDepth = 0;
    private static byte backMode;
    private static int cursorWidgetLevel;
    /**
     * Loading step counts, indexed by screen id as stored in lastKey.
     */
    private static final byte[] ROW_COUNTS = { 16, 10, 12, 4, 7, 6, 8 };
    private static int lastKey; // экран, для которого грузятся ресурсы
    private static int menuStep; // текущий шаг загрузки
    private static int menuStepCount; // количество шагов загрузки текущего экрана

    // -------------------- ТЕКСТЫ --------------------
    private static String statusText;
    private static String bodyText;
    private static boolean titleShown = false;

    // -------------------- МЕНЮ --------------------
    static int[] commandIds = { 8002, 8017, 8004, 8008, 8009 };
    /**
     * Evaluates to 2, the index of 8004 in commandIds.
     */
    private static final int lastMenuIndex = GameCanvas.commandIds.length - 3;
    private static int iconX2;
    private static int iconY2;
    private static Image cursorImage;
    private static boolean animating;
    private static boolean dirtyLayout;
    private static byte slotState;
    private static boolean firstRun;
    private static boolean autoPlay2;
    private static boolean debugMode;
    private static TextRenderer activeWidget;
    private static BoardCell[] allNodes;

    // -------------------- Игровые данные --------------------
    static Player2[] players;
    static boolean bonusRound;
    static byte mode;
    static byte difficultyLevel;
    static byte playerCount;
    static byte playerCount2;
    static byte emptyValue;
    static byte sixthStat;
    static byte seventhStat;
    static byte eighthStat;
    static int countdown;
    private static Image buttonImage;
    private static Image overlayImage;
    private static TextRenderer firstPanel;
    private static TextRenderer iconFont;
    private static TextRenderer fontSheet;
    private static TextRenderer fourthPanel;
    private static TextRenderer[] fonts;
    static Image background;
    static Graphics screenGraphics;
    private static byte bestLevel;
    private static byte lastSlot;
    private static byte cursorCol;
    private static byte currentLevel;
    private static boolean exitRequested2;
    private static TextRenderer boardSprite;
    private static TextRenderer helpWidget;
    static String footerText;
    private static String headerText;
    private static byte currentLevel2;
    private static byte musicSetting;
    private static byte panelSlot;
    private static int bonusLevel;
    private static Widget leftSpinner;
    private static Widget rightSpinner;
    private static Image[] iconImages;
    private static Image overlayImage2;
    static boolean exitRequested;
    static Graphics screenGraphics2;
    static int animFrame; // таймер для анимации
    private static TextRenderer smallFont;
    private static TextRenderer bodyRenderer;
    private static TextRenderer defaultTextRenderer;

    // ========================================================================
    // ЛОГИКА УПРАВЛЕНИЯ
    // ========================================================================

    /**
     * Пошаговая загрузка ресурсов экрана (what == 2), отрисовка экрана загрузки
     * (what == 3) и сброс текстов (what == 0 или 1).
     */
    private static void runStep(int what) {
        if (what == 2) {
            // enterMenu sets menuStep to -1, so the first tick after entering a screen only
            // advances the counter. Loading begins on the next tick, and the progress bar starts
            // from an empty width.
            if (menuStep < 0) {
                menuStep++;
                return;
            }
            int nextState = -1;
            if (lastKey == 2) {
                switch (menuStep) {
                    case 0: {
                        buttonImage = loadImage(61 + currentLevel);
                        break;
                    }
                    case 1:
                        firstPanel = createTextRenderer(0);
                        firstPanel.setFrame(0, -1, -1);
                        firstPanel.build();
                        break;
                    case 2:
                        iconFont = createTextRenderer(8);
                        iconFont.setFrame(0, -1, -1);
                        iconFont.build();
                        break;
                    case 3:
                        createPanel(0);
                        break;
                    case 4:
                        createPanel(1);
                        break;
                    case 5:
                        if (playerCount2 >= 3) {
                            createPanel(2);
                        }
                        break;
                    case 6:
                        if (playerCount2 >= 4) {
                            createPanel(3);
                        }
                        break;
                    case 7: {
                        // Overlay depends on the level tier.
                        if (currentLevel >= 6)
                            overlayImage = loadImage(53);
                        else if (currentLevel >= 3)
                            overlayImage = loadImage(54);
                        else
                            overlayImage = loadImage(52);
                        break;
                    }
                    case 8:
                        fourthPanel = createTextRenderer(13);
                        fourthPanel.setFrame(0, -1, -1);
                        fourthPanel.build();
                        break;
                    case 9:
                        fontSheet = createTextRenderer(9);
                        fontSheet.build();
                        break;
                    case 10:
                        moveCursor();
                        break;
                    default:
                        if (isKeyTriggered(2097184)) {
                            nextState = 4;
                        }
                }
            } else if (lastKey == 0) {
                switch (menuStep) {
                    case 0:
                        // A 128x128 offscreen buffer. Later steps and other screens draw into
                        // screenGraphics, so this step must run before them.
                        background = Image.createImage(128, 128);
                        screenGraphics = background.getGraphics();
                        break;
                    case 1:
                        break;
                    case 2:
                        smallFont = createTextRenderer(2);
                        smallFont.setFrame(0, -1, -1);
                        break;
                    case 3:
                        defaultTextRenderer = createTextRenderer(1);
                        defaultTextRenderer.setFrame(0, -1, -1);
                        defaultTextRenderer.setFrame(1, -1, -1);
                        break;
                    case 4:
                        bodyRenderer = smallFont;
                        break;
                    case 5: {
                        // Glyph width table: one unsigned byte per glyph.
                        byte[] sf4c = loadBytes(68);
                        // Widths are stored as bytes. Masking with 0xFF keeps them in 0 to 255
                        // instead of turning values above 127 negative.
                        TextRenderer.glyphWidths = new short[sf4c.length];
                        for (int i = 0; i < sf4c.length; i++) {
                            TextRenderer.glyphWidths[i] = (short) (sf4c[i] & 0xFF);
                        }
                        break;
                    }
                    case 6: {
                        iconRenderer = createTextRenderer(11);
                        iconRenderer.setFrame(0, -1, -1);
                        iconRenderer.build();
                        mainMenu = new Widget(iconRenderer);
                        mainMenu.setSlot(0, true);
                        backButton = new Widget(iconRenderer);
                        backButton.setSlot(1, true);
                        helpMenu = new Widget(iconRenderer);
                        helpMenu.setSlot(2, true);
                        dialogMenu = new Widget(iconRenderer);
                        dialogMenu.setSlot(3, true);
                        cursorWidget = new Widget(iconRenderer);
                        cursorWidget.setSlot(5, true);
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
                        allNodes = new BoardCell[91];
                        // The largest index is 90, which fits in a byte.
                        byte ci = 0;
                        byte col2 = 0;
                        while (col2 <= 12) {
                            byte t1 = 0;
                            while (t1 <= col2) {
                                allNodes[ci] = new BoardCell(col2, t1, ci);
                                ci++;
                                t1++;
                            }
                            col2++;
                        }
                        break;
                    }
                    case 11: {
                        // With no saved settings, defaults are set and saved at once, so the next
                        // launch loads them.
                        if (!loadGame2()) {
                            firstRun = true;
                            autoPlay2 = false;
                            debugMode = true;
                            animating = true; // global animating flag
                            setOption(0);
                            footerText = getString(5069);
                            headerText = getString(5070);
                            currentLevel2 = 0;
                            musicSetting = 0;
                            panelSlot = 0;
                            saveGame();
                        }
                        // True when saved progress exists. showScreen then offers command 8001
                        // instead of 8002 and adds the average percentage.
                        dirtyLayout = loadProgress();
                        if (dirtyLayout) {
                            loadStatsRecord();
                        } else {
                            resetGame();
                        }
                        break;
                    }
                    case 12:
                        Progress.reset();
                        break;
                    case 13:
                        activeWidget = createTextRenderer(14);
                        break;
                    case 14:
                        // The renderer created in step 13 is drawn into the offscreen background
                        // one tick later.
                        activeWidget.draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                        break;
                    case 15:
                        cursorImage = loadImage(55);
                        break;
                    default:
                        // Clearing the overlay stops the paint branch for screen 0 from drawing
                        // the overlay and progress bar.
                        overlayImage2 = null;
                        nextState = 3;
                }
            } else if (lastKey == 1) {
                switch (menuStep) {
                    case 0: {
                        boardSprite = createTextRenderer(10);
                        break;
                    }
                    case 1: {
                        boardSprite.setFrame(0, -1, -1);
                        boardSprite.build();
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
                        helpWidget = createTextRenderer(7);
                        helpWidget.setFrame(0, -1, -1);
                        break;
                    }
                    default:
                        if (isKeyTriggered(2097184)) {
                            nextState = 6;
                        }
                }
            } else if (lastKey == 3) {
                switch (menuStep) {
                    case 0: {
                        activeWidget = createTextRenderer(14);
                        break;
                    }
                    case 1: {
                        activeWidget.setState(0);
                        activeWidget.draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                        // The clip limits the backdrop redraw to the area from y = 57 to the
                        // bottom. The full clip is restored right after.
                        screenGraphics.setClip(0, 57, 128, 72);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 128);
                        break;
                    }
                    case 2: {
                        cursorImage = loadImage(55);
                        break;
                    }
                    default:
                        nextState = 2;
                }
            } else if (lastKey == 4) {
                switch (menuStep) {
                    case 0:
                        // Screen 4 replaces fonts with a single sprite. Its five frames are set
                        // one per step, and it is built on the last of them.
                        fonts = new TextRenderer[1];
                        fonts[0] = createTextRenderer(12);
                        fonts[0].setFrame(0, 0, 0);
                        break;
                    case 1:
                        fonts[0].setFrame(1, 0, 0);
                        break;
                    case 2:
                        fonts[0].setFrame(2, 0, 0);
                        break;
                    case 3:
                        fonts[0].setFrame(3, 0, 0);
                        break;
                    case 4:
                        fonts[0].setFrame(4, 0, 0);
                        fonts[0].build();
                        break;
                    case 5: {
                        fourthPanel = createTextRenderer(13);
                        fourthPanel.setFrame(0, -1, -1);
                        fourthPanel.build();
                        break;
                    }
                    case 6: {
                        // Both spinners share iconRenderer, which is built in step 6 of screen 0.
                        leftSpinner = new Widget(iconRenderer);
                        rightSpinner = new Widget(iconRenderer);
                        leftSpinner.setSlot(2, true);
                        rightSpinner.setSlot(3, true);
                        break;
                    }
                    default: {
                        nextState = 8;
                    }
                }
            } else if (lastKey == 5) {
                // Steps 2-4 load icon (menuStep - 2).
                switch (menuStep) {
                    case 0: {
                        Image image = loadImage(50);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        screenGraphics.drawImage(image, 0, 16, 0);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        // Column 4 is the same value computeStats reads into playerCount2. Minus
                        // one leaves the players after the first, capped at three icons. For
                        // example, a stored 5 gives 4, which is capped to 3.
                        int enemyCount = lookupCell(currentLevel, cursorCol, 4) - 1;
                        iconImages = new Image[Math.min(enemyCount, 3)];
                        // falls through
                    }
                    case 3:
                    case 4: {
                        // This code also runs for step 2, which falls through after allocating the
                        // array. Steps 2, 3 and 4 read columns 6, 7 and 8. A negative value means
                        // no icon, and that slot stays null.
                        int idx = lookupCell(currentLevel, cursorCol, 6 + (menuStep - 2));
                        if (idx >= 0) {
                            iconImages[menuStep - 2] = loadImage(34 + idx);
                        }
                        break;
                    }
                    default:
                        nextState = 9;
                }
            } else if (lastKey == 6) {
                switch (menuStep) {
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
                        if (isKeyTriggered(2097184)) {
                            nextState = 12;
                        }
                }
            }
            // The switch happens before menuStep is incremented. The default branch is reached
            // once menuStep passes the last numbered case. Screens 1, 2 and 6 then wait for a key,
            // while 0, 3, 4 and 5 switch at once.
            if (nextState != -1) {
                setScreen(nextState);
            }
            menuStep++;
            // The status text is fetched only on the tick that completes the last step, and only
            // while in state 1.
            if (currentState == 1 && menuStep == menuStepCount) {
                // Text shown once every step of the screen has run.
                statusText = getString(2001);
            }
            // This runs after each step, so memory left over from one resource load can be
            // reclaimed before the next.
            System.gc();
        } else if (what == 3) {
            // Full redraw clears the whole canvas first.
            if ((0xFF & dirtyFlags) == 255) {
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 0, 128, 128);
            }
            switch (lastKey) {
                case 0:
                    if (overlayImage2 != null) {
                        screenGraphics2.drawImage(overlayImage2,
                                64 - (overlayImage2.getWidth() / 2),
                                64 - (overlayImage2.getHeight() / 2), 0);
                        drawProgressBar(screenGraphics2, menuStep, menuStepCount);
                    }
                    break;
                case 1:
                case 2:
                case 6: {
                    if ((0xFF & dirtyFlags) == 255) {
                        fillRowBackground(screenGraphics2, 108);
                        if (lastKey == 2) {
                            bodyRenderer.drawText(screenGraphics2, bodyText, 4, 54, 6);
                        } else {
                            smallFont.drawText(screenGraphics2, bodyText, 64, 54, 3);
                        }
                    }
                    if (menuStep < menuStepCount) {
                        drawProgressBar(screenGraphics2, menuStep, menuStepCount);
                    } else {
                        screenGraphics2.setColor(0);
                        screenGraphics2.fillRect(0, 108, 128, 20);
                        // The text is visible on 3 of every 6 frames, which makes it blink.
                        if (animFrame % 6 >= 3) {
                            bodyRenderer.drawText(screenGraphics2, statusText, 64, 118, 3);
                        }
                    }
                    break;
                }
                default:
                    drawProgressBar(screenGraphics2, menuStep, menuStepCount);
            }
        } else if (what == 0 || what == 1) {
            bodyText = null;
            statusText = null;
            System.gc();
        }
    }

    /** Draws the loading progress bar at the bottom of the canvas. */
    static final void drawProgressBar(Graphics g, int loaded, int total) {
        loaded++;
        // loaded is bumped so the step in progress counts as done. The bar is 0 to 64 pixels wide.
        // For example, loaded 4 of 16 gives 5 * 64 / 16 = 20 px. Once loaded reaches total, the
        // bar is full, so a total of 0 never reaches the division.
        int percent = loaded >= total ? 64 : (loaded * 64) / total;

        g.setColor(0xFF); // Blue
        g.fillRect(32, 122, percent, 3);

        g.setColor(0xFFFFFF); // White
        g.drawRect(32, 120, 64, 6);
        // Screen 0 draws no status text here. Other screens draw it only on a full redraw.
        if (lastKey != 0 && (0xFF & dirtyFlags) == 255) {
            bodyRenderer.drawText(g, statusText, 64, 108, 1);
        }
    }

    /** Switches to the loading screen of the given screen id. */
    private static void enterMenu(int menuId) {
        setScreen(1);
        if (menuId == 1) {
            // The first visit always shows text 2003. Later visits add an offset from
            // randomRange(0, 14).
            bodyText = getString((2003 + (titleShown ? randomRange(0, 14) : 0)));
            titleShown = true;
        }
        if (menuId == 2) {
            // The stats must be computed before screen 2 loads, because its steps read
            // playerCount2, players and currentLevel.
            computeStats();
            bodyText = buildDetailText();
        }
        if (menuId == 6) {
            bodyText = getString(2002);
        }
        if (bodyText != null) {
            // Wrapped to 120 px on the 128 px wide canvas.
            bodyText = smallFont.wrapText(bodyText, 120);
        }
        lastKey = menuId;
        menuStep = -1;
        // The index is the screen id, so menuId must be 0 to 6. The count decides when the
        // progress bar gives way to the blinking status text.
        menuStepCount = ROW_COUNTS[menuId];
        statusText = getString(2000);
    }

    /** Creates and builds the sprite of the given player slot. */
    private static void createPanel(int typeIndex) {
        // Slot 0 allocates the fonts array sized by playerCount2. It must be built before slots 1
        // to 3, which is why steps 3 to 6 of screen 2 run in that order.
        if (typeIndex == 0) {
            fonts = new TextRenderer[playerCount2];
            fonts[typeIndex] = createTextRenderer(12);
            fonts[typeIndex].setFrame(musicSetting, -1, -1);
            fonts[typeIndex].setState(musicSetting);
        } else {
            // The player's kind chooses the setFrame variant. Kind 1 uses the plain call, 2 passes
            // an extra 4 and 3 passes an extra 3. Any other kind skips setFrame, and the sprite
            // still gets setState and build.
            byte prevVal = players[typeIndex].kind;
            int startCoin = lookupPlayerValue(typeIndex, 2);
            int coinImgIdx = lookupPlayerValue(typeIndex, 1);
            fonts[typeIndex] = createTextRenderer(coinImgIdx);
            if (prevVal == 1)
                fonts[typeIndex].setFrame(startCoin, -1, -1);
            if (prevVal == 2)
                fonts[typeIndex].setFrame(startCoin, -1, -1, 4);
            if (prevVal == 3)
                fonts[typeIndex].setFrame(startCoin, -1, -1, 3);
            fonts[typeIndex].setState(startCoin);
        }
        fonts[typeIndex].build();
    }

    private static void computeStats() {
        // Each stat is one column of the row for the current level and slot. Columns 0 to 8 are
        // read here.
        mode = (byte)lookupCell(currentLevel, cursorCol, 0);
        difficultyLevel = (byte)lookupCell(currentLevel, cursorCol, 1);
        playerCount = (byte)lookupCell(currentLevel, cursorCol, 2);
        playerCount2 = (byte)lookupCell(currentLevel, cursorCol, 4);
        emptyValue = (byte)lookupCell(currentLevel, cursorCol, 5);
        sixthStat = (byte)lookupCell(currentLevel, cursorCol, 6);
        seventhStat = (byte)lookupCell(currentLevel, cursorCol, 7);
        eighthStat = (byte)lookupCell(currentLevel, cursorCol, 8);
        countdown = lookupCell(currentLevel, cursorCol, 3);
        // A value of 5 means four players plus the bonus round.
        if (playerCount2 == 5) {
            playerCount2 = 4;
            bonusRound = true;
        } else {
            bonusRound = false;
        }

        // Levels 0 to 2 give 0, levels 3 and 4 give 1, and 5 and above give 2.
        int gameType = 0;
        if (currentLevel >= 3) gameType = 1;
        if (currentLevel >= 5) gameType = 2;

        byte bonus = (byte) (gameType + bonusLevel);
        // For example, level 5 with bonusLevel 1 gives 3, which is capped to 2.
        if (bonus > 2) bonus = 2;
        // players[1] is always filled, so a row must give at least two players.
        players = new Player2[playerCount2];
        // Kind -1 marks the first player. createPanel never reads the kind for slot 0.
        players[0] = new Player2((byte) -1, bonus);
        players[1] = new Player2(sixthStat, bonus);
        if (playerCount2 >= 3)
            players[2] = new Player2(seventhStat, bonus);
        if (playerCount2 >= 4)
            players[3] = new Player2(eighthStat, bonus);
        assignPlayerStates();
    }

    // Update (2), paint (3) and show/hide events (0/1) of the title menu.
    private static void tickOrPaint(int eventType) {
        if (eventType == 2) { // Tick
            prepareFrame();
            switch (stage) {
                case 0:
                    if (hasAnyInput()) {
                        // Only the area from y = 57 down is repainted before the menu opens.
                        screenGraphics.setClip(0, 57, 128, 72);
                        drawBackdrop(screenGraphics);
                        screenGraphics.setClip(0, 0, 128, 128);
                        showScreen((byte)1);
                    }
                    break;
                case 1:
                    if (recordInput()) {
                        // Continuing restores the last slot and level. It loads screen 2 when
                        // backup data exists, otherwise screen 1.
                        if (cursor == 8001) {
                            cursorCol = lastSlot;
                            currentLevel = bestLevel;
                            slotState = 0;
                            enterMenu(backupData != null ? 2 : 1);
                        }
                        if (cursor == 8002)
                            resetProgress();
                        if (cursor == 8009) {
                            showScreen((byte)2);
                        }
                        if (cursor == 8008) {
                            enterState(5);
                        }
                        if (cursor == 8008) {
                            enterState(5);
                        }
                        if (cursor == 8017) {
                            enterMenu(6);
                        }
                        if (cursor == 8004) {
                            setScreen(13);
                        }
                    }
                    // Request a full redraw every sixth frame.
                    if (animating && animFrame % 6 == 0)
                        dirtyFlags |= 0xFF;
                    break;
                case 2:
                    if (handlePanelInput2()) {
                        if (backMode != 0)
                            beginSession((byte)1);
                        else
                            exitRequested = true;
                    }
                    break;
                case 3:
                    if (handlePanelInput2()) {
                        showScreen((byte)1);
                        selectEntry(0);
                    }
                    break;
            }
        } else if (eventType == 3) { // Paint
            switch (stage) {
                case 0:
                    screenGraphics2.drawImage(background, 0, 0, 0);
                    if (animFrame % 6 >= 3)
                        smallFont.drawText(screenGraphics2, statusText, 64, 110, 3, 0);
                    break;
                case 1:
                    if ((1 & dirtyFlags) == 1) {
                        screenGraphics2.drawImage(background, 0, 0, 0);
                        if (currentState == 2) {
                            drawList(screenGraphics2);
                            drawMenuArrows(screenGraphics2);
                        }
                    }
                    // The cursor image shows on 3 of every 6 frames, only in state 2 and only once
                    // Progress is finished.
                    if (animating && animFrame % 6 >= 3 && currentState == 2 && Progress.finished)
                        screenGraphics2.drawImage(cursorImage, iconX2, iconY2, 0); // Blink
                    break;
                case 2:
                case 3:
                    if ((0xFF & dirtyFlags) == 255) {
                        screenGraphics2.drawImage(background, 0, 0, 0);
                    }
                    drawPanel(screenGraphics2);
                    break;
            }
        } else if (eventType == 0) {
            loadStatsRecord2(26);
            // On show, the menu returns to screen 1 if requested, otherwise to screen 0. The
            // request is then cleared.
            showScreen(exitRequested2 ? (byte)1 : (byte)0);
            exitRequested2 = false;
        } else if (eventType == 1) {
            activeWidget = null;
        }
    }

    private static void showScreen(byte nextState) {
        if (nextState == 1) {
            // 8001 is offered when saved progress was loaded, otherwise 8002.
            commandIds[0] = dirtyLayout ? 8001 : 8002;
            if (!Progress.finished)
                commandIds[lastMenuIndex] = 0;
            openPanel(commandIds, 14, 86, 20, 10, 0, (byte)2);
            layoutList(false);

            // Average progress over the seven levels.
            if (dirtyLayout) {
                // The sum of the seven level totals is divided by 7 with integer division. For
                // example, a sum of 352 shows as 50%.
                int total = 0;
                byte i = 0;
                while (i < 7) {
                    total += totalLevel(i);
                    i++;
                }
                StringBuffer percent = new StringBuffer();
                labels[0] = percent.append(labels[0]).append(" ").append(String.valueOf(total / 7)).append("%").toString();
            }
            if (Progress.finished) {
                // The label is measured before the prefix is added. The icon then sits on row
                // lastMenuIndex, one frame height per row below listY.
                defaultTextRenderer.setFrame(labels[lastMenuIndex], -1, -1);
                iconX2 = (14 + TextRenderer.lineSpacing + 3);
                iconY2 = (listY + (defaultTextRenderer.frameHeight * lastMenuIndex));
                labels[lastMenuIndex] = new StringBuffer().append("^").append(String.valueOf(1)).append(labels[lastMenuIndex])
                        .toString();
            }
            setMenuIds(0, 5004);
        } else if (nextState == 0) {
            // Wrapped to 118 px, 10 less than the canvas width.
            statusText = smallFont.wrapText(getString(5016), 128 - 10);
        } else if (nextState == 2) {
            openPanel(getString(8026), 6, 64, 116, -1, 10, (byte)1, 3);
        }
        if (nextState == 3) {
            openPanel(getString(5066), 6, 64, 116, -1, 9, (byte)1, 3);
        }
        updateMenu(nextState);
    }

    private static void resetProgress() {
        // Slot and level go back to zero before screen 4 loads.
        cursorCol = 0;
        lastSlot = 0;
        currentLevel = 0;
        bestLevel = 0;
        slotState = 0;
        enterMenu(4);
    }

}
