import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int[] LEVEL_SCORES = { 0, 500, 1000, 3000, 12000, 60000, 230000 };
	/**
	 * Each cost is three times the previous one, for example 50 x 3 = 150.
	 */
	static final int[] levelCosts = { 50, 150, 450, 1350, 4050, 12150, 36450 };

	static final byte[] CELL_TYPES = {
			6, 2, 6, 6, 2,
			0, 4, 4, 0, 1,
			3, 1, 5, 5, 4,
			2, 6, 6, 1, 3,
			3, 3, 6, 0, 5, 4,
			0, 0
	};
	static final int[] BONUS_THRESHOLDS = { 500, 700, 1000, 20000, 300000 };

	private static final byte[] ROW_COUNTS = { 16, 10, 12, 4, 7, 6, 8 };
	static final int[] menuLabelIds = {
			8005, 8019, 8007, 8006, 8008, 8010, 8009
	};
	static final int[] menuOptionIds = {
			8011, 8013, 8014, 8018, 8015, 8010, 8016
	};
	/**
	 * With seven option ids these come out as slots 4, 5 and 6. They are the trailing entries that
	 * are blanked or restored depending on screenMode.
	 */
	private static final int lastOptionSlot = menuOptionIds.length - 3;
	private static final int MENU_ITEMS = lastOptionSlot + 1;
	private static final int firstOptionSlot = MENU_ITEMS + 1;

	static byte stage;
	static byte subStage;
	private static byte lastMenuPhase;
	private static int bestScore;
	private static byte bestLevel;
	private static byte lastSlot;
	static int levelIndex;
	static int cursor;
	private static int animTimer;
	private static int panelHeight;
	static int coinCount;
	static int tickCount;
	static int[] highScores = new int[10];
	static int selectedIndex = -1;
	static int currentScreen = 0;
	static int dirtyFlags = 0;
	static int[] cellPositions;
	static byte[] rowData;
	private static byte[] backupData;
	// level of each cell per row; 0 means locked
	private static byte[][] cellLevels = new byte[7][5];
	static int[] bestScores;
	private static int[] bonusTable = null;
	static Widget mainMenu;
	static Widget inventoryWidget;
	static Widget cellInfoWidget;
	static int[] itemIds = new int[10];
	static int listX;
	static int itemCount;
	static int cursorIndex;
	static int pendingCommand;
	static TextRenderer currentLevel3;
	private static boolean paused2 = false;
	private static byte[] cachedRowBytes;
	private static byte eventKind;
	private static String cachedLabel;
	private static int cursorX;
	private static int cursorY;
	private static int panelWidth;
	private static boolean musicEnabled;
	private static boolean dirtyLayout;
	private static byte hasHelpText;
	private static long timestamp; // bitmask of events already shown
	static boolean bonusRound;
	static byte playerCount2;
	private static int scrollX;
	private static int targetX;
	private static TextRenderer[] fonts;
	private static Widget[] widgets;
	static Image screenImage;
	static Graphics screenGraphics;
	private static String statusText;
	private static byte currentChoiceKind;
	private static byte currentLevel;
	private static byte cursorCol;
	private static int cursorMapX;
	private static int cursorMapY;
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
	private static Widget mainMenuSprite;
	private static Widget boardWidget;
	private static Widget detailWidget;
	/**
	 * Bit n is row n. Only bits 0-6 are used, so the byte never needs the sign bit.
	 */
	private static byte unlockedMask;
	/**
	 * Running total of costForLevel across every cell. Row 6 unlocks only once this reaches 35000.
	 */
	private static int cellPosY;
	private static byte bonusMask;
	private static byte claimedMask;
	private static byte claimedItems;
	private static Image levelImage;
	static Graphics drawGraphics;
	private static TextRenderer smallFont;
	private static TextRenderer defaultTextRenderer;

	private static void buildStatusPanel(final byte kind)
	{
		String s;
		int x;
		int y;
		int width;
		int height;
		int flags;
		byte mode;
		int anchor;
		if (kind < 2)
		{
			int[] ids = null;
			if (kind == 0)
			{
				ids = menuLabelIds;
				// This rewrites the shared label array in place on every call. The value is 8007
				// only while hasHelpText is 0, otherwise 0.
				ids[2] = (GameCanvas.hasHelpText == 0) ? 8007 : 0;
				statusText = textOf(8000);
			}
			if (kind == 1)
			{
				ids = menuOptionIds;
				String label;
				if (screenMode() == 2)
				{
					// The ids array is the shared static array, so these writes persist. Both
					// branches must write all three slots, or a stale id from the other mode would
					// remain.
					ids[GameCanvas.lastOptionSlot] = 8015;
					ids[GameCanvas.firstOptionSlot] = 8016;
					ids[GameCanvas.MENU_ITEMS] = 8010;
					label = "";
				}
				else
				{
					ids[GameCanvas.lastOptionSlot] = 0;
					ids[GameCanvas.firstOptionSlot] = 0;
					ids[GameCanvas.MENU_ITEMS] = 0;
					label = textOf(8008);
				}
				statusText = label;
			}
			final int centerY = (GameCanvas.screenMode() == 2) ? 86 : 64;
			if (kind == 1)
			{
				showList(ids, 16, centerY, 20, ids.length, 0, (byte)0);
			}
			else
			{
				showList(ids, 64, centerY, 17, ids.length, 0, (byte)0);
			}
			final int listHeight = layoutList(GameCanvas.screenMode() != 2) + GameCanvas.defaultTextRenderer.padding * 2;
			s = null;
			x = 2;
			y = centerY - listHeight / 2;
			width = 124;
			height = listHeight;
			// Flag 8 is used only when no choice panel is currently open.
			flags = ((GameCanvas.currentChoiceKind == -1) ? 8 : 0);
			mode = 0;
			anchor = 0;
		}
		else
		{
			String text = null;
			switch (kind)
			{
				case 2:
					text = textOf(8025);
					break;
				case 3:
					text = textOf(8026);
					break;
				case 4:
					text = textOf(8027);
					break;
				case 5:
					text = textOf(8028);
					break;
				case 6:
					text = textOf(8029);
					break;
				default:
					break;
			}
			if ((kind == 2 || kind == 3) && GameCanvas.screenMode() == 4 && GameCanvas.hasHelpText == 0)
			{
				text = text + " " + textOf(8031);
			}
			s = text;
			x = 6;
			y = 64;
			width = 116;
			height = -1;
			flags = 2;
			mode = 1;
			anchor = 3;
		}
		openPanel(s, x, y, width, height, flags, mode, anchor);
		GameCanvas.currentChoiceKind = kind;
		// Forces the full repaint path in runPhase, which requires all eight low bits to be set.
		GameCanvas.dirtyFlags |= 0xFF;
	}

	private static void setPaused(final boolean musicEnabled)
	{
		// Acts only on a change of state. Disabling stops the song before clearing the flag, and
		// enabling sets the flag first. Screen mode 2 plays song 26, and every other mode plays
		// 33.
		if (GameCanvas.musicEnabled && !musicEnabled)
		{
			stopSong();
			GameCanvas.musicEnabled = musicEnabled;
		}
		if (!GameCanvas.musicEnabled && musicEnabled)
		{
			GameCanvas.musicEnabled = musicEnabled;
			playSong((screenMode() == 2) ? 26 : 33);
		}
	}

	// phase 0: enter, 1: leave, 2: update, 3: paint
	private static void runPhase(final int n) {
		if (n == 0) {
			initGame();
			return;
		}
		if (n == 1) {
			// The cursor and level are copied into the saved fields before saveProgress, so the
			// save reflects where the player left off. Resources are released only after saving.
			lastSlot = cursorCol;
			bestLevel = currentLevel;
			saveProgress();
			releaseResources2();
			return;
		}
		if (n == 2) {
			beginUpdate();
			switch (stage) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: {
					if (handlePanelInput()) {
						if (stage == 4) {
							levelImage = null;
						}
						if (showNextEvent()) {
							return;
						}
						if (stage == 0) {
							showRowDetails(cursorCol);
						} else {
							selectColumn(currentLevel);
						}
						saveProgress();
						return;
					}
					break;
				}
				case 6: {
					// Halves the distance each tick and snaps once within 1. Moving from 64 toward
					// 20 gives 42, 31, 25, 22, 21, 20. Because >> rounds negative differences
					// downward, steps to the left are one larger.
					cursorMapX = ((Math.abs(lastSelectX - cursorMapX) <= 1) ? lastSelectX : (cursorMapX + (lastSelectX - cursorMapX >> 1)));
					cursorMapY = ((Math.abs(targetY2 - cursorMapY) <= 1) ? targetY2 : (cursorMapY + (targetY2 - cursorMapY >> 1)));
					if (cursorMapX == lastSelectX && cursorMapY == targetY2) {
						advanceState((byte) 7);
					}
					boardWidget.update();
					return;
				}
				case 7: {
					handleComboInput();
					if (isKeyTriggered(16384)) {
						exitRequested2 = true;
						enterMenu(3);
						return;
					}
					if (isKeyTriggered(1966420)) {
						byte b = -1;
						// If several of these keys trigger in the same tick, the last matching
						// check wins. A negative result leaves the selection unchanged.
						if (isKeyTriggered(262160)) {
							b = (byte) lookupStat(currentLevel, 1);
						}
						if (isKeyTriggered(524352)) {
							b = (byte) lookupStat(currentLevel, 2);
						}
						if (isKeyTriggered(131076)) {
							b = (byte) lookupStat(currentLevel, 3);
						}
						if (isKeyTriggered(1048832)) {
							b = (byte) lookupStat(currentLevel, 4);
						}
						if (b >= 0) {
							selectColumn(b);
							enableItem(b);
						}
					}
					// Entering select mode requires the current row to be unlocked.
					if (isKeyTriggered(2129952) && (unlockedMask & (0x1 << currentLevel)) != 0x0) {
						setSelectMode(true);
					}
					mainMenuSprite.update();
					boardWidget.update();
					return;
				}
				case 8: {
					handleComboInput();
					if (isKeyTriggered(16384)) {
						setSelectMode(false);
						return;
					}
					moveCursor();
					handlePanelInput();
					detailWidget.update();
					if (cursorCol != cursorIndex) {
						showRowDetails((byte) cursorIndex);
					}
					if (isKeyTriggered(2129952) && isCellEnabled(currentLevel, cursorCol)) {
						enterMenu(5);
						return;
					}
					break;
				}
				case 9: {
					if (targetX == scrollX) {
						finishBonus();
						return;
					}
					// Same halving ease as the map cursor, but it snaps when under 2 away.
					// finishBonus runs on the tick after the target is reached, not on the same
					// tick.
					scrollX = ((Math.abs(targetX - scrollX) >= 2) ? (scrollX + (targetX - scrollX >> 1)) : targetX);
					break;
				}
				default:
					break;
			}
			return;
		}
		if (n == 3) {
			// Paint redraws everything only when all eight low dirty bits are set. Stage -1, set
			// by initGame, skips the title until a state is entered.
			if (((0xFF & dirtyFlags) == 0xFF) && stage >= 0) {
				drawTitleScreen(drawGraphics);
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
							drawGraphics.drawImage(screenImage, 0, 0, 0);
						} else {
							drawMapScreen(drawGraphics);
						}
						drawBackdrop(drawGraphics);
					}
					drawPanel(drawGraphics);
					if (stage == 4 && lastMenuPhase >= 4) {
						drawGraphics.drawImage(levelImage, 64, animTimer + panelHeight - 4, 33);
						return;
					}
					break;
				}
				case 6:
				case 7: {
					drawMapScreen(drawGraphics);
					return;
				}
				case 8: {
					drawDetailPanel(drawGraphics);
					return;
				}
				case 9: {
					// Graphics.translate is cumulative. The second translate places the next
					// screen 128 px to the right of the scrolled map. The final translate returns
					// x to zero, and the clip is reset to the full 128x128 screen.
					drawGraphics.translate(scrollX, 0);
					drawMapScreen(drawGraphics);
					drawGraphics.translate(128, 0);
					drawGraphics.setClip(0, 11, 128, 97);
					drawGraphics.drawImage(screenImage, 0, 0, 0);
					drawGraphics.translate(-drawGraphics.getTranslateX(), 0);
					drawGraphics.setClip(0, 0, 128, 128);
					break;
				}
				default:
					break;
			}
		}
	}

	private static void selectColumn(final byte currentLevel) {
		GameCanvas.currentLevel = currentLevel;
		final short start = GameCanvas.boardSprite.sequenceStarts[4];
		GameCanvas.lastSelectX = GameCanvas.boardSprite.pointX[start + currentLevel];
		GameCanvas.targetY2 = GameCanvas.boardSprite.pointY[start + currentLevel] + 11;
		GameCanvas.mainMenuSprite.setPosition(GameCanvas.lastSelectX, GameCanvas.targetY2);
		GameCanvas.pendingSfx = 5057;
		queueCue((byte)6);
		setMenuIds(8000, 5011);
	}

	private static void showRowDetails(final byte cursorCol) {
		GameCanvas.cursorCol = cursorCol;
		final int lookupCell = lookupCell(GameCanvas.currentLevel, GameCanvas.cursorCol, 0);
		openPanel(textOf(7000 + lookupCell), 0, 39, 128, 50, 48, (byte)0, 3);
		GameCanvas.pendingSfx = 5058;
		queueCue((byte)8);
		setMenuIds(5010, 5005);
		GameCanvas.detailWidget.setFrame(lookupCell, true);
		// Each column is 25 px wide. With cursorIndex 2, the widget sits at listX + 50.
		GameCanvas.detailWidget.setPosition(GameCanvas.listX + GameCanvas.cursorIndex * 25, 90);
	}

	private static void showChoices(final int n) {
		final int[] array = new int[5];
		for (byte b = 0; b < 5; ++b) {
			final int n2 = 5049 + (lookupCell(n, b, 0) - 0);
			// A negated id marks a cell that cannot be chosen, so the sign carries the enabled
			// state.
			array[b] = (isCellEnabled(GameCanvas.currentLevel, b) ? n2 : (-n2));
		}
		showList(array, 3, 90, 20, 5, GameCanvas.cursorCol, (byte)1);
	}

	private static void resetRowCells(final int n) {
		for (byte b = 0; b < 5; ++b) {
			byte b2;
			if (b < 3) {
				b2 = 1;
			}
			else {
				b2 = 0;
			}
			// The old level's cost is subtracted before the cell is overwritten. This keeps
			// cellPosY equal to the sum of costForLevel over all cells. The first three cells
			// restart at level 1, and the last two restart locked at 0.
			GameCanvas.cellPosY -= costForLevel(GameCanvas.cellLevels[n][b]);
			GameCanvas.cellLevels[n][b] = b2;
		}
		GameCanvas.cursorCol = 0;
		if (GameCanvas.currentScreen == 6) {
			final String s = textOf(5026 + (int)GameCanvas.currentLevel);
			openPanel(formatMessageById(5065, new String[] { s }), 6, 64, 116, -1, 9, (byte)0, 3);
			refreshStatusLine();
			GameCanvas.footerLine = "0%";
			queueCue((byte)2);
		}
	}

	private static void resetGame() {
		for (int i = 0; i < 7; ++i) {
			resetRowCells(i);
		}
		GameCanvas.bestScore = 500;
		GameCanvas.cellPosY = 0;
		GameCanvas.bonusMask = 0;
		GameCanvas.claimedMask = 0;
		GameCanvas.unlockedMask = 0;
		GameCanvas.bestLevel = 0;
		GameCanvas.currentLevel = 0;
		GameCanvas.lastSlot = 0;
		GameCanvas.cursorCol = 0;
		GameCanvas.claimedItems = 0;
		// Clearing this bitmask makes every one-time notice show again.
		GameCanvas.timestamp = 0L;
		GameCanvas.backupData = null;
		GameCanvas.cachedRowBytes = null;
		GameCanvas.dirtyLayout = false;
		for (int j = 0; j < 7; ++j) {
			if (isUnlocked(j, GameCanvas.bestScore, GameCanvas.cellPosY)) {
				final int n = 0x1 << j;
				GameCanvas.unlockedMask |= (byte)n;
			}
		}
		saveProgress();
		writeStatsRecord();
	}

	/**
	 * The cell level is b + 2, or 5 when b is at or past playerCount2 - 1. A lower level is a
	 * better upgrade, so an upgraded cell is only replaced by a lower level, and cellPosY moves by
	 * the cost difference: going from level 4 (200) to level 2 (1500) adds 1300. The price is
	 * charged in every case, and bestScore is clamped at 0.
	 */
	private static void upgradeCell(final byte b) {
		final byte b2 = cellLevels[currentLevel][cursorCol];
		final byte b7 = (b >= playerCount2 - 1) ? (byte) 5 : (byte) (b + 2);
		if (b2 < 2) {
			cellLevels[GameCanvas.currentLevel][GameCanvas.cursorCol] = b7;
			GameCanvas.cellPosY += costForLevel(b7);
		}
		else if (b7 < b2) {
			cellLevels[currentLevel][GameCanvas.cursorCol] = b7;
			GameCanvas.cellPosY += costForLevel(b7) - costForLevel(b2);
		}
		GameCanvas.cachedRowBytes = null;
		GameCanvas.bestScore -= getPrice(GameCanvas.currentLevel, GameCanvas.cursorCol);
		if (GameCanvas.bestScore < 0) {
			GameCanvas.bestScore = 0;
		}
	}

	private static final int costForLevel(final byte b) {
		if (b == 2) {
			return 1500;
		}
		if (b == 3) {
			return 900;
		}
		if (b == 4) {
			return 200;
		}
		return 0;
	}

	private static final int cellBonus(final byte b, final byte b2) {
		final byte b3 = cellLevels[b][b2];
		if (b3 == 2) {
			return 3;
		}
		if (b3 == 3) {
			return 2;
		}
		if (b3 == 4) {
			return 1;
		}
		return 0;
	}

	private static boolean isUnlocked(final int n, final int n2, final int n3) {
		// Row 0 needs only the score. Every other row also needs the previous row fully upgraded,
		// and row 6 additionally needs cellPosY of at least 35000.
		return (n < 1 || isFullyUpgraded(n - 1)) && n2 >= lookupStat(n, 0) && n3 >= ((n < 6) ? 0 : 35000);
	}

	private static boolean isCellEnabled(final byte b, final byte b2) {
		return (unlockedMask & (0x1 << (int)b)) != 0x0 && cellLevels[(int)b][(int)b2] != 0;
	}

	private static int pickFreeSlot() {
		int n = 0;
		int n2 = -1;
		for (int i = 0; i < 5; ++i) {
			if (cellLevels[currentLevel][i] >= 2) {
				++n;
			}
		}
		// Slot 3 opens when exactly two cells are upgraded. Slot 4 opens once slot 3 itself is
		// upgraded, and that check overrides the first. A slot is opened only while still locked
		// at 0, so each slot opens once.
		if (n == 2) {
			n2 = 3;
		}
		if (cellLevels[currentLevel][3] >= 2) {
			n2 = 4;
		}
		if (n2 >= 0 && cellLevels[currentLevel][n2] == 0) {
			cellLevels[GameCanvas.currentLevel][n2] = 1;
			return n2;
		}
		return -1;
	}

	private static String buildChoiceLabel(final int slot) {
		final String[] array;
		(array = new String[2])[0] = String.valueOf(slot + 1);
		array[1] = textOf(5049 + lookupCell(GameCanvas.currentLevel, slot, 0) - 0);
		return formatMessageById(5062, array);
	}

	private static boolean unlockNextItem() {
		// Unlocks at most one row per call and makes it current. Repeated calls from showNextEvent
		// pick up any further rows.
		for (byte b = 1; b < 7; ++b) {
			if (isUnlocked(b, GameCanvas.bestScore, GameCanvas.cellPosY) && (GameCanvas.unlockedMask & 0x1 << (int)b) == 0x0) {
				final int n = 0x1 << b;
				GameCanvas.unlockedMask |= (byte)n;
				// Only rows 1, 3, 5 and 6 carry an item, numbered 0 to 3. Any other row sets
				// pendingItem to -1, so no item dialog follows.
				final byte pendingItem = (byte)((b == 1) ? 0 : ((b == 3) ? 1 : ((b == 5) ? 2 : ((b == 6) ? 3 : -1))));
				GameCanvas.pendingItem = pendingItem;
				final String format = formatMessageById(5063, new String[] { nameOfItem(b) });
				openPanel(format, 6, 64, 116, -1, 9, (byte)0, 3);
				GameCanvas.cursorCol = 0;
				GameCanvas.lastSlot = 0;
				GameCanvas.currentLevel = b;
				GameCanvas.bestLevel = b;
				enableItem(GameCanvas.currentLevel);
				return true;
			}
		}
		return false;
	}

	private static String claimBonus() {
		// The claimed bit is set before the total is checked. A fully upgraded row whose total is
		// 0, for instance with all cells at level 5, is marked claimed and pays nothing.
		if (isFullyUpgraded(GameCanvas.currentLevel) && (GameCanvas.claimedItems & 0x1 << (int)GameCanvas.currentLevel) == 0x0) {
			final int n = 0x1 << (int)GameCanvas.currentLevel;
			GameCanvas.claimedItems |= (byte)n;
			final int totalLevel;
			if ((totalLevel = totalLevel(GameCanvas.currentLevel)) > 0) {
				// The payout is a percentage of the row's stat. A total of 66 with a stat of 1000
				// pays 660.
				final int n2 = totalLevel * lookupStat(GameCanvas.currentLevel, 6) / 100;
				GameCanvas.bestScore += n2;
				refreshStatusLine();
				final String[] array;
				(array = new String[3])[0] = formatThousands(n2);
				array[1] = nameOfItem(GameCanvas.currentLevel);
				array[2] = String.valueOf(totalLevel);
				return formatMessageById(5067, array);
			}
		}

		return null;
	}

	private static boolean isFullyUpgraded(final int n) {
		for (int i = 0; i < 5; ++i) {
			if (cellLevels[n][i] < 2) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasUpgrade(final int n) {
		for (int i = 0; i < 5; ++i) {
			if (cellLevels[n][i] >= 2) {
				return true;
			}
		}
		return false;
	}

	// Opens the next pending dialog event, if any.
	private static boolean showNextEvent() {
		int n = -1;
		if ((GameCanvas.timestamp & 0x1L) == 0x0L) {
			n = 0;
		}
		else if ((GameCanvas.timestamp & 0x2L) == 0x0L) {
			n = 1;
		}
		else if ((GameCanvas.timestamp & 0x4L) == 0x0L && hasUpgrade(GameCanvas.bestLevel)) {
			n = 2;
		}
		else if ((GameCanvas.timestamp & 0x8L) == 0x0L && isFullyUpgraded(GameCanvas.currentLevel)) {
			n = 3;
		}
		if (n != -1) {
			GameCanvas.timestamp |= 0x1L << n;
			openPanel(textOf(GameCanvas.TITLE_IDS[n]), 0, 17, 128, 95, 9, (byte)0, 6);
			advanceState((byte)5);
			GameCanvas.dirtyFlags |= 0xFF;
			return true;
		}
		final int pickFreeSlot = pickFreeSlot();
		showChoices(GameCanvas.currentLevel);
		if (pickFreeSlot != -1) {
			showChoices(GameCanvas.currentLevel);
			GameCanvas.pendingSfx = 5058;
			showRowDetails(cursorCol);
			queueCue((byte)0);
			setMenuIds(0, 0);
			GameCanvas.dirtyFlags |= 0xFF;
			drawTitleScreen(screenGraphics);
			drawDetailPanel(screenGraphics);
			openPanel(buildChoiceLabel(pickFreeSlot), 6, 64, 116, -1, 9, (byte)0, 17);
			return true;
		}
		final String claimBonus;
		if ((claimBonus = claimBonus()) != null) {
			openPanel(claimBonus, 6, 64, 116, -1, 9, (byte)0, 3);
			advanceState((byte)3);
			return true;
		}
		// The bonusMask bit makes each item's dialog appear only once, even if pendingItem is set
		// again.
		if (GameCanvas.pendingItem >= 0 && (GameCanvas.bonusMask & 0x1 << (int)GameCanvas.pendingItem) == 0x0) {
			GameCanvas.bonusMask |= (byte)(0x1 << (int)GameCanvas.pendingItem);
			final String s = formatMessageById(5064, new String[] { textOf(8032 + GameCanvas.pendingItem), formatThousands(GameCanvas.BONUS_THRESHOLDS[GameCanvas.pendingItem]) });
			GameCanvas.levelImage = loadImage(56 + GameCanvas.pendingItem);
			final String wrapped = GameCanvas.smallFont.wrapText(s, 108);
			GameCanvas.smallFont.layoutText(wrapped, -1, -1);
			// The panel height adds text, a 16 px margin and the image height. Its y of 64 - n2 /
			// 2 centres it on row 64.
			final int n2 = TextRenderer.lineHeight + 16 + GameCanvas.levelImage.getHeight();
			openPanel(wrapped, 6, 64 - n2 / 2, 116, n2, 9, (byte)0, 17);
			queueCue((byte)4);
			GameCanvas.pendingItem = -1;
			return true;
		}
		if (unlockNextItem()) {
			advanceState((byte)1);
			return true;
		}
		return false;
	}

	private static void initGame() {
		GameCanvas.mainMenuSprite = new Widget(GameCanvas.boardSprite);
		GameCanvas.mainMenuSprite.setFrame(0, true);
		GameCanvas.boardWidget = new Widget(GameCanvas.boardSprite);
		GameCanvas.boardWidget.setFrame(1, true);
		GameCanvas.boardWidget.setPosition(6, 11);
		GameCanvas.detailWidget = new Widget(GameCanvas.helpWidget);
		GameCanvas.pendingItem = -1;
		// Starts below every stage so nothing is painted until showNextEvent or selectColumn moves
		// to a real state.
		GameCanvas.stage = -1;
		GameCanvas.cursorMapX = 64;
		GameCanvas.cursorMapY = 59;
		GameCanvas.pendingSfx = 5057;
		refreshStatusLine();
		enableItem(GameCanvas.currentLevel);
		startSong(25, -1);
		if (!showNextEvent()) {
			// When returning from the menu opened in stage 7, the row details are reopened instead
			// of the map selection.
			if (GameCanvas.exitRequested2) {
				showRowDetails(GameCanvas.cursorCol);
				return;
			}
			selectColumn(GameCanvas.currentLevel);
		}
	}

	private static void refreshStatusLine() {
		GameCanvas.statusLine = formatMessageById(5068, new String[] { formatThousands(GameCanvas.bestScore), formatThousands(GameCanvas.cellPosY) });
	}

	private static void releaseResources2() {
		GameCanvas.mainMenuSprite = null;
		GameCanvas.boardWidget = null;
		GameCanvas.detailWidget = null;
		GameCanvas.boardSprite = null;
		GameCanvas.helpWidget = null;
		GameCanvas.footerLine = null;
		GameCanvas.statusLine = null;
		GameCanvas.detailLine = null;
		GameCanvas.textLine1 = null;
	}

	private static int totalLevel(final byte b) {
		int n = 0;
		for (byte b2 = 0; b2 < 5; ++b2) {
			n += cellBonus((byte)b, (byte)b2);
		}
		// A row scores at most 5 cells x 3 = 15, which maps to 100. For example, levels 2,2,3,4,4
		// give 10, and 10 * 100 / 15 = 66 after integer division.
		return n * 100 / 15;
	}

	private static String nameOfItem(final byte b) {
		return textOf(5026 + b);
	}

}
