/*
 * Draws a level's hex board each frame and moves the keyboard cursor over it. beginPaint clears
 * the screen, then paints floes, fish, the sink effect, marked and origin rings, the cursor ring,
 * penguins line by line and finally the cursor's badge; endPaint adds one score per player in the
 * top bar. Cell centres come from pixelX and pixelY, which apply a centring margin and the scroll
 * offsets that place, focusTile and scrollBy keep clamped to the content size. animate advances
 * the tick that times the looping animations, and handleInput and moveCursor read just-pressed
 * keys to move the cursor over cells or between a player's selectable penguins.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The board view of a level: floes, fish, penguins, cursor and marks, scrolling, and the score bar.
 */
public final class Board2
{
    /**
     * Stride between players' sprite sets in zoomSprites: player n's frames start at n * 35.
     */
    private static final int SET_SIZE = 35;
    /**
     * Stride between the three views' frame numbers: view v of a pose uses frame (2 - v) * 10 +
     * pose.
     */
    private static final int VIEW_SIZE = 10;
    /**
     * Base frameTable rows passed to getImage as seq: 3 is pose kind 1 (the blink loop) and 6 is
     * kind 2 (the flap loop), both at view 0; the heading then adds 0 to 2. The selected player's
     * penguins use the second.
     */
    private static final int IDLE = 3;
    private static final int IDLE_ACTIVE = 6;
    // Poses of one view block: 0 stand, 1 blink, 2 flap, 3 crouch, 4 jump, 5 air, 6 bend, 7 gulp, 8-9 slide.
    private static final int[][] POSES =
    {
        {5},
        {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1},
        {0, 2, 0, 2, 0, 2, 0, 0},
        {0, 3, 4, 4, 5, 5, 5, 5, 5, 4, 4, 3, 3, 0},
        {0, 6, 6, 6, 6, 7, 7},
        {8, 8, 8, 9, 9, 9}
    };
    /**
     * Built from POSES during class initialisation, so POSES must stay declared above it, as
     * static fields initialise in textual order. There is one row per pose kind and view, at kind
     * * 3 + view, holding zoomSprites indices before the player offset.
     */
    public static final int[][] frameTable = buildFrameTable();
    private GameState level;
    private Board board;
    private Image[] flatImages;
    /**
     * Score text per player, indexed by CardPile.getState() and drawn by endPaint.
     */
    private String[] scores;
    private final int tileWidth;
    private final int tileHeight;
    private final int spacing;
    /**
     * Rows cut off the bottom of floe images in the flipped view.
     */
    private final int waterline;
    /**
     * Space above the first line for penguin sprites: the height of the first zoomed sprite.
     */
    private final int headroom;
    private final int contentWidth;
    private final int contentHeight;
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Player whose penguins use the flap loop and whose score uses the bitmap font; -1 matches no
     * player.
     */
    private int selectedIndex = -1;
    private boolean interactive = false;
    private boolean active = true;
    private boolean cursorVisible = true;
    private boolean highlightVisible = true;
    private boolean flipped = false;
    /**
     * Set by place and cleared by clearOrigin; the ring and badge are drawn only while this,
     * interactive and cursorVisible are all true.
     */
    private boolean cursorShown = false;
    private int cursorPlayer = 0;
    private int cursorLine = 0;
    private int cursorPos = 0;
    private int cursorDrift = 0; // the x that up and down keep, less the cursor's
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Tiles ringed with the animated sequence 2, read at every paint; null draws none.
     */
    private Vector marks;
    private Tile origin;
    /**
     * Frame counter behind the looping animations; it stays frozen while inactive.
     */
    private int tick = 0;
    private int sinkLine;
    private int sinkPos;
    /**
     * Index into spriteSequences[7] of the running sink effect, or -1 when none runs.
     */
    private int sinkFrame = -1;

