/*
 * Makes move choices for one pile-owning side. The ask methods push an interactive MoveSequence
 * screen onto the engine for the choice. The pick and choose methods decide directly, either at
 * random through GameState.lookup or through MoveSearch, using the slots and cells inherited from
 * CardPile.
 */
import java.util.Vector;

public final class SelectionPolicy extends CardPile {
    /**
     * Indexed by getCharacter(); where the entry is true, pickTarget ranks options with pickBest
     * and ignores the slot.
     */
    private static boolean[] fastPath = {true, true, true, true, false, false, false, false, false};

    /**
     * Four public parallel tables of nine entries each; the LEVEL_LIMITS values rise steadily.
     */
    public static final int[] LEVEL_LIMITS = {
        50, 150, 300, 600, 1000, 1400, 2000, 2800, 4000
    };
    public static final int[] LEVEL_COSTS = {1, 1, 1, 2, 2, 3, 4, 5, 6};
    public static final int[] LEVEL_BONUS = {1, 1, 2, 2, 2, 3, 4, -1, -1};
    public static final int[] LEVEL_TYPES = {2, 1, 4, 0, 3, 4, 2, 0, 0};

    private final Vector candidates = new Vector();
    private boolean busy = false;

    public SelectionPolicy(String name, int size, int character) {
        super(1, name, size, character);
    }

    public final void askPlacement(GameEngine game, Vector moves, byte slot) {
        // The other ask methods pass a leading variant number (1 move, 2 catch, 3 landing);
        // placement uses the constructor without one.
        game.pushScreen(new MoveSequence(game.getBoard(), game.getLevel(), this, moves, slot));
    }

    public final void askMove(GameEngine game, Vector moves) {
        game.pushScreen(new MoveSequence(1, game.getBoard(), game.getLevel(), this, moves, (byte) -1));
    }

    public final void askCatch(GameEngine game, Vector[] groups, byte slot) {
        // Flattens all groups, in order, into one candidate vector for the screen.
        Vector all = new Vector();
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].size(); j++) {
                all.addElement(groups[i].elementAt(j));
            }
        }
        game.pushScreen(new MoveSequence(2, game.getBoard(), game.getLevel(), this, all, slot));
    }

    public final void askLanding(GameEngine game, Vector moves, byte slot) {
        game.pushScreen(new MoveSequence(3, game.getBoard(), game.getLevel(), this, moves, slot));
    }

    public final Tile pickTarget(GameState game, Vector options, int slot) {
        // Mode 2 picks uniformly at random, ignoring the character setting.
        if (game.getMode() == 2) {
            return (Tile) options.elementAt(GameState.lookup.nextInt(options.size()));
        }
        if (fastPath[getCharacter()]) {
            return MoveSearch.pickBest(options);
        }
        return MoveSearch.pickBestAt(this, game, options, slot);
    }

    public final WidgetPair chooseAction(GameState game, Vector options) {
        // MoveSearch planning runs only when some empty slot has an adjacent option. If it yields
        // nothing, slots are scanned from a random start with wraparound (size 4, start 2 visits
        // 2, 3, 0, 1), and the first filled slot returns its cached entry. Returns null if no slot
        // qualifies.
        candidates.removeAllElements();
        int i;
        for (i = 0; i < size; i++) {
            if (game.hasAdjacentOption(this, slots[i]) && cells[i] == null) {
                candidates.addElement(slots[i]);
            }
        }
        WidgetPair result = null;
        if (!candidates.isEmpty()) {
            result = MoveSearch.plan(game, this);
        }
        if (result != null) {
            return result;
        }
        int start = GameState.lookup.nextInt(size);
        for (i = start; i < size + start; i++) {
            int idx = i % size;
            if (cells[idx] != null && slots[idx] != null) {
                return new WidgetPair(slots[idx], cachedEntry((byte) idx), (byte) idx);
            }
        }
        return result;
    }

    public final WidgetPair chooseTarget(GameState game) {
        // Scans slots from a random start with wraparound, and pairs the first slot that can reach
        // any tile with a random one of those tiles; returns null otherwise.
        Tile source = null;
        int start = GameState.lookup.nextInt(size);
        for (int i = start; i < size + start; i++) {
            source = getSlot(i % size);
            if (source != null) {
                Vector reachable = game.collectReachable(this, source, null);
                if (!reachable.isEmpty()) {
                    Tile target = (Tile) reachable.elementAt(GameState.lookup.nextInt(reachable.size()));
                    return new WidgetPair(source, target, (byte) (i % size));
                }
            }
        }
        return null;
    }

    public final WidgetPair makeFixedChoice(Vector options, byte idx) {
        Tile target = (Tile) options.elementAt(GameState.lookup.nextInt(options.size()));
        return new WidgetPair(getSlot(idx), target, idx);
    }

    public static Tile pickRandom(Vector options) {
        return (Tile) options.elementAt(GameState.lookup.nextInt(options.size()));
    }

    public final Tile pickCached(Vector options, byte idx) {
        // The cached entry is used only while the slot is selectable and moveCount is below the
        // row length minus one. For a row of 5, moveCount 3 reads cells[idx][3], while 4 picks at
        // random.
        if (!isSelectable(idx) || !selectable[idx] || moveCount >= cells[idx].length - 1) {
            return (Tile) options.elementAt(GameState.lookup.nextInt(options.size()));
        }
        return cachedEntry(idx);
    }

    private Tile cachedEntry(byte idx) {
        return cells[idx][moveCount];
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void setBusy(boolean val) {
        busy = val;
    }
}
