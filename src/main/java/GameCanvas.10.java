import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Each bonus is three times the one before it, so 50 becomes 150 and 4050 becomes 12150.
     */
    static final int[] levelThresholds = {0, 500, 1000, 3000, 12000, 60000, 230000};
    static final int[] levelBonuses = {50, 150, 450, 1350, 4050, 12150, 36450};
    static final byte[] tileLayout = {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2, 6, 6, 1, 3, 3, 3, 6, 0, 5, 4, 0, 0};
    /**
     * Indexed by shop slot. Slot i also uses string 8032 + i, image 56 + i and bit i of
     * unlockedMask and purchasedMask.
     */
    static final int[] itemPrices = {500, 700, 1000, 20000, 300000};
    static int[] tempValues = new int[10];
    static int pendingScreen = -1;
    public static int currentScreen = 0;
    static int dirtyFlags = 0;
    static int previousScreen;
    static byte[] resourceData;
    static byte stage;
    static byte pendingStage;
    static int[] positionsX;
    static int[] positionsY;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int scrollPos;
    static int scrollMax;
    private static int[] cachedValues = null;
    static BitmapFont defaultFont;
    static AnimSprite cursorSprite;
    static AnimSprite selectorSprite;
    static AnimSprite leftArrow;
    static AnimSprite rightArrow;
    static String[] itemLabels = new String[10];
    static int[] itemIds = new int[10];
    static int itemCount;
    static int selectedItem;
    static int listX;
    static int listY;
    static int listSpacing;
    private static int lastKeyCode;
    private static int keyRepeat = 0;
    private static byte eventKind;
    private static byte transitionStep;
    private static int titleBarX;
    private static int titleBarWidth;
    private static int titleBarHeight;
    private static Image logoImage;
    private static boolean canRestart;
    private static byte[][] songData;
    private static int currentSongId;
    private static Player music;
    private static int actionRequest;
    private static String infoText;
    private static Image iconImage;
    private static boolean pendingReset;
    private static Actor[] actors;
    static int globalTimer;
    private static Image panelImage;
    static Image backBuffer;
    static Graphics backBufferGraphics;
    private static int storyImageX;
    private static final int ITEM_AFTER_LAST = GameCanvas.LAST_ITEM + 1;
    private static byte selectedOption;
    private static byte chapter;
    private static byte episode;
    private static int money;
    private static int score;
    private static byte storyEpisode;
    private static byte storyChapter;
    private static boolean needsSave;
    static String inputText;
    private static StringBuffer textBuffer;
    private static int revealTop;
    private static int revealBottom;
    private static int storyPage;
    private static Image[] storyImages;
    private static String summaryText;
    private static byte summaryPage;
    private static final int[] shopItemIds = {8032, 8033, 8034, 8035, 8036};
    private static byte unlockedMask;
    private static byte purchasedMask;
    private static int itemImageY;
    private static int priceTextY;
    private static int displayedMoney;
    private static Image itemImage;
    private static Image splashImage;
    private static int helpPage;
    private static String helpText;
    static GloftDOFE midlet;
    static String appVersion;
    static boolean paused;
    static boolean exitRequested;
    static long frameStart;
    static Graphics graphics;
    static int frameCounter;
    private static BitmapFont titleFont;
    private static BitmapFont textFont;
    private static BitmapFont menuFont;

    // Upper-cases the first letter of each word and lower-cases the rest.
    private static String toTitleCase(StringBuffer buffer) {
        for (int i = 0; i < buffer.length(); i++) {
            StringBuffer target;
            int index;
            int offset;
            int base;
            // A character starts a word when it is first or follows a space. Inside a word only A
            // to Z are changed, to lower case. At a word start only a to z are changed, to upper
            // case. Other characters are left as they are. "hELLO wORLD" becomes "Hello World".
            if (i != 0 && buffer.charAt(i - 1) != ' ') {
                if (buffer.charAt(i) < 'A' || buffer.charAt(i) > 'Z') {
                    continue;
                }
                target = buffer;
                index = i;
                // Moves the letter between the ASCII upper-case and lower-case ranges, which start
                // at 65 and 97. The buffer itself is changed as well as returned.
                offset = buffer.charAt(i) - 65;
                base = 97;
            } else {
                if (buffer.charAt(i) < 'a' || buffer.charAt(i) > 'z') {
                    continue;
                }
                target = buffer;
                index = i;
                offset = buffer.charAt(i) - 97;
                base = 65;
            }
            target.setCharAt(index, (char) (offset + base));
        }
        return new String(buffer);
    }

    // Screen handlers take a phase: 0 = enter, 1 = leave, 2 = update, 3 = paint.
    private static void runStoryScreen(int phase) {
        if (phase == 2) {
            tickAnimations();
            switch (stage) {
                case 0:
                    // The reveal grows 10 px up and down each frame from row 45, so revealTop goes
                    // 45, 35, 25, 15. At 15 both edges are snapped to the framed area, rows 15 to
                    // 74.
                    revealTop -= 10;
                    revealBottom += 10;
                    if (revealTop < 16) {
                        revealTop = 15;
                        revealBottom = 74;
                        switchPhase((byte) 1);
                        setMenuIds(0, 5003);
                        return;
                    }
                    break;
                case 1:
                    {
                        updateFade();
                        if (isKeyPressed(2129952)) {
                            storyPage++;
                            // After the last page, chapter 7 restores the chapter and episode held
                            // before the story. The story then leads to menu 1 for chapter 3 or
                            // screen 11 for chapter 6. Other chapters go to menu 2.
                            if (storyPage >= storyImages.length) {
                                if (storyChapter == 7) {
                                    storyChapter = chapter;
                                    storyEpisode = episode;
                                    if (storyChapter == 3) {
                                        enterMenu(1);
                                    }
                                    if (storyChapter == 6) {
                                        gotoScreen(11);
                                        return;
                                    }
                                    break;
                                }
                                enterMenu(2);
                                return;
                            }
                            updateStoryPage();
                            setMenuIds(5002, 5003);
                            return;
                        }
                        if (isKeyPressed(16384) && storyPage > 0) {
                            storyPage--;
                            // On the first page the left soft key is hidden, because there is no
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
            // Story stage 0 repaints every frame while the reveal grows. Stage 1 repaints fully
            // only when all eight low dirty bits are set.
            if ((0xff & dirtyFlags) == 255 || stage == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                if (stage == 1) {
                    textFont.drawString(graphics, getChapterTitle(chapter), 64, 8, 3, 1);
                    drawBorder(graphics);
                }
                graphics.setClip(0, revealTop, 128, revealBottom - revealTop + 1);
                graphics.drawImage(backBuffer, 0, 0, 0);
                // This is true only once the reveal has finished. The story picture is then
                // clipped to rows 17 to 74, inside the border.
                if (revealTop < 16) {
                    graphics.setClip(0, 17, 128, 58);
                }
                // Anchor 33 is HCENTER | BOTTOM, so the picture's bottom edge sits on row 74.
                graphics.drawImage(storyImages[storyPage], storyImageX, 74, 33);
                graphics.setClip(0, 0, 128, 128);
            }
            if (stage == 1) {
                int softKeysDirty = (2 & dirtyFlags) == 2 ? 1 : 0;
                drawSoftKeys(graphics);
                if (softKeysDirty != 0) {
                    titleFont.drawString(graphics, infoText, 5, 79, 6, 3);
                    return;
                }
            }
        } else {
            if (phase == 0) {
                revealBottom = 45;
                revealTop = 45;
                setPhase((byte) 0);
                storyPage = 0;
                updateStoryPage();
                playSong(17 + chapter, -1);
                return;
            }
            if (phase == 1) {
                storyImages = null;
                infoText = null;
            }
        }
    }

    private static void updateStoryPage() {
        infoText = new StringBuffer().append("^").append(String.valueOf(3)).append(getString(5033 + getStoryEntry(storyChapter, storyEpisode, 6 + storyPage)))
                .toString();
        // Assumes 5 episodes per chapter and 3 pages per episode. Chapter 2, episode 1, page 2
        // gives 3000 + 30 + 3 + 2 = 3035.
        String pageText = getString(3000 + (storyChapter * 5 * 3 + storyEpisode * 3 + storyPage));
        // Pages 0, 1 and 2 place the picture at x = 24, 64 and 104.
        storyImageX = 24 + 40 * storyPage;
        setTextBox(pageText, 0, 77, 128, 51, 32, (byte) 0, 20);
        dirtyFlags |= 0xff;
    }

    private static void runSummaryScreen(int phase) {
        if (phase == 2) {
            updateFade();
            // Keys are ignored until the fade-in reaches step 4.
            if (transitionStep >= 4 && isKeyPressed(2129952)) {
                summaryPage++;
                // Pages 0 to 4 are shown in turn. After page 4 the links screen opens if links are
                // available, otherwise menu 3.
                if (summaryPage <= 4) {
                    showSummaryPage(summaryPage, false);
                    return;
                }
                if (WebLinks.available) {
                    gotoScreen(13);
                    return;
                }
                enterMenu(3);
                return;
            }
        } else if (phase == 3) {
            if ((0xff & dirtyFlags) == 255) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }
            if ((2 & dirtyFlags) == 2) {
                dirtyFlags |= 0xff;
            }
            drawSoftKeys(graphics);
            if (dirtyFlags != 0) {
                if (summaryPage != 0 && summaryPage != 1) {
                    if (summaryPage == 2) {
                        graphics.drawImage(itemImage, 64, 28, 17);
                        titleFont.drawString(graphics, getString(8036), 64, 114, 33);
                        return;
                    }
                } else if (transitionStep >= 4) {
                    graphics.drawImage(panelImage, 64, 13, 17);
                    textFont.drawString(graphics, summaryText, 64, 71, 17);
                    return;
                }
            }
        } else {
            if (phase == 0) {
                setMenuIds(0, 5003);
                playSound(27);
                panelImage = loadImage(53);
                itemImage = loadImage(60);
                // Bit 4 unlocks shop slot 4. Its image, 56 + 4 = 60, and its label, 8032 + 4 =
                // 8036, are the ones this screen shows on page 2.
                unlockedMask |= 0x10;
                saveProgress();
                showSummaryPage((byte) 0, true);
                return;
            }
            if (phase == 1) {
                setPanelImage((Image) null);
                panelImage = null;
                summaryText = null;
                itemImage = null;
            }
        }
    }

    private static void showSummaryPage(byte page, boolean animate) {
        summaryPage = page;
        String text;
        int boxX;
        int boxY;
        int boxWidth;
        int boxHeight;
        int boxFlags;
        byte boxStyle;
        int boxAlign;
        if (page == 2) {
            setPanelImage((Image) null);
            text = null;
            boxX = 0;
            boxY = 7;
            boxWidth = 128;
            boxHeight = 115;
            boxFlags = 0;
            boxStyle = 0;
            boxAlign = 0;
            setTextBox(text, boxX, boxY, boxWidth, boxHeight, boxFlags, boxStyle, boxAlign);
        } else if (page == 1) {
            summaryText = textFont.wrapText(getString(7034), 112);
            setPanelImage((Image) null);
            text = null;
            boxX = 0;
            boxY = 7;
            boxWidth = 128;
            boxHeight = 115;
            boxFlags = 0;
            boxStyle = 0;
            boxAlign = 3;
            setTextBox(text, boxX, boxY, boxWidth, boxHeight, boxFlags, boxStyle, boxAlign);
        } else if (page == 0) {
            summaryText = textFont.wrapText(buildSummary(), 112);
            // If no summary text is produced, page 0 is skipped and page 1 is shown instead.
            if (summaryText == null) {
                showSummaryPage((byte) 1, true);
                return;
            }
            setPanelImage((Image) null);
            setTextBox(null, 0, 7, 128, 115, 8, (byte) 0, 3);
            saveProgress();
        } else if (page == 3) {
            String resultText = formatString(getString(7035), new String[]{formatNumber(money), formatNumber(score)});
            setPanelImage(panelImage);
            text = resultText;
            boxX = 0;
            boxY = 7;
            boxWidth = 128;
            boxHeight = 115;
            if (animate) {
                boxFlags = 8;
            } else {
                boxFlags = 0;
            }
            boxStyle = 0;
            boxAlign = 3;
            setTextBox(text, boxX, boxY, boxWidth, boxHeight, boxFlags, boxStyle, boxAlign);
        }
        // A separate test rather than an else branch, so page 4 also gets its panel and text here.
        if (page == 4) {
            setPanelImage(panelImage);
            setTextBox(getString(7036), 0, 7, 128, 115, 0, (byte) 0, 3);
        }
        dirtyFlags |= 0xff;
    }

    private static void runShopScreen(int phase) {
        if (phase == 2) {
            tickAnimations();
            updateScroll();
            switch (stage) {
                case 0:
                    if (isKeyPressed(16384)) {
                        enterMenu(3);
                    }
                    if (listConfirmed()) {
                        setShopPhase((byte) 1);
                        return;
                    }
                    break;
                case 1:
                    if (isKeyPressed(16384)) {
                        setShopPhase((byte) 0);
                    }
                    // A slot can be bought only while its bit in purchasedMask is clear, so each
                    // item is bought at most once.
                    if (isKeyPressed(32768) && (purchasedMask & 1 << selectedItem) == 0) {
                        displayedMoney = money;
                        setShopPhase((byte) 2);
                        return;
                    }
                    break;
                case 2:
                    {
                        // Counts the shown amount up towards the new total.
                        int target = money + itemPrices[selectedItem];
                        // money and purchasedMask change, and progress is saved, only when the
                        // counter reaches the target.
                        if (displayedMoney >= target) {
                            money += itemPrices[selectedItem];
                            purchasedMask |= 1 << selectedItem;
                            setShopPhase((byte) 1);
                            saveProgress();
                            return;
                        }
                        // Halving the gap and adding 1 always moves the counter by at least 1, so
                        // it reaches the target. From 1000 towards 1500 it reads 1251, then 1376,
                        // and so on.
                        int step = (target - displayedMoney) / 2;
                        displayedMoney += step + 1;
                        if (displayedMoney > target) {
                            displayedMoney = target;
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
                drawBackground(graphics, 128);
                drawBorder(graphics);
                switch (stage) {
                    case 0:
                        menuFont.drawString(graphics, infoText, 64, 40, 17, 1);
                        drawCursor(graphics);
                        break;
                    case 1:
                    case 2:
                        graphics.drawImage(itemImage, 64 - itemImage.getWidth() / 2, itemImageY, 0);
                        break;
                    default:
                        break;
                }
            }
            if (stage == 1 && dirtyFlags != 0 || stage == 2) {
                // The clip covers only the price line, so the counter can be redrawn each frame
                // without repainting the whole screen.
                graphics.setClip(0, priceTextY - 3, 128, 128 - priceTextY - 10);
                drawBackground(graphics, 128);
                graphics.setClip(0, 0, 128, 128);
                textFont.drawString(graphics, formatString(infoText, new String[]{formatNumber(displayedMoney)}), 64, priceTextY, 17, 0);
                return;
            }
        } else {
            if (phase == 0) {
                setupList(shopItemIds, 64, 64, 17, shopItemIds.length, 0, (byte) 0);
                setListEnabled(true);
                for (int index = 0; index < itemCount; index++) {
                    // Locked slots are disabled and shown as "?????". This relies on the item ids
                    // being consecutive from 8032.
                    if ((unlockedMask & 1 << index) == 0) {
                        disableItem(8032 + index);
                        itemLabels[index] = "?????";
                    }
                }
                setShopPhase((byte) 0);
                return;
            }
            if (phase == 1) {
                itemImage = null;
                infoText = null;
                needsSave = true;
            }
        }
    }

    private static void setShopPhase(byte phase) {
        if (phase == 0) {
            infoText = getString(8017);
            setMenuIds(5002, 5008);
            itemImage = null;
            // Frees the item picture when returning to the list.
            System.gc();
        } else {
            if (itemImage == null) {
                // The picture is loaded once and kept while the item view and the counting stage
                // run.
                itemImage = loadImage(56 + selectedItem);
            }
            String description = new StringBuffer().append(getString(8032 + selectedItem)).append("\n$").append(formatNumber(itemPrices[selectedItem])).toString();
            String prompt = getString(5071);
            infoText = new StringBuffer().append(description).append("\n").append(prompt).toString();
            textFont.measure(infoText, -1, -1);
            // Centres the picture, an 8 px gap and one text line around row 64.
            itemImageY = 64 - (itemImage.getHeight() + BitmapFont.lineHeight + 8) / 2;
            priceTextY = itemImageY + itemImage.getHeight() + 8 - 3;
            displayedMoney = money;
            setMenuIds(5002, 5009);
        }
        setPhase(phase);
    }

    private static void runSplashScreen(int phase) {
        if (phase == 2) {
            enterMenu(0);
            return;
        }
        if (phase == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(splashImage, 64 - splashImage.getWidth() / 2, 64 - splashImage.getHeight() / 2, 0);
            return;
        }
        if (phase == 0) {
            splashImage = loadImage(51);
        }
    }

    private static void runHelpScreen(int phase) {
        if (phase == 2) {
            if (transitionStep >= 4) {
                if (isKeyPressed(262160)) {
                    showHelpPage(helpPage - 1);
                }
                if (isKeyPressed(524352)) {
                    showHelpPage(helpPage + 1);
                }
                if (isKeyPressed(16384)) {
                    commitSettings();
                    selectOption(selectedOption);
                    selectItem(ITEM_AFTER_LAST);
                }
                leftArrow.update();
                rightArrow.update();
                return;
            }
            updateFade();
            return;
        }
        if (phase == 3) {
            if ((0xff & dirtyFlags) == 255) {
                graphics.drawImage(backBuffer, 0, 0, 0);
                drawBorder(graphics);
            }
            if ((2 & dirtyFlags) == 2) {
                drawSoftKeys(graphics);
                dirtyFlags |= 0xff;
            }
            if (transitionStep >= 4) {
                fillBar(graphics, titleBarX, 6, titleBarWidth, 10);
                titleFont.drawString(graphics, getString(8016), 64, 11, 3, 1);
                if (helpPage > 0) {
                    leftArrow.draw(graphics);
                }
                if (helpPage < 8) {
                    rightArrow.draw(graphics);
                }
                if (dirtyFlags != 0) {
                    titleFont.drawString(graphics, helpText, 64, 65, 3);
                    return;
                }
            }
        } else {
            if (phase == 0) {
                showHelpPage(0);
                setTextBox(null, 0, 1, 128, 117, 8, (byte) 0, 0);
                setMenuIds(5002, 0);
                titleFont.measure(getString(8016), -1, -1);
                // The arrows sit 5 px beyond each end of the measured title.
                int arrowOffset = BitmapFont.textWidth / 2 + 5;
                leftArrow.setPosition(64 - arrowOffset, 11);
                rightArrow.setPosition(64 + arrowOffset, 11);
                return;
            }
            if (phase == 1) {
                helpText = null;
            }
        }
    }

    private static void showHelpPage(int page) {
        GameCanvas.helpPage = page;
        // Clamps to pages 0 to 8, which use strings 1000 to 1008. Only the last page is
        // word-wrapped, at 118 px.
        if (GameCanvas.helpPage >= 9) {
            GameCanvas.helpPage = 8;
        }
        if (GameCanvas.helpPage < 0) {
            GameCanvas.helpPage = 0;
        }
        helpText = getString(1000 + GameCanvas.helpPage);
        if (GameCanvas.helpPage == 8) {
            helpText = titleFont.wrapText(helpText, 118);
        }
        helpText = formatString(helpText, new String[]{String.valueOf(3), appVersion});
        dirtyFlags |= 0xff;
    }

    private static void runLinkScreen(int phase) {
        if (phase == 2) {
            int action = 0;
            // Later tests overwrite earlier ones, so when several keys are pressed the last match
            // in this order wins.
            if (isKeyPressed(131076)) {
                action = 1;
            }
            if (isKeyPressed(1048832)) {
                action = 2;
            }
            if (isKeyPressed(262160)) {
                action = 3;
            }
            if (isKeyPressed(524352)) {
                action = 4;
            }
            if (isKeyPressed(16384)) {
                action = 6;
            }
            if (isKeyPressed(2129952)) {
                action = 5;
            }
            boolean closed;
            // Returning true means the links screen is done. The game is then flagged for saving
            // and goes to menu 3.
            if (closed = WebLinks.handleKey(action)) {
                needsSave = true;
                enterMenu(3);
            }
            if (WebLinks.pendingUrl != null) {
                try {
                    ((MIDlet) midlet).platformRequest(WebLinks.pendingUrl);
                } catch (Exception ex) {}
                // Cleared whether or not the request threw, so each link is requested only once.
                WebLinks.pendingUrl = null;
                return;
            }
        } else {
            if (phase == 3) {
                dirtyFlags |= 0xff;
                WebLinks.paint(graphics);
                return;
            }
            if (phase == 0) {
                actionRequest = -1;
                if (pendingReset) {
                    pendingReset = false;
                    applyPendingReset();
                }
                infoText = getString(2000);
                WebLinks.open(infoText);
            }
        }
    }

    protected GameCanvas() {
        paused = false;
        exitRequested = false;
        // midlet must be set before the canvas is built, because the constructor reads it and the
        // thread started below uses it.
        appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        GameCanvas.this.setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run() {
        initialize();
        setScreen(0);
        frameCounter = 0;
        frameStart = System.currentTimeMillis();
        while (!exitRequested) {
            // Yields on every pass, including paused ones, so a paused loop does not hold the CPU.
            Thread.yield();
            try {
                if (paused) {
                    continue;
                }
                frameStart = System.currentTimeMillis();
                frameCounter++;
                processKeys();
                runScreenWithPhase(currentScreen, 2);
                repaint();
                serviceRepaints();
                long remaining;
                // Each frame has a 76 ms budget and the rest of it is slept. A frame that overruns
                // starts the next one at once.
                if ((remaining = 76L - (System.currentTimeMillis() - frameStart)) > 0L) {
                    Thread.sleep(remaining);
                }
            } catch (Exception ex) {}
        }
        // On exit, the current screen is left first, then shared resources and music are released,
        // and only then is the MIDlet destroyed.
        prepareScreen(-1);
        selectorSprite = null;
        cursorSprite = null;
        rightArrow = null;
        leftArrow = null;
        backBuffer = null;
        backBufferGraphics = null;
        titleFont = null;
        textFont = null;
        menuFont = null;
        BitmapFont.glyphImages = null;
        defaultFont = null;
        actors = null;
        releaseMusic();
        System.gc();
        midlet.destroyApp(true);
    }

    protected final void paint(Graphics g) {
        if (paused) {
            return;
        }
        try {
            GameCanvas.graphics = g;
            runScreenWithPhase(currentScreen, 3);
            // Handlers test these flags to decide what to redraw, so they are cleared only after a
            // successful paint. Setting the low byte to 0xff forces a full redraw next frame.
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
        // Only the first call stops the music. Repeated hides do nothing.
        if (!paused) {
            paused = true;
            stopAllMusic();
        }
    }

    protected final void showNotify() {
        Thread.yield();
        paused = false;
        // Returning to the foreground forces a full redraw and drops held key state.
        dirtyFlags |= 0xff;
        clearInputState();
        if (currentScreen == 4 && canRestart) {
            handleCommand2(32768, 1);
            handleCommand2(32768, 0);
        }
        if (currentScreen != 4) {
            eventKind = 1;
        }
        if (currentScreen == 5 && itemIds[0] == 8005) {
            selectItem(0);
        }
        resumeSong();
    }

    protected final void hideNotify() {
        pauseGame();
    }

    static int getCurrentSongId() {
        return currentSongId;
    }

    static Player getMusicPlayer() {
        return music;
    }

    static byte[][] getTileData() {
        return songData;
    }

    static Player setMusicPlayer(Player musPlayer) {
        GameCanvas.music = musPlayer;
        return musPlayer;
    }

    static int setFrameCounter(int newFrameCounter) {
        // Stores the value as the current song id and returns it.
        GameCanvas.currentSongId = newFrameCounter;
        return newFrameCounter;
    }
}
