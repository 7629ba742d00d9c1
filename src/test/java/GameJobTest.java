/*
 * Plays a full game from the main menu through the Phone harness. The human's turns are given by
 * key presses, with the cursor set through the view's fields. It checks a refused placement,
 * placements up to the move phase, a move that scores the target's fish and sinks the floe left,
 * and the computer's answer. It then checks a refused target and a forced last move onto a kind-5
 * floe that ends the game and puts the score first in the high-score table. Helpers wait for
 * screens on the engine's screen stack, find and sink floes, and call methods or set fields by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * A game of a human against a computer player, played with the keys from the main menu: placing (a floe that is not
 * allowed is refused), a move and the computer's answer, a refused target, a rotten-fish floe, the end of the game
 * and the new score in the high-score table.
 */
public class GameJobTest {
    /**
     * Engine, level and view of the running game, read once it starts.
     */
    private Object engine, level, view;

    @Test
    public void humanAgainstComputerPlaysToTheHighScores() throws Exception {
        Phone.toMenu();
        set(null, Phone.type("MenuScreen"), "optionC", Boolean.FALSE);
        call(Phone.type("SlotScreen"), null, "resetSlots");
        call(Phone.type("DiceGameScene"), null, "resetState");
        set(null, Phone.type("DiceGameScene"), "strict", Boolean.FALSE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        // With three items on the play menu, the first is skipped.
        if (((Vector) Phone.get(Phone.get("PenguinsCanvas", "playMenu"), "items")).size() == 3) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // State 5 appears only sometimes and is confirmed with SOFT1.
        if (Phone.state() == 5) {
            Phone.press(Phone.SOFT1);
        }
        Phone.waitFor(6);
        Phone.press(Phone.SOFT1);
        Phone.waitFor(7);
        Phone.press(Phone.SOFT1);
        Phone.waitFor(10);
        engine = Phone.get("PenguinsCanvas", "gameScene");
        level = Phone.get(engine, "level");
        view = Phone.get(engine, "board");
        // The human is the level's root player, and the computer is player 1.
        Object human = call(level, "getRoot");
        Object computer = call(level, "getPlayer", 1);

        // Placing: a two-fish floe is refused with its message, a free one-fish floe is taken.
        waitForTurn("NearestItemState");
        Object two = find(2, null);
        cursorTo(two);
        Phone.press(Phone.FIRE);
        assertMessage();
        // The refused placement left slot 0 empty.
        assertNull(call(human, "getSlot", 0));
        Object selector;
        // waitForTurn also accepts the placing screen, so the loop keeps placing on one-fish floes
        // until a move screen comes up.
        do {
            cursorTo(find(1, null));
            Phone.press(Phone.FIRE);
        } while ("NearestItemState".equals((selector = waitForTurn("MoveSelector")).getClass().getName()));

        // A move: the first target offered; the fish are counted, the floe left sinks, the computer answers.
        Phone.press(Phone.FIRE);
        Object from = call(human, "getSlot", ((Byte) Phone.get(selector, "cursor")).intValue());
        Object to = ((Vector) Phone.get(selector, "pathList")).elementAt(0);
        // Values before the move, compared once the computer has answered.
        int fish = num(to, "fish"), score = num(human, "score"), computerFloes = num(computer, "placedCount");
        cursorTo(to);
        Phone.press(Phone.FIRE);
        selector = waitForTurn("MoveSelector");
        assertEquals(score + fish, num(human, "score"));
        // The floe moved from is sunk (kind -1).
        assertEquals(-1, num(from, "kind"));
        // The computer's placed count rose by one.
        assertEquals(computerFloes + 1, num(computer, "placedCount"));

        // A target out of line is refused with its message; then a rotten-fish floe, the last free one, ends the game.
        Phone.press(Phone.FIRE);
        from = call(human, "getSlot", ((Byte) Phone.get(selector, "cursor")).intValue());
        Vector targets = (Vector) Phone.get(selector, "pathList");
        to = targets.elementAt(0);
        // A free floe that is not among the offered targets.
        cursorTo(find(-2, targets));
        Phone.press(Phone.FIRE);
        assertMessage();
        // The cursor slot, and so the chosen penguin, is unchanged after the refusal.
        assertEquals(from, call(human, "getSlot", ((Byte) Phone.get(selector, "cursor")).intValue()));
        sinkAllBut(to);
        set(to, to.getClass(), "kind", Byte.valueOf((byte) 5));
        set(to, to.getClass(), "fish", Byte.valueOf((byte) 2));
        int[][] values = (int[][]) Phone.get("ScoreBoard", "scoreValues");
        // Three above the top entry of the first table, so the final score ranks first.
        int best = values[0][0] + 3;
        set(human, human.getClass().getSuperclass(), "score", Integer.valueOf(best + 2));
        // The score was set to best + 2, and the final check expects best after the move onto the
        // kind-5 floe with 2 fish.
        cursorTo(to);
        Phone.press(Phone.FIRE);
        // Up to 200 polls of 50 ms, closing banners, until the results screen is on top.
        for (int i = 0; i < 200 && !"HighScoreMenu".equals(top()); i++) {
            dismissBanner();
            Thread.sleep(50);
        }
        assertEquals(best, num(human, "score"));
        assertEquals("HighScoreMenu", top());
        assertTrue(((Boolean) Phone.get(engine, "gameOver")).booleanValue());
        // SOFT1 leads to state 11 and then state 12 before the stored table is read.
        Phone.press(Phone.SOFT1);
        Phone.waitFor(11);
        Phone.press(Phone.SOFT1);
        Phone.waitFor(12);
        assertEquals(best, values[0][0]);
        assertEquals(call(human, "getName"), ((String[][]) Phone.get("ScoreBoard", "scoreNames"))[0][0]);
    }

    private String top() throws Exception {
        // The first element of screenStack is the screen on top.
        Vector stack = (Vector) Phone.get(engine, "screenStack");
        return stack.isEmpty() ? "" : stack.firstElement().getClass().getName();
    }

    private void dismissBanner() throws Exception {
        Vector stack = (Vector) Phone.get(engine, "screenStack");
        if (!stack.isEmpty() && "TimedScene".equals(stack.firstElement().getClass().getName())) {
            Phone.press(Phone.SOFT1);
        }
    }

    /** Waits for the human's screen, dismissing banners and comments; the computer's turns run meanwhile. */
    private Object waitForTurn(String screen) throws Exception {
        // Polls up to 600 times at 50 ms. The placing screen is accepted whatever screen is asked
        // for, and only while the view takes input.
        for (int i = 0; i < 600; i++) {
            Vector stack = (Vector) Phone.get(engine, "screenStack");
            String name = stack.isEmpty() ? "" : stack.firstElement().getClass().getName();
            if ((name.equals(screen) || name.equals("NearestItemState"))
                    && ((Boolean) Phone.get(view, "interactive")).booleanValue()) {
                return stack.firstElement();
            }
            dismissBanner();
            Thread.sleep(50);
        }
        throw new AssertionError("no " + screen + " but " + top());
    }

    private void assertMessage() throws Exception {
        Object box = Phone.get("PenguinsCanvas", "activeDialog");
        assertNotNull(box);
        assertTrue(((Boolean) call(box, "isShown")).booleanValue());
        Phone.press(Phone.SOFT1);
    }

    /** A free floe with the fish given (not in the vector given), or any floe of the layout not in it (fish -2). */
    private Object find(int fish, Vector not) throws Exception {
        // Scans columns and then rows of the 8 by 8 grid; a free floe is kind 0 with no content.
        Object[][] tiles = (Object[][]) Phone.get(Phone.get(level, "board"), "tiles");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                Object t = tiles[x][y];
                if (t != null && num(t, "kind") == 0 && Phone.get(t, "content") == null
                        && (fish == -2 ? !not.contains(t) : num(t, "fish") == fish)) {
                    return t;
                }
            }
        }
        throw new AssertionError("no floe " + fish);
    }

    private void sinkAllBut(Object keep) throws Exception {
        Object[][] tiles = (Object[][]) Phone.get(Phone.get(level, "board"), "tiles");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                Object t = tiles[x][y];
                // Floes with content stay, so penguins keep their floes.
                if (t != null && t != keep && Phone.get(t, "content") == null) {
                    // as Board.clearTile does
                    Object[] links = (Object[]) Phone.get(t, "neighbors");
                    // Each link is cut at both ends, including the neighbour's opposite slot (i +
                    // 3) % 6.
                    for (int i = 0; i < 6; i++) {
                        if (links[i] != null) {
                            ((Object[]) Phone.get(links[i], "neighbors"))[(i + 3) % 6] = null;
                            links[i] = null;
                        }
                    }
                    set(t, t.getClass(), "kind", Byte.valueOf((byte) -1));
                }
            }
        }
    }

    /**
     * Writes the view's fields directly, so no scrolling happens.
     */
    private void cursorTo(Object tile) throws Exception {
        set(view, view.getClass(), "cursorPos", Integer.valueOf(num(tile, "row")));
        set(view, view.getClass(), "cursorLine", Integer.valueOf(num(tile, "column")));
    }

    private static int num(Object owner, String field) throws Exception {
        return ((Number) Phone.get(owner, field)).intValue();
    }

    private static void set(Object owner, Class type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static Object call(Object owner, String name, int... args) throws Exception {
        return call(owner.getClass(), owner, name, args);
    }

    private static Object call(Class type, Object owner, String name, int... args) throws Exception {
        // Searches the class and its superclasses and invokes the first method with this name and
        // number of parameters.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // Each int is boxed as Byte for a byte parameter and as Integer otherwise.
                        values[i] = m.getParameterTypes()[i] == byte.class ? (Object) Byte.valueOf((byte) args[i]) : Integer.valueOf(args[i]);
                    }
                    return m.invoke(owner, values);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
