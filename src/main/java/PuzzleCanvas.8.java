import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int paletteOffset;
    public static int paletteLength;
    public static final byte[] PLTE_TAG = "PLTE".getBytes();
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static boolean inputLocked = false;
    public static byte[] buffer = new byte[4096];
    public static byte[] imageBuffer = new byte[16874];
    public static int imageWidth;
    public static Font font3 = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int fontIndex = -1;
    public static int fontStamp = -1;
    public static int clipX2 = 0;
    public static int clipY2 = 0;
    public static int screenWidth = 176;
    public static int cellGap;
    public static int elapsedMs;
    public static int accumulatedTime;
    public static int frameDelta;
    public static int animStep;
    public static int averageDelta;
    public static int frameCount;
    public static byte[] saveData;
    public static int[] gridCells;
    public static int dotAnimation;
    public static boolean canRender = true;
    public static String[] strings = new String[68];
    public static int combo2 = 0;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataWriter;
    public static ByteArrayInputStream byteReader;
    public static DataInputStream dataReader;
    public static boolean leftPressed;
    public static boolean gameRunning;
    public static boolean downPressed;
    public static boolean paused2;
    public static boolean frameReady;
    public static boolean redrawNeeded;
    public static SpriteData appHost;
    public static Thread gameThread;
    public static PuzzleCanvas instance;
    public static boolean actionPending;
    public static int pageIndex;
    public static int bonusPoints;
    public static int[] highScores;
    public static int elapsed;
    public static int popupY;
    public static int frameTime;
    public static int popupHeight;
    public static int clipX;
    public static int clipY;
    public static int hudCounter;
    public static int spawnDelay;
    public static int comboCount;
    public static int boxPaddingX;
    public static int boxPaddingY;
    public static int boxLineHeight;
    public static int boxLineCount;
    public static int boxScroll;
    public static byte[] charOffsets;
    public static byte[] charTable;
    public static int countdown;
    public static int animFrame;
    public static boolean firstRun;
    public static int dropCount;
    public static int bonusReserve;
    public static boolean hintShown;
    public static int[] particles;
    public static int lastCombo;
    public static int dialogState;
    public static int cellCount;
    public static int dialogDeadline;
    public static int bonusTimer;
    public static int dialogY;
    public static int dialogRestY;
    public static int dialogTop;
    public static int dialogHeight;
    public static int dialogWidth;
    public static int dialogLevel;
    public static int dialogSpeed;
    public static int dialogBorder;
    public static Cell[] cells;
    public static Cell[] animationsB;
    public static int gaugeDisplay;
    public static int panelX;
    public static int footerY;
    public static int bestChain;
    public static boolean animationActive;
    public static int nextLevelThreshold;
    public static int stageType;
    public static int boardX;
    public static int boardY;
    public static int gridCellSize;
    public static int boardHeight;
    public static int popupType;
    public static int popupExpire;
    public static int popupColor;
    public static int popupIconX;
    public static int menuItemHeight;
    public static int menuLabelWidth;
    public static int menuRowY;
    public static int menuWidth2;
    public static int menuLeftX;
    public static int menuRightX;
    public static int levelNo;
    public static int menuDeadline;
    public static int menuState;
    public static boolean gameOver;
    public static int finalScore;
    public static int currentLevel;
    public static int gameState;
    public static int maxLevel;
    public static int elapsedFrames;
    public static int speedScale;

    private static void drawSprites() {
        int rowY = boardY + 4;
        int index = 0;
        // Clips to the 8x8 board: 8 cells at a 19 px pitch is 152 px, plus one pixel of margin on
        // each side.
        setClip(boardX + 4 - 1, boardY + 4 - 1, 153, 153);
        for (int row = 0; row < 8; row++) {
            int colX = boardX + 4;
            for (int col = 0; col < 8; col++) {
                // State 512 marks an empty slot. Nothing is drawn, but the column position and
                // index still advance.
                if (cells[index].state == 512) {
                    colX += 19;
                    index++;
                } else {
                    int dx, dy;
                    // Flag 0x40 takes priority over the moving flag and shifts the cell down-right
                    // by a fixed 2 px.
                    if ((cells[index].state & 0x40) != 0) {
                        dx = -2;
                        dy = -2;
                    } else if ((cells[index].state & 0x20) != 0) {
                        if (gameState == 3) {
                            // In the level-clear state a moving cell flies outward from its slot,
                            // and the offset grows as elapsedFrames rises. Once elapsedFrames
                            // passes duration, the cell becomes empty (512) and is skipped from
                            // then on.
                            dx = -(cells[index].x - colX) * (gridCellSize - cells[index].duration + elapsedFrames) / gridCellSize;
                            dy = -(cells[index].y - rowY) * (gridCellSize - cells[index].duration + elapsedFrames) / gridCellSize;
                            if (elapsedFrames > cells[index].duration) {
                                cells[index].state = 512;
                            }
                        } else {
                            int span;
                            if (gameState == 1) {
                                // The span grows with the distance still to fall: 2 rows (38 px)
                                // gives 100 * 38 / 19 = 200. The offset then shrinks to zero as
                                // elapsedFrames reaches duration.
                                span = 100 * (rowY - cells[index].y) / 19;
                            } else {
                                span = 600;
                            }
                            dx = (colX - cells[index].x) * (cells[index].duration - elapsedFrames) / span;
                            dy = (rowY - cells[index].y) * (cells[index].duration - elapsedFrames) / span;
                            // When the move time is over, the moving flag is cleared and the cell
                            // is drawn exactly in its slot this frame.
                            if (elapsedFrames > cells[index].duration) {
                                cells[index].state &= ~0x20;
                                dx = 0;
                                dy = 0;
                            }
                        }
                    } else {
                        // A settled cell records its slot position, so a later move or fly-out
                        // starts from where it was last drawn.
                        dx = 0;
                        dy = 0;
                        cells[index].y = rowY;
                        cells[index].x = colX;
                    }
                    int drawX = colX - dx;
                    int drawY = rowY - dy;
                    drawImageAligned(cells[index].image, drawX, drawY, 20, 0);
                    int link = cells[index].link;
                    // A linked animation in state 1 follows its cell's drawn position. It is drawn
                    // after the whole grid so it sits on top.
                    if (cells[index].link >= 0 && animationsB[link].state == 1) {
                        animationsB[link].x = drawX;
                        animationsB[link].y = drawY;
                    }
                    colX += 19;
                    index++;
                }
            }
            rowY += 19;
        }
        for (int k = 0; k < 40; k++) {
            if (animationsB[k].state == 1) {
                drawImageAligned(animationsB[k].image, animationsB[k].x - 1, animationsB[k].y - 1, 20, 0);
            }
        }
        // Restores the clip to the full 176x220 screen, so later drawing is not cut to the board.
        setClip(0, 0, 176, 220);
    }

    private static void drawItems() {
        for (int i = 0; i < 40; i++) {
            if (animationsB[i].state >= 2) {
                if (animationsB[i].kind == 3) {
                    if (animationsB[i].state == 2) {
                        int ex = animationsB[i].x;
                        int ey = animationsB[i].y;
                        int halfW = getImageWidth(animationsB[i].image) >> 1;
                        int halfH = getImageHeight(animationsB[i].image) >> 1;
                        // The trail uses 5 images stepping back by (dx, dy): 45, 47, 49, 51, 53.
                        // The random bit picks the odd neighbour of each.
                        int frame = 43;
                        for (int k = 0; k < 5; k++) {
                            ex -= animationsB[i].dx;
                            ey -= animationsB[i].dy;
                            frame += 2;
                            if (frame >= 54) {
                                frame = 53;
                            }
                            drawImageAligned(frame + (nextPositiveRandom() & 1), toScreenX(ex) + halfW, toScreenY(ey) + halfH, 3, 0);
                        }
                    }
                    // Item positions are board fixed-point values and are converted to pixels
                    // here.
                    int sx = toScreenX(animationsB[i].x);
                    int sy = toScreenY(animationsB[i].y);
                    drawImageAligned(animationsB[i].image, sx, sy, 20, 0);
                } else {
                    int link = animationsB[i].link;
                    // A zero first slot marks the particle as inactive. Slots link+6, link+7 and
                    // link+8 hold x, y and the image.
                    if (particles[link] != 0) {
                        int frame = 43;
                        int px = particles[link + 6];
                        for (int k = 0; k < 5; k++) {
                            px -= animationsB[i].dx;
                            frame += 2;
                            if (frame > 53) {
                                frame = 53;
                            }
                            // Each trail point gets its y from the particle's arc at that x.
                            int py = computeArcY(link, px);
                            drawImageAligned(frame, toScreenX(px) + 0, toScreenY(py) + 0, 3, 0);
                        }
                        int sx = toScreenX(particles[link + 6]);
                        int sy = toScreenY(particles[link + 7]);
                        drawImageAligned(particles[link + 8], sx, sy, 3, 0);
                    }
                }
            }
        }
    }

    private static void resetCursor() {
        popupType = -1;
        popupIconX = 2;
    }

    private static void showPopup(int type, int delay) {
        popupType = type;
        String message;
        switch (type) {
            case 0:
                popupColor = 16730177;
                message = strings[61];
                break;
            case 1:
                popupColor = 2144233;
                message = replacePlaceholder(strings[60], new StringBuffer().append(currentLevel).toString(), 1);
                break;
            case 2:
                popupColor = 6546973;
                message = strings[63];
                break;
            case 3:
                popupColor = 16643882;
                message = strings[62];
                break;
            // Unknown types clear the popup and return before any layout, so the expiry time keeps
            // its previous value.
            default:
                popupType = -1;
                Object placeholder = null;
                return;
        }
        layoutText(popupIconX, message, boardX, boardY, 160, 160, 10, 10, 15, true);
        // The popup stays visible until accumulatedTime reaches this value.
        popupExpire = accumulatedTime + delay;
    }

    private static boolean isPopupActive() {
        boolean active = false;
        // A popup counts as active only while it has not expired and a type is set. A cleared type
        // (-1) is never active.
        if (accumulatedTime < popupExpire && popupType >= 0) {
            active = true;
        }
        return active;
    }

    private static void drawPopup() {
        if (isPopupActive()) {
            graphics.setColor(9803157);
            fillRoundRect(elapsed, popupY, frameTime, popupHeight, 11);
            graphics.setColor(0);
            // Draws the inner fill 1 px inside the border fill, which leaves a one-pixel outline.
            fillRoundRect(elapsed + 1, popupY + 1, frameTime - 2, popupHeight - 2, 11);
            graphics.setColor(popupColor);
            textColor = 0;
            drawTextPage(spawnDelay, clipX, clipY, comboCount);
        }
    }

    private static void initMenu() {
        // The menu starts at the highest unlocked level, and never below 1 when nothing is
        // unlocked yet.
        levelNo = maxLevel;
        if (levelNo < 1) {
            levelNo = 1;
        }
        menuDeadline = 0;
        menuState = 3;
        menuItemHeight = getFontHeight(513);
        menuLabelWidth = textWidth(0, "<");
        menuRowY = 45 + menuItemHeight + 1;
        menuWidth2 = menuLabelWidth * 4 + getFontHeight(0);
        // Centres the level selector on x = 88, half of the 176 px screen width.
        menuLeftX = 88 - (menuWidth2 >> 1);
        menuRightX = menuLeftX + menuWidth2;
    }

    private static void startLevel2() {
        int level = levelNo;
        int offset = 0;
        if (levelNo > 1) {
            // Each level above 1 adds 5000 to the second startGame argument. For example, level 3
            // gives 10000.
            offset = (levelNo - 1) * 5000;
        }
        int elapsedOffset = offset;
        startGame(level, elapsedOffset);
    }

    private static void handleMenuKey(int key) {
        if (keyMatches(key, 196612)) {
            startLevel2();
            actionPending = true;
        } else if (keyMatches(key, 43)) {
            handleMenuAction(14, 1);
        } else if (keyMatches(key, 131089)) {
            // A new step is taken only from the idle state 3, so the level changes at most once
            // per 200 ms highlight.
            if (menuState == 3) {
                decreaseLevel();
                menuDeadline = elapsedMs + 200;
                menuState = 1;
            }
        } else if (keyMatches(key, 131091)) {
            if (menuState == 3) {
                increaseLevel();
                menuDeadline = elapsedMs + 200;
                menuState = 2;
            }
        }
    }

    private static void increaseLevel() {
        if (levelNo < maxLevel) {
            levelNo++;
        }
    }

    private static void decreaseLevel() {
        if (levelNo > 1) {
            levelNo--;
        }
    }

    private static void drawMenuArrows() {
        int leftEnabled = 0;
        if (levelNo > 1) {
            leftEnabled = 1;
        }
        int leftHighlight = leftEnabled;
        int rightEnabled = 0;
        if (maxLevel > 1 && levelNo < maxLevel) {
            rightEnabled = 1;
        }
        int rightHighlight = rightEnabled;
        // Rounds the arrow height down to an even number so the half height is exact. For example,
        // 15 becomes 14, with a half of 7.
        int width = getFontHeight(0) - getFontHeight(0) % 2;
        int halfW = width >> 1;
        int leftX = menuLeftX;
        int leftMidX = menuLeftX + halfW;
        int yMid = menuRowY + halfW;
        int yTop = menuRowY;
        int yBottom = menuRowY + width;
        // Shadow first, offset by one pixel, then the arrow itself
        graphics.setColor(3158064);
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(leftX - 1, yMid + 1, leftMidX - 1, yTop + 1, leftMidX - 1, yBottom + 1, graphics.getColor() & 0xffffff | 0xff000000);
        // The highlight ends on the first frame drawn after menuDeadline. This check runs while
        // drawing, not in the key handler.
        if ((menuState == 1 || menuState == 2) && elapsedMs >= menuDeadline) {
            menuState = 3;
        }
        // A disabled arrow is drawn grey. An enabled one is drawn white while its 200 ms press
        // highlight lasts.
        if (leftHighlight == 0) {
            graphics.setColor(5592405);
        } else if (menuState == 1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(2508287);
        }
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(leftX, yMid, leftMidX, yTop, leftMidX, yBottom, graphics.getColor() & 0xffffff | 0xff000000);
        String levelText = new StringBuffer().append(levelNo).toString();
        graphics.setColor(2508287);
        textColor = 7360576;
        drawText(0, levelText, 88, menuRowY + (getFontHeight(0) >> 3), 17);
        int rightX = menuRightX;
        int rightYMid = menuRowY + halfW;
        int rightMidX = menuRightX - halfW;
        int rightYTop = menuRowY;
        int rightYBottom = menuRowY + width;
        graphics.setColor(3158064);
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(rightX - 1, rightYMid + 1, rightMidX - 1, rightYTop + 1, rightMidX - 1, rightYBottom + 1,
                graphics.getColor() & 0xffffff | 0xff000000);
        if (rightHighlight == 0) {
            graphics.setColor(5592405);
        } else if (menuState == 2) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(2508287);
        }
        DirectUtils.getDirectGraphics(graphics)
                .fillTriangle(rightX, rightYMid, rightMidX, rightYTop, rightMidX, rightYBottom, graphics.getColor() & 0xffffff | 0xff000000);
        drawSoftKeys(43, 7);
    }

    private static void resetGameState() {
        firstRun = false;
        finalScore = 0;
        currentLevel = 1;
        gameState = 0;
        countdown = -1;
        resetCounters();
        // Masks to read the stored byte as unsigned (0 to 255).
        maxLevel = saveData[5] & 0xff;
        prepareGame();
    }

    private static void saveGame(int level, int score) {
        // The save-valid flag is cleared before writing and set only after the record is stored.
        // On an exception it stays 0, and loadGame ignores the record.
        saveData[6] = 0;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(byteBuffer);
            // Record layout is three big-endian ints: level, score, bestChain. loadGame must read
            // them in the same order.
            dataWriter.writeInt(level);
            dataWriter.writeInt(score);
            dataWriter.writeInt(bestChain);
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataWriter = null;
            saveRecord("savegame", data);
            saveData[6] = 1;
            saveOptions();
        } catch (Exception e) {
        }
        updateSoundFlag();
    }

    private static void loadGame() {
        finalScore = 0;
        currentLevel = 1;
        byte[] data;
        // Falls back to level 1 with score 0 when the flag is unset or no record exists. If a read
        // fails part way, the fields already read keep their loaded values.
        if (saveData[6] == 1 && (data = loadRecord("savegame")) != null) {
            try {
                byteReader = new ByteArrayInputStream(data);
                dataReader = new DataInputStream(byteReader);
                currentLevel = dataReader.readInt();
                finalScore = dataReader.readInt();
                bestChain = dataReader.readInt();
                byteReader = null;
                dataReader = null;
            } catch (Exception e) {
            }
        }
    }

    private static void clearSave() {
        // Only the flag is cleared. Any stored record stays in place, but loadGame no longer reads
        // it.
        saveData[6] = 0;
        updateSoundFlag();
        saveOptions();
    }

    private static void startNewGame() {
        elapsedFrames = 0;
        speedScale = 0;
        // The countdown is held at 0 while resources load, then set back to -1.
        countdown = 0;
        loadImageGroup(2);
        loadStrings(3);
        loadSoundGroup(1);
        gameOver = false;
        // Forces the soft keys to be redrawn on the first frame of the game.
        redrawNeeded = true;
        initBoard();
        startLevel();
        countdown = -1;
    }

    private static void resumeGame() {
        endGame();
    }

    private static void markGameOver() {
        gameOver = true;
    }

    private static void handleGameKey(int key) {
        if (gameState == 1) {
            if (keyMatches(key, 131089)) {
                moveCursor(-1, 0);
            } else if (keyMatches(key, 99)) {
                moveCursor(-1, -1);
            } else if (keyMatches(key, 105)) {
                moveCursor(-1, 1);
            } else if (keyMatches(key, 131091)) {
                moveCursor(1, 0);
            } else if (keyMatches(key, 101)) {
                moveCursor(1, -1);
            } else if (keyMatches(key, 107)) {
                moveCursor(1, 1);
            } else if (keyMatches(key, 131093)) {
                moveCursor(0, -1);
            } else if (keyMatches(key, 131095)) {
                moveCursor(0, 1);
            } else if (keyMatches(key, 131097)) {
                trySwap();
            } else if (keyMatches(key, 44)) {
                useBonus();
            }
        }
        // The pause key works in every state. Cursor, swap and bonus keys work only during play
        // (state 1).
        if (keyMatches(key, 43)) {
            resumeFromPause();
        }
    }

    private static boolean updateGame() {
        if (gameOver) {
            return false;
        }
        // Caps the per-frame step at 200, so a long stall cannot jump animations far ahead.
        speedScale = frameDelta;
        if (speedScale > 200) {
            speedScale = 200;
        }
        elapsedFrames += speedScale;
        frameReady = true;
        updateDialog();
        updateSparks();
        switch (gameState) {
            case 0:
                changeState(4);
                break;
            case 1:
                updateAnimations();
                updateSprites();
                animateGauges();
                updateParticles();
                break;
            case 2:
                updateSprites();
                updateAnimations();
                animateGauges();
                updateParticles();
                if (!isPopupActive()) {
                    // Two popups run in sequence. Popup 3 is followed by popup 0. Only when popup
                    // 0 has also expired is the high score recorded and the game reset.
                    if (popupType == 3) {
                        playSoundEffect(1, 1);
                        showPopup(0, 2100);
                        break;
                    } else {
                        checkHighScore(finalScore);
                        finalScore = 0;
                        currentLevel = 1;
                        gameOver = true;
                        changeState(0);
                    }
                }
                break;
            case 3:
                updateSprites();
                updateAnimations();
                updateParticles();
                if (!animationActive) {
                    boolean ready = false;
                    // Nothing advances until 400 time units after entering state 3. After that,
                    // the next level starts only when the wipe reports done, every cell has
                    // settled, and the popup has gone.
                    if (elapsedFrames >= nextLevelThreshold) {
                        if (stageType == 4) {
                            ready = stepWipeLast();
                        } else {
                            ready = stepWipeAcross();
                        }
                    }
                    gaugeDisplay = 0;
                    if (ready && allSettled() && !isPopupActive()) {
                        currentLevel++;
                        startLevel();
                    }
                }
                break;
            case 4:
                // Runs are scanned only once the board has fully settled. Play starts right after
                // the scan.
                if (allSettled()) {
                    stopSound();
                    hintShown = false;
                    scanRowsForRuns();
                    scanColumnsForRuns();
                    playSoundEffect(14, 1);
                    changeState(1);
                }
                break;
        }
        return true;
    }

    private static void changeState(int newState) {
        switch (newState) {
            case 1:
                boardHeight = accumulatedTime + 200;
                if (bestChain > 0) {
                    setDialogState(57);
                }
                break;
            case 2:
                clearSave();
                playSoundEffect(16, 1);
                resetDialog();
                setDialogState(53);
                showPopup(3, 2100);
                break;
            case 3:
                playSoundEffect(2, 1);
                resetDialog();
                setDialogState(52);
                showPopup(2, 5500);
                // Saves currentLevel + 1, so a resumed game starts on the level after the one just
                // cleared.
                saveGame(currentLevel + 1, finalScore);
                nextLevelThreshold = elapsedFrames + 400;
                break;
            case 4:
                playSoundEffect(3, 1);
                showPopup(1, 2000);
                break;
            default:
                break;
        }
        // gameState is assigned only after the switch, so the code above still sees the old state.
        gameState = newState;
    }

    private static void renderFrame() {
        if (gameState == 0) {
            drawBackground(false, false);
        } else {
            // Soft keys are repainted only when a full redraw was requested. The flag is reset
            // after every frame.
            if (redrawNeeded) {
                drawSoftKeys(-1, -1);
            }
            // Drawing runs back to front: scene, text, cells, cursor, effects, items, then the
            // popup on top.
            drawScene(false);
            drawDialogText();
            drawSprites();
            if (gameState == 1) {
                drawCursor();
            }
            drawSparks();
            drawParticles();
            drawItems();
            drawPopup();
        }
        redrawNeeded = false;
    }

    // Board coordinates are 16.16 fixed point in cell units; a cell is 19 pixels wide
    private static int toScreenX(int i) {
        // For example, i = 131072 (2.0 cells) maps to boardX + 38.
        return boardX + (i * 19 >> 16);
    }

    private static int toScreenY(int i) {
        return boardY + (i * 19 >> 16);
    }

    /**
     * This is the inverse of toScreenX and truncates toward zero. For example, 38 px right of
     * boardX gives 38 * 65536 / 19 = 131072, which is 2.0 cells.
     */
    private static int toGridX(int i) {
        return (i - boardX) * 65536 / 19;
    }

    private static int toGridY(int i) {
        return (i - boardY) * 65536 / 19;
    }

    public PuzzleCanvas() {
        super(false);
    }

    public PuzzleCanvas(SpriteData host) {
        super(false);
        appHost = host;
        instance = this;
        setFullScreenMode(true);
        // The thread is only created here, not started.
        gameThread = new Thread(this);
    }
}
