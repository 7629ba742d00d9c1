/*
 * Checks that the standard and random board builders each give 60 floes, split 30, 20 and 10 among
 * one, two and three fish. A third test checks that every cell's six neighbour links match
 * Board.neighborColumn and neighborRow and point back from the other side.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BoardTest {

    /** "floes/0-fish/1-fish/2-fish/3-fish"; Tile.fish is the fish count. */
    private static String fishSplit(Board b) {
        // Cells of kind -1 are not counted, and the fish count indexes the array directly.
        int floes = 0;
        int[] fish = new int[4];
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                Tile t = b.tileAt(x, y);
                if (t != null && t.kind != -1) {
                    floes++;
                    fish[t.fish]++;
                }
            }
        }
        return floes + "/" + fish[0] + "/" + fish[1] + "/" + fish[2] + "/" + fish[3];
    }

    @Test
    public void standardBoardHas60FloesWith30_20_10Fish() {
        assertEquals("60/0/30/20/10", fishSplit(Board.createStandard()));
    }

    @Test
    public void randomBoardHas60FloesWith30_20_10Fish() {
        // A fixed seed makes the random layout repeatable.
        GameState.lookup.setSeed(1);
        assertEquals("60/0/30/20/10", fishSplit(Board.createRandom(new int[7])));
    }

    @Test
    public void neighbourLinksFollowTheNeighbourFunctionsBothWays() {
        Board b = Board.createStandard();
        int links = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                Tile t = b.tileAt(x, y);
                if (t == null) continue;
                for (int d = 0; d < 6; d++) {
                    Tile n = b.tileAt(Board.neighborColumn(x, d), Board.neighborRow(x, y, d));
                    // Directions d and (d + 3) % 6 are opposite, so every link must be mirrored
                    // from the neighbour's side.
                    assertSame(t + " dir " + d, n, t.neighbors[d]);
                    if (n != null) {
                        assertSame(n + " back to " + t, t, n.neighbors[(d + 3) % 6]);
                        links++;
                    }
                }
            }
        }
        // Each shared edge is met once from each end.
        assertEquals(300, links); // 150 shared edges on the 8x8/7 hex board
    }
}
