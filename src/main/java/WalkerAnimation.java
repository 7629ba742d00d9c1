/**
 * Plays the move animation of a penguin from the floe it leaves to the
 * cell it lands on, then hands the move to {@link GameEngine} when the
 * animation finishes and pops this screen.
 */
public final class WalkerAnimation extends Screen {

    // ------------------------------------------------------------------
    //  Static animation tables
    // ------------------------------------------------------------------

    /**
     * Interpolation offset for each frame, as a percentage of the
     * way from the floe left to the landing cell.
     */
    private static final int[] frameOffsets = {
        0, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100, 100
    };

    /**
     * Vertical hop for each frame, as a percentage of the board's scale.
     */
    private static final int[] frameDeltas = {
        0, 0, 20, 40, 50, 65, 70, 65, 50, 40, 20, 0, 0, 0
    };

    // ------------------------------------------------------------------
    //  Instance state
    // ------------------------------------------------------------------

    /** Current frame index. */
    private int frame;

    /** Sprite transform for the direction (Board2.getFlip). */
    private int flip;

    /** Player whose penguin moves. */
    private final CardPile player;

    /** Floe the penguin leaves, or null when it is placed. */
    private final Tile origin;

    private final Board2 map;
    private final GameState level;

    /** Cell the penguin lands on. */
    private final int col;
    private final int row;

    /** Slot of the moving penguin, passed to GameEngine for the action. */
    private final byte slot;

    /** Selects the frame set and disables the hop when true. */
    private final boolean moving;

    /**
     * A penguin standing on the landing cell; it is drawn sliding one
     * cell along the move direction while the penguin moves.
     */
    private CardPile pushed;

    /** Direction index used for the animation frames and the flip. */
    private final int direction;

    /** Number of frames in the animation. */
    private int frameCount;

    /**
     * @param map       the game board
     * @param level     the game state
     * @param player    the player whose penguin moves
     * @param origin    the floe the penguin leaves, may be null
     * @param col       landing column
     * @param row       landing row
     * @param slot      slot of the penguin, passed through to GameEngine
     * @param moving    selects the frame set and hop
     */
    public WalkerAnimation(Board2 map, GameState level, CardPile player, Tile origin, int col, int row, byte slot, boolean moving) {
        // paint indexes frameOffsets and frameDeltas by frame, so frame must stay within their 14
        // entries while painted.
        this.frame = 0;
        this.flip = 0;
        this.map = map;
        this.level = level;
        this.player = player;
        this.origin = origin;
        this.col = col;
        this.row = row;
        this.slot = slot;
        this.moving = moving;

        if (origin != null) {
            this.direction = GameEngine.directionTo(map, origin, col, row);
        } else {
            // Placement has no origin, so direction 1 is used. paint starts the sprite an eighth
            // of the screen width left of the screen, on the landing row.
            direction = 1;
        }
    }

    // ------------------------------------------------------------------
    //  Setup
    // ------------------------------------------------------------------

    /**
     * Prepares the animation: takes the penguin off its place, focuses the
     * landing cell, picks up a penguin standing there and clears the
     * soft keys.
     */
    public final void start() {
        if (origin != null) {
            // Clears the penguin's slot for the duration of the animation. The engine receives the
            // slot again in performAction.
            player.placeCard(null, slot);
        }

        map.focusTile(col, row);

        if (player.getTypeId() != 0) {
            map.setInteractive(false);
        }

        frame = 0;
        // Animation length comes from frame set 9 for both the hop and the moving variant.
        frameCount = Board2.frameTable[9].length;
        flip = Board2.getFlip(direction);

        Tile landed = level.getBoard().tileAt(col, row);
        if (landed != null && level.getMode() == 1) {
            landed.enabled = true;
        }

        // Take the tile content so it can be animated with the piece
        if (landed != null && landed.hasContent()) {
            pushed = landed.getContent();
            // The landing cell stays blocked while the piece there slides. onTick clears the flag
            // once the move is done.
            landed.blocked = true;
        }

        PenguinsCanvas.setCommands(-1, -1);
    }

    // ------------------------------------------------------------------
    //  Tick processing
    // ------------------------------------------------------------------

    /**
     * Skips to the end of the animation when a confirm or back key is pressed.
     */
    public final void onEnter(GameEngine engine) {
        if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(10)) {
            frame = frameCount;
        }
    }

    /**
     * Advances the animation; when it is done, executes the move via
     * GameEngine and pops this screen.
     */
    public final void onTick(GameEngine engine) {
        // The step per tick comes from MenuScreen.getChoice(). Steps above 1 skip frames and can
        // overshoot frameCount, hence the >= check.
        frame += MenuScreen.getChoice();

        if (frame >= frameCount) {
            // Finished — execute the pending move action
            if (origin != null) {
                map.showSink(origin.column, origin.row);
            }
            // The sink is shown and the move performed before the screen is popped.
            engine.performAction(player, origin, col, row, slot);

            engine.popScreen();

            // Unblock the landing cell
            if (pushed != null) {
                // pushed is only set when tileAt returned a tile for these coordinates, so t is
                // not null here.
                Tile t = level.getBoard().tileAt(col, row);
                t.blocked = false;
            }
        }
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    /**
     * Draws the animating piece and the tile content behind or in front
     * of it based on vertical depth (larger Y = drawn later = in front).
     */
    public final void paint() {
        int spriteX = 0;
        int spriteY = 0;

        // Landing and origin pixel positions
        int toX = map.pixelX(col, row);
        int toY = map.pixelY(col);
        int originX = (origin != null) ? map.pixelX(origin.column, origin.row)
                   : -GameCanvas.screenWidth / 8;
        int originY = (origin != null) ? map.pixelY(origin.column) : toY;

        // Interpolate horizontal and vertical position
        int deltaX = (frameOffsets[frame]) * (toX - originX);
        int deltaY = (frameOffsets[frame]) * (toY - originY);
        int hopY = (frameDeltas[frame]) * map.rowSpacing();

        int x = originX + deltaX / 100;
        int y = originY + deltaY / 100;

        // Hop only when not moving
        if (!moving) {
            // Subtracted so the hop rises upward on screen. It peaks at 70% of the row spacing at
            // frame 6.
            y -= hopY / 100;
        }

        // Tile content position, sliding toward the next tile
        if (pushed != null) {
            int nextCol = Board.neighborColumn(col, direction);
            int nextRow = Board.neighborRow(col, row, direction);
            int nextPixelX = map.pixelX(nextCol, nextRow);
            int nextPixelY = map.pixelY(nextCol);
            // The pushed piece moves linearly from the landing cell to its neighbour in the move
            // direction over the whole animation.
            spriteX = toX + (nextPixelX - toX) * frame / frameCount;
            spriteY = toY + (nextPixelY - toY) * frame / frameCount;
        }

        // Depth sort: tile content behind the piece when above it
        if (pushed != null && spriteY < y) {
            drawAt(spriteX, spriteY);
        }

        // Draw the piece's animation frame
        Board2.drawTransformed(map.getImage(moving ? 15 : 9, direction,
                                            moving ? frame % 6 : frame, player.getState()),
                               x, y, flip);

        // Depth sort: tile content in front of the piece when below it
        if (pushed != null && spriteY >= y) {
            drawAt(spriteX, spriteY);
        }
    }

    /**
     * Draws the tile content at the given pixel position.
     */
    private void drawAt(int x, int y) {
        // The pushed piece always uses the walking frames of set 15, with the mover's direction
        // and flip.
        Board2.drawTransformed(
            map.getImage(15, direction, frame % 6,
                                   pushed.getState()),
            x, y, flip);
    }

}
