/*
 * Exercises the special-floe rules directly on the model, without the UI: a standard board, two
 * players with one placed penguin each, and tile kinds set by hand before the engine's branch,
 * landing, move, route and scoring methods are called. JUnit builds a fresh instance for each
 * test, so every test gets its own board and players, and tile changes never carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The special floes' rules in the model, as GameEngine.performAction calls them. */
public class SpecialFloeTest {
    private final Board board = Board.createStandard();
    private final CardPile human = new MenuGroup("H", 1, 0);
    private final CardPile computer = new SelectionPolicy("C", 1, 0);

    /**
     * Cells off the board can come back null, which is why the full-grid scan below checks for
     * null first.
     */
    private Tile at(int x, int y) {
        return board.tileAt(x, y);
    }

    /** One penguin each, placed; the human moves. */
    private GameState start(int mode, int hx, int hy) {
        GameState g = new GameState(mode, new CardPile[] {human, computer}, board, false);
        // The human is placed first and the computer always goes on (0,0), so the turn returns to
        // the human.
        Play.place(g, at(hx, hy));
        Play.place(g, at(0, 0));
        return g;
    }

    @Test
    public void fishingHoleOffersFishFloesOneAndTwoFloesAway() {
        GameState g = start(0, 7, 0);
        Tile hole = at(4, 3);
        hole.setKind((byte) 1);
        at(4, 4).fish = 0;           // eaten, next to the hole
        at(3, 3).setKind((byte) 2);    // springboard, next to the hole
        at(4, 5).setKind((byte) 5);    // rotten fish, two floes away
        // Ring one keeps only the floes with fish among the hole's neighbours: the eaten floe and
        // the springboard drop out, leaving four. Ring two has twelve floes and still counts the
        // rotten-fish floe as one to fish.
        Vector[] rings = g.buildBranches(hole, 1, 2);
        assertEquals(4, rings[0].size());
        assertFalse(rings[0].contains(at(4, 4)) || rings[0].contains(at(3, 3)));
        assertTrue(rings[0].contains(at(4, 2)) && rings[0].contains(at(5, 3)));
        assertEquals(12, rings[1].size());
        assertTrue(rings[1].contains(at(4, 5)) && rings[1].contains(at(2, 3)) && rings[1].contains(at(6, 3)));
        assertFalse(rings[1].contains(at(4, 0)) || rings[1].contains(hole));
    }

    @Test
    public void fishingHoleWithNothingToFishIsUsedUp() {
        GameState g = start(2, 4, 1); // survival: no fish anywhere
        at(4, 3).setKind((byte) 1);
        // Player, then from (4,1) to (4,3). With no fish anywhere in this mode, the hole turns
        // into kind 6 and the penguin stays on it.
        g.performMove(human, 4, 1, 4, 3, 0);
        assertEquals(6, at(4, 3).kind);
        assertEquals(at(4, 3), human.getSlot(0));
    }

    @Test
    public void springboardLandsAsFarAgainOnFreeFloes() {
        GameState g = start(0, 4, 1);
        Tile spring = at(4, 3);
        spring.setKind((byte) 2);
        board.clearTile(4, 5);
        Vector landings = g.findLandings(board, at(4, 1), spring, human);
        // two floes on from the springboard in each direction; (4,1) holds the penguin, (4,5) has sunk
        Tile[] expected = {at(2, 4), at(6, 4), at(6, 2), at(2, 2)};
        // Checking the count as well as each expected tile means no extra landing can pass
        // unnoticed.
        assertEquals(expected.length, landings.size());
        for (int i = 0; i < expected.length; i++) assertTrue(landings.contains(expected[i]));
    }

    @Test
    public void planningARouteOverASpringboardLeavesNoFloeLocked() {
        GameState g = start(0, 4, 1);
        Tile spring = at(4, 3);
        spring.setKind((byte) 2);
        Vector targets = new Vector(); // the springboard and a floe out of line: a route of two, ending on a landing
        targets.addElement(spring);
        targets.addElement(at(7, 5));
        assertEquals(2, PathFinder.findBest(g, at(4, 1), human, targets).length);
        // All 64 cells are scanned as (i/8, i%8), so any lock the route search set must have been
        // released when it returned.
        for (int i = 0; i < 64; i++) {
            assertFalse(at(i / 8, i % 8) != null && at(i / 8, i % 8).locked);
        }
    }

    @Test
    public void crackingFloeSinksThePenguinThatLandsOnIt() {
        GameState g = start(0, 4, 1);
        at(4, 3).setKind((byte) 4);
        g.performMove(human, 4, 1, 4, 3, 0);
        // The penguin leaves its slot, and both the cracked floe and the floe it left sink to kind
        // -1. With its only penguin gone, the human has no legal move.
        assertNull(human.getSlot(0));
        assertEquals(-1, at(4, 3).kind);
        assertEquals(-1, at(4, 1).kind);
        assertNull(at(4, 3).getContent());
        assertEquals(1, g.computeCount(0, 4));
        assertFalse(g.hasLegalMove(human));
    }

    @Test
    public void rottenFishTakePointsAwayDownToNothingAndOnlyFishFloesAndSlidesScore() {
        Tile fish = at(0, 2), slide = at(0, 1), spring = at(2, 4), rotten = at(1, 1), worse = at(3, 1);
        slide.setKind((byte) 3);
        spring.setKind((byte) 2);
        spring.fish = 2;
        rotten.setKind((byte) 5);
        worse.setKind((byte) 5);
        // Running total: 3 from the fish floe, plus 2 from the slide, plus 0 from the springboard
        // despite its two fish, gives 5.
        human.updateScore(fish);    // 3
        human.updateScore(slide);   // + 2
        human.updateScore(spring);  // nothing
        assertEquals(5, human.getScore());
        human.updateScore(rotten);  // - 1
        assertEquals(4, human.getScore());
        worse.fish = 3;
        human.updateScore(worse);   // - 3
        // Worked: 5 - 1 = 4 and 4 - 3 = 1. The second visit finds the floe emptied by the first,
        // so the score stays at 1.
        human.updateScore(worse);   // eaten: nothing left to lose
        assertEquals(1, human.getScore());
        rotten.fish = 3;
        // 1 - 3 would be -2, but the score is held at 0.
        human.updateScore(rotten);  // - 3, not below 0
        assertEquals(0, human.getScore());
    }
}
