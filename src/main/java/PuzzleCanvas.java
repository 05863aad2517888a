/*
 * Runs a tile-turning match game on a fixed 176 by 220 screen from one canvas. A worker thread in
 * run loads packed resources, then loops over timing, key handling and either the menu, a blocking
 * name-entry loop or a game update, and requests one paint per pass. Images are decoded from
 * palette data into indexed PNGs built in a shared buffer, sounds are read into byte arrays and
 * played through the media API, and options, high scores and a saved run are kept in record
 * stores. All state is static and shared between the worker thread and the paint and key
 * callbacks. Those callbacks hand work back through the key queue and the paintRequested and
 * paintDone flags. The game itself is 64 cells of 8 by 8 whose flag bits drive linking, run
 * clearing, falling, bursting and level-end wipes, with particles, floating scores, a ticker and
 * popups drawn over them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the screen, the key listener and the Runnable of the worker thread; every member is
 * static, so helpers reach the single instance through the instance field.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {

    /**
     * Lookup table of 256 CRC values, built by buildCrcTable the first time updateCrc runs and
     * kept for every later chunk.
     */
    public static int[] crcTable;
    /**
     * Running CRC register: writeChunk sets it to -1 before each chunk and appends its complement,
     * so nothing carries over between chunks.
     */
    public static int crc;
    // write position in imageBuffer while a PNG is built
    public static int cursor;
    // length of the last PNG built in imageBuffer
    public static int pngSize;
    /**
     * Four-byte PNG chunk type names; writeChunk writes each one and folds it into the chunk's CRC
     * ahead of the data.
     */
    public static final byte[] IHDR = "IHDR".getBytes();
    public static final byte[] PLTE = "PLTE".getBytes();
    public static final byte[] tRNS = "tRNS".getBytes();
    public static final byte[] IEND = "IEND".getBytes();
    public static final byte[] IDAT = "IDAT".getBytes();
    /**
     * One RGB565 array per palette, read by loadPalettes; slot 0 of each stays 0 because reading
     * and encoding both start at index 1.
     */
    public static short[][] palettes;
    // set once the palettes have been read
    public static boolean palettesLoaded = false;
    /**
     * Scratch data for one chunk: writeIntBigEndian and encodePng fill it and writeChunk copies
     * its first length bytes out. A stored block needs 5 header bytes plus at most 4087 data
     * bytes, 4092 in all, so it fits.
     */
    public static byte[] buffer = new byte[4096];
    /**
     * Shared by decoding: readImage puts the raw pixels at its tail and encodePng writes the PNG
     * from offset 0 while reading those pixels further along.
     */
    public static byte[] imageBuffer = new byte[16874];
    // palette index of the image being decoded
    public static int paletteIndex;
    /**
     * When set, encodePng swaps the width and height it writes into the image header; readImage
     * clears it before each encode.
     */
    public static boolean swapWidthHeight;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Decoded images by index: loadImageGroup fills each group's index range, releaseImages nulls
     * groups again, and layoutScreen builds the static HUD in slot 289.
     */
    public static Image[] images = new Image[290];
    // drawImageAligned's transform codes as MIDP Sprite transforms: none, turns of 90, 180 and
    // 270 degrees, mirror, vertical flip, mirror then 90, vertical flip then 90.
    public static final int[] SPRITE_TRANSFORMS = {0, 5, 3, 6, 2, 1, 7, 4};
    /**
     * One flag per sound group, set by loadSoundGroup after a complete read so later calls for
     * that group return at once.
     */
    public static boolean[] soundLoaded;
    /**
     * Index of the sound started last, or -1; stopSound only stops and closes the player while
     * this is not -1.
     */
    public static int currentSoundIndex;
    /**
     * Sound data by slot; configTable[40 + sound] maps a sound index to its slot, and playSound
     * wraps the bytes in a fresh stream on every play.
     */
    public static byte[][] assets;
    /**
     * Registered on every sampled player; it ignores all events, so the end of a sound is never
     * observed here.
     */
    public static PlayerListener playerListener = new PlayerListener() {

        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };
    /**
     * The one active player; stopSound closes and drops it before the next sound starts.
     */
    public static Player player;
    public static VolumeControl volumeControl;
    // set once the sound tables have been initialised
    public static boolean soundInitialized = false;
    /**
     * Font ids used by getFont, getFontHeight and drawText: 0 selects this font, 1 the medium
     * bold, 2 the large bold and 16 the small one.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour of the shadow and outline passes in drawText; callers set it before drawing styled
     * text.
     */
    public static int outlineColor;
    /**
     * setFont skips Graphics.setFont while the graphics, frame number and font id all equal these
     * cached values; paint resets fontIndex to -1 so each paint sets the font at least once.
     */
    public static int fontIndex = -1;
    public static int fontStamp = -1;
    public static Graphics currentGraphics = null;
    /**
     * Last clip set through setClip, kept so applyClip can set it again.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 220;
    // frame counter
    public static int frameCounter;
    /**
     * Smoothed milliseconds since clockStart, advanced by updateTiming from a four-frame average
     * and pulled a quarter of the way toward real time each frame.
     */
    public static int elapsedMs;
    /**
     * Game time for particles, bursts and popups; it grows only while gameRunning is set and
     * timePaused is clear, so it stands still in menus and during name entry.
     */
    public static int accumulatedTime;
    /**
     * Milliseconds elapsedMs moved in the last updateTiming, never negative and set to 10 after a
     * clock jump of more than a second.
     */
    public static int frameDelta;
    /**
     * Flips each time more than 300 ms of elapsedMs pass; menus force it true after a cursor move
     * so the highlight shows at once.
     */
    public static boolean blinkPhase;
    // time of the last blink toggle
    public static int lastBlinkTime;
    public static boolean timePaused;
    /**
     * Raw milliseconds since clockStart at the latest updateTiming.
     */
    public static int tickCount;
    public static int previousElapsedMs;
    /**
     * Number of valid entries in frameTimes, from 0 up to 4; frameTimes keeps the last four raw
     * times with the newest in slot 3.
     */
    public static int frameTimeCount;
    public static int averageDelta;
    // start time of the timing
    public static int clockStart;
    public static int[] frameTimes = new int[4];
    /**
     * Seven option bytes kept in the "ropt" record: [0] sound on, [1] vibration, [2] backlight,
     * [3] volume from 0 to 64, [5] highest level reached and [6] set while a saved run exists.
     */
    public static byte[] settings;
    /**
     * One type code per sound, 17 in all: 0 none, 1 MIDI, 3 WAV, 4 AMR, 9 MPEG and 11 tone
     * sequence; loadSoundGroup and playSoundEffect switch on it.
     */
    public static byte[] soundTypes;
    /**
     * 199 shorts from resource "i": key lists from 0, text probes at 27 + group, image group
     * bounds at 32 + group, sound counts at 36 + group, first sounds at 38 + group, sound slots at
     * 40 + sound, menu records from 57, menu offsets at 109 + menu and four-short items at 119 +
     * item * 4.
     */
    public static short[] configTable;
    /**
     * 38 ints from resource "i": [0] is the text block's offset in "l", [4 + sound] a sound's
     * offset in "s" and [21 + sound] its byte length.
     */
    public static int[] resourceOffsets;
    public static boolean appInitialized;
    public static boolean resourcesLoaded;
    public static byte savedVolume;
    /**
     * Set by showLoading so the next overlay paint draws the small loading box; paintScreen clears
     * it again after drawing.
     */
    public static boolean loadingVisible;
    /**
     * Counts loading-box paints; its remainder by 3 picks one, two or three dots.
     */
    public static int loadingBoxDots;
    /**
     * The one open resource; openResource closes any earlier stream first, so readers always work
     * on the stream opened last.
     */
    public static DataInputStream resourceStream;
    public static boolean backlightAllowed = true;
    /**
     * The 68 strings of resource "l", all filled by one loadTexts call.
     */
    public static String[] strings = new String[68];
    /**
     * Raw key codes from -50 to 60 are stored plus 50, so queue entries and keysDown indexes run
     * from 0 to 110.
     */
    public static int[] keyQueue = new int[20];
    public static boolean[] keysDown = new boolean[111];
    /**
     * True for a press and false for a release, parallel to keyQueue.
     */
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    /**
     * Set by every key event in range; the wait for a paint keeps yielding while it is set, so
     * keys that arrive meanwhile get another frame first.
     */
    public static boolean keyEventSeen;
    /**
     * Off-screen 176x220 image that paint draws into before copying it to the screen in one
     * drawImage call.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Target of every drawing helper: the back buffer during paint, or an image chosen with
     * setTargetImage.
     */
    public static Graphics graphics;
    /**
     * The Graphics passed to the latest paint; resetTarget points graphics back at it.
     */
    public static Graphics paintGraphics;
    /**
     * requestPaint sets paintRequested and clears paintDone; paint honours only requested paints
     * and sets paintDone once the back buffer has been copied.
     */
    public static boolean paintRequested = false;
    public static boolean paintDone;
    /**
     * Shared streams for record encoding; each user creates them and sets them back to null when
     * it is done.
     */
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataWriter;
    public static ByteArrayInputStream byteReader;
    public static DataInputStream dataReader;
    /**
     * Set while a game exists, even with the menu shown over it, whereas gameRunning is set only
     * while game updates run. leaveGame clears gameRunning but keeps gameStarted, so the menu
     * opens its in-game screen.
     */
    public static boolean gameStarted;
    public static boolean gameRunning;
    /**
     * Set by forceRepaint for the length of one paint, so paintScreen draws loading screens
     * instead of the current view.
     */
    public static boolean overlayPaint;
    public static boolean appPaused;
    /**
     * Asks the main loop to request a paint this pass and wait for it.
     */
    public static boolean repaintPending;
    /**
     * Set when the whole screen must be drawn again; renderFrame clears it after a game frame.
     */
    public static boolean redrawNeeded;
    public static GameMidlet midlet;
    public static Thread thread;
    public static PuzzleCanvas instance;
    public static int lastKeyTime;
    /**
     * Monitor the main loop waits on when idle; keyPressed notifies it so a key wakes the loop at
     * once.
     */
    public static Object wakeLock = new Object();
    /**
     * Cleared at the start of each loop pass and set by paintMenu on a plain menu, so the idle
     * wait only follows a plain menu paint.
     */
    public static boolean idleAllowed;
    /**
     * When set, updateMenu returns false and run switches from the menu to the game.
     */
    public static boolean stateChanged;
    /**
     * True from startup until the intro is dismissed; enterMenu, updateMenu, menuKeyPressed and
     * paintMenu all branch on it.
     */
    public static boolean introActive;
    /**
     * A yes/no dialog is open; menu keys then only accept, cancel or scroll it.
     */
    public static boolean dialogOpen;
    public static boolean introReady;
    public static boolean menuPrepared;
    /**
     * Item whose action waits on the dialog; accepting activates this item again.
     */
    public static int dialogItem;
    public static String dialogText;
    /**
     * Menu ids from the root up to menuDepth; savedCursors keeps each level's cursor so popMenu
     * can restore it. Both arrays hold five levels.
     */
    public static int[] menuStack = new int[5];
    public static int[] savedCursors = new int[5];
    /**
     * Item ids of the current list menu in display order, hidden items left out.
     */
    public static int[] menuItems = new int[8];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuCount;
    /**
     * 0 list, 1 wrapped text page, 2 custom screen (menu 5 scores, menu 9 level selection).
     */
    public static int menuMode;
    public static int menuTitleId;
    /**
     * Index of the first list row on screen; updateMenu slides it so menuCursor stays within
     * visibleRows rows.
     */
    public static int startingItem;
    /**
     * Menu pushed over the root by the next enterMenu; checkHighScore sets it to 5.
     */
    public static int requestedMenu;
    public static int resumeMenu;
    /**
     * Top line of a mode 1 text page, clamped to 0..maxScroll.
     */
    public static int textScroll;
    /**
     * Number of list rows that fit in 156 pixels.
     */
    public static int visibleRows;
    /**
     * Page of the open dialog, from 0 to pageCount - 1.
     */
    public static int dialogScroll;
    /**
     * Which score table highScores holds, or -1 before one is loaded; saveScores writes nothing
     * while it is negative.
     */
    public static int scoreTable;
    public static int[] highScores;
    public static String[] highScoreNames;
    /**
     * Set by wrapText; maxScroll is negative when all lines fit, and the scroll code clamps to it
     * before clamping to 0, so the result is then 0.
     */
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    /**
     * Output of wrapText, one entry per line: lineFlags holds the anchor (17, 20 or 24), or -65535
     * for a title/value line whose value is in descriptions.
     */
    public static int[] lineFlags = new int[100];
    public static String[] labels = new String[100];
    public static String[] descriptions = new String[100];
    /**
     * Cleared while wrapText runs so drawTextPage skips the half-built lines.
     */
    public static boolean linesReady;
    /**
     * Box and text position computed by layoutText for the popup; the box includes the margins.
     */
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    /**
     * Widest wrapped line since layoutText last cleared it; wrapText only ever raises it.
     */
    public static int maxLineWidth;
    /**
     * Wrap width of the last wrapText, used by drawTextPage to place centred and right-aligned
     * lines.
     */
    public static int lineWidth;
    public static int textFontId;
    public static int textOffset;
    /**
     * The last text wrapped with remember set, kept so run can wrap it again when play resumes
     * after the menu has reused the shared line arrays.
     */
    public static int messageFont;
    public static int messageWidth;
    public static int messageHeight;
    public static String messageText;
    public static String inputText;
    public static int inputSoftKey;
    public static boolean inputActive;
    public static int inputMaxLength;
    public static int lastInputKey;
    public static int lastInputTime;
    public static int charIndex;
    /**
     * Eleven offsets into keyChars: digit d owns keyChars[keyCharOffsets[d]] up to
     * keyCharOffsets[d + 1] - 1.
     */
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static boolean inputStarted;
    /**
     * Time of the last step of the loading dots, which run from 0 to 3 with one step per 200 ms.
     */
    public static int lastDotsTime;
    /**
     * Frame of the in-game loading bar; -1 hides it, and startNewGame counts it from 0 while
     * resources load.
     */
    public static int loadingFrame;
    public static int loadingPhase;
    public static byte loadingTextDots;
    /**
     * Set once buildMenus has run; until then drawMenuFrame shows a black screen and drawLoading
     * draws no bar.
     */
    public static boolean menuReady;
    public static int splashStart;
    public static int scrollPos;
    public static boolean menuMusicOn;
    public static int sparkleFrame;
    public static int nextSparkleTime;
    /**
     * Extra pixels between list rows, from 0 to 2, set by buildMenus.
     */
    public static int lineSpacing;
    public static String playerName;
    public static boolean newHighScore;
    /**
     * Created on first use by randomInt.
     */
    public static Random random;
    /**
     * Particle ring of POOL_SIZE records of PARTICLE_SIZE ints; nextParticle is the record the
     * next add overwrites.
     */
    public static int[] particles;
    public static int nextParticle;
    /**
     * Twelve records of four ints: grid x, grid y, value and expiry in gameClock.
     */
    public static int[] floatingScores;
    public static int nextFloatingScore;
    /**
     * dialogVisible is false when layoutScreen found no room for the ticker; dialogMessage is the
     * text on show and dialogState the message to show next, or -1.
     */
    public static boolean dialogVisible;
    public static String dialogMessage;
    public static int dialogState;
    /**
     * Motion of the ticker text: -1 rises from below, 1 drops from above, 0 appears at rest and 3
     * scrolls across.
     */
    public static int dialogMode;
    /**
     * gameClock value that ends the current motion or hold.
     */
    public static int dialogDeadline;
    public static int dialogTextX;
    public static int dialogY;
    /**
     * Text y at rest, centred in the box.
     */
    public static int dialogRestY;
    public static int dialogTop;
    public static int dialogHeight;
    public static int dialogWidth;
    /**
     * Multiplier saved for message 54.
     */
    public static int dialogCascade;
    /**
     * Ticker speed in 16.16 fixed-point pixels per gameClock unit.
     */
    public static int dialogSpeed;
    /**
     * Border thickness of the ticker box, at least 1.
     */
    public static int dialogBorder;
    /**
     * 120 weights, six kinds by 20 level rows at kind * 20 + row; startLevel sums a row into
     * probabilityTotal and pickGemKind draws from that row.
     */
    public static int[] kindWeights;
    /**
     * Five entries, 0, 0, 1, 1 and 2, so a random pick gives offset 0 or 1 two times in five and 2
     * one time in five.
     */
    public static int[] colorOffsets;
    /**
     * First image of each state 0..7 for ordinary cells, to which the cell's colour is added;
     * wildFrames gives kind 5 the first of eight idle frames per state.
     */
    public static int[] gemFrames;
    public static int[] wildFrames;
    /**
     * The 8x8 board, row-major; itemSlots holds the sprites of items on cells of kinds 1 to 3,
     * with flags 0 free, 1 on the board, 2 flying and 3 arrived.
     */
    public static Cell[] cells;
    public static Cell[] itemSlots;
    /**
     * Filled height of the level gauge in pixels, eased toward 161 * completedSets / requiredSets.
     */
    public static int gaugeDisplay;
    public static int gaugeLeft;
    public static int gaugeBottom;
    public static int bestChain;
    /**
     * Score on show, eased toward currentScore by animateGauges.
     */
    public static int displayedScore;
    /**
     * Markers collected toward the six-marker bonus.
     */
    public static int collectedCount;
    /**
     * Which of the six markers above the board are lit.
     */
    public static boolean[] markerLit;
    /**
     * Top-left pixel of each marker, set by layoutScreen.
     */
    public static int[] gemTargetX;
    public static int[] gemTargetY;
    /**
     * Anchor of the level number, set when drawScene draws the static parts.
     */
    public static int levelX;
    public static int levelY;
    /**
     * Step of the celebration after all six markers: -1 idle, then raised every 200 units of
     * gameClock up to 9.
     */
    public static int animPhase;
    public static int nextPhaseTime;
    /**
     * Runs needed to clear the level and runs cleared so far; updateAnimations ends the level once
     * the second reaches the first.
     */
    public static int requiredSets;
    public static int completedSets;
    /**
     * Cascade depth since the last turn: tryTurnGem sets it to 0, each rescan that clears runs
     * raises it, and clearRun multiplies scores by multiplier + 1.
     */
    public static int multiplier;
    /**
     * Set while any cell still falls (bit 32); once all have landed the board is rescanned.
     */
    public static boolean boardChanged;
    /**
     * Set while a turn animation runs; tryTurnGem refuses a new turn while it, boardChanged or
     * animationActive is set.
     */
    public static boolean turnInProgress;
    public static boolean animationActive;
    /**
     * Asks for a scan for new runs on the next update where the board is settled.
     */
    public static boolean needsRescan;
    /**
     * Set by startLinkSparkle whenever a link forms, so a rescan can tell whether to play the link
     * sound.
     */
    public static boolean linkFormed;
    /**
     * Level-end wipe: steps done (0..8), gameClock time of the next step and the style, 0..4.
     */
    public static int wipeStep;
    public static int nextWipeTime;
    public static int wipeStyle;
    /**
     * Makes the cursor blink while it marks a hint.
     */
    public static boolean cursorHint;
    /**
     * Cursor cell, each coordinate 0..7.
     */
    public static int cursorRow;
    public static int cursorCol;
    /**
     * Sum of the kind weights of the current level row.
     */
    public static int probabilityTotal;
    /**
     * accumulatedTime of the last kind 5 idle step; lastTickClock is the same for item sprite
     * frames.
     */
    public static int lastWildTick;
    public static int lastTickClock;
    /**
     * Top-left of the board frame; cells start 4 pixels inside it, 19 pixels apart.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Results of aimSprite: grid units per update on each axis.
     */
    public static int aimStepX;
    public static int aimStepY;
    /**
     * Length of a wipe step's motion in gameClock units.
     */
    public static int wipeDuration;
    /**
     * Set once layoutScreen has built image 289, after which drawScene blits it instead of drawing
     * the static parts.
     */
    public static boolean backgroundDrawn;
    public static int boardWidth;
    /**
     * accumulatedTime at which processPendingRemovals next runs; 0 means none is due.
     */
    public static int nextBurstTime;
    /**
     * Set by prepareGame so the next initBoard builds the lookup tables and the HUD layout.
     */
    public static boolean setupPending;
    /**
     * -1 for none, otherwise the type 0..3 given to showPopup; popupExpire is its end in
     * accumulatedTime.
     */
    public static int popupType;
    public static int popupExpire;
    public static int popupColor;
    public static int popupFont;
    /**
     * Level selection row layout set by initLevelSelect.
     */
    public static int menuItemHeight;
    public static int menuLabelWidth;
    public static int menuRowY;
    public static int levelRowWidth;
    public static int menuLeftX;
    public static int menuRightX;
    /**
     * Level on show in the level selection, from 1 to maxLevel.
     */
    public static int levelNo;
    /**
     * An arrow stays lit until elapsedMs reaches this; menuState 3 is idle, 1 the left arrow lit
     * and 2 the right one.
     */
    public static int menuDeadline;
    public static int menuState;
    /**
     * Width of the score panel at the bottom, capped at 160.
     */
    public static int scoreBoxWidth;
    /**
     * Makes the next updateGame return false and end the game.
     */
    public static boolean gameOver;
    public static int currentScore;
    public static int currentLevel;
    /**
     * 0 start, 1 play, 2 lost, 3 level cleared, 4 level intro; changeState runs each state's entry
     * actions.
     */
    public static int gameState;
    /**
     * Highest level reached, from settings[5], capped at 255.
     */
    public static int maxLevel;
    /**
     * Game time advanced by speedScale in updateGame; the ticker, falling cells, turns and item
     * flights are timed by it.
     */
    public static int gameClock;
    /**
     * Last frame's step, frameDelta capped at 200, so a stall moves the game on by 200 units at
     * most.
     */
    public static int speedScale;

    // ---- compile-time constants

    private static final int MARKER_COUNT = 6;
    /**
     * Ints per particle record.
     */
    private static final int PARTICLE_SIZE = 14;
    /**
     * Capacity of both the particle ring and itemSlots.
     */
    private static final int POOL_SIZE = 40;
    private static final int FLOATING_SCORE_SIZE = 4;
    private static final int FLOATING_SCORE_COUNT = 12;
    /**
     * Must equal FLOATING_SCORE_COUNT * FLOATING_SCORE_SIZE.
     */
    private static final int FLOATING_SCORE_INTS = 48;
    private static final int CELL_COUNT = 64;
    /**
     * Time in gameClock units for ticker text to slide one box height; DIALOG_DELAY is the hold at
     * rest.
     */
    private static final int DIALOG_SLIDE_TIME = 600;
    private static final int DIALOG_DELAY = 3000;
    /**
     * gameState value of normal play.
     */
    private static final int STATE_NORMAL = 1;
    private static final int FONT_DEFAULT = 0;
    private static final int PARTICLE_TYPE_FOLLOW = 1;
    private static final int PARTICLE_TYPE_ARC = 2;
    private static final int PARTICLE_TYPE_SPARK = 4;
    /**
     * These values equal the MIDP Graphics anchor bits, so the same combinations go straight to
     * drawString, while drawImageAligned applies them itself.
     */
    private static final int ALIGN_HCENTER = 1;
    private static final int ALIGN_VCENTER = 2;
    private static final int ALIGN_LEFT = 4;
    private static final int ALIGN_RIGHT = 8;
    private static final int ALIGN_TOP = 16;
    private static final int ALIGN_BOTTOM = 32;
    private static final int SCREEN_W = 176;
    private static final int COLOR_DARK = 0x959595;
    private static final int COLOR_LIGHT = 0xDADADA;

    /**
     * Record for one board cell or one item sprite. In a board cell, flag value 1 is vertical
     * orientation, 2 and 4 link it to the previous and next cell of a line, 16 turning, 32
     * falling, 64 bursting, 128 burnt, 256 marked for clearing, 512 empty, 1024 last and 2048
     * first cell of a run to clear.
     */
    static final class Cell
    {
        /**
         * Kinds 0 to 5 come from pickGemKind; value is the colour 0..7, link an item slot or -1,
         * time a deadline and frame the image drawn.
         */
        public int gemKind;
        public int value;
        public int flags;
        public int x;
        public int y;
        public int dx;
        public int dy;
        public int frame;
        public int time;
        public int endFrame;
        public int link;
    }

    /**
     * Builds the standard reflected CRC-32 table that PNG uses, polynomial 0xedb88320, by shifting
     * each byte value through eight rounds.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[i] = value;
        }
    }

    /**
     * Folds the first length bytes into crc; the & 0xff keeps the table index in 0..255 even
     * though Java bytes are signed.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes into buffer, the chunk data, unlike appendInt, which appends to imageBuffer at
     * cursor.
     */
    private static void writeIntBigEndian(int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16 & 0xff);
        buffer[offset + 2] = (byte) (value >>> 8 & 0xff);
        buffer[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Copies into imageBuffer at cursor and advances it; nothing checks the bound, so the whole
     * PNG must fit in 16874 bytes.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            imageBuffer[cursor++] = data[i];
        }
    }

    private static void appendInt(int value) {
        imageBuffer[cursor++] = (byte) (value >>> 24);
        imageBuffer[cursor++] = (byte) (value >>> 16);
        imageBuffer[cursor++] = (byte) (value >>> 8);
        imageBuffer[cursor++] = (byte) value;
    }

    // Appends a PNG chunk of the given type whose data is the first length bytes of buffer
    private static void writeChunk(byte[] type, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(buffer, length);
        updateCrc(type, 4);
        updateCrc(buffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of imageBuffer from the pixels read at src,
    // storing the image data in uncompressed deflate blocks
    private static int encodePng(int src) throws Exception {
        cursor = 0;
        // The output starts with the fixed eight-byte signature the PNG format requires.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = swapWidthHeight ? imageHeight : imageWidth;
        int height = swapWidthHeight ? imageWidth : imageHeight;
        int palette = paletteIndex;
        writeIntBigEndian(0, width);
        writeIntBigEndian(4, height);
        // Bit depth 8 and colour type 3 (indexed), with compression, filter and interlace methods
        // all 0.
        buffer[8] = 8;
        buffer[9] = 3;
        buffer[10] = 0;
        buffer[11] = 0;
        buffer[12] = 0;
        writeChunk(IHDR, 13);
        // palette entries are RGB565
        for (int i = 1; i < palettes[palette].length; i++) {
            short paletteColor = palettes[palette][i];
            // Each field is widened to eight bits by repeating its top bits below it: a 5-bit 31
            // gives (31 << 3) + (31 >> 2) = 255, a 6-bit 63 gives 252 + 3 = 255, and 0 stays 0.
            int channel = paletteColor >> 11 & 0x1F;
            buffer[i * 3] = (byte) ((channel << 3) + (channel >> 2));
            channel = paletteColor >> 5 & 0x3F;
            buffer[i * 3 + 1] = (byte) ((channel << 2) + (channel >> 4));
            channel = paletteColor & 0x1F;
            buffer[i * 3 + 2] = (byte) ((channel << 3) + (channel >> 2));
        }
        writeChunk(PLTE, palettes[palette].length * 3 + 3);
        // buffer[0] still holds the top byte of the width from the header, which is 0 for any
        // width below 2^24, so this one-byte transparency chunk makes palette entry 0 fully
        // transparent.
        writeChunk(tRNS, 1);
        // The two-byte zlib stream header goes in an IDAT of its own; the stored deflate blocks
        // and the Adler-32 checksum follow in later IDATs, which a decoder joins into one stream.
        buffer[0] = (byte) 120;
        buffer[1] = (byte) -38;
        writeChunk(IDAT, 2);
        // Adler-32 starts with A = 1 and B = 0, both kept modulo 65521, over every byte of the
        // filtered image data.
        int adlerA = 1;
        int adlerB = 0;
        // Every row is preceded by one filter byte, so a 10x4 image gives (10 + 1) * 4 = 44 bytes.
        int remaining = (width + 1) * height;
        int j = 0;
        do {
            // Each block holds at most 4087 bytes so it fits buffer after its five header bytes;
            // 9000 bytes go out as 4087, 4087 and 826.
            int chunkSize = remaining;
            if (remaining > 4087) {
                chunkSize = 4087;
            }

            remaining -= chunkSize;
            for (int k = 0; k < chunkSize; ++k) {
                // each row starts with a zero filter byte
                int data = 0;
                // j counts output bytes over the whole image; with width 3, positions 0, 4, 8 and
                // so on start rows and get the zero filter byte instead of a pixel.
                if (j % (width + 1) != 0) {
                    data = imageBuffer[src];
                    src++;
                }

                j++;
                buffer[k + 5] = (byte) data;

                // Java bytes are signed, so negatives are lifted into 0..255 before they are
                // summed.
                if (data < 0)
                    data += 256;

                adlerA += data;
                adlerA %= 65521;
                adlerB += adlerA;
                adlerB %= 65521;
            }

            // Bit 0 of the block header marks the final block; the type bits stay 0, meaning a
            // stored block.
            if (remaining == 0)
                buffer[0] = 1;
            else
                buffer[0] = 0;

            // LEN is little-endian and NLEN its ones' complement; (char) -1 is 65535, so 4087
            // gives LEN 0x0FF7 and NLEN 0xF008.
            buffer[1] = (byte) (chunkSize & 0xFF);
            buffer[2] = (byte) (chunkSize >>> 8 & 0xFF);
            buffer[3] = (byte) ((char) -1 - chunkSize & 0xFF);
            buffer[4] = (byte) ((char) -1 - chunkSize >>> 8 & 0xFF);
            writeChunk(IDAT, chunkSize + 5);
        } while (remaining > 0);

        // (adlerB << 16) + adlerA is the Adler-32 value, written big-endian after the last block
        // as zlib requires.
        writeIntBigEndian(0, (adlerB << 16) + adlerA);
        writeChunk(IDAT, 4);
        writeChunk(IEND, 0);
        // pngSize tells readImage how many bytes to pass to Image.createImage; src is returned
        // past the width * height pixels that were read.
        pngSize = cursor;
        return src;
    }
    private static void loadPalettes() {
        // A failed read leaves palettesLoaded false, so the next call starts over.
        if (palettesLoaded) {
            return;
        }
        try {
            // Resource "p" holds a count byte, then per palette a size byte and size - 1 shorts,
            // with counts and sizes read as 0..255. The stream stays open until the next
            // openResource closes it.
            openResource("p", 0L);
            int count = resourceStream.readByte();
            if (count < 0) {
                count += 256;
            }
            palettes = new short[count][];
            for (int i = 0; i < count; i++) {
                int size = resourceStream.readByte();
                if (size < 0) {
                    size += 256;
                }
                palettes[i] = new short[size];
                for (int j = 1; j < size; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch (Exception exception) {
        }
    }
    private static Image createImageFromBytes(byte[] bytes, int offset, int length) {
        return Image.createImage(bytes, offset, length);
    }
    private static int getImageHeight(int imageIndex) {
        return images[imageIndex].getHeight();
    }
    private static int getImageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }
    /**
     * Decodes a group's images in order from resource "g" plus the group number; refreshScreen
     * runs before each image so the loading screen keeps moving, and a failure leaves the rest of
     * the group null.
     */
    private static void loadImageGroup(int group) {
        int idx = configTable[32 + group];
        loadPalettes();
        // The group's first image stands for the whole group: if it exists nothing is read, which
        // is why releaseImages clears the whole range to have the group loaded again.
        if (images[idx] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // A group covers image indices from configTable[32 + group] up to, but not including,
            // configTable[33 + group].
            while (idx < configTable[32 + group + 1]) {
                refreshScreen(2, idx);
                idx = readImage(idx);
            }
            closeResource();
        } catch (Exception exception) {
        }
    }
    /**
     * Reads one image record (width and height as unsigned shorts, the palette as an unsigned
     * byte, the pixels, then one trailing byte) and returns the next index, even when decoding
     * failed and the slot stays null.
     */
    private static int readImage(int idx) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();
            // Palette 255 takes four bytes per pixel; any other palette one palette index per
            // pixel.
            int n = paletteIndex == 255 ? imageWidth * 4 : imageWidth;
            n *= imageHeight;
            // The pixels sit at the end of imageBuffer: 20x10 pixels of palette 3 take 200 bytes
            // starting at 16874 - 200 - 1 = 16673.
            n = 16874 - n - 1;
            // the raw pixels go to the end of imageBuffer, the PNG is built from the start
            readFully(n, imageWidth * ((paletteIndex == 255) ? 4 : 1) * imageHeight, imageBuffer);
            swapWidthHeight = false;
            encodePng(n);
            images[idx] = createImageFromBytes(imageBuffer, 0, pngSize);
            // Skips the trailing byte so the stream is at the next record.
            resourceStream.readByte();
        } catch (Exception ex) {
        }
        return ++idx;
    }
    /**
     * Draws an image so that the anchor point of its possibly rotated bounds lands on (x, y).
     */
    private static void drawImageAligned(int imgIdx, int x, int y, int anchor, int transform) {

        int w = getImageWidth(imgIdx);
        int h = getImageHeight(imgIdx);
        // For transform codes 1, 3, 6 and 7, width and height swap before the anchor offset is
        // taken, and the image is drawn turned by SPRITE_TRANSFORMS with anchor 0.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {

            int oldW = w;
            w = h;
            h = oldW;
        }
        // With a 20x10 image, anchor 3 (centred both ways) at (88, 110) gives a top-left corner of
        // (78, 105).
        x -= alignX(anchor, w);
        y -= alignY(anchor, h);
        if (transform == 0) {
            graphics.drawImage(images[imgIdx], x, y, 0);
        } else {
            // drawRegion takes the unrotated source size; SPRITE_TRANSFORMS turns the code into
            // the Sprite transform that rotates or mirrors it.
            graphics.drawRegion(images[imgIdx], 0, 0, getImageWidth(imgIdx), getImageHeight(imgIdx),
                    SPRITE_TRANSFORMS[transform], x, y, 0);
        }
    }
    private static void createBlankImage(int index, int width, int height) {
        images[index] = Image.createImage(width, height);
    }
    /**
     * Sends every drawing helper to an off-screen image until resetTarget; layoutScreen builds the
     * HUD in image 289 this way.
     */
    private static void setTargetImage(int index) {
        graphics = images[index].getGraphics();

    }
    private static void resetTarget() {
        graphics = paintGraphics;
    }
    /**
     * Turns a 0..64 volume into the 0..100 level VolumeControl takes: 64 gives 64 * 100 >> 6 = 100
     * and 32 gives 50, and the second step leaves the value as it is. With no player nothing
     * changes.
     */
    private static void setVolume(int volume) {
        if (player != null) {
            volume = volume * 100 >> 6;
            volume = volume * 256 >> 8;
            if (volume > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }
    /**
     * Drops the player, marks both groups unloaded and allocates the 17 sound slots;
     * loadSoundGroup calls it on first use.
     */
    private static void initSound() {
        player = null;
        currentSoundIndex = -1;
        soundLoaded = new boolean[2];
        assets = new byte[17][];
        for (int i = 0; i < 2; i++) {
            soundLoaded[i] = false;
        }
        // stopSound acts only once soundInitialized is true.
        soundInitialized = true;
    }
    /**
     * Reads every sound of the group in one pass over resource "s"; a failure leaves the group
     * unmarked, so the next call reads it again from the start.
     */
    private static void loadSoundGroup(int group) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundLoaded[group]) {
            return;
        }
        // firstSound is the group's first sound index, count its number of sounds, and src its byte offset
        // within resource "s".
        short firstSound = configTable[38 + group];
        short count = configTable[36 + group];
        int src = resourceOffsets[4 + firstSound];
        int pos;
        try {
            openResource("s", src);
            for (pos = firstSound; pos < firstSound + count; pos++) {
                // Keeps the loading screen moving once per sound.
                refreshScreen(3, pos);
                int type = soundTypes[pos];
                // resourceOffsets[21 + pos] is the byte length of sound pos. Sounds of other types are
                // skipped rather than read, so the stream stays aligned for the next sound.
                int soundLength = resourceOffsets[21 + pos];

                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11: {
                        // configTable[40 + pos] gives the sound's slot in assets.
                        int assetIndex = configTable[40 + pos];
                        assets[assetIndex] = new byte[soundLength];
                        readFully(0, soundLength, assets[assetIndex]);
                        break;
                    }
                    default:
                        skipBytes(soundLength);
                        break;
                }
            }
            soundLoaded[group] = true;
        } catch (Exception ex) {
        }
    }
    /**
     * loopCount 1 plays once, other positive values are passed on, and 0 becomes -1, which MIDP
     * treats as looping until stopped.
     */
    private static void playSound(int assetIndex, String mime, int loopCount) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(assets[assetIndex]), mime);
            // prefetch readies the player before the volume is set and playback starts.
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(settings[3]);
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                player.setLoopCount(loopCount);
            }
            player.start();
        } catch (Exception ex) {
        }
    }
    /**
     * Plays a tone sequence through the device tone player once; the player must be realized
     * before its ToneControl can be fetched.
     */
    private static void playTone(int assetIndex) {
        stopSound();
        try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
            toneControl.setSequence(assets[assetIndex]);
            setVolume(settings[3]);
            player.start();
        } catch (Exception ex) {
        }
    }
    /**
     * Starts a sound through the player for its type, stopping the previous one first; nothing
     * happens while sound is off or the sound has type 0.
     */
    private static void playSoundEffect(int soundIndex, int loopCount) {
        byte type = soundTypes[soundIndex];
        // When settings[0] is 0 sound is off, and a type of 0 has no sound.
        if (settings[0] == 0 || type == 0) {
            return;
        }
        stopSound();
        short assetIndex = configTable[40 + soundIndex];
        switch (type) {
            case 1:
                playSound(assetIndex, "audio/midi", loopCount);
                break;
            case 3:
                playSound(assetIndex, "audio/x-wav", loopCount);
                break;
            case 4:
                playSound(assetIndex, "audio/amr", loopCount);
                break;
            case 9:
                playSound(assetIndex, "audio/mpeg", loopCount);
                break;
            case 11:
                playTone(assetIndex);
                break;
        }
        // Recorded even if creating the player failed, so stopIfCurrent and stopSound treat this
        // sound as the current one.
        currentSoundIndex = soundIndex;
    }
    /**
     * Stops only when soundIndex was started last, so the menu tune can be stopped without cutting
     * off another sound.
     */
    private static void stopIfCurrent(int soundIndex) {
        if (soundIndex == currentSoundIndex) {
            stopSound();
        }
    }
    /**
     * Does nothing before sound is initialised or while nothing plays; stop and close errors are
     * ignored and the player is dropped either way.
     */
    private static void stopSound() {
        if (currentSoundIndex != -1 && soundInitialized != false) {
            try {
                player.stop();
                player.close();
            } catch (Exception exception) {
            }
            player = null;
            currentSoundIndex = -1;
        }
    }
    /**
     * Offset from the anchor to the left edge: centre wins over right, and left or no bit gives 0,
     * so a 30-pixel width centred gives 15.
     */
    private static int alignX(int anchor, int size) {
        if ((anchor & ALIGN_HCENTER) == ALIGN_HCENTER) {
            return size >> 1;
        }
        if ((anchor & ALIGN_RIGHT) != 0) {
            return size;
        }
        return 0;
    }
    /**
     * Vertical counterpart of alignX, with centre taking precedence over bottom.
     */
    private static int alignY(int anchor, int size) {
        if ((anchor & ALIGN_VCENTER) == ALIGN_VCENTER) {
            return size >> 1;
        }
        if ((anchor & ALIGN_BOTTOM) != 0) {
            return size;
        }
        return 0;
    }
    /**
     * style holds a font id in its low seven bits (0, 1, 2 or 16) plus 512 for a shadow and 1024
     * for an outline, so 513 is the medium bold font with a shadow.
     */
    private static void drawText(int style, String text, int x, int y, int anchor) {
        setFont(graphics, style & 127);
        int oldColor = graphics.getColor();
        // The shadow and outline use outlineColor, while the main text uses the colour the Graphics
        // had on entry, which is restored first.
        graphics.setColor(outlineColor);
        // 512: drop shadow, 1024: outline
        if ((style & 512) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(oldColor);
        graphics.drawString(text, x, y, anchor);
    }
    /**
     * Uses the same font ids as drawText; the shadow and outline bits are ignored.
     */
    private static int textWidth(int style, String text) {
        return getFont(style).stringWidth(text);
    }
    /**
     * Maps a font id to one of four fonts, ignoring bits above the low seven; any other id gives
     * null.
     */
    private static Font getFont(int style) {
        switch (style & 127) {
            case 1:
                return fontMedium;
            case 2:
                return fontLarge;
            case 16:
                return fontSmall;
            case FONT_DEFAULT:
                return font;
            default:
                return null;
        }
    }
    /**
     * Sets the font only when the target, frame or font id differ from the last call, which spares
     * repeated setFont calls within a frame.
     */
    private static void setFont(Graphics g, int fontId) {
        fontId &= 127;
        if (currentGraphics == g && fontStamp == frameCounter && fontIndex == fontId) {
            return;
        }
        currentGraphics = g;
        fontStamp = frameCounter;
        fontIndex = fontId;
        g.setFont(getFont(fontId));
    }
    /**
     * Line height for a font id, or -1 for an id getFont does not know.
     */
    private static int getFontHeight(int style) {

        switch (style & 127) {
            case 1:
                return fontMedium.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return fontSmall.getHeight();
            case FONT_DEFAULT:
                return font.getHeight();
            default:
                return -1;

        }
    }
    /**
     * The clip is stored over clipWidth and clipHeight, replacing their 176x220 starting
     * values, and applyClip reapplies whatever was stored last.
     */
    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * The start time is truncated to int; later readings subtract it, so elapsed values stay right
     * for about 24 days.
     */
    private static void initTiming() {
        clockStart = (int) System.currentTimeMillis();
        elapsedMs = 0;
        tickCount = 0;
        previousElapsedMs = 0;
        resetTiming();
    }
    /**
     * Restarts frame counting and game time and resyncs elapsedMs to real time, so smoothing
     * starts from the present.
     */
    private static void resetTiming() {
        frameCounter = 0;
        frameTimeCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        timePaused = false;
        elapsedMs = (int) System.currentTimeMillis() - clockStart;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkPhase = true;
        lastBlinkTime = 0;
    }
    // Smooths the frame time over the last four frames
    private static void updateTiming() {
        frameCounter++;
        previousElapsedMs = elapsedMs;
        tickCount = (int) System.currentTimeMillis() - clockStart;
        // clockJump compares real time with the previous smoothed time, so a clock jump of more than
        // a second in either direction can be detected.
        int clockJump = tickCount - previousElapsedMs;
        // The loop shifts frameTimes one slot left, dropping the oldest time; the i >= 3 branch
        // then stores the newest time in slot 3 and does the rest.
        int i = 0;
        while (true) {
            if (i >= 3) {
                frameTimes[3] = tickCount;
                if (frameTimeCount < 4) {
                    frameTimeCount++;
                }
                // frameTimeCount counts the filled slots, up to 4, so the oldest valid time is
                // frameTimes[4 - frameTimeCount]. Times of 0, 40, 80 and 120 give (120 - 0) / 4 = 30.
                averageDelta = (tickCount - frameTimes[4 - frameTimeCount]) / frameTimeCount;
                frameDelta = elapsedMs;
                elapsedMs += averageDelta;
                // Adds a quarter of the gap to real time so drift cannot build up: elapsedMs 1000,
                // average 40 and real time 1060 give 1040, then 1040 + (1060 - 1040 >> 2) = 1045,
                // so frameDelta is 45.
                elapsedMs += tickCount - elapsedMs >> 2;
                frameDelta = elapsedMs - frameDelta;
                if (clockJump < -1000 || clockJump > 1000) {
                    // After a jump of more than a second either way, the frame counts as 10 ms so
                    // game timers do not leap.
                    frameDelta = 10;
                }
                if (frameDelta < 0) {
                    frameDelta = 0;
                }
                if (gameRunning) {
                    if (!timePaused) {
                        accumulatedTime += frameDelta;
                    }
                }
                if (elapsedMs - lastBlinkTime > 300) {
                    blinkPhase = !blinkPhase;
                    lastBlinkTime = elapsedMs;
                }
                return;
            }
            frameTimes[i] = frameTimes[i + 1];
            i++;
        }
    }
    /**
     * Reads the seven option bytes; a missing or wrong-sized record gives defaults with sound,
     * vibration and backlight on and volume 0.
     */
    private static void loadOptions() {
        settings = loadRecord("ropt");
        if (settings == null || settings.length != 7) {
            settings = new byte[7];
            for (int i = 0; i < 7; i++) {
                settings[i] = 0;
            }
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 0;
        }
        // The stored volume moves to savedVolume and settings[3] becomes 0, the value setVolume
        // is then given when a sound starts.
        savedVolume = settings[3];
        settings[3] = 0;
    }
    private static void saveOptions() {
        saveRecord("ropt", settings);
    }
    /**
     * Resource "i" holds 17 sound type bytes, 199 shorts for configTable and 38 ints for
     * resourceOffsets, in that order; these must be read before anything looks up menus, sounds,
     * texts or image groups.
     */
    private static void loadResources() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[17];
            readFully(0, 17, soundTypes);
            configTable = new short[11 * 17 + 12];
            for (int i = 0; i < 199; i++) {
                configTable[i] = resourceStream.readShort();
            }
            resourceOffsets = new int[7 + 31];
            for (int i = 0; i < 38; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ioe) {
        }
    }

    /**
     * Chooses what one paint draws: loading screens while overlayPaint is set, else name entry,
     * else the menu when no game runs, else the game frame.
     */
    private static void paintScreen() {
        if (overlayPaint) {
            if (loadingVisible) {
                // animated "loading" label with one to three trailing dots
                String label = strings[20];
                for (int dot = 0; dot < 1 + loadingBoxDots % 3; dot++) {
                    label = new StringBuffer().append(label).append('.').toString();
                }
                loadingBoxDots++;
                // The box is sized from the label with all three dots, so its width stays the same
                // as the dots come and go; a 40-pixel text gives a box 40 + 10 = 50 wide.
                int fullWidth = textWidth(FONT_DEFAULT, new StringBuffer().append(strings[20]).append("...").toString());
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = font.getHeight();
                // The box is two lines tall, from one and a half lines above y 110 to half a line
                // below it, and the text sits with its bottom on 110.
                int top = 110 - (height >> 1) - height;
                graphics.setColor(0);
                // A black copy one pixel left and two down forms a shadow under the box.
                graphics.fillRect(88 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(16103482);
                graphics.fillRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(16777215);
                drawText(FONT_DEFAULT, label, 88 - (textWidth(FONT_DEFAULT, new StringBuffer().append(strings[20]).append("...").toString()) >> 1), 110, 36);
                // One loading box is drawn per request; later overlay paints show the loading
                // screen unless showLoading sets this again.
                loadingVisible = false;
                return;
            }
            drawLoading();
            return;
        }
        if (inputActive) {
            drawNameEntry();
            return;
        }
        if (!gameRunning) {
            paintMenu();
            return;
        }
        renderFrame();
    }

    /**
     * Called between loading steps: once the app has initialised it advances timing and the
     * loading dots, which repaint through forceRepaint every 200 ms.
     */
    private static void refreshScreen(int resourceId, int offset) {
        if (!appInitialized) {
            return;
        }
        updateTiming();
        updateLoadingDots();
        redrawNeeded = true;
    }

    /**
     * Asks for one overlay paint that draws the loading box over the current screen.
     */
    private static void showLoading() {
        loadingVisible = true;
        forceRepaint();
    }

    public final void hideNotify() {
        if (introActive && !dialogOpen) {
            // Subtracts 50 because keyPressed adds it back, so the queued key equals configTable[4],
            // the first key of the three-key select binding (196612 = 3 << 16 | 4).
            instance.keyPressed(configTable[4] - 50);
        }
        redrawNeeded = true;
        // Sound stops and the game is left for the menu whenever the screen is hidden. appPaused then
        // halts updates until showNotify.
        stopSound();
        if (gameRunning) {
            leaveGame();
        }
        appPaused = true;
    }

    /**
     * Drops keys pressed while hidden and asks for a full repaint before updates resume.
     */
    public final void showNotify() {
        clearKeys();
        redrawNeeded = true;
        repaintPending = true;
        if (introActive && !dialogOpen) {
            // Subtracts 50 because keyPressed adds it back, so the queued key equals configTable[4],
            // the first key of the three-key select binding (196612 = 3 << 16 | 4).
            instance.keyPressed(configTable[4] - 50);
        }
        appPaused = false;
    }

    /**
     * Reads record 1 of the named store without creating it; a missing store or record gives null,
     * and the store is closed in every case.
     */
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return record;
    }

    /**
     * Opens or creates the store and keeps the data in record 1, adding it the first time and
     * replacing it afterwards; returns false if any step fails.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return saved;
    }

    /**
     * Closing errors are ignored; the field is nulled either way, so openResource always starts
     * from a closed stream.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
    }

    /**
     * Opens the named jar resource as the one current stream and skips offset bytes into it,
     * looping because skip may skip fewer bytes than asked. A failure leaves resourceStream null,
     * so the caller's next read throws.
     */
    private static void openResource(String name, long offset) {
        try {
            // The loading screen moves on before every resource opens.
            refreshScreen(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; the stream must hold at least length
     * more bytes.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    /**
     * Loops for the same reason, since skip may fall short.
     */
    private static void skipBytes(long count) throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {}
    }

    /**
     * Reads length bytes at offset from resource "b" plus file, reusing the given array when it is
     * large enough.
     */
    private static byte[] loadBytes(int file, int offset, int length, byte[] buffer) {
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

    /**
     * length is in bytes: 480 bytes are read as 120 big-endian ints.
     */
    private static int[] loadInts(int file, int offset, int length, int[] values) {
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

    /**
     * When vibration is enabled, restarts a vibration of the given milliseconds at intensity 50;
     * any exception is ignored.
     */
    private static void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * The backlight goes to full level only when both backlightAllowed and the option are set,
     * otherwise off.
     */
    private static void updateBacklight() {
        boolean on = backlightAllowed && settings[2] != 0;
        try {
            DeviceControl.setLights(0, on ? 100 : 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * All 68 strings come from one block of resource "l" at resourceOffsets[0]; the group only
     * picks the string configTable[27 + group] to test, and when that string is present nothing is
     * read.
     */
    private static void loadTexts(int group) {
        if (strings[configTable[27 + group]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int index = 0; index < 68; index++) {
                strings[index] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replaces the first "%" plus index with value; the text resumes two characters after the "%",
     * so the index must be one digit. replace("Level %1", "5", 1) gives "Level 5".
     */
    private static String replace(String text, String value, int index) {
        int position;
        if ((position = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, position)).append(value)
                .append(text.substring(position + 2, text.length())).toString();
    }

    /**
     * Drops queued events and marks every key up; the four direction keys are polled again on the
     * next processKeys.
     */
    private static void clearKeys() {
        keyQueueLength = 0;
        for (int index = 0; index < 111; index++) {
            keysDown[index] = false;
        }
    }

    /**
     * Runs on the system event thread; it refreshes lastKeyTime and wakes an idle main loop before
     * the range check, so even codes that are dropped count as activity.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (wakeLock) {
            wakeLock.notifyAll();
        }
        // Only codes -50 to 60 are kept.
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventSeen = true;
        synchronized (keyQueue) {
            // A queue that reaches 19 entries is emptied, dropping the events not yet handled, so
            // the newest event always has room.
            if (keyQueueLength >= 19) {
                clearKeys();
            }
            keyCode += 50;
            keyQueue[keyQueueLength] = keyCode;
            keyQueuePressed[keyQueueLength] = true;
            keyQueueLength++;
        }
    }

    /**
     * Queues a release the same way; releases neither wake the loop nor reset lastKeyTime.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventSeen = true;
        synchronized (keyQueue) {
            if (keyQueueLength >= 19) {
                clearKeys();
            }
            keyCode += 50;
            keyQueue[keyQueueLength] = keyCode;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }

    /**
     * Runs on the worker thread: each press marks its key down and goes to name entry, the menu or
     * the game depending on the mode, while releases only mark it up.
     */
    private static void processKeys() {
        for (int index = 0; ; index++) {
            // An event queued while this pass runs is read in this pass, never lost to the reset.
            synchronized (keyQueue) {
                if (index >= keyQueueLength) {
                    keyQueueLength = 0;
                    break;
                }
            }
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keysDown[key] = true;
                if (inputActive) {
                    handleInputKey(key);
                } else if (!gameRunning) {
                    menuKeyPressed(key);
                } else {
                    handleGameKey(key);
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
            }
        }
        // The four polled direction states overwrite keysDown[46..49] after the queue, so those
        // entries reflect the key state now rather than the queued events.
        int keyStates = instance.getKeyStates();
        keysDown[46] = (keyStates & RIGHT_PRESSED) != 0;
        keysDown[47] = (keyStates & LEFT_PRESSED) != 0;
        keysDown[49] = (keyStates & UP_PRESSED) != 0;
        keysDown[48] = (keyStates & DOWN_PRESSED) != 0;
    }

    // A binding below 65536 is a single key; otherwise the high half is a count
    // and the low half an offset into configTable, where the accepted keys are listed.
    private static boolean keyMatches(int key, int binding) {
        if (binding < 65536) {
            return key == binding;
        }
        for (int index = 0; index < binding >> 16; index++) {
            if (configTable[(binding & 0xFFFF) + index] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored codes 98 to 107 are raw codes 48 to 57, the MIDP number key codes, and give digits 0
     * to 9; anything else gives -1.
     */
    private static int digitForKey(int key) {
        int digit;
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    /**
     * Creates the back buffer on first use, then asks for a paint and services it; callers still
     * wait on paintDone, since only paint sets it.
     */
    private void requestPaint() {
        if (backBuffer == null || backGraphics == null) {
            backBuffer = Image.createImage(SCREEN_W, 220);
            backGraphics = backBuffer.getGraphics();
        }
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Paints the system asks for on its own are ignored, since only requestPaint sets
     * paintRequested; all drawing goes to the back buffer, which is then copied in one call.
     */
    public final void paint(Graphics screen) {
        fontIndex = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(backGraphics);
        graphics = backGraphics;
        paintGraphics = screen;
        paintScreen();
        screen.drawImage(backBuffer, 0, 0, 20);
        paintDone = true;
    }

    /**
     * Blocks the worker until one loading-screen paint has finished. When a paint is already
     * pending it returns at once, so a loading step reached while a paint is outstanding does not
     * wait on itself.
     */
    private static void forceRepaint() {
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
        redrawNeeded = true;
    }

    /**
     * Order matters: configTable and resourceOffsets come first because everything after looks
     * them up, settings come before resetGameState reads settings[5], and appInitialized is set
     * only after the strings the loading screen shows have loaded, so loading animates while group
     * 0 is decoded.
     */
    private static void initialize() {
        if (appInitialized) {
            return;
        }
        loadResources();
        loadOptions();
        loadSoundGroup(0);
        resetIntro();
        resetGameState();
        loadScores(0);
        loadTexts(0);
        appInitialized = true;
        loadImageGroup(0);
        resourcesLoaded = true;
    }

    /**
     * Body of the worker thread. After setup it loops until stop clears thread: while paused it
     * sleeps 100 ms, otherwise each pass updates timing, handles keys, runs name entry, the game
     * or the menu, then paints or yields.
     */
    public final void run() {
        appInitialized = false;
        scoreTable = -1;
        paintDone = true;
        initTiming();
        initialize();
        gameStarted = false;
        gameRunning = false;
        overlayPaint = false;
        repaintPending = false;
        redrawNeeded = true;
        inputActive = false;
        loadingVisible = false;
        appPaused = false;
        enterMenu();
        clearKeys();
        // thread is checked after every step that can take long, so stop ends the loop promptly.
        mainLoop: while (true) {
            if (thread == null) {
                return;
            }
            idleAllowed = false;
            do {
                if (!appPaused) {
                    updateTiming();
                    processKeys();
                    if (thread == null) {
                        return;
                    }
                    if (inputActive) {
                        redrawNeeded = false;
                        repaintPending = true;
                    } else if (gameRunning) {
                        // updateGame returns false once gameOver is set: the game's data and
                        // images are freed and the root menu is entered.
                        if (!updateGame()) {
                            if (thread == null) {
                                return;
                            }
                            finishGame();
                            releaseImages();
                            gameStarted = false;
                            gameRunning = false;
                            redrawNeeded = true;
                            repaintPending = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (thread == null) {
                            return;
                        }
                        repaintPending = false;
                        redrawNeeded = true;
                        gameRunning = true;
                        if (!gameStarted) {
                            clearDialog();
                            releaseImages();
                            gameStarted = true;
                            startNewGame();
                        } else if (messageText != null) {
                            wrapText(messageFont, messageText, messageWidth, messageHeight, false);
                        }
                        clearKeys();
                    }
                    if (thread == null) {
                        return;
                    }
                    // After asking for a paint it keeps yielding until the paint is done and no
                    // key event arrived since the last check.
                    if (repaintPending) {
                        instance.requestPaint();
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
                    boolean idle = !gameRunning & idleAllowed;
                    boolean timedOut = lastKeyTime + 10000 < (int) System.currentTimeMillis();
                    // Waits up to 10 s or until keyPressed notifies wakeLock; an interrupt counts
                    // as activity.
                    if (idle & timedOut) {
                        synchronized (wakeLock) {
                            try {
                                wakeLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (thread != null);
            return;
        }
    }

    /**
     * Clearing thread makes the worker return at its next check; the options are saved on the way
     * out.
     */
    public static void stop() {
        thread = null;
        stopSound();
        saveOptions();
    }

    private static void quitApp() {
        midlet.exit();
    }

    /**
     * Drops to the menu while keeping gameStarted, so the menu opens its in-game screen.
     */
    private static void leaveGame() {
        stopSound();
        gameRunning = false;
        redrawNeeded = true;
        enterMenu();
    }

    private static void releaseImages() {
        // Frees the image group the coming phase does not draw, so that loadImageGroup loads it
        // again when it is needed: the intro's group 1 when a game starts, the game's group 2
        // when it ends. The menu's group 0 and the HUD image 289 stay.
        int group = gameStarted ? 2 : 1;
        for (int i = configTable[32 + group]; i < configTable[33 + group]; i++) {
            images[i] = null;
        }
    }

    /**
     * Puts the app back at the start of the intro with no menu requested or pending and no dialog
     * open.
     */
    private static void resetIntro() {
        introActive = true;
        requestedMenu = -1;
        introReady = false;
        menuPrepared = false;
        menuTitleId = -1;
        resumeMenu = -1;
        dialogOpen = false;
    }

    private static void setStartMenu(int menu) {
        requestedMenu = menu;
    }

    /**
     * With the intro active it loads the intro images and texts, clears the sound flag and passes
     * item 9 through confirmAction; if that item asks for confirmation a dialog opens, and
     * accepting it activates item 9 again.
     */
    private static void enterMenu() {
        if (introActive) {
            loadImageGroup(1);
            loadTexts(1);
            settings[0] = 0;
            confirmAction(9);
            return;
        }
        // Rows that fit 156 pixels: a 14-pixel font with spacing 2 gives 156 / 16 = 9.
        visibleRows = 156 / (getFontHeight(FONT_DEFAULT) + lineSpacing);
        stateChanged = false;
        resetMenuDepth();
        // During a game the stack holds only the in-game menu, menu 2 unless resumeMenu names
        // another.
        if (gameStarted) {
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        // Otherwise the root menu is pushed, with any menu requested through setStartMenu on top
        // of it.
        loadTexts(2);
        if (!menuPrepared) {
            buildMenus();
            menuPrepared = true;
        }
        pushMenu(0);
        if (requestedMenu != -1) {
            pushMenu(requestedMenu);
            requestedMenu = -1;
        }
    }

    private static void clearDialog() {
        dialogText = null;
    }

    /**
     * Returns false only when stateChanged asks the main loop to start or resume the game; during
     * the intro it runs the splash instead.
     */
    private static boolean updateMenu() {
        if (introActive) {
            if (!dialogOpen) {
                if (!introReady) {
                    startSplash();
                    introReady = true;
                }
                updateSplash();
            }
            repaintPending = true;
            return true;
        }
        if (stateChanged) {
            return false;
        }
        // Slides the visible window so the cursor is on screen: with 5 visible rows and the cursor
        // on 7, startingItem becomes 3.
        while (startingItem > menuCursor) {
            startingItem--;
        }
        while (startingItem + visibleRows <= menuCursor) {
            startingItem++;
        }
        if (menuMode == 0) {
            getFontHeight(FONT_DEFAULT);
        }
        repaintPending = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean confirmAction(int item) {
        // For commands and actions the item's value field is its confirmation flag, and the item's
        // label replaces %1 in strings[5] to form the question.
        short needsConfirm = configTable[119 + (item * 4 + 1)];
        if (!dialogOpen && needsConfirm == 1) {
            dialogOpen = true;
            dialogItem = item;
            dialogText = replace(strings[5], strings[configTable[119 + (item * 4 + 3)]], 1);
            wrapText(FONT_DEFAULT, dialogText, 160, 156, false);
            dialogScroll = 0;
            return false;
        }
        return true;
    }

    /**
     * An item record is type, value, visibility and label at 119 + item * 4. Type 1 opens menu
     * value, 4 toggles settings[value], 5 adjusts a slider, 2 runs a command and 3 a game action;
     * action 1 is select, 2 and 3 come from the two side keys.
     */
    private static void activateItem(int item, int action) {
        short type = configTable[119 + item * 4];
        short value = configTable[119 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            settings[value] = (byte) (1 - settings[value]);
            saveOptions();
            if (value == 0) {
                stopSound();
            }
            if (value == 1 && settings[1] != 0) {
                vibrate(150);
            }
            if (value == 2) {
                updateBacklight();
            }
            // updateMenuMusic reacts only to 0, so the menu tune starts when the toggled option is
            // the sound switch turned on, and is marked off when it is turned off.
            updateMenuMusic(value);
        }
        if (type == 5) {
            if (action == 1) {
                // Selecting a slider switches it between off and on; the side keys step it.
                adjustVolume(value, 100);
            }
            if (action == 2) {
                adjustVolume(value, 1);
            }
            if (action == 3) {
                adjustVolume(value, -1);
            }
            if (value == 0 && settings[value] == 0) {
                stopSound();
            }
            saveOptions();
            updateMenuMusic(value);
        }
        if (type == 2 && action == 1 && confirmAction(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && confirmAction(item)) {
            handleMenuAction(item);
        }
    }

    /**
     * Commands: 12 return to the game, 5 quit, 14 go back one menu, 15 accept and 16 cancel the
     * dialog, 7 reset scores and 9 switch sound on.
     */
    private static void runCommand(int command) {
        if (command == 12) {
            stateChanged = true;
        }
        if (command == 5) {
            quitApp();
        }
        if (command == 14) {
            popMenu();
        }
        if (command == 15) {
            // dialogOpen is still true here, so confirmAction lets the item through instead of
            // asking again; the dialog closes afterwards.
            activateItem(dialogItem, 1);
            dialogOpen = false;
        }
        if (command == 16) {
            dialogOpen = false;
        }
        if (command == 7) {
            resetScores();
        }
        if (command == 9) {
            // Restores the volume saved at startup, or 64 when that was 0, and marks sound on.
            settings[3] = savedVolume;
            if (settings[3] == 0) {
                settings[3] = 64;
            }
            settings[0] = 1;
            setVolume(settings[3]);
        }
    }

    /**
     * In list menus the cursor wraps at both ends and the select or side keys activate the item
     * under it; the back key pops one menu, or at the root returns to a running game.
     */
    private static void menuKeyPressed(int key) {
        if (dialogOpen) {
            // Bindings above 65536 are lists: 196612 checks the three keys at configTable[4..6], 131072
            // checks configTable[0..1], and 131074 checks configTable[2..3].
            if (keyMatches(key, 196612)) {
                activateItem(15, 1);
            }
            if (keyMatches(key, 43)) {
                activateItem(16, 1);
            }
            if (keyMatches(key, 131072) && --dialogScroll < 0) {
                dialogScroll = 0;
            }
            if (keyMatches(key, 131074) && ++dialogScroll >= pageCount - 1) {
                dialogScroll = pageCount - 1;
            }
            return;
        }
        if (introActive) {
            // 262151 checks the four keys at configTable[7..10].
            if (introReady && keyMatches(key, 262151)) {
                introActive = false;
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (menuMode) {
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
                        blinkPhase = true;
                        lastBlinkTime = elapsedMs;
                        menuCursor += step;
                        if (menuCursor < 0) {
                            menuCursor = menuCount - 1;
                        }
                        if (menuCursor >= menuCount) {
                            menuCursor = 0;
                        }
                        if (configTable[119 + (menuItems[menuCursor] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = menuItems[menuCursor];
                    // 131083 checks configTable[11..12] and 131085 checks configTable[13..14];
                    // they become actions 2 and 3.
                    if (!keyMatches(key, 196612) && !keyMatches(key, 131083) && !keyMatches(key, 131085)) {
                        break;
                    }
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
                    textScroll++;
                }
                if (keyMatches(key, 131072)) {
                    textScroll--;
                }
                if (textScroll > maxScroll) {
                    textScroll = maxScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                // Custom screens handle their own keys; the highlight is kept visible on up and
                // down.
                handleMenuKey(key, menuStack[menuDepth]);
                if (keyMatches(key, 131072) || keyMatches(key, 131074)) {
                    blinkPhase = true;
                    lastBlinkTime = elapsedMs;
                }
                return;
            default:
                break;
        }
        if (keyMatches(key, 43)) {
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
        menuDepth = -1;
    }

	/**
	 * Lays out the menu on top of the stack from its configTable record and starts the menu tune
	 * for menu 0.
	 */
	private static void layoutCurrentMenu() { int menu=menuStack[menuDepth]; 
 // configTable holds menu offsets from 109, menu records from 57 (mode, label, item count, item ids)
 // and four shorts per item from 119 (type, value, visibility, label).
 short menuRecord=configTable[109+menu];
 menuMode=configTable[57+menuRecord];
 menuTitleId=configTable[57+(menuRecord+1)];
 menuCount=startingItem=0;
 if(menuMode==0){ int firstItem=-1;
 // Item ids start three shorts into the record, after mode, title and count; -1 entries are
 // skipped.
 for(int i=3;i<configTable[57+(menuRecord+2)]+3;++i){
 short item;
 // Items with visibility 2 are hidden; visibility 1 items are listed but drawn grey.
 if((item=configTable[57+(menuRecord+i)])!=-1&&configTable[119+(item*4+2)]!=2){
 menuItems[menuCount]=item;
 if(firstItem==-1)
firstItem=menuCount;
++menuCount;
} 
 }
  
 // firstItem is 0 whenever any item was listed, so a cursor past the end goes back to the first
 // row.
 if(menuCursor>=menuCount&&firstItem>-1){
menuCursor=firstItem;
} 
 }
 
else if(menuMode==1){
String label="";
 // A text page record gives a command and a text argument: command 1 shows string text, adding
 // strings[42] for menu 3, and command 2 shows score table text when text is below 256.
 short command=configTable[57+(menuRecord+2)];
 short text=configTable[57+(menuRecord+3)];
 switch(command){
case 1:
label=strings[text];
 if(menu==3)
label+="\n\n"+strings[42];
 break;
case 2:
 //show the scores for the level
 if(text<256){
label = scoreTableText(text);
}
 break;
default:
 break;
 } 
 wrapText(FONT_DEFAULT,label,160,156,false);
textScroll=0;
++menuCount;
}
 else if(menuMode==2){
enterMenu(menu);
}
 startMenuMusic(menu);
 } 

private static void pushMenu ( int destination ) {
 if(menuDepth>=0)
savedCursors[menuDepth]=menuCursor;
++menuDepth;
menuStack[menuDepth]=destination;
menuCursor=0;
layoutCurrentMenu();
} 
//pop a menu off the stack
 private static void popMenu() {
--menuDepth;
menuCursor=savedCursors[menuDepth];
layoutCurrentMenu();
} 


 //we will draw the arrows pointing up and down below the menu
private static void drawArrows(boolean drawUp, boolean drawDown){
 
 if(loadingVisible) 
return;
 
 //set the new defaults for the arrows
graphics.setColor(2508287);
 if(drawUp)
DirectUtils.getDirectGraphics(graphics).fillTriangle(81, 210, 89, 202, 97, 210, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 if(drawDown)
DirectUtils.getDirectGraphics(graphics).fillTriangle(81, 212, 89, 220, 97, 212, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 
graphics.setColor(3158064);
  if(drawUp)
DirectUtils.getDirectGraphics(graphics).drawTriangle(81, 210, 89, 202, 97, 210, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 if(drawDown)
DirectUtils.getDirectGraphics(graphics).drawTriangle(81, 212, 89, 220, 97, 212, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 } 


 private static void drawSideArrows(boolean drawLeft, boolean drawRight, int overallWidth, int rowY) {
 if(loadingVisible)
return;
 
int CENTER_Y = rowY + ((getFontHeight(FONT_DEFAULT) + lineSpacing) >> 1);
int halfHeight=(getFontHeight(FONT_DEFAULT)+lineSpacing) >>1;
int overallWidth_2=overallWidth >> 1;

int leftX=(88-overallWidth_2);
int rightX=(88+overallWidth_2);

int arrowWidth=(halfHeight&1)!=0?halfHeight:halfHeight+1;

boolean outside=false;
if(leftX-arrowWidth<0){
leftX=arrowWidth;
outside=true;
} 

if(rightX+arrowWidth>=SCREEN_W){
rightX=175-arrowWidth;
outside=true;
}

//arrows clamped to the screen edge only show while blinking
if(!outside||blinkPhase){
graphics.setColor(2508287);
 if(drawLeft)
DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX-1, CENTER_Y-halfHeight, leftX-arrowWidth, CENTER_Y, leftX-1, CENTER_Y+halfHeight, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 if(drawRight)
DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX+1, CENTER_Y-halfHeight, rightX+arrowWidth, CENTER_Y, rightX+1, CENTER_Y+halfHeight, graphics.getColor() & 0xFFFFFF | 0xFF000000);
}
 }
 
 
private static void drawSoftKeys(final int leftLabel, final int rightLabel){
 
 if (loadingVisible)
return;
 
outlineColor=3158064;
graphics.setColor(2508287);
if (leftLabel != -1)
drawText(FONT_DEFAULT, strings[leftLabel], 2, 204, 20);
 if (rightLabel != -1)
drawText(FONT_DEFAULT, strings[rightLabel], 174, 204, 24);
 } 
 
 private static void paintMenu() {
  setClip(0, 0, SCREEN_W, 220);
  if(dialogOpen){
  drawMenuFrame();
 outlineColor=3158064;
 graphics.setColor(9640099);
 drawTextPage (  0,8,45,
( dialogScroll) * (linesPerPage)
);
//draw the arrows pointing up when not on the first page, and pointing down when not on the last
boolean canScrollUp = false;
if(dialogScroll>0)
canScrollUp=true;
boolean canScrollDown = false;
if(dialogScroll<pageCount-1)
canScrollDown=true;
drawArrows(canScrollUp, canScrollDown);
drawSoftKeys(3, 4);
return;
} 

  if(introActive){
 drawSplash();
 drawSoftKeys(39, -1);
 return;
  }
  
   idleAllowed=true;
   drawMenuFrame();
  
   int rowY=45;
   int leftLabel=-1;
   int rightLabel=-1;
   //the directional arrows
   boolean canScrollUp=false;
   boolean canScrollDown=false;
   if( menuDepth>0)
rightLabel=7;
 else if(gameStarted)
rightLabel=10;
    
   switch ( menuMode ) {
    
   case 0: {
    for(int i=startingItem; i<menuCount && i-startingItem<visibleRows;++i) {
    
     int offset=menuItems[i]*4;
     short itemType=configTable[119+offset];
     short itemValue=configTable[119+(offset+1)];
     short itemVisibility=configTable[119+(offset+2)];
     short itemLabel=configTable[119+(offset+3)];
     //we use the basic text
     String label=strings[itemLabel];
	 int textColor= 2508287;
	 //on/off switch
	 if(itemType==4){
	 String prefix=label+" : ";
	 if(settings[itemValue]==1)
	 label=prefix+strings[11];
	 else
	 label=prefix+strings[12];
	 }
	 int textX=88;
	 //volume slider
	 if(itemType==5){
	 label=label+" : ";
	 int labelWidth=textWidth(FONT_DEFAULT,label);
	 int barX=88-(labelWidth+getItemWidth()>>1)+labelWidth;
	 textX=barX-(labelWidth>>1);
	 // Item value 0 is the master volume, kept in settings[3].
	 if(itemValue==0)
	 drawVolumeBar(barX, rowY, getItemWidth(), getFontHeight(FONT_DEFAULT)+lineSpacing, settings[3]);
	 else
	 drawVolumeBar(barX, rowY, getItemWidth(), getFontHeight(FONT_DEFAULT)+lineSpacing, settings[itemValue]);
	 }
	 if(itemVisibility==1){
	 textColor= 5592405;
	 
	} else if(i==menuCursor){
	 textColor= 16777215;
	 if(itemType == 4) {
	 leftLabel=8;
	 } else if(itemType == 5) {
	 if(itemValue==0){
	 int isOn=0;
	 if(settings[3]!=0)
	 isOn=1;
	 leftLabel=isOn+11;
	 } else {
	 int isOn=0;
	 if(settings[itemValue]!=0)
	 isOn=1;
	 leftLabel=isOn+11;
	 }
	 } else {
	 leftLabel=6;
	 }
	 }
	outlineColor=7360576;
	graphics.setColor ( textColor );
	 drawText(FONT_DEFAULT,label,textX,rowY,17);
	
	 //the selected adjustable item gets arrows on both sides
	 if((itemType==5||itemType==6)&&i==menuCursor){
	 int labelWidth=textWidth(FONT_DEFAULT,strings[configTable[119+((offset>>2)*4+3)]]+(itemType==5?" : ":""));
	 int itemWidth=1;
	 if(itemType==5)
	 itemWidth=getItemWidth();
	 drawSideArrows(true, true, labelWidth+itemWidth+2+2, rowY);
	 }
	 rowY+=getFontHeight(FONT_DEFAULT)+lineSpacing;
	 }
	 //draw the arrows as required
	    if(startingItem>0) {
canScrollUp=true;
}
 if(startingItem<menuCount-visibleRows){
canScrollDown=true;
} 
  drawArrows(canScrollUp, canScrollDown);
  drawSoftKeys(leftLabel,rightLabel);
return;
} 
  
  case 1:
   graphics.setColor ( 2508287 );
   drawTextPage (  0,8,45,
textScroll//lines offset
);
 //draw the arrows pointing up when not at the top, and pointing down when not at the bottom
  if(textScroll>0)
canScrollUp=true;
if(textScroll<maxScroll)
canScrollDown=true;
drawArrows(canScrollUp, canScrollDown);
drawSoftKeys(-1,rightLabel);
return;
  case 2:
   drawMenuContent(menuStack[menuDepth]);
   break;
  default:
   break;
  }
 } 


 private static void adjustVolume(int sliderId, int direction) {
  switch(sliderId){
  case 0:
   byte oldValue = settings[3];
   if(direction == 100) {
   if(settings[3] > 0)
   settings[3] = 0;
   else
   settings[3] = 64;
   }
   
  else{
   if(direction > 0) {
   settings[3] += 8;
  
  if(settings[3] > 64)
  settings[3] = 0;
  } else {
  settings[3] -= 8;
  
  if(settings[3] < 0)
   settings[3] = 64;
  }
  }
  
  // settings[0] records whether sound is on at all.
  if(settings[3] ==0)
  settings[0] = 0;
  else
  settings[0] = 1;
  
  //volume switched between off and on
  if(settings[3] == 0 && oldValue !=0 || settings[3] !=0 && oldValue == 0)
  updateMenuMusic(3); 
  setVolume(settings[3]);
  return;
  }
 } 

private static int getItemWidth() {
return 44;
}


private static void drawVolumeBar(int xLeft, int yTop, int maxWidth, int maxHeight, int volume) {
//width of one of the 8 segments in 8.8 fixed point
int segmentWidth=(maxWidth<<8)/8;
 int i;
for(i=0;i<8;++i){
 // Lit segments are volume/8, so 64 lights all 8 and 32 lights 4.
 if((volume*8)>>6>i)
graphics.setColor(-1);
 else
graphics.setColor(-12303292);
 graphics.fillRect(xLeft+i*(segmentWidth>>8), yTop+1, (segmentWidth>>8)-1, maxHeight-2);
}
}

private static int recordScore(int table, String name, 
int score, int currentScoreID, int subCategory, String voice) {
    if(scoreTable!=table||(highScores==null)) 
loadScores(table);
int row=-1;
int i=0; 
 while(i<10){
 //find a place to place the score
 if(score <= highScores[i]) {
 ++i;
 continue;
 }
//if there is no sub category we shift them all down
 if(subCategory==0){
for(int j=8;j>=i;--j){
 for(int k=0;k<5;++k){
highScores[j+1+10*k]=highScores[j+10*k];
 } 
 for(int k=0;k<2;++k){
highScoreNames[j+1+10*k]=highScoreNames[j+10*k];
 } 
}
} else{
 int categoryPosition=-1;
 for(int k=0;k<10;++k){
if(highScores[k+40]==subCategory)
categoryPosition=k;
} 
 if(categoryPosition==-1){
for(int j=8;j>=i;--j){
 for(int k=0;k<5;++k){
highScores[j+1+10*k]=highScores[j+10*k];
 } 
 for(int k=0;k<2;++k){
highScoreNames[j+1+10*k]=highScoreNames[j+10*k];
 } 
}
} else {
 //the category already holds a better score
 if(categoryPosition < i){
break;
}
 if(categoryPosition>i){
for(int j=categoryPosition-1;j>=i;--j){
 for(int k=0;k<5;++k){
highScores[j+1+10*k]=highScores[j+10*k];
 } 
 for(int k=0;k<2;++k){
highScoreNames[j+1+10*k]=highScoreNames[j+10*k];
 } 
}
} 
}
}
 // Score table layout, 50 ints in five columns of ten: [0..9] score, [10..19] rank, [20..29] id,
 // [30..39] seconds since epoch, [40..49] sub category; highScoreNames holds names in [0..9] and voices in
 // [10..19].
 highScores[i]=score;
highScores[i+10]=i;
highScores[i+20]=currentScoreID;
highScores[i+30]=(int)(System.currentTimeMillis()/1000L);
highScores[i+40]=subCategory;
 highScoreNames[i]=name;
 highScoreNames[i+10]=(voice==null)?"":voice;
row=i;
break;
}
 if(row<0){
return -1;
} 
 //recompute the ranks, equal scores in a category share a rank
 int rank=1;
 int prevScore=-1;
for(int j=0;j<10;++j){
 if( highScores[j]==prevScore&&highScores[j+40]!=0)
highScores[j+10]=rank;
else
{
highScores[j+10]=j+1;
rank=j+1;
prevScore=highScores[j];
}
}

saveScores();
return row;
} 


 private static boolean loadScores(int index) {
 if (highScores == null) {
highScores = new int[50];
highScoreNames = new String[20];
}
scoreTable = index; 
 final byte[] savedData = loadRecord ( "420"+scoreTable);
 if (savedData != null) {

try {
byteReader = new ByteArrayInputStream( savedData );
dataReader = new DataInputStream(byteReader);

for (int i = 0; i < highScores.length; ++i) {
highScores[i] = dataReader.readInt();
}

for (int i = 0; i < highScoreNames.length; ++i) {
highScoreNames[ i ] = dataReader.readUTF();
}
byteReader = null;
dataReader = null;
return true;
} catch ( Exception ex ) {
}
return true;
}
//if no high scores record was found regenerate it
initScores ( index );
return false;
} 
 private static boolean saveScores () {
if ( scoreTable < 0 )
{
return false;
}

boolean isCompletelySaved = false;
try{

byteBuffer = new ByteArrayOutputStream();
dataWriter = new DataOutputStream(byteBuffer);

for(int i=0; i < highScores.length;++i)
{
dataWriter.writeInt ( highScores[i] );
}

for ( int i = 0; i < highScoreNames.length; ++i ) {
dataWriter.writeUTF ( highScoreNames[i] );

}

final byte[] set = byteBuffer.toByteArray();
byteBuffer = null;
dataWriter = null;

return saveRecord ( "420"+scoreTable, set );
} catch(Exception ex)
{
}


return isCompletelySaved;


}
 private static void resetScores() {
int savedTable=scoreTable;
for(int i=0;i<1;++i){
initScores(i);
}
// initScores overwrites scoreTable, so the previous value is put back.
scoreTable=savedTable;
} 
private static void initScores(int table) {
if(highScores==null){
highScores = new int[50];
highScoreNames = new String[20];
} 

scoreTable=table;

for (int i = 0; i < 10; ) {

highScores[i+10]=(i+1);
highScores[ i ] = defaultScore();
highScores[i+20 ] = defaultLevel();
highScoreNames[ i ] = emptyText();
highScores[i+40]=0;
highScores[i+30]=(int)(System.currentTimeMillis()/1000L);

highScoreNames[ 10 + i ] = "";

++i;
}

//save the contents of the array

saveScores ();
} 
private static String scoreTableText(int table){
if(scoreTable!=table){
loadScores(table);
} 
StringBuffer gameScores=new StringBuffer();
for(int i=0;i<10;++i){

gameScores.append('\u0014');
gameScores.append( highScores[ i + 10 ] );
gameScores.append(' ');
gameScores.append(highScoreNames[i]);
gameScores.append('\u0015');
gameScores.append( highScores[i]);
}

return gameScores.toString();
} 

//splits the text into lines that fit maxWidth
//control chars: \u0014 left aligned, \u0016 centered, \u0015 right aligned or title/value separator
private static void wrapText(final int font,  String strInfo, final int maxWidth, final int pageHeight, final boolean remember) {

if( remember ) {
messageFont = font;
messageText = strInfo;
messageWidth = maxWidth;
messageHeight = pageHeight;
} 

int lastLine=-1;
int lastSpace=-1;
int align=17;

//we clear this manually here for GC
for(int i=0;i<100;++i){
labels[i]=null;
descriptions[i]=null;
}

System.gc();

lineWidth = maxWidth;

linesPerPage = ( pageHeight / ( getFontHeight(font)) );

if(linesPerPage < 1) {
linesPerPage = 1;
} 

lineCount=0;

String title=null;
int titleEnd=-1;
boolean inText=false;

int tickCount = (int)System.currentTimeMillis();

linesReady=false;

for (int k = 0; k < strInfo.length(); ++k ) {

if((!gameStarted || !gameRunning && gameStarted) && (int)(System.currentTimeMillis() - tickCount) > 250) {
//keep the game alive
showLoading();
tickCount=(int)System.currentTimeMillis();
} 

boolean breakLine=true;
boolean forcedBreak=false;
int switchPoint=k;
int pendingAlign=-1;

char ch;

if ( (ch = strInfo.charAt( k )) != '\n' ) {
if( ch == '\u0014' ){
pendingAlign=20;
} else if ( ch == '\u0016' ) {
pendingAlign=17;
} else if ( ch == '\u0015' ) {
if(align==20&& titleEnd<0) {
//the text before it is a title, the rest of the line its value
title=strInfo.substring(lastLine+1, k);
titleEnd=k;
breakLine=false;
ch=' ';
} else {
pendingAlign=24;
}
} else {
inText=true;
breakLine=false;
}
}

// An alignment char only takes effect before any text on the line; otherwise it is held in
// pendingAlign and applied after the next break.
if(!inText&&pendingAlign!=-1){
align=pendingAlign;
breakLine=false;
pendingAlign=-1;
++lastLine;
} else if(!breakLine && textWidth ( font, strInfo.substring(lastLine+1, k+1)) >= lineWidth ) {
breakLine=true;
if(titleEnd>=0){
switchPoint=titleEnd;
titleEnd=-1;
pendingAlign=24;
} else if(lastSpace!=-1){
switchPoint=lastSpace;
} else{
switchPoint=k-1;
forcedBreak=true;
} 
}

//look for spaces
if ( ch == ' ' ) {
lastSpace=k;
} 

if(!breakLine && k == strInfo.length()-1){
breakLine=true;
switchPoint=strInfo.length();
}

if(breakLine){

if(titleEnd>=0){
labels[lineCount]=title;
descriptions[lineCount]=strInfo.substring(titleEnd+1, switchPoint);
lineFlags[lineCount]=-65535;
titleEnd=-1;
} else{
labels[lineCount]=strInfo.substring(lastLine+1, switchPoint);
lineFlags[lineCount]=align;
} 
lastLine=switchPoint;
k=switchPoint;
if(forcedBreak)
--lastLine;
++lineCount;
lastSpace=-1;
inText=false;
if(pendingAlign!=-1)
align=pendingAlign;

int width;
if (( width = textWidth(font, labels[lineCount-1])) > maxLineWidth ) {
maxLineWidth = width;
} 
} 
} 

pageCount=0;

while(pageCount*linesPerPage<lineCount){

++pageCount;
} 

maxScroll = ( lineCount - linesPerPage);


linesReady = true;
loadingVisible = false;

System.gc();
 } 



 private static void drawTextPage(int font, int x, int y, int lineOffset) {
// we can't display lines just yet
if(linesReady==false){

return;
}

int lineDraw=lineOffset+linesPerPage;

for( int i = lineOffset; i < lineDraw && i < lineCount; i++ ) {

if(i<0||i>=100)
continue;
int anchor=lineFlags[i];
int dualItem=0;

int curLinePos=i;

//title and value on one line
if(anchor==-65535 ){
anchor=20;
dualItem=1;
} 


int tx=x;
//anchor flags: 1 horizontal center, 8 right
if((anchor&ALIGN_HCENTER)!=0)
tx=x+(lineWidth>>1);
if((anchor&ALIGN_RIGHT)!=0)
tx=x+lineWidth;
drawText(font,labels[curLinePos],tx,y,anchor);


if(dualItem!=0)
drawText(font,descriptions[curLinePos],tx+lineWidth,y,24);

y+=getFontHeight(font);
} 
}

    /**
     * Wraps the text and places it inside the given box, honouring the alignment bits.
     */
    private static void layoutText(int fontId, String text, int x, int y, int width, int height, int marginX, int marginY, int align, boolean remember) {
        // maxLineWidth is cleared before wrapText, and the horizontal alignment below reads it as the
        // width of the text.
        maxLineWidth = 0;
        wrapText(fontId, text, width - (marginX << 1), height - (marginY << 1), remember);
        boxX = x + marginX;
        boxY = y + marginY;
        boxWidth = width - (marginX << 1);
        boxHeight = height - (marginY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        if ((textHeight = lineCount * getFontHeight(fontId)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            // The vertical bits apply only when pageCount is 1. Bits 4 and 8 together shrink
            // the box around the centred text. Bit 4 alone moves text and box to the bottom. Bit 8
            // alone puts the text at the top and cuts the box to its height.
            if (pageCount == 1) {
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
            int spare = width - (marginX << 1) - maxLineWidth;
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
        keyChars = loadBytes(0, 0, 51, null);
        keyCharOffsets = loadBytes(0, 51, 11, null);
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
        lastInputTime = elapsedMs;
        boolean keysEnabled = gameRunning;
        gameRunning = false;
        clearKeys();
        repaintPending = true;
        redrawNeeded = true;
        inputStarted = false;
        // The loop runs on the calling thread until inputDone is set or thread is cleared. In
        // the second case the text typed so far is still returned.
        while (!inputDone && thread != null) {
            while (appPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (thread == null) {
                    break;
                }
            }
            updateTiming();
            processKeys();
            if (thread == null) {
                break;
            }
            instance.requestPaint();
            do {
                keyEventSeen = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!paintDone || keyEventSeen);
            repaintPending = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        inputActive = false;
        gameRunning = keysEnabled;
        return inputText;
    }

    /**
     * Multi-tap keypad entry: repeated presses of a digit within a second cycle its characters.
     */
    private static void handleInputKey(int key) {
        if (keyMatches(key, 46)) {
            lastInputKey = -1;
            return;
        }
        int digit;
        if ((digit = digitForKey(key)) != -1) {
            beginEdit();
            if (lastInputKey == digit && elapsedMs - lastInputTime < 1000) {
                if (++charIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    charIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charIndex]).toString();
            } else if (lastInputKey != digit || elapsedMs - lastInputTime >= 1000) {
                charIndex = 0;
                if (inputText.length() == inputMaxLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charIndex]).toString();
            }
            lastInputTime = elapsedMs;
            lastInputKey = digit;
            return;
        }
        if (keyMatches(key, 196612)) {
            inputDone = true;
            return;
        }
        if (keyMatches(key, 131087)) {
            beginEdit();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charIndex = 0;
                blinkPhase = true;
            }
            lastInputTime = elapsedMs;
            lastInputKey = -1;
        }
    }

    private static void updateLoadingDots() {
        if (lastDotsTime > elapsedMs) {
            lastDotsTime = elapsedMs - 1000;
        }
        if (elapsedMs - lastDotsTime > 200) {
            if (++loadingTextDots > 3) {
                loadingTextDots = 0;
            }
            forceRepaint();
            lastDotsTime = elapsedMs;
        }
    }

    private static void drawLoading() {
        if (!resourcesLoaded) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_W, 220);
            graphics.setColor(16777215);
            String text = new StringBuffer().append(strings[20]).toString();
            for (int n = 0; n < loadingTextDots; n++) {
                text = new StringBuffer().append(text).append('.').toString();
            }
            drawText(FONT_DEFAULT, text, 5, 204, 20);
            return;
        }
        if (menuReady && loadingFrame >= 0) {
            drawBackground(false, false);
            drawImageAligned(2, 88, 22, 3, 0);
            drawImageAligned(1, 88, 217, 33, 0);
            graphics.setColor(16777215);
            outlineColor = 3158064;
            drawText(512, strings[32], 88, 103, 33);
            int frame = loadingFrame % 10;
            int phase = loadingPhase;
            if (frame == 0) {
                loadingPhase = (loadingPhase + 1) % 6;
            } else {
                int x = 3;
                if (frame != 1) {
                    drawImageAligned(17 + phase, 3, 103, 20, 0);
                    x += 19;
                    int middleImage = 24 + phase;
                    for (int n = 1; n < frame - 1; n++) {
                        drawImageAligned(middleImage, x, 103, 20, 0);
                        x += 19;
                    }
                    drawImageAligned(10 + phase, x, 103, 20, 0);
                } else {
                    drawImageAligned(3 + phase, 3, 103, 20, 0);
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
        lineSpacing = 0;
    }

    private static void buildMenus() {
        updateContinueItem();
        menuReady = true;
        lineSpacing = 156 - getFontHeight(FONT_DEFAULT) * 7;
        lineSpacing /= 6;
        if (lineSpacing > 2) {
            lineSpacing = 2;
        }
        if (lineSpacing < 0) {
            lineSpacing = 0;
        }
        newHighScore = false;
    }

    private static void updateContinueItem() {
        if (settings[6] == 1) {
            configTable[121] = 0;
            return;
        }
        configTable[121] = 2;
    }

    private static void startGame(int level, int startScore) {
        prepareGame();
        currentLevel = level;
        currentScore = startScore;
        bestChain = 0;
        displayedScore = 0;
        dropSavedGame();
        stateChanged = true;
    }

    private static void dropSavedGame() {
        // A new game replaces the run saved for Continue, so the old save is dropped.
        clearSave();
    }

    private static void startLevel(int level) {
        // Action 12 enters the game at this level; startLevel() raises level 0 to 1.
        currentLevel = level;
    }

    private static void handleMenuAction(int action) {
        // These checks are independent ifs. Action 1 with maxLevel above 1 opens the level select
        // (menu 9) instead of starting a game.
        if (action == 1) {
            if (maxLevel > 1) {
                pushMenu(9);
            } else {
                startGame(1, 0);
            }
        }
        if (action == 0) {
            loadGame();
            stateChanged = true;
        }
        if (action == 13) {
            stateChanged = true;
            markGameOver();
        }
        if (action == 12) {
            startLevel(0);
            stateChanged = true;
        }
    }

    private static void startSplash() {
        splashStart = elapsedMs;
    }

    private static void drawSplash() {
        if (elapsedMs > splashStart + 3200) {
            drawBackground(false, false);
            drawImageAligned(1, 88, 202, 33, 0);
            drawImageAligned(57, 88, 78, 3, 0);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_W, 220);
        if (elapsedMs > splashStart + 1600) {
            drawImageAligned(56, 88, 110, 3, 0);
            return;
        }
        drawImageAligned(55, 88, 110, 3, 0);
    }

    private static void updateSplash() {
        if (elapsedMs > splashStart + 4800) {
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
                    graphics.setColor(16777164);
                    graphics.fillRect(3, 3, 169, 197);
                    graphics.setColor(4737088);
                    graphics.drawRect(3, 3, 169, 197);
                }
                if (withLogo) {
                    drawImageAligned(2, 88, 22, 3, 0);
                }
                return;
            }
            for (int x = 0; x < SCREEN_W; x += 56) {
                drawImageAligned(0, x, y, 20, 0);
            }
            y += 42;
        }
    }

    /**
     * Animates six sparkles over the logo, each with its own phase offset.
     */
    private static void drawSparkles() {
        if (elapsedMs >= nextSparkleTime) {
            nextSparkleTime = elapsedMs + 75;
            sparkleFrame++;
        }
        int frame1;
        if ((frame1 = sparkleFrame % 36) < 24) {
            drawImageAligned(31 + frame1, 46, 13, 3, 0);
        }
        int frame2;
        if ((frame2 = (sparkleFrame + 15) % 36) < 24) {
            drawImageAligned(31 + frame2, 52, 29, 3, 0);
        }
        int frame3;
        if ((frame3 = (sparkleFrame + 5) % 36) < 24) {
            drawImageAligned(31 + frame3, 79, 14, 3, 0);
        }
        int frame4;
        if ((frame4 = (sparkleFrame + 10) % 36) < 24) {
            drawImageAligned(31 + frame4, 99, 29, 3, 0);
        }
        int frame5;
        if ((frame5 = (sparkleFrame + 20) % 36) < 24) {
            drawImageAligned(31 + frame5, 109, 15, 3, 0);
        }
        int frame6;
        if ((frame6 = (sparkleFrame + 25) % 36) < 24) {
            drawImageAligned(31 + frame6, 140, 29, 3, 0);
        }
    }

    private static void drawMenuFrame() {
        int menu = menuStack[menuDepth];
        boolean withLogo = false;
        boolean withPanel = false;
        int showTitle = 0;
        if (!menuReady) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_W, 220);
            return;
        }
        if (!dialogOpen) {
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
            String title = strings[menuTitleId];
            if (menu == 0) {
                title = strings[49];
            }
            graphics.setColor(15804712);
            outlineColor = 3158064;
            drawText(513, title, 88, 13, 17);
        }
    }

    private static void updateMenuMusic(int menu) {
        if (menu == 0) {
            if (settings[0] == 0) {
                menuMusicOn = false;
                return;
            }
            if (!menuMusicOn) {
                playSoundEffect(0, 0);
                menuMusicOn = true;
            }
        }
    }

    private static void drawMenuContent(int menu) {
        if (menu == 5) {
            graphics.setColor(2508287);
            drawTextPage(FONT_DEFAULT, 8, 39, scrollPos);
            boolean canScrollUp = false;
            if (scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scrollPos + linesPerPage < lineCount) {
                canScrollDown = true;
            }
            drawArrows(canScrollUp, canScrollDown);
            drawSoftKeys(-1, newHighScore ? 48 : 7);
        }
        if (menu == 9) {
            drawLevelSelect();
        }
    }

    private static void handleMenuKey(int key, int menu) {
        if (menu == 5) {
            if (keyMatches(key, 43)) {
                newHighScore = false;
                activateItem(14, 1);
            } else if (keyMatches(key, 131074)) {
                if (++scrollPos > maxScroll) {
                    scrollPos = maxScroll;
                }
            } else if (keyMatches(key, 131072) && --scrollPos < 0) {
                scrollPos = 0;
            }
        }
        if (menu == 9) {
            handleLevelSelectKey(key);
        }
    }

    private static void startMenuMusic(int menu) {
        if (menu == 0 && !menuMusicOn && settings[0] == 1) {
            playSoundEffect(0, 0);
            menuMusicOn = true;
        }
    }

    private static void enterMenu(int menu) {
        if (menu == 5) {
            stopIfCurrent(0);
            menuMusicOn = false;
            scrollPos = 0;
            wrapText(FONT_DEFAULT, highScoreText(), 160, 162, true);
        }
        if (menu == 9) {
            initLevelSelect();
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
        return buffer.toString();
    }

    private static String loadHighScoreName() {
        String name = "";
        byte[] data;
        if ((data = loadRecord("hsname")) != null) {
            try {
                byteReader = new ByteArrayInputStream(data);
                dataReader = new DataInputStream(byteReader);
                name = dataReader.readUTF();
                byteReader = null;
                dataReader = null;
            } catch (Exception e) {}
        }
        return name;
    }

    private static void saveHighScoreName(String name) {
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(byteBuffer);
            dataWriter.writeUTF(name);
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataWriter = null;
            saveRecord("hsname", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void checkHighScore(int newScore) {
        stopIfCurrent(0);
        newHighScore = false;
        if (newScore > highScores[9]) {
            playerName = loadHighScoreName();
            playerName = inputString(strings[30], playerName, 35, 8);
            recordScore(0, playerName, newScore, 0, 0, null);
            saveHighScoreName(playerName);
            setStartMenu(5);
            newHighScore = true;
            saveScores();
        }
    }

    private static void drawNameEntry() {
        int lineHeight = getFontHeight(FONT_DEFAULT);
        String text = inputText;
        String scoreText = new StringBuffer().append(currentScore).toString();
        drawBackground(false, false);
        graphics.setColor(15804712);
        outlineColor = 3158064;
        drawText(513, strings[31], 88, 13, 17);
        int scoreY = 13 + (getFontHeight(513) + (lineHeight >> 1));
        drawText(513, scoreText, 88, scoreY, 17);
        int labelY = scoreY + (getFontHeight(513) + lineHeight);
        graphics.setColor(2508287);
        drawText(FONT_DEFAULT, strings[30], 88, labelY, 17);
        int boxTop;
        if ((boxTop = labelY + lineHeight + (lineHeight >> 3)) < 99) {
            boxTop = 99;
        }
        int textTop = boxTop + 11 - (lineHeight >> 1);
        graphics.setColor(16777164);
        graphics.fillRect(41, boxTop, 94, 21);
        graphics.setColor(4737088);
        graphics.drawRect(41, boxTop, 94, 21);
        graphics.setColor(2508287);
        drawText(FONT_DEFAULT, text, 46, textTop, 20);
        // The cursor underlines either the next free place or the character being cycled.
        String shown;
        int length;
        int cursorWidth;
        if ((length = (shown = inputText).length()) < 8 && (length <= 0 || elapsedMs - lastInputTime > 1000)) {
            cursorWidth = textWidth(FONT_DEFAULT, "_");
        } else {
            cursorWidth = textWidth(FONT_DEFAULT, shown.substring(length - 1, length));
            shown = shown.substring(0, length - 1);
        }
        int cursorX = 46 + textWidth(FONT_DEFAULT, shown);
        int cursorY = textTop + lineHeight;
        graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeys(inputSoftKey, 34);
    }

    private static int abs(int value) {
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
            if (guess == 0) {
                guess = 1;
            }
            int next = guess + (value << 8) / guess >> 1;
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
        // Record layout as the add methods fill it: 1 holds a y extent (arc height, y delta or
        // jitter height) and 2 an x extent, 3 the x speed or step, and 4–5 and 6–7 both start at
        // x, y. Slot 8 holds the frame and 9 the end time (accumulatedTime + duration). Slots
        // 10–11 start as the frame and 12 as 0. Only setParticleTarget writes slot 13.
        if (particles == null) {
            particles = new int[560];
        }
        for (int n = 0; n < 560; n += PARTICLE_SIZE) {
            particles[n] = 0;
        }
    }

    private static void freeParticles() {
        particles = null;
    }

    private static void setParticleTarget(int index, int mode, int target, int speed) {
        if (mode == -1) {
            // The shift applies to the whole difference, giving a 16.16 fixed-point rate that
            // moves the frame in slot 8 to target + 1 by the end time in slot 9. From frame 0 to
            // target 9 with 500 left, the rate is (10 << 16) / 500 = 1310. The end time must
            // differ from accumulatedTime, or this divides by zero.
            particles[index + 12] = (target + 1 - particles[index + 8] << 16) / (particles[index + 9] - accumulatedTime);
            particles[index + 13] = accumulatedTime + 10;
        } else {
            particles[index + 12] = speed;
            particles[index + 13] = accumulatedTime + speed;
        }
        particles[index + 10] = mode;
        particles[index + 11] = target;
    }

    private static int addBurstParticle(int x, int y, int arcHeight, int arcWidth, int speedX, int frame, int duration) {
        int index = nextParticle * PARTICLE_SIZE;
        if (++nextParticle == POOL_SIZE) {
            nextParticle = 0;
        }
        particles[index] = PARTICLE_TYPE_ARC;
        particles[index + 1] = arcHeight;
        particles[index + 2] = arcWidth;
        // The x speed takes the sign of arcWidth, so the particle moves toward the arc's far end.
        particles[index + 3] = arcWidth < 0 ? -speedX : speedX;
        particles[index + 4] = x;
        particles[index + 5] = y;
        particles[index + 6] = x;
        particles[index + 7] = y;
        particles[index + 8] = frame;
        particles[index + 9] = accumulatedTime + duration;
        particles[index + 10] = frame;
        particles[index + 11] = frame;
        particles[index + 12] = 0;
        return index;
    }

    private static int addRandomParticle(int x, int y, int frame) {
        // arcHeight and arcWidth each fall in 49152..311295. randomInt can return Integer.MIN_VALUE, but that
        // value % 262144 is 0, so the range still holds.
        int arcWidth = 49152 + randomInt() % 262144;
        int arcHeight = 49152 + randomInt() % 262144;
        // speedX is taken before the sign flip, so it is positive; for example, 65536 gives 64. The
        // low bit then picks the horizontal direction at random.
        int speedX = arcWidth >> 10;
        if ((arcWidth & 1) != 0) {
            arcWidth = -arcWidth;
        }
        return addBurstParticle(x, y, arcHeight, arcWidth, speedX, frame, 2000);
    }

    private static int addLineParticle(int x, int y, int deltaY, int deltaX, int frame, int duration) {
        int index = nextParticle * PARTICLE_SIZE;
        if (++nextParticle == POOL_SIZE) {
            nextParticle = 0;
        }
        int step;
        if (deltaY > deltaX) {
            step = deltaY / duration;
        } else {
            step = deltaX / duration;
        }
        particles[index] = PARTICLE_TYPE_FOLLOW;
        particles[index + 1] = deltaY;
        particles[index + 2] = deltaX;
        particles[index + 3] = step;
        particles[index + 4] = x;
        particles[index + 5] = y;
        particles[index + 6] = x;
        particles[index + 7] = y;
        particles[index + 8] = frame;
        particles[index + 9] = accumulatedTime + duration;
        particles[index + 10] = frame;
        particles[index + 11] = frame;
        particles[index + 12] = 0;
        return index;
    }

    private static int addStaticParticle(int x, int y, int frame, int duration) {
        int index = nextParticle * PARTICLE_SIZE;
        if (++nextParticle == POOL_SIZE) {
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
        particles[index + 9] = accumulatedTime + duration;
        particles[index + 10] = frame;
        particles[index + 11] = frame;
        particles[index + 12] = 0;
        return index;
    }

    private static int spawnParticle(int x, int y, int width, int height, int frame, int duration)
    {
        int i = nextParticle * PARTICLE_SIZE;
        if(++nextParticle == POOL_SIZE)
            nextParticle = 0;
        particles[i] = PARTICLE_TYPE_SPARK;
        particles[i + 1] = height;
        particles[i + 2] = width;
        particles[i + 3] = 0;
        particles[i + 4] = x;
        particles[i + 5] = y;
        particles[i + 6] = x;
        particles[i + 7] = y;
        particles[i + 8] = frame;
        particles[i + 9] = accumulatedTime + duration;
        particles[i + 10] = frame;
        particles[i + 11] = frame;
        particles[i + 12] = 0;
        return i;
    }

    private static void removeParticle(int idx)
    {
        particles[idx] = 0;
    }

    private static int computeArcY(int i, int x)
    {
        if(particles[i] == PARTICLE_TYPE_ARC)
        {
            int dist = particles[i + 2];
            // The arc is a parabola over a run of dist units. fromMid goes from -(dist >> 13) at the
            // origin to +(dist >> 13) at the far end, so y equals the height at both ends and 0 at
            // the midpoint. For example, with dist = 81920 and height 30, the point is at the origin's y
            // at both ends and 30 units higher halfway.
            int fromMid = 2 * (x - particles[i + 4]) - dist >> 13;
            int halfRun = dist >> 13;
            int halfRunSq = halfRun * halfRun;
            // A run shorter than 8192 gives halfRun = 0, so the divisor is forced to 1 to avoid an
            // ArithmeticException.
            if(halfRunSq == 0)
                halfRunSq = 1;
            int y = fromMid * fromMid * particles[i + 1] / halfRunSq;
            return (particles[i + 5] - particles[i + 1]) + y;
        } else
        {
            return 0;
        }
    }

    private static void updateParticles()
    {
        int size = POOL_SIZE * PARTICLE_SIZE;
        for(int i = 0; i < size; i += PARTICLE_SIZE)
        {
            if(accumulatedTime > particles[i + 9])
                removeParticle(i);
            else
            {
                if(particles[i + 12] > 0 && accumulatedTime > particles[i + 13])
                {
                    if(particles[i + 10] == -1)
                    {
                        particles[i + 13] = accumulatedTime + 10;
                        particles[i + 8] = particles[i + 11] - (particles[i + 12] * (particles[i + 9] - accumulatedTime) >> 16);
                    } else
                    {
                        particles[i + 13] = accumulatedTime + particles[i + 12];
                        particles[i + 8]++;
                        if(particles[i + 8] > particles[i + 11])
                            if(particles[i + 10] < 0)
                                removeParticle(i);
                            else
                                particles[i + 8] = particles[i + 10];
                    }
                }
                if(particles[i] == PARTICLE_TYPE_ARC)
                {
                    int x = particles[i + 6] + speedScale * particles[i + 3];
                    int y = computeArcY(i, x);
                    particles[i + 6] = x;
                    particles[i + 7] = y;
                } else
                if(particles[i] == PARTICLE_TYPE_FOLLOW)
                {
                    int tx = particles[i + 4] + particles[i + 2];
                    int ty = particles[i + 5] + particles[i + 1];
                    if(particles[i + 6] == tx && particles[i + 7] == ty)
                    {
                        particles[i] = 0;
                    } else
                    {
                        int x = particles[i + 6];
                        int y = particles[i + 7];
                        int dx = tx - x;
                        int dy = ty - y;
                        int dx0 = dx >> 10;
                        int dy0 = dy >> 10;
                        int dl = particles[i + 3] * speedScale;
                        int n;
                        if(dx == 0)
                            n = dy <= 0 ? -dy0 : dy0;
                        else
                        if(dy == 0)
                            n = dx <= 0 ? -dx0 : dx0;
                        else
                            n = fixedSqrt(dx0 * dx0 + dy0 * dy0) >> 4;
                        if(n != 0)
                        {
                            x += (dl * dx0) / n;
                            y += (dl * dy0) / n;
                        }
                        if(dy > 0 && y > ty)
                            y = ty;
                        if(dy < 0 && y < ty)
                            y = ty;
                        if(dx > 0 && x > tx)
                            x = tx;
                        if(dx < 0 && x < tx)
                            x = tx;
                        particles[i + 6] = x;
                        particles[i + 7] = y;
                    }
                } else
                if(particles[i] == PARTICLE_TYPE_SPARK)
                {
                    int x = (particles[i + 2] >> 1) - randomInt() % particles[i + 2];
                    int y = (particles[i + 1] >> 1) - randomInt() % particles[i + 1];
                    particles[i + 6] = particles[i + 4] + x;
                    particles[i + 7] = particles[i + 5] + y;
                }
            }
        }

    }

    private static void drawParticles()
    {
        int size = POOL_SIZE * PARTICLE_SIZE;
        setClip((SCREEN_W - boardWidth) >> 1, 0, boardWidth, 220);
        for(int i = 0; i < size; i += PARTICLE_SIZE)
        {
            if(particles[i] == 0)
                continue;
            int x = toScreenX(particles[i + 6]);
            int y = toScreenY(particles[i + 7]);
            drawImageAligned(particles[i + 8], x, y, ALIGN_HCENTER|ALIGN_VCENTER, 0);
            if(x < -22 || x > 198 || y < -27 || y > 247)
                removeParticle(i);
        }

        setClip(0, 0, SCREEN_W, 220);
    }

    private static void resetFloatingScores()
    {
        nextFloatingScore = 0;
        if(floatingScores == null)
            floatingScores = new int[FLOATING_SCORE_INTS];
        for(int i = 0; i < FLOATING_SCORE_COUNT; i++)
            floatingScores[(i * FLOATING_SCORE_SIZE) + 3] = 0;

    }

    private static void releaseFloatingScores()
    {
        floatingScores = null;
    }

    private static int addFloatingScore(int x, int y, int n)
    {
        // nextFloatingScore is the ring cursor for these 12 records. The return value is the slot number,
        // not the offset.
        int i = nextFloatingScore << 2;
        floatingScores[i] = toGridX(x);
        floatingScores[i + 1] = toGridY(y);
        floatingScores[i + 2] = n;
        // Numbers live 700 units of gameClock and rise by speedScale * 80 per update.
        floatingScores[i + 3] = gameClock + 700;
        if(++nextFloatingScore == FLOATING_SCORE_COUNT)
            nextFloatingScore = 0;
        return i >> 2;
    }

    private static void updateFloatingScores()
    {
        for(int i = 0; i < FLOATING_SCORE_INTS; i += FLOATING_SCORE_SIZE)
        {
            if(floatingScores[i + 3] > gameClock)
                floatingScores[i + 1] -= speedScale * 80;
            else
                floatingScores[i + 3] = 0;
        }

    }

    private static void drawFloatingScores()
    {
        setClip(boardX + 4, boardY + 4, 152, 152);
        for(int i = 0; i < FLOATING_SCORE_INTS; i += FLOATING_SCORE_SIZE)
            if(floatingScores[i + 3] > gameClock)
            {
                int x = toScreenX(floatingScores[i]);
                int y = toScreenY(floatingScores[i + 1]);
                drawNumber(floatingScores[i + 2], x, y, ALIGN_HCENTER|ALIGN_VCENTER, 79);
            }

        setClip(0, 0, SCREEN_W, 220);
    }

    // Digits are drawn right to left, so the anchor point is first moved to the right edge.
    private static void drawNumber(int n, int x, int y, int alignment, int firstDigitImage)
    {
        // A do-while always draws at least one digit, so 0 draws as one glyph. firstDigitImage is the image
        // index of digit 0.
        int width = measureNumber(n, firstDigitImage);
        if(alignment == ALIGN_HCENTER || alignment == (ALIGN_HCENTER|ALIGN_BOTTOM)
                || alignment == (ALIGN_HCENTER|ALIGN_TOP) || alignment == (ALIGN_HCENTER|ALIGN_VCENTER))
            x += width >> 1;
        else
        if(alignment == ALIGN_LEFT || alignment == (ALIGN_LEFT|ALIGN_BOTTOM)
                || alignment == (ALIGN_LEFT|ALIGN_TOP) || alignment == (ALIGN_LEFT|ALIGN_VCENTER))
            x += width;
        int anchor;
        if(alignment == ALIGN_VCENTER || alignment == (ALIGN_HCENTER|ALIGN_VCENTER)
                || alignment == (ALIGN_LEFT|ALIGN_VCENTER) || alignment == (ALIGN_RIGHT|ALIGN_VCENTER))
            anchor = ALIGN_RIGHT|ALIGN_VCENTER;
        else
        if(alignment == ALIGN_TOP || alignment == (ALIGN_HCENTER|ALIGN_TOP)
                || alignment == (ALIGN_LEFT|ALIGN_TOP) || alignment == (ALIGN_RIGHT|ALIGN_TOP))
            anchor = ALIGN_RIGHT|ALIGN_TOP;
        else
            anchor = ALIGN_RIGHT|ALIGN_BOTTOM;
        do
        {
            int k = n % 10;
            n /= 10;
            drawImageAligned(firstDigitImage + k, x, y, anchor, 0);
            x -= getImageWidth(firstDigitImage + k);
        } while(n > 0);
    }

    private static int measureNumber(int n, int firstDigitImage)
    {
        int w = 0;
        do
        {
            int t = n % 10;
            n /= 10;
            w += getImageWidth(firstDigitImage + t);
        } while(n > 0);
        return w;
    }

    private static void setupDialog(int y, int w, int h)
    {
        resetDialog();
        dialogTop = y;
        dialogHeight = h;
        dialogWidth = w;
        dialogRestY = y + ((h - (getFontHeight(FONT_DEFAULT) - 2)) >> 1) + 1;
        dialogBorder = ((h - (getFontHeight(FONT_DEFAULT) - 2)) + 1) >> 1;
        dialogVisible = w > 0 && h > 0;
        if(dialogBorder == 0)
        {
            dialogHeight += 2;
            dialogBorder = 1;
        }
    }

    private static void setDialogState(int state)
    {
        dialogState = state;
        // State 54 takes the multiplier at request time, not when it is displayed; the text adds
        // 1.
        if(dialogState == 54)
            dialogCascade = multiplier;
    }

    private static void resetDialog()
    {
        dialogMessage = null;
        dialogState = -1;
        dialogDeadline = gameClock;
    }

    private static void advanceDialog()
    {
        if(!dialogVisible)
            return;
        int state = dialogState;
        dialogState = -1;
        switch(state)
        {
        case 52:
            dialogMessage = strings[52];
            dialogMode = 3;
            break;

        case 53:
            dialogMessage = strings[53];
            dialogMode = -1;
            break;

        case 54:
            dialogMessage = replace(strings[54], new StringBuffer().append(dialogCascade + 1).toString(), 1);
            dialogMode = 0;
            break;

        case 55:
            dialogMessage = strings[55];
            dialogMode = 0;
            dialogState = 56;
            break;

        case 56:
            dialogMessage = strings[56];
            dialogMode = dialogMode == -1 ? 1 : -1;
            break;

        case 57:
            dialogMessage = strings[57];
            dialogMode = dialogMode == -1 ? 1 : -1;
            dialogState = 58;
            break;

        case 58:
            dialogMessage = replace(strings[58], new StringBuffer().append(bestChain).toString(), 1);
            dialogMode = dialogMode == -1 ? 1 : -1;
            break;

        case 59:
            dialogMessage = strings[59];
            dialogMode = 0;
            break;

        default:
            dialogMessage = null;
            break;
        }
        if(textWidth(FONT_DEFAULT, dialogMessage) > dialogWidth - dialogBorder)
            dialogMode = 3;
        int tw = textWidth(FONT_DEFAULT, dialogMessage);
        switch(dialogMode)
        {
        case 3:
            dialogY = dialogRestY;
            dialogTextX = 88 - (dialogWidth >> 1) - tw;
            dialogSpeed = (((PuzzleCanvas.SCREEN_W - dialogTextX) << 16) / 6000);
            dialogDeadline = gameClock + 6000;
            break;

        case 1:
            dialogTextX = PuzzleCanvas.SCREEN_W - tw >> 1;
            dialogY = dialogTop - dialogHeight;
            dialogSpeed = (dialogHeight << 16) / DIALOG_SLIDE_TIME;
            dialogDeadline = gameClock + DIALOG_SLIDE_TIME;
            break;

        case 0:
            dialogTextX = PuzzleCanvas.SCREEN_W - tw >> 1;
            dialogY = dialogRestY;
            dialogMode = -1;
            dialogSpeed = (dialogHeight << 16) / DIALOG_SLIDE_TIME;
            dialogDeadline = gameClock + DIALOG_DELAY;
            break;

        case -1: 
            dialogTextX = PuzzleCanvas.SCREEN_W - tw >> 1;
            dialogY = dialogTop + dialogHeight;
            dialogSpeed = (dialogHeight << 16) / DIALOG_SLIDE_TIME;
            dialogDeadline = gameClock + DIALOG_SLIDE_TIME;
            break;
        }
    }

    private static void updateDialog()
    {
        if(!dialogVisible)
            return;
        if(dialogMessage == null)
        {
            if(dialogState >= 0)
                advanceDialog();
            else
            if(bestChain > 0 && gameState == STATE_NORMAL)
                dialogState = 57;
            return;
        }
        int h = (dialogSpeed * (dialogDeadline - gameClock)) >> 16;
        switch(dialogMode)
        {
        // Mode -1 rises from below to the rest line and holds for DIALOG_DELAY. During the last
        // DIALOG_SLIDE_TIME units it keeps rising out of the box. Mode 1 is the mirror image.
        case -1: 
            if(dialogY > dialogRestY)
            {
                dialogY = dialogRestY + h;
                if(dialogY <= dialogRestY || gameClock >= dialogDeadline)
                {
                    dialogY = dialogRestY;
                    dialogDeadline = gameClock + DIALOG_DELAY;
                }
            } else
            if(gameClock > dialogDeadline - DIALOG_SLIDE_TIME)
                dialogY = (dialogRestY - dialogHeight) + h;
            break;

        case 1:
            if(dialogY < dialogRestY)
            {
                dialogY = dialogRestY - h;
                if(dialogY >= dialogRestY || gameClock >= dialogDeadline)
                {
                    dialogY = dialogRestY;
                    dialogDeadline = gameClock + DIALOG_DELAY;
                }
            } else
            if(gameClock > dialogDeadline - DIALOG_SLIDE_TIME)
                dialogY = (dialogRestY + dialogHeight) - h;
            break;
        default:
            break;

        case 3:
            dialogTextX = (PuzzleCanvas.SCREEN_W >> 1) + (dialogWidth >> 1) - h;
            break;
        }
        if(gameClock > dialogDeadline)
            dialogMessage = null;
    }

    private static void drawDialogBox()
    {
        if(!dialogVisible)
            return;
        int top = dialogTop;
        int left = PuzzleCanvas.SCREEN_W - dialogWidth >> 1;
        graphics.setColor(COLOR_DARK);
        graphics.fillRect(left, top, dialogWidth, dialogHeight);
        graphics.setColor(0);
        graphics.fillRect(left + dialogBorder, top + dialogBorder, dialogWidth - 2 * dialogBorder, dialogHeight - 2 * dialogBorder);
        if(dialogBorder == 2)
        {
            graphics.setColor(COLOR_LIGHT);
            graphics.drawRect(left, top, dialogWidth - 1, dialogHeight - 1);
        } else
        if(dialogBorder > 2)
        {
            graphics.setColor(COLOR_LIGHT);
            graphics.drawRect(left + 1, top + 1, dialogWidth - 3, dialogHeight - 3);
        }
    }

    private static void drawDialogText()
    {
        if(!dialogVisible)
            return;
        if(dialogMessage != null)
        {
            int x = 88 - (dialogWidth >> 1);
            setClip(x + dialogBorder, dialogTop + dialogBorder, dialogWidth - 2 * dialogBorder, dialogHeight - 2 * dialogBorder);
            graphics.setColor(16777215);
            drawText(FONT_DEFAULT, dialogMessage, dialogTextX, dialogY - 1, ALIGN_TOP|ALIGN_LEFT);
            setClip(0, 0, SCREEN_W, 220);
        }
    }

    private static void prepareGame()
    {
        // Setting setupPending makes the next initBoard build tables and layout, and nulling the
        // pools forces them to be reallocated.
        setupPending = true;
        gemTargetX = new int[MARKER_COUNT];
        gemTargetY = new int[MARKER_COUNT];

        cells = null;
        itemSlots = null;
        markerLit = null;
        particles = null;
        floatingScores = null;
    }

    private static void initBoard()
    {
        if(setupPending)
        {
            gemFrames = new int[8];
            wildFrames = new int[8];
            colorOffsets = new int[5];
            gemFrames[0] = 3;
            gemFrames[1] = 233;
            gemFrames[2] = 10;
            gemFrames[3] = 247;
            gemFrames[4] = 17;
            gemFrames[5] = 240;
            gemFrames[6] = 24;
            gemFrames[7] = 254;
            wildFrames[0] = 119;
            wildFrames[1] = 127;
            wildFrames[2] = 159;
            wildFrames[3] = 151;
            wildFrames[4] = 143;
            wildFrames[5] = 135;
            wildFrames[6] = 167;
            wildFrames[7] = 175;
            colorOffsets[0] = 0;
            colorOffsets[1] = 0;
            colorOffsets[2] = 1;
            colorOffsets[3] = 1;
            colorOffsets[4] = 2;
            // Tables, kind weights and layout are built only on the first start after prepareGame.
            // Later starts only reset state.
            kindWeights = loadInts(0, 62, 480, null);

            backgroundDrawn = false;
            layoutScreen();
            setupPending = false;
        }
        resetPopup();
        displayedScore = 0;
        nextBurstTime = 0;
        collectedCount = 0;
        completedSets = 0;
        requiredSets = 0;
        multiplier = 0;
        boardChanged = false;
        needsRescan = false;
        turnInProgress = false;
        linkFormed = false;
        animationActive = false;
        lastWildTick = 0;
        lastTickClock = 0;
        cursorRow = 4;
        cursorCol = 4;
        animPhase = -1;

        if(cells == null)
        {
            cells = new Cell[CELL_COUNT];
            for(int i = 0; i < CELL_COUNT; i++)
            {
                cells[i] = new Cell();
                cells[i].flags = 512;
            }

        }
        if(itemSlots == null)
        {
            itemSlots = new Cell[POOL_SIZE];
            for(int i = 0; i < POOL_SIZE; i++)
            {
                itemSlots[i] = new Cell();
                itemSlots[i].flags = 0;
            }

        }
        if(markerLit == null)
            markerLit = new boolean[MARKER_COUNT];
        // markerLit holds 6 entries, matching MARKER_COUNT.
        for(int i = 0; i < MARKER_COUNT; i++)
            markerLit[i] = false;
        resetFloatingScores();
        initParticles();
    }

    private static void endGame()
    {
        for(int i = 0; i < CELL_COUNT; i++)
            cells[i] = null;

        for(int i = 0; i < POOL_SIZE; i++)
            itemSlots[i] = null;

        cells = null;
        itemSlots = null;
        markerLit = null;
        releaseFloatingScores();
        freeParticles();
    }

    private static void layoutScreen()
    {
        boardWidth = 176;
        boardX = 8;
        if(boardX < 0)
            boardX = 0;
        if(boardX + 176 > (PuzzleCanvas.SCREEN_W >> 1) + (boardWidth >> 1) - 4)
        {
            int dx = boardWidth - 176;
            if(dx < 0)
                dx = 0;
            boardX = 0 - (dx / 6);
            if(boardX < 0)
                boardX = 0;
        }
        int boardRight = (PuzzleCanvas.SCREEN_W >> 1) + (boardWidth >> 1);
        gaugeLeft = boardX + 160 + boardRight - 15 >> 1;
        if(gaugeLeft > 161)
            gaugeLeft = 161;
        int decorH = 177;
        int tickerWidth = 0;
        int tickerHeight = 0;
        int tickerShown = 0;
        if(191 + (getFontHeight(FONT_DEFAULT) - 2) <= 220)
        {
            tickerShown = 1;
            tickerWidth = boardWidth;
            tickerHeight = 29;
            // tickerHeight is at most 29 and at most one text line plus 6. It is then bumped so tickerHeight
            // minus the line height is even and the text centers on whole pixels.
            if(getFontHeight(FONT_DEFAULT) - 2 + 6 < tickerHeight)
                tickerHeight = getFontHeight(FONT_DEFAULT) - 2 + 6;
            if(((tickerHeight - (getFontHeight(FONT_DEFAULT) - 2)) & 1) == 1)
                tickerHeight++;
             decorH += tickerHeight;
        }
        // For example, font height 14 gives tickerHeight 18, boardY (206 - 195) >> 1 = 5, plus 17 = 22.
        boardY = (206 - decorH) >> 1;
        if(boardY < 0)
            boardY = 0;
        boardY += 17;
        gaugeBottom = boardY + 80 + 80;
        if(gaugeBottom > 220 - 14)
            gaugeBottom = 220 - 14;
        int itemSize = 16;
        if(tickerShown != 0)
        {
            int tickerY = boardY + 160;
            int avail = 206 - tickerY;
            // The ticker box is centred in the space left below the board, up to y 206. With boardY 22,
            // tickerY goes from 182 to 185.
            if(tickerHeight < avail)
                tickerY += (avail - tickerHeight) >> 1;
            setupDialog(tickerY, tickerWidth, tickerHeight);
        } else
        {
            setupDialog(0, 0, 0);
        }
        gemTargetX[0] = 88 - (boardWidth >> 1) + 8;
        gemTargetX[1] = gemTargetX[0] + 8 + 12;
        gemTargetX[2] = gemTargetX[1] + 8 + 15;
        gemTargetX[3] = gemTargetX[2] + 8 + 13;
        gemTargetX[4] = gemTargetX[3] + 8 + 10;
        gemTargetX[5] = gemTargetX[4] + 8 + 14;
        gemTargetY[0] = boardY - itemSize >> 1;
        gemTargetY[1] = boardY - itemSize >> 1;
        gemTargetY[2] = boardY - itemSize >> 1;
        gemTargetY[3] = boardY - itemSize >> 1;
        gemTargetY[4] = boardY - itemSize >> 1;
        gemTargetY[5] = boardY - itemSize >> 1;
        scoreBoxWidth = boardWidth - 45 - 45;
        if(scoreBoxWidth > 160)
            scoreBoxWidth = 160;
        createBlankImage(289, SCREEN_W, 220);
        setTargetImage(289);
        drawScene(true);
        backgroundDrawn = true;
        resetTarget();
    }

    /**
     * Cells are row-major with 8 columns; row and col must be 0..7 or the array access throws.
     */
    private static int getCellFlags(int row, int col)
    {
        return cells[row * 8 + col].flags;
    }

    private static boolean isCellVertical(int row, int col)
    {
        int flags = cells[row * 8 + col].flags;
        // Bit 1 set and bit 0x10 clear; isCellHorizontal requires both clear.
        return (flags & 1) != 0 && (flags & 0x10) == 0;
    }

    private static boolean isCellHorizontal(int row, int col)
    {
        int flags = cells[row * 8 + col].flags;
        return (flags & 1) == 0 && (flags & 0x10) == 0;
    }

    private static boolean isCellBursting(int row, int col)
    {
        int flags = cells[row * 8 + col].flags;
        return (flags & 0x1c0) != 0;
    }

    private static boolean isCellBurnt(int row, int col)
    {
        int flags = cells[row * 8 + col].flags;
        return (flags & 0x80) != 0;
    }

    private static boolean isCellTurning(int row, int col)
    {
        int flags = cells[row * 8 + col].flags;
        return (flags & 0x10) != 0;
    }

    private static boolean isCellMoving(int row, int col)
    {
        int flags = cells[row * 8 + col].flags;
        return (flags & 0x20) != 0;
    }

    private static int getCellValue(int row, int col)
    {
        return cells[row * 8 + col].value;
    }

    private static int getCellKind(int row, int col)
    {
        return cells[row * 8 + col].gemKind;
    }

    private static void setCellState(int row, int col, int state)
    {
        int c = row * 8 + col;
        int oldFlags = cells[c].flags;
        cells[c].flags = cells[c].flags & -8 | state;
        if((cells[c].flags & 0x1c0) != 0)
            return;
        // The link sparkle fires only when bit 2 goes from clear to set, never when it is already
        // set.
        if((oldFlags & 2) == 0 && (state & 2) != 0)
            startLinkSparkle(row, col, state);
        setCellFrame(c, state, oldFlags);
    }

    /**
     * Picks the frame for a cell from its state bits. When bit 16 is set in state but clear in
     * oldFlags, it starts a transition that updateAnimations steps every 100 ticks of gameClock.
     */
    private static void setCellFrame(int cellIndex, int state, int oldFlags)
    {
        if (cells[cellIndex].gemKind == 5)
        {
            if ((state & 16) != 0 && (oldFlags & 16) == 0)
            {
                if ((state & 1) != 0)
                {
                    cells[cellIndex].frame = 117;
                }
                else
                {
                    cells[cellIndex].frame = 114;
                }

                cells[cellIndex].endFrame = cells[cellIndex].frame + 2 - 1;
                cells[cellIndex].time = gameClock + 100;
            }
            else
            {
                cells[cellIndex].frame = wildFrames[state & 7];
            }

            return;
        }

        if ((state & 16) != 0 && (oldFlags & 16) == 0)
        {
            if ((cells[cellIndex].flags & 1) == 0)
            {
                cells[cellIndex].frame = 261 + cells[cellIndex].value;
            }
            else
            {
                cells[cellIndex].frame = 275 + cells[cellIndex].value;
            }

            cells[cellIndex].endFrame = cells[cellIndex].frame + 7;
            cells[cellIndex].time = gameClock + 100;
            return;
        }

        cells[cellIndex].frame = gemFrames[state & 7] + cells[cellIndex].value;
    }

    /**
     * Both cells must share the same orientation test and either have equal values or include a
     * gemKind of 5, which matches any value.
     */
    private static boolean cellsMatch(int row1, int col1, int row2, int col2)
    {
        boolean equal = false;

        if ((isCellVertical(row1, col1) && isCellVertical(row2, col2) || isCellHorizontal(row1, col1) && isCellHorizontal(row2, col2)) && (getCellValue(row1, col1) == getCellValue(row2, col2) || getCellKind(row1, col1) == 5 || getCellKind(row2, col2) == 5))
        {
            equal = true;
        }

        return equal;
    }

    /**
     * The first two arguments are one cell and the last two the other. Cells that differ in
     * moving or bursting state never match.
     */
    private static boolean scanMatches(int firstRow, int firstCol, int secondRow, int secondCol)
    {
        if (isCellMoving(firstRow, firstCol) != isCellMoving(secondRow, secondCol))
        {
            return false;
        }

        if (isCellBursting(firstRow, firstCol) != isCellBursting(secondRow, secondCol))
        {
            return false;
        }

        return cellsMatch(firstRow, firstCol, secondRow, secondCol);
    }

    private static int pickGemKind()
    {
        // probabilityTotal must be positive, or the modulo throws ArithmeticException. currentLevel
        // must be at least 1, or the table index goes negative.
        int sum = randomInt() % probabilityTotal;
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
            total += kindWeights[c * 20 + levelRow];

            if (sum < total)
            {
                return c;
            }
        }

        // Reached only when the weights for this level sum to less than probabilityTotal.
        return 0;
    }

    /**
     * Length of the matching line through a cell, including the cell itself, so the minimum is 1.
     * It runs along the first index when the cell is vertical and along the second index
     * otherwise.
     */
    private static int countLineMatches(int row, int col)
    {
        int count = 1;

        if (isCellVertical(row, col))
        {
            for (int i = row - 1; i >= 0 && (getCellFlags(i, col) & 512) == 0 && cellsMatch(i, col, i + 1, col); --i)
            {
                ++count;
            }

            for (int i = row + 1; i < 8 && (getCellFlags(i, col) & 512) == 0 && cellsMatch(i, col, i - 1, col); ++i)
            {
                ++count;
            }

            return count;
        }

        for (int i = col - 1; i >= 0 && (getCellFlags(row, i) & 512) == 0 && cellsMatch(row, i, row, i + 1); --i)
        {
            ++count;
        }

        for (int i = col + 1; i < 8 && (getCellFlags(row, i) & 512) == 0 && cellsMatch(row, i, row, i - 1); ++i)
        {
            ++count;
        }

        return count;
    }

    private static void fillGemSprite(int row, int col)
    {
        int kind = 0;
        int idx = row * 8 + col;

        for (int tries = 0; tries < 10; ++tries)
        {
            kind = pickGemKind();
            int orientation = randomInt() & 1;
            int color;

            if (kind == 4)
            {
                color = 6;
            }
            else if (kind == 5)
            {
                color = 7;
            }
            else
            {
                // Kinds 4 and 5 get the fixed colors 6 and 7. All other kinds get a color from 0
                // to 5, shifted by level. colorOffsets needs at least 5 entries.
                color = (colorOffsets[randomInt() % 5] + currentLevel - 1) % 6;
            }

            cells[idx].value = color;
            cells[idx].gemKind = kind;
            cells[idx].endFrame = 0;
            cells[idx].time = gameClock;
            cells[idx].flags = 0;

            int st = 0;

            if (orientation == 1)
            {
                st = 1;
            }

            setCellState(row, col, st);

            if (gameState == 1 || countLineMatches(row, col) < 3)
            {
                break;
            }
        }

        if (kind == 5)
        {
            cells[idx].frame += randomInt() % 8;
        }

        if (kind == 3 || kind == 1 || kind == 2)
        {
            int i;

            // find a free animation slot
            for (i = 0; i < POOL_SIZE && itemSlots[i].flags != 0; ++i)
            {
                ;
            }

            if (i >= POOL_SIZE)
            {
                cells[idx].gemKind = 0;
                i = -1;
            }
            else
            {
                itemSlots[i].flags = 1;
                itemSlots[i].gemKind = kind;
                itemSlots[i].time = accumulatedTime;
                itemSlots[i].endFrame = 0;

                switch (kind)
                {
                    case 1:
                        itemSlots[i].frame = 89 + randomInt() % 3;
                        itemSlots[i].endFrame = 91;
                        break;

                    case 2:
                        itemSlots[i].frame = 92 + randomInt() % 3;
                        itemSlots[i].endFrame = 94;
                        break;

                    case 3:
                        itemSlots[i].frame = 101 + randomInt() % 6;
                        itemSlots[i].endFrame = itemSlots[i].frame;
                }
            }

            cells[idx].link = i;
        }
        else
        {
            cells[idx].link = -1;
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
        boolean cleared = false;

        for (int row = 0; row < 8; ++row)
        {
            int pairsFound = 0;
            seen = 0;

            if (isCellHorizontal(row, 0))
            {
                setCellState(row, 0, 0);
                seen = 1;
            }

            for (int col = 1; col < 8; ++col)
            {
                if (isCellHorizontal(row, col))
                {
                    if (scanMatches(row, col - 1, row, col))
                    {
                        if (pairsFound != 0)
                        {
                            setCellState(row, col - 1, 6);
                        }
                        else
                        {
                            setCellState(row, col - 1, 4);
                        }

                        setCellState(row, col, 2);
                        pairsFound = 1;
                        ++seen;
                    }
                    else
                    {
                        setCellState(row, col, 0);

                        if (clearRun(row, col - 1, seen))
                        {
                            cleared = true;
                        }

                        seen = 1;
                        pairsFound = 0;
                    }
                }
                else
                {
                    if (clearRun(row, col - 1, seen))
                    {
                        cleared = true;
                    }

                    seen = 0;
                    pairsFound = 0;
                }
            }

            if (clearRun(row, 7, seen))
            {
                cleared = true;
            }
        }

        return cleared;
    }

    /**
     * Same pass along the first index, using the vertical test and odd states 1, 3, 5 and 7.
     */
    private static boolean scanColumnsForRuns()
    {
        int seen = 0;
        boolean cleared = false;

        for (int col = 0; col < 8; ++col)
        {
            int pairsFound = 0;
            seen = 0;

            if (isCellVertical(0, col))
            {
                setCellState(0, col, 1);
                seen = 1;
            }

            for (int row = 1; row < 8; ++row)
            {
                if (isCellVertical(row, col))
                {
                    if (scanMatches(row, col, row - 1, col))
                    {
                        if (pairsFound != 0)
                        {
                            setCellState(row - 1, col, 7);
                        }
                        else
                        {
                            setCellState(row - 1, col, 5);
                        }

                        setCellState(row, col, 3);
                        pairsFound = 1;
                        ++seen;
                    }
                    else
                    {
                        setCellState(row, col, 1);

                        if (clearRun(row - 1, col, seen))
                        {
                            cleared = true;
                        }

                        seen = 1;
                        pairsFound = 0;
                    }
                }
                else
                {
                    if (clearRun(row - 1, col, seen))
                    {
                        cleared = true;
                    }

                    seen = 0;
                    pairsFound = 0;
                }
            }

            if (clearRun(7, col, seen))
            {
                cleared = true;
            }
        }

        return cleared;
    }

    /**
     * Marks a run of len cells ending at (row, col) for clearing, scores it and shows the score.
     */
    private static boolean clearRun(int row, int col, int len)
    {
        // scanMatches rejects neighbours whose bursting state differs, so every cell of a run shares
        // it and checking the end cell is enough.
        if (len >= 3 && !isCellBursting(row, col))
        {
            int score = 0;
            int mult = 1;
            int base = 0;
            int x = 0;
            int y = 0;
            int type = 0;
            int gemCount = len;
            cells[row * 8 + col].flags |= 1024;

            if (isCellVertical(row, col))
            {
                cells[(row - gemCount + 1) * 8 + col].flags |= 2048;

                for (int i = 0; i < gemCount; ++i)
                {
                    cells[(row - i) * 8 + col].flags |= 256;
                    type = getCellKind(row - i, col);
                    score += getBonusPoints(type);
                    mult *= getMultiplier(type);
                }

                x = boardX + 4 + col * 19 + 9;
                y = boardY + 4 + (row - gemCount + 1) * 19;
            }
            else
            {
                cells[row * 8 + (col - gemCount + 1)].flags |= 2048;

                for (int i = 0; i < gemCount; ++i)
                {
                    cells[row * 8 + col - i].flags |= 256;
                    type = getCellKind(row, col - i);
                    score += getBonusPoints(type);
                    mult *= getMultiplier(type);
                }

                x = boardX + 4 + (col - gemCount + 1) * 19 + (gemCount * 19 >> 1);
                y = boardY + 4 + row * 19;
            }

            mult *= gemCount - 2;
            base = score * (mult * (multiplier + 1));
            score = base + (base * (currentLevel - 1)) / 3;

            if (score > bestChain)
            {
                bestChain = score;
                setDialogState(57);
            }

            currentScore += score;
            int halfWidth = measureNumber(score, 79) >> 1;

            if (x < boardX + 4 + halfWidth)
            {
                x = boardX + 4 + halfWidth;
            }

            if (x > boardX + 4 + 152 - halfWidth)
            {
                x = boardX + 4 + 152 - halfWidth;
            }

            if (y < boardY + 4 + 9)
            {
                y = boardY + 4 + 9;
            }

            addFloatingScore(x, y, score);

            if (multiplier > 0)
            {
                resetDialog();
                setDialogState(54);
            }

            // completedSets is compared with requiredSets in updateAnimations.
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
        int j = -1;

        for (int i = 0; i < CELL_COUNT; ++i)
        {
            targetIdx = -1;
            targetSound = 7;

            if ((cells[i].flags & 1024) != 0 && (cells[i].flags & 256) != 0)
            {
                if ((cells[i].flags & 1) != 0)
                {
                    j = i;

                    while (j >= 0)
                    {
                        if ((cells[j].flags & 256) != 0)
                        {
                            sound = getBurstSound(cells[j].gemKind);

                            if (sound != 7)
                            {
                                targetSound = sound;
                            }

                            targetIdx = j;
                        }

                        j -= 8;
                    }
                }
                else
                {
                    for (j = i; j >= 0; --j)
                    {
                        if ((cells[j].flags & 256) != 0)
                        {
                            sound = getBurstSound(cells[j].gemKind);

                            if (sound != 7)
                            {
                                targetSound = sound;
                            }

                            targetIdx = j;
                        }
                    }
                }
            }

            if (targetIdx >= 0)
            {
                flashCell(targetIdx, false);

                if ((cells[targetIdx].flags & 2048) != 0)
                {
                    playSoundEffect(targetSound, 1);
                }

                nextBurstTime = accumulatedTime + 200;
            }
        }
    }

    private static void startLinkSparkle(int row, int col, int state)
    {
        linkFormed = true;
        int sx = 0;
        int sy = 0;

        if ((state & 1) != 0)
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
        int deltaY = 32768;
        int deltaX = 32768;
        int sparkAnim = 31;
        int trailFrame = 45;
        int frameSpd = 675;
        int explodeDur = 900;
        int idx = addStaticParticle(gx, gy, sparkAnim, explodeDur);
        setParticleTarget(idx, -1, 54, 50);
        idx = addLineParticle(gx, gy, deltaY, deltaX, trailFrame, frameSpd);
        setParticleTarget(idx, -1, 54, 100);
        deltaY = 32768;
        deltaX = -32768;
        idx = addLineParticle(gx, gy, deltaY, deltaX, trailFrame, frameSpd);
        setParticleTarget(idx, -1, 54, 100);
    }

    private static void flashCell(int idx, boolean withSound)
    {
        int slotVal = 0;
        int color = 0;
        int off = 0;
        int sound = -1;
        cells[idx].flags &= ~256;
        cells[idx].flags |= 64;
        cells[idx].frame = 43;
        cells[idx].time = accumulatedTime + 500;
        color = cells[idx].value;
        off = 183 + color * 6;
        slotVal = cells[idx].link;

        if (cells[idx].gemKind == 5)
        {
            if ((cells[idx].flags & 1) != 0)
            {
                if (color == 7 && (cells[idx].flags & 4) != 0)
                {
                    color = cells[idx + 8].value;
                }

                if (color == 7 && (cells[idx].flags & 2) != 0)
                {
                    color = cells[idx - 8].value;
                }
            }
            else
            {
                if (color == 7 && (cells[idx].flags & 4) != 0)
                {
                    color = cells[idx + 1].value;
                }

                if (color == 7 && (cells[idx].flags & 2) != 0)
                {
                    color = cells[idx - 1].value;
                }
            }

            if (color == 7)
            {
                color = (randomInt() % 3 + currentLevel - 1) % 6;
            }

            off = 183 + color * 6;
            sound = 8;
        }
        else if (slotVal >= 0)
        {
            if (cells[idx].gemKind == 1)
            {
                int sx = toGridX(cells[idx].x + 7);
                int sy = toGridY(cells[idx].y + 5);
                // speedX is taken before the sign flip, so it is never negative. An odd draw makes
                // arcWidth negative, so the overlay flies to the left.
                int arcWidth = 196608 + randomInt() % 32768;
                int arcHeight = 196608 + randomInt() % 32768;
                int speedX = arcWidth >> 10;

                if ((arcWidth & 1) != 0)
                {
                    arcWidth = -arcWidth;
                }

                int spd = 2000;
                int particle = addBurstParticle(sx, sy, arcHeight, arcWidth, speedX, itemSlots[cells[idx].link].frame, spd);
                setParticleTarget(particle, 89, 91, 100);
                itemSlots[slotVal].link = particle;
                itemSlots[slotVal].dx = 100 * particles[particle + 3];
                itemSlots[slotVal].flags = 2;
                sound = 9;
            }
            else if (cells[idx].gemKind == 2)
            {
                int sx = toGridX(cells[idx].x + 7);
                int sy = toGridY(cells[idx].y + 5);
                int arcWidth = 196608 + randomInt() % 32768;
                int arcHeight = 196608 + randomInt() % 32768;
                int speedX = arcWidth >> 10;

                if ((arcWidth & 1) != 0)
                {
                    arcWidth = -arcWidth;
                }

                int spd = 2000;
                int particle = addBurstParticle(sx, sy, arcHeight, arcWidth, speedX, itemSlots[cells[idx].link].frame, spd);
                setParticleTarget(particle, 92, 94, 100);
                itemSlots[slotVal].link = particle;
                itemSlots[slotVal].dx = 100 * particles[particle + 3];
                itemSlots[slotVal].flags = 2;
                sound = 10;
            }
            else if (cells[idx].gemKind == 3)
            {
                int sx = boardX + 4 + idx % 8 * 19;
                int sy = boardY + 4 + idx / 8 * 19;
                itemSlots[slotVal].flags = 2;
                itemSlots[slotVal].x = toGridX(sx);
                itemSlots[slotVal].y = toGridY(sy);
                int target = itemSlots[slotVal].frame - 101;
                aimSprite(slotVal, toGridX(gemTargetX[target]), toGridY(gemTargetY[target]), 40960);
                itemSlots[slotVal].dx = aimStepX;
                itemSlots[slotVal].dy = aimStepY;
                sound = 6;
            }
        }
        else
        {
            sound = 7;
        }

        cells[idx].link = -1;
        int sx = cells[idx].x + 9;
        sx = toGridX(sx);
        int sy = cells[idx].y + 9;
        sy = toGridY(sy);
        int i;
        int debris;

        for (i = 0, debris = 0; i < 3; ++i)
        {
            int spd = 100;
            int frm = 54;
            int reps = 0;
            debris = addRandomParticle(sx, sy, 43 + randomInt() % 4);
            setParticleTarget(debris, frm, frm, spd);
            spd = 100;
            reps = 6;
            frm = off;
            debris = addRandomParticle(sx, sy, frm + randomInt() % reps);
            setParticleTarget(debris, frm, frm + reps - 1, spd);
        }

        if (withSound)
        {
            playSoundEffect(sound, 1);
        }
    }

    private static void copyCell(int dstIdx, int srcIdx)
    {
        cells[dstIdx].gemKind = cells[srcIdx].gemKind;
        cells[dstIdx].value = cells[srcIdx].value;
        cells[dstIdx].flags = cells[srcIdx].flags;
        cells[dstIdx].frame = cells[srcIdx].frame;
        cells[dstIdx].x = cells[srcIdx].x;
        cells[dstIdx].y = cells[srcIdx].y;
        cells[dstIdx].link = cells[srcIdx].link;
        cells[dstIdx].time = cells[srcIdx].time;
        cells[dstIdx].endFrame = cells[srcIdx].endFrame;
    }

    private static void dropColumns()
    {
        int total = 0;
        int row = 0;
        int pixelX = 0;
        int iy = 0;

        for (row = 7; row >= 0; --row)
        {
            // Here pixelX holds the pixel x for second index j, advancing 19 per cell.
            pixelX = boardX + 4;

            for (int j = 0; j < 8; ++j)
            {

                if (isCellBurnt(row, j))
                {
                    iy = boardY + 4;
                    total = 1;

                    for (int k = row - 1; k >= 0 && isCellBurnt(k, j); --k)
                    {
                        ++total;
                    }

                    for (int k = row; k >= 0; --k)
                    {
                        if (k >= total)
                        {
                            copyCell(k * 8 + j, (k - total) * 8 + j);
                        }
                        else
                        {
                            fillGemSprite(k, j);
                            iy -= 19;
                            cells[k * 8 + j].x = pixelX;
                            cells[k * 8 + j].y = iy;
                        }

                        int idx = k * 8 + j;

                        if ((cells[idx].flags & 16) != 0)
                        {
                            cells[idx].flags &= ~16;
                            setCellState(k, j, cells[idx].flags ^ 1);
                        }
                        else if ((cells[idx].flags & 1) == 0)
                        {
                            int idx1 = k * 8 + j;

                            for (int m = j; m >= 0; --m)
                            {
                                if ((cells[idx1].flags & 256) != 0)
                                {
                                    cells[idx1].flags |= 1024;
                                }

                                --idx1;
                            }
                        }

                        // Clears the bursting flag (64) and sets falling (32); a burnt-out cell
                        // of another run keeps its mark (128), so this loop still removes it when
                        // it gets there. The delay grows by 100 for each cell dropped.
                        cells[idx].flags &= ~64;
                        cells[idx].flags |= 32;
                        cells[idx].time = gameClock + total * 100;
                        boardChanged = true;
                    }
                }

                pixelX += 19;
            }
        }

        scanRowsForRuns();
    }

    /**
     * Advances the per-cell animations and, while playing, resolves cascading matches.
     *
     * @return true while cells are still bursting or a new match was found
     */
    private static boolean updateAnimations()
    {
        int tickDue = 0;
        int dropNeeded = 0;
        animationActive = false;
        turnInProgress = false;

        // Kind 5 idle frames advance at most once per 150 ms. lastWildTick holds the time of the last
        // tick.
        if (accumulatedTime - lastWildTick >= 150)
        {
            lastWildTick = accumulatedTime;
            tickDue = 1;
        }

        for (int i = 0; i < CELL_COUNT; ++i)
        {
            if ((cells[i].flags & 32) != 0)
            {
                boardChanged = true;
            }

            if ((cells[i].flags & 16) != 0)
            {
                if (gameClock >= cells[i].time)
                {
                    if (cells[i].frame >= cells[i].endFrame)
                    {
                        cells[i].flags &= ~16;
                        setCellState(i / 8, i % 8, cells[i].flags ^ 1);
                        needsRescan = true;
                    }
                    else
                    {
                        if (cells[i].gemKind == 5)
                        {
                            ++cells[i].frame;
                        }
                        else
                        {
                            cells[i].frame += 7;
                        }

                        cells[i].time = gameClock + 100;
                        turnInProgress = true;
                    }
                }
            }

            if (tickDue != 0 && cells[i].gemKind == 5)
            {
                int d = cells[i].flags & 7;

                if ((cells[i].flags & 208) == 0)
                {
                    int first = wildFrames[d];
                    int top = first + 8 - 1;

                    if (cells[i].frame < first)
                    {
                        cells[i].frame = first;
                    }
                    else if (cells[i].frame < top)
                    {
                        ++cells[i].frame;
                    }
                    else
                    {
                        cells[i].frame = first;
                    }
                }
            }

            if ((cells[i].flags & 64) != 0)
            {
                if (accumulatedTime > cells[i].time)
                {
                    cells[i].flags &= ~64;
                    cells[i].flags |= 128;

                    if ((cells[i].flags & 1024) != 0)
                    {
                        dropNeeded = 1;
                    }

                    cells[i].flags &= ~1024;
                    cells[i].flags &= ~2048;
                }
                else
                {
                    cells[i].frame = 54 - 24 * (cells[i].time - accumulatedTime) / 500;
                    animationActive = true;
                }
            }
        }

        if (dropNeeded != 0)
        {
            dropColumns();
        }

        if (gameState == 1)
        {
            if (nextBurstTime != 0 && accumulatedTime > nextBurstTime && accumulatedTime - nextBurstTime < 2000)
            {
                int lag = accumulatedTime - nextBurstTime;

                do
                {
                    processPendingRemovals();
                    lag -= 200;
                }
                while (lag > 0);
            }

            if (boardChanged)
            {
                if (allSettled())
                {
                    boardChanged = false;
                    needsRescan = true;

                    if (!animationActive)
                    {
                        if (completedSets >= requiredSets)
                        {
                            linkFormed = false;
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
                // Cleared first, so only a link formed during this scan plays sound 14.
                linkFormed = false;
                boolean found = scanRowsForRuns() | scanColumnsForRuns();
                nextBurstTime = accumulatedTime + 200;

                if (linkFormed)
                {
                    playSoundEffect(14, 1);
                }

                if (found)
                {
                    ++multiplier;
                    animationActive = true;
                }
                else if (findMatches(-1) == 0)
                {
                    changeState(2);
                }
            }
        }

        return animationActive;
    }

   private static void updateSprites() {
      boolean spriteAnimated = accumulatedTime - lastTickClock >= 150;
      if(spriteAnimated) {
         lastTickClock = accumulatedTime;
      }

      for(int slot = 0; slot < POOL_SIZE; ++slot) {
         if(itemSlots[slot].flags != 0) {
            int sParticle;
            int itemX;
            if(spriteAnimated) {
               sParticle = itemSlots[slot].frame;
               switch(itemSlots[slot].gemKind) {
               case 1:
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

               itemSlots[slot].frame = sParticle;
            }

            if(itemSlots[slot].flags >= 2 && (itemSlots[slot].gemKind == 1 || itemSlots[slot].gemKind == 2)) {
               sParticle = itemSlots[slot].link;
               if(sParticle > 0) {
                  if(particles[sParticle] == 0) {
                     itemSlots[slot].flags = 0;
                  }
               } else {
                  itemSlots[slot].flags = 0;
               }
            }

            int column;
            if(itemSlots[slot].flags >= 2 && itemSlots[slot].gemKind == 3) {
               if(itemSlots[slot].flags == 3) {
                  column = itemSlots[slot].frame - 101;
                  itemSlots[slot].flags = 0;
                  spawnBlast(column, 3);
                  if(!markerLit[column]) {
                     markerLit[column] = true;
                     ++collectedCount;
                  }

                  if(collectedCount < MARKER_COUNT) {
                     playSoundEffect(13, 1);
                     continue;
                  }

                  // All six columns collected: award the bonus and start the celebration sequence
                  collectedCount = 0;

                  for(itemX = 0; itemX < MARKER_COUNT; ++itemX) {
                     markerLit[itemX] = false;
                  }

                  currentScore += 25000;
                  resetDialog();
                  setDialogState(55);
                  nextPhaseTime = gameClock + 200;
                  animPhase = 0;
                  playSoundEffect(5, 1);
                  continue;
               }

               if(itemSlots[slot].flags == 2) {
                  column = itemSlots[slot].frame - 101;
                  sParticle = toGridX(gemTargetX[column]);
                  int targetY = toGridY(gemTargetY[column]);
                  aimSprite(slot, sParticle, targetY, 330 * speedScale);
                  int nextY = itemSlots[slot].y + aimStepY;
                  itemX = itemSlots[slot].x + aimStepX;
                  if(aimStepY > 0 && nextY > targetY) {
                     nextY = targetY;
                  }

                  if(aimStepY < 0 && nextY < targetY) {
                     nextY = targetY;
                  }

                  if(aimStepX > 0 && itemX > sParticle) {
                     itemX = sParticle;
                  }

                  if(aimStepX < 0 && itemX < sParticle) {
                     itemX = sParticle;
                  }

                  itemSlots[slot].x = itemX;
                  itemSlots[slot].y = nextY;
                  if(aimStepX == 0 && aimStepY == 0) {
                     itemSlots[slot].frame = 101 + column;
                     int trailX = itemX + (getImageWidth(itemSlots[slot].frame) << 15) / 19;
                     nextY += (getImageHeight(itemSlots[slot].frame) << 15) / 19;
                     itemSlots[slot].flags = 3;
                     int trailFrame = 43;

                     for(int i = 0; i < 5; ++i) {
                        trailX -= itemSlots[slot].dx;
                        nextY -= itemSlots[slot].dy;
                        trailFrame += 2;
                        if(trailFrame > 54) {
                           trailFrame = 54;
                        }

                        setParticleTarget(addStaticParticle(trailX, nextY, trailFrame, 900), -1, 54, 100);
                     }
                  }
               }
            }
         }
      }

      if(animPhase >= 0 && gameClock >= nextPhaseTime) {
         nextPhaseTime = gameClock + 200;
         ++animPhase;
         if(animPhase <= 6 || animPhase != 9) {
            return;
         }

         for(int i1 = 0; i1 < MARKER_COUNT; ++i1) {
            spawnSparks(i1, 3);
            spawnBlast(i1, 3);
         }

         animPhase = -1;
      }

   }

   private static void aimSprite(int sprite, int destX, int destY, int speed) {
      int myX = itemSlots[sprite].x;
      int myY = itemSlots[sprite].y;
      int diffX = destX - myX;
      int diffY = destY - myY;
      int coarseX = diffX >> 10;
      int coarseY = diffY >> 10;
      if(coarseY != 0) {
         if(diffX >= diffY && diffX <= -diffY) {
            aimStepY = -speed;
            aimStepX = -speed * coarseX / coarseY;
            return;
         }
      }

      if(coarseX == 0) {
         aimStepX = 0;
         aimStepY = 0;
      } else if(diffX > 0) {
         aimStepX = speed;
         aimStepY = speed * coarseY / coarseX;
      } else if(diffX < 0) {
         aimStepX = -speed;
         aimStepY = -speed * coarseY / coarseX;
      }

   }

   private static void spawnSparks(int column, int amount) {
      int myX = toGridX(gemTargetX[column]);
      int myY = toGridY(gemTargetY[column]);
      int myWidth = (getImageWidth(column + 95) << 16) / 19;
      int offsetY = 55188 / 2;

      for(int i = 0; i < amount; ++i) {
         int sparkFrame = 43 + randomInt() % 6;
         if(sparkFrame > 54) {
            sparkFrame = 54;
         }

         int arcWidth = 32768 + randomInt() % 786432;
         // Range is -65535 to 0. An even value flips the horizontal direction, so roughly half the
         // sparks go each way.
         int arcHeight = -randomInt() % 65536;
         if((arcHeight & 1) == 0) {
            arcWidth = -arcWidth;
         }

         setParticleTarget(addBurstParticle(myX + (myWidth >> 1), myY + offsetY, arcHeight, arcWidth, 80, sparkFrame, 1000), -1, 54, 100);
      }

   }

   private static void spawnBlast(int column, int amount) {
      int myX = toGridX(gemTargetX[column]);
      int myY = toGridY(gemTargetY[column]);
      int markerHeight = 55188;
      int myWidth = (getImageWidth(column + 95) << 16) / 19;
      int myX2 = myX + (myWidth >> 1);
      int myY2 = myY + markerHeight / 2;

      for(int i = 0; i < amount; ++i) {
         int blastFrame = 31 + randomInt() % 8;
         setParticleTarget(spawnParticle(myX2, myY2, myWidth, markerHeight, blastFrame, 400), 54, 54, 100);
      }

   }

   private static void animateGauges() {
      int myExpectedValue = 0;
      if(requiredSets != 0) {
         myExpectedValue = 161 * completedSets / requiredSets;
      }

      // Keep the gauge just short of full until the target is actually reached
      if(completedSets < requiredSets && myExpectedValue > 158) {
         myExpectedValue = 158;
      }

      if(gaugeDisplay != myExpectedValue) {
         gaugeDisplay = gaugeDisplay * 7 + myExpectedValue >> 3;
         if(gaugeDisplay < myExpectedValue) {
            ++gaugeDisplay;
         }

         if(gaugeDisplay > myExpectedValue) {
            --gaugeDisplay;
         }
      }

      if(currentScore != displayedScore) {
         // Same easing with a quarter step, so the score display lands on currentScore exactly.
         displayedScore = displayedScore * 3 + currentScore >> 2;
         if(displayedScore < currentScore) {
            ++displayedScore;
         }

         if(displayedScore > currentScore) {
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

      for(shapeIndex = 0; shapeIndex < POOL_SIZE; ++shapeIndex) {
         itemSlots[shapeIndex].flags = 0;
      }

      if(currentLevel > maxLevel) {
         maxLevel = currentLevel < 255?currentLevel:255;
         settings[5] = (byte)maxLevel;
         saveOptions();
      }

      if(currentLevel >= 20) {
         shapeIndex = 19;
      } else {
         shapeIndex = currentLevel - 1;
      }

      probabilityTotal = 0;

      for(myX = 0; myX < 6; ++myX) {
         probabilityTotal += kindWeights[myX * 20 + shapeIndex];
      }

      requiredSets = 16 + 3 * currentLevel;
      wipeStep = 0;
      completedSets = 0;
      multiplier = 0;
      collectedCount = 0;
      animPhase = -1;
      cursorHint = false;

      for(myX = 0; myX < MARKER_COUNT; ++myX) {
         markerLit[myX] = false;
      }

      wipeStyle = randomInt() % 5;
      shapeIndex = randomInt() % 5;

      // Refill the board until it offers at least one possible match
      do {
         for(myX = 0; myX < 8; ++myX) {
            for(myY = 0; myY < 8; ++myY) {
               fillGemSprite(myX, myY);
               // Cells begin above the board and fall in; bit 32 keeps them counted as moving
               // until their time (gameClock + 600).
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
               cells[myIndex].flags |= 32;
               cells[myIndex].time = gameClock + 600;
            }
         }
      } while(findMatches(-1) == 0);

      changeState(4);
   }

   private static int getBurstSound(int type) {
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
      // x moves the column and y the row; setCursor takes the row first.
      setCursor(cursorRow + y, cursorCol + x);
   }

   private static void setCursor(int row, int col) {
      if(col < 0) {
         col = 0;
      }

      if(col > 7) {
         col = 7;
      }

      if(row < 0) {
         row = 0;
      }

      if(row > 7) {
         row = 7;
      }

      cursorRow = row;
      cursorCol = col;
      cursorHint = false;
   }

   private static void useHint() {
      if(currentScore < 2500) {
         resetDialog();
         setDialogState(59);
      } else {
         int mySelection;
         if((mySelection = findMatches(-1)) > 0) {
            // Picks a random possible run as the target; findMatches moves the cursor there, and
            // points are deducted only when a run exists.
            mySelection = randomInt() % mySelection;
            findMatches(mySelection);
            playSoundEffect(12, 1);
            currentScore -= 2500;
         }
      }

   }

   private static boolean tryTurnGem() {
      cursorHint = false;
      if(gameState != STATE_NORMAL) {
         return false;
      } else if(!boardChanged && !animationActive && !turnInProgress) {
         if(isCellMoving(cursorRow, cursorCol)) {
            return false;
         } else if(isCellBursting(cursorRow, cursorCol)) {
            return false;
         } else if(isCellTurning(cursorRow, cursorCol)) {
            return false;
         } else if(getCellKind(cursorRow, cursorCol) == 4) {
            playSoundEffect(4, 1);
            return false;
         } else {
            multiplier = 0;
            if(isCellVertical(cursorRow, cursorCol)) {
               setCellState(cursorRow, cursorCol, 17);
               scanColumnsForRuns();
            } else {
               setCellState(cursorRow, cursorCol, 16);
               scanRowsForRuns();
            }

            // Keeps further turns refused until this flag is cleared.
            turnInProgress = true;
            playSoundEffect(15, 1);
            return true;
         }
      } else {
         return false;
      }
   }

   private static boolean allSettled() {
      for(int i = 0; i < CELL_COUNT; ++i) {
         if((cells[i].flags & 32) != 0) {
            return false;
         }
      }

      return true;
   }

   // Counts the runs of three or more; when the count reaches target, that run is marked with the cursor as a hint.
   private static int findMatches(int target) {
      int runsFound = 0;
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
            // Value 7 joins any neighbour. Value 6 joins only when both cells lie horizontal; the
            // second pass asks for both to be vertical instead.
            if((prev == value || prev == 7 || value == 7) && (prev != 6 && value != 6 || isCellHorizontal(i, i2) && isCellHorizontal(i, i2 - 1))) {
               ++run;
               if(run >= 3) {
                  // runsFound is the running count, so target -1 never matches and the call only
                  // counts. Otherwise the target-th run, counting from 0, becomes the hint.
                  if(runsFound++ == target) {
                     mark = 0;

                     // Walks back from the run's last cell, at most run - 1 steps, to the first
                     // vertical cell (the gem to turn); if none is found the cursor lands on the run's first cell.
                     while(mark < run - 1 && !isCellVertical(i, i2 - mark)) {
                        ++mark;
                     }

                     setCursor(i, i2 - mark);
                     cursorHint = true;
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
            if((prev == value || prev == 7 || value == 7) && (prev != 6 && value != 6 || isCellVertical(i2, i) && isCellVertical(i2 - 1, i))) {
               ++run;
               if(run >= 3) {
                  if(runsFound++ == target) {
                     mark = 0;

                     while(mark < run - 1 && !isCellHorizontal(i2 - mark, i)) {
                        ++mark;
                     }

                     setCursor(i2 - mark, i);
                     cursorHint = true;
                  }
               }
            } else {
               run = 1;
            }

            prev = value;
         }
      }

      return runsFound;
   }

   private static boolean stepWipeAcross() {
      wipeDuration = 800;
      // Eight steps cover the board; wipe styles 0 and 1 take two steps per call, so they finish
      // in four calls.
      if(wipeStep < 8) {
         byte stepsPerCall = 1;
         if(wipeStyle == 0) {
            stepsPerCall = 2;
         }

         if(wipeStyle == 1) {
            stepsPerCall = 2;
         }

         for(int i = 0; i < stepsPerCall; ++i) {
            int column = 0;
            switch(wipeStyle) {
            case 0:
               // Style 0 order is outside-in: 0, 7, 1, 6, 2, 5, 3, 4. Style 1 is centre-out: 4, 3,
               // 5, 2, 6, 1, 7, 0.
               if((wipeStep & 1) == 1) {
                  column = 8 - (wipeStep + 1 >> 1);
               } else {
                  column = wipeStep >> 1;
               }
               break;
            case 1:
               if((wipeStep & 1) == 1) {
                  column = 4 - (wipeStep + 1 >> 1);
               } else {
                  column = 4 + (wipeStep >> 1);
               }
               break;
            case 2:
               column = wipeStep;
               break;
            case 3:
               column = 8 - wipeStep - 1;
               break;
            default:
               break;
            }

            if(column >= 0 && column < 8) {
               int myFlags;
               int myPrevFlags;
               int myNewFlags;
               int myIndex;
               int myNewY;
               for(int myRow = 0; myRow < 8; ++myRow) {
                  if(((myFlags = getCellFlags(myRow, column)) & 1) == 0) {
                     if((myFlags & 2) != 0) {
                        setCellState(myRow, column, 0);
                        myPrevFlags = getCellFlags(myRow, column - 1);
                        myNewFlags = myPrevFlags & -5;
                        setCellState(myRow, column - 1, myNewFlags);
                     } else if((myFlags & 4) != 0) {
                        setCellState(myRow, column, 0);
                        myPrevFlags = getCellFlags(myRow, column + 1);
                        myNewFlags = myPrevFlags & -3;
                        setCellState(myRow, column + 1, myNewFlags);
                     }
                  }

                  myIndex = myRow * 8 + column;
                  myNewY = cells[myIndex].y;
                  // Pushes each cell 171 units down and marks it moving for wipeDuration (800 ms of gameClock).
                  myNewY += 171;
                  cells[myIndex].flags |= 32;
                  cells[myIndex].y = myNewY;
                  cells[myIndex].time = gameClock + wipeDuration;
               }
            }

            ++wipeStep;
         }

         nextWipeTime = gameClock + 400;
         return false;
      } else {
         return true;
      }
   }

   private static boolean stepWipeLast() {
      int i;
      wipeDuration = 800;
      if(wipeStep < 8) {
         i = 8 - wipeStep - 1;
         int myNewY = boardY + 4 + 171;
         if(i >= 8) {
            nextWipeTime = gameClock + 400;
            ++wipeStep;
            return false;
         } else {
            for(int j = 0; j < 8; ++j) {
               int myFlags = getCellFlags(i, j);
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
               cells[myIndex].flags |= 32;
               cells[myIndex].y = myNewY;
               cells[myIndex].time = gameClock + wipeDuration;
            }

            nextWipeTime = gameClock + 400;
            ++wipeStep;
            return false;
         }
      } else {
         return true;
      }
   }

   private static void drawScene(boolean backgroundOnly) {
      if(!backgroundDrawn) {
         graphics.setColor(16103482);
         int backgroundWidth = scoreBoxWidth;
         graphics.fillRect(0, 0, SCREEN_W, 220);
         int myX = 88 - (backgroundWidth >> 1);
         byte transform = 0;
         graphics.setColor(COLOR_DARK);
         fillRoundBox(myX, 206, backgroundWidth, 14, 7);
         graphics.setColor(COLOR_LIGHT);
         fillRoundBox(myX + 1, 207, backgroundWidth - 2, 14, 7);
         graphics.setColor(0);
         fillRoundBox(myX + 1, 208, backgroundWidth - 2, 14, 7);
         drawImageAligned(231, 0, 220, 36, transform);
         drawImageAligned(232, SCREEN_W, 220, 40, transform);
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
         setClip(0, 0, SCREEN_W, 220);
         myCurX = gaugeLeft;
         myCurY = gaugeBottom;
         drawImageAligned(225, myCurX, myCurY, 36, transform);
         myCurY -= 23;

         for(i = 0; i < 5; ++i) {
            drawImageAligned(226, myCurX, myCurY, 36, transform);
            myCurY -= 23;
         }

         drawImageAligned(227, myCurX, myCurY, 36, transform);
         int myY = gemTargetY[0];
         myCurX = 88 + (boardWidth >> 1) - 39;
         if(myCurX <= gemTargetX[5] + 13) {
            myCurX = gemTargetX[5] + 13 + 1;
         }

         levelX = myCurX + 19;
         levelY = myY + 8;
         drawImageAligned(68, myCurX, myY, 20, 0);

         for(i = 0; i < MARKER_COUNT; ++i) {
            myCurX = gemTargetX[i];
            myCurY = gemTargetY[i];
            drawImageAligned(107 + i, myCurX, myCurY, 20, 0);
         }
      } else {
         drawImageAligned(289, 0, 0, 20, 0);
      }

      if(!backgroundOnly) {
         drawGauge();
         drawLevel();
         drawScore();
         drawColumnMarkers();
      }

   }

   private static void fillRoundBox(int myX, int myY, int width, int height, int radius) {
      graphics.fillArc(myX, myY, radius, radius, 0, 360);
      graphics.fillArc(myX + width - radius, myY, radius, radius, 0, 360);
      graphics.fillRect(myX + radius / 2, myY, width - radius, radius);
      graphics.fillRect(myX, myY + radius / 2, width, height - radius / 2);
   }

   private static void fillRoundRect(int myX, int myY, int width, int height, int radius) {
      graphics.fillArc(myX, myY, radius, radius, 0, 360);
      graphics.fillArc(myX + width - radius, myY, radius, radius, 0, 360);
      graphics.fillArc(myX + width - radius, myY + height - radius, radius, radius, 0, 360);
      graphics.fillArc(myX, myY + height - radius, radius, radius, 0, 360);
      graphics.fillRect(myX + radius / 2, myY, width - radius, radius);
      graphics.fillRect(myX, myY + radius / 2, width, height - radius);
      graphics.fillRect(myX + radius / 2, myY + height - radius, width - radius, radius);
   }

   private static void drawColumnMarkers() {
      for(int column = 0; column < MARKER_COUNT; ++column) {
         boolean visible = false;
         if(animPhase >= 0) {
            if(animPhase <= 6) {
               if(column == animPhase - 1) {
                  int markerX = gemTargetX[column];
                  int markerWidth = getImageWidth(column + 95);
                  markerX += markerWidth >> 1;
                  int markerY = gemTargetY[column];
                  markerY += 8;
                  int sparkFrame = 49 + randomInt() % 4;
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
            visible = markerLit[column];
         }

         if(visible) {
            drawImageAligned(95 + column, gemTargetX[column], gemTargetY[column], 20, 0);
         }
      }

   }

   private static void drawGauge() {
      int gaugeX = gaugeLeft;
      int gaugeY = gaugeBottom;
      int gaugeHeight = gaugeDisplay;
      setClip(0, gaugeY - gaugeHeight, SCREEN_W, gaugeHeight);
      byte transform = 0;
      drawImageAligned(228, gaugeX, gaugeY, 36, transform);
      gaugeY -= 23;

      for(int i = 0; i < 5; ++i) {
         drawImageAligned(229, gaugeX, gaugeY, 36, transform);
         gaugeY -= 23;
      }

      drawImageAligned(230, gaugeX, gaugeY, 36, transform);
      setClip(0, 0, SCREEN_W, 220);
   }

   private static void drawScore() {
      drawNumber(displayedScore, 88, 214, 3, 69);
   }

   private static void drawLevel() {
      drawNumber(currentLevel, levelX, levelY, 3, 69);
   }

   private static void drawCursor() {
      // cursorCol gives the x cell and cursorRow the y cell; the 9 px offset centres the cursor in
      // a 19 px cell.
      int cursorX = boardX + 4 + 19 * cursorCol + 9;
      int cursorY = boardY + 4 + 19 * cursorRow + 9;
      // While a hint is shown the cursor blinks
      boolean visible = true;
      // Hidden for the second half of every 600 ms of gameClock.
      if(cursorHint && gameClock % 600 >= 300) {
         visible = false;
      }

      if(visible) {
         drawImageAligned(67, cursorX, cursorY, 3, 0);
      }

   }

    private static void drawSprites() {
        int rowY = boardY + 4;
        int index = 0;
        setClip(boardX + 4 - 1, boardY + 4 - 1, 153, 153);
        for (int row = 0; row < 8; row++) {
            int colX = boardX + 4;
            for (int col = 0; col < 8; col++) {
                if (cells[index].flags == 512) {
                    colX += 19;
                    index++;
                } else {
                    int dx, dy;
                    if ((cells[index].flags & 0x40) != 0) {
                        dx = -2;
                        dy = -2;
                    } else if ((cells[index].flags & 0x20) != 0) {
                        if (gameState == 3) {
                            // In the level-clear state a moving cell flies outward from its slot,
                            // and the offset grows as gameClock rises. Once gameClock
                            // passes duration, the cell becomes empty (512) and is skipped from
                            // then on.
                            dx = -(cells[index].x - colX) * (wipeDuration - cells[index].time + gameClock) / wipeDuration;
                            dy = -(cells[index].y - rowY) * (wipeDuration - cells[index].time + gameClock) / wipeDuration;
                            if (gameClock > cells[index].time) {
                                cells[index].flags = 512;
                            }
                        } else {
                            int span;
                            if (gameState == STATE_NORMAL) {
                                // The span grows with the distance still to fall: 2 rows (38 px)
                                // gives 100 * 38 / 19 = 200. The offset then shrinks to zero as
                                // gameClock reaches duration.
                                span = 100 * (rowY - cells[index].y) / 19;
                            } else {
                                span = 600;
                            }
                            dx = (colX - cells[index].x) * (cells[index].time - gameClock) / span;
                            dy = (rowY - cells[index].y) * (cells[index].time - gameClock) / span;
                            if (gameClock > cells[index].time) {
                                cells[index].flags &= ~0x20;
                                dx = 0;
                                dy = 0;
                            }
                        }
                    } else {
                        dx = 0;
                        dy = 0;
                        cells[index].y = rowY;
                        cells[index].x = colX;
                    }
                    int drawX = colX - dx;
                    int drawY = rowY - dy;
                    drawImageAligned(cells[index].frame, drawX, drawY, 20, 0);
                    int link = cells[index].link;
                    if (cells[index].link >= 0 && itemSlots[link].flags == 1) {
                        itemSlots[link].x = drawX;
                        itemSlots[link].y = drawY;
                    }
                    colX += 19;
                    index++;
                }
            }
            rowY += 19;
        }
        for (int k = 0; k < POOL_SIZE; k++) {
            if (itemSlots[k].flags == 1) {
                drawImageAligned(itemSlots[k].frame, itemSlots[k].x - 1, itemSlots[k].y - 1, 20, 0);
            }
        }
        setClip(0, 0, SCREEN_W, 220);
    }

    private static void drawItems() {
        for (int i = 0; i < POOL_SIZE; i++) {
            if (itemSlots[i].flags >= 2) {
                if (itemSlots[i].gemKind == 3) {
                    if (itemSlots[i].flags == 2) {
                        int ex = itemSlots[i].x;
                        int ey = itemSlots[i].y;
                        int halfW = getImageWidth(itemSlots[i].frame) >> 1;
                        int halfH = getImageHeight(itemSlots[i].frame) >> 1;
                        int frame = 43;
                        for (int k = 0; k < 5; k++) {
                            ex -= itemSlots[i].dx;
                            ey -= itemSlots[i].dy;
                            frame += 2;
                            if (frame >= 54) {
                                frame = 53;
                            }
                            drawImageAligned(frame + (randomInt() & 1), toScreenX(ex) + halfW, toScreenY(ey) + halfH, 3, 0);
                        }
                    }
                    int sx = toScreenX(itemSlots[i].x);
                    int sy = toScreenY(itemSlots[i].y);
                    drawImageAligned(itemSlots[i].frame, sx, sy, 20, 0);
                } else {
                    int link = itemSlots[i].link;
                    if (particles[link] != 0) {
                        int frame = 43;
                        int px = particles[link + 6];
                        for (int k = 0; k < 5; k++) {
                            px -= itemSlots[i].dx;
                            frame += 2;
                            if (frame > 53) {
                                frame = 53;
                            }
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

    private static void resetPopup() {
        popupType = -1;
        popupFont = 2;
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
                message = replace(strings[60], new StringBuffer().append(currentLevel).toString(), 1);
                break;
            case 2:
                popupColor = 6546973;
                message = strings[63];
                break;
            case 3:
                popupColor = 16643882;
                message = strings[62];
                break;
            default:
                popupType = -1;
                return;
        }
        layoutText(popupFont, message, boardX, boardY, 160, 160, 10, 10, 15, true);
        popupExpire = accumulatedTime + delay;
    }

    private static boolean isPopupActive() {
        boolean active = false;
        if (accumulatedTime < popupExpire && popupType >= 0) {
            active = true;
        }
        return active;
    }

    private static void drawPopup() {
        if (isPopupActive()) {
            graphics.setColor(COLOR_DARK);
            fillRoundRect(boxX, boxY, boxWidth, boxHeight, 11);
            graphics.setColor(0);
            fillRoundRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 11);
            graphics.setColor(popupColor);
            outlineColor = 0;
            drawTextPage(textFontId, textX, textY, textOffset);
        }
    }

    private static void initLevelSelect() {
        levelNo = maxLevel;
        if (levelNo < 1) {
            levelNo = 1;
        }
        menuDeadline = 0;
        menuState = 3;
        menuItemHeight = getFontHeight(513);
        menuLabelWidth = textWidth(FONT_DEFAULT, "<");
        menuRowY = 45 + menuItemHeight + 1;
        levelRowWidth = menuLabelWidth * 4 + getFontHeight(FONT_DEFAULT);
        menuLeftX = 88 - (levelRowWidth >> 1);
        menuRightX = menuLeftX + levelRowWidth;
    }

    private static void startSelectedLevel() {
        int level = levelNo;
        int startScore = 0;
        if (levelNo > 1) {
            startScore = (levelNo - 1) * 5000;
        }
        startGame(level, startScore);
    }

    private static void handleLevelSelectKey(int key) {
        if (keyMatches(key, 196612)) {
            startSelectedLevel();
            stateChanged = true;
        } else if (keyMatches(key, 43)) {
            activateItem(14, 1);
        } else if (keyMatches(key, 131089)) {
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

    private static void drawLevelSelect() {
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
        int width = getFontHeight(FONT_DEFAULT) - getFontHeight(FONT_DEFAULT) % 2;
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
        if ((menuState == 1 || menuState == 2) && elapsedMs >= menuDeadline) {
            menuState = 3;
        }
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
        outlineColor = 7360576;
        drawText(FONT_DEFAULT, levelText, 88, menuRowY + (getFontHeight(FONT_DEFAULT) >> 3), 17);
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
        menuReady = false;
        currentScore = 0;
        currentLevel = 1;
        gameState = 0;
        loadingFrame = -1;
        resetMenuState();
        maxLevel = settings[5] & 0xff;
        prepareGame();
    }

    private static void saveGame(int level, int score) {
        settings[6] = 0;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(byteBuffer);
            dataWriter.writeInt(level);
            dataWriter.writeInt(score);
            dataWriter.writeInt(bestChain);
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataWriter = null;
            saveRecord("savegame", data);
            settings[6] = 1;
            saveOptions();
        } catch (Exception e) {
        }
        updateContinueItem();
    }

    private static void loadGame() {
        currentScore = 0;
        currentLevel = 1;
        byte[] data;
        if (settings[6] == 1 && (data = loadRecord("savegame")) != null) {
            try {
                byteReader = new ByteArrayInputStream(data);
                dataReader = new DataInputStream(byteReader);
                currentLevel = dataReader.readInt();
                currentScore = dataReader.readInt();
                bestChain = dataReader.readInt();
                byteReader = null;
                dataReader = null;
            } catch (Exception e) {
            }
        }
    }

    private static void clearSave() {
        settings[6] = 0;
        updateContinueItem();
        saveOptions();
    }

    private static void startNewGame() {
        gameClock = 0;
        speedScale = 0;
        // The loading bar counts up from frame 0 while resources load, then is set back to -1.
        loadingFrame = 0;
        loadImageGroup(2);
        loadTexts(3);
        loadSoundGroup(1);
        gameOver = false;
        redrawNeeded = true;
        initBoard();
        startLevel();
        loadingFrame = -1;
    }

    private static void finishGame() {
        endGame();
    }

    private static void markGameOver() {
        gameOver = true;
    }

    private static void handleGameKey(int key) {
        if (gameState == STATE_NORMAL) {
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
                tryTurnGem();
            } else if (keyMatches(key, 44)) {
                useHint();
            }
        }
        // The pause key works in every state. Cursor, turn and hint keys work only during play
        // (state 1).
        if (keyMatches(key, 43)) {
            leaveGame();
        }
    }

    private static boolean updateGame() {
        if (gameOver) {
            return false;
        }
        speedScale = frameDelta;
        if (speedScale > 200) {
            speedScale = 200;
        }
        gameClock += speedScale;
        repaintPending = true;
        updateDialog();
        updateFloatingScores();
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
                    if (popupType == 3) {
                        playSoundEffect(1, 1);
                        showPopup(0, 2100);
                        break;
                    } else {
                        checkHighScore(currentScore);
                        currentScore = 0;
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
                    if (gameClock >= nextWipeTime) {
                        if (wipeStyle == 4) {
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
                if (allSettled()) {
                    stopSound();
                    menuMusicOn = false;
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
                nextBurstTime = accumulatedTime + 200;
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
                saveGame(currentLevel + 1, currentScore);
                nextWipeTime = gameClock + 400;
                break;
            case 4:
                playSoundEffect(3, 1);
                showPopup(1, 2000);
                break;
            default:
                break;
        }
        gameState = newState;
    }

    private static void renderFrame() {
        if (gameState == 0) {
            drawBackground(false, false);
        } else {
            if (redrawNeeded) {
                drawSoftKeys(-1, -1);
            }
            drawScene(false);
            drawDialogText();
            drawSprites();
            if (gameState == STATE_NORMAL) {
                drawCursor();
            }
            drawFloatingScores();
            drawParticles();
            drawItems();
            drawPopup();
        }
        redrawNeeded = false;
    }

    // Board coordinates are 16.16 fixed point in cell units; a cell is 19 pixels wide
    private static int toScreenX(int i) {
        return boardX + (i * 19 >> 16);
    }

    private static int toScreenY(int i) {
        return boardY + (i * 19 >> 16);
    }

    private static int toGridX(int i) {
        return (i - boardX) * 65536 / 19;
    }

    private static int toGridY(int i) {
        return (i - boardY) * 65536 / 19;
    }

    public PuzzleCanvas() {
        super(false);
    }

    public PuzzleCanvas(GameMidlet host) {
        super(false);
        midlet = host;
        instance = this;
        setFullScreenMode(true);
        thread = new Thread(this);
    }
}
