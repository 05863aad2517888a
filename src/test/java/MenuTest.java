/*
 * Drives start-up, the main and option menus, the help pages and exit through Phone key presses,
 * then reads the game's static fields and the options record ropt. Each test begins on fresh
 * record stores; several restart the MIDlet on the stores just written to show that the settings
 * last. DeviceControl's static fields let the tests read the vibration length and the backlight
 * level.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.nokia.mid.ui.DeviceControl;

/** Start-up, the menus and the options, played through the keys of the running MIDlet. */
class MenuTest {

    @AfterAll
    static void end() {
        Phone.stop();
    }

    @Test
    void soundQuestionYesTurnsSoundOnAndTheIntroEndsByItself() {
        Phone.startFresh(true);
        // Yes turns sound on (setting 0) and sets the volume to 64 (setting 3).
        assertEquals(1, PuzzleCanvas.settings[0]);
        assertEquals(64, PuzzleCanvas.settings[3]);
        long start = System.currentTimeMillis();
        Phone.waitFor("the main menu", () -> !PuzzleCanvas.introActive);
        // With no key pressed, the intro runs for more than four seconds before the menu.
        assertTrue(System.currentTimeMillis() - start > 4000);
        // the menu music starts in menu 0
        Phone.waitFor("the menu music", () -> PuzzleCanvas.currentSoundIndex == 0);
        assertEquals(0, Phone.menu());
    }

    @Test
    void soundQuestionNoKeepsSoundOffAndAKeySkipsTheIntro() {
        Phone.startFresh(false);
        assertEquals(0, PuzzleCanvas.settings[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> !PuzzleCanvas.introActive);
        assertEquals(0, Phone.menu());
        // With sound off nothing plays, so the index stays at -1.
        assertEquals(-1, PuzzleCanvas.currentSoundIndex);
        // the answer is in ropt once the MIDlet has stopped
        Phone.stop();
        assertEquals(0, Phone.record("ropt")[0]);
    }

    @Test
    void mainMenuListsShownItemsAndWrapsAround() {
        Phone.toMainMenu();
        // Continue (item 0) is not listed while no game is saved
        assertEquals(6, PuzzleCanvas.menuCount);
        assertEquals(1, Phone.item());
        // UP on the first listed item wraps to the last, item 5, and DOWN wraps back.
        Phone.press(Phone.UP);
        assertEquals(5, Phone.item());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.item());
        // the digit keys bound in the key table move the cursor too
        Phone.press('8');
        assertEquals(2, Phone.item());
        Phone.press('2');
        assertEquals(1, Phone.item());
    }

