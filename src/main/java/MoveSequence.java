/*
 * Runs a background AnimationThread so that a SelectionPolicy can choose a move while the game
 * keeps ticking, then sends the choice to the engine and pops itself. start locks the board, shows
 * a waiting text, marks the player busy and starts the worker. onTick polls the busy flag once per
 * frame.
 */
import java.util.Vector;

public final class MoveSequence extends Screen
{
    /**
     * Chooses how plan becomes a message. The five-argument constructor sets kind 0.
     */
    final int kind;
    final GameState level;
    private Board2 board;
    final SelectionPolicy player;
    final Vector options;
    byte slot;
    private AnimationThread worker;
    /**
     * Must be filled before the player stops being busy, because every kind reads plan.second in
     * onTick.
     */
    WidgetPair plan = null;

    /**
     * Initializes move sequence.
     */
    public MoveSequence(Board2 board, GameState level, SelectionPolicy player, Vector options, byte slot)
    {
        this.kind = 0;
        this.board = board;
        this.level = level;
        this.player = player;
        this.options = options;
        this.slot = slot;
    }

    /**
     * Initializes move sequence.
     */
    public MoveSequence(int kind, Board2 board, GameState level, SelectionPolicy player, Vector options, byte slot)
    {
        this.kind = kind;
        this.board = board;
        this.level = level;
        this.player = player;
        this.options = options;
        this.slot = slot;
    }

    /**
     * Runs the screen start hook after this screen becomes active.
     */
    public final void start()
    {
        this.board.setInteractive(false);
        PenguinsCanvas.setCommands(-1, -1);
        PenguinsCanvas.setOverlayText(LocaleStrings.get(53));
        // Busy is set before the worker starts, so onTick cannot act on an empty plan.
        this.player.setBusy(true);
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
        if (!this.player.isBusy())
        {
            PenguinsCanvas.setOverlayText(null);
            switch (this.kind)
            {
                // Kinds 0 and 1 move from plan.first, with the constructor's slot or the plan's
                // slot. Kinds 2 and 3 start from the player's tile in slot. Any other kind sends
                // nothing but still pops.
                case 0:
                    engine.sendMove(this.player, this.plan.first, this.plan.second.column, this.plan.second.row, this.slot);
                    break;
                case 1:
                    engine.sendMove(this.player, this.plan.first, this.plan.second.column, this.plan.second.row, this.plan.slot);
                    break;
                case 2:
                    engine.sendSelection(this.player, this.player.getSlot(this.slot), this.plan.second.column, this.plan.second.row);
                    break;
                case 3:
                    engine.sendMove(this.player, this.player.getSlot(this.slot), this.plan.second.column, this.plan.second.row, this.slot);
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
