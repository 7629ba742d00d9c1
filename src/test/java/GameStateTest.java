/*
 * Checks the game model on its own, with no phone screen: a standard board, one human and one
 * computer seat, and turns applied through Play. The tests cover which floes placement offers,
 * which floes a penguin can reach, how a move scores and sinks the floe it leaves, when no legal
 * move remains, and whether writeTo then readFrom gives back an equal game. JUnit makes a new
 * instance for each test, so each test starts from a fresh board even though several of them sink
 * floes with clearTile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

public class GameStateTest {
    private final Board board = Board.createStandard();
    private final CardPile human = new MenuGroup("H", 1, 0);
    private final CardPile computer = new SelectionPolicy("C", 1, 0);

    /** One penguin each, placed; placement is over and the human moves. */
    private GameState start(boolean strict, int hx, int hy, int cx, int cy) {
        // The human is the first seat and places first; each advance passes the turn on, so after
        // the two placements the human moves.
        GameState g = new GameState(0, new CardPile[] {human, computer}, board, strict);
        Play.place(g, at(hx, hy));
        Play.place(g, at(cx, cy));
        return g;
    }

    private Tile at(int x, int y) {
        return board.tileAt(x, y);
    }

    private Vector targets(GameState g) {
        // The floes the human's only penguin, in slot 0, can reach.
        return g.collectReachable(human, human.getSlot(0), null);
    }

    @Test
    public void placementOffersOnlyFreeOneFishFloesAndScoresTheFloe() {
        GameState g = new GameState(0, new CardPile[] {human, computer}, board, false);
        Vector open = g.listOpenEnds();
        assertEquals(30, open.size());
        for (int i = 0; i < open.size(); i++) assertEquals(1, ((Tile) open.elementAt(i)).fish);
        Tile t = (Tile) open.elementAt(0);
        Play.place(g, t);
        assertSame(human, t.getContent());
        assertSame(t, human.getSlot(0));
        assertEquals(1, human.getScore());
        // One placement scores the floe's single fish both for the player and in rootScore.
        assertEquals(1, g.rootScore);
        assertFalse(g.listOpenEnds().contains(t));
    }

    @Test
    public void targetsAreTheStraightRunsToTheEdge() {
        GameState g = start(false, 4, 3, 0, 0);
        Vector expected = new Vector();
        // Builds the expected targets by walking each of the six directions from (4,3) until
        // tileAt returns null. The row is stepped before the column because neighborRow needs the
        // column the step starts from.
        for (int d = 0; d < 6; d++) {
            int x = 4, y = 3;
            for (Tile t; ; expected.addElement(t)) {
                y = Board.neighborRow(x, y, d);
                x = Board.neighborColumn(x, d);
                if ((t = at(x, y)) == null) break;
            }
        }
        Vector got = targets(g);
        assertEquals(expected.size(), got.size());
        // Equal sizes plus containsAll mean that got holds no target beyond the straight runs.
        assertTrue(got.containsAll(expected));
    }

    @Test
    public void moveStopsBeforeASunkFloe() {
        GameState g = start(false, 2, 3, 7, 0);
        // With (2,5) sunk, the run stops at (2,4) and does not go on past the gap to (2,6).
        board.clearTile(2, 5);
        Vector got = targets(g);
        assertTrue(got.contains(at(2, 4)));
        assertFalse(got.contains(at(2, 5)) || got.contains(at(2, 6)));
    }

    @Test
    public void moveStopsBeforeAPenguin() {
        GameState g = start(false, 2, 3, 2, 5);
        Vector got = targets(g);
        assertTrue(got.contains(at(2, 4)));
        assertFalse(got.contains(at(2, 5)) || got.contains(at(2, 6)));
    }

    @Test
    public void strictModePushesAnAdjacentOpponentOffTheEdge() {
        GameState g = start(true, 2, 6, 2, 7);
        // In strict mode an adjacent opponent's floe is itself a target, and moving onto it takes
        // the computer's penguin out of its slot.
        assertTrue(targets(g).contains(at(2, 7)));
        Play.move(g, human, at(2, 6), at(2, 7), 0);
        assertNull(computer.getSlot(0));
        assertSame(human, at(2, 7).getContent());
    }

    @Test
    public void landingFloeFishScoreAndTheFloeLeftSinks() {
        GameState g = start(false, 4, 0, 7, 0); // 1 fish at (4,0), 3 fish at (4,5)
        Play.move(g, human, at(4, 0), at(4, 5), 0);
        assertEquals(1 + 3, human.getScore());
        assertEquals(1 + 3, g.rootScore);
        assertSame(at(4, 5), human.getSlot(0));
        assertSame(human, at(4, 5).getContent());
        // A kind of -1 marks the floe left behind as sunk, and its neighbour (4,1) loses its link
        // to it in direction 4.
        assertEquals(-1, at(4, 0).kind);
        assertNull(at(4, 0).getContent());
        assertNull(at(4, 1).neighbors[4]);
    }

    @Test
    public void gameEndsWhenTheLastFreeFloeSinks() {
        GameState g = start(false, 0, 0, 0, 1);
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                if (at(x, y) != null && x + y > 1) board.clearTile(x, y); // keep (0,0), (0,1), (1,0)
            }
        }
        // Only (1,0) is left free, so each penguin still has that one floe to move to; once it
        // sinks, neither has a move.
        assertTrue(g.hasLegalMove(human) && g.hasLegalMove(computer));
        board.clearTile(1, 0);
        assertFalse(g.hasLegalMove(human));
        assertFalse(g.hasLegalMove(computer));
    }

    @Test
    public void savedGameReadsBackEqual() throws Exception {
        GameState.lookup.setSeed(3);
        CardPile[] players = {new SelectionPolicy("C", 4, 5), new MenuGroup("H", 4, 2)};
        GameState g = new GameState(0, players, Board.createRandom(new int[7]), true);
        while (g.isRoundIncomplete()) Play.place(g, (Tile) g.listOpenEnds().elementAt(g.getStep() * 7));
        // After the placement loop, the current player moves once and advance passes the turn. The
        // saved game therefore holds a move and a later turn, and the bonus fields set below let
        // the round trip cover them too.
        CardPile p = g.getCurrent();
        Play.move(g, p, p.getSlot(0), (Tile) g.collectReachable(p, p.getSlot(0), null).elementAt(0), 0);
        g.advance();
        g.bonusA = 1;
        g.bonusE = 5;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        g.writeTo(new DataOutputStream(bytes));
        GameState back = GameState.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), -1);
        assertEquals(Play.describe(g), Play.describe(back));
    }
}
