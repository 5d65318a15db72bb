import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final byte[][] shapeTable = {{0, 1, 127, 1}, {0, 1, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0},
            {0, 1, 1, 0}, {1, 0, 1, 1}, {2, 1, 0, 1}};
    static final int[] chanceTable = {70, 80, 90};
    static final int[] bonusSteps = {5, 10, 20};
    private static final int[] levelData = {4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6, 4036, 7, 4043, 5, 4048, 6,
            4054, 9, 4063, 7, 4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8, 4099, 9, 4108, 4, 4112, 7};
    static final int[] partner_status = {0, 500, 1000, 3000, 12000, 60000, 230000};
    static final int[] retryCost = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final int[] levelCap = {2500, 5000, 7500, 30000, 100000, 200000, 500000};
    static final byte[] difficulty = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2, 6, 6, 1, 3, 3, 3, 6, 0, 5, 4,
            0, 0};
    static int selectedIndex = -1;
    static int dirtyFlags = 0;
    static int menuIndex;
    static byte[] saveData;
    static byte headerId;
    static int[] scores;
    static byte[] stateBytes;
    static int[] counters;
    static int frameCount;
    static String[][] textTable;
    static int[] keyBuffer = new int[16];
    static int keyState;
    static int lastKey;
    private static int[] tileBuffer = null;
    static TextRenderer iconRenderer;
    static Sprite cursorSprite;
    static Sprite markerSprite;
    static String[] itemLabels = new String[10];
    static int[] itemIds = new int[10];
    static int listY;
    static int itemCount;
    static int listScroll;
    static int selectedItemId;
    static int listWidth;
    static int listHeight;
    static byte turnPhase;
    static Sprite highlightSprite;
    private static int flashTimer;
    private static byte[] cachedRowBytes;
    private static byte[] backupData;
    private static int fadeLevel = 0;
    private static int fadeStep = 0;
    private static byte eventKind;
    private static byte eventCounter;
    private static int menuHeight;
    private static int cursorY;
    private static int animTick;
    private static int panelHeight;
    private static int panelHeight2;
    private static boolean canRestart;
    private static boolean musicEnabled;
    private static byte hasHelpText;
    private static boolean firstRun;
    private static boolean autoPlay2;
    private static boolean debugMode;
    private static long timestamp;
    static Piece dealerCard;
    static byte[] moveBuffer;
    private static Slot activeSlot;
    static Player[] players;
    private static Player activePlayer;
    private static byte activeIndex;
    private static Piece[] shuffled_all_pieces;
    private static int moveCounter;
    private static int dealOffset;
    private static int lastHit;
    private static int activeMask;
    private static int slotY;
    private static byte lastPlayerCount;
    private static byte inputMode;
    private static byte reverse_order_of_seat;
    private static int[] playerOrder;
    private static boolean roundStarted;
    private static boolean hasBonus;
    static boolean bonusMode;
    private static String currentText;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int hoverTicks;
    private static int textLength;
    private static byte activePlayer2;
    private static byte humanSide;
    static byte mode;
    static byte playerCount;
    static byte playerCount2;
    static byte shuffled_data;
    private static int minY;
    private static int maxY;
    private static Image backgroundImage;
    private static TextRenderer fourthPanel;
    private static Sprite[] dropAreas;
    private static int dealerSlot;
    private static byte currentChoiceKind;
    private static int menuTop;
    private static String statusText2;
    private static byte currentLevel;
    private static boolean exitRequested2;
    private static boolean isNewEntry;
    static String headerText;
    private static byte currentLevel2;
    private static int repeatKey;
    private static int repeatTicks;
    static boolean exitRequested;
    static Graphics screenGraphics2;
    private static TextRenderer bodyFont;
    private static TextRenderer defaultTextRenderer;

    private static void setupRound() {
        roundStarted = true;
        setMenuIds(0, 0);

        for (int idx = 0; idx < playerCount2; ++idx) {
            playerOrder[idx] = idx;

            // Player 0 is skipped here, so shuffled_all_pieces[0] is left as it was.
            if (!(idx == 0)) {
                shuffled_all_pieces[idx] =
                        players[idx].hand.head;
            }

            arrangeHand(idx);
        }

        dealerSlot = playerCount2 - 1;

        boolean challengeMode = mode == 6 || mode == 7;

        if (bonusMode) {
            // teams are players 0+2 and 1+3
            int ownerA = players[0].bonusValues + players[2].bonusValues;
            int ownerB = players[1].bonusValues + players[3].bonusValues;

            // The team with the larger bonus total goes first, or the smaller one in challenge
            // mode. A tie puts players 0 and 2 first. This branch reads players 0 to 3, so
            // bonusMode needs four players.
            if (challengeMode && ownerA <= ownerB || !challengeMode && ownerA >= ownerB) {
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

            // Within each team the better member goes first. The comparison is strict, so equal
            // values keep seat order.
            for (int i = 0; i < 4; i += 2)
                if (challengeMode && players[playerOrder[i]].bonusValues > players[playerOrder[i + 1]].bonusValues || !challengeMode && players[playerOrder[i]].bonusValues < players[playerOrder[i + 1]].bonusValues) {
                    int j = playerOrder[i];
                    playerOrder[i] = playerOrder[i + 1];
                    playerOrder[i + 1] = j;
                }
        } else {
            // Exchange sort on bonusValues: descending normally, ascending in modes 6 and 7. Equal
            // values are never swapped.
            for (int i = 0; i < playerCount2 - 1; ++i) {
                for (int j = i + 1; j < playerCount2; j++) {
                    if (challengeMode && players[playerOrder[i]].bonusValues > players[playerOrder[j]].bonusValues || !challengeMode && players[playerOrder[i]].bonusValues < players[playerOrder[j]].bonusValues) {
                        int k = playerOrder[i];
                        playerOrder[i] = playerOrder[j];
                        playerOrder[j] = k;
                    }
                }
            }
        }

        // The scan stops before the last position, so when player 0 is sorted last, dealerSlot
        // keeps the playerCount2 - 1 set above, which is that same position.
        for (int idx = 0; idx < playerCount2 - 1; ++idx)
            if (playerOrder[idx] == 0) {
                dealerSlot = idx;
                break;
            }

        String s = "";
        if (reverse_order_of_seat == -1) {
            s = textOf(5020);
        } else {
            // The extra line is prefixed only when the previous round had at least as many players
            // as this one.
            if (lastPlayerCount >= playerCount2)
                s = textOf(5019) + '\n';

            int textId = 5017;
            if (mode == 6 || mode == 7) {
                textId = 5018;
            }

            s = s + formatMessage(textOf(textId), new String[]{players[reverse_order_of_seat].name, String.valueOf(players[reverse_order_of_seat].points)});
        }

        openPanel(s, 25, 64, 78, -1, 9, (byte) 0, 17);
        drawHeader((byte) 15);

        if (reverse_order_of_seat != -1 && humanSide == -1) {
            // Without a human side, the named seat opens when all moves match or on a coin flip,
            // otherwise the seat after it opens.
            boolean flag = allSameType() || randomRange(0, 1) == 0;
            activeIndex = flag ? reverse_order_of_seat : wrapIndex(reverse_order_of_seat, 1);
            activePlayer = players[activeIndex];
            if (flag && activeIndex != 0) {
                // allSameType is passed as skipRollCheck, so that case always shows its message.
                // Event 13 is queued only when a message was shown.
                if (showMessage(activeIndex, bonusMode ? (byte) 4 : (byte) 2, allSameType())) {
                    triggerEvent((byte) 13);
                }
            }
            if (!flag && activeIndex != 0) {
                if (showMessage(activeIndex, bonusMode ? (byte) 5 : (byte) 3, false)) {
                    triggerEvent((byte) 13);
                }
            }
        }

        triggerEvent((byte) 17);
        triggerEvent((byte) 12);
        triggerEvent((byte) 15);
        triggerEvent((byte) 22);
    }

    private static void refreshPlayers() {
        byte byte0 = shuffled_data;

        for (int idx = 0; idx < playerCount2; ++idx) {
            for (int j = 0; j < byte0; j++) {
                Piece link = activeSlot.head;
                activeSlot.remove(link);
                Piece link1 = link;
                int i = 0;
                Slot slot;
                // Player 0 is added with flag 1 and every other player with 0. Each player takes
                // shuffled_data pieces from the head of the active slot in turn.
                if (idx == 0) {
                    slot = players[idx].hand;
                    i = 1;
                } else {
                    slot = players[idx].hand;
                    i = 0;
                }

                slot.add(link1, i);
            }
        }
    }

    private static int lookupCell(int index, int category, int statRow) {
        // The table holds 5 categories of 9 rows per index, so the offset is index * 45 + category
        // * 9 + statRow. Example: index 1, category 2, row 3 reads offset 66.
        byte b = cell_of_table[index * 5 * 9 + category * 9 + statRow];

        // Row 3 is stored divided by ten and scaled back here.
        if (statRow == 3) {
            return b * 10;
        }

        return b;
    }

    private static int lookupStat(int levelIndex, int category) {
        if (category == 0) {
            return partner_status[levelIndex];
        }

        if (category >= 1 && category <= 4) {
            // difficulty holds four values per level, 28 entries for levels 0 to 6. Example: level
            // 2, category 3 reads entry 10.
            return difficulty[(levelIndex << 2) + category - 1];
        }

        if (category == 5) {
            return retryCost[levelIndex];
        }

        if (category == 6) {
            return levelCap[levelIndex];
        }

        // Any category outside 0 to 6 yields -1.
        return -1;
    }

    private static void applyLayout(int playerIndex, byte layout) {
        if (layout < 0) {
            if (playerCount == 2) {
                layout = playerIndex == 9 ? (byte) 0 : (byte) randomRange(0, 9);
            } else if (playerCount == 4) {
                layout = (byte) randomRange(0, 0);
            }
        }

        if (playerCount == 2) {
            // Two players use offsets from 0 in steps of 2, four players from 20 in steps of 4, so
            // layout 3 gives 6 or 32. Other player counts leave dealOffset unchanged but still
            // store the layout.
            dealOffset = 0 + layout * 2;
        } else if (playerCount == 4) {
            dealOffset = 20 + layout * 4;
        }

        inputMode = layout;
    }

    private static final int getPrice(byte level, byte playerIndex) {
        // When row 4 of the cell is 2 the retry cost doubles, for example 450 becomes 900 at level
        // 2.
        if (lookupCell(level, playerIndex, 4) == 2) {
            return lookupStat(level, 5) << 1;
        }

        return lookupStat(level, 5);
    }

    private static boolean showMessage(byte playerIndex, byte eventType, boolean skipRollCheck) {
        if (autoPlay2) {
            // With autoPlay2 on, only event types 6 and 7 can show a message.
            if (eventType != 6 && eventType != 7) {
                return false;
            }
        }

        // Unless the roll is skipped, a roll above 50 suppresses the message.
        if (!skipRollCheck &&
                randomRange(0, 100) > 50) {
            return false;
        }

        if (mode == 6 && eventType == 1) {
            return false;
        }

        // This runs only once every early return has passed, so moveCounter is halved only when a
        // message is actually shown.
        moveCounter /= 2;
        hoverTicks = 0;
        activePlayer2 = playerIndex;

        byte owner = players[playerIndex].ownerId;
        int x = cellStats[owner][4];
        int y = cellStats[owner][5];
        int i = 0;

        if (eventType == 7) {
            // The id is read before the increment, so ids run up to 4118; the step past it wraps
            // the next id back to 4000.
            i = flashTimer++;

            if (flashTimer > 4118)
                flashTimer = 4000;

        } else if (eventType == 6) {
            i = 4000;

            // The human side gets no drop animation and no bit in activeMask.
            if (playerIndex != humanSide) {
                activeMask |= 1 << playerIndex;

                if (playerIndex == 0) {
                    dropAreas[playerIndex].setAnimation(2, false);
                    dropAreas[playerIndex].setPosition(slotY, 128);
                } else {
                    dropAreas[playerIndex].setAnimation(4, false);
                    dropAreas[playerIndex].setPosition(cellStats[owner][0], cellStats[owner][1]);
                }
                lastHit = dropAreas[playerIndex].getFrame();
            }
        } else {
            if ((eventType == 2 || eventType == 4) && allSameType()) {
                i = 4001;
            } else {
                int j = 0;
                if (playerIndex == 0) {
                    j = currentLevel2;
                } else {
                    j = lookupPlayerValue(playerIndex, 0);
                }

                // levelData holds (first text id, count) pairs, 6 event types per character
                j = (j * 6 + eventType) * 2;

                int k = levelData[j];
                i = randomRange(k, k + levelData[j + 1] - 1);
            }
        }

        currentText = textOf(i);

        textLength = currentText.length() * 1 + 15;
        currentText = bodyFont.wrap(currentText, 92);
        bodyFont.measure(currentText, -1, -1);
        // Text is wrapped at 92 pixels; 6 pixels of padding make 98 the widest box.
        boxWidth = TextRenderer.widgetA < 92 ? TextRenderer.widgetA + 6 : 98;
        boxHeight = TextRenderer.currentKey + 6;
        // Owner picks the side of the anchor: 1 puts the box to the right and 3 to the left, both
        // centred vertically; 2 puts it below and 0 above, both centred horizontally.
        if (owner == 1) {
            boxX = x;
            boxY = y - boxHeight / 2;
        }
        if (owner == 3) {
            boxX = x - boxWidth;
            boxY = y - boxHeight / 2;
        }
        if (owner == 2) {
            boxX = x - boxWidth / 2;
            boxY = y;
        }
        if (owner == 0) {
            boxX = x - boxWidth / 2;
            boxY = y - boxHeight;
        }

        return true;
    }

    private static boolean showHint(int hintType) {
        if (!firstRun) {
            return false;
        }

        int index = -1;
        switch (hintType) {
            case 5:
                // The hint for type 5 appears only when the vertical span exceeds 54 pixels.
                if (maxY - minY > 54) {
                    index = 5;
                }

                break;
            case 10:
            case 18:
            case 26:
            case 34:
                // These hints come in blocks offset by the current mode, for example 18 + 2 = 20
                // in mode 2.
                index = hintType + mode;
                break;
            default:
                index = hintType;
                break;
        }

        // Mode 6 replaces the mode-offset index with fixed hints 9 and 8 under these conditions.
        if (mode == 6) {
            if (hintType == 18 && dealerCard == null) {
                index = 9;
            }

            if (hintType == 10 && hasBonus) {
                index = 8;
            }

        }

        // each hint is shown only once; shown hints are marked by bit in timestamp
        if (index != -1 && (timestamp & 1L << index) == 0L) {

            int key = messageIds[index];

            if (key == -1) {
                return false;
            }

            String s = textOf(key);

            if (key == 7028) {
                s = formatMessage(s, new String[]{headerText});
            }
            if (key == 7010) {

                int fieldVal = mode == 2 ? 5 : 3;

                s = formatMessage(s, new String[]{String.valueOf(fieldVal)});
            }

            if (key == 7010 || key == 7011 || key == 7014 || key == 7013 || key == 7029) {
                s = textOf(7009) + '\n' + s;
            }

            setPanelIcon(backgroundImage);
            openPanel(s, 0, 16, 128, 96, 9, (byte) 0, 3);
            timestamp |= 1L << index;

            return true;
        }

        return false;
    }

    private static void drawSprite(Graphics g, int x, int y, int frame) {
        // Nothing is drawn when x is 0 or less. Frames are numbered from 20 and drawn one pixel
        // left and 21 up.
        if (x > 0) {

            fourthPanel.drawFrame(g, x - 1, y - 21, frame - 20, 0);
        }
    }

    static boolean isSlotDone(int delta) {
        return !players[wrapIndex(activeIndex, delta)].isPlaying();
    }

    private static final boolean isHeldKey(int keyMask) {
        // A held key counts only while it is the same key as the repeat key and repeat ticks
        // remain.
        if (isKeyTriggered(keyMask) && repeatKey == lastKey && repeatTicks > 0) {
            return true;
        }

        return false;
    }

    private static Piece followLink(Piece piece) {
        if (isKeyTriggered(786512)) {
            // Both moves are tested in turn, so one call can step forward and then back. The head
            // is updated whenever any of the masked keys fires, even when the piece does not
            // change.
            if (isKeyTriggered(262160) && piece.nextPiece != null) {
                piece = piece.nextPiece;
            }

            if (isKeyTriggered(524352) && piece.prevPiece != null) {
                piece = piece.prevPiece;
            }

            updateHead(0, piece);
        }

        return piece;
    }

    private static int lookupPlayerValue(int playerIndex, int valueIndex) {
        return animData[players[playerIndex].keyCodes * 3 + valueIndex];
    }

    private static boolean allSameType() {
        // Only modes 0 and 1 can report matching moves; the first playerCount entries of
        // moveBuffer are compared.
        if (mode != 0) {
            if (mode != 1) {
                return false;
            }
        }

        byte byte0 = moveBuffer[0];

        for (int idx = 1; idx < playerCount; idx++) {
            if (moveBuffer[idx] != byte0) {
                return false;
            }
        }

        return true;
    }

    static final boolean isCornerNode(Piece piece) {
        // In mode 5 the corner nodes are the origin and every cell on the anti-diagonal where row
        // + col is 7.
        if (mode == 5 && (piece.row + piece.col == 7 || piece.row == 0 && piece.col == 0)) {
            return true;
        }

        return false;
    }

    private static void handleCommand2(int command) {

        if (command == 2) {
            if (currentChoiceKind < 2) {

                // Until eventCounter reaches 4 every key goes to the panel and the list ignores
                // input.
                if (eventCounter < 4) {
                    handlePanelInput();
                    return;
                }

                if (isKeyTriggered(16384)) {

                    // Options are saved before leaving, whichever way the back key leads.
                    if (currentChoiceKind == 1) {
                        saveGame();
                    }

                    if (getPhase() == 2) {
                        showScreen((byte) 1);
                        selectItem(0);
                        endAction();
                        return;
                    }

                    if (currentChoiceKind != 1) {
                        endAction();
                        return;
                    }

                    buildStatusPanel((byte) 0);

                    return;
                }

                // Toggling an option marks bit 1 of dirtyFlags so the next draw repaints the list.
                if (isKeyTriggered(2916464)) {
                    if (selectedItemId == 8011) {
                        setPaused(!musicEnabled);
                    }

                    if (selectedItemId == 8013) {
                        firstRun = !firstRun;
                    }

                    if (selectedItemId == 8014) {
                        autoPlay2 = !autoPlay2;
                    }

                    if (selectedItemId == 8018) {
                        debugMode = !debugMode;
                        vibrate2(400);
                    }

                    dirtyFlags |= 1;
                }

                if (moveCursor()) {
                    if (selectedItemId == 8005) {
                        endAction();
                    }

                    if (selectedItemId == 8009) {
                        buildStatusPanel((byte) 3);
                    }

                    if (selectedItemId == 8006) {
                        buildStatusPanel((byte) 2);
                    }

                    if (selectedItemId == 8007) {
                        buildStatusPanel((byte) 4);
                    }

                    if (selectedItemId == 8019) {
                        buildStatusPanel((byte) 6);
                    }

                    if (selectedItemId == 8010) {
                        isNewEntry = getPhase() == 4;
                        startScreen(7);
                    }

                    if (selectedItemId == 8008) {
                        buildStatusPanel((byte) 1);
                    }

                    if (selectedItemId == 8015) {
                        buildStatusPanel((byte) 5);
                    }

                    if (selectedItemId == 8016) {
                        startScreen(10);

                        return;
                    }

                }

            } else {
                if (handlePanelInput()) {

                    // A non-zero eventKind returns to a list instead of acting: the options list
                    // with 8015 selected for kind 5, the main list otherwise.
                    if (eventKind != 0) {

                        if (currentChoiceKind == 5) {
                            buildStatusPanel((byte) 1);
                            findItemIndex(8015);
                        } else {

                            buildStatusPanel((byte) 0);
                        }

                        return;
                    }

                    if (currentChoiceKind == 3) {
                        exitRequested = true;
                    } else {

                        if (currentChoiceKind == 2) {
                            // A copy of 150 bytes of cachedRowBytes is kept only in phase 4 with
                            // no help text; the source must hold at least 150 bytes.
                            if (getPhase() == 4 && hasHelpText == 0 && cachedRowBytes != null) {
                                backupData = new byte[150];
                                System.arraycopy(cachedRowBytes, 0, backupData, 0, 150);
                            }

                            endAction();
                            enterMenu(3);
                        }

                        if (currentChoiceKind == 4) {
                            cachedRowBytes = null;
                            exitRequested2 = false;

                            endAction();
                            enterMenu(1);
                        }

                        if (currentChoiceKind == 5) {
                            resetGame();
                            endAction();
                            showScreen((byte) 3);
                        }

                        if (currentChoiceKind == 6) {
                            endAction();
                            initBuffers();
                            startLevel();
                            // Level buffers were just rebuilt, so a collection is requested before
                            // play resumes.
                            System.gc();

                            return;
                        }
                    }
                }

                return;
            }
        } else {

            if (command == 3) {
                if ((0xff & dirtyFlags) == 255) {
                    int level = getPhase();

                    applyStyle(level, 3);

                    if (level != 2) {
                        drawBackdrop(screenGraphics2);
                    }

                    drawMenuArrows(screenGraphics2);

                    dirtyFlags |= 255;
                }

                if (currentChoiceKind >= 2) {
                    drawPanel(screenGraphics2);

                    return;
                }

                // The list area is repainted only when bit 0 or bit 1 of dirtyFlags is set.
                if ((1 & dirtyFlags) != 1 && (2 & dirtyFlags) != 2) {
                    return;
                }

                dirtyFlags |= 3;

                drawPanel(screenGraphics2);

                if (eventCounter < 4) {
                    return;
                }

                defaultTextRenderer.drawWrapped(screenGraphics2, statusText2,
                        64, menuTop, 1, 1);
                if (getPhase() != 2) {
                    screenGraphics2.setClip(
                            cursorY + 3, animTick, panelHeight - 6, panelHeight2);
                }

                drawList(screenGraphics2);

                if (currentChoiceKind == 1) {
                    String label = "OFF";
                    // The width of "OFF" sets how far the two arrow icons sit either side of each
                    // value centred at x 104.
                    defaultTextRenderer.measure(label, -1, -1);

                    int bw = TextRenderer.widgetA >> 1;
                    int bh = (TextRenderer.currentKey >> 1) - 1;

                    int curY = listY;
                    for (int idx = 0; idx < itemCount; ++idx) {
                        String s1 = null;

                        switch (itemIds[idx]) {
                            case 8011:
                                s1 = textOf(musicEnabled ? 8020 : 8021);

                                break;
                            case 8013:
                                s1 = textOf(firstRun ? 8020 : 8021);

                                break;
                            case 8014:
                                s1 = textOf(autoPlay2 ? 8020 : 8021);

                                break;
                            case 8018:
                                s1 = textOf(debugMode ? 8020 : 8021);

                                break;

                            default:
                                s1 = null;
                                break;
                        }

                        if (s1 != null) {
                            defaultTextRenderer.drawString(screenGraphics2, s1, 104,
                                    curY, 17);
                            iconRenderer.drawIcon(screenGraphics2, 17, 104 - bw,
                                    curY + bh, 0, 0, 0);
                            iconRenderer.drawIcon(screenGraphics2, 18, 104 + bw,
                                    curY + bh, 0, 0, 0);
                        }

                        curY += defaultTextRenderer.lineHeight;
                    }
                }

                // The clip is reset to the whole 128 by 128 screen so later drawing is not cut to
                // the list area.
                screenGraphics2.setClip(0, 0, 128, 128);

                return;
            }
            if (command == 0) {
                currentChoiceKind = -1;

                setMenuIds(5002, 5004);

                byte byte0;

                // Only phases 2 and 4 open a list panel; any other phase returns with
                // currentChoiceKind at -1.
                switch (getPhase()) {
                    case 2:
                        byte0 = 1;
                        break;
                    case 4:
                        byte0 = 0;
                        break;

                    default:
                        return;
                }

                buildStatusPanel(byte0);
            } else if (command == 1) {
                if (getPhase() == 6) {
                    showChoices(currentLevel);
                }

                canRestart = true;
                statusText2 = null;
            }
        }

    }
}
