/*
 * Drives the app through the Phone harness from the main menu into a game against the computer,
 * placing each penguin with FIRE where the cursor starts. Once a move is picked, reflection sinks
 * every free floe except the first target and sets scores and floe counts so that the move ends
 * the game tied. The pop-ups shown on top are recorded as title and text until the results screen
 * appears, and the draw banner must come right before the achievement. A Survival results table is
 * then built directly to check its order and highlighting.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** A game against the computer ends level, with few fish: the draw banner, then the achievement pop-up; a Survival results table. */
public class GameEndJobTest {
    /**
     * Static, so the static turn helper can read the view's interactive flag.
     */
    private static Object view;

    @Test
    public void drawWithFewFishEarnsHungryPenguin() throws Exception {
        Phone.toMenu();
        set(null, "MenuScreen", "optionC", false);
        set(null, "GameEngine", "lowTurnWarning", false);
        // Resets saved slots and state, so the menus and achievements start from the same point.
        OptionsJobTest.call("SlotScreen", "resetSlots", null);
        OptionsJobTest.call("DiceGameScene", "resetState", null);
        ((String[]) Phone.get("SlotScreen", "slotNames"))[0] = "Ann";
        // The counter before the game; the draw must raise it by one.
        Object shares = Phone.get("GameEngine", "shareCount");
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        if (((Vector) Phone.get(Phone.get("PenguinsCanvas", "playMenu"), "items")).size() == 3) {
            Phone.press(Phone.DOWN); // not Continue
        }
        Phone.press(Phone.FIRE);
        // State 5 appears only sometimes and is confirmed with SOFT1.
        if (Phone.state() == 5) {
            Phone.press(Phone.SOFT1);
        }
        // States 6 and 7 each wait for a SOFT1 before the game starts in state 10.
        for (int s = 6; s < 8; s++) {
            Phone.waitFor(s);
            Phone.press(Phone.SOFT1);
        }
        Phone.waitFor(10);
        Object engine = Phone.get("PenguinsCanvas", "gameScene"), level = Phone.get(engine, "level");
        Object[] p = (Object[]) Phone.get(level, "players");
        Object board = Phone.get(level, "board"), tiles[][] = (Object[][]) Phone.get(board, "tiles");
        view = Phone.get(engine, "board");
        // turn returns true while placing and false once the human must move.
        while (turn()) {
            Phone.press(Phone.FIRE); // placed where the cursor starts: a free one-fish floe
        }
        Phone.press(Phone.FIRE); // a penguin picked; Board.clearTile sinks all floes but its first target
        Object to = ((Vector) Phone.get(PauseJobTest.top(), "pathList")).elementAt(0);
        // Cells run over the 8 by 8 grid as column i / 8 and row i % 8; floes holding a penguin
        // stay.
        for (int i = 0; i < 64; i++) {
            Object t = tiles[i / 8][i % 8];
            if (t != null && t != to && Phone.get(t, "content") == null) {
                board.getClass().getMethod("clearTile", int.class, int.class).invoke(board, i / 8, i % 8);
            }
        }
        set(to, "Tile", "kind", (byte) 0);
        set(to, "Tile", "fish", (byte) 2);
        // For p[0], 3 plus the 2 fish on the target gives 5, and 5 plus 1 floes gives 6.
        for (int i = 0; i < 2; i++) { // after the move, 5 fish and 6 floes each
            set(p[i], "CardPile", "score", 3 + 2 * i);
            set(p[i], "CardPile", "placedCount", 5 + i);
        }
        set(view, "Board2", "cursorPos", Phone.get(to, "row"));
        set(view, "Board2", "cursorLine", Phone.get(to, "column"));
        // Moves onto the target the cursor was set to, which leaves no moves and ends the game.
        Phone.press(Phone.FIRE);

        Vector seen = new Vector(); // each pop-up shown on top, closed with OK
        // Polls every 50 ms, for up to 10 seconds, until the results screen is on top.
        for (int i = 0; i < 200 && !PauseJobTest.topName().equals("HighScoreMenu"); i++) {
            Thread.sleep(50);
            if (PauseJobTest.topName().equals("TimedScene")) {
                Object menu = Phone.get(PauseJobTest.top(), "menu");
                Vector items = (Vector) Phone.get(menu, "items");
                String text = String.join(" ", (String[]) Phone.get(items.lastElement(), "options")).replaceAll("\\s+", " ");
                // Entries whose first item shows gui image 19 are marked with *.
                boolean star = Phone.get(items.firstElement(), "image") == ((Object[]) Phone.get("PenguinsCanvas", "guiImages"))[19];
                seen.addElement((star ? "*" : "") + Phone.get(menu, "title") + "|" + text.trim());
                assertTrue((Boolean) Phone.get(menu, "shown"));
                Phone.press(Phone.SOFT1);
            }
        }
        // The draw banner names both players after the shared fish.
        int draw = seen.indexOf("Game over|A draw! The fish are shared by Ann, " + Phone.get(p[1], "name") + ".");
        assertTrue(seen.toString(), draw >= 0);
        assertEquals("*Hungry penguin|Only 5 fish this time. Still hungry?", seen.elementAt(draw + 1));
        assertEquals(Boolean.TRUE, Phone.get("GameEngine", "lowTurnWarning"));
        assertEquals((Integer) shares + 1, Phone.get("GameEngine", "shareCount"));
        Phone.press(Phone.SOFT1); // no winner: on to the scores, Achievements shows it
        Phone.waitFor(12);
        assertEquals(Boolean.TRUE, Phone.get(Phone.get(Phone.get("PenguinsCanvas", "scoresScreen"), "hintItem"), "visible"));

        // in Survival the last to move wins and heads the results, alone highlighted, though the other has more fish
        set(level, "GameState", "mode", 2);
        set(p[1], "CardPile", "score", 9);
        // A four-slot winners array with only p[0] set, passed with a count of 1.
        Object[] winners = (Object[]) java.lang.reflect.Array.newInstance(Phone.type("CardPile"), 4);
        winners[0] = p[0];
        Object results = Phone.type("HighScoreMenu").getConstructors()[0].newInstance(engine, winners, 1);
        assertSame(p[0], ((Object[]) Phone.get(results, "entries"))[0]);
        // p[1]'s 9 fish neither put it first nor highlight it.
        assertEquals("[true, false]", java.util.Arrays.toString((boolean[]) Phone.get(results, "highlighted")));
    }

    /** Placing (true) or moving, once it is the human's turn. */
    private static boolean turn() throws Exception {
        // Polls up to 600 times at 50 ms, closing banners, until a placing or move screen is on
        // top and the view is interactive.
        for (int i = 0; i < 600; i++) {
            String name = PauseJobTest.topName();
            if (name.matches("NearestItemState|MoveSelector") && (Boolean) Phone.get(view, "interactive")) {
                return name.startsWith("N");
            }
            if (name.equals("TimedScene")) {
                Phone.press(Phone.SOFT1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError(PauseJobTest.topName());
    }

    /**
     * Writes a declared field by reflection; a null object sets a static field.
     */
    private static void set(Object o, String type, String name, Object value) throws Exception {
        java.lang.reflect.Field f = Phone.type(type).getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
