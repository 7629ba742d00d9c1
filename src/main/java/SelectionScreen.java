import java.util.Vector;

/**
 * Target selection screen: lets the player choose one of several
 * candidate tiles as the target of a card, then sends the move to
 * the GameEngine and pops itself.
 */
public final class SelectionScreen extends Screen {

    private final Board2 map;

    /** Tiles available for selection — the candidate tiles. */
    private final Vector items;

    /** Card being played. */
    private final CardPile menuItem;

    /** Overlay text displayed while this screen is active. */
    private final String title;

    /**
     * Play direction passed through to GameEngine for the resolved
     * move.
     */
    private final byte mode;

    /** Index into {@link #items} of the currently highlighted tile. */
    private int selected = 0;

    /**
     * @param map        the game board renderer
     * @param menuItem   the card that needs a target
     * @param items      candidate tiles to choose from
     * @param mode       play direction forwarded to GameEngine
     * @param title      overlay text while selecting
     */
    public SelectionScreen(Board2 map, CardPile menuItem, Vector items, byte mode, String title) {
        this.map = map;
        this.menuItem = menuItem;
        this.items = items;
        this.mode = mode;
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
        map.setCursor(menuItem.getState(), first.column, first.row);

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
                if (!items.contains(data)) {
                    PenguinsCanvas.showMessage(null, LocaleStrings.get(54));
                }
            }

            // Only a candidate tile is a legal target
            if (data != null && items.contains(data)) {
                // Exit selection mode — hide overlay and clear board state
                PenguinsCanvas.setOverlayText(null);
                map.clearOrigin();
                map.clearPath();
                map.setInteractive(false);

                Tile cell = menuItem.getSlot(mode);

                // Forward the confirmed move to the engine
                engine.sendMove(menuItem, cell, data.column, data.row, mode);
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

            Tile cell = menuItem.getSlot(mode);
            map.setOrigin(cell);
        }
    }

    /**
     * Moves the candidate selection index left (-1) or right (+1)
     * and updates the cursor on the board.
     */
    private void scroll(int direction) {
        selected = (items.size() + selected + direction) % items.size();
        Tile tile = (Tile) items.elementAt(selected);
        map.setCursor(menuItem.getState(), tile.column, tile.row);
        map.scrollToCursor();
    }

    /** No per-frame rendering — the board handles drawing. */
    public final void paint() {}

    /** Nothing to advance per tick. */
    public final void onTick(GameEngine engine) {}

}
