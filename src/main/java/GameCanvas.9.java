import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  static final int[] LEVEL_SCORES = new int[] {0, 500, 1000, 3000, 12000, 60000, 230000};
  static final int[] levelCosts = new int[] {50, 150, 450, 1350, 4050, 12150, 36450};
  static final byte[] CELL_TYPES =
      new byte[] {6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2, 6, 6, 1, 3, 3, 3, 6, 0, 5, 4, 0, 0};
  static final int[] BONUS_THRESHOLDS = new int[] {500, 700, 1000, 20000, 300000};
  static int[] highScores = new int[10];
  static int selectedIndex = -1;
  static int currentScreen = 0;
  static int dirtyFlags = 0; // one bit per screen region that needs repainting
  static byte[] saveData;
  static byte lastMenuPhase;
  static int[] cellPositions;
  static int[] bestScores;
  static int levelIndex;
  static int animTimer;
  static int coinCount;
  static int count;
  private static int[] bonusTable = null;
  static TextRenderer iconRenderer;
  static Widget mainMenu;
  static Widget backButton;
  static Widget helpMenu;
  static Widget dialogMenu;
  static int cursorIndex;
  static int cursorCol2;
  static int frameCounter3;
  static TextRenderer currentLevel3;
  private static final int[][] SPRITE_DEFS =
      new int[][] {
        {128, 8, 512, 2, 2},
        {2048, 1, 2},
        {2048, 1, 4},
        {2048, 1, 8},
        {2048, 1, 16},
        {2048, 1, 32},
        {2048, 1, 128},
        {2048, 1, 256},
        {2048, 1, 512},
        {2048, 1, 1},
        {2048, 1, 1024}
      };
  private static int panelHeight2;
  private static TextRenderer activeRenderer;
  private static String statusText;
  private static String bodyText;
  private static boolean dirtyLayout;
  private static byte hasHelpText;
  static boolean bonusRound;
  static byte mode;
  static byte playerCount;
  private static int offsetX;
  private static int dragX;
  private static TextRenderer fourthPanel;
  private static TextRenderer[] fonts;
  static Image background;
  static Graphics screenGraphics;
  private static final int MENU_ITEMS = lastMenuIndex + 1;
  private static byte currentChoiceKind;
  private static byte[][] cellLevels = new byte[7][5];
  private static byte unlockedMask;
  private static int bestScore;
  private static int cellPosY;
  private static byte cursorCol;
  private static byte currentLevel;
  private static int animX;
  private static int animY;
  private static int lastSelectX;
  private static int pendingSfx;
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
  private static byte pageSelection;
  private static boolean isNewEntry;
  static String headerText;
  private static String footerText;
  private static byte currentLevel2;
  private static byte musicSetting;
  private static byte panelSlot;
  private static int bonusLevel;
  private static byte fieldIndex;
  private static byte editOption;
  private static byte editLook;
  private static byte editOverlay;
  private static int editSetting;
  private static StringBuffer logBuffer;
  private static StringBuffer valueBuffer;
  private static int lastChar;
  private static int charRepeat;
  private static int charTimer;
  private static Widget leftSpinner;
  private static Widget rightSpinner;
  private static int panelY;
  static Graphics drawGraphics;
  static int frameCounter;
  private static TextRenderer smallFont;
  private static TextRenderer bodyRenderer;
  private static TextRenderer defaultTextRenderer;

  private static void drawMapScreen(Graphics g) {
    g.setClip(0, 11, 128, 97);

    boardSprite.drawFrame(g, 8, 0, 11, 0, 0, 0);

    int centerX = animX + 4;
    int centerY = animY + 4;
    g.setColor(16777215);
    // The crosshair lines stop 2 px short of the 8x8 marker on each side.
    g.drawLine(centerX, 11, centerX, animY - 2);
    g.drawLine(centerX, animY + 8 + 2, centerX, 128);
    g.drawLine(0, centerY, animX - 2, centerY);
    g.drawLine(animX + 8 + 2, centerY, 128, centerY);

    boardSprite.drawFrame(g, 3, animX, animY, 0, 0, 0);

    int idx = boardSprite.groupStart[4];
    int n = boardSprite.groupSize[4];
    // Group 4 frame positions are relative to the map area, which starts at y 11. setSelectMode
    // adds the same 11 to animY.
    g.translate(0, 11);
    for (int i = 0; i < n; i++) {
      // The first 7 frames show each level's unlocked or locked state from unlockedMask. The next
      // 7 are level labels, with the current level using the variant 7 frames later.
      if (i < 7) {
        boardSprite.drawFrameAt(
            g, (unlockedMask & (1 << i)) != 0 ? 0 : 2, boardSprite.frameX[idx], boardSprite.frameY[idx], 0);
      } else if (i < 14) {
        boardSprite.drawFrameAt(
            g, boardSprite.frameIds[idx] + ((i - 7 == currentLevel) ? 7 : 0), boardSprite.frameX[idx],
            boardSprite.frameY[idx], 0);
      } else {
        boardSprite.drawFrameAt(g, boardSprite.frameIds[idx], boardSprite.frameX[idx], boardSprite.frameY[idx], 0);
      }
      idx++;
    }
    g.translate(0, -11);
    // The menu sprite appears only once the marker has reached the selected level and that level
    // is unlocked.
    if (animX == lastSelectX && (unlockedMask & (1 << currentLevel)) != 0) {
      mainMenuSprite.draw(g);
    }

    boardWidget.draw(g);
    if (hasHelpText == 0) {
      bodyRenderer.drawText(g, statusLine, 1, 85, 20);
    }
    g.setClip(0, 0, 128, 128);
  }

  private static void drawDetailPanel(Graphics g) {
    byte b = cellLevels[currentLevel][cursorCol];
    // Bit 0 of dirtyFlags asks for the panel background and text to be repainted.
    if ((1 & dirtyFlags) == 1) {
      g.setColor(66608);
      g.fillRect(0, 11, 128, 97);
      if (b != 0) {
        bodyRenderer.drawTextStyled(g, getMessage(5049 + lookupCell(currentLevel, cursorCol, 0)), 64, 16, 17, 0);
        int i2 = b == 1 ? 5086 : 5087;
        bodyRenderer.drawTextStyled(
            g, new StringBuffer().append("(").append(getMessage(i2)).append(")").toString(), 64, 26,
            17, 2);
      }
      drawList(g);
      drawMenuArrows(g);
    }
    drawCell(g, detailWidget.x, detailWidget.y, cursorCol, true);
    // Locked cells return early and never draw the panel.
    if (cellLevels[currentLevel][cursorCol] == 0) {
      // blink the locked marker
      if ((frameCounter % 6) >= 3) {
        boardSprite.drawFrame(g, 9, 64, 39, 0, 0, 0);
        return;
      }
      g.setColor(66608);
      g.fillRect(0, 39, 128, 50);
      return;
    }
    drawPanel(g);
  }

  private static void drawCell(Graphics g, int x, int y, byte col, boolean flag) {
    byte b = cellLevels[currentLevel][col];
    helpWidget.drawFrameAt(g, b == 1 ? 0 : 1, x, y, 0);
    // Limits the cell contents to the 20x14 interior of the frame.
    g.setClip(x + 1, y + 1, 20, 14);
    if (b == 0) {
      g.setColor(0);
      g.fillRect(x, y, 22, 16);
      boardSprite.drawFrame(g, 9, x + 11, y, 0, 0, 0);
    } else if (flag) {
      detailWidget.draw(g);
    } else {
      helpWidget.drawFrame(g, 1 + lookupCell(currentLevel, col, 0), x, y, 0, 0, 0);
    }
    g.setClip(0, 0, 128, 128);
    if (flag) {
      helpWidget.drawFrame(g, 0, x, 90, 0, 0, 0);
    }
    if (b >= 2) {
      // The badge frame is 69 + b, so level 2 draws frame 71.
      helpWidget.drawFrame(g, 69 + 2 + b - 2, x, y, 0, 0, 0);
    }
  }

  private static void setSelectMode(boolean flag) {
    int i;
    if (flag) {
      offsetX = 0;
      dragX = -128;
      for (byte b = 0; b < 5; b = (byte) (b + 1)) {
        // Focus goes to the first enabled column whose level is below 2. If there is none,
        // cursorCol keeps its previous value.
        if (isCellEnabled(currentLevel, b) && cellLevels[currentLevel][b] < 2) {
          cursorCol = b;
          break;
        }
      }
      showChoices(currentLevel);
      showRowDetails(cursorCol);
      i = 8;
    } else {
      offsetX = -128;
      dragX = 0;
      int k = boardSprite.groupStart[4];
      animX = boardSprite.frameX[k + currentLevel];
      animY = boardSprite.frameY[k + currentLevel] + 11;
      selectColumn(currentLevel);
      i = 7;
    }
    setFocusDelay((byte) i);
    // Marks both regions dirty before the immediate redraw below.
    dirtyFlags |= 3;
    drawDetailPanel(screenGraphics);
    refreshPanel((byte) 9);
  }

  private static void drawTitleScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    boardSprite.drawFrameAt(g, 21, 0, 0, 0);
    boardSprite.drawFrameAt(g, 29, 0, 108, 0);
    defaultTextRenderer.drawText(g, textLine1, 2, 114, 6);
    // The footer is drawn only when the current level is locked or there is no help text.
    if ((unlockedMask & (1 << currentLevel)) == 0 || hasHelpText == 0) {
      defaultTextRenderer.drawText(g, footerLine, 125, 114, 10);
    }
    defaultTextRenderer.drawTextStyled(g, getMessage(pendingSfx), 64, 6, 3, 0);
    drawMenuArrows(g);
  }

  private static void buildStatusText(byte b) {
    String s2;
    textLine1 = nameOfItem(b);
    // Unlocked items show a percentage. Locked ones build the unlock text, naming the previous
    // item, wrapped to 96 px, and item 6 uses its own message.
    if ((unlockedMask & (1 << b)) != 0) {
      s2 = new StringBuffer().append(String.valueOf(totalLevel(b))).append("%").toString();
    } else {
      int i = b == 6 ? 5061 : 5060;
      detailLine =
          formatMessageById(
              i,
              new String[] {
                formatThousands(lookupStat(b, 0)), formatThousands(35000),
                nameOfItem((byte) (b - 1))
              });
      detailLine = smallFont.wrapText(detailLine, 96);
      s2 = getMessage(5059);
    }
    footerLine = s2;
  }

  private static void updateScreen(int i) {
    switch (i) {
      case 2:
        if (isKeyTriggered(786512)) {
          if (isNewEntry) {
            pageSelection = (byte) wrapValue(pageSelection, 0, 2);
          } else {
            pageSelection = (byte) wrapValue(pageSelection, 0, 8);
          }
          refreshTitleText();
        }
        handlePanelInput();
        if (isKeyTriggered(16384)) {
          confirmSelection();
          // confirmSelection may change currentScreen, so this is read after it.
          if (currentScreen != 5) {
            showScreen((byte) 1);
          } else {
            buildStatusPanel(currentChoiceKind);
            if (!isNewEntry) {
              selectItem(MENU_ITEMS);
            }
          }
        }
        helpMenu.update();
        dialogMenu.update();
        break;
      case 0:
        setMenuIds(5002, 0);
        pageSelection = 0;
        refreshTitleText();
        smallFont.measureText(statusText, -1, -1);
        // Arrows sit symmetrically around centre 64, 5 px beyond the title's edges. A 40 px title
        // gives j = 25, putting the arrows at x 39 and 89.
        int j = TextRenderer.lastTextWidth / 2 + 5;
        helpMenu.setPosition(64 - j, 7);
        dialogMenu.setPosition(64 + j, 7);
        break;
      case 3:
        if ((0xff & dirtyFlags) == 255) {
          drawGraphics.setColor(0);
          drawGraphics.fillRect(0, 0, 128, 128);
          drawMenuArrows(drawGraphics);
        }
        drawPanel(drawGraphics);
        drawGraphics.setColor(0);
        drawGraphics.fillRect(0, 2, 128, 10);
        smallFont.drawTextStyled(drawGraphics, statusText, 64, 7, 3, 1);
        helpMenu.draw(drawGraphics);
        dialogMenu.draw(drawGraphics);
        break;
      case 1:
        statusText = null;
        bodyText = null;
        break;
      default:
        break;
    }
  }

  private static void refreshTitleText() {
    if (isNewEntry) {
      bodyText =
          pageSelection == 0
              ? buildDetailText()
              : pageSelection == 1 ? buildHelpText(mode) : buildDefaultText();
      statusText =
          new StringBuffer()
              .append(getMessage(8010))
              .append(" ")
              .append(String.valueOf(pageSelection + 1))
              .append("/3")
              .toString();
    } else {
      // Without a new entry there are 9 pages (0 to 8): page 0 is the general text and pages 1 to
      // 8 show help index pageSelection - 1. This matches wrapValue(pageSelection, 0, 8) above. A
      // new entry has 3 pages, matching the 0..2 range.
      bodyText = pageSelection == 0 ? buildDefaultText() : buildHelpText(pageSelection - 1);
      statusText =
          new StringBuffer()
              .append(getMessage(8010))
              .append(" ")
              .append(String.valueOf(pageSelection + 1))
              .append("/")
              .append(String.valueOf(9))
              .toString();
    }
    // Setting all eight bits forces the full repaint in updateScreen case 3.
    openPanel(bodyText, 0, 15, 128, 94, 0, (byte) 0, 6);
    dirtyFlags |= 0xff;
  }

  private static String buildDetailText() {
    return formatMessage(
        getMessage(5073 + hasHelpText),
        new String[] {
          nameOfItem(currentLevel), String.valueOf(cursorCol + 1),
          formatThousands(cellValue(currentLevel, cursorCol)), getMessage(5049 + mode),
          String.valueOf(lookupCell(currentLevel, cursorCol, 1)), String.valueOf(playerCount),
          new StringBuffer()
              .append(String.valueOf(lookupCell(currentLevel, cursorCol, 3)))
              .append(bonusRound ? new StringBuffer().append("\n").append(getMessage(5088)).toString() : "")
              .toString(),
          formatThousands(bestScore), formatThousands(cellPosY),
          new StringBuffer().append("^").append(String.valueOf(1)).toString()
        });
  }

  private static String buildHelpText(int i) {
    String s2 =
        new StringBuffer()
            .append("^")
            .append(String.valueOf(3))
            .append(getMessage(5049 + i))
            .toString();
    String[] foo =
        i == 2 ? new String[] {"5", "10", "15", "20"} : i == 3 ? new String[] {"3", "6", "9", "12"} : null;
    // Each help entry is preceded by a blank line. Only entries 6018 and 6020 are filled in, from
    // the number set chosen by i.
    for (int j = 0; j < helpTextIds[i].length; j++) {
      String prefix = new StringBuffer().append(s2).append("\n\n").toString();
      String s3 = getMessage(helpTextIds[i][j]);
      if (helpTextIds[i][j] == 6018 || helpTextIds[i][j] == 6020) {
        s3 = formatMessage(s3, foo);
      }
      s2 = new StringBuffer().append(prefix).append(s3).toString();
    }
    return s2;
  }

  private static String buildDefaultText() {
    String s2 = getMessage(6026);
    String s3 = getMessage(6027);
    return formatMessage(getMessage(6025), new String[] {String.valueOf(1), String.valueOf(3), s3, s2});
  }

  private static void updateEntryScreen(int i) {
    switch (i) {
      case 3:
        // A full redraw happens only when all eight low bits are set. Otherwise only the focused
        // row is repainted, which leaves the unfocused rows as they were last drawn.
        boolean flag = (0xff & dirtyFlags) == 255;
        if (flag) {
          drawGraphics.setColor(0);
          drawGraphics.fillRect(0, 0, 128, 128);
          drawBox(drawGraphics, 0, 0, 128, 118);
          drawMenuArrows(drawGraphics);
          iconRenderer.drawFrame(drawGraphics, 15, 9, 8, 0, 0, 0);
          iconRenderer.drawFrame(drawGraphics, 16, 9, 89, 0, 0, 0);
        }
        drawGraphics.setClip(3, 3, 122, 112);
        String s2 = null;
        byte b = 0;
        // Six rows, 13 px apart, with row 0 centred at y 16.
        int j = 16;
        while (b < 6) {
          if (fieldIndex == b || flag) {
            if (fieldIndex == b) {
              drawGraphics.setColor(32212);
              drawGraphics.fillRect(0, j - 6, 128, 12);
              drawGraphics.setColor(5421823);
              drawGraphics.drawRect(0, j - 6, 128, 12);
            }
            switch (b) {
              case 0:
                s2 = toTitleCase(logBuffer);
                break;
              case 1:
                s2 = toTitleCase(valueBuffer);
                break;
              case 2:
                s2 = getMessage(5082 + editOption);
                break;
              case 3:
                s2 = new StringBuffer()
                    .append(String.valueOf(editLook + 1))
                    .append("/")
                    .append(String.valueOf(5))
                    .toString();
                break;
              case 4:
                s2 = editOverlay != 0
                    ? new StringBuffer()
                        .append(String.valueOf(editOverlay))
                        .append("/")
                        .append(String.valueOf(4))
                        .toString()
                    : getMessage(5081);
                break;
              case 5:
                s2 = getMessage(8022 + editSetting);
                break;
              default:
                break;
            }
            defaultTextRenderer.drawText(drawGraphics, getMessage(5074 + b), 4, j + 1, 6);
            smallFont.drawText(drawGraphics, s2, 86, j, 3);
            // drawCaret and drawArrows place themselves from TextRenderer.lastTextWidth, so they
            // must run directly after the value text centred at x 86.
            if (b == fieldIndex) {
              if (fieldIndex == 0 || fieldIndex == 1) {
                drawCaret(drawGraphics, j);
              } else {
                drawArrows(drawGraphics, j);
              }
            }
          }
          j += 13;
          b++;
        }
        if (((1 & dirtyFlags) == 1)) {
          drawGraphics.setColor(0);
          drawGraphics.fillRect(15, 88, 98, 30);
          fonts[0].selectVariant(editLook);
          fonts[0].drawFrame(drawGraphics, 0, 54, panelY, 0, 0, 0);
          fonts[0].drawFrame(drawGraphics, 1, 74, panelY, 0, 0, 0);
          drawSprite(drawGraphics, editOverlay, 54, panelY);
        }
        drawGraphics.setClip(0, 0, 128, 128);
        if (fieldIndex == 6) {
          if (flag) {
            drawBackdrop(drawGraphics);
          }
          drawPanel(drawGraphics);
        }
        break;
      case 0:
        // Editing works on copies of the stored values, so nothing changes unless the confirm path
        // runs.
        logBuffer = new StringBuffer(headerText);
        valueBuffer = new StringBuffer(footerText);
        editOption = currentLevel2;
        editLook = musicSetting;
        editOverlay = panelSlot;
        editSetting = bonusLevel;
        fieldIndex = 0;
        charTimer = 0;
        lastChar = 0;
        charRepeat = 0;
        count = 0;
        panelY = 148;
        setMenuIds(8000, 5003);
        break;
      case 2:
        if (fieldIndex == 6) {
          if (handlePanelInput()) {
            // After the warning panel closes, focus returns to row 0 if the first field is still
            // empty, otherwise to row 1.
            fieldIndex = logBuffer.length() == 0 ? (byte) 0 : (byte) 1;
            dirtyFlags |= 255;
          }
        } else {
          // slide the preview up into place
          if (panelY > 113) {
            panelY -= 5;
            if (panelY < 113) {
              panelY = 113;
            }
            dirtyFlags |= 1;
          }
          if (isKeyTriggered(16384)) {
            exitRequested2 = true;
            enterMenu(3);
            return;
          } else if (isKeyTriggered(32768)) {
            // Fields are trimmed first, so whitespace-only input counts as empty. fieldIndex 6
            // sends later input to the warning panel until it closes.
            if (logBuffer.toString().trim().length() == 0
                || valueBuffer.toString().trim().length() == 0) {
              fieldIndex = 6;
              openPanel(getMessage(5080), 6, 64, 116, -1, 9, (byte) 0, 3);
              dirtyFlags |= 0xff;
              return;
            } else {
              // The edits are copied back to the stored fields before saving, so the save routines
              // write the new values. The cancel path above exits without copying, so its edits
              // are lost.
              headerText = logBuffer.toString().trim();
              footerText = valueBuffer.toString().trim();
              currentLevel2 = editOption;
              musicSetting = editLook;
              panelSlot = editOverlay;
              bonusLevel = editSetting;
              dirtyLayout = true;
              saveProgress();
              writeStatsRecord();
              saveGame();
              enterMenu(1);
              return;
            }
          } else if (!isKeyTriggered(1179648)
              && (fieldIndex == 0 || fieldIndex == 1 || !isKeyTriggered(260))) {
            switch (fieldIndex) {
              case 0:
                appendChar(logBuffer);
                break;
              case 1:
                appendChar(valueBuffer);
                break;
              case 2:
                editOption = (byte) wrapValue(editOption, 0, 2);
                break;
              case 3:
                editLook = (byte) wrapValue(editLook, 0, 4);
                dirtyFlags |= 1;
                break;
              case 4:
                editOverlay = (byte) wrapValue(editOverlay, 0, 4);
                dirtyFlags |= 1;
                break;
              case 5:
                editSetting = wrapValue(editSetting, 0, 2);
                break;
              default:
                break;
            }
            leftSpinner.update();
            rightSpinner.update();
          } else {
            if (isKeyTriggered(131076)) {
              fieldIndex--;
              if (fieldIndex < 0) {
                fieldIndex = 5;
              }
            } else {
              fieldIndex++;
              if (fieldIndex > 5) {
                fieldIndex = 0;
              }
            }
            // Setting the timer to 1 makes the next appendChar call count it down to 0, which
            // clears lastChar and charRepeat. Without this, the first key pressed in the newly
            // focused text field would be taken as a repeat of the previous field's key.
            charTimer = 1;
            dirtyFlags |= 255;
          }
        }
        // Clears the pending key so it is not applied again on the next frame.
        count = 0;
        break;
      case 1:
        // Releases the editor's buffers and widgets when the screen is left.
        fonts = null;
        fourthPanel = null;
        valueBuffer = null;
        logBuffer = null;
        rightSpinner = null;
        leftSpinner = null;
        break;
      default:
        break;
    }
  }

  // Multi-tap text entry: repeated presses of the same digit key cycle through its characters.
  private static void appendChar(StringBuffer logBuffer2) {
    // The timer goes down on every call, not only on key presses. A key repeated within 15 calls
    // cycles the last character; after that the next press starts a new character. From 0 or below
    // it keeps going negative and never resets the state again.
    charTimer--;
    if (charTimer == 0) {
      lastChar = 0;
      charRepeat = 0;
    }
    if (count == 0) {
      return;
    }
    // -3 deletes the last character. On an empty buffer it falls through and still restarts the
    // 15-call timer.
    if (count == -3) {
      if (logBuffer2.length() > 0) {
        logBuffer2.deleteCharAt(logBuffer2.length() - 1);
        return;
      }
    } else {
      // -4 and '*' (42) both add a space, but only while the buffer holds fewer than 8 characters.
      if ((count == -4 || count == 42) && logBuffer2.length() < 8) {
        logBuffer2.append(' ');
        return;
      }
      // The '0' key (48) never cycles, so each press adds a new character. Any other repeated
      // digit replaces the last character with the next entry in its charTable row, wrapping to
      // the first.
      if (count == lastChar && count != 48) {
        int charIndex = lastChar - 48;
        if (charIndex < 0 || charIndex > 9) {
          return;
        }
        charRepeat++;
        if (charRepeat >= charTable[charIndex].length) {
          charRepeat = 0;
        }
        logBuffer2.setCharAt(logBuffer2.length() - 1, charTable[charIndex][charRepeat]);
      } else {
        lastChar = count;
        charRepeat = 0;
        int charIndex = lastChar - 48;
        if (charIndex < 0 || charIndex > 9) {
          return;
        }
        // Input is capped at 8 characters. At the cap, a new key overwrites the last character
        // instead of growing the buffer.
        if (logBuffer2.length() < 8) {
          logBuffer2.append(charTable[charIndex][charRepeat]);
        } else {
          logBuffer2.setCharAt(logBuffer2.length() - 1, charTable[charIndex][charRepeat]);
        }
      }
      charTimer = 15;
    }
  }

  private static void drawArrows(Graphics g, int i) {
    leftSpinner.setPosition(86 - (TextRenderer.lastTextWidth >> 1) + 2, i);
    leftSpinner.draw(g);
    rightSpinner.setPosition(86 + (TextRenderer.lastTextWidth >> 1) - 1, i);
    rightSpinner.draw(g);
  }

  private static void drawCaret(Graphics g, int i) {
    int j = 86 + (TextRenderer.lastTextWidth >> 1) + 2;
    // While a character is being typed the caret stays solid. Otherwise it blinks, visible for 3
    // frames out of every 6.
    if (charTimer > 0 || (frameCounter % 6) >= 3) {
      g.setColor(16777215);
      g.drawLine(j, i - 5, j, i + 4);
    }
  }

  /**
   * Steps i inside the inclusive range [j, k] and wraps at both ends. For example, wrapValue(2, 0,
   * 2) with the increase key gives 0. If both key groups fire in the same frame, they cancel out.
   */
  private static int wrapValue(int i, int j, int k) {
    if (isKeyTriggered(262160)) {
      i--;
      if (i < j) {
        i = k;
      }
    }
    if (isKeyTriggered(524352)) {
      i++;
      if (i > k) {
        i = j;
      }
    }
    return i;
  }
}