    @Test
    void volumeSliderStepsWrapsAndIsKeptAfterARestart() {
        Phone.toMainMenu();
        Phone.choose(3);
        assertEquals(1, Phone.menu());
        assertEquals(8, Phone.item());
        // The first options item, 8, is the volume. FIRE swaps 64 and 0, and 0 also turns sound
        // off; RIGHT wraps 64 to 0, and LEFT wraps 0 to 64 and then steps down by 8: 56, 48.
        Phone.press(Phone.FIRE);
        assertEquals(0, PuzzleCanvas.settings[3]);
        assertEquals(0, PuzzleCanvas.settings[0]);
        Phone.press(Phone.FIRE);
        assertEquals(64, PuzzleCanvas.settings[3]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, PuzzleCanvas.settings[3]);
        Phone.press(Phone.LEFT);
        assertEquals(64, PuzzleCanvas.settings[3]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(48, PuzzleCanvas.settings[3]);
        // The options record already holds 48 before the MIDlet stops.
        assertEquals(48, Phone.record("ropt")[3]);
        Phone.stop();
        Phone.start();
        // FIRE answers the sound question; the volume read at start-up is still 48.
        Phone.press(Phone.FIRE);
        assertEquals(48, PuzzleCanvas.settings[3]);
    }

    @Test
    void vibrationAndBacklightTogglesAreKeptAfterARestart() {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.choose(10);
        assertEquals(0, PuzzleCanvas.settings[1]);
        // Cleared so that the check below sees only the vibration that the toggle starts.
        DeviceControl.vibraDuration = 0;
        Phone.press(Phone.FIRE);
        assertEquals(1, PuzzleCanvas.settings[1]);
        // Turning vibration on buzzes once for 150.
        assertEquals(150, DeviceControl.vibraDuration);
        Phone.choose(11);
        assertEquals(0, PuzzleCanvas.settings[2]);
        assertEquals(0, DeviceControl.lightsLevel);
        Phone.press(Phone.FIRE);
        // Backlight on sets level 100; the second FIRE turns it off again, which the restart shows
        // as 0.
        assertEquals(100, DeviceControl.lightsLevel);
        Phone.press(Phone.FIRE);
        Phone.stop();
        Phone.start();
        assertEquals(1, PuzzleCanvas.settings[1]);
        assertEquals(0, PuzzleCanvas.settings[2]);
    }

    @Test
    void helpPagesScrollLineByLineAndGoBack() {
        Phone.toMainMenu();
        Phone.choose(4);
        assertEquals(4, Phone.menu());
        // Item 17 opens a text page, menu 6, drawn in menu mode 1.
        Phone.choose(17);
        assertEquals(6, Phone.menu());
        assertEquals(1, PuzzleCanvas.menuMode);
        assertTrue(PuzzleCanvas.maxScroll > 0, "the page is longer than the screen");
        Phone.press(Phone.DOWN);
        assertEquals(1, PuzzleCanvas.textScroll);
        // Two presses of UP from 1 stop at 0, and maxScroll + 1 presses of DOWN stop at maxScroll.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, PuzzleCanvas.textScroll);
        for (int i = 0; i <= PuzzleCanvas.maxScroll; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(PuzzleCanvas.maxScroll, PuzzleCanvas.textScroll);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, Phone.menu());
        Phone.press(Phone.SOFT_RIGHT);
        // Item 6 leads to menu 3, also a text page.
        Phone.choose(6);
        assertEquals(3, Phone.menu());
        assertEquals(1, PuzzleCanvas.menuMode);
    }

    @Test
    void resetScoresAsksFirst() {
        Phone.toMainMenu();
        PuzzleCanvas.highScores[0] = 900;
        PuzzleCanvas.highScoreNames[0] = "ANN";
        Phone.choose(3);
        Phone.choose(7);
        assertTrue(PuzzleCanvas.dialogOpen);
        // The question is text 37 with a ? added.
        assertEquals(Phone.text(37) + "?", PuzzleCanvas.dialogText);
        // SOFT_RIGHT answers no and keeps the scores.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(PuzzleCanvas.dialogOpen);
        assertEquals(900, PuzzleCanvas.highScores[0]);
        // The first FIRE asks again on the still-selected item 7 and the second answers yes; the
        // menu stays at options, 1.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(PuzzleCanvas.dialogOpen);
        assertEquals(0, PuzzleCanvas.highScores[0]);
        assertEquals("", PuzzleCanvas.highScoreNames[0]);
        assertEquals(1, Phone.menu());
    }

    @Test
    void exitAsksFirstThenEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.choose(5);
        assertTrue(PuzzleCanvas.dialogOpen);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(PuzzleCanvas.dialogOpen);
        assertEquals(0, Phone.menu());
        Thread game = PuzzleCanvas.thread;
        // Set just before exit, to show that exit writes the options.
        PuzzleCanvas.settings[5] = 3;
        // FIRE asks the exit question again and the next FIRE confirms.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game thread to end", () -> !game.isAlive());
        // The game clears its thread field when the loop ends.
        assertNull(PuzzleCanvas.thread);
        assertEquals(3, Phone.record("ropt")[5]);
    }

    @Test
    void destroyAppStopsTheSoundAndSavesTheOptions() {
        Phone.toMainMenu();
        // The menu music, sound 0, is playing.
        assertEquals(0, PuzzleCanvas.currentSoundIndex);
        PuzzleCanvas.settings[5] = 4;
        Phone.stop();
        assertEquals(-1, PuzzleCanvas.currentSoundIndex);
        assertNull(PuzzleCanvas.player);
        // destroyApp writes the whole settings array as record 1 of ropt.
        assertArrayEquals(PuzzleCanvas.settings, Phone.record("ropt"));
    }
}
