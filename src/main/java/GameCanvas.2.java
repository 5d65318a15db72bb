import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	final static byte[][] SHAPE_DATA = { { 0, 1, 127, 1 }, { 0, 1, 0, 1 },
			{ 1, 1, 127, 0 }, { 1, 1, 127, 0 }, { 1, 1, 127, 0 },
			{ 0, 1, 1, 0 }, { 1, 0, 1, 1 }, { 2, 1, 0, 1 } };
	static final int[] RATE_TABLE = { 70, 80, 90 };
	static final int[] STEP_TABLE = { 5, 10, 20 };
	static final int[] VALUE_TABLE = { 500, 700, 1000, 20000, 300000 };
	static int[] counters = new int[10];
	static int selectedIndex = -1;
	static int currentScreen = 0;
	static int dirtyFlags = 0;
	static int maxLevel;
	static int countdown;
	static byte[] resourceData;
	static byte gameMode;
	static byte subMode;
	static int[] cellPositions;
	static byte[] levelData;
	static int[] bestScores;
	static String[][] stringTable;
	static DataInputStream resourceStream;
	static int rawKeyState;
	static int frameCounter2;
	static int keyState;
	static int keyWriteIndex;
	static int keyReadIndex;
	static int pressedOnce;
	static Random random;

	private static int[] bonusTable = null;

	static Sprite mainMenu;
	static Sprite backButton;
	static Sprite helpMenu;
	static String[] labels = new String[10];
	static int[] itemIds = new int[10];
	static int downMask;
	static int upMask;
	static int listX;
	static int listY;
	static int listStyle;
	static int itemCount;
	static int cursorIndex;
	static int cursorPos;
	static int cursorCol2;
	static int frameCounter3;
	static byte currentStage;
	static int arrowLeftX;
	static int arrowRightX;
	static int arrowY;
	static Sprite cursorWidget;
	static TextRenderer currentLevel3;
	private static boolean cheatsEnabled = false;
	private static boolean cheatToggle = false;
	private static int cheatMessageTimer;
	// Key sequences of the cheat codes; sequence 0 enables all the others.
	private static final int[][] CHEAT_SEQUENCES = { { 128, 8, 512, 2, 2 }, { 2048, 1, 2 }, { 2048, 1, 4 },
			{ 2048, 1, 8 }, { 2048, 1, 16 }, { 2048, 1, 32 }, { 2048, 1, 128 }, { 2048, 1, 256 },
			{ 2048, 1, 512 }, { 2048, 1, 1 }, { 2048, 1, 1024 } };
	private static int[] cheatProgress = new int[GameCanvas.CHEAT_SEQUENCES.length];
	private static byte[] cachedRowBytes;
	private static byte[] backupData;
	private static int pendingAction = 0;
	private static int pendingCommand;
	private static boolean dirtyLayout;
	private static boolean debugMode;
	private static long timestamp;
	static Marker frameSelected;
	static Unit[] animations;
	private static Unit animationSelected;
	static Team[] effects;
	private static byte activeIndex;
	private static byte inputMode;
	private static byte forcedIndex;
	private static byte lastSide;
	private static byte winningSide;
	private static boolean hasBonus;
	static byte mode;
	static byte animationCount;
	static byte playerCount;
	static int scoreGoal;
	private static Sprite endWidget;
	private static int menuTop;
	private static byte[][] cellLevels = new byte[7][5];
	private static byte unlockedMask;
	private static byte bestLevel;
	private static byte claimedItems;
	private static byte lastSlot;
	private static int bestScore;
	private static int bonusPoints;
	private static byte currentLevel;
	private static byte cursorCol;
	private static byte bonusMask;
	private static byte claimedMask;
	static GloftDOFE midlet;
	private static TextRenderer defaultTextRenderer;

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
	private static final int KEY_SOFT2 = 0x4000;
	private static final int KEY_SOFT1 = 0x8000;
	private static final int KEY_UP = 0x20000;
	private static final int KEY_LEFT = 0x40000;
	private static final int KEY_RIGHT = 0x80000;
	private static final int KEY_DOWN = 0x100000;
	private static final int KEY_FIRE = 0x200000;

	/**
	 * Negative codes are the device's direction, fire and soft keys; 42, 35 and 48 to 57 are the
	 * character codes of '*', '#' and '0' to '9'. Unmapped keys give 0, which matches no flag.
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

	private static boolean isKeyActive(int keyFlag) {
		if ((pressedOnce & keyFlag) != 0)
			return true;
		if ((keyState & keyFlag) != 0)
			return true;
		return false;
	}

	/**
	 * Unlike isKeyActive, a held key counts only in the frame where it is in keyState but not in
	 * frameCounter2, or when it was latched in pressedOnce.
	 */
	private static boolean isKeyTriggered(int keyFlag) {
		if ((pressedOnce & keyFlag) != 0)
			return true;
		if (((keyState & ~frameCounter2) & keyFlag) != 0)
			return true;
		return false;
	}

	private static boolean hasAnyInput() {
		if (pressedOnce != 0)
			return true;
		if ((keyState & ~frameCounter2) != 0)
			return true;
		return false;
	}

	/**
	 * Moving the read index up to the write index drops any queued key events.
	 */
	private static void clearInputState() {
		keyReadIndex = keyWriteIndex;
		keyState = 0;
		frameCounter2 = 0;
		pressedOnce = 0;
	}

	private static TextRenderer createTextRenderer(int resId) {
		TextRenderer renderer = new TextRenderer();

		renderer.load(loadResource(resId), 0);

		return renderer;
	}

	/**
	 * Replaces "%N" (one digit) with args[N]. Placeholders whose digit is at or past args.length
	 * are left as they are. Example: "Level %0" with {"3"} gives "Level 3".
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
		return formatMessage(lookupString(resId), args);
	}

	static int randomRange(int min, int max) {
		if (random == null) {
			random = new Random();
		}
		// Both bounds are inclusive: randomRange(2, 5) yields 2 to 5.
		return min + Math.abs(random.nextInt()) % (max - min + 1);
	}

	/**
	 * Vibrates only when debugMode is set.
	 */
	private static void vibrate2(int duration) {
		if (!debugMode)
			return;
		Display.getDisplay(midlet).vibrate(duration);
	}

	/**
	 * Alpha 0x88 with processAlpha true draws a translucent dark layer. It is tiled in 16x16
	 * blocks over the 128x128 area, reusing one lazily built tile.
	 */
	private static final void drawBackdrop(Graphics g) {
		if (bonusTable == null) {
			bonusTable = new int[16 * 16];
			for (int i = 0; i < bonusTable.length; i++)
				bonusTable[i] = 0x88000000;
		}
		for (int y = 0; y < 128; y += 16) {
			for (int x = 0; x < 128; x += 16)
				g.drawRGB(bonusTable, 0, 16, x, y, 16, 16, true);
		}
	}

	/**
	 * All multi-byte fields are little-endian, low byte first; the read methods below must use the
	 * same order.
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
	 * The result is a signed short, so bytes 0xFF 0xFF read as -1.
	 */
	private static final short readShort2(byte[] buffer, int offset) {
		byte b1 = buffer[offset++];
		byte b2 = buffer[offset++];
		return (short) (b1 & 0xFF | (b2 & 0xFF) << 8);
	}

	private static void fillRowBackground(Graphics g, int yOff) {
		g.setColor(0x010430);
		g.fillRect(0, 0, 128, yOff);
	}

	// Inserts a comma between each group of three digits.
	private static final String formatThousands(int value) {
		StringBuffer buffer = new StringBuffer(String.valueOf(value));
		// A leading minus sign is not counted as a digit. For 1234567: 2 groups, giving
		// "1,234,567"; for -1234: 1 group, giving "-1,234".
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
		frameCounter3 = count;
	}

	/**
	 * Labels are looked up by absolute id, so disabled (negated) items keep their text. The arrays
	 * hold at most 10 items.
	 */
	private static void addItem(int resId) {
		if (resId != 0) {
			itemIds[itemCount] = resId;
			labels[itemCount++] = lookupString(Math.abs(resId));
		}
	}

	private static int selectItem(int index) {
		cursorIndex = index;
		cursorPos = itemIds[index];
		return cursorPos;
	}

	private static int findItemIndex(int resId) {
		for (int i = 0; i < itemCount; i++) {
			if (itemIds[i] == resId) {
				cursorIndex = i;
				cursorPos = resId;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only the first match is negated; an item that is already disabled no longer matches.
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
	 * Returns true only when confirm is pressed on an enabled item (non-negative id). cursorCol2
	 * is the first visible row and frameCounter3 the visible count. With 8 items and 5 visible,
	 * pressing up at index 0 moves to index 7 and scrolls the window to start at 3.
	 */
	private static boolean moveCursor() {
		if (isKeyTriggered(downMask)) {
			if (cursorIndex - cursorCol2 >= frameCounter3 - 1)
				cursorCol2++;
			cursorIndex = (cursorIndex + 1) % itemCount;
			if (cursorIndex == 0)
				cursorCol2 = 0;
		} else if (isKeyTriggered(upMask)) {
			if (cursorIndex == cursorCol2) {
				if (cursorCol2 == 0)
					cursorCol2 = itemCount - frameCounter3;
				else
					cursorCol2--;
			}
			if (cursorIndex == 0)
				cursorIndex = itemCount - 1;
			else
				cursorIndex--;
		} else if (isKeyTriggered(2129952) && itemIds[cursorIndex] >= 0) {
			return true;
		}
		// The cell row of stage 1 does not reset the cursor widget or request a list redraw.
		if (currentStage != 1) {
			cursorWidget.reset();
			dirtyFlags |= 1;
		}
		cursorPos = itemIds[cursorIndex];
		return false;
	}

	/**
	 * Bit 1 of dirtyFlags requests this redraw and is cleared once done. In stage 1 the five cells
	 * are laid out 25 px apart and the selected one is skipped here.
	 */
	private static void drawList(Graphics g) {
		if ((dirtyFlags & 1) != 1)
			return;
		if (currentStage == 1) {
			int xx = listX;
			for (byte i = 0; i < 5; i++) {
				if (i != cursorIndex)
					drawCell(g, xx, 90, i, false);
				xx += 25;
			}
		}
		else {
			int x = listX;
			int y = listY;
			int lineHeight = currentLevel3.lineHeight;
			for (int i = cursorCol2; i < cursorCol2 + frameCounter3; i++) {
				if (i == cursorIndex) {
					g.setColor(0x007DD4);
					g.fillRect(0, y, 128, lineHeight - 1);
					g.setColor(0x52BAFF);
					g.drawRect(0, y - 1, 127, lineHeight);
					// Style 20 draws only the left arrow; style 17 also draws a right one. Arrows
					// sit 6 px outside half of widgetA.
					if (listStyle == 20) {
						arrowLeftX = listX - 4 - 2;
					} else {
						currentLevel3.setLabel(labels[i], -1, -1);
						arrowLeftX = x - (TextRenderer.widgetA >> 1) - 6;
						arrowRightX = x + (TextRenderer.widgetA >> 1) + 6;
					}
					arrowY = y - 5 + (lineHeight >> 1);
					cursorWidget.setPosition(arrowLeftX, arrowY);
					cursorWidget.paint(g);
					if (listStyle == 17) {
						cursorWidget.setPosition(arrowRightX, arrowY);
						cursorWidget.paint(g);
					}
				}
				currentLevel3.drawLabel(g, labels[i], x, y, listStyle, itemIds[i] < 0 ? 2
						: 0);
				y += lineHeight;
			}
		}
		dirtyFlags &= ~1;
	}

	/**
	 * Zero ids are skipped, so startIndex counts only the items that were added. A count of -1, or
	 * one above the item count, shows every item. If startIndex lies past the first page, the
	 * window is placed so the cursor sits near its middle; with 5 visible and startIndex 7, the
	 * window starts at 5.
	 */
	private static void showList(int[] items, int x, int y, int style, int count, int startIndex,
			byte stage) {
		listStyle = style;
		listX = x;
		listY = y;
		currentStage = stage;
		downMask = currentStage == 1 ? KEY_RIGHT | KEY_NUM6 : KEY_DOWN
				| KEY_NUM8;
		upMask = currentStage == 1 ? KEY_LEFT | KEY_NUM4 : KEY_UP
				| KEY_NUM2;
		currentLevel3 = defaultTextRenderer;
		resetItems();
		for (int i = 0; i < items.length; i++)
			addItem(items[i]);
		if (count == -1 || count > itemCount)
			count = itemCount;
		setVisibleCount(count);
		selectItem(startIndex);
		if (cursorIndex >= frameCounter3) {
			cursorCol2 = cursorIndex - frameCounter3 / 2;
			if (cursorCol2 < 0)
				cursorCol2 = 0;
		} else
			cursorCol2 = 0;
		int arrowX = x;
		int arrowYTop = listY - 1;
		int arrowYBottom = listY + (frameCounter3 * currentLevel3.lineHeight) - 2;
		mainMenu.setPosition(arrowX, arrowYTop);
		backButton.setPosition(arrowX, arrowYBottom);
	}

	/**
	 * Centres the list on listY and moves listY to the first row, so calling it twice shifts the
	 * list again. With 4 rows of height 12 and flag set: total = 48 + 18 = 66, menuTop = listY -
	 * 33, first row at menuTop + 18.
	 */
	private static int layoutList(boolean flag) {
		int count = itemCount;
		if (count > frameCounter3)
			count = frameCounter3;
		int total = count * currentLevel3.lineHeight
				+ (flag ? 3 : 0) * currentLevel3.lineHeight / 2;
		menuTop = listY - total / 2;
		listY = menuTop + (flag ? 3 * currentLevel3.lineHeight / 2 : 2);
		return total;
	}

	/**
	 * Each sequence keeps its own progress, and a triggered key that isn't the next expected one
	 * resets that sequence to its start. While sequence 0 is incomplete the loop returns at index
	 * 1, so no other sequence advances. Completing one returns true even when the current screen
	 * ignores it.
	 */
	private static boolean checkCheatCodes() {
		if (!hasAnyInput()) {
			return false;
		}
		for (int i = 0; i < CHEAT_SEQUENCES.length; i++) {
			if (i > 0 && !cheatsEnabled) {
				return false;
			}
			if (isKeyTriggered(CHEAT_SEQUENCES[i][cheatProgress[i]])) {
				cheatProgress[i]++;
				if (cheatProgress[i] >= CHEAT_SEQUENCES[i].length) {
					// Only the completed sequence and the ones after it restart; earlier sequences
					// keep their progress.
					for (int j = i; j < CHEAT_SEQUENCES.length; j++) {
						cheatProgress[j] = 0;
					}
					switch (i) {
					case 0:
						cheatsEnabled = true;
						vibrate2(400);
						break;
					case 1:
					case 2:
						if (currentScreen == 4) {
							// Sequence 1 awards a quarter of scoreGoal and sequence 2 the full
							// goal, both to player 0. Modes 6 and 7 swap the sides, giving it to
							// every other player.
							int bonus = i == 1 ? scoreGoal / 4 : scoreGoal;
							for (int p = 0; p < playerCount; p++) {
								if (mode != 6 && mode != 7) {
									effects[p].roundScore = p == 0 ? bonus : 0;
								} else {
									effects[p].roundScore = p == 0 ? 0 : bonus;
								}
								effects[p].totalScore += effects[p].roundScore;
							}
							winningSide = 0;
							endRound();
						}
						break;
					case 3:
					case 4:
						if (currentScreen == 4) {
							int bonus = i == 3 ? scoreGoal / 2 : scoreGoal;
							for (int p = 0; p < playerCount; p++) {
								if (mode != 6 && mode != 7) {
									effects[p].roundScore = p != 0 ? bonus : 0;
								} else {
									effects[p].roundScore = p != 0 ? 0 : bonus;
								}
								effects[p].totalScore += effects[p].roundScore;
							}
							winningSide = 1;
							endRound();
						}
						break;
					case 5:
						if (currentScreen == 4) {
							finishMatch();
							endWidget.active = true;
						}
						break;
					case 6:
						if (currentScreen == 6 && (unlockedMask & 1 << cursorCol) != 0) {
							for (int k = 0; k < 5; k++) {
								if (cellLevels[cursorCol][k] == 0) {
									cellLevels[cursorCol][k] = 1;
								}
							}
							refreshCell(cursorCol);
							showLevelInfo(currentLevel);
							dirtyFlags |= 1;
						}
						break;
					case 7:
						if (currentScreen == 12) {
							for (int k = 0; k < itemCount; k++) {
								bonusMask |= 1 << k;
								enableItem(8032 + k);
							}
							rebuildMenu(0);
						}
						break;
					case 8:
						if (currentScreen == 6 && gameMode == 7) {
							if ((unlockedMask & 1 << cursorCol) == 0) {
								bestScore = computeScore(cursorCol, 0);
								// Unlocking cell 6 or beyond raises bonusPoints to at least 35000.
								if (cursorCol >= 6 && bonusPoints < 35000) {
									bonusPoints = 35000;
								}
								unlockedMask |= 1 << cursorCol;
							}
							selectCell(cursorCol);
							updateCellInfo(cursorCol);
							refreshMap();
						}
						break;
					case 9:
						if (currentScreen == 6) {
							for (int k = 0; k < 7; k++) {
								if ((unlockedMask & 1 << k) == 0) {
									bestScore = computeScore(k, 0);
									if (k >= 6 && bonusPoints < 35000) {
										bonusPoints = 35000;
									}
									unlockedMask |= 1 << k;
								}
							}
							selectCell(cursorCol);
							refreshMap();
						}
						break;
					case 10:
						if (currentScreen == 4) {
							cheatToggle = !cheatToggle;
							cheatMessageTimer = 4000;
							triggerEvent(activeIndex, (byte) 7, true);
							showMessage((byte) 13);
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

	// Progress record layout: masks at 0-2 and 54-56, cell levels from 3,
	// best score at 38, bonus points at 42, timestamp at 46.
	private static void saveProgress() {
		if (!dirtyLayout) {
			try {
				RecordStore.deleteRecordStore("GLDFP");
			} catch (Exception e) {
			}
			return;
		}
		try {
			byte[] data = new byte[57];
			data[0] = unlockedMask;
			data[1] = claimedItems;
			data[2] = lastSlot;
			data[54] = bonusMask;
			data[55] = claimedMask;
			data[56] = bestLevel;
			writeLong(data, 46, timestamp);
			writeInt(data, 38, bestScore);
			writeInt(data, 42, bonusPoints);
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

	/**
	 * A record shorter than 57 bytes makes this return false, possibly after some fields were
	 * already overwritten.
	 */
	private static boolean loadProgress() {
		try {
			byte[] data = readRecord("GLDFP");
			unlockedMask = data[0];
			claimedItems = data[1];
			lastSlot = data[2];
			bonusMask = data[54];
			claimedMask = data[55];
			bestLevel = data[56];
			timestamp = readLong(data, 46);
			bestScore = readInt(data, 38);
			bonusPoints = readInt(data, 42);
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
	 * above 32767 wrap. writeUnit returns the offset after what it wrote.
	 */
	private static void buildGameState() {
		if (cachedRowBytes == null) {
			cachedRowBytes = new byte[150];
		}
		int offset = 0;
		cachedRowBytes[offset++] = activeIndex;
		cachedRowBytes[offset++] = inputMode;
		cachedRowBytes[offset++] = forcedIndex;
		cachedRowBytes[offset++] = lastSide;
		cachedRowBytes[offset++] = (byte) (hasBonus ? 1 : 0);
		for (int i = 0; i < playerCount; i++) {
			Team team = effects[i];
			writeShort(cachedRowBytes, offset, (short) team.roundScore);
			offset += 2;
			writeShort(cachedRowBytes, offset, (short) team.totalScore);
			offset += 2;
			offset = writeUnit(cachedRowBytes, offset, team.unit, false);
		}
		offset = writeUnit(cachedRowBytes, offset, animationSelected, false);
		// No selected frame is stored as -1.
		cachedRowBytes[offset++] = frameSelected == null ? (byte) -1 : frameSelected.ownerIndex;
		for (int i = 0; i < animationCount; i++) {
			offset = writeUnit(cachedRowBytes, offset, animations[i], true);
		}
	}

	/**
	 * Writes the snapshot from the last buildGameState. If none was built, or dirtyLayout is
	 * clear, the record is deleted instead.
	 */
	private static void writeStatsRecord() {
		if (!dirtyLayout || cachedRowBytes == null) {
			try {
				RecordStore.deleteRecordStore("GLDFI");
			} catch (Exception e) {
			}
		} else {
			try {
				writeRecord("GLDFI", cachedRowBytes);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The raw bytes are kept in backupData; it is null when the record can't be read.
	 */
	private static boolean loadStatsRecord() {
		try {
			backupData = readRecord("GLDFI");
			return true;
		} catch (Exception e) {
		}
		backupData = null;
		return false;
	}
}
