import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   static final byte[][] SHAPE_DATA = new byte[][]{{0, 1, 127, 1}, {0, 1, 0, 1}, {1, 1, 127, 0}, {1, 1, 127, 0}, {1, 1, 127, 0}, {0, 1, 1, 0}, {1, 0, 1, 1}, {2, 1, 0, 1}};
   static final int[] STEP_VALUES = new int[]{5, 10, 20};
   static final int[] genRand = new int[]{50, 150, 450, 1350, 4050, 12150, 36450};
   static final byte[] CELL_TYPES = new byte[]{6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2, 6, 6, 1, 3, 3, 3, 6, 0, 5, 4, 0, 0};
   static final int[] BONUS_THRESHOLDS = new int[]{500, 700, 1000, 20000, 300000};
   static int[] highScores = new int[10];
   static int currentScreen = 0;
   static int actionRequest;
   static int maxLevel;
   static int[] bestScores;
   static int[] cellPositions;
   static int frameCounter2;
   private static int[] bonusTable = null;
   static Widget bonusWidget;
   static String[] labels = new String[10];
   private static int flashTimer;
   private static int menuDepth = 0;
   private static Player music;
   private static Piece[] allNodes;
   static Piece dealerCard;
   static byte[] moveBuffer;
   static Slot[] columns;
   private static Slot activeSlot;
   static Player2[] players;
   private static Player2 activePlayer;
   private static byte activeIndex;
   private static Piece[] heads;
   private static int dealOffset;
   private static int leftLimit;
   private static int slotY;
   private static byte drawCount;
   private static byte leadSlot;
   private static int[] slotStats;
   private static int[][] gridCounts;
   private static boolean hasBonus;
   static boolean bonusRound;
   static byte mode;
   static byte playerCount;
   static byte playerCount2;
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
   private static TextRenderer fontSheet;
   private static TextRenderer[] fonts;
   private static Widget[] cellViews;

   /**
    * A hand is drawn 13 per piece and capped at five pieces (65), centred on its seat position.
    */
   private static void arrangeHand(int seat) {
      byte state;
      boolean horizontal = (state = players[seat].state) == 2 || state == 0;
      int handWidth = players[seat].slot.count < 5 ? players[seat].slot.count * 13 : 65;
      int x;
      int y;
      int stepX;
      int stepY;
      if (horizontal) {
         x = seatPositions[state][4] - (handWidth >> 1);
         y = state == 0 ? 104 : 0;
         stepX = 13;
         stepY = 0;
      } else {
         x = state == 1 ? 0 : 104;
         y = seatPositions[state][5] - (handWidth >> 1);
         stepX = 0;
         stepY = 13;
      }

      // For seat 0, leftLimit and slotY store the hand's left and right edges, with fixed bounds
      // 45..83 while the hand is narrower than three pieces.
      if (seat == 0) {
         if (handWidth < 39) {
            leftLimit = 45;
            slotY = 83;
         } else {
            leftLimit = x;
            slotY = leftLimit + handWidth;
         }
      }

      Piece piece;
      for(piece = heads[seat]; piece != null; piece = piece.next) {
         piece.setPosition(x, y);
         piece.setState(horizontal, false);
         x += stepX;
         y += stepY;
      }

   }

   private static void animateToHand(Piece piece, int seat) {
      int toX;
      int toY;
      if (seat == 0) {
         // While the hand is under five pieces it re-centres as it grows, so the target is shifted
         // left.
         int shift = players[seat].slot.count < 5 ? 7 : 0;
         toX = heads[seat].x - shift;
         toY = heads[seat].y;
      } else {
         toX = seatPositions[players[seat].state][0] - piece.width / 2;
         toY = seatPositions[players[seat].state][1] - piece.height / 2;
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
         fromX = seatPositions[players[seat].state][0] - piece.width / 2;
         fromY = seatPositions[players[seat].state][1] - piece.height / 2;
      }

      startAnimation(piece, fromX, fromY, toX, toY);
   }

   private static void startAnimation(Piece piece, int fromX, int fromY, int toX, int toY) {
      draggedPiece = piece;
      animX2 = fromX;
      animY2 = fromY;
      baseX = toX;
      targetY = toY;
      piece.setPosition(animX2, animY2);
   }

   /**
    * Corrects by a single lap only, so the offset must lie within -playerCount2..playerCount2.
    * With 4 players, index 3 and offset 2 give 1.
    */
   private static byte wrapPlayerIndex(int index, int offset) {
      int result;
      if ((result = index + offset) >= playerCount2) {
         result -= playerCount2;
      }

      if (result < 0) {
         result += playerCount2;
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
         Piece end = count == 0 ? dealerCard : columns[column].top;
         short start = fontSheet.startIndex[dealOffset + column];
         short length = fontSheet.frameCount[dealOffset + column];
         int from = count;
         int to = count + 1;
         if (from >= length) {
            to = (from = 3 + (from - 3) % (length - 3)) + 1;
         }

         if (to >= length) {
            from = (to = 3 + (to - 3) % (length - 3)) - 1;
         }

         int fromIndex = from + start;
         int toIndex = to + start;
         int dx = fontSheet.xOffsets[toIndex] - fontSheet.xOffsets[fromIndex];
         int dy = fontSheet.yOffsets[toIndex] - fontSheet.yOffsets[fromIndex];
         if (fontSheet.hold[toIndex] == 0) {
            flags = 1;
         }

         byte stepFlags;
         if (((stepFlags = fontSheet.flags[toIndex]) & 2) != 0 || (stepFlags & 1) != 0) {
            flags |= 2;
         }

         // A piece carrying flag 8 is laid across the end piece, so fixed offsets replace the
         // frame deltas and its orientation is the opposite of the end piece.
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
    * Keeps the span top..top+height inside the band 28..82 after adding dragY. With top 10, height
    * 30 and dragY 0, dragY becomes 18.
    */
   private static void clampScroll(int top, int height) {
      int limit;
      int shift;
      if (top + dragY < 28) {
         limit = 28;
         shift = top;
      } else {
         if (top + height + dragY <= 82) {
            return;
         }

         limit = 82 - top;
         shift = height;
      }

      dragY = limit - shift;
   }

   /**
    * The first piece sets every open end to its value when it is a double and more than two
    * columns exist. Otherwise it sets only ends 0 and 1.
    */
   private static void orientPiece(Piece piece, int column, byte[] ends, int[] target) {
      if (column == -1) {
         if (playerCount > 2 && piece.topValue == piece.bottomValue) {
            for(int i = 0; i < playerCount; ++i) {
               ends[i] = piece.topValue;
            }
         } else {
            ends[0] = piece.topValue;
            ends[1] = piece.bottomValue;
         }

         piece.setState(false, false);
      } else {
         boolean topFirst = (target[2] & 2) == 0;
         if (keepsOrientation(piece)) {
            piece.setState((target[2] & 1) != 0, (piece.flags & 2) != 0);
         } else {
            boolean flipped;
            if (topFirst) {
               flipped = !matches(piece.topValue, ends[column]);
            } else {
               flipped = !matches(piece.bottomValue, ends[column]);
            }

            piece.setState((target[2] & 1) != 0, flipped);
         }

         ends[column] = openEnd(piece, topFirst);
      }

   }

   /**
    * Flag bit 2 means the piece is drawn flipped. The top value stays open when the flip matches
    * topFirst.
    */
   private static byte openEnd(Piece piece, boolean topFirst) {
      if ((piece.flags & 2) != 0 == topFirst) {
         return piece.topValue;
      } else {
         return piece.bottomValue;
      }
   }

   /**
    * camWidth and camHeight hold the lowest and highest x of all placed pieces, and minY and maxY
    * the y range. These set the scroll limits.
    */
   private static void placePiece(Piece piece, int column) {
      piece.setPosition(slotStats[0], slotStats[1]);
      if (column == -1) {
         dealerCard = piece;
      } else {
         columns[column].attach(piece, 2);
      }

      updateColumnMarker(column);
      if (piece.x < camWidth) {
         camWidth = piece.x;
      }

      if (piece.x + piece.width > camHeight) {
         camHeight = piece.x + piece.width;
      }

      if (piece.y < minY) {
         minY = piece.y;
      }

      if (piece.y + piece.height > maxY) {
         maxY = piece.y + piece.height;
      }

   }

   /**
    * Flag bit 1 marks a piece standing 12 wide by 23 tall; otherwise it is 23 by 12. True when the
    * second point lies at or past the first piece's far edge on either axis.
    */
   static final boolean isBeyond(Piece first, Piece second) {
      return isBeyondAt(first.x, first.y, first.flags, second.x, second.y);
   }

   private static boolean isBeyondAt(int x, int y, int flags, int otherX, int otherY) {
      return (flags & 1) != 0 && (otherY >= y + 23 || otherX >= x + 12) || (flags & 1) == 0 && (otherX >= x + 23 || otherY >= y + 12);
   }

   /**
    * Keeps a window of five visible pieces that contains piece. With the head at index 2 and piece
    * at index 8, the head moves to index 4.
    */
   private static void scrollHand(int seat, Piece piece) {
      Slot slot;
      if ((slot = players[seat].slot).count > 5) {
         int index = slot.indexOf2(piece);
         int headIndex = slot.indexOf2(heads[seat]);
         if (index < headIndex) {
            heads[seat] = piece;
         } else {
            if (index < headIndex + 5) {
               return;
            }

            heads[seat] = slot.findPiece(index - 5 + 1);
         }

         arrangeHand(seat);
      }
   }

   private static void updateColumnMarker(int column) {
      if (column == -1) {
         for(int i = 0; i < playerCount; ++i) {
            updateColumnMarker(i);
         }

      } else {
         computeTarget(column, gridCounts[column], (Piece)null);
         int x = gridCounts[column][0];
         int y = gridCounts[column][1];
         if ((gridCounts[column][2] & 1) != 0) {
            gridCounts[column][3] = 1;
            x += 2;
            if ((gridCounts[column][2] & 2) != 0) {
               y += 13;
            } else {
               y += 2;
            }
         } else {
            gridCounts[column][3] = 2;
            y += 2;
            if ((gridCounts[column][2] & 2) != 0) {
               x += 13;
            } else {
               x += 2;
            }
         }

         cellViews[column].setFrame(4 + column, true);
         cellViews[column].setPosition(x + 5, y + 5);
      }
   }

   /**
    * Scrolls by 8 only while the laid pieces still extend past the 28..82 band.
    */
   private static void scrollByKeys() {
      if (isKeyPressed(131076) && minY + dragY < 28) {
         dragY += 8;
      }

      if (isKeyPressed(1048832) && maxY + dragY > 82) {
         dragY -= 8;
      }

   }

   /**
    * Seat 0 always gets state 0. Player counts other than 2 to 4 leave the other seats unchanged.
    */
   private static void assignSeats() {
      players[0].state = 0;
      if (playerCount2 == 2) {
         players[1].state = 2;
      } else if (playerCount2 == 3) {
         players[1].state = 1;
         players[2].state = 3;
      } else {
         if (playerCount2 != 4) {
            return;
         }

         players[1].state = 1;
         players[2].state = 2;
         players[3].state = 3;
      }

   }

   /**
    * Moves at most 8 per call and never overshoots dragY. Returns true while still moving.
    */
   private static boolean stepScroll() {
      if (offsetY < dragY) {
         offsetY += 8;
         if (offsetY > dragY) {
            offsetY = dragY;
         }
      } else if (offsetY > dragY) {
         offsetY -= 8;
         if (offsetY < dragY) {
            offsetY = dragY;
         }
      }

      return offsetY != dragY;
   }

   /**
    * Each call covers 1/divisor of the remaining distance. Integer division makes the step 0 once
    * less than divisor remains, so the snap to the target is what ends the animation. divisor must
    * not be 0.
    */
   private static boolean stepAnimation(int divisor) {
      animX2 += (baseX - animX2) / divisor;
      animY2 += (targetY - animY2) / divisor;
      if (Math.abs(baseX - animX2) < divisor && Math.abs(targetY - animY2) < divisor) {
         draggedPiece.setPosition(baseX, targetY);
         return false;
      } else {
         draggedPiece.setPosition(animX2, animY2);
         return true;
      }
   }

   /**
    * An empty hand totals -1, so it always beats any hand with pieces. Ties go to the smaller
    * lowest pip sum, then to the smaller low half of that piece.
    */
   private static byte scoreRound() {
      int[] totals = new int[playerCount2];
      int best = Integer.MAX_VALUE;
      int bestMinSum = Integer.MAX_VALUE;
      int bestLow = Integer.MAX_VALUE;
      byte winner = -1;

      for(byte player = 0; player < playerCount2; ++player) {
         int total = 0;
         int minSum = Integer.MAX_VALUE;
         int low = Integer.MAX_VALUE;
         Piece piece;
         if ((piece = players[player].slot.first) == null) {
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
      // the partner two seats on in a bonus round. In modes 6 and 7 each player instead adds its
      // own pips.
      if (mode != 6 && mode != 7) {
         int points = 0;
         byte partner = bonusRound ? wrapPlayerIndex(winner, 2) : (byte)-1;

         for(byte player = 0; player < playerCount2; ++player) {
            if (player != partner) {
               if (player == winner) {
                  points -= totals[player];
               } else {
                  points += totals[player];
               }
            }
         }

         // Rounds to the nearest unit, halves upward: in mode 2, 12 becomes 10 and 13 becomes 15;
         // in mode 3, 4 becomes 3.
         if (mode == 2 || mode == 3) {
            int unit = mode == 2 ? 5 : 3;
            points = (points + unit / 2) / unit * unit;
         }

         players[winner].score += points;
         players[winner].total += points;
         return winner;
      } else {
         for(byte player = 0; player < playerCount2; ++player) {
            players[player].score += totals[player];
            players[player].total += totals[player];
         }

         return winner;
      }
   }

   /**
    * Returns 0 outside modes 2, 3 and 4. Mode 2 scores a total that divides by 5, mode 3 one that
    * divides by 3, and mode 4 adds both, so a total of 15 scores 30 there. A total of 0 divides by
    * both but scores 0.
    */
   public static int scoreHand(byte[] ends, Piece piece, int column) {
      if (mode != 2 && mode != 3 && mode != 4) {
         return 0;
      } else {
         int score = 0;
         int total = 0;

         for(int i = 0; i < playerCount; ++i) {
            if (columns[i].count > 0) {
               // doubles at an open end count twice
               if ((columns[i].top.topValue == columns[i].top.bottomValue || i == column && piece.topValue == piece.bottomValue) && dealerCard.topValue != dealerCard.bottomValue && playerCount > 2) {
                  total += ends[i] << 1;
               } else {
                  total += ends[i];
               }
            } else {
               // Among empty columns only 0 and 1 add to the total.
               if (i != 0 && i != 1) {
                  continue;
               }

               total += ends[i];
            }
         }

         if ((mode == 2 || mode == 4) && total % 5 == 0) {
            score = 0 + total;
         }

         if ((mode == 3 || mode == 4) && total % 3 == 0) {
            score += total;
         }

         return score;
      }
   }

   /**
    * Drawing stops at the per-mode limit in column 2 of SHAPE_DATA, or when the stock is empty.
    * After a play it is allowed only where column 3 is 0.
    */
   private static boolean canDraw(boolean afterPlay) {
      return drawCount < SHAPE_DATA[mode][2] && activeSlot.count > 0 && (!afterPlay || SHAPE_DATA[mode][3] == 0);
   }

   public static final boolean matches(int value, int end) {
      // In mode 5 two halves match when they add up to 7, not when they are equal.
      if (mode == 5) {
         return value + end == 7;
      } else {
         return value == end;
      }
   }

   /**
    * Outside mode 6 every bit is set. In mode 6 each bit stands for one seat state, with a
    * two-seat layout using only bits 1 and 2. With hasBonus the previous player's seat is added.
    */
   public static final int highlightMask() {
      if (mode != 6) {
         return 255;
      } else {
         int mask = 0;
         byte state = activePlayer.state;
         if (playerCount2 == 2) {
            if (state == 2) {
               mask |= 1;
            }

            if (state == 0) {
               mask |= 2;
            }
         } else {
            if (state == 1) {
               mask |= 1;
            }

            if (state == 3) {
               mask |= 2;
            }

            if (state == 2) {
               mask |= 4;
            }

            if (state == 0) {
               mask |= 8;
            }
         }

         if (hasBonus) {
            state = players[wrapPlayerIndex(activeIndex, -1)].state;
            if (playerCount2 == 2) {
               if (state == 2) {
                  mask |= 1;
               }

               if (state == 0) {
                  mask |= 2;
               }
            } else {
               if (state == 1) {
                  mask |= 1;
               }

               if (state == 3) {
                  mask |= 2;
               }

               if (state == 2) {
                  mask |= 4;
               }

               if (state == 0) {
                  mask |= 8;
               }
            }
         }

         return mask;
      }
   }

   /**
    * Only with four columns, in a mode whose SHAPE_DATA column 1 is 1, and when the first piece is
    * not itself a double.
    */
   private static boolean isSpinnerDouble(Piece piece) {
      if (piece != null && playerCount == 4) {
         return SHAPE_DATA[mode][1] == 1 && piece.topValue == piece.bottomValue && dealerCard.topValue != dealerCard.bottomValue;
      } else {
         return false;
      }
   }

   /**
    * Re-lays the whole line with piece as the new first piece, resetting the bounds and scroll so
    * placePiece grows them again. Columns 0 and otherColumn get fresh slots, while the old slots
    * are still read for their pieces.
    */
   private static void resetRound(Piece piece) {
      piece.flags &= ~8;
      camHeight = 64;
      camWidth = 64;
      maxY = 55;
      minY = 55;
      dragY = 0;
      offsetY = 0;
      dragX = 0;
      offsetX = 0;
      int otherColumn = playerCount == 8 ? 4 : 1;
      Slot first = columns[0];
      Slot second = columns[otherColumn];
      columns[0] = new Slot();
      columns[otherColumn] = new Slot();
      Slot source;
      int target;
      if (piece == first.top) {
         source = first;
         target = playerCount != 2 && playerCount != 8 ? 3 : otherColumn;
      } else {
         source = second;
         target = playerCount != 2 && playerCount != 8 ? 2 : 0;
      }

      leadSlot = (byte)target;
      Piece dealer = dealerCard;
      source.setHead(piece);
      computeTarget(-1, slotStats, (Piece)null);
      orientPiece(piece, -1, moveBuffer, slotStats);
      placePiece(piece, -1);

      // Order matters for chaining: the source column in reverse, then the old first piece, then
      // the other column in forward order. Each placement builds on the previous end.
      for(int i = source.count - 1; i >= 0; --i) {
         Piece next;
         if ((next = source.pieceAt(i)) != null) {
            source.setHead(next);
            computeTarget(target, slotStats, (Piece)null);
            orientPiece(next, target, moveBuffer, slotStats);
            placePiece(next, target);
         }
      }

      computeTarget(target, slotStats, (Piece)null);
      orientPiece(dealer, target, moveBuffer, slotStats);
      placePiece(dealer, target);
      Slot other;
      int count = (other = source == first ? second : first).count;

      for(int i = 0; i < count; ++i) {
         Piece next;
         if ((next = other.pieceAt(i)) != null) {
            other.setHead(next);
            computeTarget(target, slotStats, (Piece)null);
            orientPiece(next, target, moveBuffer, slotStats);
            placePiece(next, target);
         }
      }

   }
}
