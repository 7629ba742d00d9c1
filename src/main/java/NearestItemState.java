/*
 * Lets the player choose a placement tile from candidate tiles on a Board2 and sends it to the
 * GameEngine as a move. start() marks the candidates and puts the cursor on the one nearest a
 * fixed square. onEnter() then moves the cursor, confirms, or hands over to the pause scene,
 * clearing marks and origin before leaving.
 */
import java.util.Vector;

public final class NearestItemState extends Screen
{
    private final Board2 screen;
    private final GameState level;
    private final CardPile group;
    private final Vector items;
    private final byte slot;

    public NearestItemState(CardPile group, Board2 screen, GameState level, Vector items, byte slot)
    {
        this.screen = screen;
        this.level = level;
        this.group = group;
        this.items = items;
        this.slot = slot;
    }

    public final void start()
    {
        screen.setInteractive(true);
        screen.setMarks(items);

        // Start on the candidate closest to column 4, row 3.
        Tile target = null;
        int minDist = 99999;
        // The scan runs from the last candidate down with a strict comparison, so a tie goes to
        // the later one. Example: (3,3) at index 0 and (5,3) at index 1 are both 1 away, and (5,3)
        // is chosen.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            Tile tile = (Tile)items.elementAt(i);
            int dist = Math.abs(tile.column - 4) + Math.abs(tile.row - 3);
            if (dist < minDist)
            {
                minDist = dist;
                target = tile;
            }
        }
        
        screen.setCursor(group.getState(), target.column, target.row);
        screen.setOffset(0, 0);
        if (items.contains(target))
            PenguinsCanvas.setLeftCommand(0);
        else
            PenguinsCanvas.setLeftCommand(4);
        PenguinsCanvas.setRightCommand(1);
    }

    public final void paint() {}

    public final void onTick(GameEngine engine) {}

    public final void onEnter(GameEngine engine)
    {
        // Key 10 clears the decorations, inserts a PauseMenuScene built with this state, then pops
        // this screen.
        if (TextInputHandler.isKeyJustPressed(10))
        {
            resetView();
            engine.insertScreen(new PauseMenuScene(this, engine));
            engine.popScreen();
        }
        else if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9))
        {
            Tile target = screen.getCursorTile();
            if (items.contains(target))
            {
                resetView();
                screen.setInteractive(false);
                // The second argument is null here; slot comes from the constructor.
                engine.sendMove(group, null, target.column, target.row, slot);
                engine.popScreen();
            }
            else
            {
                // A rejected pick explains why: an occupied tile gives string 61 in mode 2 and 62
                // otherwise; an empty tile or no tile gives 63.
                String msg;
                if (target != null && target.hasContent())
                {
                    if (level.getMode() == 2)
                        msg = LocaleStrings.get(61);
                    else 
                        msg = LocaleStrings.get(62);
                }
                else
                    msg = LocaleStrings.get(63);
                PenguinsCanvas.showMessage(null, msg);
            }
        }
        else
        {
            // Any other key goes to the board, and the left command is updated for the new cursor
            // tile.
            screen.handleInput();
            Tile focus = screen.getCursorTile();
            if (focus != null && items.contains(focus))
                PenguinsCanvas.setLeftCommand(0);
            else
                PenguinsCanvas.setLeftCommand(4);
        }
    }

    private void resetView()
    {
        screen.clearOrigin();
        screen.clearMarks();
    }
}
