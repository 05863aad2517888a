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

/**
 * The game canvas keeps all state in static fields. It builds PNG images from packed pixel
 * resources and plays sounds through the Mobile Media API.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {

    public static int[] crcTable;
    public static int crc;
    // write position in imageBuffer while a PNG is built
    public static int cursor;
    // length of the last PNG built in imageBuffer
    public static int pngSize;
    public static final byte[] IHDR = "IHDR".getBytes();
    public static final byte[] PLTE = "PLTE".getBytes();
    public static final byte[] tRNS = "tRNS".getBytes();
    public static final byte[] IEND = "IEND".getBytes();
    public static final byte[] IDAT = "IDAT".getBytes();
    public static short[][] palettes;
    // set once the palettes have been read
    public static boolean inputLocked = false;
    public static byte[] buffer = new byte[4096];
    public static byte[] imageBuffer = new byte[16874];
    // palette index of the image being decoded
    public static int soundLevel;
    public static boolean swapWidthHeight;
    public static int imageWidth;
    public static int imageHeight;
    public static Image[] images = new Image[290];
    public static boolean[] soundLoaded;
    public static int currentSoundIndex;
    public static byte[][] assets;
    public static PlayerListener playerListener = new PlayerListener() {

        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };
    public static Player player;
    public static VolumeControl volumeControl;
    // set once the sound tables have been initialised
    public static boolean muted = false;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font font3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int textColor;
    public static int fontIndex = -1;
    public static int fontStamp = -1;
    public static Graphics currentGraphics = null;
    public static int clipX2 = 0;
    public static int clipY2 = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    // frame counter
    public static int cellGap;
    public static int elapsedMs;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean blinkPhase;
    // time of the last blink toggle
    public static int cursorX2;
    public static boolean paused;
    public static int tickCount;
    public static int animStep;
    public static int pressCount;
    public static int averageDelta;
    // start time of the timing
    public static int frameCount;
    public static int[] frameTimes = new int[4];
    public static byte[] saveData;
    public static byte[] cellPacket;
    public static short[] cellCounts;
    public static int[] gridCells;
    public static boolean loadingDone;
    public static boolean redrawNeeded;
    public static byte defaultVolume;
    public static boolean menuActive;
    public static int loadStep;
    public static DataInputStream resourceStream;
    public static boolean firstRun = true;
    public static String[] texts = new String[68];
    public static int[] levelScores = new int[20];
    public static boolean[] itemUnlocked = new boolean[111];
    public static boolean[] levelUnlocked = new boolean[20];
    public static int gameState = 0;
    public static boolean screenDirty;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static boolean recordsLoaded = false;
    public static boolean recordsChanged;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean gameStarted;
    public static boolean gameRunning;
    public static boolean gamePaused;
    public static boolean exitRequested;
    public static boolean hideNotify;
    public static boolean showNotify;
    public static Hub hub;
    public static Thread gameThread;
    public static PuzzleCanvas instance;
    public static int frameSleep;
    public static Object lock = new Object();
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoft;
    public static int keyState;
    public static String statusText;
    public static int[] rankScores = new int[5];
    public static int[] rankLevels = new int[5];
    public static int[] keyMap = new int[8];
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuScroll;
    public static int menuTimer;
    public static int menuMode;
    public static int nextState;
    public static int prevState;
    public static int[] menuItems;
    public static String[] menuLabels;
    public static int textLeft;
    public static int textTop;
    public static int textLines;
    public static int textLine;
    public static int[] lineWidths = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] wrappedLines = new String[100];
    public static boolean scoresLoaded;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellSize;
    public static int cellCount;
    public static int rowCount;
    public static int columnCount;
    public static int cursorRow;
    public static int cursorColumn;
    public static int selectedRow;
    public static int selectedColumn;
    public static int moveCount;
    public static String titleText;
    public static String messageText;
    public static int scoreValue;
    public static boolean levelComplete;
    public static int level;
    public static int levelCount;
    public static int bestScore;
    public static int lastScore;
    public static byte[] boardData;
    public static byte[] boardBackup;
    public static boolean levelFailed;
    public static boolean hintShown;
    public static int hintCount;
    public static int hintTimer;
    public static int hintIndex;
    public static byte boardState;
    public static boolean dialogOpen;
    public static int dialogType;
    public static int dialogTimer;
    public static boolean textScrolling;
    public static int scrollOffset;
    public static int scrollMax;
    public static int scrollSpeed;
    public static String dialogText;
    public static boolean randomReady;
    public static Random random;
    public static int[] shuffleOrder;
    public static int randomSeed;
    public static int[] pieceOrder;
    public static int pieceCount;
    public static boolean selectionMade;
    public static String inputText;
    public static int animX;
    public static int animY;
    public static int animTargetX;
    public static int animTargetY;
    public static int animFrame;
    public static int animLength;
    public static int effectTimer;
    public static int effectX;
    public static int effectY;
    public static int effectType;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int[] pieceX;
    public static int[] pieceY;
    public static int[] pieceTargetX;
    public static int[] pieceTargetY;
    public static Item[] items;
    public static Item[] spareItems;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragX;
    public static int dragY;
    public static int dragIndex;
    public static int dragState;
    public static boolean[] pieceMatched;
    public static int[] particleX;
    public static int[] particleY;
    public static int timeLimit;
    public static int timeLeft;
    public static int timeBonus;
    public static int comboCount;
    public static int comboTimer;
    public static int bonusScore;
    public static int totalScore;
    public static boolean moveActive;
    public static boolean undoAvailable;
    public static boolean boardLocked;
    public static boolean cursorVisible;
    public static boolean animating;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static boolean timeUp;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int titleX;
    public static int titleY;
    public static int iconX;
    public static int iconY;
    public static int iconIndex;
    public static int iconTimer;
    public static boolean bonusActive;
    public static int fadeLevel;
    public static int fadeStep;
    public static boolean gameOver;
    public static int pointerX;
    public static int pointerY;
    public static int pointerPressX;
    public static int pointerPressY;
    public static int pointerReleaseX;
    public static int pointerReleaseY;
    public static int keyCode;
    public static int keyRepeat;
    public static int keyHoldTime;
    public static int lastKey;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int layoutMode;
    public static int layoutScale;
    public static boolean tutorialActive;
    public static int tileSize;
    public static int tileCount;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static int tileCols;
    public static int tileRows;

    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // This is the reflected CRC-32 polynomial that PNG uses.
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[i] = value;
        }
    }

    private static void updateCrc(byte[] data, int length) {
        // The table is built on first use.
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // Masking with 0xff after the xor drops the sign extension of negative bytes, so every
            // byte indexes the table within 0 to 255.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void writeIntBigEndian(int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16 & 0xff);
        buffer[offset + 2] = (byte) (value >>> 8 & 0xff);
        buffer[offset + 3] = (byte) (value & 0xff);
    }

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
        // The CRC-32 starts at all ones and is inverted when written. It covers the type and data
        // but not the length field.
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
        // The PNG always starts at index 0 of imageBuffer, and pngSize records where it ends.
        cursor = 0;
        // This is the eight-byte PNG file signature.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // With swapWidthHeight set, the header takes the dimensions the other way round, while
        // pixel bytes are still consumed in source order.
        int width = swapWidthHeight ? imageHeight : imageWidth;
        int height = swapWidthHeight ? imageWidth : imageHeight;
        int palette = soundLevel;
        writeIntBigEndian(0, width);
        writeIntBigEndian(4, height);
        // IHDR fields: bit depth 8 and colour type 3 (indexed), followed by compression, filter
        // and interlace methods, all 0.
        buffer[8] = 8;
        buffer[9] = 3;
        buffer[10] = 0;
        buffer[11] = 0;
        buffer[12] = 0;
        writeChunk(IHDR, 13);
        // palette entries are RGB565
        for (int i = 1; i < palettes[palette].length; i++) {
            short paletteColor = palettes[palette][i];
            // Each channel widens to 8 bits by repeating its top bits in the low bits. For
            // example, red 31 gives 248 + 7 = 255, red 16 gives 128 + 4 = 132, and green 63 gives
            // 252 + 15 = 255.
            int channel = paletteColor >> 11 & 0x1F;
            buffer[i * 3] = (byte) ((channel << 3) + (channel >> 2));
            channel = paletteColor >> 5 & 0x3F;
            buffer[i * 3 + 1] = (byte) ((channel << 2) + (channel >> 4));
            channel = paletteColor & 0x1F;
            buffer[i * 3 + 2] = (byte) ((channel << 3) + (channel >> 2));
        }
        writeChunk(PLTE, palettes[palette].length * 3 + 3);
        // The single tRNS byte is buffer[0], still the top byte of the width written for IHDR. It
        // is 0 for any width below 2^24, so palette index 0 is fully transparent.
        writeChunk(tRNS, 1);
        // These two bytes are the zlib stream header; 0x78DA is a multiple of 31, as the header
        // check requires.
        buffer[0] = (byte) 120;
        buffer[1] = (byte) -38;
        writeChunk(IDAT, 2);
        int adlerA = 1;
        int adlerB = 0;
        // Every row is preceded by one filter byte, so a width of 10 and a height of 3 give 33
        // bytes of image data.
        int remaining = (width + 1) * height;
        int j = 0;
        do {
            int chunkSize = remaining;
            // 4087 data bytes plus the 5-byte stored-block header come to 4092, which fits the
            // 4096-byte buffer that writeChunk sends from.
            if (remaining > 4087) {
                chunkSize = 4087;
            }

            remaining -= chunkSize;
            for (int k = 0; k < chunkSize; ++k) {
                // each row starts with a zero filter byte
                int data = 0;
                // Position 0 of each (width + 1)-byte row is the filter byte 0. src advances only
                // for pixel bytes, so the value returned points just past the last pixel consumed.
                if (j % (width + 1) != 0) {
                    data = imageBuffer[src];
                    src++;
                }

                j++;
                buffer[k + 5] = (byte) data;

                // Java bytes are signed, so 256 is added to bring the value into the 0 to 255
                // range Adler-32 sums.
                if (data < 0)
                    data += 256;

                // Adler-32 runs over every uncompressed byte, filter bytes included. Both sums are
                // reduced modulo 65521 after each byte, so neither grows beyond 16 bits.
                adlerA += data;
                adlerA %= 65521;
                adlerB += adlerA;
                adlerB %= 65521;
            }

            // The first byte of a stored deflate block is 1 on the last block and 0 otherwise. The
            // block type bits stay 00, meaning no compression.
            if (remaining == 0)
                buffer[0] = 1;
            else
                buffer[0] = 0;

            buffer[1] = (byte) (chunkSize & 0xFF);
            buffer[2] = (byte) (chunkSize >>> 8 & 0xFF);
            // NLEN is the ones' complement of LEN, and both are stored little-endian. For
            // chunkSize 4087 (0x0FF7), LEN is F7 0F and NLEN is 08 F0.
            buffer[3] = (byte) ((char) -1 - chunkSize & 0xFF);
            buffer[4] = (byte) ((char) -1 - chunkSize >>> 8 & 0xFF);
            writeChunk(IDAT, chunkSize + 5);
        } while (remaining > 0);

        // The zlib stream ends with the Adler-32 value, big-endian, sent as its own 4-byte IDAT.
        // PNG decoders join all IDAT data into one stream.
        writeIntBigEndian(0, (adlerB << 16) + adlerA);
        writeChunk(IDAT, 4);
        writeChunk(IEND, 0);
        pngSize = cursor;
        return src;
    }
    private static void loadPalettes() {
        // A failed read leaves inputLocked false, so the next call starts over.
        if (inputLocked) {
            return;
        }
        try {
            openResource("p", 0L);
            // Counts are unsigned bytes, from 0 to 255.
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
                // Slot 0 of each palette stays 0 and is not stored in the resource.
                for (int j = 1; j < size; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            inputLocked = true;
        } catch (Exception exception) {
        }
    }
    private static Image createImageFromBytes(byte[] bytes, int offset, int length) {
        return Image.createImage(bytes, offset, length);
    }
    private static int getImageHeight(int iamgeIndex) {
        return images[iamgeIndex].getHeight();
    }
    private static int getImageWidth(int imageIndex) {
        return images[imageIndex].getWidth();
    }
    private static void loadImageGroup(int group) {
        int idx = cellCounts[32 + group];
        loadPalettes();
        // Only the first image of the group is checked; if it exists, the whole group counts as
        // loaded.
        if (images[idx] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // A group covers image indices from cellCounts[32 + group] up to, but not including,
            // cellCounts[33 + group].
            while (idx < cellCounts[32 + group + 1]) {
                resumeGame(2, idx);
                idx = readImage(idx);
            }
            closeResourceStream();
        } catch (Exception exception) {
        }
    }
    private static int readImage(int idx) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            soundLevel = resourceStream.readUnsignedByte();
            // A palette index of 255 means four bytes per pixel instead of one palette index.
            int n = soundLevel == 255 ? imageWidth * 4 : imageWidth;
            n *= imageHeight;
            // The pixel bytes go to the tail of imageBuffer, leaving its last byte unused. For
            // example, a 20x10 indexed image occupies indices 16673 to 16872.
            n = 16874 - n - 1;
            // the raw pixels go to the end of imageBuffer, the PNG is built from the start
            readFully(n, imageWidth * ((soundLevel == 255) ? 4 : 1) * imageHeight, imageBuffer);
            swapWidthHeight = false;
            encodePng(n);
            images[idx] = createImageFromBytes(imageBuffer, 0, pngSize);
            // Each image record ends with one byte that is read and discarded.
            resourceStream.readByte();
        } catch (Exception ex) {
        }
        // The index advances even when reading or encoding threw, so the caller's loop always
        // moves on, and a failed image leaves its slot null.
        return ++idx;
    }
    private static void drawImageAligned(int imgIdx, int x, int y, int anchor, int transform) {

        int w = getImageWidth(imgIdx);
        int h = getImageHeight(imgIdx);
        // For transform codes 1, 3, 6 and 7, width and height swap before the anchor offset is
        // taken, and the image is drawn with anchor 0.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {

            int x1 = w;
            w = h;
            h = x1;
        }
        x -= alignX(anchor, w);
        y -= alignY(anchor, h);
        graphics.drawImage(images[imgIdx], x, y, 0);
    }
    private static void createBlankImage(int index, int width2, int height2) {
        images[index] = Image.createImage(width2, height2);
    }
    private static void setTargetImage(int index) {
        graphics = images[index].getGraphics();

    }
    private static void resetTarget() {
        graphics = screenGraphics;
    }
    private static void setVolume(int volume) {
        if (player != null) {
            // This maps 0..64 onto 0..100, so 32 gives 50. The next line multiplies and divides by
            // 256 and leaves the value unchanged, and out-of-range results are then clamped.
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
    private static void initSound() {
        player = null;
        currentSoundIndex = -1;
        soundLoaded = new boolean[2];
        assets = new byte[17][];
        for (int i = 0; i < 2; i++) {
            soundLoaded[i] = false;
        }
        // muted also serves as the sound-initialised flag, and stopSound acts only once it is
        // true.
        muted = true;
    }
    private static void loadSoundGroup(int group) {
        if (!muted) {
            initSound();
        }
        if (soundLoaded[group]) {
            return;
        }
        // b is the group's first sound index, count its number of sounds, and src its byte offset
        // within resource "s".
        short b = cellCounts[38 + group];
        short count = cellCounts[36 + group];
        int src = gridCells[4 + b];
        int pos;
        try {
            openResource("s", src);
            for (pos = b; pos < b + count; pos++) {
                resumeGame(3, pos);
                int type = cellPacket[pos];
                // gridCells[21 + pos] is the byte length of sound pos. Sounds of other types are
                // skipped rather than read, so the stream stays aligned for the next sound.
                int soundLength = gridCells[21 + pos];

                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11: {
                        // cellCounts[40 + pos] gives the sound's slot in assets.
                        int assetIndex = cellCounts[40 + pos];
                        assets[assetIndex] = new byte[soundLength];
                        readFully(0, soundLength, assets[assetIndex]);
                        break;
                    }
                    default:
                        skipFully((long) soundLength);
                        break;
                }
            }
            // The flag is set only after every sound has been read, so a failure makes the group
            // load again on the next call.
            soundLoaded[group] = true;
        } catch (Exception ex) {
        }
    }
    private static void playSound(int assetIndex, String mime, int revolutionsPerSecond) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(assets[assetIndex]), mime);
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(saveData[3]);
            // A loop count of 1 is the player default and is left alone, while 0 becomes -1, which
            // MMAPI treats as looping forever. setLoopCount has to come before start, because a
            // started player rejects it.
            if (revolutionsPerSecond != 1) {
                if (revolutionsPerSecond == 0) {
                    revolutionsPerSecond = -1;
                }
                player.setLoopCount(revolutionsPerSecond);
            }
            player.start();
        } catch (Exception ex) {
        }
    }
    private static void playTone(int assetIndex) {
        stopSound();
        try {
            player = Manager.createPlayer("device://tone");
            // The tone sequence must be set while the player is realized but not yet prefetched or
            // started.
            player.realize();
            ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
            toneControl.setSequence(assets[assetIndex]);
            setVolume(saveData[3]);
            player.start();
        } catch (Exception ex) {
        }
    }
    private static void playSoundEffect(int soundIndex, int loopCount) {
        byte type = cellPacket[soundIndex];
        // When saveData[0] is 0 sound is off, and a type of 0 has no sound.
        if (saveData[0] == 0 || type == 0) {
            return;
        }
        stopSound();
        short assetIndex = cellCounts[40 + soundIndex];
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
        currentSoundIndex = soundIndex;
    }
    private static void stopIfCurrent(int soundIndex) {
        if (soundIndex == currentSoundIndex) {
            stopSound();
        }
    }
    private static void stopSound() {
        // Nothing happens until a sound has been started and sound has been initialised.
        if (currentSoundIndex != -1 && muted != false) {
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
     * The bits follow the Graphics anchors: 1 is horizontal centre and 8 is right, while 2 is
     * vertical centre and 32 is bottom. Otherwise the offset is 0, meaning left or top.
     */
    private static int alignX(int anchor, int size) {
        if ((anchor & 1) == 1) {
            return size >> 1;
        }
        if ((anchor & 8) != 0) {
            return size;
        }
        return 0;
    }
    private static int alignY(int anchor, int size) {
        if ((anchor & 2) == 2) {
            return size >> 1;
        }
        if ((anchor & 32) != 0) {
            return size;
        }
        return 0;
    }
    private static void drawText(int style, String text, int x, int y, int anchor) {
        // The low 7 bits of style choose the font, and the bits 512 and 1024 add effects.
        setFont(graphics, style & 127);
        int oldColor = graphics.getColor();
        // The shadow and outline use textColor, while the main text uses the colour the Graphics
        // had on entry, which is restored first.
        graphics.setColor(textColor);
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
    private static int textWidth(int style, String text) {
        Font localFont = getFont(style);
        return localFont.stringWidth(text);
    }
    /**
     * Ids 0 and 16 give the small plain system font, 1 gives medium bold, and 2 gives large bold.
     * Any other id returns null.
     */
    private static Font getFont(int style) {
        int fontId = style & 127;
        switch (fontId) {
            case 1:
                return font2;
            case 2:
                return fontLarge;
            case 16:
                return font3;
            case 0:
                return font;
            default:
                return null;
        }
    }
    private static void setFont(Graphics g, int size) {
        size &= 127;
        // The cache is keyed on the Graphics, the frame counter and the font id, so the font is
        // applied again at least once per frame and whenever the target changes.
        if (currentGraphics == g && fontStamp == cellGap && fontIndex == size) {
            return;
        }
        currentGraphics = g;
        fontStamp = cellGap;
        fontIndex = size;
        g.setFont(getFont(size));
    }
    private static int getFontHeight(int style) {
        int fontId = style & 127;

        switch (fontId) {
            case 1:
                return font2.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return font3.getHeight();
            case 0:
                return font.getHeight();
            default:
                // Unknown ids return -1 instead of a height.
                return -1;

        }
    }
    /**
     * The clip is stored over screenWidth and screenHeight, replacing their 176x220 starting
     * values, and applyClip reapplies whatever was stored last.
     */
    private static void setClip(int x, int y, int width, int height) {
        clipX2 = x;
        clipY2 = y;
        screenWidth = width;
        screenHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX2, clipY2, screenWidth, screenHeight);
    }
    private static void initTiming() {
        // The milliseconds are truncated to int, and the later subtractions still give correct
        // differences across wraparound while the gap stays under about 24.8 days.
        frameCount = (int) System.currentTimeMillis();
        elapsedMs = 0;
        tickCount = 0;
        animStep = 0;
        resetTiming();
    }
    private static void resetTiming() {
        cellGap = 0;
        pressCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        paused = false;
        // elapsedMs is set to the real time since initTiming, so resetting does not make the clock
        // jump.
        elapsedMs = (int) System.currentTimeMillis() - frameCount;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkPhase = true;
        cursorX2 = 0;
    }
    // Smooths the frame time over the last four frames
    private static void updateTiming() {
        cellGap++;
        animStep = elapsedMs;
        tickCount = (int) System.currentTimeMillis() - frameCount;
        // delta2 compares real time with the previous smoothed time, so a clock jump of more than
        // a second in either direction can be detected.
        int delta2 = tickCount - animStep;
        int i = 0;
        while (true) {
            // frameTimes is a four-slot window in which older entries shift down and the newest
            // goes to index 3.
            if (i >= 3) {
                frameTimes[3] = tickCount;
                if (pressCount < 4) {
                    pressCount++;
                }
                // pressCount counts the filled slots, up to 4, so the oldest valid time is
                // frameTimes[4 - pressCount]. Times of 0, 40, 80 and 120 give (120 - 0) / 4 = 30.
                averageDelta = (tickCount - frameTimes[4 - pressCount]) / pressCount;
                frameDelta = elapsedMs;
                elapsedMs += averageDelta;
                // After adding the average step, the smoothed time closes a quarter of its gap to
                // real time: smoothed 100 and real 140 give 110.
                elapsedMs += tickCount - elapsedMs >> 2;
                frameDelta = elapsedMs - frameDelta;
                // A jump of more than a second is replaced by a fixed 10 ms step.
                if (delta2 < -1000 || delta2 > 1000) {
                    frameDelta = 10;
                }
                if (frameDelta < 0) {
                    frameDelta = 0;
                }
                if (gameRunning) {
                    if (!paused) {
                        // accumulatedTime advances only while the game is running and not paused.
                        accumulatedTime += frameDelta;
                    }
                }
                // blinkPhase flips once more than 300 ms of smoothed time has passed since the
                // last flip.
                if (elapsedMs - cursorX2 > 300) {
                    blinkPhase = !blinkPhase;
                    cursorX2 = elapsedMs;
                }
                return;
            }
            frameTimes[i] = frameTimes[i + 1];
            i++;
        }
    }
    private static void loadOptions() {
        saveData = loadRecord("ropt");
        // A record that is missing or not exactly 7 bytes long is replaced with the defaults.
        if (saveData == null || saveData.length != 7) {
            saveData = new byte[7];
            for (int i = 0; i < 7; i++) {
                saveData[i] = 0;
            }
            saveData[0] = 1;
            saveData[1] = 1;
            saveData[2] = 1;
            saveData[3] = 0;
        }
        // The stored volume moves to defaultVolume and saveData[3] becomes 0, the value setVolume
        // is then given when a sound starts.
        defaultVolume = saveData[3];
        saveData[3] = 0;
    }
    private static void saveOptions() {
        saveRecord("ropt", saveData);
    }
    private static void loadResources() {
        try {
            openResource("i", 0L);
            // Resource "i" holds 17 sound type bytes, then 199 shorts, then 38 ints, in that
            // order.
            cellPacket = new byte[17];
            readFully(0, 17, cellPacket);
            // 11 * 17 + 12 = 199 shorts. Among them, 32 onward bound the image groups, 36 to 37
            // hold the sound counts, 38 to 39 the first sound of each group, and 40 to 56 each
            // sound's asset slot.
            cellCounts = new short[11 * 17 + 12];
            for (int i = 0; i < 199; i++) {
                cellCounts[i] = resourceStream.readShort();
            }
            // The ints from 4 onward hold each sound's start offset, and 21 to 37 hold the sound
            // lengths.
            gridCells = new int[7 + 31];
            for (int i = 0; i < 38; i++) {
                gridCells[i] = resourceStream.readInt();
            }

            closeResourceStream();
        } catch (IOException ioe) {
        }
    }
}
