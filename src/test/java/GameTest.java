/*
 * Plays whole games on the running MIDlet through Phone and checks the game's static fields. Each
 * test restarts on fresh record stores and gets to play. It then pauses with SOFT_RIGHT so the
 * game thread leaves the board alone while the test writes cells, cursor and counters directly,
 * and resumes with SOFT_RIGHT again. sameRefills fixes the random draws so refills make no runs of
 * their own. Every check after a resume waits on state that the game loop sets, since all play
 * happens on the game thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** New game, level select, continue, play, level complete, game over and pause. */
class GameTest {

    /**
     * Ends the game thread of the MIDlet that the last test left running.
     */
    @AfterAll
    static void end() {
        Phone.stop();
    }

    /** New game from the main menu, up to the first moment the player can move. */
    static void newGame() {
        // On fresh record stores item 1 goes straight into level 1; with maxLevel raised it opens
        // menu 9 instead, as the level-select test shows.
        Phone.toMainMenu();
        Phone.choose(1);
        waitForPlay();
    }

    static void waitForPlay() {
        // State 1 is play. The loop must be running with no board change or rescan pending and
        // every cell at rest, so later presses and board edits start from a still board.
        Phone.waitFor("play", () -> PuzzleCanvas.gameRunning && PuzzleCanvas.gameState == 1
                && !PuzzleCanvas.boardChanged && !PuzzleCanvas.needsRescan && settled());
    }

