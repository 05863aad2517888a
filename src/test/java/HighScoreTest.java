/*
 * Checks the high-score table through its menu and through the game's own score path.
 * gameOverWithScore ends a new game at once with a chosen score by pausing on GameTest's plain
 * board and forcing a rescan. The table then either asks for a name or goes back to the main menu.
 * Other tests fill the table directly through recordScore and loadScores, and a restart shows what
 * record 4200 keeps.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The high-score table: its menu, the name entry after a game over, reset and record 4200. */
class HighScoreTest {

    @AfterAll
    static void end() {
        Phone.stop();
    }

    /** From the main menu, ends a new game with the given score: the board left has no line. */
    static void gameOverWithScore(int score) {
        Phone.choose(1);
        GameTest.waitForPlay();
        GameTest.pauseOnPlainBoard();
        // The score is set while paused, so it is the one game over sees; the rescan then finds no
        // line.
        PuzzleCanvas.currentScore = score;
        PuzzleCanvas.needsRescan = true;
        Phone.press(Phone.SOFT_RIGHT);
    }

    static void assertRow(int row, String rankAndName, String score) {
        // Each row shows rank and name in labels and the score in descriptions.
        assertEquals(rankAndName, PuzzleCanvas.labels[row].trim());
        assertEquals(score, PuzzleCanvas.descriptions[row]);
    }

    @Test
    void highScoresMenuShowsTheTenRowsAndGoesBack() {
        Phone.toMainMenu();
        Phone.choose(2);
        assertEquals(5, Phone.menu());
        // All ten rows show even when empty, each with a score of 0.
        assertEquals(10, PuzzleCanvas.lineCount);
        assertRow(0, "1.", "0");
        assertRow(9, "10.", "0");
        // DOWN then UP brings the scroll back to the top.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(0, PuzzleCanvas.scrollPos);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
    }

    @Test
    void aHighScoreAsksForANameThatEntersTheTableAndSurvivesARestart() {
        Phone.toMainMenu();
        gameOverWithScore(5000);
        Phone.waitFor("the name entry", () -> PuzzleCanvas.inputActive);
        // Multi-tap: two presses of '2' give B; after RIGHT, '2' gives A, and a different key,
        // '6', starts a new letter by itself, M.
        Phone.press('2');
        Phone.press('2');
        assertEquals("B", PuzzleCanvas.inputText);
        Phone.press(Phone.RIGHT);
        Phone.press('2');
        Phone.press('6');
        assertEquals("BAM", PuzzleCanvas.inputText);
        // After LEFT, three presses of '6' leave O as the last letter.
        Phone.press(Phone.LEFT);
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        assertEquals("BAO", PuzzleCanvas.inputText);
        Phone.press(Phone.FIRE);
        // A qualifying score ends in the high-score menu at depth 1 with the new row on top.
        Phone.menuAfterGame("the high scores", 1);
        assertEquals(5, Phone.menu());
        assertTrue(PuzzleCanvas.newHighScore);
        assertRow(0, "1. BAO", "5000");
        // The restart reads the table back from the record store.
        Phone.stop();
        Phone.start();
        assertEquals(5000, PuzzleCanvas.highScores[0]);
        assertEquals("BAO", PuzzleCanvas.highScoreNames[0]);
        // Answers the sound question, then skips the intro.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> !PuzzleCanvas.introActive && PuzzleCanvas.menuDepth == 0);
        gameOverWithScore(6000);
        Phone.waitFor("the name entry", () -> PuzzleCanvas.inputActive);
        // the last name is offered again
        assertEquals("BAO", PuzzleCanvas.inputText);
        Phone.press(Phone.FIRE);
        Phone.menuAfterGame("the high scores", 1);
        assertRow(0, "1. BAO", "6000");
        assertRow(1, "2. BAO", "5000");
    }

    @Test
    void aScoreThatDoesNotBeatTheTenthGoesBackToTheMenu() {
        Phone.toMainMenu();
        for (int i = 0; i < 10; i++) {
            // Ten entries of 5000 fill the table; an equal score ranks below them, so another 5000
            // does not enter.
            Phone.call("recordScore", 0, "P" + i, 5000, 0, 0, null);
        }
        gameOverWithScore(5000);
        Phone.menuAfterGame("the main menu", 0);
        assertFalse(PuzzleCanvas.newHighScore);
    }

    @Test
    void scoresAreRankedHighestFirstAndTheTenthDropsOff() {
        Phone.toMainMenu();
        int[] scores = {500, 900, 700, 900, 100, 200, 300, 400, 600, 800};
        for (int i = 0; i < scores.length; i++) {
            Phone.call("recordScore", 0, "N" + i, scores[i], 0, 0, null);
        }
        // an equal score goes below the one already there
        assertEquals("N1", PuzzleCanvas.highScoreNames[0]);
        assertEquals("N3", PuzzleCanvas.highScoreNames[1]);
        // recordScore returns -1 for a score that does not enter and the rank index otherwise: 850
        // goes in at 2, below both 900s.
        assertEquals(-1, Phone.call("recordScore", 0, "LOW", 100, 0, 0, null));
        assertEquals(2, Phone.call("recordScore", 0, "NEW", 850, 0, 0, null));
        // With 850 inserted, the old tenth score, 100, drops off and 200 is last.
        assertEquals(200, PuzzleCanvas.highScores[9]);
        assertEquals(3, PuzzleCanvas.highScores[12]);
        assertEquals(10, PuzzleCanvas.highScores[19]);
        // saved in record 4200 and read back
        PuzzleCanvas.highScores[0] = 0;
        Phone.call("loadScores", 0);
        assertEquals(900, PuzzleCanvas.highScores[0]);
        assertEquals("NEW", PuzzleCanvas.highScoreNames[2]);
    }

    @Test
    void resettingTheTableEmptiesTheHighScoresMenu() {
        Phone.toMainMenu();
        Phone.call("recordScore", 0, "ANN", 700, 0, 0, null);
        // Options, reset, FIRE to confirm, SOFT_RIGHT back to the main menu, then the high scores.
        Phone.choose(3);
        Phone.choose(7);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
        assertRow(0, "1.", "0");
    }
}
