import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Board cells are addressed as first * 8 + second on an 8x8 grid drawn with a 19-pixel pitch
 * inside a 4-pixel inset.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable
{
    public static int[] pixelData;
    public static int dataPos;
    public static int dataLength;
    /**
     * PNG chunk type names as ASCII bytes.
     */
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] deflateBuf = new byte[4096];
    public static byte[] rleBuf = new byte[16874];
    /**
     * Both fonts start as the MIDP system face, plain style, small size.
     */
    public static Font bodyFont = Font.getFont(0, 0, 8);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int fontDescent;
    public static int lastFontStyle = -1;
    public static int lastFontSize = -1;
    public static Graphics curG = null;
    public static int clipW = 0;
    public static int accumulatedTime;
    public static boolean blinkOn;
    public static boolean inputLatch;
    public static int heldKey;
    public static byte[] savePacket;
    public static short[] recentScores;
    public static boolean soundEnabled;
    public static byte musicVolume;
    public static boolean musicMuted;
    /**
     * Parallel per-key arrays with 20 entries each.
     */
    public static int[] keyTimes = new int[20];
    public static boolean[] keyStates = new boolean[20];
    public static int alertTimer = 0;
    public static boolean repaintNeeded;
    public static Graphics bufferGraphics;
    public static Graphics overlayGraphics;
    public static boolean initialized = false;
    public static boolean dialogShown;
    public static boolean leftKeyDown;
    public static boolean rightKeyDown;
    public static int[] cursorFrames = new int[5];
    public static int[] poolSlots = new int[5];
    public static int[] symbolFrames = new int[8];
    public static String[] textLines;
    public static int textLineCount;
    public static String messageText;
    public static int scrollPos;
    public static int scrollMax;
    public static int[] particles;
    public static String titleText;
    public static int[] background;
    public static int[] menuX;
    public static int[] laneX;
    public static int[] heightTable;
    public static Gem[] boardGfx;
    /**
     * Pool of 40 animation slots; a slot whose flags are 0 is free.
     */
    public static Gem[] animationsB;
    public static int bestChain;
    public static int[] gemTargetX;
    public static int[] gemTargetY;
    public static int hitCount;
    public static int completedSets;
    public static int multiplier;
    public static boolean boardChanged;
    public static boolean pauseRequested;
    public static boolean animationActive;
    public static boolean needsRescan;
    public static boolean bonusPending;
    public static int chanceTotal;
    public static int ammo;
    public static int boardX;
    public static int boardY;
    public static int effectX;
    public static int effectY;
    public static int boardHeight;
    public static int finalScore;
    public static int currentLevel;
    public static int gameState;
    public static int elapsedFrames;

    /**
     * Picks the frame for a cell from its state bits. When bit 16 is set in srcX but clear in
     * destX, it starts a transition that updateAnimations steps every 100 ticks of elapsedFrames.
     */
    private static void setRenderSprite(int itemIndex, int srcX, int destX)
    {
        if (boardGfx[itemIndex].kind == 5)
        {
            if ((srcX & 16) != 0 && (destX & 16) == 0)
            {
                if ((srcX & 1) != 0)
                {
                    boardGfx[itemIndex].frame = 117;
                }
                else
                {
                    boardGfx[itemIndex].frame = 114;
                }

                // Kind 5 steps by 1, so its transition is two frames, for example 114 and 115.
                boardGfx[itemIndex].endFrame = boardGfx[itemIndex].frame + 2 - 1;
                boardGfx[itemIndex].time = elapsedFrames + 100;
            }
            else
            {
                boardGfx[itemIndex].frame = heightTable[srcX & 7];
            }

            return;
        }

        if ((srcX & 16) != 0 && (destX & 16) == 0)
        {
            if ((boardGfx[itemIndex].flags & 1) == 0)
            {
                boardGfx[itemIndex].frame = 261 + boardGfx[itemIndex].color;
            }
            else
            {
                boardGfx[itemIndex].frame = 275 + boardGfx[itemIndex].color;
            }

            // Other kinds step by 7, so one step reaches endFrame. For example, color 2 runs 263
            // and then 270.
            boardGfx[itemIndex].endFrame = boardGfx[itemIndex].frame + 7;
            boardGfx[itemIndex].time = elapsedFrames + 100;
            return;
        }

        boardGfx[itemIndex].frame = laneX[srcX & 7] + boardGfx[itemIndex].color;
    }

    /**
     * Both cells must share the same orientation test and either have equal values or include a
     * count of 5, which matches any value.
     */
    private static boolean scanMatchesCross(int row1, int col1, int row2, int col2)
    {
        boolean equal = false;

        if ((isCellPassable(row1, col1) && isCellPassable(row2, col2) || isCellEmpty(row1, col1) && isCellEmpty(row2, col2)) && (getCellValue(row1, col1) == getCellValue(row2, col2) || getCellCount(row1, col1) == 5 || getCellCount(row2, col2) == 5))
        {
            equal = true;
        }

        return equal;
    }

    /**
     * The first two arguments are one cell and the last two the other, despite the parameter
     * names. Cells that differ in flagged or hazard state never match.
     */
    private static boolean scanMatches(int row1, int row2, int col1, int col2)
    {
        if (isCellFlagged(row1, row2) != isCellFlagged(col1, col2))
        {
            return false;
        }

        if (hasCellHazard(row1, row2) != hasCellHazard(col1, col2))
        {
            return false;
        }

        return scanMatchesCross(row1, row2, col1, col2);
    }

    /**
     * Weighted draw of a kind from a 6 x 20 table, with row = level - 1 and levels from 20 upward
     * sharing row 19. For example, with weights 50, 30, 20 and a draw of 60, the running totals
     * are 50 and then 80, so it returns 1.
     */
    private static int pickChanceColor()
    {
        // chanceTotal must be positive, or the modulo throws ArithmeticException. currentLevel
        // must be at least 1, or the table index goes negative.
        int sum = nextPositiveRandom() % chanceTotal;
        int total = 0;
        int levelRow;

        if (currentLevel >= 20)
        {
            levelRow = 19;
        }
        else
        {
            levelRow = currentLevel - 1;
        }

        for (int c = 0; c < 6; ++c)
        {
            total += background[c * 20 + levelRow];

            if (sum < total)
            {
                return c;
            }
        }

        // Reached only when the weights for this level sum to less than chanceTotal.
        return 0;
    }

    /**
     * Length of the matching line through a cell, including the cell itself, so the minimum is 1.
     * It runs along the first index when the cell is passable and along the second index
     * otherwise.
     */
    private static int countLineMatchesOdd(int row, int col)
    {
        int count = 1;

        if (isCellPassable(row, col))
        {
            // A cell with flag 512 ends the line in either direction.
            for (int i = row - 1; i >= 0 && (getCellFlags(i, col) & 512) == 0 && scanMatchesCross(i, col, i + 1, col); --i)
            {
                ++count;
            }

            for (int i = row + 1; i < 8 && (getCellFlags(i, col) & 512) == 0 && scanMatchesCross(i, col, i - 1, col); ++i)
            {
                ++count;
            }

            return count;
        }

        for (int i = col - 1; i >= 0 && (getCellFlags(row, i) & 512) == 0 && scanMatchesCross(row, i, row, i + 1); --i)
        {
            ++count;
        }

        for (int i = col + 1; i < 8 && (getCellFlags(row, i) & 512) == 0 && scanMatchesCross(row, i, row, i - 1); ++i)
        {
            ++count;
        }

        return count;
    }

    /**
     * Refills a cell with a random gem. For kinds 1 to 3 it also claims an animation slot and
     * stores its index in link; every other kind gets -1.
     */
    private static void fillGemSprite(int col, int row)
    {
        int cnt = 0;
        int idx = col * 8 + row;

        // Rerolls up to 10 times to avoid creating a ready-made run of 3. After the tenth try the
        // last roll stays even if it matches.
        for (int trys = 0; trys < 10; ++trys)
        {
            cnt = pickChanceColor();
            int rand11 = nextPositiveRandom() & 1;
            int rand222;

            if (cnt == 4)
            {
                rand222 = 6;
            }
            else if (cnt == 5)
            {
                rand222 = 7;
            }
            else
            {
                // Kinds 4 and 5 get the fixed colors 6 and 7. All other kinds get a color from 0
                // to 5, shifted by level. menuX needs at least 5 entries.
                rand222 = (menuX[nextPositiveRandom() % 5] + currentLevel - 1) % 6;
            }

            boardGfx[idx].color = rand222;
            boardGfx[idx].kind = cnt;
            boardGfx[idx].endFrame = 0;
            boardGfx[idx].time = elapsedFrames;
            boardGfx[idx].flags = 0;

            int st = 0;

            if (rand11 == 1)
            {
                st = 1;
            }

            setCellState(col, row, st);

            // In state 1 the first roll is always kept, even if it forms a run.
            if (gameState == 1 || countLineMatchesOdd(col, row) < 3)
            {
                break;
            }
        }

        if (cnt == 5)
        {
            // Adds an offset of 0 to 7 to the kind 5 frame.
            boardGfx[idx].frame += nextPositiveRandom() % 8;
        }

        if (cnt == 3 || cnt == 1 || cnt == 2)
        {
            int i;

            // find a free animation slot
            for (i = 0; i < 40 && animationsB[i].flags != 0; ++i)
            {
                ;
            }

            // No free slot, so the gem is downgraded to kind 0 and link becomes -1.
            if (i >= 40)
            {
                boardGfx[idx].kind = 0;
                i = -1;
            }
            else
            {
                animationsB[i].flags = 1;
                animationsB[i].kind = cnt;
                animationsB[i].time = accumulatedTime;
                animationsB[i].endFrame = 0;

                switch (cnt)
                {
                    case 1:
                        animationsB[i].frame = 89 + nextPositiveRandom() % 3;
                        animationsB[i].endFrame = 91;
                        break;

                    case 2:
                        animationsB[i].frame = 92 + nextPositiveRandom() % 3;
                        animationsB[i].endFrame = 94;
                        break;

                    case 3:
                        // Kind 3 frames 101 to 106 do not animate. frame - 101, from 0 to 5, later
                        // indexes gemTargetX and gemTargetY.
                        animationsB[i].frame = 101 + nextPositiveRandom() % 6;
                        animationsB[i].endFrame = animationsB[i].frame;
                }
            }

            boardGfx[idx].link = i;
        }
        else
        {
            boardGfx[idx].link = -1;
        }
    }

    /**
     * Scans each row of the board for runs of three or more matching cells and clears them.
     *
     * @return true if at least one run was cleared
     */
    private static boolean scanRowsForRuns()
    {
        int seen = 0;
        boolean flag1 = false;

        // Walks along the second index for each first index, writing even states. 2 means joined
        // to the previous cell, 4 joined to the next, and 6 both.
        for (int col = 0; col < 8; ++col)
        {
            int pairsFound = 0;
            seen = 0;

            if (isCellEmpty(col, 0))
            {
                setCellState(col, 0, 0);
                seen = 1;
            }

            for (int row = 1; row < 8; ++row)
            {
                if (isCellEmpty(col, row))
                {
                    if (scanMatches(col, row - 1, col, row))
                    {
                        // An interior cell of a run is joined on both sides, so it gets 6. The
                        // first cell of the run gets 4.
                        if (pairsFound != 0)
                        {
                            setCellState(col, row - 1, 6);
                        }
                        else
                        {
                            setCellState(col, row - 1, 4);
                        }

                        setCellState(col, row, 2);
                        pairsFound = 1;
                        ++seen;
                    }
                    else
                    {
                        setCellState(col, row, 0);

                        // A mismatch closes the run that ended on the previous cell and starts a
                        // new count of 1 here.
                        if (clearRun(col, row - 1, seen))
                        {
                            flag1 = true;
                        }

                        seen = 1;
                        pairsFound = 0;
                    }
                }
                else
                {
                    if (clearRun(col, row - 1, seen))
                    {
                        flag1 = true;
                    }

                    seen = 0;
                    pairsFound = 0;
                }
            }

            // Closes any run that reaches the last cell.
            if (clearRun(col, 7, seen))
            {
                flag1 = true;
            }
        }

        return flag1;
    }

    /**
     * Same pass along the first index, using the passable test and odd states 1, 3, 5 and 7.
     */
    private static boolean scanColumnsForRuns()
    {
        int seen = 0;
        boolean flag1 = false;

        for (int row = 0; row < 8; ++row)
        {
            int pairsFound = 0;
            seen = 0;

            if (isCellPassable(0, row))
            {
                setCellState(0, row, 1);
                seen = 1;
            }

            for (int col = 1; col < 8; ++col)
            {
                if (isCellPassable(col, row))
                {
                    if (scanMatches(col, row, col - 1, row))
                    {
                        if (pairsFound != 0)
                        {
                            setCellState(col - 1, row, 7);
                        }
                        else
                        {
                            setCellState(col - 1, row, 5);
                        }

                        setCellState(col, row, 3);
                        pairsFound = 1;
                        ++seen;
                    }
                    else
                    {
                        setCellState(col, row, 1);

                        if (clearRun(col - 1, row, seen))
                        {
                            flag1 = true;
                        }

                        seen = 1;
                        pairsFound = 0;
                    }
                }
                else
                {
                    if (clearRun(col - 1, row, seen))
                    {
                        flag1 = true;
                    }

                    seen = 0;
                    pairsFound = 0;
                }
            }

            if (clearRun(7, row, seen))
            {
                flag1 = true;
            }
        }

        return flag1;
    }

    /**
     * Marks a run of len cells ending at (col, row) for clearing, scores it and shows the score.
     */
    private static boolean clearRun(int col, int row, int len)
    {
        // scanMatches rejects neighbours whose hazard state differs, so every cell of a run shares
        // it and checking the end cell is enough.
        if (len >= 3 && !hasCellHazard(col, row))
        {
            int score = 0;
            int mult = 1;
            int base = 0;
            int x = 0;
            int y = 0;
            int type = 0;
            int gemCount = len;
            // 1024 marks the run's end cell, 2048 its start cell, and 256 every cell still waiting
            // to burst.
            boardGfx[col * 8 + row].flags |= 1024;

            if (isCellPassable(col, row))
            {
                boardGfx[(col - gemCount + 1) * 8 + row].flags |= 2048;

                for (int i = 0; i < gemCount; ++i)
                {
                    boardGfx[(col - i) * 8 + row].flags |= 256;
                    type = getCellCount(col - i, row);
                    score += getBonusPoints(type);
                    mult *= getMultiplier(type);
                }

                // The pop-up is centred on the column and placed at the top edge of the run's
                // first cell.
                x = boardX + 4 + row * 19 + 9;
                y = boardY + 4 + (col - gemCount + 1) * 19;
            }
            else
            {
                boardGfx[col * 8 + (row - gemCount + 1)].flags |= 2048;

                for (int i = 0; i < gemCount; ++i)
                {
                    boardGfx[col * 8 + row - i].flags |= 256;
                    type = getCellCount(col, row - i);
                    score += getBonusPoints(type);
                    mult *= getMultiplier(type);
                }

                // The pop-up is centred on the run. For 3 cells that is 28 pixels past the start.
                x = boardX + 4 + (row - gemCount + 1) * 19 + (gemCount * 19 >> 1);
                y = boardY + 4 + col * 19;
            }

            // A run of 3 gives a factor of 1, 4 gives 2, and 5 gives 3.
            mult *= gemCount - 2;
            base = score * (mult * (multiplier + 1));
            // Each level above 1 adds a third. For example, base 30 at level 4 gives 30 + 90 / 3 =
            // 60.
            score = base + (base * (currentLevel - 1)) / 3;

            if (score > bestChain)
            {
                bestChain = score;
                setDialogState(57);
            }

            finalScore += score;
            // Half the number's width, used so the text stays inside the 152-pixel board.
            int len5 = measureNumber(score, 79) >> 1;

            if (x < boardX + 4 + len5)
            {
                x = boardX + 4 + len5;
            }

            if (x > boardX + 4 + 152 - len5)
            {
                x = boardX + 4 + 152 - len5;
            }

            if (y < boardY + 4 + 9)
            {
                y = boardY + 4 + 9;
            }

            addSpark(x, y, score);

            if (multiplier > 0)
            {
                resetDialog();
                setDialogState(54);
            }

            // completedSets is compared with hitCount in updateAnimations.
            completedSets++;
            vibrate(150);
            return true;
        }

        return false;
    }

    /**
     * For each cell that ends a run marked for clearing, bursts the earliest still-marked cell
     * of that run and plays the run's sound when the run's first cell is reached.
     */
    private static void processPendingRemovals()
    {
        int targetIdx = -1;
        int targetSound = 7;
        int sound = 7;
        int state = -1;

        // Each cell that ends a still-pending run bursts one cell per call, so a run empties one
        // cell per 200 ms step.
        for (int i = 0; i < 64; ++i)
        {
            targetIdx = -1;

            if ((boardGfx[i].flags & 1024) != 0 && (boardGfx[i].flags & 256) != 0)
            {
                if ((boardGfx[i].flags & 1) != 0)
                {
                    state = i;

                    // Stepping by 8 keeps the same second index, and the last hit is the lowest
                    // pending index.
                    while (state >= 0)
                    {
                        if ((boardGfx[state].flags & 256) != 0)
                        {
                            sound = getFrameForType(boardGfx[state].kind);

                            if (sound != 7)
                            {
                                targetSound = sound;
                            }

                            targetIdx = state;
                        }

                        state -= 8;
                    }
                }
                else
                {
                    // The last hit is the lowest pending index at or below i.
                    for (state = i; state >= 0; --state)
                    {
                        if ((boardGfx[state].flags & 256) != 0)
                        {
                            sound = getFrameForType(boardGfx[state].kind);

                            if (sound != 7)
                            {
                                targetSound = sound;
                            }

                            targetIdx = state;
                        }
                    }
                }
            }

            if (targetIdx >= 0)
            {
                flashCell(targetIdx, false);

                // The run's sound plays only when its start cell (2048) bursts. flashCell is
                // called with false here, so its own sound stays silent.
                if ((boardGfx[targetIdx].flags & 2048) != 0)
                {
                    playSoundEffect(targetSound, 1);
                }

                // Schedules the next burst step; updateAnimations waits for this time.
                boardHeight = accumulatedTime + 200;
            }
        }
    }

    private static void startBonusEffect(int row, int col, int kind)
    {
        bonusPending = true;
        int sx = 0;
        int sy = 0;

        // With bit 1 set, the effect starts at the middle of the cell's top edge; otherwise at the
        // middle of its left edge.
        if ((kind & 1) != 0)
        {
            sx = boardX + 4 + col * 19 + 9;
            sy = boardY + 4 + row * 19;
        }
        else
        {
            sx = boardX + 4 + col * 19;
            sy = boardY + 4 + row * 19 + 9;
        }

        int gx = toGridX(sx);
        int gy = toGridY(sy);
        int spd = 32768;
        int ang = 32768;
        int sparkAnim = 31;
        int frameW = 45;
        int frameSpd = 675;
        int explodeDur = 900;
        int idx = addStaticSprite(gx, gy, sparkAnim, explodeDur);
        setSpriteMotion(idx, -1, 54, 50);
        idx = addAnimatedSprite(gx, gy, spd, ang, frameW, frameSpd);
        setSpriteMotion(idx, -1, 54, 100);
        spd = 32768;
        ang = -32768;
        idx = addAnimatedSprite(gx, gy, spd, ang, frameW, frameSpd);
        setSpriteMotion(idx, -1, 54, 100);
    }

    /**
     * Starts a 500 ms burst on a cell. It throws debris and hands any linked animation slot over
     * to a flying sprite.
     */
    private static void flashCell(int idx, boolean gemBurn)
    {
        int slotVal = 0;
        int type = 0;
        int off = 0;
        int sound = -1;
        // Clearing 256 means processPendingRemovals never picks this cell again.
        boardGfx[idx].flags &= ~256;
        boardGfx[idx].flags |= 64;
        boardGfx[idx].frame = 43;
        boardGfx[idx].time = accumulatedTime + 500;
        type = boardGfx[idx].color;
        off = 183 + type * 6;
        slotVal = boardGfx[idx].link;

        // A color-7 gem takes the color of the neighbour along its line, stepping ±8 when bit 1 is
        // set and ±1 otherwise. With no neighbour color it falls back to a random color.
        if (boardGfx[idx].kind == 5)
        {
            if ((boardGfx[idx].flags & 1) != 0)
            {
                if (type == 7 && (boardGfx[idx].flags & 4) != 0)
                {
                    type = boardGfx[idx + 8].color;
                }

                if (type == 7 && (boardGfx[idx].flags & 2) != 0)
                {
                    type = boardGfx[idx - 8].color;
                }
            }
            else
            {
                if (type == 7 && (boardGfx[idx].flags & 4) != 0)
                {
                    type = boardGfx[idx + 1].color;
                }

                if (type == 7 && (boardGfx[idx].flags & 2) != 0)
                {
                    type = boardGfx[idx - 1].color;
                }
            }

            if (type == 7)
            {
                type = (nextPositiveRandom() % 3 + currentLevel - 1) % 6;
            }

            off = 183 + type * 6;
            sound = 8;
        }
        else if (slotVal >= 0)
        {
            if (boardGfx[idx].kind == 1)
            {
                int sx = toGridX(boardGfx[idx].x + 7);
                int sy = toGridY(boardGfx[idx].y + 5);
                // gr is taken before the sign flip, so it is never negative. An odd draw makes the
                // angle negative.
                int ang = 196608 + nextPositiveRandom() % 32768;
                int dir = 196608 + nextPositiveRandom() % 32768;
                int gr = ang >> 10;

                if ((ang & 1) != 0)
                {
                    ang = -ang;
                }

                int spd = 2000;
                int particle = addParticle(sx, sy, dir, ang, gr, animationsB[boardGfx[idx].link].frame, spd);
                setSpriteMotion(particle, 89, 91, 100);
                // The slot now follows the particle. Flag 2 marks it as in flight rather than
                // free.
                animationsB[slotVal].link = particle;
                animationsB[slotVal].destX = 100 * particles[particle + 3];
                animationsB[slotVal].flags = 2;
                sound = 9;
            }
            else if (boardGfx[idx].kind == 2)
            {
                int sx = toGridX(boardGfx[idx].x + 7);
                int sy = toGridY(boardGfx[idx].y + 5);
                int ang = 196608 + nextPositiveRandom() % 32768;
                int dir = 196608 + nextPositiveRandom() % 32768;
                int gr = ang >> 10;

                if ((ang & 1) != 0)
                {
                    ang = -ang;
                }

                int spd = 2000;
                int particle = addParticle(sx, sy, dir, ang, gr, animationsB[boardGfx[idx].link].frame, spd);
                setSpriteMotion(particle, 92, 94, 100);
                animationsB[slotVal].link = particle;
                animationsB[slotVal].destX = 100 * particles[particle + 3];
                animationsB[slotVal].flags = 2;
                sound = 10;
            }
            else if (boardGfx[idx].kind == 3)
            {
                int sx = boardX + 4 + idx % 8 * 19;
                int sy = boardY + 4 + idx / 8 * 19;
                animationsB[slotVal].flags = 2;
                animationsB[slotVal].x = toGridX(sx);
                animationsB[slotVal].y = toGridY(sy);
                // Relies on fillGemSprite keeping kind 3 frames in 101 to 106, so the target index
                // is 0 to 5.
                int target = animationsB[slotVal].frame - 101;
                int dir = 40960;
                aimSprite(slotVal, toGridX(gemTargetX[target]), toGridY(gemTargetY[target]), dir);
                animationsB[slotVal].destX = effectX;
                animationsB[slotVal].destY = effectY;
                sound = 6;
            }
        }
        else
        {
            // Cells without a slot, such as kind 0 or 4, play sound 7.
            sound = 7;
        }

        // The cell no longer owns the slot, so dropColumns will not copy the link onto another
        // cell.
        boardGfx[idx].link = -1;
        int sx = boardGfx[idx].x + 9;
        sx = toGridX(sx);
        int sy = boardGfx[idx].y + 9;
        sy = toGridY(sy);
        int ndx;
        int ndy;

        // Three rounds of two particles each. One shows a single frame; the other cycles the six
        // color frames starting at off.
        for (ndx = 0, ndy = 0; ndx < 3; ++ndx)
        {
            int gr = 43;
            int spd = 100;
            int frm = 54;
            int reps = 0;
            ndy = addRandomParticle(sx, sy, gr + nextPositiveRandom() % 4);
            setSpriteMotion(ndy, frm, frm, spd);
            spd = 100;
            reps = 6;
            frm = off;
            ndy = addRandomParticle(sx, sy, frm + nextPositiveRandom() % reps);
            setSpriteMotion(ndy, frm, frm + reps - 1, spd);
        }

        if (gemBurn)
        {
            playSoundEffect(sound, 1);
        }
    }

    /**
     * The link moves with the gem, so slot ownership follows it down the column.
     */
    private static void copyCell(int dstIdx, int srcIdx)
    {
        boardGfx[dstIdx].kind = boardGfx[srcIdx].kind;
        boardGfx[dstIdx].color = boardGfx[srcIdx].color;
        boardGfx[dstIdx].flags = boardGfx[srcIdx].flags;
        boardGfx[dstIdx].frame = boardGfx[srcIdx].frame;
        boardGfx[dstIdx].x = boardGfx[srcIdx].x;
        boardGfx[dstIdx].y = boardGfx[srcIdx].y;
        boardGfx[dstIdx].link = boardGfx[srcIdx].link;
        boardGfx[dstIdx].time = boardGfx[srcIdx].time;
        boardGfx[dstIdx].endFrame = boardGfx[srcIdx].endFrame;
    }

    /**
     * Collapses burst cells. It works from the last first index upward, shifts gems down over each
     * marked block, and spawns new gems above the board.
     */
    private static void dropColumns()
    {
        int total = 0;
        int col = 0;
        int row = 0;
        int iy = 0;

        for (col = 7; col >= 0; --col)
        {
            // Here row holds the pixel x for second index j, advancing 19 per cell.
            row = boardX + 4;

            for (int j = 0; j < 8; ++j)
            {
                boolean flag1;

                if (flag1 = hasCellMark(col, j))
                {
                    iy = boardY + 4;
                    total = 1;

                    // total counts the contiguous marked cells, which is also how far every cell
                    // above them falls.
                    for (int k = col - 1; k >= 0 && hasCellMark(k, j); --k)
                    {
                        ++total;
                    }

                    for (int k = col; k >= 0; --k)
                    {
                        if (k >= total)
                        {
                            copyCell(k * 8 + j, (k - total) * 8 + j);
                        }
                        else
                        {
                            // New gems stack above the top edge at -19, -38 and so on, so they
                            // fall in from outside the board.
                            fillGemSprite(k, j);
                            iy -= 19;
                            boardGfx[k * 8 + j].x = row;
                            boardGfx[k * 8 + j].y = iy;
                        }

                        int idx = k * 8 + j;

                        // A transition still in progress is finished at once, just as
                        // updateAnimations does when one completes.
                        if ((boardGfx[idx].flags & 16) != 0)
                        {
                            boardGfx[idx].flags &= ~16;
                            setCellState(k, j, boardGfx[idx].flags ^ 1);
                        }
                        else if ((boardGfx[idx].flags & 1) == 0)
                        {
                            // Any cell still pending from here back to index 0 on this line gets
                            // the run-end mark, so processPendingRemovals picks it up.
                            int idx1 = k * 8 + j;

                            for (int m = j; m >= 0; --m)
                            {
                                if ((boardGfx[idx1].flags & 256) != 0)
                                {
                                    boardGfx[idx1].flags |= 1024;
                                }

                                --idx1;
                            }
                        }

                        // Clears the burst flags (64 and 128) and sets falling (32). The delay
                        // grows by 100 for each cell dropped.
                        boardGfx[idx].flags &= ~192;
                        boardGfx[idx].flags |= 32;
                        boardGfx[idx].time = elapsedFrames + total * 100;
                        boardChanged = true;
                    }
                }

                row += 19;
            }
        }

        // The row scan clears and scores any runs it finds along that axis; its return value is
        // not used.
        scanRowsForRuns();
    }

    /**
     * Advances the per-cell animations and, while playing, resolves cascading matches.
     *
     * @return true while cells are still bursting or a new match was found
     */
    private static boolean updateAnimations()
    {
        int k = 0;
        int t = 0;
        animationActive = false;
        pauseRequested = false;

        // Kind 5 idle frames advance at most once per 150 ms. ammo holds the time of the last
        // tick.
        if (accumulatedTime - ammo >= 150)
        {
            ammo = accumulatedTime;
            k = 1;
        }

        for (int i = 0; i < 64; ++i)
        {
            if ((boardGfx[i].flags & 32) != 0)
            {
                boardChanged = true;
            }

            // Flag 16 marks a transition. On its last frame the state is reapplied and a rescan is
            // requested.
            if ((boardGfx[i].flags & 16) != 0)
            {
                if (elapsedFrames >= boardGfx[i].time)
                {
                    if (boardGfx[i].frame >= boardGfx[i].endFrame)
                    {
                        boardGfx[i].flags &= ~16;
                        setCellState(i / 8, i % 8, boardGfx[i].flags ^ 1);
                        needsRescan = true;
                    }
                    else
                    {
                        if (boardGfx[i].kind == 5)
                        {
                            ++boardGfx[i].frame;
                        }
                        else
                        {
                            boardGfx[i].frame += 7;
                        }

                        boardGfx[i].time = elapsedFrames + 100;
                        pauseRequested = true;
                    }
                }
            }

            if (k != 0 && boardGfx[i].kind == 5)
            {
                int d = boardGfx[i].flags & 7;

                // Only idle cells, with none of flags 16, 64 or 128 set, loop their 8 frames. For
                // example, with first = 20 the frames run 20 to 27 and then wrap.
                if ((boardGfx[i].flags & 208) == 0)
                {
                    int first = heightTable[d];
                    int top = first + 8 - 1;

                    if (boardGfx[i].frame < first)
                    {
                        boardGfx[i].frame = first;
                    }
                    else if (boardGfx[i].frame < top)
                    {
                        ++boardGfx[i].frame;
                    }
                    else
                    {
                        boardGfx[i].frame = first;
                    }
                }
            }

            if ((boardGfx[i].flags & 64) != 0)
            {
                if (accumulatedTime > boardGfx[i].time)
                {
                    boardGfx[i].flags &= ~64;
                    boardGfx[i].flags |= 128;

                    if ((boardGfx[i].flags & 1024) != 0)
                    {
                        t = 1;
                    }

                    boardGfx[i].flags &= ~1024;
                    boardGfx[i].flags &= ~2048;
                }
                else
                {
                    // The burst frame runs from 30 at 500 ms left, through 42 at 250 ms, to 54 at
                    // expiry.
                    boardGfx[i].frame = 54 - 24 * (boardGfx[i].time - accumulatedTime) / 500;
                    animationActive = true;
                }
            }
        }

        // dropColumns runs at most once per update, however many run ends expired.
        if (t != 0)
        {
            dropColumns();
        }

        if (gameState == 1)
        {
            if (boardHeight != 0 && accumulatedTime > boardHeight && accumulatedTime - boardHeight < 2000)
            {
                int tw = accumulatedTime - boardHeight;

                // Catches up on missed 200 ms steps, always at least one. For example, a lag of
                // 450 gives 3 calls. A lag of 2000 or more skips the catch-up.
                do
                {
                    processPendingRemovals();
                    tw -= 200;
                }
                while (tw > 0);
            }

            if (boardChanged)
            {
                if (allSettled())
                {
                    boardChanged = false;
                    needsRescan = true;

                    if (!animationActive)
                    {
                        // Once enough sets are complete and no burst is animating, a final scan
                        // marks the remaining runs before moving to state 3.
                        if (completedSets >= hitCount)
                        {
                            bonusPending = false;
                            scanRowsForRuns();
                            scanColumnsForRuns();
                            changeState(3);
                        }
                    }
                }
            }
            else if (needsRescan)
            {
                needsRescan = false;
                // Cleared first, so only a bonus raised during this scan plays sound 14.
                bonusPending = false;
                // Uses | rather than ||, so the column scan still runs when the row scan finds a
                // run.
                boolean found = scanRowsForRuns() | scanColumnsForRuns();
                boardHeight = accumulatedTime + 200;

                if (bonusPending)
                {
                    playSoundEffect(14, 1);
                }

                if (found)
                {
                    // Each cascade raises the factor that clearRun applies to later runs.
                    ++multiplier;
                    animationActive = true;
                }
                else if (findMatches(-1) == 0)
                {
                    // No runs were found and findMatches(-1) returns 0, so the game moves to state
                    // 2.
                    changeState(2);
                }
            }
        }

        return animationActive;
    }

}
