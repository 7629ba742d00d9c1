/**
 * Screen that sets a board inactive while showing a localized dialog string, then reacts to input:
 * key 10 hands over to a pause menu built with this screen, and keys 9 or 4 restore the board's
 * earlier active state and leave.
 */
public final class SettingAction extends Screen {
    private final Board2 target;
    private final boolean flag;
    private final boolean initialState;

    public SettingAction(Board2 board, boolean enabled) {
        target = board;
        flag = false;
        // Read before start changes it, so cancelling can put the board back as it was.
        initialState = board.isActive();
    }

    public final void start() {
        target.setActive(flag);
        PenguinsCanvas.setCommands(0, 1);
    }

    public final void onTick(GameEngine game) {
    }

    public final void onEnter(GameEngine game) {
        if (TextInputHandler.isKeyJustPressed(10)) {
            // The board is not restored on this path.
            game.insertScreen(new PauseMenuScene(this, game));
            game.popScreen();
            return;
        }
        if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4)) {
            target.setActive(initialState);
            game.popScreen();
        }
    }

    public final void paint() {
        GameCanvas.dialog.drawString(GameCanvas.graphics, LocaleStrings.get(64), GameCanvas.centerX, Menu.clipRight, 3);
    }
}