    public Board2(GameState level)
    {
        this.level = level;
        this.board = level.getBoard();
        Image floe = PenguinsCanvas.getSprite(1, 0);
        this.tileWidth = floe.getWidth();
        this.tileHeight = floe.getHeight();
        // Consecutive lines overlap, each three quarters of a floe lower: a 32-pixel floe gives a
        // 24-pixel step and a 7-pixel waterline (24 * 7 / 24).
        this.spacing = this.tileHeight * 3 / 4;
        this.waterline = this.spacing * 7 / 24;
        this.headroom = PenguinsCanvas.zoomSprites[0].getHeight();
        // Board width counts lines and height counts cells per line; the extra half floe is the
        // stagger of odd lines. Eight cells of 30 pixels give 255.
        this.contentWidth = this.board.getHeight() * this.tileWidth + this.tileWidth / 2;
        this.contentHeight = this.headroom + (this.board.getWidth() - 1) * this.spacing + this.tileHeight / 2;
        // Flat images are cached lazily by tile-image index, one slot per entry of tileImages.
        this.flatImages = new Image[PenguinsCanvas.tileImages.length];
        // Must be allocated, with level already set, before refreshUnit fills it below.
        this.scores = new String[level.getPlayerCount()];
        for (int i = 0; i < this.scores.length; i++)
        {
            this.refreshUnit(level.getPlayer(i));
        }
    }

    private static int[][] buildFrameTable()
    {
        int[][] table = new int[POSES.length * 3][];
        for (int kind = 0; kind < POSES.length; kind++)
        {
            for (int view = 0; view < 3; view++)
            {
                int[] row = table[kind * 3 + view] = new int[POSES[kind].length];
                for (int i = 0; i < row.length; i++)
                {
                    // Example: kind 3, view 2, pose 4 gives 0 * 10 + 4 = 4, while view 0 gives 24.
                    row[i] = (2 - view) * VIEW_SIZE + POSES[kind][i];
                }
            }
        }
        return table;
    }

    public static int getFlip(int dir)
    {
        // Headings 3 to 5 are drawn mirrored, because getImage reuses views 2 to 0 for them.
        return dir >= 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    }

