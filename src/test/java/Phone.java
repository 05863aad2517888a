/*
 * Runs one real GameMidlet at a time inside MicroEmulator for the tests. start and startFresh
 * launch it, stop ends it through its own exit, and press and hideAndShow feed events to the
 * canvas. waitFor and frames poll the game's static fields until the game thread has caught up.
 * The game's statics are shared with the tests and outlive each MIDlet, so start resets the ones
 * its waits depend on. Events go in only while a paint is pending, so that no key lands in the
 * frame that empties the key queue.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real GameMidlet in MicroEmulator, headless and in-process (system class
 * loader, so the test sees the game's static fields), with file record stores in target/, and
 * presses the game's keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * MicroEmulator keeps its file record stores under this home, in .microemulator.
     */
    static final File HOME = new File("target/phone-home").getAbsoluteFile();

    private Phone() {
    }

    /** Starts the MIDlet on empty record stores and answers the sound question. */
    static void startFresh(boolean sound) {
        stop();
        // Deleting that folder removes every record store, so the game starts as if for the first
        // time.
        deleteAll(new File(HOME, ".microemulator"));
        start();
        press(sound ? FIRE : SOFT_RIGHT);
        waitFor("the intro", () -> !PuzzleCanvas.dialogOpen && PuzzleCanvas.introReady);
    }

    /** Starts fresh and skips the intro to the main menu. */
    static void toMainMenu() {
        startFresh(true);
        press(FIRE);
        waitFor("the main menu", () -> !PuzzleCanvas.introActive && PuzzleCanvas.menuDepth == 0
                && PuzzleCanvas.currentSoundIndex == 0);
    }

    /** Starts the MIDlet on the record stores already there, up to the sound question. */
    static void start() {
        System.setProperty("user.home", HOME.getPath());
        // These statics survive the last MIDlet; clearing them lets the waits below see only the
        // new one, and no fixed generator from sameRefills carries over.
        PuzzleCanvas.dialogOpen = false;
        PuzzleCanvas.introActive = false;
        PuzzleCanvas.instance = null;
        PuzzleCanvas.random = null;
        // Runs the MIDlet headless in this JVM, loading its classes with the system class loader
        // and keeping records in files.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "GameMidlet"});
        waitFor("the sound question", () -> PuzzleCanvas.dialogOpen && PuzzleCanvas.introActive);
        // showNotify clears the keys; the display calls it on its own thread before isShown is true
        waitFor("the screen", () -> PuzzleCanvas.instance != null && PuzzleCanvas.instance.isShown());
        // One more frame, so the loop has run after showNotify.
        frames(PuzzleCanvas.frameCounter, 1);
    }

    /** Ends the MIDlet as the phone does (destroyApp) and waits for its game thread to end. */
    static void stop() {
        Thread game = PuzzleCanvas.thread;
        // There is nothing to stop before the first start or once the thread field is cleared.
        if (game == null || PuzzleCanvas.midlet == null) {
            return;
        }
        PuzzleCanvas.midlet.exit();
        try {
            // Waits at most five seconds; a thread still alive after that is not reported here.
            game.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key and waits until the game loop has finished the frame that took both. */
    static void press(int keyCode) {
        // The game loop empties its key queue at the end of processKeys, so a key queued right then
        // would be lost. Keys go in while a paint is asked for and not done: holding MicroEmulator's
        // paint lock keeps it undone, so the loop stays out of processKeys (or after 200 ms without
        // a paint, when the game is paused or has ended).
        int frame = betweenFrames(() -> {
            PuzzleCanvas.instance.keyPressed(keyCode);
            PuzzleCanvas.instance.keyReleased(keyCode);
        });
        // The loop has taken both events once its queue is empty again.
        waitFor("the key " + keyCode, () -> PuzzleCanvas.keyQueueLength == 0);
        // Waits until the counter is two past the frame the keys came in, so the frame that
        // handled them has finished.
        frames(frame, 2);
    }

    /**
     * Hides and shows the screen, as a call coming in does, while the game loop waits for a paint:
     * a frame run beside leaveGame could see the resume's stateChanged and go back into the game.
     */
    static void hideAndShow() {
        frames(betweenFrames(() -> {
            PuzzleCanvas.instance.hideNotify();
            PuzzleCanvas.instance.showNotify();
        }), 2);
    }

    /** Runs the event under the paint lock while a paint is undone, and returns the frame it came in. */
    private static int betweenFrames(Runnable event) {
        Object lock = paintLock();
        // After 200 ms with no pending paint the event goes in anyway, since a paused or ended
        // game asks for none.
        long end = System.currentTimeMillis() + 200;
        while (true) {
            synchronized (lock) {
                // paintDone false means a paint has been asked for and has not run; holding the
                // lock keeps it that way while the event goes in.
                if (!PuzzleCanvas.paintDone || System.currentTimeMillis() > end) {
                    int frame = PuzzleCanvas.frameCounter;
                    event.run();
                    return frame;
                }
            }
            // Yields outside the lock so that a running paint can finish before the next try.
            Thread.yield();
        }
    }

    /** The lock under which MicroEmulator's event thread runs a paint (EventDispatcher.serviceRepaintsLock). */
    private static Object paintLock() {
        try {
            // Reads Display's private eventDispatcher and its serviceRepaintsLock by reflection; a
            // missing field ends in AssertionError.
            Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
            dispatcher.setAccessible(true);
            Object events = dispatcher.get(Display.getDisplay(PuzzleCanvas.midlet));
            Field lock = events.getClass().getDeclaredField("serviceRepaintsLock");
            lock.setAccessible(true);
            return lock.get(events);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the game loop has started the given number of frames after the frame given. */
    static void frames(int frame, int count) {
        // Also counts as done when the thread field is null (the game ended) or the counter has
        // gone below frame.
        waitFor("the frame", () -> PuzzleCanvas.thread == null || PuzzleCanvas.frameCounter - frame >= count
                || PuzzleCanvas.frameCounter < frame);
    }

    /** Waits until a game has ended into the menu at that depth, and the frame after it has set the menu up. */
    static void menuAfterGame(String what, int depth) {
        waitFor(what, () -> !PuzzleCanvas.gameStarted && PuzzleCanvas.menuDepth == depth);
        // The frame after leaving the game sets up the menu that the test reads next.
        frames(PuzzleCanvas.frameCounter, 1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms and fails after 15 seconds, naming what it waited for.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The current menu id. */
    static int menu() {
        return PuzzleCanvas.menuStack[PuzzleCanvas.menuDepth];
    }

    /** The item id under the menu cursor. */
    static int item() {
        return PuzzleCanvas.menuItems[PuzzleCanvas.menuCursor];
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void choose(int itemId) {
        // At most ten DOWNs, so the item must lie within ten steps of the cursor; otherwise the
        // error names the menu.
        for (int i = 0; i < 10 && item() != itemId; i++) {
            press(DOWN);
        }
        if (item() != itemId) {
            throw new AssertionError("item " + itemId + " is not in menu " + menu());
        }
        press(FIRE);
    }

    /** The text at index of the game's texts. */
    static String text(int index) {
        return PuzzleCanvas.strings[index];
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) {
        try {
            // With false, a missing store is not created; the exception then returns null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Calls one of the game's private static methods (for rule checks on a prepared board). */
    static Object call(String name, Object... args) {
        for (Method m : PuzzleCanvas.class.getDeclaredMethods()) {
            // Takes the first declared method with that name and argument count, without comparing
            // argument types; invoke unboxes the boxed arguments and uses a null target because
            // the methods are static.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static void deleteAll(File f) {
        // listFiles is null for a plain file or a missing path; the children go first because
        // File.delete fails on a folder that is not empty.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
