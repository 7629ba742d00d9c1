/**
 * Plays the move animation of a piece from its source tile to a target
 * tile, then hands the move to {@link GameEngine} when the animation
 * finishes and pops this screen.
 */
public final class WalkerAnimation extends Screen {

    // ------------------------------------------------------------------
    //  Static animation tables
    // ------------------------------------------------------------------

    /**
     * Interpolation offset for each frame, as a percentage of the
     * target-to-source distance.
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

    /** Layer index the animation draws on (from Board2.layerOf). */
    private int layer;

    /** Piece being animated. */
    private final CardPile sprite;

    /** Target tile, or null when there is none. */
    private final Tile target;

    private final Board2 map;
    private final GameState player;

    /** Source tile position. */
    private final int col;
    private final int row;

    /** Play direction passed to GameEngine for the action. */
    private final byte direction;

    /** Selects the frame set and disables the hop when true. */
    private final boolean moving;

    /**
     * Content taken from the source tile; it is drawn sliding one tile
     * along the move direction while the piece moves.
     */
    private CardPile frameSprite;

    /** Direction index used for the animation frames and the layer. */
    private final int frameIndex;

    /** Number of frames in the animation. */
    private int frameCount;

    /**
     * @param map       the game board
     * @param player    the game state
     * @param sprite    the piece being moved
     * @param target    the target tile, may be null
     * @param col       source column
     * @param row       source row
     * @param direction play direction to pass through to GameEngine
     * @param moving    selects the frame set and hop
     */
    public WalkerAnimation(Board2 map, GameState player, CardPile sprite, Tile target, int col, int row, byte direction, boolean moving) {
        this.frame = 0;
        this.layer = 0;
        this.map = map;
        this.player = player;
        this.sprite = sprite;
        this.target = target;
        this.col = col;
        this.row = row;
        this.direction = direction;
        this.moving = moving;

        if (target != null) {
            this.frameIndex = GameEngine.computeOutcome(map, target, col, row);
        } else {
            frameIndex = 1;
        }
    }

    // ------------------------------------------------------------------
    //  Setup
    // ------------------------------------------------------------------

    /**
     * Prepares the animation: takes the piece off its place, focuses the
     * source tile, picks up any content of the source tile and clears
     * the soft keys.
     */
    public final void start() {
        if (target != null) {
            sprite.placeCard(null, direction);
        }

        map.focusTile(col, row);

        if (sprite.getTypeId() != 0) {
            map.setInteractive(false);
        }

        frame = 0;
        frameCount = Board2.frameTable[9].length;
        layer = Board2.getFlip(frameIndex);

        Tile landed = player.getBoard().tileAt(col, row);
        if (landed != null && player.getMode() == 1) {
            landed.enabled = true;
        }

        // Take the tile content so it can be animated with the piece
        if (landed != null && landed.hasContent()) {
            frameSprite = landed.getContent();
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
        frame += MenuScreen.getChoice();

        if (frame >= frameCount) {
            // Finished — execute the pending move action
            if (target != null) {
                map.highlightTile(target.column, target.row);
            }
            engine.performAction(sprite, target, col, row, direction);

            engine.popScreen();

            // Unblock the source tile
            if (frameSprite != null) {
                Tile t = player.getBoard().tileAt(col, row);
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

        // Source and target pixel positions
        int fromX = map.pixelX(col, row);
        int fromY = map.pixelY(col);
        int targetX = (target != null) ? map.pixelX(target.column, target.row)
                   : -GameCanvas.screenWidth / 8;
        int targetY = (target != null) ? map.pixelY(target.column) : fromY;

        // Interpolate horizontal and vertical position
        int deltaX = (frameOffsets[frame]) * (fromX - targetX);
        int deltaY = (frameOffsets[frame]) * (fromY - targetY);
        int hopY = (frameDeltas[frame]) * map.rowSpacing();

        int x = targetX + deltaX / 100;
        int y = targetY + deltaY / 100;

        // Hop only when not moving
        if (!moving) {
            y -= hopY / 100;
        }

        // Tile content position, sliding toward the next tile
        if (frameSprite != null) {
            int nextX = map.pixelX(col, row);
            int nextY = map.pixelY(col);
            int nextCol = Board.neighborColumn(col, frameIndex);
            int nextRow = Board.neighborRow(col, row, frameIndex);
            int nextPixelX = map.pixelX(nextCol, nextRow);
            int nextPixelY = map.pixelY(nextCol);
            spriteX = nextX + (nextPixelX - nextX) * frame / frameCount;
            spriteY = nextY + (nextPixelY - nextY) * frame / frameCount;
        }

        // Depth sort: tile content behind the piece when above it
        if (frameSprite != null && spriteY < y) {
            drawAt(spriteX, spriteY);
        }

        // Draw the piece's animation frame
        Board2.drawTransformed(map.getImage(moving ? 15 : 9, frameIndex,
                                            moving ? frame % 6 : frame, sprite.getState()),
                               x, y, layer);

        // Depth sort: tile content in front of the piece when below it
        if (frameSprite != null && spriteY >= y) {
            drawAt(spriteX, spriteY);
        }
    }

    /**
     * Draws the tile content at the given pixel position.
     */
    private void drawAt(int x, int y) {
        Board2.drawTransformed(
            map.getImage(15, frameIndex, frame % 6,
                                   frameSprite.getState()),
            x, y, layer);
    }

}
