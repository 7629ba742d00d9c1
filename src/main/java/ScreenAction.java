/**
 * Does nothing on entering, starting or painting; each tick passes the held card pile to the
 * engine's finishTurn, then pops the engine's screen stack.
 */
public final class ScreenAction extends Screen {

    private final CardPile cardPile;

    public ScreenAction(CardPile cardPile) {
        this.cardPile = cardPile;
    }

    public final void onEnter(GameEngine engine) {
    }

    public final void start() {
    }

    public final void paint() {
    }

    public final void onTick(GameEngine engine) {
        // The engine receives the pile given at construction, which never changes after that.
        engine.finishTurn(this.cardPile);
        engine.popScreen();
    }
}
