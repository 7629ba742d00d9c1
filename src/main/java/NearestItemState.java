import java.util.Vector;

public final class NearestItemState extends Screen
{
    private final Board2 screen;
    private final GameState menu;
    private final CardPile group;
    private final Vector items;
    private final byte mode;

    public NearestItemState(CardPile group, Board2 screen, GameState menu, Vector items, byte mode)
    {
        this.screen = screen;
        this.menu = menu;
        this.group = group;
        this.items = items;
        this.mode = mode;
    }

    public final void start()
    {
        screen.setInteractive(true);
        screen.setMarks(items);

        // Start on the candidate closest to column 4, row 3.
        Tile target = null;
        int minDist = 99999;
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
                engine.sendMove(group, (Tile)null, (int)target.column, (int)target.row, mode);
                engine.popScreen();
            }
            else
            {
                String msg;
                if (target != null && target.hasContent())
                {
                    if (menu.getMode() == 2)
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
        screen.clearPath();
    }
}
