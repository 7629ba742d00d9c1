import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The pause menu in a game: Options, Help, Scores, Quit game with its confirm; Play then Continue resumes it. */
public class PauseJobTest {
    /** Screens on top of the running game: the first element is the one that has the keys. */
    static Object top() throws Exception {
        Object engine = Phone.get("PenguinsCanvas", "gameScene");
        // No game scene or an empty stack gives null, and topName then gives "".
        Vector stack = engine == null ? null : (Vector) Phone.get(engine, "screenStack");
        return stack == null || stack.isEmpty() ? null : stack.firstElement();
    }

    static String topName() throws Exception {
        Object top = top();
        return top == null ? "" : top.getClass().getName();
    }

    /** The running game, read back with the model's own reader and described as a saved game must keep it. */
    static String game() throws Exception {
        Object engine = Phone.get("PenguinsCanvas", "gameScene");
        // The level's class belongs to the emulator's loader, so it is written by reflection and
        // read back with this loader's GameState.
        Object level = engine.getClass().getMethod("getLevel").invoke(engine);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        level.getClass().getMethod("writeTo", DataOutputStream.class).invoke(level, new DataOutputStream(bytes));
        return Play.describe(GameState.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), -1));
    }

    private static int pauseState() throws Exception {
        // The state of the top screen. Pause menu values are 0 for the menu, 2, 1, 3 for its pages
        // and 4 for the quit confirm.
        return ((Integer) Phone.get(top(), "state")).intValue();
    }

    /** From the main menu, a new game against the computer with us first, up to our second placement. */
    static void newGame() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(6);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // Player 1, the human, goes first
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        Phone.press(Phone.FIRE, 2); // the banner, then our first penguin
        // Up to ten seconds for the computer's placement, seen as the placement screen on top and
        // round 1 in the game.
        for (int i = 0; i < 40 && !(topName().equals("NearestItemState") && game().indexOf("round 1") > 0); i++) {
            Thread.sleep(250); // the computer places its first penguin
        }
        assertEquals("NearestItemState", topName());
        assertTrue(game().indexOf("round 1") > 0);
    }

    @Test
    public void pauseMenuQuitsSavedAndContinueResumesTheSameGame() throws Exception {
        Phone.toMenu();
        newGame();
        String before = game();

        Phone.press(Phone.SOFT2);
        assertEquals("PauseMenuScene", topName());
        // Menu order: each DOWN moves to the next item, so after three the cursor is on Quit game.
        int[] opens = {2, 1, 3}; // Options, Help, Scores
        for (int i = 0; i < opens.length; i++) {
            Phone.press(Phone.FIRE);
            assertEquals(opens[i], pauseState());
            Phone.press(Phone.SOFT2);
            assertEquals(0, pauseState());
            // Without the pause a key sent too early could be lost.
            Thread.sleep(300); // the menu settles, so the next key is not lost on a busy machine
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // Quit game, then No
        assertEquals(4, pauseState());
        Phone.press(Phone.SOFT2);
        assertEquals(0, pauseState());
        Phone.press(Phone.FIRE); // Quit game, then Yes
        Phone.press(Phone.SOFT1);
        Phone.waitFor(3);

        Phone.press(Phone.FIRE); // Play: Continue is the first item
        Phone.waitFor(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        // The game read back after Continue must equal the one that was quit.
        assertEquals(before, game());
        Phone.press(Phone.FIRE); // "It's Player 1's turn", then the same placement goes on
        assertEquals("NearestItemState", topName());
    }
}
