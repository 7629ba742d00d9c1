/*
 * Plays seeded games between a computer player of character 0 and one of character 8. The first
 * test lets the current player choose each placement and checks that the choice is among the open
 * ends offered. The second test places penguins at random and then runs the move phase. It checks
 * that each plan leaves the game's description unchanged, names the penguin in the planned slot
 * and targets a floe reachable from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ComputerPlayerTest {
    // character 0 takes the fast placement path (MoveSearch.pickBest), character 8 the positional one (pickBestAt)
    private final SelectionPolicy weak = new SelectionPolicy("A", 4, 0);
    private final SelectionPolicy strong = new SelectionPolicy("B", 4, 8);

    private GameState game() {
        // Reseeded on every call, so each test starts from the same board.
        GameState.lookup.setSeed(7);
        return new GameState(0, new CardPile[] {weak, strong}, Board.createRandom(new int[7]), false);
    }

    @Test
    public void placementPickIsAnOfferedFloe() {
        GameState g = game();
        while (g.isRoundIncomplete()) {
            Vector open = g.listOpenEnds();
            Tile t = ((SelectionPolicy) g.getCurrent()).pickTarget(g, open, g.getRound());
            assertTrue(t + " not offered", open.contains(t));
            Play.place(g, t);
        }
    }

    @Test
    public void plannedMovesAreLegalAndLeaveTheGameAsItWas() {
        GameState g = game();
        while (g.isRoundIncomplete()) {
            Vector open = g.listOpenEnds();
            // These placements come from the shared random source, so they follow the seed.
            Play.place(g, (Tile) open.elementAt(GameState.lookup.nextInt(open.size())));
        }
        int moves = 0;
        // The loop ends once every player in turn has no legal move. continue still runs advance,
        // and any move resets the count.
        for (int stuck = 0; stuck < g.getPlayerCount(); g.advance()) {
            SelectionPolicy p = (SelectionPolicy) g.getCurrent();
            if (!g.hasLegalMove(p)) {
                stuck++;
                continue;
            }
            stuck = 0;
            weak.refresh(g); // GameEngine refreshes every player before the turn
            strong.refresh(g);
            String before = Play.describe(g);
            WidgetPair plan = p.chooseAction(g, g.collectTargets(p));
            assertEquals(before, Play.describe(g));
            assertSame(p.getSlot(plan.slot), plan.first);
            assertTrue(plan.second + " not reachable from " + plan.first,
                    g.collectReachable(p, plan.first, null).contains(plan.second));
            Play.move(g, p, plan.first, plan.second, plan.slot);
            // Caps the move phase, so a game that never ends fails.
            assertTrue(++moves < 60);
        }
        // Makes sure the move phase really ran.
        assertTrue(moves > 10);
    }
}
