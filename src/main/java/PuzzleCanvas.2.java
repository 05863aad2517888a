import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends GameCanvas implements Runnable {
    public static int[] imageData;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static boolean imageCacheReady = false;
    public static byte[] ioBuffer = new byte[4096];
    public static int bufferPos;
    public static int bufferLength;
    public static int bufferOffset;
    public static Image[] images = new Image[290];
    public static boolean[] imageLoaded;
    public static Font font = Font.getFont(0, 0, 8);
    public static int animationFrame;
    public static int paintState = -1;
    public static int pendingState = -1;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 176;
    public static int viewHeight = 220;
    public static int lastTick;
    public static int currentTick;
    public static int tickDelta;
    public static int tickLimit;
    public static boolean cursorMoved;
    public static int cursorMoveTick;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int scrollOffset;
    public static byte[] settings;
    public static short[] tables;
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static boolean started;
    public static byte savedVolume;
    public static boolean loadingVisible;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static boolean backlightAllowed = true;
    public static String[] texts = new String[68];
    public static int[] keyQueue = new int[20];
    public static boolean[] keysDown = new boolean[111];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyEventSeen;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics drawGraphics;
    public static Graphics screenGraphics;
    public static boolean paintRequested = false;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean overlayPaint;
    public static boolean paused;
    public static boolean repaintPending;
    public static boolean fullRedraw;
    public static GameMidlet midlet;
    public static Thread thread;
    public static PuzzleCanvas instance;
    public static int lastKeyTime;
    public static Object wakeLock = new Object();
    public static boolean idleAllowed;
    public static boolean menuExit;
    public static boolean introActive;
    public static boolean dialogOpen;
    public static boolean introReady;
    public static boolean menuPrepared;
    public static int dialogItem;
    public static String dialogText;
    public static int[] menuHistory = new int[5];
    public static int[] menuItems = new int[8];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuItemCount;
    public static int menuType;
    public static int returnMenu;
    public static int menuScroll;
    public static int requestedMenu;
    public static int resumeMenu;
    public static int sliderValue;
    public static int visibleRows;
    public static int dialogScroll;
    public static int currentTrack;
    public static int dialogTop;
    public static int dialogLineCount;
    public static int sliderMax;
    public static int messageFont;
    public static int messageWidth;
    public static int messageHeight;
    public static String messageText;
    public static boolean externalScreen;
    public static byte[] saveData;
    public static int lineSpacing;
    public static int statusFlags;
    public static int levelIndex;
    public static int bestScore;
    public static int timerValue;

    private static void paintScreen() {
        if (overlayPaint) {
            if (loadingVisible) {
                // animated "loading" label with one to three trailing dots
                String label = texts[20];
                // Draws one to three dots, cycling with each call.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    label = new StringBuffer().append(label).append('.').toString();
                }
                loadingDots++;
                // Width is measured with all three dots so the box does not change size as the
                // dots cycle.
                int fullWidth = textWidth(0, new StringBuffer().append(texts[20]).append("...").toString());
                // Box is 1.25 times the text width; for example, 80 pixels of text gives a
                // 100-pixel box, centred on x 88 of the 176-pixel screen.
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = font.getHeight();
                // Two lines tall, starting one and a half lines above y 110, the screen's vertical
                // centre. With a 14-pixel font, the top is 89.
                int top = 110 - (height >> 1) - height;
                drawGraphics.setColor(0);
                // Shadow drawn one pixel left and two pixels down from the box.
                drawGraphics.fillRect(88 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                drawGraphics.setColor(16103482);
                drawGraphics.fillRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                drawGraphics.setColor(16777215);
                drawGraphics.drawRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                drawGraphics.setColor(16777215);
                drawText(0, label, 88 - (textWidth(0, new StringBuffer().append(texts[20]).append("...").toString()) >> 1), 110, 36);
                // The label is shown for a single overlay paint per showLoading call.
                loadingVisible = false;
                return;
            }
            paintOverlay();
            return;
        }
        if (externalScreen) {
            paintExternal();
            return;
        }
        if (!inGame) {
            paintMenu();
            return;
        }
        paintGame();
    }

    private static void refreshScreen(int resourceId, int offset) {
        if (!initialized) {
            return;
        }
        updateClock();
        rebuildLayout();
        fullRedraw = true;
    }

    private static void showLoading() {
        loadingVisible = true;
        forceRepaint();
    }

    public final void hideNotify() {
        if (introActive && !dialogOpen) {
            // Subtracts 50 because keyPressed adds it back, so the queued key equals tables[4],
            // the first key of the three-key select binding (196612 = 3 << 16 | 4).
            instance.keyPressed(tables[4] - 50);
        }
        fullRedraw = true;
        // Sound stops and the game is left for the menu whenever the screen is hidden. paused then
        // halts updates until showNotify.
        stopSound();
        if (inGame) {
            leaveGame();
        }
        paused = true;
    }

    public final void showNotify() {
        // Clears keys that were held when the screen was hidden, since their release events may
        // never arrive.
        clearKeys();
        fullRedraw = true;
        repaintPending = true;
        if (introActive && !dialogOpen) {
            // Subtracts 50 because keyPressed adds it back, so the queued key equals tables[4],
            // the first key of the three-key select binding (196612 = 3 << 16 | 4).
            instance.keyPressed(tables[4] - 50);
        }
        paused = false;
    }

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            // Only record 1 is used. Returns null if the store does not exist or cannot be read,
            // because it is opened without creating it.
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return record;
    }

    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // The store holds a single record: it is added on the first save and overwritten after
            // that.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            // Any failure reports false, and closing the store is still attempted.
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return saved;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            refreshScreen(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may move fewer bytes than asked, so it repeats until the offset is used up. Any
            // exception leaves resourceStream null.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        // read may return fewer bytes than asked, so it repeats until length bytes are stored.
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    private static void skipBytes(long count) throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {}
    }

    private static byte[] loadBytes(int file, int offset, int length, byte[] buffer) {
        // The given buffer is reused when it is long enough, so the result may be longer than
        // length.
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), offset);
            readFully(0, length, buffer);
            closeResource();
        } catch (IOException e) {}
        return buffer;
    }

    private static int[] loadInts(int file, int offset, int length, int[] values) {
        // length counts bytes; it reads length / 4 big-endian ints. For example, 40 bytes gives 10
        // values.
        if (values == null || values.length < length >> 2) {
            values = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), offset);
            for (int index = 0; index < length >> 2; index++) {
                values[index] = resourceStream.readInt();
            }
            closeResource();
            return values;
        } catch (IOException e) {}
        return values;
    }

    private static void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                // Stopped first so that a new pulse restarts the vibration instead of overlapping
                // it. settings[1] gates vibration.
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void updateBacklight() {
        boolean on = backlightAllowed && settings[2] != 0;
        try {
            // settings[2] and backlightAllowed together switch light 0 fully on or off. Device
            // errors are ignored.
            DeviceControl.setLights(0, on ? 100 : 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadTexts(int group) {
        // If the text at the group's index is already present, nothing is loaded; otherwise all 68
        // strings are read at once.
        if (texts[tables[27 + group]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int index = 0; index < 68; index++) {
                texts[index] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replaces only the first "%n". The "+ 2" assumes a one-digit index; for example,
     * replace("Quit %1?", "game", 1) gives "Quit game?".
     */
    private static String replace(String text, String value, int index) {
        int position;
        if ((position = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, position)).append(value)
                .append(text.substring(position + 2, text.length())).toString();
    }

    private static void clearKeys() {
        keyQueueLength = 0;
        for (int index = 0; index < 111; index++) {
            keysDown[index] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (wakeLock) {
            wakeLock.notifyAll();
        }
        // Key codes are shifted by 50 so that codes -50 to 60 map onto the 111 slots of keysDown;
        // any other code is ignored, although it still counts as activity for the idle timer.
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventSeen = true;
        // The queue keeps at most 19 events. When it is full, all queued events and all held-key
        // flags are dropped rather than overwriting old entries.
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventSeen = true;
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void processKeys() {
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keysDown[key] = true;
                if (externalScreen) {
                    externalKeyPressed(key);
                } else if (!inGame) {
                    menuKeyPressed(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
            }
        }
        int keyStates = instance.getKeyStates();
        // Slots 46 to 49 are overwritten every frame from the polled game-action state, so for
        // these slots a queued press or release only lasts until this point.
        keysDown[46] = (keyStates & RIGHT_PRESSED) != 0;
        keysDown[47] = (keyStates & LEFT_PRESSED) != 0;
        keysDown[49] = (keyStates & UP_PRESSED) != 0;
        keysDown[48] = (keyStates & DOWN_PRESSED) != 0;
        keyQueueLength = 0;
    }

    // A binding below 65536 is a single key; otherwise the high half is a count
    // and the low half an offset into the tables listing the accepted keys.
    private static boolean keyMatches(int key, int binding) {
        if (binding < 65536) {
            return key == binding;
        }
        for (int index = 0; index < binding >> 16; index++) {
            if (tables[(binding & 0xFFFF) + index] == key) {
                return true;
            }
        }
        return false;
    }

    private static int digitForKey(int key) {
        int digit;
        // The digit keys 0 to 9 are queued as 98 to 107, which is their standard codes 48 to 57
        // plus the offset of 50.
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestPaint() {
        // The back buffer matches the 176 x 220 view and is created once, on first use.
        if (backBuffer == null || backGraphics == null) {
            backBuffer = Image.createImage(176, 220);
            backGraphics = backBuffer.getGraphics();
        }
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics screen) {
        paintState = -1;
        // Paints not triggered by requestPaint draw nothing, so the back buffer is only redrawn on
        // the game thread's request.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(backGraphics);
        drawGraphics = backGraphics;
        screenGraphics = screen;
        paintScreen();
        // Anchor 20 is TOP | LEFT, copying the finished frame to the screen in one call.
        screen.drawImage(backBuffer, 0, 0, 20);
        paintDone = true;
    }

    private static void forceRepaint() {
        // Skipped while another paint is still in flight. Otherwise it waits for this paint to
        // finish before clearing overlayPaint, so paintScreen takes the overlay branch.
        if (!paintDone) {
            return;
        }
        repaintPending = false;
        overlayPaint = true;
        instance.requestPaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        overlayPaint = false;
        fullRedraw = true;
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        loadDataTables();
        loadSettings();
        loadSounds(0);
        resetIntro();
        prepareGameData();
        loadTexts(0);
        initialized = true;
        loadImageSet(0);
        started = true;
    }

    public final void run() {
        initialized = false;
        currentTrack = -1;
        paintDone = true;
        setupDisplay();
        initialize();
        gameStarted = false;
        inGame = false;
        overlayPaint = false;
        repaintPending = false;
        fullRedraw = true;
        externalScreen = false;
        loadingVisible = false;
        paused = false;
        enterMenu();
        clearKeys();
        mainLoop: while (true) {
            if (thread == null) {
                return;
            }
            idleAllowed = false;
            do {
                if (!paused) {
                    updateClock();
                    processKeys();
                    // stop() clears thread from another thread, so the loop checks it after each
                    // call that may take time.
                    if (thread == null) {
                        return;
                    }
                    if (externalScreen) {
                        fullRedraw = false;
                        repaintPending = true;
                    } else if (inGame) {
                        if (!updateGame()) {
                            if (thread == null) {
                                return;
                            }
                            endGame();
                            releaseImages();
                            gameStarted = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintPending = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (thread == null) {
                            return;
                        }
                        repaintPending = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearDialog();
                            releaseImages();
                            gameStarted = true;
                            startGame();
                        } else if (messageText != null) {
                            layoutText(messageFont, messageText, messageWidth, messageHeight, false);
                        }
                        clearKeys();
                    }
                    if (thread == null) {
                        return;
                    }
                    if (repaintPending) {
                        instance.requestPaint();
                        // Keeps yielding until the paint is done and no key event arrived during
                        // the last yield, which delays the next update while input is streaming
                        // in.
                        do {
                            keyEventSeen = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintDone || keyEventSeen);
                        repaintPending = false;
                    } else {
                        if (thread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    // outside the game, sleep after ten seconds without a key press
                    boolean idle = !inGame & idleAllowed;
                    boolean timedOut = lastKeyTime + 10000 < (int) System.currentTimeMillis();
                    if (idle & timedOut) {
                        synchronized (wakeLock) {
                            try {
                                wakeLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Returns to the outer loop. The inner loop only repeats while paused,
                    // sleeping 100 ms per pass.
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (thread != null);
            return;
        }
    }

    public static void stop() {
        // The run loop exits at its next check of thread.
        thread = null;
        stopSound();
        saveSettings();
    }

    private static void quitApp() {
        midlet.exit();
    }

    private static void leaveGame() {
        stopSound();
        inGame = false;
        fullRedraw = true;
        enterMenu();
    }

    private static void resetIntro() {
        introActive = true;
        requestedMenu = -1;
        introReady = false;
        menuPrepared = false;
        returnMenu = -1;
        resumeMenu = -1;
        dialogOpen = false;
    }

    private static void setStartMenu(int menu) {
        requestedMenu = menu;
    }

    private static void enterMenu() {
        if (introActive) {
            loadImageSet(1);
            loadTexts(1);
            // Keeps sound off until the intro's confirmation for item 9 is accepted. Command 9
            // then restores the saved volume, using 64 when it is zero, and turns sound back on.
            settings[0] = 0;
            confirmAction(9);
            return;
        }
        // Rows that fit in 156 pixels. For example, an item height of 14 plus a spacing of 4 gives
        // 156 / 18 = 8 rows.
        visibleRows = 156 / (itemHeight(0) + lineSpacing);
        menuExit = false;
        resetMenuDepth();
        if (gameStarted) {
            if (resumeMenu != -1) {
                openMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                openMenu(2);
            }
            stopSound();
            return;
        }
        loadTexts(2);
        if (!menuPrepared) {
            buildMenus();
            menuPrepared = true;
        }
        openMenu(0);
        if (requestedMenu != -1) {
            openMenu(requestedMenu);
            requestedMenu = -1;
        }
    }

    private static void clearDialog() {
        dialogText = null;
    }

    private static boolean updateMenu() {
        if (introActive) {
            if (!dialogOpen) {
                if (!introReady) {
                    prepareIntro();
                    introReady = true;
                }
                updateIntro();
            }
            repaintPending = true;
            return true;
        }
        // Returning false tells the run loop to switch into the game.
        if (menuExit) {
            return false;
        }
        // Shifts the scroll window so the cursor stays visible. For example, with 8 rows and the
        // cursor on 10, the scroll becomes 3.
        while (menuScroll > menuCursor) {
            menuScroll--;
        }
        while (menuScroll + visibleRows <= menuCursor) {
            menuScroll++;
        }
        if (menuType == 0) {
            itemHeight(0);
        }
        repaintPending = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean confirmAction(int item) {
        // Menu entries take four table slots from offset 119: type, value, skip flag, and confirm
        // text index. For command and action items, the value slot doubles as the confirm flag,
        // where 1 means ask first.
        short needsConfirm = tables[119 + (item * 4 + 1)];
        if (!dialogOpen && needsConfirm == 1) {
            dialogOpen = true;
            dialogItem = item;
            // Fills the "%1" placeholder of the confirm template with the item's own text.
            dialogText = replace(texts[5], texts[tables[119 + (item * 4 + 3)]], 1);
            layoutText(0, dialogText, 160, 156, false);
            dialogScroll = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = tables[119 + item * 4];
        short value = tables[119 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            openMenu(value);
        }
        if (type == 4 && action == 1) {
            // Toggle items assume the setting holds 0 or 1.
            settings[value] = (byte) (1 - settings[value]);
            saveSettings();
            if (value == 0) {
                stopSound();
            }
            if (value == 1 && settings[1] != 0) {
                vibrate(150);
            }
            if (value == 2) {
                updateBacklight();
            }
            onSettingChanged(value);
        }
        if (type == 5) {
            if (action == 1) {
                adjustSetting(value, 100);
            }
            if (action == 2) {
                adjustSetting(value, 1);
            }
            if (action == 3) {
                adjustSetting(value, -1);
            }
            if (value == 0 && settings[value] == 0) {
                stopSound();
            }
            saveSettings();
            onSettingChanged(value);
        }
        if (type == 2 && action == 1 && confirmAction(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && confirmAction(item)) {
            runAction(item);
        }
    }

    private static void runCommand(int command) {
        if (command == 12) {
            menuExit = true;
        }
        if (command == 5) {
            quitApp();
        }
        if (command == 14) {
            menuBack();
        }
        if (command == 15) {
            // Runs the remembered item while dialogOpen is still true, so confirmAction lets it
            // through instead of opening the dialog again. The flag is cleared only afterwards.
            activateItem(dialogItem, 1);
            dialogOpen = false;
        }
        if (command == 16) {
            dialogOpen = false;
        }
        if (command == 7) {
            showInfo();
        }
        if (command == 9) {
            settings[3] = savedVolume;
            if (settings[3] == 0) {
                settings[3] = 64;
            }
            settings[0] = 1;
            setVolume(settings[3]);
        }
    }

    private static void menuKeyPressed(int key) {
        if (dialogOpen) {
            // Bindings above 65536 are lists: 196612 checks the three keys at tables[4..6], 131072
            // checks tables[0..1], and 131074 checks tables[2..3].
            if (keyMatches(key, 196612)) {
                activateItem(15, 1);
            }
            if (keyMatches(key, 43)) {
                activateItem(16, 1);
            }
            if (keyMatches(key, 131072) && --dialogScroll < 0) {
                dialogScroll = 0;
            }
            if (keyMatches(key, 131074) && ++dialogScroll >= dialogLineCount - 1) {
                dialogScroll = dialogLineCount - 1;
            }
            return;
        }
        if (introActive) {
            if (introReady && keyMatches(key, 262151)) {
                introActive = false;
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (keyMatches(key, 131072)) {
                        step = -1;
                    }
                    if (keyMatches(key, 131074)) {
                        step = 1;
                    }
                    // move the cursor, skipping entries whose flag slot is set
                    while (step != 0) {
                        cursorMoved = true;
                        cursorMoveTick = currentTick;
                        menuCursor += step;
                        if (menuCursor < 0) {
                            menuCursor = menuItemCount - 1;
                        }
                        if (menuCursor >= menuItemCount) {
                            menuCursor = 0;
                        }
                        if (tables[119 + (menuItems[menuCursor] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[menuCursor];
                    if (!keyMatches(key, 196612) && !keyMatches(key, 131083) && !keyMatches(key, 131085)) {
                        break;
                    }
                    // Action 1 is select, 2 is increase, and 3 is decrease. Type 5 items treat
                    // select as adjusting by 100.
                    int action = 1;
                    if (!keyMatches(key, 196612)) {
                        if (keyMatches(key, 131083)) {
                            action = 2;
                        } else if (keyMatches(key, 131085)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 1:
                if (keyMatches(key, 131074)) {
                    sliderValue++;
                }
                if (keyMatches(key, 131072)) {
                    sliderValue--;
                }
                if (sliderValue > sliderMax) {
                    sliderValue = sliderMax;
                }
                if (sliderValue < 0) {
                    sliderValue = 0;
                }
                break;
            case 2:
                scrollerKeyPressed(key, menuHistory[menuDepth]);
                if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
                    cursorMoved = true;
                    cursorMoveTick = currentTick;
                }
                return;
            default:
                break;
        }
        if (keyMatches(key, 43)) {
            // At the top level, back only resumes a running game through command 12. Otherwise it
            // is ignored.
            if (menuDepth == 0) {
                if (gameStarted) {
                    activateItem(12, 1);
                }
                return;
            }
            activateItem(14, 1);
        }
    }

    private static void resetMenuDepth() {
        // -1 marks an empty menu history.
        menuDepth = -1;
    }
}
