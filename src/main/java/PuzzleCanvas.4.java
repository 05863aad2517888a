import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Game state is held in static fields, and static code reaches the canvas through the static
 * instance field.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {
    public static int[] sharedTable;
    public static int chunkOffset;
    public static int chunkLength;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static boolean resourcesOpen = false;
    public static byte[] resourceBuffer = new byte[16874];
    public static int bufferPos;
    public static int bufferEnd;
    public static int bufferMark;
    public static Player player;
    public static VolumeControl volumeControl;
    public static boolean soundPlaying = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font menuFont = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int currentSound = -1;
    public static Graphics screenGraphics = null;
    public static int screenWidth = 176;
    public static int lastFrameTime;
    public static int currentTime;
    public static int gameTime;
    public static int frameDelay;
    public static boolean repaintNeeded;
    public static int stateId;
    public static int nextStateId;
    public static int selectedItem;
    public static int itemCount;
    public static int[] keyBuffer = new int[4];
    public static byte[] settings;
    public static short[] configTable;
    public static boolean resourcesLoaded;
    public static String[] texts = new String[68];
    public static boolean[] flags = new boolean[111];
    public static boolean repaintRequested;
    public static Graphics imageGraphics;
    public static Graphics bufferGraphics;
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean gameKeysEnabled;
    public static boolean paused;
    public static boolean fullRedraw;
    public static boolean redrawMenu;
    public static Thread gameThread;
    public static PuzzleCanvas instance;
    public static boolean stateChanged;
    public static boolean plainMenu;
    public static int[] menuStack = new int[5];
    public static int menuDepth;
    public static int menuTitleId;
    public static int menuCursor;
    public static int menuTop;
    public static int menuItemCount;
    public static int menuVisibleCount;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int[] highScores;
    public static String[] highScoreNames;
    public static int visibleLines;
    public static int lineCount;
    public static int alignVertical;
    public static int maxScroll;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textFontId;
    public static int textOffset;
    public static String inputText;
    public static int inputSoftKey;
    public static boolean inputActive;
    public static int inputMaxLength;
    public static int lastInputKey;
    public static int lastInputTime;
    public static int charIndex;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static boolean inputStarted;
    public static int lastDotsTime;
    public static int loadingFrame;
    public static int loadingPhase;
    public static byte loadingDots;
    public static boolean menuReady;
    public static int splashStart;
    public static int scrollPos;
    public static boolean menuMusicOn;
    public static int sparkleFrame;
    public static int nextSparkleTime;
    public static int scrollStep;
    public static String playerName;
    public static boolean newHighScore;
    public static Random random;
    public static int[] particles;
    public static int nextParticle;
    public static int animTimer;
    public static int effectTimer;
    public static int bonusTime;
    public static int comboCount;
    public static int chainCount;
    public static int moveCount;
    public static int comboTotal;
    public static int score;
    public static int gameMode;
    public static int stage;

    /**
     * Wraps the text and places it inside the given box, honouring the alignment bits.
     */
    private static void layoutText(int fontId, String text, int x, int y, int width, int height, int marginX, int marginY, int align, boolean wrap) {
        // textWidth is cleared before wrapText, and the horizontal alignment below reads it as the
        // width of the text.
        textWidth = 0;
        wrapText(fontId, text, width - (marginX << 1), height - (marginY << 1), wrap);
        boxX = x + marginX;
        boxY = y + marginY;
        boxWidth = width - (marginX << 1);
        boxHeight = height - (marginY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        // Text shorter than the box is centred vertically: 3 lines of 15 in a box 100 high put
        // textY at boxY + 50 − 22 = boxY + 28. Taller text stays at the top.
        if ((textHeight = lineCount * fontHeight(fontId)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            // The vertical bits apply only when alignVertical is 1. Bits 4 and 8 together shrink
            // the box around the centred text. Bit 4 alone moves text and box to the bottom. Bit 8
            // alone puts the text at the top and cuts the box to its height.
            if (alignVertical == 1) {
                int spare = height - (marginY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((align & 4) != 0) {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            // Only the box changes here, never textX. Bits 1 and 2 together centre a box as wide
            // as the text. Bit 1 alone keeps the right edge and gives up half the spare width, and
            // bit 2 alone keeps the left edge. When the text is wider than the area, spare is
            // negative and the box grows.
            int spare = width - (marginX << 1) - textWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare;
            } else if ((align & 1) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spare >> 1;
            }
        }
        // The margins are added back so the box covers the padded frame, not only the text area.
        boxX -= marginX;
        boxY -= marginY;
        boxWidth += marginX << 1;
        boxHeight += marginY << 1;
        textFontId = fontId;
        textOffset = 0;
    }

    /**
     * Clears the preset text on the first edit.
     */
    private static void beginEdit() {
        // The first key of an entry session discards the preset text instead of editing it.
        // inputString clears inputStarted each time it starts.
        if (!inputStarted) {
            inputStarted = true;
            inputText = "";
        }
    }

    /**
     * Runs a blocking text entry loop and returns the entered text.
     */
    private static String inputString(String title, String initial, int softKey, int maxLength) {
        inputSoftKey = softKey;
        // The key tables are read from resource 0 for the session and released at the end.
        keyChars = loadData(0, 0, 51, (byte[]) null);
        keyCharOffsets = loadData(0, 51, 11, (byte[]) null);
        inputMaxLength = maxLength;
        if (initial == null) {
            inputText = "";
        } else {
            inputText = initial;
        }
        charIndex = 0;
        inputActive = true;
        inputDone = false;
        lastInputKey = -1;
        lastInputTime = currentTime;
        // Game key handling is switched off while typing and restored to its earlier value on
        // exit.
        boolean keysEnabled = gameKeysEnabled;
        gameKeysEnabled = false;
        clearKeys();
        fullRedraw = true;
        redrawMenu = true;
        inputStarted = false;
        // The loop runs on the calling thread until inputDone is set or gameThread is cleared. In
        // the second case the text typed so far is still returned.
        while (!inputDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateClock();
            updateInput();
            if (gameThread == null) {
                break;
            }
            instance.repaintScreen();
            // This waits until painting has finished with no newer repaint request before the next
            // input step.
            do {
                repaintRequested = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!paintDone || repaintRequested);
            fullRedraw = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        inputActive = false;
        gameKeysEnabled = keysEnabled;
        return inputText;
    }

    /**
     * Multi-tap keypad entry: repeated presses of a digit within a second cycle its characters.
     */
    private static void handleInputKey(int key) {
        // Key 46 ends the current cycle, so the next press of the same digit appends a new
        // character.
        if (isKey(key, 46)) {
            lastInputKey = -1;
            return;
        }
        int digit;
        if ((digit = keyToDigit(key)) != -1) {
            beginEdit();
            // Pressing the same digit within 1000 of the last press replaces the last character
            // with the next one in its cycle. Any other digit, or a slower press, appends a new
            // character.
            if (lastInputKey == digit && currentTime - lastInputTime < 1000) {
                // The characters of digit d run from keyChars[keyCharOffsets[d]] up to
                // keyCharOffsets[d + 1], so 11 offsets cover digits 0–9. The index wraps to the
                // first character after the last.
                if (++charIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    charIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                String text = inputText;
                inputText = new StringBuffer().append(text).append((char) keyChars[keyCharOffsets[digit] + charIndex]).toString();
            } else if (lastInputKey != digit || currentTime - lastInputTime >= 1000) {
                charIndex = 0;
                // At the length limit the last character is replaced, so the text never grows past
                // inputMaxLength.
                if (inputText.length() == inputMaxLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                String text = inputText;
                inputText = new StringBuffer().append(text).append((char) keyChars[keyCharOffsets[digit] + charIndex]).toString();
            }
            lastInputTime = currentTime;
            lastInputKey = digit;
            return;
        }
        if (isKey(key, 196612)) {
            inputDone = true;
            return;
        }
        if (isKey(key, 131087)) {
            beginEdit();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charIndex = 0;
                repaintNeeded = true;
            }
            lastInputTime = currentTime;
            lastInputKey = -1;
        }
    }

    private static void updateLoadingDots() {
        // If the clock is behind lastDotsTime, lastDotsTime is pulled back 1000, so the dots
        // advance at once instead of freezing.
        if (lastDotsTime > currentTime) {
            lastDotsTime = currentTime - 1000;
        }
        if (currentTime - lastDotsTime > 200) {
            if (++loadingDots > 3) {
                loadingDots = 0;
            }
            requestRepaint();
            lastDotsTime = currentTime;
        }
    }

    private static void drawLoading() {
        if (!resourcesLoaded) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            bufferGraphics.setColor(16777215);
            String text = new StringBuffer().append(texts[20]).toString();
            for (int n = 0; n < loadingDots; n++) {
                text = new StringBuffer().append(text).append('.').toString();
            }
            drawString(0, text, 5, 204, 20);
            return;
        }
        if (menuReady && loadingFrame >= 0) {
            drawBackground(false, false);
            int offsetX = 0;
            int offsetY = 0;
            drawImage(2, 88, 22, 3, 0);
            drawImage(1, 88, 217, 33, 0);
            bufferGraphics.setColor(16777215);
            outlineColor = 3158064;
            drawString(512, texts[32], 88, 103, 33);
            // The bar runs a ten-frame cycle. Frame 0 advances the phase (0–5) and draws nothing,
            // and frame 1 draws one piece. Frames 2–9 draw a left cap, frame − 2 middle pieces and
            // a right cap, each 19 wide starting at x 3. Frame 5 places pieces at 3, 22, 41, 60
            // and 79.
            int frame = loadingFrame % 10;
            int phase = loadingPhase;
            if (frame == 0) {
                loadingPhase = (loadingPhase + 1) % 6;
            } else {
                int x = 3;
                if (frame != 1) {
                    int firstImage;
                    drawImage(firstImage = 17 + phase, 3, 103, 20, 0);
                    x += 19;
                    int middleImage = 24 + phase;
                    for (int n = 1; n < frame - 1; n++) {
                        drawImage(middleImage, x, 103, 20, 0);
                        x += 19;
                    }
                    int lastImage;
                    drawImage(lastImage = 10 + phase, x, 103, 20, 0);
                } else {
                    int singleImage;
                    drawImage(singleImage = 3 + phase, 3, 103, 20, 0);
                }
            }
            loadingFrame++;
        }
    }

    private static void resetMenuState() {
        splashStart = 0;
        scrollPos = 0;
        menuMusicOn = false;
        sparkleFrame = 0;
        nextSparkleTime = 0;
        scrollStep = 0;
    }

    private static void initMenu() {
        applySetting();
        menuReady = true;
        // The spare height left after 7 lines is split into 6 gaps and clamped to 0–2. Font height
        // 16 gives (156 − 112) / 6 = 7, clamped to 2; height 22 gives 0.
        scrollStep = 156 - fontHeight(0) * 7;
        scrollStep /= 6;
        if (scrollStep > 2) {
            scrollStep = 2;
        }
        if (scrollStep < 0) {
            scrollStep = 0;
        }
        newHighScore = false;
    }

    private static void applySetting() {
        if (settings[6] == 1) {
            configTable[121] = 0;
            return;
        }
        configTable[121] = 2;
    }

    private static void startGame(int mode, int startScore) {
        resetGame();
        gameMode = mode;
        score = startScore;
        moveCount = 0;
        comboTotal = 0;
        initLevel();
        stateChanged = true;
    }

    private static void handleMenuAction(int action) {
        // These checks are independent ifs. Action 1 at a stage above 1 opens dialog 9 instead of
        // starting a game.
        if (action == 1) {
            if (stage > 1) {
                showDialog(9);
            } else {
                startGame(1, 0);
            }
        }
        if (action == 0) {
            resumeGame();
            stateChanged = true;
        }
        if (action == 13) {
            stateChanged = true;
            showHelp();
        }
        if (action == 12) {
            startLevel(0);
            stateChanged = true;
        }
    }

    private static void startSplash() {
        splashStart = currentTime;
    }

    private static void drawSplash() {
        // Timeline from splashStart: image 55 on black until 1600, image 56 until 3200, then the
        // background with images 1 and 57. updateSplash simulates a key press after 4800.
        if (currentTime > splashStart + 3200) {
            drawBackground(false, false);
            drawImage(1, 88, 202, 33, 0);
            drawImage(57, 88, 78, 3, 0);
            return;
        }
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 220);
        if (currentTime > splashStart + 1600) {
            drawImage(56, 88, 110, 3, 0);
            return;
        }
        drawImage(55, 88, 110, 3, 0);
    }

    private static void updateSplash() {
        if (currentTime > splashStart + 4800) {
            instance.keyPressed(configTable[4] - 50);
        }
    }

    /**
     * Tiles the background and optionally draws the panel and the logo on top.
     */
    private static void drawBackground(boolean withLogo, boolean withPanel) {
        int y = 0;
        while (true) {
            if (y >= 220) {
                if (withPanel) {
                    bufferGraphics.setColor(16777164);
                    bufferGraphics.fillRect(3, 3, 169, 197);
                    bufferGraphics.setColor(4737088);
                    bufferGraphics.drawRect(3, 3, 169, 197);
                }
                if (withLogo) {
                    drawImage(2, 88, 22, 3, 0);
                }
                return;
            }
            // The 56 by 42 tile is drawn at x 0, 56, 112 and 168 and at y 0 to 210, so the last
            // column and row overhang the 176 by 220 screen.
            for (int x = 0; x < 176; x += 56) {
                drawImage(0, x, y, 20, 0);
            }
            y += 42;
        }
    }

    /**
     * Animates six sparkles over the logo, each with its own phase offset.
     */
    private static void drawSparkles() {
        // Frames advance every 75, giving a 36-frame cycle of 2700. Images 31 to 54 show for 24
        // frames, then nothing shows for 12. The offsets keep the six sparkles out of step.
        if (currentTime >= nextSparkleTime) {
            nextSparkleTime = currentTime + 75;
            sparkleFrame++;
        }
        int frame1;
        if ((frame1 = sparkleFrame % 36) < 24) {
            drawImage(31 + frame1, 46, 13, 3, 0);
        }
        int frame2;
        if ((frame2 = (sparkleFrame + 15) % 36) < 24) {
            drawImage(31 + frame2, 52, 29, 3, 0);
        }
        int frame3;
        if ((frame3 = (sparkleFrame + 5) % 36) < 24) {
            drawImage(31 + frame3, 79, 14, 3, 0);
        }
        int frame4;
        if ((frame4 = (sparkleFrame + 10) % 36) < 24) {
            drawImage(31 + frame4, 99, 29, 3, 0);
        }
        int frame5;
        if ((frame5 = (sparkleFrame + 20) % 36) < 24) {
            drawImage(31 + frame5, 109, 15, 3, 0);
        }
        int frame6;
        if ((frame6 = (sparkleFrame + 25) % 36) < 24) {
            drawImage(31 + frame6, 140, 29, 3, 0);
        }
    }

    private static void drawMenuFrame() {
        int menu = menuStack[menuDepth];
        boolean withLogo = false;
        boolean withPanel = false;
        int showTitle = 0;
        if (!menuReady) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            return;
        }
        if (!plainMenu) {
            // Menus 0, 3, 6, 7 and 8 show the logo and the others show a title. Menus 3, 5, 6, 7
            // and 8 also get the panel.
            if (menu != 0 && menu != 3 && menu != 6 && menu != 8 && menu != 7) {
                showTitle = 1;
            } else {
                withLogo = true;
            }
            if (menuReady && (menu == 7 || menu == 8 || menu == 6 || menu == 5 || menu == 3)) {
                withPanel = true;
            }
        }
        drawBackground(withLogo, withPanel);
        if (withLogo && menu == 0) {
            drawSparkles();
        }
        if (showTitle != 0) {
            String title = texts[menuTitleId];
            if (menu == 0) {
                title = texts[49];
            }
            bufferGraphics.setColor(15804712);
            outlineColor = 3158064;
            drawString(513, title, 88, 13, 17);
        }
    }

    private static void updateMenuMusic(int menu) {
        if (menu == 0) {
            // menuMusicOn is cleared while sound is off so that the music restarts once sound is
            // turned back on.
            if (settings[0] == 0) {
                menuMusicOn = false;
                return;
            }
            if (!menuMusicOn) {
                playSound(0, 0);
                menuMusicOn = true;
            }
        }
    }

    private static void drawMenuContent(int menu) {
        if (menu == 5) {
            bufferGraphics.setColor(2508287);
            drawText(0, 8, 39, scrollPos);
            boolean canScrollUp = false;
            if (scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scrollPos + visibleLines < lineCount) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(-1, newHighScore ? 48 : 7);
        }
        if (menu == 9) {
            drawDialog();
        }
    }

    private static void handleMenuKey(int key, int menu) {
        if (menu == 5) {
            if (isKey(key, 43)) {
                newHighScore = false;
                openMenu(14, 1);
            } else if (isKey(key, 131074)) {
                // scrollPos stays within 0..maxScroll.
                if (++scrollPos > maxScroll) {
                    scrollPos = maxScroll;
                }
            } else if (isKey(key, 131072) && --scrollPos < 0) {
                scrollPos = 0;
            }
        }
        if (menu == 9) {
            handleDialogKey(key);
        }
    }

    private static void startMenuMusic(int menu) {
        if (menu == 0 && !menuMusicOn && settings[0] == 1) {
            playSound(0, 0);
            menuMusicOn = true;
        }
    }

    private static void enterMenu(int menu) {
        if (menu == 5) {
            stopSound(0);
            scrollPos = 0;
            wrapText(0, highScoreText(), 160, 162, true);
        }
        if (menu == 9) {
            initDialog();
        }
    }

    private static String emptyText() {
        return "";
    }

    private static int defaultScore() {
        return 0;
    }

    private static int defaultLevel() {
        return 0;
    }

    /**
     * Builds the high score table text; \u0014 and \u0015 are layout control codes.
     */
    private static String highScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < 10; n++) {
            buffer.append('\u0014');
            buffer.append(highScores[n + 10]);
            buffer.append(". ");
            buffer.append(highScoreNames[n]);
            buffer.append('\u0015');
            buffer.append(highScores[n]);
        }
        String text;
        return text = buffer.toString();
    }

    private static String loadHighScoreName() {
        String name = "";
        byte[] data;
        // Returns "" when there is no record or it cannot be read.
        if ((data = loadRecord("hsname")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                name = dataIn.readUTF();
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {}
        }
        return name;
    }

    private static void saveHighScoreName(String name) {
        // Write failures are dropped, and the name is simply not saved.
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(name);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saveRecord("hsname", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void checkHighScore(int newScore) {
        stopSound(0);
        newHighScore = false;
        // Only a score strictly above the tenth entry enters, so a tie does not. The name is
        // prefilled with the last saved one and limited to 8 characters.
        if (newScore > highScores[9]) {
            playerName = loadHighScoreName();
            playerName = inputString(texts[30], playerName, 35, 8);
            insertHighScore(0, playerName, newScore, 0, 0, null);
            saveHighScoreName(playerName);
            showMenu(5);
            newHighScore = true;
            saveHighScores();
        }
    }

    private static void drawNameEntry() {
        int lineHeight = fontHeight(0);
        int padding = 0;
        String text = inputText;
        String scoreText = new StringBuffer().append(score).toString();
        drawBackground(false, false);
        bufferGraphics.setColor(15804712);
        outlineColor = 3158064;
        drawString(513, texts[31], 88, 13, 17);
        int scoreY = 13 + (fontHeight(513) + (lineHeight >> 1));
        drawString(513, scoreText, 88, scoreY, 17);
        int labelY = scoreY + (fontHeight(513) + lineHeight);
        bufferGraphics.setColor(2508287);
        drawString(0, texts[30], 88, labelY, 17);
        int boxTop;
        // The box never starts above y 99. textTop centres one line in the box's 21 pixel height.
        if ((boxTop = labelY + lineHeight + (lineHeight >> 3)) < 99) {
            boxTop = 99;
        }
        int textTop = boxTop + 11 - (lineHeight >> 1);
        bufferGraphics.setColor(16777164);
        bufferGraphics.fillRect(41, boxTop, 94, 21);
        bufferGraphics.setColor(4737088);
        bufferGraphics.drawRect(41, boxTop, 94, 21);
        bufferGraphics.setColor(2508287);
        drawString(0, text, 46, textTop, 20);
        // The cursor underlines either the next free place or the character being cycled.
        String shown;
        int length;
        int cursorWidth;
        // The underscore marks the next free place while fewer than 8 characters are typed and no
        // key came within the last 1000. Otherwise the last character is underlined. The 8 and the
        // 1000 match the length limit in checkHighScore and the multi-tap timeout.
        if ((length = (shown = inputText).length()) < 8 && (length <= 0 || currentTime - lastInputTime > 1000)) {
            cursorWidth = stringWidth(0, "_");
        } else {
            cursorWidth = stringWidth(0, shown.substring(length - 1, length));
            shown = shown.substring(0, length - 1);
        }
        int cursorX = 46 + stringWidth(0, shown);
        int cursorY = textTop + lineHeight;
        bufferGraphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeys(inputSoftKey, 34);
    }

    private static int abs(int value) {
        // abs(Integer.MIN_VALUE) stays Integer.MIN_VALUE, because negating it overflows.
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int randomInt() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Square root by Newton iteration, with the result scaled by 16.
     */
    private static int fixedSqrt(int value) {
        int guess = value;
        while (true) {
            // This keeps the division defined. For value 0 the next guess is 0, and 0 is returned.
            if (guess == 0) {
                guess = 1;
            }
            // Precedence makes this (guess + (value << 8) / guess) >> 1, a Newton step toward
            // sqrt(value * 256), which is 16 × sqrt(value). value << 8 overflows once value
            // reaches 2^23.
            int next = guess + (value << 8) / guess >> 1;
            // Iteration stops when two guesses are less than 256 apart, so the result can sit
            // above the true root. For 10000 the guesses run 5128, 2813, 1861 and 1618, and 1618
            // is returned where the exact value is 1600.
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    /**
     * Particles are kept in a ring of 40 records of 14 ints each; the first int is the type, 0 meaning free.
     */
    private static void initParticles() {
        nextParticle = 0;
        // Record layout as the add methods fill it: 1–2 hold velocity or delta, 3 holds
        // acceleration or step, and 4–5 and 6–7 both start at x, y. Slot 8 holds the frame and 9
        // the end time (gameTime + duration). Slots 10–11 start as the frame and 12 as 0. Only
        // setParticleTarget writes slot 13.
        if (particles == null) {
            particles = new int[560];
        }
        // Only the type slot is cleared. A record's other ints keep old values until an add method
        // fills them.
        for (int n = 0; n < 560; n += 14) {
            particles[n] = 0;
        }
    }

    /**
     * After this, initParticles must run again before any add method.
     */
    private static void freeParticles() {
        particles = null;
        particles = null;
    }

    private static void setParticleTarget(int index, int mode, int target, int speed) {
        if (mode == -1) {
            // The shift applies to the whole difference, giving a 16.16 fixed-point rate that
            // moves the frame in slot 8 to target + 1 by the end time in slot 9. From frame 0 to
            // target 9 with 500 left, the rate is (10 << 16) / 500 = 1310. The end time must
            // differ from gameTime, or this divides by zero.
            particles[index + 12] = (target + 1 - particles[index + 8] << 16) / (particles[index + 9] - gameTime);
            particles[index + 13] = gameTime + 10;
        } else {
            particles[index + 12] = speed;
            particles[index + 13] = gameTime + speed;
        }
        particles[index + 10] = mode;
        particles[index + 11] = target;
    }

    private static int addBurstParticle(int x, int y, int velocityX, int velocityY, int accel, int frame, int duration) {
        // Once 40 records exist, the ring overwrites the oldest one, whether it is free or not.
        // The last record starts at 39 × 14 = 546 and ends inside the 560 ints. particles must
        // already be allocated by initParticles.
        int index = nextParticle * 14;
        if (++nextParticle == 40) {
            nextParticle = 0;
        }
        particles[index] = 2;
        particles[index + 1] = velocityX;
        particles[index + 2] = velocityY;
        // The acceleration takes the sign of velocityY.
        particles[index + 3] = velocityY < 0 ? -accel : accel;
        particles[index + 4] = x;
        particles[index + 5] = y;
        particles[index + 6] = x;
        particles[index + 7] = y;
        particles[index + 8] = frame;
        particles[index + 9] = gameTime + duration;
        particles[index + 10] = frame;
        particles[index + 11] = frame;
        particles[index + 12] = 0;
        return index;
    }

    private static int addRandomParticle(int x, int y, int frame) {
        // Each velocity falls in 49152..311295. randomInt can return Integer.MIN_VALUE, but that
        // value % 262144 is 0, so the range still holds.
        int velocityY = 49152 + randomInt() % 262144;
        int velocityX = 49152 + randomInt() % 262144;
        // accel is taken before the sign flip, so it is positive; for example, 65536 gives 64. The
        // low bit then picks the vertical direction at random.
        int accel = velocityY >> 10;
        if ((velocityY & 1) != 0) {
            velocityY = -velocityY;
        }
        return addBurstParticle(x, y, velocityX, velocityY, accel, frame, 2000);
    }

    private static int addLineParticle(int x, int y, int deltaX, int deltaY, int frame, int duration) {
        int index = nextParticle * 14;
        if (++nextParticle == 40) {
            nextParticle = 0;
        }
        int step;
        // The signed deltas are compared, and integer division truncates, so 100 over 30 gives a
        // step of 3. duration must not be 0.
        if (deltaX > deltaY) {
            step = deltaX / duration;
        } else {
            step = deltaY / duration;
        }
        particles[index] = 1;
        particles[index + 1] = deltaX;
        particles[index + 2] = deltaY;
        particles[index + 3] = step;
        particles[index + 4] = x;
        particles[index + 5] = y;
        particles[index + 6] = x;
        particles[index + 7] = y;
        particles[index + 8] = frame;
        particles[index + 9] = gameTime + duration;
        particles[index + 10] = frame;
        particles[index + 11] = frame;
        particles[index + 12] = 0;
        return index;
    }

    private static int addStaticParticle(int x, int y, int frame, int duration) {
        int index = nextParticle * 14;
        if (++nextParticle == 40) {
            nextParticle = 0;
        }
        particles[index] = 3;
        particles[index + 1] = 0;
        particles[index + 2] = 0;
        particles[index + 3] = 0;
        particles[index + 4] = x;
        particles[index + 5] = y;
        particles[index + 6] = x;
        particles[index + 7] = y;
        particles[index + 8] = frame;
        particles[index + 9] = gameTime + duration;
        particles[index + 10] = frame;
        particles[index + 11] = frame;
        particles[index + 12] = 0;
        return index;
    }
}
