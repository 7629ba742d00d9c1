import java.util.Vector;

public final class MoveSequence extends Screen
{
    final int kind;
    final GameState level;
    private Board2 board;
    final SelectionPolicy units;
    final Vector path;
    byte moveMode;
    private AnimationThread worker;
    WidgetPair plan = null;

    /**
     * Initializes move sequence.
     */
    public MoveSequence(Board2 board, GameState level, SelectionPolicy unit, Vector listOfMovables, byte i)
    {
        this.kind = 0;
        this.board = board;
        this.level = level;
        this.units = unit;
        this.path = listOfMovables;
        this.moveMode = i;
    }

    /**
     * Initializes move sequence.
     */
    public MoveSequence(int kind, Board2 board, GameState level, SelectionPolicy unit, Vector listOfMovables, byte i)
    {
        this.kind = kind;
        this.board = board;
        this.level = level;
        this.units = unit;
        this.path = listOfMovables;
        this.moveMode = i;
    }

    /**
     * Runs the screen start hook after this screen becomes active.
     */
    public final void start()
    {
        this.board.setInteractive(false);
        PenguinsCanvas.setCommands(-1, -1);
        PenguinsCanvas.setOverlayText(LocaleStrings.get(53));
        this.units.setEnabled(true);
        this.worker = new AnimationThread(this);
        this.worker.start();
    }

    /**
     * Ignores input while the move is being chosen.
     */
    public final void onEnter(GameEngine engine)
    {
    }

    /**
     * Sends the chosen move once the worker has finished.
     */
    public final void onTick(GameEngine engine)
    {
        if (!this.units.isEnabled())
        {
            PenguinsCanvas.setOverlayText(null);
            switch (this.kind)
            {
                case 0:
                    engine.sendMove((CardPile)this.units, this.plan.first, (int)this.plan.second.column, (int)this.plan.second.row, this.moveMode);
                    break;
                case 1:
                    engine.sendMove((CardPile)this.units, this.plan.first, (int)this.plan.second.column, (int)this.plan.second.row, this.plan.kind);
                    break;
                case 2:
                    Tile tile = this.units.getSlot(this.moveMode);
                    engine.sendSelection(this.units, tile, this.plan.second.column, this.plan.second.row);
                    break;
                case 3:
                    Tile tile2 = this.units.getSlot(this.moveMode);
                    engine.sendMoveBytes(this.units, tile2, this.plan.second.column, this.plan.second.row, this.moveMode);
                    break;
            }
            this.worker = null;
            engine.popScreen();
        }
    }

    /**
     * Renders the screen.
     */
    public final void paint()
    {
    }
}
