import java.util.Vector;

/**
 * Target selection screen: lets the player choose one of several
 * candidate tiles as the landing of a penguin, then sends the move to
 * the GameEngine and pops itself.
 */
public final class SelectionScreen extends Screen {

    private final Board2 map;

    /** Tiles available for selection — the candidate tiles. */
    private final Vector items;

    /** The player choosing. */
    private final CardPile player;

    /** Overlay text displayed while this screen is active. */
    private final String title;

    /** Slot of the penguin that jumps, passed through to GameEngine. */
    private final byte slot;

    /** Index into {@link #items} of the currently highlighted tile. */
    private int selected = 0;

    /**
     * @param map        the game board renderer
     * @param player     the player choosing
     * @param items      candidate tiles to choose from
     * @param slot       slot of the penguin, forwarded to GameEngine
     * @param title      overlay text while selecting
     */
    public SelectionScreen(Board2 map, CardPile player, Vector items, byte slot, String title) {
        this.map = map;
        this.player = player;
        this.items = items;
        this.slot = slot;
        this.title = title;
    }

    /**
     * Activates the screen: shows the overlay prompt, places the cursor
     * on the current candidate and shows all candidate tiles.
     */
    public final void start() {
        map.setInteractive(true);

        PenguinsCanvas.setCommands(0, -1);

        // Show the prompt in the overlay
        PenguinsCanvas.setOverlayText(title);

        // Place the cursor on the current candidate tile
        Tile first = (Tile) items.elementAt(selected);
        // selected starts at 0, so items must hold at least one tile before start() runs.
        map.setCursor(player.getState(), first.column, first.row);

        // Show the candidate tiles on the board
        map.setMarks(items);
    }

    /**
     * Processes input: confirms a target, or moves the selection and
     * updates the soft key.
     */
    public final void onEnter(GameEngine engine) {
        if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9)) {
            Tile data;
            if (MenuScreen.isOptionD()) {
                // Use the currently selected candidate
                data = (Tile) items.elementAt(selected);
            } else {
                // Use the tile under the board cursor
                data = map.getCursorTile();
                // Only the message is shown here; the contains check below also fails, so no move
                // is sent.
                if (!items.contains(data)) {
                    PenguinsCanvas.showMessage(null, LocaleStrings.get(54));
                }
            }

            // Only a candidate tile is a legal target
            if (data != null && items.contains(data)) {
                // Exit selection mode — hide overlay and clear board state
                PenguinsCanvas.setOverlayText(null);
                // Board state is cleared before sendMove and popScreen so the board leaves
                // selection mode before the move is handled.
                map.clearOrigin();
                map.clearMarks();
                map.setInteractive(false);

                // The penguin's current tile is read here and passed to sendMove together with the
                // chosen target.
                Tile cell = player.getSlot(slot);

                // Forward the confirmed move to the engine
                engine.sendMove(player, cell, data.column, data.row, slot);
                engine.popScreen();
            }
        } else {
            if (MenuScreen.isOptionD()) {
                // Step through the candidates with left/right
                if (TextInputHandler.isKeyJustPressed(0)) {
                    scroll(-1);
                } else if (TextInputHandler.isKeyJustPressed(1)) {
                    scroll(1);
                }
            } else {
                // Let the board move its cursor, then update the soft key
                map.handleInput();
                Tile data;
                if ((data = map.getCursorTile()) != null && items.contains(data)) {
                    PenguinsCanvas.setLeftCommand(0);
                } else {
                    PenguinsCanvas.setLeftCommand(4);
                }
            }

            // Every frame without a confirm key sets the origin again, which the confirm branch
            // clears.
            map.setOrigin(player.getSlot(slot));
        }
    }

    /**
     * Moves the candidate selection index left (-1) or right (+1)
     * and updates the cursor on the board.
     */
    private void scroll(int direction) {
        // Adding items.size() keeps the dividend non-negative so that stepping left from 0 wraps
        // to the last entry. With 3 items, (3 + 0 - 1) % 3 = 2. An empty list divides by zero.
        selected = (items.size() + selected + direction) % items.size();
        Tile tile = (Tile) items.elementAt(selected);
        map.setCursor(player.getState(), tile.column, tile.row);
        map.scrollToCursor();
    }

    /** No per-frame rendering — the board handles drawing. */
    public final void paint() {}

    /** Nothing to advance per tick. */
    public final void onTick(GameEngine engine) {}

}
