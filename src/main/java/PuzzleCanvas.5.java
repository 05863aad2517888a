import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas implements Runnable
{
    /**
     * The same record is used for the 64 board cells and the 40 animation slots.
     */
    static final class Cell
    {
        public int count;
        public int value;
        public int flags;
        public int posX;
        public int posY;
        public int targetX;
        public int targetY;
        public int frame;
        public int timer;
        public int delay;
        public int type;
    }

    public static int[] imagePixels;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte TRNS_TAG[] = "tRNS".getBytes();
    public static final byte IEND_TAG[] = "IEND".getBytes();
    public static final byte IDAT_TAG[] = "IDAT".getBytes();
    public static int chunkLength;
    public static Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int elapsed;
    public static boolean paused;
    public static boolean gameRunning;
    public static int clipX;
    public static int clipY;
    public static byte stringBuffer[];
    public static int[] lookupTable;
    public static boolean audioReady;
    public static boolean loaded;
    public static String strings[] = new String[68];
    public static int bonusTypes[] = new int[20];
    public static boolean bonusFlags[] = new boolean[20];
    public static Graphics graphics;
    public static DataInputStream dataIn;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static int[] slotX = new int[5];
    public static int[] slotY = new int[5];
    public static int[] keyMap = new int[8];
    public static String hints[];
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keyFire;
    public static int keySoftLeft;
    public static int keySoftRight;
    public static int keyNum0;
    public static int keyNum1;
    public static int keyNum2;
    public static int keyNum3;
    public static int keyNum4;
    public static int keyNum5;
    public static int keyNum6;
    public static int keyNum7;
    public static int keyNum8;
    public static int keyNum9;
    // 40 records of 14 ints: type, y range, x range, speed, origin x, origin y,
    // current x, current y, frame, expiry, first frame, last frame, frame delay, next frame time
    public static int[] particles;
    public static int comboCount2;
    // 12 records of 4 ints: x, y, number, expiry
    public static int[] rankTable;
    public static int cellCount;
    public static boolean dialogVisible;
    public static String dialogText2;
    public static int dialogState;
    public static int dialogMode;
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
    public static int background[];
    public static int[] lanes;
    public static int[] laneX;
    public static int[] heightTable;
    public static Cell[] cells;
    public static Cell[] animationsB;
    public static int panelX;
    public static int footerY;
    public static int bestChain;
    public static int displayedScore;
    public static int collectedCount;
    public static boolean[] alive;
    public static int[] menuX;
    public static int[] menuY;
    public static int animPhase;
    public static int hitCount;
    public static int completedSets;
    public static int multiplier;
    public static boolean boardChanged;
    public static boolean pauseRequested;
    public static boolean animationActive;
    public static boolean needsRescan;
    public static boolean bonusPending;
    public static int cursorCol;
    public static int cursorRow;
    public static int ammo;
    public static int lastTickClock;
    public static int boardX;
    public static int boardY;
    public static boolean backgroundDrawn;
    public static int boardWidth;
    public static int boardHeight;
    public static boolean initialized;
    public static int menuWidth;
    public static int gameState;
    public static int elapsedFrames;
    public static int speedScale;

    private static final int MENU_ITEMS = 6;
    private static final int PARTICLE_SIZE = 14;
    private static final int PARTICLE_NUM2 = 40;
    private static final int RANK_SIZE = 4;
    private static final int RANK_NUM = 12;
    /**
     * Must equal RANK_NUM * RANK_SIZE.
     */
    private static final int INDEX_MAX = 48;
    private static final int CELL_COUNT = 64;
    private static final int DIALOG_SPEED = 600;
    private static final int DIALOG_DELAY = 3000;
    private static final int STATE_NORMAL = 1;
    private static final int FONT_DEFAULT = 0;
    private static final int PARTICLE_TYPE_FOLLOW = 1;
    private static final int PARTICLE_TYPE_ARC = 2;
    private static final int PARTICLE_TYPE_SPARK = 4;
    private static final int ALIGN_HCENTER = 1;
    private static final int ALIGN_VCENTER = 2;
    private static final int ALIGN_LEFT = 4;
    private static final int ALIGN_RIGHT = 8;
    private static final int ALIGN_TOP = 16;
    private static final int ALIGN_BOTTOM = 32;
    private static final int SCREEN_W = 176;
    private static final int COLOR_DARK = 0x959595;
    private static final int COLOR_LIGHT = 0xDADADA;

    private static int spawnParticle(int x, int y, int count, int move_type, int color, int delay)
    {
        // Slots form a ring of 40 reused in order. The 41st spawn overwrites slot 0 whether or not
        // it is still live. The return value is the array offset (slot * 14), not the slot number.
        int i = comboCount2 * PARTICLE_SIZE;
        if(++comboCount2 == PARTICLE_NUM2)
            comboCount2 = 0;
        particles[i] = PARTICLE_TYPE_SPARK;
        particles[i + 1] = move_type;
        particles[i + 2] = count;
        particles[i + 3] = 0;
        particles[i + 4] = x;
        particles[i + 5] = y;
        particles[i + 6] = x;
        particles[i + 7] = y;
        particles[i + 8] = color;
        particles[i + 9] = elapsed + delay;
        particles[i + 10] = color;
        particles[i + 11] = color;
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
            // The arc is a parabola over a run of dist units. x2 goes from -(dist >> 13) at the
            // origin to +(dist >> 13) at the far end, so y equals the height at both ends and 0 at
            // the midpoint. For example, with dist = 81920 and height 30, the point is at originY
            // at both ends and 30 units higher halfway.
            int x2 = 2 * (x - particles[i + 4]) - dist >> 13;
            int y2 = dist >> 13;
            int y3 = y2 * y2;
            // A run shorter than 8192 gives y2 = 0, so the divisor is forced to 1 to avoid an
            // ArithmeticException.
            if(y3 == 0)
                y3 = 1;
            int y = x2 * x2 * particles[i + 1] / y3;
            return (particles[i + 5] - particles[i + 1]) + y;
        } else
        {
            return 0;
        }
    }

    private static void updateParticles()
    {
        int size = PARTICLE_NUM2 * PARTICLE_SIZE;
        for(int i = 0; i < size; i += PARTICLE_SIZE)
        {
            // Expiry only zeroes the type field. The other fields keep stale values until the slot
            // is reused.
            if(elapsed > particles[i + 9])
                removeParticle(i);
            else
            {
                if(particles[i + 12] > 0 && elapsed > particles[i + 13])
                {
                    // A first frame of -1 makes the frame follow the remaining lifetime instead of
                    // stepping. Field 12 acts as a 16.16 slope, and it is recomputed every 10 time
                    // units.
                    if(particles[i + 10] == -1)
                    {
                        particles[i + 13] = elapsed + 10;
                        particles[i + 8] = particles[i + 11] - (particles[i + 12] * (particles[i + 9] - elapsed) >> 16);
                    } else
                    {
                        // Steps one frame per delay. Past the last frame, a negative first frame
                        // ends the particle; otherwise the animation loops back to the first
                        // frame.
                        particles[i + 13] = elapsed + particles[i + 12];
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
                        // Offsets are reduced by 1024 so the squared sum stays within int range.
                        // When n comes out 0, the particle does not move this step.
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
                            n = sqrt(dx0 * dx0 + dy0 * dy0) >> 4;
                        if(n != 0)
                        {
                            x += (dl * dx0) / n;
                            y += (dl * dy0) / n;
                        }
                        // These clamps stop the move at the target instead of overshooting it.
                        // Once both coordinates match, the next update clears the type.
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
                    // Sparks jitter around their origin on every update. A zero x or y range makes
                    // % throw ArithmeticException.
                    int x = (particles[i + 2] >> 1) - nextRandom() % particles[i + 2];
                    int y = (particles[i + 1] >> 1) - nextRandom() % particles[i + 1];
                    particles[i + 6] = particles[i + 4] + x;
                    particles[i + 7] = particles[i + 5] + y;
                }
            }
        }

    }

    private static void drawParticles()
    {
        int size = PARTICLE_NUM2 * PARTICLE_SIZE;
        int left = (SCREEN_W - boardWidth) >> 1;
        setClip(left, 0, boardWidth, 220);
        for(int i = 0; i < size; i += PARTICLE_SIZE)
        {
            if(particles[i] == 0)
                continue;
            int x = toScreenX(particles[i + 6]);
            int y = toScreenY(particles[i + 7]);
            drawImageAligned(particles[i + 8], x, y, ALIGN_HCENTER|ALIGN_VCENTER, 0);
            // The bounds check runs after drawing, so an off-screen particle is still drawn once
            // before its slot is cleared.
            if(x < -22 || x > 198 || y < -27 || y > 247)
                removeParticle(i);
        }

        setClip(0, 0, SCREEN_W, 220);
    }

    private static void resetSparks()
    {
        cellCount = 0;
        // The 48 ints are 12 records of 4. Clearing each expiry hides every record.
        if(rankTable == null)
            rankTable = new int[INDEX_MAX];
        for(int i = 0; i < RANK_NUM; i++)
            rankTable[(i * RANK_SIZE) + 3] = 0;

    }

    private static void releaseSparks()
    {
        rankTable = null;
        rankTable = null;
    }

    private static int addSpark(int x, int y, int n)
    {
        // cellCount is the ring cursor for these 12 records. The return value is the slot number,
        // not the offset.
        int i = cellCount << 2;
        rankTable[i] = fromScreenX(x);
        rankTable[i + 1] = fromScreenY(y);
        rankTable[i + 2] = n;
        // Numbers live 700 units of elapsedFrames and rise by speedScale * 80 per update.
        rankTable[i + 3] = elapsedFrames + 700;
        if(++cellCount == RANK_NUM)
            cellCount = 0;
        return i >> 2;
    }

    private static void updateSparks()
    {
        for(int i = 0; i < INDEX_MAX; i += RANK_SIZE)
        {
            if(rankTable[i + 3] > elapsedFrames)
                rankTable[i + 1] -= speedScale * 80;
            else
                rankTable[i + 3] = 0;
        }

    }

    private static void drawSparks()
    {
        setClip(boardX + 4, boardY + 4, 152, 152);
        for(int i = 0; i < INDEX_MAX; i += 4)
            if(rankTable[i + 3] > elapsedFrames)
            {
                int x = toScreenX(rankTable[i]);
                int y = toScreenY(rankTable[i + 1]);
                drawNumber(rankTable[i + 2], x, y, ALIGN_HCENTER|ALIGN_VCENTER, 79);
            }

        setClip(0, 0, SCREEN_W, 220);
    }

    // Digits are drawn right to left, so the anchor point is first moved to the right edge.
    private static void drawNumber(int n, int x, int y, int alignment, int font)
    {
        // A do-while always draws at least one digit, so 0 draws as one glyph. font is the image
        // index of digit 0.
        int width = measureNumber(n, font);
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
            drawImageAligned(font + k, x, y, anchor, 0);
            x -= getImageWidth(font + k);
        } while(n > 0);
    }

    private static int measureNumber(int n, int font)
    {
        int w = 0;
        do
        {
            int t = n % 10;
            n /= 10;
            w += getImageWidth(font + t);
        } while(n > 0);
        return w;
    }

    private static void setupDialog(int y, int w, int h)
    {
        resetDialog();
        dialogTop = y;
        dialogHeight = h;
        dialogWidth = w;
        // A text line is taken as font height minus 2. For example, h = 16 and font height 14 give
        // rest y = y + 3 and border 2.
        dialogRestY = y + ((h - (getFontHeight(FONT_DEFAULT) - 2)) >> 1) + 1;
        dialogBorder = ((h - (getFontHeight(FONT_DEFAULT) - 2)) + 1) >> 1;
        // A zero width or height hides the dialog; layoutScreen passes zeros when there is no room
        // below the board.
        dialogVisible = w > 0 && h > 0;
        // A box no taller than a text line would get border 0. It grows by 2 so a 1-pixel border
        // fits.
        if(dialogBorder == 0)
        {
            dialogHeight += 2;
            dialogBorder = 1;
        }
    }

    private static void setDialogState(int state)
    {
        dialogState = state;
        // Level 54 shows the multiplier at request time, not when it is displayed; the text adds
        // 1.
        if(dialogState == 54)
            dialogLevel = multiplier;
    }

    private static void resetDialog()
    {
        dialogText2 = null;
        dialogState = -1;
        dialogDeadline = elapsedFrames;
    }

    private static void advanceDialog()
    {
        if(!dialogVisible)
            return;
        int state = dialogState;
        // The pending state is consumed before the switch. Only cases 55 and 57 queue a follow-up
        // (56 and 58).
        dialogState = -1;
        switch(state)
        {
        case 52:
            dialogText2 = strings[52];
            dialogMode = 3;
            break;

        case 53:
            dialogText2 = strings[53];
            dialogMode = -1;
            break;

        case 54:
            dialogText2 = replacePlaceholder(strings[54], new StringBuffer().append(dialogLevel + 1).toString(), 1);
            dialogMode = 0;
            break;

        case 55:
            dialogText2 = strings[55];
            dialogMode = 0;
            dialogState = 56;
            break;

        case 56:
            dialogText2 = strings[56];
            // Messages 56, 57 and 58 alternate between sliding in from below (-1) and from above
            // (1).
            dialogMode = dialogMode == -1 ? 1 : -1;
            break;

        case 57:
            dialogText2 = strings[57];
            dialogMode = dialogMode == -1 ? 1 : -1;
            dialogState = 58;
            break;

        case 58:
            dialogText2 = replacePlaceholder(strings[58], new StringBuffer().append(bestChain).toString(), 1);
            dialogMode = dialogMode == -1 ? 1 : -1;
            break;

        case 59:
            dialogText2 = strings[59];
            dialogMode = 0;
            break;

        default:
            dialogText2 = null;
            break;
        }
        // Text wider than the box minus its border is forced into horizontal scrolling.
        if(textWidth(FONT_DEFAULT, dialogText2) > dialogWidth - dialogBorder)
            dialogMode = 3;
        int tw = textWidth(FONT_DEFAULT, dialogText2);
        switch(dialogMode)
        {
        case 3:
            dialogY = dialogRestY;
            // Scrolling starts the text fully left of the box. For example, with width 160 and
            // text width 200, the start x is 88 - 80 - 200 = -192.
            bonusTimer = 88 - (dialogWidth >> 1) - tw;
            dialogSpeed = (((PuzzleCanvas.SCREEN_W - bonusTimer) << 16) / 6000);
            dialogDeadline = elapsedFrames + 6000;
            break;

        case 1:
            bonusTimer = PuzzleCanvas.SCREEN_W - tw >> 1;
            dialogY = dialogTop - dialogHeight;
            dialogSpeed = (dialogHeight << 16) / DIALOG_SPEED;
            dialogDeadline = elapsedFrames + DIALOG_SPEED;
            break;

        case 0:
            bonusTimer = PuzzleCanvas.SCREEN_W - tw >> 1;
            dialogY = dialogRestY;
            // Mode 0 appears at the rest line at once and is then handled as -1, so only its exit
            // slides.
            dialogMode = -1;
            dialogSpeed = (dialogHeight << 16) / DIALOG_SPEED;
            dialogDeadline = elapsedFrames + DIALOG_DELAY;
            break;

        case -1: 
            bonusTimer = PuzzleCanvas.SCREEN_W - tw >> 1;
            dialogY = dialogTop + dialogHeight;
            dialogSpeed = (dialogHeight << 16) / DIALOG_SPEED;
            dialogDeadline = elapsedFrames + DIALOG_SPEED;
            break;
        }
    }

    private static void updateDialog()
    {
        if(!dialogVisible)
            return;
        // With no text, a queued state is shown first. Otherwise, while bestChain is positive in
        // normal play, 57 is queued again, so the 57/58 pair repeats.
        if(dialogText2 == null)
        {
            if(dialogState >= 0)
                advanceDialog();
            else
            if(bestChain > 0 && gameState == STATE_NORMAL)
                dialogState = 57;
            return;
        }
        // Speeds are 16.16 fixed point, so h is the distance still to travel in pixels. For a
        // height of 16 the speed is 1747, and with 300 units left h = 1747 * 300 >> 16 = 7.
        int h = (dialogSpeed * (dialogDeadline - elapsedFrames)) >> 16;
        switch(dialogMode)
        {
        // Mode -1 rises from below to the rest line and holds for DIALOG_DELAY. During the last
        // DIALOG_SPEED units it keeps rising out of the box. Mode 1 is the mirror image.
        case -1: 
            if(dialogY > dialogRestY)
            {
                dialogY = dialogRestY + h;
                if(dialogY <= dialogRestY || elapsedFrames >= dialogDeadline)
                {
                    dialogY = dialogRestY;
                    dialogDeadline = elapsedFrames + DIALOG_DELAY;
                }
            } else
            if(elapsedFrames > dialogDeadline - DIALOG_SPEED)
                dialogY = (dialogRestY - dialogHeight) + h;
            break;

        case 1:
            if(dialogY < dialogRestY)
            {
                dialogY = dialogRestY - h;
                if(dialogY >= dialogRestY || elapsedFrames >= dialogDeadline)
                {
                    dialogY = dialogRestY;
                    dialogDeadline = elapsedFrames + DIALOG_DELAY;
                }
            } else
            if(elapsedFrames > dialogDeadline - DIALOG_SPEED)
                dialogY = (dialogRestY + dialogHeight) - h;
            break;
        default:
            break;

        case 3:
            // x runs linearly to the box's right edge (88 + width / 2), reaching it at the
            // deadline.
            bonusTimer = (PuzzleCanvas.SCREEN_W >> 1) + (dialogWidth >> 1) - h;
            break;
        }
        // Dropping the text lets the next update pick up whatever state is queued.
        if(elapsedFrames > dialogDeadline)
            dialogText2 = null;
    }

    private static void drawDialogBox()
    {
        if(!dialogVisible)
            return;
        int x = dialogTop;
        int y = PuzzleCanvas.SCREEN_W - dialogWidth >> 1;
        graphics.setColor(COLOR_DARK);
        graphics.fillRect(y, x, dialogWidth, dialogHeight);
        graphics.setColor(0);
        graphics.fillRect(y + dialogBorder, x + dialogBorder, dialogWidth - 2 * dialogBorder, dialogHeight - 2 * dialogBorder);
        if(dialogBorder == 2)
        {
            graphics.setColor(COLOR_LIGHT);
            graphics.drawRect(y, x, dialogWidth - 1, dialogHeight - 1);
        } else
        if(dialogBorder > 2)
        {
            graphics.setColor(COLOR_LIGHT);
            graphics.drawRect(y + 1, x + 1, dialogWidth - 3, dialogHeight - 3);
        }
    }

    private static void drawDialogText()
    {
        if(!dialogVisible)
            return;
        if(dialogText2 != null)
        {
            int x = 88 - (dialogWidth >> 1);
            // The clip keeps scrolling text inside the border; 88 is half of the 176 screen width.
            setClip(x + dialogBorder, dialogTop + dialogBorder, dialogWidth - 2 * dialogBorder, dialogHeight - 2 * dialogBorder);
            graphics.setColor(16777215);
            drawText(FONT_DEFAULT, dialogText2, bonusTimer, dialogY - 1, ALIGN_TOP|ALIGN_LEFT);
            setClip(0, 0, SCREEN_W, 220);
        }
    }

    private static void prepareGame()
    {
        // Setting initialized makes the next startGame build tables and layout, and nulling the
        // pools forces them to be reallocated.
        initialized = true;
        menuX = new int[MENU_ITEMS];
        menuY = new int[MENU_ITEMS];

        cells = null;
        animationsB = null;
        alive = null;
        particles = null;
        rankTable = null;
    }

    private static void startGame()
    {
        if(initialized)
        {
            laneX = new int[8];
            heightTable = new int[8];
            lanes = new int[5];
            laneX[0] = 3;
            laneX[1] = 233;
            laneX[2] = 10;
            laneX[3] = 247;
            laneX[4] = 17;
            laneX[5] = 240;
            laneX[6] = 24;
            laneX[7] = 254;
            heightTable[0] = 119;
            heightTable[1] = 127;
            heightTable[2] = 159;
            heightTable[3] = 151;
            heightTable[4] = 143;
            heightTable[5] = 135;
            heightTable[6] = 167;
            heightTable[7] = 175;
            lanes[0] = 0;
            lanes[1] = 0;
            lanes[2] = 1;
            lanes[3] = 1;
            lanes[4] = 2;
            // Tables, background and layout are built only on the first start after prepareGame.
            // Later starts only reset state.
            background = loadIntChunk(0, 62, 480, (int[])null);

            backgroundDrawn = false;
            layoutScreen();
            initialized = false;
        }
        resetBoard();
        displayedScore = 0;
        boardHeight = 0;
        collectedCount = 0;
        completedSets = 0;
        hitCount = 0;
        multiplier = 0;
        boardChanged = false;
        needsRescan = false;
        pauseRequested = false;
        bonusPending = false;
        animationActive = false;
        ammo = 0;
        lastTickClock = 0;
        cursorCol = 4;
        cursorRow = 4;
        animPhase = -1;

        // Pools are kept between games and rebuilt only after endGame or prepareGame has nulled
        // them.
        if(cells == null)
        {
            cells = new Cell[CELL_COUNT];
            for(int i = 0; i < CELL_COUNT; i++)
            {
                cells[i] = new Cell();
                cells[i].flags = 512;
            }

        }
        if(animationsB == null)
        {
            animationsB = new Cell[PARTICLE_NUM2];
            for(int i = 0; i < PARTICLE_NUM2; i++)
            {
                animationsB[i] = new Cell();
                animationsB[i].flags = 0;
            }

        }
        if(alive == null)
            alive = new boolean[6];
        // alive holds 6 entries, matching MENU_ITEMS.
        for(int i = 0; i < MENU_ITEMS; i++)
            alive[i] = false;
        resetSparks();
        resetParticles();
    }

    private static void endGame()
    {
        for(int i = 0; i < CELL_COUNT; i++)
            cells[i] = null;

        for(int i = 0; i < PARTICLE_NUM2; i++)
            animationsB[i] = null;

        cells = null;
        animationsB = null;
        alive = null;
        cells = null;
        animationsB = null;
        alive = null;
        releaseSparks();
        releaseParticles();
    }

    private static void layoutScreen()
    {
        boardWidth = 176;
        boardX = 8;
        if(boardX < 0)
            boardX = 0;
        // With boardWidth fixed at 176, 8 + 176 exceeds 172, so boardX ends as 0.
        if(boardX + 176 > (PuzzleCanvas.SCREEN_W >> 1) + (boardWidth >> 1) - 4)
        {
            int dx = boardWidth - 176;
            if(dx < 0)
                dx = 0;
            boardX = 0 - (dx / 6);
            if(boardX < 0)
                boardX = 0;
        }
        int mx = (PuzzleCanvas.SCREEN_W >> 1) + (boardWidth >> 1);
        // Addition binds before the shift: (0 + 160 + 176 - 15) >> 1 = 160.
        panelX = boardX + 160 + mx - 15 >> 1;
        if(panelX > 161)
            panelX = 161;
        int decorH = 177;
        int decorY = 0;
        int decorW = 0;
        int decorEnabled = 0;
        if(191 + (getFontHeight(FONT_DEFAULT) - 2) <= 220)
        {
            decorEnabled = 1;
            decorY = boardWidth;
            decorW = 29;
            // decorW is at most 29 and at most one text line plus 6. It is then bumped so decorW
            // minus the line height is even and the text centers on whole pixels.
            if(getFontHeight(FONT_DEFAULT) - 2 + 6 < decorW)
                decorW = getFontHeight(FONT_DEFAULT) - 2 + 6;
            if(((decorW - (getFontHeight(FONT_DEFAULT) - 2)) & 1) == 1)
                decorW++;
             decorH += decorW;
        }
        // For example, font height 14 gives decorW 18, boardY (206 - 195) >> 1 = 5, plus 17 = 22.
        boardY = (206 - decorH) >> 1;
        if(boardY < 0)
            boardY = 0;
        int iy = 17;
        boardY += iy;
        footerY = boardY + 80 + 80;
        if(footerY > 220 - 14)
            footerY = 220 - 14;
        int itemSize = 16;
        if(decorEnabled != 0)
        {
            int itemsY = boardY + 160;
            int avail = 206 - itemsY;
            // Items are centered in the space left below the board, up to y 206. With boardY 22,
            // itemsY goes from 182 to 185.
            if(decorW < avail)
                itemsY += (avail - decorW) >> 1;
            setupDialog(itemsY, decorY, decorW);
        } else
        {
            setupDialog(0, 0, 0);
        }
        menuX[0] = 88 - (boardWidth >> 1) + 8;
        menuX[1] = menuX[0] + 8 + 12;
        menuX[2] = menuX[1] + 8 + 15;
        menuX[3] = menuX[2] + 8 + 13;
        menuX[4] = menuX[3] + 8 + 10;
        menuX[5] = menuX[4] + 8 + 14;
        // The subtraction binds before the shift, so a 16-pixel item is centered in the strip
        // above the board: (22 - 16) >> 1 = 3.
        menuY[0] = boardY - itemSize >> 1;
        menuY[1] = boardY - itemSize >> 1;
        menuY[2] = boardY - itemSize >> 1;
        menuY[3] = boardY - itemSize >> 1;
        menuY[4] = boardY - itemSize >> 1;
        menuY[5] = boardY - itemSize >> 1;
        menuWidth = boardWidth - 45 - 45;
        if(menuWidth > 160)
            menuWidth = 160;
        // setTargetImage and resetTarget bracket drawScene(true), so only that call draws into
        // image 289.
        createBlankImage(289, SCREEN_W, 220);
        setTargetImage(289);
        drawScene(true);
        backgroundDrawn = true;
        resetTarget();
    }

    /**
     * Cells are column-major with 8 rows; col and row must be 0..7 or the array access throws.
     */
    private static int getCellFlags(int col, int row)
    {
        return cells[col * 8 + row].flags;
    }

    private static boolean isCellPassable(int col, int row)
    {
        int flags = cells[col * 8 + row].flags;
        // Bit 1 set and bit 0x10 clear; isCellEmpty requires both clear.
        return (flags & 1) != 0 && (flags & 0x10) == 0;
    }

    private static boolean isCellEmpty(int col, int row)
    {
        int flags = cells[col * 8 + row].flags;
        return (flags & 1) == 0 && (flags & 0x10) == 0;
    }

    private static boolean hasCellHazard(int col, int row)
    {
        int flags = cells[col * 8 + row].flags;
        return (flags & 0x1c0) != 0;
    }

    private static boolean hasCellMark(int col, int row)
    {
        int flags = cells[col * 8 + row].flags;
        return (flags & 0x80) != 0;
    }

    private static boolean isCellRevealed(int col, int row)
    {
        int flags = cells[col * 8 + row].flags;
        return (flags & 0x10) != 0;
    }

    private static boolean isCellFlagged(int col, int row)
    {
        int flags = cells[col * 8 + row].flags;
        return (flags & 0x20) != 0;
    }

    private static int getCellValue(int col, int row)
    {
        return cells[col * 8 + row].value;
    }

    private static int getCellCount(int col, int row)
    {
        return cells[col * 8 + row].count;
    }

    private static void setCellState(int col, int row, int state)
    {
        int c = col * 8 + row;
        int oldFlags = cells[c].flags;
        // Masking with -8 clears the low three bits before the new state is ORed in. A state
        // outside 0..7 would also set higher flag bits.
        cells[c].flags = cells[c].flags & -8 | state;
        // While any of bits 0x1c0 is set, the new state is stored but no effect or frame change
        // follows.
        if((cells[c].flags & 0x1c0) != 0)
            return;
        // The bonus effect fires only when bit 2 goes from clear to set, never when it is already
        // set.
        if((oldFlags & 2) == 0 && (state & 2) != 0)
            startBonusEffect(col, row, state);
        setCellFrame(c, state, oldFlags);
    }
}