    public static void drawTransformed(Image image, int x, int y, int transform)
    {
        // Anchored at the bottom centre, so (x, y) is where the sprite's feet stand.
        GameCanvas.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public final void dispose()
    {
        this.level = null;
        this.board = null;
        this.flatImages = null;
        this.scores = null;
        this.marks = null;
        this.origin = null;
    }

    public final void animate()
    {
        // The tick stops while inactive, which freezes the loops. The sink effect runs on
        // regardless and ends after one pass of its sequence.
        if (this.active)
        {
            this.tick++;
        }
        if (this.sinkFrame >= 0 && ++this.sinkFrame >= PenguinsCanvas.spriteSequences[7].length)
        {
            this.sinkFrame = -1;
        }
    }

    public final void beginPaint()
    {
        Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(GameCanvas.backgroundColor);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Lines are painted top to bottom, so lower floes overlap the ones behind them.
        for (int line = 0; line < this.board.getWidth(); line++)
        {
            int y = this.pixelY(line);
            for (int pos = 0; pos < this.board.getHeight(); pos++)
            {
                Tile tile = this.board.tileAt(line, pos);
                if (tile != null && tile.kind != -1)
                {
                    int x = this.pixelX(line, pos);
                    // Kinds 1 to 4 pick their frame in sequence 3; every other kind above -1 is
                    // the plain floe.
                    if (tile.kind >= 1 && tile.kind <= 4)
                    {
                        this.drawTile(3, tile.kind, x, y);
                    }
                    else
                    {
                        this.drawTile(1, 0, x, y);
                    }
                    // A fish count of 1 to 3 maps to frame 0 to 2. Kinds 0 and 3 show fish only
                    // while enabled, and kind 5 uses sequence 4.
                    if (tile.fish > 0 && (tile.kind == 0 || tile.kind == 3) && tile.enabled)
                    {
                        this.drawTile(0, tile.fish - 1, x, y);
                    }
                    else if (tile.fish > 0 && tile.kind == 5)
                    {
                        this.drawTile(4, tile.fish - 1, x, y);
                    }
                }
            }
            // Drawn after its own line's floes, so later lines still cover it.
            if (this.sinkFrame >= 0 && this.sinkLine == line)
            {
                this.drawTile(7, this.sinkFrame, this.pixelX(line, this.sinkPos), y);
            }
        }
        if (this.interactive && this.highlightVisible)
        {
            for (int i = 0; this.marks != null && i < this.marks.size(); i++)
            {
                Tile tile = (Tile)this.marks.elementAt(i);
                // Marks step to a new frame every second tick.
                this.drawTile(2, (this.tick >> 1) % PenguinsCanvas.spriteSequences[2].length, this.pixelX(tile.column, tile.row), this.pixelY(tile.column));
            }
            if (this.origin != null)
            {
                this.drawTile(5, 0, this.pixelX(this.origin.column, this.origin.row), this.pixelY(this.origin.column));
            }
        }
        // The position is computed even when the cursor is hidden, because the badge below reuses
        // it.
        boolean cursor = this.interactive && this.cursorVisible && this.cursorShown;
        int cursorX = this.pixelX(this.cursorLine, this.cursorPos);
        int cursorY = this.pixelY(this.cursorLine);
        if (cursor)
        {
            // The ring alternates between frames 0 and 1 every four ticks and lies under the
            // penguins drawn next.
            this.drawTile(5, (this.tick >> 2) & 1, cursorX, cursorY);
        }
        CardPile[] players = this.level.getPlayers();
        // Penguins go in a second pass by line, after all floes, so each stands above every floe
        // and in front of penguins on earlier lines.
        for (int line = 0; line < this.board.getWidth(); line++)
        {
            for (int p = 0; p < players.length; p++)
            {
                int kind = p == this.selectedIndex ? IDLE_ACTIVE : IDLE;
                for (int i = 0; i < players[p].getSize(); i++)
                {
                    Tile tile = players[p].getSlot(i);
                    if (tile != null && !tile.blocked && tile.column == line)
                    {
                        // Adding i * 5 + p * 3 to the half-rate tick puts each penguin at a
                        // different point in its loop; blocked penguins are skipped.
                        drawTransformed(this.getImage(kind, tile.heading, (this.tick >> 1) + i * 5 + p * 3, players[p].getState()), this.pixelX(line, tile.row), this.pixelY(line), getFlip(tile.heading));
                    }
                }
            }
        }
        if (cursor)
        {
            // The current player's badge floats one headroom above the ring and is shifted by
            // setOffset.
            g.drawImage(PenguinsCanvas.getGuiImage(this.cursorPlayer), cursorX + this.offsetX, cursorY + this.offsetY - this.headroom, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void endPaint()
    {
        // The top bar is split into equal columns, one per player, with the text centred on half
        // the bar's height.
        int width = GameCanvas.screenWidth / this.scores.length;
        int y = PenguinsCanvas.getGuiImage(4).getHeight() / 2;
        for (int i = 0; i < this.scores.length; i++)
        {
            Image badge = PenguinsCanvas.getGuiImage(i);
            int x = i * width + 2;
            GameCanvas.graphics.drawImage(badge, x, y, Graphics.LEFT | Graphics.VCENTER);
            BitmapFont font = i == this.selectedIndex ? PenguinsCanvas.bitmapFont : GameCanvas.dialog;
            font.drawString(GameCanvas.graphics, this.scores[i], x + badge.getWidth() + 2, y, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    private void drawTile(int seq, int frame, int x, int y)
    {
        // The flat view cuts the floe's side band off floes, rings and the sink effect; fish (seqs 0 and 4) stay whole.
        boolean flat = this.flipped && seq != 0 && seq != 4;
        // The top edge is set from the full sprite height, so a flat image keeps its top and loses
        // only its bottom band; y stays the cell's vertical centre.
        GameCanvas.graphics.drawImage(this.getTileImage(seq, frame, flat), x, y - PenguinsCanvas.getSprite(seq, frame).getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    private int viewTop()
    {
        return PenguinsCanvas.getGuiImage(4).getHeight();
    }

    private int viewHeight()
    {
        return GameCanvas.screenHeight - PenguinsCanvas.getGuiImage(5).getHeight() - this.viewTop();
    }

    public final int pixelX(int line, int pos)
    {
        return Math.max(0, (GameCanvas.screenWidth - this.contentWidth) / 2) - this.scrollX + pos * this.tileWidth + ((line & 1) + 1) * this.tileWidth / 2;
    }

    public final int pixelY(int line)
    {
        // Returns the cell's vertical centre below the top bar and the headroom, centred the same
        // way as pixelX.
        return this.viewTop() + Math.max(0, (this.viewHeight() - this.contentHeight) / 2) - this.scrollY + this.headroom + line * this.spacing;
    }

    public final int rowSpacing()
    {
        return this.spacing;
    }

    public final boolean isFlipped()
    {
        return this.flipped;
    }

    public final Image getImage(int seq, int dir, int frame, int player)
    {
        // Headings 0 to 2 add 0 to 2 to the row; headings 3 to 5 fold back onto 2 to 0 and are
        // mirrored by getFlip. Example: seq 3, heading 4, frame 9, player 1 takes row 4 (blink,
        // view 1), where entry 9 % 12 is pose 0, so frame 10 and index 10 + 35 = 45.
        int[] row = frameTable[seq + (dir < 3 ? dir : 5 - dir)];
        return PenguinsCanvas.zoomSprites[row[frame % row.length] + player * SET_SIZE];
    }

    public final Image getTileImage(int seq, int frame, boolean flat)
    {
        int index = PenguinsCanvas.spriteSequences[seq][frame];
        Image image = PenguinsCanvas.tileImages[index];
        if (flat && this.flatImages[index] == null)
        {
            // The flat copy drops waterline rows from the bottom and is kept at least one row
            // high: a 32-row image with a 7-row waterline gives 25 rows.
            this.flatImages[index] = Image.createImage(image, 0, 0, image.getWidth(), Math.max(1, image.getHeight() - this.waterline), Sprite.TRANS_NONE);
        }
        return flat ? this.flatImages[index] : image;
    }

    public final void setSelectedIndex(int index)
    {
        this.selectedIndex = index;
    }

    public final void refreshUnit(CardPile player)
    {
        int value = player.getScore();
        // In mode 2 the number shown is the count of this player's penguins that have an adjacent
        // option, not the score.
        if (this.level.getMode() == 2)
        {
            value = 0;
            for (int i = 0; i < player.getSize(); i++)
            {
                if (this.level.hasAdjacentOption(player, player.getSlot(i)))
                {
                    value++;
                }
            }
        }
        this.scores[player.getState()] = String.valueOf(value);
    }

    public final void setInteractive(boolean on)
    {
        this.interactive = on;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public final void setActive(boolean on)
    {
        this.active = on;
    }

    public final void setCursorVisible(boolean visible)
    {
        this.cursorVisible = visible;
    }

    public final void setHighlightVisible(boolean visible)
    {
        this.highlightVisible = visible;
    }

    public final void setCursor(int player, int line, int pos)
    {
        this.cursorPlayer = player;
        this.place(line, pos);
    }

    public final void setOffset(int dx, int dy)
    {
        this.offsetX = dx;
        this.offsetY = dy;
    }

    public final Tile getCursorTile()
    {
        return this.board.tileAt(this.cursorLine, this.cursorPos);
    }

    public final void handleInput()
    {
        if (!this.interactive)
        {
            return;
        }
        int dx = keyAxis(0, 1);
        int dy = keyAxis(2, 3);
        if (dy != 0)
        {
            // Up and down keep the cursor's x: the nearest floe cell of the next line that has one.
            int x = this.pixelX(this.cursorLine, this.cursorPos) + this.cursorDrift;
            // Lines with no cell are skipped in the key's direction. If none is found, the
            // horizontal move below still runs.
            for (int line = this.cursorLine + dy; line >= 0 && line < this.board.getWidth(); line += dy)
            {
                int best = -1;
                for (int pos = 0; pos < this.board.getHeight(); pos++)
                {
                    if (this.board.tileAt(line, pos) != null && (best < 0 || Math.abs(this.pixelX(line, pos) - x) < Math.abs(this.pixelX(line, best) - x)))
                    {
                        best = pos;
                    }
                }
                if (best >= 0)
                {
                    this.place(line, best);
                    // place clears the drift, so the drift is set afterwards.
                    this.cursorDrift = x - this.pixelX(line, best);
                    return;
                }
            }
        }
        // Steps over empty cells of the cursor's line and stops at the board edge without moving.
        for (int pos = this.cursorPos + dx; dx != 0 && pos >= 0 && pos < this.board.getHeight(); pos += dx)
        {
            if (this.board.tileAt(this.cursorLine, pos) != null)
            {
                this.place(this.cursorLine, pos);
                return;
            }
        }
    }

    public final int moveCursor(CardPile pile, byte slot)
    {
        int kx = keyAxis(0, 1);
        int ky = keyAxis(2, 3);
        Tile from = pile.getSlot(slot);
        int best = slot;
        int bestCost = Integer.MAX_VALUE;
        // The loop runs only while the board is interactive and the current slot holds a tile;
        // otherwise the given slot is returned.
        for (byte i = 0; this.interactive && from != null && i < pile.getSize(); i++)
        {
            Tile tile = pile.getSlot(i);
            if (tile != null && i != slot && pile.isSelectable(i))
            {
                int dx = this.pixelX(tile.column, tile.row) - this.pixelX(from.column, from.row);
                int dy = this.pixelY(tile.column) - this.pixelY(from.column);
                int ahead = dx * kx + dy * ky;
                // ahead is the distance along the pressed direction, and the cross term is the
                // distance off it, weighted twice. Pressing right, a penguin 60 pixels right costs
                // 60, while one 30 right and 24 down costs 30 + 48 = 78, so the first wins. With
                // no key pressed, ahead is 0 and nothing is taken.
                int cost = ahead + 2 * Math.abs(dx * ky - dy * kx);
                if (ahead > 0 && cost < bestCost)
                {
                    best = i;
                    bestCost = cost;
                }
            }
        }
        return best;
    }

    private static int keyAxis(int minusKey, int plusKey)
    {
        // If both keys were pressed, the minus key wins.
        return TextInputHandler.isKeyJustPressed(minusKey) ? -1 : (TextInputHandler.isKeyJustPressed(plusKey) ? 1 : 0);
    }

    private void place(int line, int pos)
    {
        this.cursorLine = line;
        this.cursorPos = pos;
        this.cursorDrift = 0;
        this.cursorShown = true;
        int x = this.pixelX(line, pos);
        int y = this.pixelY(line);
        int bottom = this.viewTop() + this.viewHeight();
        // Scrolls only by as much as the cell sticks out. The cell needs half a floe on each side,
        // the headroom above for the penguin and half a floe below, all within the area between
        // the bars.
        this.scrollBy(Math.min(0, x - this.tileWidth / 2) + Math.max(0, x + this.tileWidth / 2 - GameCanvas.screenWidth), Math.min(0, y - this.headroom - this.viewTop()) + Math.max(0, y + this.tileHeight / 2 - bottom));
    }

    private void scrollBy(int dx, int dy)
    {
        // Clamped to between 0 and the content size less the view size; when the content is
        // smaller, the upper bound is negative and 0 wins.
        this.scrollX = Math.max(0, Math.min(this.scrollX + dx, this.contentWidth - GameCanvas.screenWidth));
        this.scrollY = Math.max(0, Math.min(this.scrollY + dy, this.contentHeight - this.viewHeight()));
    }

    public final void scrollToCursor()
    {
        this.focusTile(this.cursorLine, this.cursorPos);
    }

    public final void focusTile(int line, int pos)
    {
        // Scrolls so the cell's centre sits mid-screen and mid-view, as far as the clamp in
        // scrollBy allows.
        this.scrollBy(this.pixelX(line, pos) - GameCanvas.screenWidth / 2, this.pixelY(line) - this.viewTop() - this.viewHeight() / 2);
    }

    public final void showSink(int line, int pos)
    {
        this.sinkLine = line;
        this.sinkPos = pos;
        // Restarts the effect; only one sink is shown at a time.
        this.sinkFrame = 0;
    }

    public final void setMarks(Vector tiles)
    {
        this.marks = tiles;
    }

    public final void clearMarks()
    {
        this.marks = null;
    }

    public final void setOrigin(Tile tile)
    {
        this.origin = tile;
    }

    public final void clearOrigin()
    {
        this.origin = null;
        // Also hides the cursor until place runs again.
        this.cursorShown = false;
    }

    public final void flip()
    {
        this.flipped = !this.flipped;
    }
}
