import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    static final byte[][] SHAPE_DATA = {{0, 1, 127, 1}, {0, 1, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0}, {0, 1, 1, 0}, {1, 0, 1, 1}, {2, 1, 0, 1}};
    static final int[] bonusValues = {5, 10, 20};
    private static final int[] spriteData = {4002, 6, 4008, 7, 4015, 7, 4022, 8, 4030, 6, 4036, 7, 4043, 5, 4048, 6, 4054, 9, 4063, 7, 4070, 6, 4076, 5, 4081, 4, 4085, 6, 4091, 8, 4099, 9, 4108, 4, 4112, 7};
    static final int[] LEVEL_SCORES = {0, 500, 1000, 3000, 12000, 60000, 230000};
    static final int[] levelCosts = {50, 150, 450, 1350, 4050, 12150, 36450};
    static int selectedIndex = -1;
    static int changeState = 0;
    static int dirtyFlags = 0;
    static byte[] saveData;
    static byte currentKey;
    static int menuIndex;
    static int[] cellPositions;
    static byte[] saveBuffer;
    static int[] bestScores;
    static int levelIndex;
    static int scrollOffset;
    static int keyState;
    static int keyReadIndex;
    static int lastKeyCode;
    private static int[] rowBuffer = null;
    static TextRenderer menuA;
    static Widget widgetA;
    static Widget widgetB;
    static int downMask;
    static int itemCount;
    static int cursorIndex;
    static int arrowRightX;
    private static int[] selectionStack = new int[10];
    private static int menuDepth = 0;
    private static int pendingAction = 0;
    private static int bottomMenuId = 0;
    private static byte choiceIndex;
    private static byte eventCounter;
    private static String cachedLabel;
    private static int cursorX;
    private static int cursorY;
    private static int animTick;
    private static int panelHeight;
    private static int panelHeight2;
    private static int labelY;
    private static int leftArrowX;
    private static int rightArrowX;
    private static int buttonY;
    private static int textScroll;
    private static int lineTotal;
    private static int textAlign;
    private static int textX;
    private static int textY;
    private static int arrowX;
    private static int arrowTopY;
    private static int arrowBottomY;
    private static TextRenderer activeRenderer;
    private static int iconX;
    private static int iconY;
    private static Image backgroundImage;
    private static boolean canRestart;
    public static int[] levelScores;
    private static boolean musicEnabled;
    private static byte[][] songData;
    private static int currentSongId;
    private static Player player;
    private static int requestedSong = -1;
    private static int requestedLoops = -1;
    private static boolean animating;
    private static boolean firstRun;
    private static boolean autoPlay2;
    private static boolean debugMode;
    private static Piece[] allNodes;
    private static Player2 activePlayer;
    static Image screenImage;
    private static byte unlockedMask;
    private static byte cursorCol;
    private static byte currentLevel;
    static String displayText;
    private static String footerText;
    private static byte currentLevel2;
    private static byte musicSetting;
    private static byte panelSlot;
    private static int bonusLevel;
    private static StringBuffer textBufferA;
    private static Image[] iconImages;
    private static byte bonusMask;
    private static byte claimedMask;
    static GloftDOFE midlet;
    static Graphics drawGraphics;
    private static TextRenderer smallFont;
    private static TextRenderer bodyRenderer;

    // Record layout: 8 header bytes (state, option bits, settings, two string lengths) followed by both strings.
    private static void saveGame()
    {
        try
        {
            // Header bytes: 0 scrollOffset, 1 option bits (firstRun 1, autoPlay2 2, debugMode 4,
            // animating 8), 2 bonusLevel, 3 currentLevel2, 4 musicSetting, 5 panelSlot. Each
            // string length is stored in one byte. Any failure abandons the save silently.
            byte[] textBytes = displayText.getBytes();
            byte[] footerBytes = footerText.getBytes();
            byte textLength = (byte) displayText.length();
            byte footerLength = (byte) footerText.length();
            byte options = 0;

            if (firstRun)
            {
                options = 1;
            }

            if (autoPlay2)
            {
                options |= 2;
            }

            if (debugMode)
            {
                options |= 4;
            }

            if (animating)
            {
                options |= 8;
            }

            byte[] data;
            (data = new byte[8 + textLength + footerLength])[0] = (byte) scrollOffset;
            data[1] = options;
            data[2] = (byte) bonusLevel;
            data[3] = currentLevel2;
            data[4] = musicSetting;
            data[5] = panelSlot;
            data[6] = textLength;
            data[7] = footerLength;
            System.arraycopy(textBytes, 0, data, 8, textLength);
            System.arraycopy(footerBytes, 0, data, 8 + textLength, footerLength);
            writeRecord("GLDFC", data);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static boolean loadGame()
    {
        try
        {
            byte[] data;
            // Any failure, including a missing store, makes this return false.
            byte options = (data = readRecord("GLDFC"))[1];
            scrollOffset = data[0];
            bonusLevel = data[2];
            currentLevel2 = data[3];
            musicSetting = data[4];
            panelSlot = data[5];
            byte textLength = data[6];
            byte footerLength = data[7];
            displayText = new String(data, 8, textLength);
            footerText = new String(data, 8 + textLength, footerLength);
            firstRun = (options & 1) != 0;
            autoPlay2 = (options & 2) != 0;
            debugMode = (options & 4) != 0;
            animating = (options & 8) != 0;
            // restoreState runs only after every field has been read.
            restoreState(scrollOffset);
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
                Piece current = node;
                if (node == null)
                {
                    break;
                }
                buf[--end] = current.value;
                node = current.next;
            }
            // After the loop, end has stepped back count times to the first data byte, so end +
            // count lands just past the list. This holds only when the chain has exactly count
            // nodes. Example: head A, then B, then C gives the bytes 3, C, B, A.
            pos = end + count;
            return pos;
        }
        // Slot indices may be empty, so this walks indices until count nodes are found. Corner
        // nodes take a second byte for their flag. readList reads one byte per node, so it matches
        // only the non-extended layout.
        int placed = 0;
        int slotIndex = 0;
        while (placed < count)
        {
            Piece node;
            if ((node = slot.get(slotIndex)) != null)
            {
                buf[pos++] = node.value;
                if (isCornerNode(node))
                {
                    buf[pos++] = node.flag;
                }
                placed++;
            }
            slotIndex++;
        }
        return pos;
    }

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

    private static void writeRecord(String name, byte[] data) throws Exception
    {
        RecordStore store;
        // The store holds a single record: the first write adds it as id 1 and later writes
        // overwrite it.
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

    private static byte[] readRecord(String name) throws Exception
    {
        RecordStore store;
        // The store is opened without creating it, so a missing store throws to the caller.
        byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        store.closeRecordStore();
        return record;
    }

    // -1 leaves the corresponding id unchanged.
    private static void setMenuIds(int action, int menuId)
    {
        if (action != -1)
        {
            pendingAction = action;
        }

        if (menuId != -1)
        {
            bottomMenuId = menuId;
        }
    }

    private static void drawMenuArrows(Graphics g)
    {
        if (pendingAction != 0)
        {
            bodyRenderer.drawText(g, labelFor(pendingAction), 127, 128, 40, 1);
        }

        if (bottomMenuId != 0)
        {
            if (bottomMenuId == 5006)
            {
                menuA.drawIcon(g, 6, 11, 128, 0, 0, 0);
                return;
            }

            // Style 2 draws the label disabled when the action does not apply to the current cell,
            // bonus or level. Id 5006 shows an icon instead of text.
            int style = 1;
            if ((bottomMenuId != 5005 || isCellEnabled(currentLevel, cursorCol)) && (bottomMenuId != 5008 || (bonusMask & 1 << cursorIndex) != 0) && (bottomMenuId != 5009 || (claimedMask & 1 << cursorIndex) == 0) && (bottomMenuId != 5011 || (unlockedMask & 1 << currentLevel) != 0))
            {
                style = 1;
            }
            else
            {
                style = 2;
            }

            bodyRenderer.drawText(g, labelFor(bottomMenuId), 1, 128, 36, style);
        }
    }

    private static void pushSelection()
    {
        selectionStack[menuDepth++] = bottomMenuId;
        selectionStack[menuDepth++] = pendingAction;
    }

    private static void popSelection()
    {
        // Java evaluates arguments left to right, so the first pop yields pendingAction and the
        // second yields bottomMenuId. This undoes pushSelection's order. Each push takes two of
        // the ten slots, so at most five levels can nest.
        setMenuIds(selectionStack[--menuDepth], selectionStack[--menuDepth]);
    }

    // Records the index of every line break, with -1 before the first line and the text end after the last.
    private static void splitLines(String text)
    {
        // The array needs lineTotal + 1 entries, so lineTotal must count the lines of the text.
        // Example: "ab\ncd" gives -1, 2, 5. Line i runs from levelScores[i] + 1 up to
        // levelScores[i + 1].
        GameCanvas.levelScores = new int[lineTotal + 1];
        int len = text.length();
        int line = 0;
        GameCanvas.levelScores[0] = -1;
        int pos;
        for (pos = 0; pos < len; pos++)
        {
            char c;
            if ((c = text.charAt(pos)) == '\n')
            {
                GameCanvas.levelScores[++line] = pos;
            }
        }

        GameCanvas.levelScores[++line] = pos;
    }

    private static void openPanel(String text, int x, int y, int width, int height, int flags, byte defaultSel, int flags2)
    {
        // In these states the panel always covers the lower screen and draws screenImage behind it
        // (flag 64). It also drops flag 8, so it opens without the grow steps.
        if (changeState == 2 || getMode() == 2 && changeState == 5)
        {
            flags = flags & -9 | 64;
            x = 0;
            y = 52;
            width = 128;
            height = 68;
        }
        // cursorY holds the panel's left edge, animTick its top, panelHeight its width,
        // panelHeight2 its height and cursorX its flags. A negative x centres the panel on the 128
        // pixel screen, so a width of 116 gives 6.
        cursorY = x >= 0 ? x : 64 - (width >> 1);
        animTick = y;
        panelHeight = width;
        cursorX = flags;
        GameCanvas.choiceIndex = defaultSel;
        textScroll = 0;
        lineTotal = 0;
        dirtyFlags |= 0x2;
        TextRenderer renderer;
        if (backgroundImage != null)
        {
            // Leave room for the icon while laying out the text.
            cursorY += 50;
            panelHeight -= 50;
            renderer = bodyRenderer;
        }
        else
        {
            renderer = (cursorX & 0x10) != 0 ? bodyRenderer : smallFont;
        }
        activeRenderer = renderer;
        int buttonRow = (flags & 0x2) != 0 ? 1 : 0;
        // Flag 8 starts the counter at 0, so handlePanelInput plays four growing frames. Otherwise
        // the panel shows fully at once.
        eventCounter = (flags & 8) != 0 ? (byte) 0 : (byte) 4;
        if (text != null)
        {
            cachedLabel = activeRenderer.wrapText(text, panelHeight - 8);
            activeRenderer.layoutText(cachedLabel, -1, -1);
            lineTotal = TextRenderer.lineCount;
            int textArea;
            if (height > 0)
            {
                panelHeight2 = height > 20 ? height : 20;
                // labelY is the number of visible lines: the height minus a 16 pixel margin, minus
                // 18 more when a button row is shown. Example: height 68, no buttons and line
                // height 10 give (52 + 3) / 10 = 5.
                labelY = ((textArea = (buttonRow != 0 ? height - 18 : height) - 16) + 3) / activeRenderer.lineHeight;
            }
            else
            {
                // With no height given, the panel is sized to the whole text plus margin and
                // buttons, then centred vertically on y.
                panelHeight2 = (textArea = TextRenderer.textHeight) + 16 + (buttonRow != 0 ? 18 : 0);
                labelY = lineTotal;
                animTick -= panelHeight2 >> 1;
            }

            // These are the Graphics anchor bits: 16 TOP, 4 LEFT, 8 RIGHT, 1 HCENTER. Vertical
            // centring (flags2 bit 2) applies only when all lines fit.
            textAlign = 16;
            if ((flags2 & 4) != 0)
            {
                textAlign |= 4;
                textX = cursorY + 4;
            }

            if ((flags2 & 8) != 0)
            {
                textAlign |= 8;
                textX = cursorY + panelHeight - 4;
            }

            if ((flags2 & 1) != 0)
            {
                textAlign |= 1;
                textX = cursorY + panelHeight / 2;
            }

            textY = ((flags2 & 2) != 0 && lineTotal <= labelY ? animTick + (textArea - TextRenderer.textHeight) / 2 : animTick) + 8;
            // When the text overflows, line offsets are recorded for paging, and one line and 6
            // pixels are given up for the scroll arrows.
            if (labelY < lineTotal)
            {
                splitLines(cachedLabel);
                textY += 6;
                labelY--;
            }

            arrowX = cursorY + (panelHeight >> 1);
            arrowTopY = textY - 2;
            arrowBottomY = textY + labelY * activeRenderer.lineHeight;
            widgetA.setPosition(arrowX, arrowTopY);
            widgetB.setPosition(arrowX, arrowBottomY);
            // Moves to the corner of the 7 by 5 box that drawPanelFrame clears behind each arrow.
            arrowX -= 3;
            arrowTopY -= 5;
            // Flags 1 and 2 install a soft key. The previous menu ids are pushed here and popped
            // when handlePanelInput confirms.
            if ((cursorX & 3) != 0)
            {
                pushSelection();
                setMenuIds(0, (cursorX & 2) != 0 ? 5004 : 5012);
            }
        }
        else
        {
            panelHeight2 = height;
            cachedLabel = null;
        }

        // The 50 pixels taken for the icon during layout are given back, and the icon sits in that
        // strip.
        if (backgroundImage != null)
        {
            cursorY -= 50;
            panelHeight += 50;
            iconX = cursorY;
            iconY = animTick + 8;
            textX -= 4;
        }

        // The button row centre sits 13 pixels above the panel bottom.
        buttonY = animTick + panelHeight2 - 8 - 5;
        if ((flags & 2) != 0)
        {
            leftArrowX = cursorY + panelHeight / 2 - 15;
            rightArrowX = cursorY + panelHeight / 2 + 15;
        }

        canRestart = false;
    }

    private static void setPanelIcon(Image image)
    {
        GameCanvas.backgroundImage = image;
    }

    private static boolean handlePanelInput()
    {
        if (eventCounter < 4)
        {
            ++eventCounter;
            dirtyFlags |= 2;
        }
        else if (cachedLabel != null)
        {
            int scroll;
            // The scroll keys move a whole page of labelY lines at a time.
            if (isKeyTriggered(131076) && textScroll > 0)
            {
                scroll = textScroll - labelY;
                textScroll = scroll;
            }
            else if (isKeyTriggered(1048832) && textScroll + labelY < lineTotal)
            {
                scroll = textScroll + labelY;
                textScroll = scroll;
            }

            // Only panels with a soft key can be confirmed. Confirming restores the saved menu ids
            // and drops the icon.
            if (isKeyTriggered(2129952) && (cursorX & 3) != 0)
            {
                popSelection();
                canRestart = true;
                setPanelIcon((Image)null);
                return true;
            }

            if ((cursorX & 2) != 0)
            {
                if (isKeyTriggered(262160))
                {
                    choiceIndex = 0;
                }

                if (isKeyTriggered(524352))
                {
                    choiceIndex = 1;
                }
            }

            if (isKeyTriggered(1966420))
            {
                dirtyFlags |= 2;
            }

            // The arrow widgets are reset on each input step while any scroll arrow is shown.
            if (textScroll > 0 || textScroll + labelY < lineTotal)
            {
                widgetA.reset();
                widgetB.reset();
            }
        }

        return false;
    }

    private static void drawPanel(Graphics g)
    {
        // While opening, the frame grows in four steps.
        if (eventCounter > 0 && eventCounter < 4)
        {
            // The frame grows in quarters about its centre: a 116 by 40 panel at step 2 is drawn
            // 58 by 20.
            int width = eventCounter * panelHeight / 4;
            int height = eventCounter * panelHeight2 / 4;
            int frameX = cursorY + (panelHeight - width >> 1);
            int frameY = animTick + (panelHeight2 - height >> 1);
            drawPanelFrame(g, frameX, frameY, width, height);
            drawMenuArrows(g);
        }

        if (eventCounter >= 4)
        {
            // A full repaint happens only while dirty bit 2 is set, and the bit is cleared
            // afterwards. Text and buttons are therefore drawn once per change, while the scroll
            // arrows are drawn every frame.
            if ((2 & dirtyFlags) == 2)
            {
                drawPanelFrame(g, cursorY, animTick, panelHeight, panelHeight2);
                if (backgroundImage != null)
                {
                    g.drawImage(backgroundImage, iconX - (backgroundImage.getWidth() - 50 >> 1), iconY, 0);
                }

                if (cachedLabel != null)
                {
                    if (labelY < lineTotal)
                    {
                        // Shows labelY lines starting at textScroll, cut from the stored offsets.
                        // Paging by whole pages can pass lineTotal, hence the clamp below.
                        int start = GameCanvas.levelScores[textScroll] + 1;
                        int lastLine = textScroll + labelY;
                        int end;
                        if (lastLine > lineTotal)
                        {
                            end = GameCanvas.levelScores[lineTotal];
                        }
                        else
                        {
                            end = GameCanvas.levelScores[textScroll + labelY];
                        }

                        activeRenderer.drawText(g, cachedLabel.substring(start, end), textX, textY, textAlign);
                    }
                    else
                    {
                        activeRenderer.drawText(g, cachedLabel, textX, textY - textScroll * activeRenderer.lineHeight, textAlign);
                    }
                }

                if ((cursorX & 2) != 0)
                {
                    int selectedX = 0;
                    int selectedWidth = 0;
                    smallFont.drawText(g, labelFor(5013), leftArrowX, buttonY, 3, choiceIndex == 0 ? 1 : 0);
                    if (choiceIndex == 0)
                    {
                        selectedX = leftArrowX;
                        selectedWidth = TextRenderer.arrowWidth;
                    }

                    smallFont.drawText(g, labelFor(5014), rightArrowX, buttonY, 3, choiceIndex == 1 ? 1 : 0);
                    if (choiceIndex == 1)
                    {
                        selectedX = rightArrowX;
                        selectedWidth = TextRenderer.arrowWidth;
                    }

                    menuA.drawIcon(g, 17, selectedX - (selectedWidth >> 1), buttonY, 0, 0, 0);
                    menuA.drawIcon(g, 18, selectedX + (selectedWidth >> 1), buttonY, 0, 0, 0);
                }

                drawMenuArrows(g);
                dirtyFlags &= ~2;
            }

            if (textScroll > 0)
            {
                drawPanelFrame(g, arrowX, arrowTopY, 7, 5);
                widgetA.draw(g);
            }

            if (textScroll + labelY < lineTotal)
            {
                drawPanelFrame(g, arrowX, arrowBottomY + 1, 7, 5);
                widgetB.draw(g);
            }
        }
    }

    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h)
    {
        // The clip is widened by a pixel on each side to cover the border, then restored to the
        // full 128 by 128 screen.
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        if ((cursorX & 64) != 0)
        {
            g.drawImage(screenImage, 0, 0, 0);
        }
        else if ((cursorX & 32) != 0)
        {
            g.setColor(66608);
            g.fillRect(cursorY, animTick, panelHeight, panelHeight2);
        }
        else
        {
            fillRowBackground(g, 128);
            // The border is drawn only once the panel is fully open, so the grow steps show plain
            // background.
            if (eventCounter >= 4)
            {
                drawFrameBorder(g, cursorY, animTick, panelHeight, panelHeight2);
            }
        }

        g.setClip(0, 0, 128, 128);
    }

    private static void drawFrameBorder(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(19967);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(19967);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        menuA.drawIcon(g, 33, x, y, 0, 0, 0);
        menuA.drawIcon(g, 35, x, y + h, 0, 0, 0);
        menuA.drawIcon(g, 34, x + w, y, 0, 0, 0);
        menuA.drawIcon(g, 36, x + w, y + h, 0, 0, 0);
    }

    private static void loadSongs()
    {
        int i = 0;
        GameCanvas.songData = new byte[19][];
        for (; i < 19; i++)
        {
            int songId = i < 19 ? 15 + i : Integer.MAX_VALUE + i - 19;
            GameCanvas.songData[i] = loadSongData(songId);
        }
    }

    private static void playSong(int index)
    {
        startSong(index, 0);
    }

    private static void startSong(final int index, final int loops)
    {
        if (musicEnabled && index >= 0)
        {
            // Ids from 15 are MIDI songs; ids from Integer.MAX_VALUE are wave sounds stored after them.
            final boolean isMidi;
            // Ids 15 to 33 map to slots 0 to 18, and wave ids map to slots from 19 up.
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

            // Kept so that resumeSong can restart the last request.
            GameCanvas.requestedSong = index;
            GameCanvas.requestedLoops = loops;
            (new Thread(new Runnable()
            {
                // The player is created and started on a new thread, so the caller does not wait
                // on the media system. Any failure is dropped silently.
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
                        // If the requested slot is the one last started and its player still
                        // exists, that player is restarted instead of a new one being built.
                        if (songIndex == GameCanvas.getFrameCounter() && GameCanvas.getMusicPlayer() != null)
                        {
                            // Player.setLoopCount rejects 0, so a count of 0 keeps the player's
                            // default single play, while -1 loops forever.
                            if (loopCount != 0)
                            {
                                GameCanvas.getMusicPlayer().setLoopCount(loopCount);
                            }

                            GameCanvas.getMusicPlayer().start();
                            return;
                        }

                        GameCanvas.stopSong();
                        ByteArrayInputStream stream;
                        GameCanvas.setMusicPlayer(Manager.createPlayer(stream = new ByteArrayInputStream(GameCanvas.getTileData()[songIndex]), midi ? "audio/midi" : "audio/x-wav"));
                        if (loopCount != 0)
                        {
                            GameCanvas.getMusicPlayer().setLoopCount(loopCount);
                        }

                        GameCanvas.getMusicPlayer().start();
                        // The slot is recorded only after start succeeds.
                        GameCanvas.setFrameCounter(songIndex);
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

    static void stopSong()
    {
        try
        {
            if (player != null)
            {
                player.stop();
                player.close();
            }
        }
        catch (Exception e)
        {
        }

        // Cleared even when stop or close threw, so the next song always builds a new player.
        GameCanvas.player = null;
        currentSongId = -1;
    }

    // 400 is Player.STARTED.
    private static boolean isSongPlaying()
    {
        if (currentSongId >= 0 && player != null && player.getState() == 400)
        {
            return true;
        }

        return false;
    }

    private static void releaseMusic()
    {
        stopSong();
        songData = (byte[][])null;
        GameCanvas.player = null;
    }

    private static void stopAllMusic()
    {
        // A song that is still playing keeps its request, so resumeSong can start it again after
        // this stop.
        if (!isSongPlaying())
        {
            requestedSong = -1;
            requestedLoops = -1;
        }

        stopSong();
    }

    private static void resumeSong()
    {
        if (requestedSong >= 0)
        {
            startSong(requestedSong, requestedLoops);
        }
    }

    private static void handleCommand(int command)
    {
        if (command == 2)
        {
            if (handlePanelInput())
            {
                musicEnabled = choiceIndex == 0;
                setScreen(2);
                return;
            }
        }
        else
        {
            if (command == 3)
            {
                // The screen is cleared to black only when all eight low dirty bits are set.
                if ((255 & dirtyFlags) == 255)
                {
                    drawGraphics.setColor(0);
                    drawGraphics.fillRect(0, 0, 128, 128);
                }

                drawPanel(drawGraphics);
                return;
            }

            if (command == 0)
            {
                // Opens the sound prompt with yes and no buttons (flag 2), the grow animation
                // (flag 8), automatic height and centred text. Command 2 turns music on when the
                // first choice is confirmed.
                openPanel(labelFor(5015), 6, 64, 116, -1, 10, (byte)0, 3);
                return;
            }
        }
    }
}
