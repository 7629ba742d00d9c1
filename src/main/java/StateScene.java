/*
 * Plays a fixed scripted sequence between the human player (player 0) and the computer player
 * (player 1), one step per call to start. Each start pushes the step's screens onto the
 * GameEngine, then pushes the scene itself and advances step; onTick does nothing but pop the
 * engine's screen. Steps alternate between text scenes, choices by the human through
 * NearestItemState or MoveSelector, and computer moves sent with sendMove. Once step passes 37,
 * start returns before pushing anything, so the sequence stops there.
 */
import java.util.Vector;

public final class StateScene extends Screen {

    private final GameEngine screen;
    private final GameState context;
    /**
     * Index of the step start runs next; it advances only when start reaches its end.
     */
    private int step = 0;
    private final CardPile human;
    /**
     * Cast in the constructor, so player 1 must be a SelectionPolicy or construction fails.
     */
    private final SelectionPolicy computer;
    /**
     * Created in step 20 and pushed again in step 21, then released.
     */
    private MoveSelector selector;

    public StateScene(GameState context, GameEngine screen) {
        this.context = context;
        this.screen = screen;
        this.human = this.context.getPlayer(0);
        this.computer = (SelectionPolicy)this.context.getPlayer(1);
    }

    public final void start() {
        Board2 board;
        (board = this.screen.getBoard()).setHighlightVisible(true);
        board.setCursorVisible(true);
        switch(this.step) {
            case 0:
                board.setCursorVisible(false);
                board.setHighlightVisible(false);
                // Step 0 shows three text scenes, the first with the computer character's
                // portrait; all share string 65 as their first text.
                this.screen.pushScreen(new TimedScene(PenguinsCanvas.getPortrait(this.computer.getCharacter(), true), LocaleStrings.get(65), LocaleStrings.get(66), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(67), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(68), true, false));
                break;
            case 1:
                board.setCursorVisible(false);
                // Steps 1 and 2 run a SettingAction on the board with text scenes after it.
                this.screen.pushScreen(new SettingAction(board, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(69), true, false));
                break;
            case 2:
                this.screen.pushScreen(new SettingAction(board, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(70), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(71), true, false));
                break;
            case 3: {
                // The human chooses among the open ends with slot byte 0; steps 8, 12 and 16
                // repeat with 1, 2 and 3, matching the slot the computer uses in steps 6, 10, 14
                // and 18.
                Vector openEnds = this.context.listOpenEnds();
                NearestItemState nearest = new NearestItemState(this.human, board, this.context, openEnds, (byte)0);
                this.screen.pushScreen(nearest);
                break;
            }
            // These steps push nothing else, but the scene still pushes itself and advances, so
            // they act as pauses between the steps that push screens.
            case 4:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36:
                break;
            case 5:
                // The board stops taking input before each computer turn (also steps 10, 14, 18,
                // 23, 27, 31 and 35).
                this.screen.getBoard().setInteractive(false);
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(72), true, false));
                break;
            case 6: {
                // The computer plays the open end chosen by MoveSearch.pickBest, with no widget
                // and slot 0.
                Tile best = MoveSearch.pickBest(this.context.listOpenEnds());
                this.screen.sendMove(this.computer, null, best.column, best.row, (byte)0);
                break;
            }
            case 8: {
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(73), true, false));
                Vector openEnds = this.context.listOpenEnds();
                NearestItemState nearest = new NearestItemState(this.human, board, this.context, openEnds, (byte)1);
                this.screen.pushScreen(nearest);
                break;
            }
            case 10: {
                this.screen.getBoard().setInteractive(false);
                Tile best = MoveSearch.pickBest(this.context.listOpenEnds());
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(74), true, false));
                this.screen.sendMove(this.computer, null, best.column, best.row, (byte)1);
                break;
            }
            case 12: {
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(75), true, false));
                Vector openEnds = this.context.listOpenEnds();
                NearestItemState nearest = new NearestItemState(this.human, board, this.context, openEnds, (byte)2);
                this.screen.pushScreen(nearest);
                break;
            }
            case 14: {
                this.screen.getBoard().setInteractive(false);
                Tile best = MoveSearch.pickBest(this.context.listOpenEnds());
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(76), true, false));
                this.screen.sendMove(this.computer, null, best.column, best.row, (byte)2);
                break;
            }
            case 16: {
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(77), true, false));
                Vector openEnds = this.context.listOpenEnds();
                NearestItemState nearest = new NearestItemState(this.human, board, this.context, openEnds, (byte)3);
                this.screen.pushScreen(nearest);
                break;
            }
            case 18: {
                this.screen.getBoard().setInteractive(false);
                Tile best = MoveSearch.pickBest(this.context.listOpenEnds());
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(78), true, false));
                this.screen.sendMove(this.computer, null, best.column, best.row, (byte)3);
                break;
            }
            case 20:
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(79), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(80), true, false));
                // Created with true and kept so that step 21 can push the same instance again.
                this.selector = new MoveSelector(this.human, board, this.context, true);
                this.screen.pushScreen(this.selector);
                break;
            case 21:
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(81), true, false));
                this.screen.pushScreen(this.selector);
                // Cleared after its second push; the engine still holds the pushed instance.
                this.selector = null;
                break;
            case 23: {
                this.screen.getBoard().setInteractive(false);
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(82), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(83), true, false));
                // collectTargets runs before chooseTarget; the pair gives the widget, the tile's
                // column and row, and the slot for sendMove.
                this.context.collectTargets(this.computer);
                WidgetPair pair = this.computer.chooseTarget(this.context);
                this.screen.sendMove(this.computer, pair.first, pair.second.column, pair.second.row, pair.slot);
                break;
            }
            case 25:
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(84), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(85), true, false));
                // Later human turns each get a new MoveSelector created with false.
                this.screen.pushScreen(new MoveSelector(this.human, board, this.context, false));
                break;
            case 27: {
                this.screen.getBoard().setInteractive(false);
                this.context.collectTargets(this.computer);
                WidgetPair pair = this.computer.chooseTarget(this.context);
                this.screen.sendMove(this.computer, pair.first, pair.second.column, pair.second.row, pair.slot);
                break;
            }
            case 29:
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(86), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(87), true, false));
                this.screen.pushScreen(new MoveSelector(this.human, board, this.context, false));
                break;
            case 31: {
                this.screen.getBoard().setInteractive(false);
                this.context.collectTargets(this.computer);
                WidgetPair pair = this.computer.chooseTarget(this.context);
                this.screen.sendMove(this.computer, pair.first, pair.second.column, pair.second.row, pair.slot);
                break;
            }
            case 33:
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(88), true, false));
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(89), true, false));
                this.screen.pushScreen(new MoveSelector(this.human, board, this.context, false));
                break;
            case 35: {
                this.screen.getBoard().setInteractive(false);
                this.context.collectTargets(this.computer);
                WidgetPair pair = this.computer.chooseTarget(this.context);
                this.screen.sendMove(this.computer, pair.first, pair.second.column, pair.second.row, pair.slot);
                break;
            }
            case 37:
                this.screen.pushScreen(new TimedScene(LocaleStrings.get(65), LocaleStrings.get(90), true, false));
                break;
            default:
                // Returns without pushing the scene or advancing, so every later call also ends
                // here.
                return;
        }

        // Pushed after the step's own screens.
        this.screen.pushScreen(this);
        ++this.step;
    }

    public final void onEnter(GameEngine engine) {
    }

    public final void paint() {
    }

    public final void onTick(GameEngine engine) {
        // Pops the engine's screen on every tick, with no other work.
        engine.popScreen();
    }
}