    /** No cell is falling, turning, waiting to burst or bursting. */
    static boolean settled() {
        // Any of the listed flag bits on any of the 64 cells means some cell is still moving.
        for (int i = 0; i < 64; i++) {
            if ((PuzzleCanvas.cells[i].flags & (16 | 32 | 256 | 0x1c0)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pauses the game and lays a board with no line of three: colour (a + b) % 3 at cell (a, b),
     * every gem lying across (flag bit 0 clear, linking along b). Resume with Phone.press(SOFT_RIGHT).
     */
    static void pauseOnPlainBoard() {
        // SOFT_RIGHT during play opens the pause menu and stops the loop, and the assert checks
        // this before the board is written behind the game thread's back.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(PuzzleCanvas.gameRunning);
        // (a + b) % 3 makes neighbours differ along both a and b, e.g. row 0 reads 0, 1, 2, 0, 1,
        // 2, 0, 1, so no three in a line share a colour.
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                set(a, b, (a + b) % 3, 0, 0);
            }
        }
        // Clears every item slot's flags; set gives each cell link -1, so no cell points at a slot
        // either.
        for (int i = 0; i < 40; i++) {
            PuzzleCanvas.itemSlots[i].flags = 0;
        }
    }

    /**
     * The plain board plus two possible lines: (0..2, 0) in colour 1, with (0,0) and (1,0)
     * upright, so that turning (2,0) makes a run; and (5..7, 7) in colour 0, all across.
     */
    static void pauseOnBoardWithOneTurnToARun() {
        pauseOnPlainBoard();
        set(0, 0, 1, 0, 1);
        set(1, 0, 1, 0, 1);
        set(2, 0, 1, 0, 0);
        // Colour 0 at (6,7) and (7,7) joins the 0 already at (5,7); the hint test accepts the
        // cursor on this line as well.
        for (int a = 5; a < 8; a++) {
            set(a, 7, 0, 0, 0);
        }
        // Puts the cursor on (2,0), the gem that the next FIRE turns.
        PuzzleCanvas.cursorRow = 2;
        PuzzleCanvas.cursorCol = 0;
    }

    /**
     * From here on the game draws the same number every time during play (a new level's board stays
     * random), so each refill is the same plain gem, lying across (even draw) or upright (odd). After
     * a run along b, upright refills, and after a run along a, refills lying across, make no run of
     * their own on these boards. Phone.start() gives the next MIDlet a new generator.
     */
    static void sameRefills(int draw) {
        // Only nextInt() is replaced; the other Random methods still draw freely.
        PuzzleCanvas.random = new Random() {
            @Override
            public int nextInt() {
                // The state is tested on every draw, so draws outside state 1, such as those for a
                // new level's board, still come from the real generator.
                return PuzzleCanvas.gameState == 1 ? draw : super.nextInt();
            }
        };
    }

    static void set(int a, int b, int colour, int kind, int flags) {
        // Cells are stored row by row on a: (a, b) is index a * 8 + b, so (2, 0) is 16, and a is
        // the cursor row.
        PuzzleCanvas.Cell cell = PuzzleCanvas.cells[a * 8 + b];
        cell.value = colour;
        cell.gemKind = kind;
        cell.flags = flags;
        cell.link = -1;
    }

    @Test
    void newGameStartsAtLevelOneAndTheCursorStaysOnTheBoard() {
        Phone.toMainMenu();
        Phone.choose(1);
        // read before a run that the new board may hold can burst
        assertEquals(1, PuzzleCanvas.currentLevel);
        assertEquals(0, PuzzleCanvas.currentScore);
        waitForPlay();
        assertEquals(19, PuzzleCanvas.requiredSets);
        assertEquals(4, PuzzleCanvas.cursorRow);
        assertEquals(4, PuzzleCanvas.cursorCol);
        // From the middle, (4,4): LEFT gives (4,3), '1' one step up and left to (3,2), '9' one
        // step down and right to (4,3), then DOWN to (5,3).
        Phone.press(Phone.LEFT);
        assertEquals(3, PuzzleCanvas.cursorCol);
        Phone.press('1');
        assertEquals(3, PuzzleCanvas.cursorRow);
        assertEquals(2, PuzzleCanvas.cursorCol);
        Phone.press('9');
        Phone.press(Phone.DOWN);
        assertEquals(5, PuzzleCanvas.cursorRow);
        // Nine rounds of RIGHT and '8' go well past the edge; the cursor stops at (7,7) rather
        // than wrapping.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.RIGHT);
            Phone.press('8');
        }
        assertEquals(7, PuzzleCanvas.cursorRow);
        assertEquals(7, PuzzleCanvas.cursorCol);
    }

    @Test
    void levelSelectStartsTheChosenLevelWithItsPoints() {
        Phone.toMainMenu();
        // With three levels open, New game opens menu 9 with the choice already at the highest, 3.
        PuzzleCanvas.maxLevel = 3;
        Phone.choose(1);
        assertEquals(9, Phone.menu());
        assertEquals(3, PuzzleCanvas.levelNo);
        // SOFT_RIGHT backs out to the main menu, and FIRE on the still-selected item opens the
        // choice again.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.menu());
        Phone.press(Phone.RIGHT);
        assertEquals(3, PuzzleCanvas.levelNo);
        Phone.sleep(300);
        Phone.press(Phone.LEFT);
        assertEquals(2, PuzzleCanvas.levelNo);
        Phone.press(Phone.FIRE);
        assertEquals(2, PuzzleCanvas.currentLevel);
        // Level 2 starts with 5000 points rather than 0.
        assertEquals(5000, PuzzleCanvas.currentScore);
        waitForPlay();
        assertEquals(22, PuzzleCanvas.requiredSets);
    }

    @Test
    void continueResumesTheSavedLevelAndScoreAfterARestart() {
        Phone.toMainMenu();
        // Writes a save for level 4 with 12000 points through the game's own private method; the
        // restart makes the new MIDlet read it.
        Phone.call("saveGame", 4, 12000);
        Phone.stop();
        Phone.start();
        // The first FIRE answers the sound question and the second skips the intro.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", () -> PuzzleCanvas.introReady);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> !PuzzleCanvas.introActive && PuzzleCanvas.menuDepth == 0);
        // With a save, the main menu lists seven items with Continue, item 0, on top; without one
        // it lists six.
        assertEquals(7, PuzzleCanvas.menuCount);
        assertEquals(0, Phone.item());
        Phone.press(Phone.FIRE);
        assertEquals(4, PuzzleCanvas.currentLevel);
        assertEquals(12000, PuzzleCanvas.currentScore);
        waitForPlay();
    }

    @Test
    void turningAGemMakesARunThatBurstsScoresAndIsRefilled() {
        newGame();
        pauseOnBoardWithOneTurnToARun();
        PuzzleCanvas.Cell turned = PuzzleCanvas.cells[2 * 8];
        // Draw 0 gives refills lying across, which make no new run after this run along a.
        sameRefills(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        // Flag bit 0 set means the gem now stands upright.
        Phone.waitFor("the turn", () -> (turned.flags & 1) != 0);
        Phone.waitFor("the burst", () -> PuzzleCanvas.completedSets == 1);
        // Three plain gems at 100 each make 300.
        assertEquals(300, PuzzleCanvas.currentScore);
        waitForPlay();
        for (int a = 0; a < 3; a++) {
            assertEquals(0, PuzzleCanvas.cells[a * 8].flags & (256 | 0x1c0 | 32));
        }
        assertTrue(PuzzleCanvas.gaugeDisplay > 0);
    }

    @Test
    void twoRunsOverTheSameColumnsBothLeaveTheBoard() {
        newGame();
        pauseOnPlainBoard();
        // across in colour 4 at (2, 0..2) and in colour 5 at (5, 0..2), found by the same scan
        for (int b = 0; b < 3; b++) {
            set(2, b, 4, 0, 0);
            set(5, b, 5, 0, 0);
        }
        // Colours 4 and 5 occur nowhere else, so these are the only runs; both lie along b, so
        // upright refills (draw 1) make no new one.
        sameRefills(1);
        // No move is made here; needsRescan makes the loop search the board as written.
        PuzzleCanvas.needsRescan = true;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("both bursts", () -> PuzzleCanvas.completedSets == 2);
        waitForPlay();
        for (int i = 0; i < 64; i++) {
            // A 4 or 5 left anywhere means one of the two runs was not cleared.
            assertTrue(PuzzleCanvas.cells[i].value < 4, "a burst gem is back at " + i);
        }
    }

    @Test
    void runScoringCountsBonusGemsAndTheLevel() {
        newGame();
        pauseOnBoardWithOneTurnToARun();
        // an x2 gem (kind 1, 200 points) in the run at level 4: (100 + 100 + 200) * 2, plus a third
        set(0, 0, 1, 1, 1);
        PuzzleCanvas.currentLevel = 4;
        sameRefills(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the burst", () -> PuzzleCanvas.completedSets == 1);
        assertEquals(800 + 800 * 3 / 3, PuzzleCanvas.currentScore);
    }

    @Test
    void aRunMadeByTheFallScoresDoubleAsACascade() {
        newGame();
        pauseOnPlainBoard();
        // across at (7, 0..2) in colour 2 once (7,2) is turned; across in colour 0 at (5,1), (5,2)
        // and (6,3), which meet when row 7 has burst and the two above fall by one
        set(7, 0, 2, 0, 0);
        set(7, 1, 2, 0, 0);
        set(7, 2, 2, 0, 1);
        set(5, 1, 0, 0, 0);
        set(5, 2, 0, 0, 0);
        set(6, 3, 0, 0, 0);
        set(6, 7, 0, 0, 0);
        set(7, 7, 0, 0, 0);
        // The colour-0 cells at (6,7) and (7,7) rebuild the spare possible line of the one-turn
        // board, so a move is still left after the cascade.
        PuzzleCanvas.cursorRow = 7;
        PuzzleCanvas.cursorCol = 2;
        // Both runs lie along b, so upright refills add no run.
        sameRefills(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the cascade", () -> PuzzleCanvas.completedSets == 2);
        // The first run scores 300 and the cascade run counts double, 600, for 900 in all.
        assertEquals(300 + 300 * 2, PuzzleCanvas.currentScore);
        // Ticker text 54 carries a %1 that the game fills with the combo count, here 2.
        Phone.waitFor("the combo ticker", () -> Phone.text(54).replace("%1", "2").equals(PuzzleCanvas.dialogMessage));
    }

    @Test
    void allSixTreasuresGiveTheBonus() {
        newGame();
        pauseOnBoardWithOneTurnToARun();
        // (0,0) carries the treasure of column 5; the other five are already found
        set(0, 0, 1, 3, 1);
        // Link 0 ties (0,0) to item slot 0, which the next lines set up as its treasure.
        PuzzleCanvas.cells[0].link = 0;
        PuzzleCanvas.Cell treasure = PuzzleCanvas.itemSlots[0];
        treasure.flags = 1;
        treasure.gemKind = 3;
        treasure.frame = 106;
        treasure.endFrame = 106;
        treasure.time = PuzzleCanvas.accumulatedTime;
        // Markers 0 to 4 lit and a count of 5 make this treasure the sixth.
        for (int i = 0; i < 5; i++) {
            PuzzleCanvas.markerLit[i] = true;
        }
        PuzzleCanvas.collectedCount = 5;
        sameRefills(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the burst", () -> PuzzleCanvas.completedSets == 1);
        // The run's 1200 lands first; the 25000 bonus comes on a later frame, hence the second
        // wait.
        assertEquals(1200, PuzzleCanvas.currentScore);
        Phone.waitFor("the treasure", () -> PuzzleCanvas.currentScore == 1200 + 25000);
        // Collecting all six sets the count back to 0 and leaves marker 5 unlit.
        assertEquals(0, PuzzleCanvas.collectedCount);
        assertFalse(PuzzleCanvas.markerLit[5]);
    }

    @Test
    void stonesRefuseToTurn() {
        newGame();
        pauseOnBoardWithOneTurnToARun();
        set(2, 0, 1, 4, 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        // The stone stays as laid, flags 0, and sound 4 plays instead.
        assertEquals(0, PuzzleCanvas.cells[2 * 8].flags);
        assertEquals(4, PuzzleCanvas.currentSoundIndex);
    }

    @Test
    void possibleLinesAreFoundAndStonesOnlyCountWhenTheyLieAlongTheLine() {
        newGame();
        pauseOnPlainBoard();
        // findMatches(-1) counts possible lines; the plain board has none.
        assertEquals(0, Phone.call("findMatches", -1));
        // three stones along a at b = 3, lying across: they can never make that line
        for (int a = 2; a < 5; a++) {
            set(a, 3, 6, 4, 0);
            set(a, 2, (a + 2) % 3, 0, 1);
        }
        // Stones lying across at (2..4, 3) give no line along a.
        assertEquals(0, Phone.call("findMatches", -1));
        for (int a = 2; a < 5; a++) {
            set(a, 3, 6, 4, 1);
            set(a, 2, (a + 2) % 3, 0, 0);
        }
        // Turned upright, the same three stones make one line.
        assertEquals(1, Phone.call("findMatches", -1));
        // a wild gem (colour 7) makes a line with any two neighbours, one line each way
        set(6, 6, 7, 5, 0);
        // A wild gem at (6,6) adds one line along a and one along b: 1 + 2 = 3.
        assertEquals(3, Phone.call("findMatches", -1));
    }

    @Test
    void hintCostsPointsAndPointsTheCursorAtAGemToTurn() {
        newGame();
        pauseOnBoardWithOneTurnToARun();
        PuzzleCanvas.cursorRow = 4;
        PuzzleCanvas.cursorCol = 4;
        // 2400 is below the hint's price, so the score stays, ticker text 59 shows and the cursor
        // does not move.
        PuzzleCanvas.currentScore = 2400;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2400, PuzzleCanvas.currentScore);
        Phone.waitFor("the ticker", () -> Phone.text(59).equals(PuzzleCanvas.dialogMessage));
        assertEquals(4, PuzzleCanvas.cursorRow);
        PuzzleCanvas.currentScore = 3000;
        Phone.press(Phone.SOFT_LEFT);
        // At 3000 the hint takes 2500, leaving 500, and sets cursorHint.
        assertEquals(500, PuzzleCanvas.currentScore);
        assertTrue(PuzzleCanvas.cursorHint);
        // The cursor lands on a gem of either prepared line: (2,0), or one of (5..7, 7).
        boolean first = PuzzleCanvas.cursorRow == 2 && PuzzleCanvas.cursorCol == 0;
        boolean second = PuzzleCanvas.cursorRow >= 5 && PuzzleCanvas.cursorCol == 7;
        assertTrue(first || second, "cursor at " + PuzzleCanvas.cursorRow + "," + PuzzleCanvas.cursorCol);
    }

    @Test
    void levelCompleteSavesTheGameAndStartsTheNextLevel() throws IOException {
        newGame();
        pauseOnBoardWithOneTurnToARun();
        // One set short of the level's target, so this run completes the level.
        PuzzleCanvas.completedSets = PuzzleCanvas.requiredSets - 1;
        sameRefills(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level complete", () -> PuzzleCanvas.gameState == 3);
        // State 3 with popup 2 is the level-complete screen.
        assertEquals(2, PuzzleCanvas.popupType);
        // The save holds two ints: the next level, 2, and the score so far, 300.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(Phone.record("savegame")));
        assertEquals(2, save.readInt());
        assertEquals(300, save.readInt());
        // Byte 6 of the options record is 1 while a save exists and 0 after game over.
        assertEquals(1, Phone.record("ropt")[6]);
        // read before a run that the new board may hold can burst
        Phone.waitFor("level 2", () -> PuzzleCanvas.currentLevel == 2
                && (PuzzleCanvas.gameState == 4 || PuzzleCanvas.gameState == 1));
        assertEquals(0, PuzzleCanvas.completedSets);
        assertEquals(22, PuzzleCanvas.requiredSets);
        // Options byte 5 follows the new level up to 2.
        assertEquals(2, Phone.record("ropt")[5]);
    }

    @Test
    void gameOverWhenNoLineCanBeMadeClearsTheSaveAndReturnsToTheMenu() {
        newGame();
        // A save is written first so that the test can see game over clear it.
        Phone.call("saveGame", 2, 300);
        pauseOnPlainBoard();
        // The rescan finds no possible line on the plain board.
        PuzzleCanvas.needsRescan = true;
        Phone.press(Phone.SOFT_RIGHT);
        // Popup 3 in state 2 is the no-moves notice; popup 0 then follows on the way out.
        Phone.waitFor("no more moves", () -> PuzzleCanvas.gameState == 2 && PuzzleCanvas.popupType == 3);
        assertEquals(0, Phone.record("ropt")[6]);
        Phone.waitFor("game over", () -> PuzzleCanvas.popupType == 0);
        Phone.menuAfterGame("the main menu", 0);
        assertEquals(0, Phone.menu());
        // Leaving the game drops the board.
        assertNull(PuzzleCanvas.cells);
        // Six items, because Continue is hidden once the save is cleared.
        assertEquals(6, PuzzleCanvas.menuCount);
    }

    @Test
    void pauseMenuResumesTheSameBoardAndMainMenuEndsTheGame() {
        newGame();
        // Kept to show that resuming reuses this very board.
        PuzzleCanvas.Cell[] board = PuzzleCanvas.cells;
        int colour = board[9].value;
        Phone.press(Phone.SOFT_RIGHT);
        // Pausing opens menu 2 at depth 0, where SOFT_RIGHT resumes.
        assertEquals(2, Phone.menu());
        assertEquals(0, PuzzleCanvas.menuDepth);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game", () -> PuzzleCanvas.gameRunning);
        // Hiding the screen pauses the game into the same menu.
        Phone.hideAndShow();
        Phone.waitFor("the pause menu", () -> !PuzzleCanvas.gameRunning && Phone.menu() == 2);
        // Item 12 resumes with the board array and its colours unchanged.
        Phone.choose(12);
        Phone.waitFor("the game", () -> PuzzleCanvas.gameRunning);
        assertSame(board, PuzzleCanvas.cells);
        assertEquals(colour, board[9].value);
        Phone.press(Phone.SOFT_RIGHT);
        // Item 13 asks first; FIRE confirms and the game ends into the main menu.
        Phone.choose(13);
        assertTrue(PuzzleCanvas.dialogOpen);
        Phone.press(Phone.FIRE);
        Phone.menuAfterGame("the main menu", 0);
        assertEquals(0, Phone.menu());
    }
}
