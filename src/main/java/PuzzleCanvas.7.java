import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas implements Runnable {
   public static final byte[] IEND_TAG = "IEND".getBytes();
   public static final byte[] IDAT_TAG = "IDAT".getBytes();
   public static int[] cellKinds;
   public static int frameCounter;
   public static byte[] buffer;
   public static Font font3;
   public static int cursor;
   public static int fontIndex;
   public static int fontStamp;
   public static Graphics currentGraphics;
   public static int clipX2;
   public static int clipY2;
   public static int screenWidth;
   public static int screenHeight;
   public static int accumulatedTime;
   public static boolean paused;
   public static int averageDelta;
   public static byte[] saveData;
   public static byte[] cellPacket;
   public static boolean initialized2;
   public static boolean audioReady;
   public static boolean canRender;
   public static int[] bonusTypes;
   public static boolean[] bonusFlags;
   public static int combo2;
   public static boolean animating;
   public static Graphics screenGraphics;
   public static Graphics graphics;
   public static boolean gameOver2;
   public static boolean bufferReady;
   public static boolean downPressed;
   public static boolean paused2;
   public static int[] cellCounts;
   public static int[] cellValues;
   public static int[] highScores;
   public static String[] hints;
   public static int combo;
   public static int gameLevel;
   public static int countdown;
   public static int animFrame;
   public static int dropCount;
   public static int bonusReserve;
   public static int lastHintTime;
   public static int nextSpinTime;
   public static int itemHeight;
   public static int[] particles;
   public static int comboCount2;
   public static int lastCombo;
   public static int[] background;
   public static Cell[] cells;
   public static Cell[] animationsB;
   public static int gaugeDisplay;
   public static int panelX;
   public static int footerY;
   public static int bestChain;
   public static int displayedScore;
   public static int collectedCount;
   public static boolean[] alive;
   public static int[] menuX;
   public static int[] menuY;
   public static int levelX;
   public static int levelY;
   public static int animPhase;
   public static int nextPhaseTime;
   public static int hitCount;
   public static int completedSets;
   public static int multiplier;
   public static boolean boardChanged;
   public static boolean pauseRequested;
   public static boolean animationActive;
   public static int wipeStep;
   public static int nextLevelThreshold;
   public static int stageType;
   public static boolean cursorMoved;
   public static int cursorCol;
   public static int cursorRow;
   public static int probabilityTotal;
   public static int lastTickClock;
   public static int boardX;
   public static int boardY;
   public static int effectX;
   public static int effectY;
   public static int gridCellSize;
   public static boolean backgroundDrawn;
   public static int boardWidth;
   public static int menuWidth;
   public static int finalScore;
   public static int currentLevel;
   public static int gameState;
   public static int maxLevel;
   public static int elapsedFrames;
   public static int speedScale;

   private static void updateSprites() {
      // Animation frames advance at most once per 150 units of accumulatedTime, however often this
      // runs.
      boolean spriteAnimated = accumulatedTime - lastTickClock >= 150;
      if(spriteAnimated) {
         lastTickClock = accumulatedTime;
      }

      // Slots 0 to 39 are the whole sprite pool; startLevel clears the same range.
      for(int slot = 0; slot < 40; ++slot) {
         if(animationsB[slot].state != 0) {
            int sParticle;
            int itemX;
            if(spriteAnimated) {
               sParticle = animationsB[slot].frame;
               switch(animationsB[slot].kind) {
               case 1:
                  // Kind 1 cycles frames 89 to 91 and kind 2 cycles 92 to 94: 91 steps to 92 and
                  // wraps to 89.
                  ++sParticle;
                  if(sParticle == 92) {
                     sParticle = 89;
                  }
                  break;
               case 2:
                  ++sParticle;
                  if(sParticle == 95) {
                     sParticle = 92;
                  }
               }

               animationsB[slot].frame = sParticle;
            }

            if(animationsB[slot].state >= 2 && (animationsB[slot].kind == 1 || animationsB[slot].kind == 2)) {
               sParticle = animationsB[slot].index;
               // A particle index of 0 or less means no particle is tracked, so the sprite ends at
               // once.
               if(sParticle > 0) {
                  if(particles[sParticle] == 0) {
                     animationsB[slot].state = 0;
                  }
               } else {
                  animationsB[slot].state = 0;
               }
            }

            int myNewY;
            if(animationsB[slot].state >= 2 && animationsB[slot].kind == 3) {
               if(animationsB[slot].state == 3) {
                  // Kind 3 frames start at 101, so this gives the column 0 to 5.
                  myNewY = animationsB[slot].frame - 101;
                  animationsB[slot].state = 0;
                  spawnBlast(myNewY, 3);
                  // A column counts once, so repeated deliveries to the same column never raise
                  // collectedCount.
                  if(!alive[myNewY]) {
                     alive[myNewY] = true;
                     ++collectedCount;
                  }

                  if(collectedCount < 6) {
                     playSoundEffect(13, 1);
                     continue;
                  }

                  // All six columns collected: award the bonus and start the celebration sequence
                  collectedCount = 0;

                  for(itemX = 0; itemX < 6; ++itemX) {
                     alive[itemX] = false;
                  }

                  finalScore += 25000;
                  resetDialog();
                  setDialogState(55);
                  nextPhaseTime = elapsedFrames + 200;
                  animPhase = 0;
                  playSoundEffect(5, 1);
                  continue;
               }

               if(animationsB[slot].state == 2) {
                  myNewY = animationsB[slot].frame - 101;
                  sParticle = toGridX(menuX[myNewY]);
                  int mySrcY = toGridY(menuY[myNewY]);
                  // The step is recomputed every update, so the sprite keeps homing on the column
                  // even if the column has moved.
                  aimSprite(slot, sParticle, mySrcY, 330 * speedScale);
                  int mySNextY = animationsB[slot].y + effectY;
                  itemX = animationsB[slot].x + effectX;
                  // The four clamps stop the sprite at the target instead of overshooting it.
                  if(effectY > 0 && mySNextY > mySrcY) {
                     mySNextY = mySrcY;
                  }

                  if(effectY < 0 && mySNextY < mySrcY) {
                     mySNextY = mySrcY;
                  }

                  if(effectX > 0 && itemX > sParticle) {
                     itemX = sParticle;
                  }

                  if(effectX < 0 && itemX < sParticle) {
                     itemX = sParticle;
                  }

                  animationsB[slot].x = itemX;
                  animationsB[slot].y = mySNextY;
                  // Zero step in both axes means arrival; state 3 finishes the delivery on the
                  // next update.
                  if(effectX == 0 && effectY == 0) {
                     animationsB[slot].frame = 101 + myNewY;
                     // << 15 is half of the << 16 full width used in spawnSparks, so this starts
                     // the trail from the image centre.
                     int mySNewX = itemX + (getImageWidth(animationsB[slot].frame) << 15) / 19;
                     mySNextY += (getImageHeight(animationsB[slot].frame) << 15) / 19;
                     animationsB[slot].state = 3;
                     int mySpawnInterval = 43;

                     for(int i = 0; i < 5; ++i) {
                        mySNewX -= animationsB[slot].dx;
                        mySNextY -= animationsB[slot].dy;
                        // Trail frames run 45, 47, 49, 51 and 53, so the cap at 54 is not reached
                        // with five particles.
                        mySpawnInterval += 2;
                        if(mySpawnInterval > 54) {
                           mySpawnInterval = 54;
                        }

                        int addedIndex;
                        setSpriteMotion(addedIndex = addStaticSprite(mySNewX, mySNextY, mySpawnInterval, 900), -1, 54, 100);
                     }
                  }
               }
            }
         }
      }

      if(animPhase >= 0 && elapsedFrames >= nextPhaseTime) {
         nextPhaseTime = elapsedFrames + 200;
         ++animPhase;
         // animPhase <= 6 already implies animPhase != 9, so this returns on every phase except 9;
         // only that phase bursts all six columns and ends the sequence.
         if(animPhase <= 6 || animPhase != 9) {
            return;
         }

         for(int i1 = 0; i1 < 6; ++i1) {
            spawnSparks(i1, 3);
            spawnBlast(i1, 3);
         }

         animPhase = -1;
      }

   }

   private static void aimSprite(int sprite, int destX, int destY, int speed) {
      int myX = animationsB[sprite].x;
      int myY = animationsB[sprite].y;
      int diffX = destX - myX;
      int diffY = destY - myY;
      // Dropping the low 10 bits treats distances under 1024 units as zero, so both divisions
      // below always have a nonzero divisor.
      int rise = diffX >> 10;
      int run = diffY >> 10;
      if(run != 0) {
         // Holds only when the target lies above and at least as far up as sideways; then the
         // vertical speed is fixed and the horizontal step is scaled to match.
         if(diffX >= diffY && diffX <= -diffY) {
            effectY = -speed;
            effectX = -speed * rise / run;
            return;
         }
      }

      // When the sideways distance truncates to zero and the upward case did not apply, the step
      // is zero, and the caller treats that as arrival.
      if(rise == 0) {
         effectX = 0;
         effectY = 0;
      } else if(diffX > 0) {
         effectX = speed;
         effectY = speed * run / rise;
      } else if(diffX < 0) {
         effectX = -speed;
         effectY = -speed * run / rise;
      }

   }

   private static void spawnSparks(int column, int amount) {
      int myX = toGridX(menuX[column]);
      int myY = toGridY(menuY[column]);
      int myWidth = (getImageWidth(column + 95) << 16) / 19;
      // Half of 55188, the vertical offset spawnBlast uses, so sparks and blasts start at the same
      // point.
      int mySpawnInterval = 55188 / 2;

      for(int i = 0; i < amount; ++i) {
         int mySParticle = 43 + nextPositiveRandom() % 6;
         if(mySParticle > 54) {
            mySParticle = 54;
         }

         int myMovementY = 32768 + nextPositiveRandom() % 786432;
         // Range is -65535 to 0. An even value flips the vertical direction, so roughly half the
         // sparks go each way.
         int myMovementX = -nextPositiveRandom() % 65536;
         if((myMovementX & 1) == 0) {
            myMovementY = -myMovementY;
         }

         int particle;
         setSpriteMotion(particle = addParticle(myX + (myWidth >> 1), myY + mySpawnInterval, myMovementX, myMovementY, 80, mySParticle, 1000), -1, 54, 100);
      }

   }

   private static void spawnBlast(int column, int amount) {
      int myX = toGridX(menuX[column]);
      int myY = toGridY(menuY[column]);
      int myMinRadius = 55188;
      int myWidth = (getImageWidth(column + 95) << 16) / 19;
      int myX2 = myX + (myWidth >> 1);
      int myY2 = myY + myMinRadius / 2;

      for(int i = 0; i < amount; ++i) {
         int mySInterval = 31 + nextPositiveRandom() % 8;
         setSpriteMotion(spawnParticle(myX2, myY2, myWidth, myMinRadius, mySInterval, 400), 54, 54, 100);
      }

   }

   private static void animateGauges() {
      int myExpectedValue = 0;
      if(hitCount != 0) {
         myExpectedValue = 161 * completedSets / hitCount;
      }

      // Keep the gauge just short of full until the target is actually reached
      if(completedSets < hitCount && myExpectedValue > 158) {
         myExpectedValue = 158;
      }

      if(gaugeDisplay != myExpectedValue) {
         // + binds tighter than >>, so this moves one eighth of the way: from 0 toward 152 gives
         // 19. The shift truncates, so the one-unit nudge below guarantees the value reaches the
         // target.
         gaugeDisplay = gaugeDisplay * 7 + myExpectedValue >> 3;
         if(gaugeDisplay < myExpectedValue) {
            ++gaugeDisplay;
         }

         if(gaugeDisplay > myExpectedValue) {
            --gaugeDisplay;
         }
      }

      if(finalScore != displayedScore) {
         // Same easing with a quarter step, so the score display lands on finalScore exactly.
         displayedScore = displayedScore * 3 + finalScore >> 2;
         if(displayedScore < finalScore) {
            ++displayedScore;
         }

         if(displayedScore > finalScore) {
            --displayedScore;
         }
      }

   }

   private static void startLevel() {
      int myY;
      int myX;
      int shapeIndex;
      if(currentLevel < 1) {
         currentLevel = 1;
      }

      if(currentLevel == 1) {
         bestChain = 0;
         displayedScore = 0;
         resetDialog();
      }

      for(shapeIndex = 0; shapeIndex < 40; ++shapeIndex) {
         animationsB[shapeIndex].state = 0;
      }

      if(currentLevel > maxLevel) {
         // Capped at 255 because the level is saved in one byte.
         maxLevel = currentLevel < 255?currentLevel:255;
         saveData[5] = (byte)maxLevel;
         saveOptions();
      }

      // The weight table has 20 columns per row, so level 20 and above reuse the last column.
      if(currentLevel >= 20) {
         shapeIndex = 19;
      } else {
         shapeIndex = currentLevel - 1;
      }

      probabilityTotal = 0;

      for(myX = 0; myX < 6; ++myX) {
         probabilityTotal += background[myX * 20 + shapeIndex];
      }

      // Sets needed grow by 3 per level: level 1 needs 19.
      hitCount = 16 + 3 * currentLevel;
      wipeStep = 0;
      completedSets = 0;
      multiplier = 0;
      collectedCount = 0;
      animPhase = -1;
      cursorMoved = false;

      for(myX = 0; myX < 6; ++myX) {
         alive[myX] = false;
      }

      stageType = nextPositiveRandom() % 5;
      // The variable is reused here to pick one of five drop-in patterns.
      shapeIndex = nextPositiveRandom() % 5;

      // Refill the board until it offers at least one possible match
      do {
         for(myX = 0; myX < 8; ++myX) {
            for(myY = 0; myY < 8; ++myY) {
               fillCell(myX, myY);
               // Cells begin above the board and fall in; bit 32 keeps them counted as moving
               // until nextTime.
               int myNewX = boardX + 4 + myY * 19;
               int myNewY = boardY + 4;
               if(shapeIndex == 0) {
                  myNewY -= 76 * (8 - myX) + (8 - myX);
               } else if(shapeIndex == 1) {
                  myNewY -= (8 - myX) * 38 + myY * 19;
               } else if(myX % 2 == 0 && shapeIndex != 3 || myX % 2 != 0 && shapeIndex == 3) {
                  myNewY += -76 * (8 - myX) + (8 - myY - 1) * 9;
               } else {
                  myNewY += -76 * (8 - myX) + (myY * 19 >> 1);
               }

               int myIndex = myX * 8 + myY;
               cells[myIndex].x = myNewX;
               cells[myIndex].y = myNewY;
               cells[myIndex].state |= 32;
               cells[myIndex].nextTime = elapsedFrames + 600;
            }
         }
      } while(findMatches(-1) == 0);

      changeState(4);
   }

   private static int getFrameForType(int type) {
      switch(type) {
      case 1:
         return 9;
      case 2:
         return 10;
      case 3:
         return 6;
      case 4:
      default:
         return 7;
      case 5:
         return 8;
      }
   }

   private static int getBonusPoints(int type) {
      switch(type) {
      case 0:
         return 100;
      case 1:
         return 200;
      case 2:
         return 500;
      case 3:
         return 1000;
      case 4:
         return 100;
      case 5:
         return 250;
      default:
         return 0;
      }
   }

   private static int getMultiplier(int type) {
      switch(type) {
      case 0:
      case 3:
      default:
         return 1;
      case 1:
         return 2;
      case 2:
         return 5;
      }
   }

   private static void moveCursor(int x, int y) {
      // x moves the row and y the column; setCursor takes the column first.
      setCursor(cursorCol + y, cursorRow + x);
   }

   private static void setCursor(int x, int y) {
      // Both coordinates are clamped to 0..7 rather than rejected.
      if(y < 0) {
         y = 0;
      }

      if(y > 7) {
         y = 7;
      }

      if(x < 0) {
         x = 0;
      }

      if(x > 7) {
         x = 7;
      }

      cursorCol = x;
      cursorRow = y;
      cursorMoved = false;
   }

   private static void useBonus() {
      if(finalScore < 2500) {
         resetDialog();
         setDialogState(59);
      } else {
         int mySelection;
         if((mySelection = findMatches(-1)) > 0) {
            // Picks a random existing run as the target; findMatches moves the cursor there, and
            // points are deducted only when a run exists.
            mySelection = nextPositiveRandom() % mySelection;
            findMatches(mySelection);
            playSoundEffect(12, 1);
            finalScore -= 2500;
         }
      }

   }

   private static boolean trySwap() {
      cursorMoved = false;
      if(gameState != 1) {
         return false;
      } else if(!boardChanged && !animationActive && !pauseRequested) {
         if(isCellPassable(cursorCol, cursorRow)) {
            return false;
         } else if(hasCellHazard(cursorCol, cursorRow)) {
            return false;
         } else if(isCellRevealed(cursorCol, cursorRow)) {
            return false;
         } else if(getCellCount(cursorCol, cursorRow) == 4) {
            playSoundEffect(4, 1);
            return false;
         } else {
            multiplier = 0;
            if(isCellEmpty(cursorCol, cursorRow)) {
               setCellState(cursorCol, cursorRow, 17);
               scanColumnsForRuns();
            } else {
               setCellState(cursorCol, cursorRow, 16);
               scanRowsForRuns();
            }

            // Keeps further swaps refused until this flag is cleared.
            pauseRequested = true;
            playSoundEffect(15, 1);
            return true;
         }
      } else {
         return false;
      }
   }

   private static boolean allSettled() {
      for(int i = 0; i < 64; ++i) {
         // Bit 32 marks a cell still moving into place.
         if((cells[i].state & 32) != 0) {
            return false;
         }
      }

      return true;
   }

   // Counts the runs of three or more; when the count reaches target, that run is marked with the cursor as a hint.
   private static int findMatches(int target) {
      int ignore = 0;
      int mark = 0;

      int run;
      int prev;
      int i2;
      int i;
      int value;
      for(i = 0; i < 8; ++i) {
         run = 1;
         prev = getCellValue(i, 0);

         for(i2 = 1; i2 < 8; ++i2) {
            value = getCellValue(i, i2);
            // Value 7 joins any neighbour. Value 6 joins only when both cells are linked; the
            // second pass asks for both to be empty instead.
            if((prev == value || prev == 7 || value == 7) && (prev != 6 && value != 6 || isCellLinked(i, i2) && isCellLinked(i, i2 - 1))) {
               ++run;
               // Overlapping runs are all counted: a line of five adds three, at lengths 3, 4 and
               // 5.
               if(run >= 3) {
                  // ignore is the running count, so target -1 never matches and the call only
                  // counts. Otherwise the target-th run, counting from 0, becomes the hint.
                  if(ignore++ == target) {
                     mark = 0;

                     // Walks back from the run's last cell, at most run - 1 steps, to the first
                     // empty cell; if none is found the cursor lands on the run's first cell.
                     while(mark < run - 1 && !isCellEmpty(i, i2 - mark)) {
                        ++mark;
                     }

                     setCursor(i, i2 - mark);
                     // Must follow setCursor, which clears this flag.
                     cursorMoved = true;
                  }
               }
            } else {
               run = 1;
            }

            prev = value;
         }
      }

      for(i = 0; i < 8; ++i) {
         run = 1;
         prev = getCellValue(0, i);

         for(i2 = 1; i2 < 8; ++i2) {
            value = getCellValue(i2, i);
            if((prev == value || prev == 7 || value == 7) && (prev != 6 && value != 6 || isCellEmpty(i2, i) && isCellEmpty(i2, i - 1))) {
               ++run;
               if(run >= 3) {
                  if(ignore++ == target) {
                     mark = 0;

                     while(mark < run - 1 && !isCellLinked(i2 - mark, i)) {
                        ++mark;
                     }

                     setCursor(i2 - mark, i);
                     cursorMoved = true;
                  }
               }
            } else {
               run = 1;
            }

            prev = value;
         }
      }

      return ignore;
   }

   private static boolean stepWipeAcross() {
      gridCellSize = 800;
      // Eight steps cover the board; stage types 0 and 1 take two steps per call, so they finish
      // in four calls.
      if(wipeStep < 8) {
         byte howMuchTime = 1;
         if(stageType == 0) {
            howMuchTime = 2;
         }

         if(stageType == 1) {
            howMuchTime = 2;
         }

         for(int i = 0; i < howMuchTime; ++i) {
            int my_y = 0;
            switch(stageType) {
            case 0:
               // Stage 0 order is outside-in: 0, 7, 1, 6, 2, 5, 3, 4. Stage 1 is centre-out: 4, 3,
               // 5, 2, 6, 1, 7, 0.
               if((wipeStep & 1) == 1) {
                  my_y = 8 - (wipeStep + 1 >> 1);
               } else {
                  my_y = wipeStep >> 1;
               }
               break;
            case 1:
               if((wipeStep & 1) == 1) {
                  my_y = 4 - (wipeStep + 1 >> 1);
               } else {
                  my_y = 4 + (wipeStep >> 1);
               }
               break;
            case 2:
               my_y = wipeStep;
               break;
            case 3:
               my_y = 8 - wipeStep - 1;
               break;
            default:
               break;
            }

            if(my_y >= 0 && my_y < 8) {
               int myFlags;
               int myPrevFlags;
               int myNewFlags;
               int myIndex;
               int myNewY;
               for(int myRow = 0; myRow < 8; ++myRow) {
                  if(((myFlags = getCellFlags(myRow, my_y)) & 1) == 0) {
                     // Bits 2 and 4 link a cell to its neighbour at -1 or +1; breaking a link
                     // clears the partner's matching bit (-5 clears 4, -3 clears 2).
                     if((myFlags & 2) != 0) {
                        setCellState(myRow, my_y, 0);
                        myPrevFlags = getCellFlags(myRow, my_y - 1);
                        myNewFlags = myPrevFlags & -5;
                        setCellState(myRow, my_y - 1, myNewFlags);
                     } else if((myFlags & 4) != 0) {
                        setCellState(myRow, my_y, 0);
                        myPrevFlags = getCellFlags(myRow, my_y + 1);
                        myNewFlags = myPrevFlags & -3;
                        setCellState(myRow, my_y + 1, myNewFlags);
                     }
                  }

                  myIndex = myRow * 8 + my_y;
                  myNewY = cells[myIndex].y;
                  // Pushes each cell 171 units down and marks it moving for 800 frames.
                  myNewY += 171;
                  cells[myIndex].state |= 32;
                  cells[myIndex].y = myNewY;
                  cells[myIndex].nextTime = elapsedFrames + gridCellSize;
               }
            }

            ++wipeStep;
         }

         nextLevelThreshold = elapsedFrames + 400;
         return false;
      } else {
         return true;
      }
   }

   private static boolean stepWipeLast() {
      int i;
      gridCellSize = 800;
      if(wipeStep < 8) {
         i = 8 - wipeStep - 1;
         int myNewY = boardY + 4 + 171;
         if(i >= 8) {
            nextLevelThreshold = elapsedFrames + 400;
            ++wipeStep;
            return false;
         } else {
            for(int j = 0; j < 8; ++j) {
               int myFlags = getCellFlags(i, j);
               // Linked pairs reset both halves together, so neither half keeps a stale link.
               if((myFlags & 1) != 0) {
                  if((myFlags & 2) != 0) {
                     setCellState(i - 1, j, 1);
                     setCellState(i, j, 1);
                  } else if((myFlags & 4) != 0) {
                     setCellState(i, j, 1);
                     setCellState(i + 1, j, 1);
                  }
               }

               int myIndex = i * 8 + j;
               cells[myIndex].state |= 32;
               cells[myIndex].y = myNewY;
               cells[myIndex].nextTime = elapsedFrames + gridCellSize;
            }

            nextLevelThreshold = elapsedFrames + 400;
            ++wipeStep;
            return false;
         }
      } else {
         return true;
      }
   }

   private static void drawScene(boolean myRedrawAll) {
      if(!backgroundDrawn) {
         screenGraphics.setColor(16103482);
         int backgroundWidth = menuWidth;
         screenGraphics.fillRect(0, 0, 176, 220);
         int myX = 88 - (backgroundWidth >> 1);
         byte transform = 0;
         screenGraphics.setColor(9803157);
         // Three boxes one pixel lower each leave a one-pixel border and highlight above the black
         // fill.
         fillRoundBox(myX, 206, backgroundWidth, 14, 7);
         screenGraphics.setColor(14342874);
         fillRoundBox(myX + 1, 207, backgroundWidth - 2, 14, 7);
         screenGraphics.setColor(0);
         fillRoundBox(myX + 1, 208, backgroundWidth - 2, 14, 7);
         drawImageAligned(231, 0, 220, 36, transform);
         drawImageAligned(232, 176, 220, 40, transform);
         drawDialogBox();
         int myCurX = boardX + 4;
         int myCurY = boardY + 4;

         int i;
         int j;
         for(i = 0; i < 8; ++i) {
            myCurX = boardX + 4;

            for(j = 0; j < 8; ++j) {
               drawImageAligned(58, myCurX, myCurY, 20, transform);
               myCurX += 19;
            }

            myCurY += 19;
         }

         setClip(boardX, boardY, 19 * 8 + 8, 19 * 8 + 8);
         i = boardX + 4 + 19 * 8;
         j = boardY + 8 * 19 + 4;
         drawImageAligned(60, i, boardY + 4, 20, transform);
         drawImageAligned(59, boardX, boardY + 4, 20, transform);
         drawImageAligned(62, boardX + 4, j, 20, transform);
         drawImageAligned(61, boardX + 4, boardY, 20, transform);
         j += 4;
         drawImageAligned(66, boardX, j, 36, transform);
         drawImageAligned(64, boardX + 8 + '\u0098', boardY, 24, transform);
         drawImageAligned(65, boardX + 8 + '\u0098', j, 40, transform);
         drawImageAligned(63, boardX, boardY, 20, transform);
         setClip(0, 0, 176, 220);
         myCurX = panelX;
         myCurY = footerY;
         drawImageAligned(225, myCurX, myCurY, 36, transform);
         myCurY -= 23;

         for(i = 0; i < 5; ++i) {
            drawImageAligned(226, myCurX, myCurY, 36, transform);
            myCurY -= 23;
         }

         drawImageAligned(227, myCurX, myCurY, 36, transform);
         int myY = menuY[0];
         myCurX = 88 + (boardWidth >> 1) - 39;
         // Keeps the level label at least one pixel right of the last column marker.
         if(myCurX <= menuX[5] + 13) {
            myCurX = menuX[5] + 13 + 1;
         }

         levelX = myCurX + 19;
         levelY = myY + 8;
         drawImageAligned(68, myCurX, myY, 20, 0);

         for(i = 0; i < 6; ++i) {
            myCurX = menuX[i];
            myCurY = menuY[i];
            drawImageAligned(107 + i, myCurX, myCurY, 20, 0);
         }
      } else {
         // After the first full draw the background comes from image 289 instead.
         drawImageAligned(289, 0, 0, 20, 0);
      }

      if(!myRedrawAll) {
         drawGauge();
         drawLevel();
         drawScore();
         drawColumnMarkers();
      }

   }

   private static void fillRoundBox(int myX, int myY, int width, int height, int radius) {
      screenGraphics.fillArc(myX, myY, radius, radius, 0, 360);
      screenGraphics.fillArc(myX + width - radius, myY, radius, radius, 0, 360);
      // Only the top corners are rounded; the lower rectangle squares off the bottom.
      screenGraphics.fillRect(myX + radius / 2, myY, width - radius, radius);
      screenGraphics.fillRect(myX, myY + radius / 2, width, height - radius / 2);
   }

   private static void fillRoundRect(int myX, int myY, int width, int height, int radius) {
      screenGraphics.fillArc(myX, myY, radius, radius, 0, 360);
      screenGraphics.fillArc(myX + width - radius, myY, radius, radius, 0, 360);
      screenGraphics.fillArc(myX + width - radius, myY + height - radius, radius, radius, 0, 360);
      screenGraphics.fillArc(myX, myY + height - radius, radius, radius, 0, 360);
      screenGraphics.fillRect(myX + radius / 2, myY, width - radius, radius);
      screenGraphics.fillRect(myX, myY + radius / 2, width, height - radius);
      screenGraphics.fillRect(myX + radius / 2, myY + height - radius, width - radius, radius);
   }

   private static void drawColumnMarkers() {
      for(int column = 0; column < 6; ++column) {
         boolean visible = false;
         if(animPhase >= 0) {
            if(animPhase <= 6) {
               // During phases 1 to 6 the column for the current phase shows a random spark frame
               // and the others stay lit; phases 7 and 8 blink all markers.
               if(column == animPhase - 1) {
                  int markerX = menuX[column];
                  int markerWidth = getImageWidth(column + 95);
                  markerX += markerWidth >> 1;
                  int markerY = menuY[column];
                  markerY += 8;
                  int sparkFrame = 49 + nextPositiveRandom() % 4;
                  if(sparkFrame > 54) {
                     sparkFrame = 54;
                  }

                  drawImageAligned(sparkFrame, markerX, markerY, 3, 0);
               } else {
                  visible = true;
               }
            } else {
               // Blink all markers once the celebration has passed every column
               visible = false;
               if((animPhase & 1) == 0) {
                  visible = true;
               }
            }
         } else {
            visible = alive[column];
         }

         if(visible) {
            drawImageAligned(95 + column, menuX[column], menuY[column], 20, 0);
         }
      }

   }

   private static void drawGauge() {
      int gaugeX = panelX;
      int gaugeY = footerY;
      int gaugeHeight = gaugeDisplay;
      // Clipping to the lowest gaugeDisplay pixels shows the filled segments from the bottom
      // upward.
      setClip(0, gaugeY - gaugeHeight, 176, gaugeHeight);
      byte transform = 0;
      drawImageAligned(228, gaugeX, gaugeY, 36, transform);
      gaugeY -= 23;

      for(int i = 0; i < 5; ++i) {
         drawImageAligned(229, gaugeX, gaugeY, 36, transform);
         gaugeY -= 23;
      }

      drawImageAligned(230, gaugeX, gaugeY, 36, transform);
      setClip(0, 0, 176, 220);
   }

   private static void drawScore() {
      drawNumber(displayedScore, 88, 214, 3, 69);
   }

   private static void drawLevel() {
      drawNumber(currentLevel, levelX, levelY, 3, 69);
   }

   private static void drawCursor() {
      // cursorRow gives the x cell and cursorCol the y cell; the 9 px offset centres the cursor in
      // a 19 px cell.
      int cursorX = boardX + 4 + 19 * cursorRow + 9;
      int cursorY = boardY + 4 + 19 * cursorCol + 9;
      // While a hint is shown the cursor blinks
      boolean visible = true;
      // Hidden for the second half of each 600-frame period.
      if(cursorMoved && elapsedFrames % 600 >= 300) {
         visible = false;
      }

      if(visible) {
         drawImageAligned(67, cursorX, cursorY, 3, 0);
      }

   }

   static {
      buffer = new byte[4096];
      font3 = Font.getFont(0, 0, 8);
      fontIndex = -1;
      fontStamp = -1;
      currentGraphics = null;
      clipX2 = 0;
      clipY2 = 0;
      screenWidth = 176;
      screenHeight = 220;
      canRender = true;
      bonusTypes = new int[20];
      bonusFlags = new boolean[20];
      combo2 = 0;
      gameOver2 = false;
      cellCounts = new int[5];
      cellValues = new int[8];
   }
}
