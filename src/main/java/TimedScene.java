/*
 * Shows a message Menu, optionally led by an icon item, until it is dismissed or, when timed,
 * until a 4000 timer counted down by frameTime runs out. start shows the menu and sets the
 * commands. onEnter reads keys each frame and hides the menu on dismissal. onTick then pops this
 * screen once the menu is no longer shown.
 */
import javax.microedition.lcdui.Image;

public final class TimedScene extends Screen {

  private final Menu menu;
  private boolean timed;
  private final boolean pausable;
  private int timer = 4000;

  public TimedScene(String header, String title, boolean pausable, boolean dismissOnClick) {
    this.pausable = pausable;
    timed = false;
    menu = PenguinsCanvas.createMenuBox(header, title, true);
  }

  public TimedScene(Image image, String title, String subtitle, boolean pausable, boolean timed) {
    this.pausable = pausable;
    this.timed = timed;
    menu = PenguinsCanvas.createMenuBox(title, subtitle, true);
    // Icon id 5 is stored in the item's level, and the item is inserted first.
    menu.insertItem(Item.fromIcon(image, 5), 0);
  }

  @Override
  public final void start() {
    ListRenderer.indentUnit = 1;
    menu.show();
    if (timed && menu.contentHeight > menu.visibleHeight) {
      // Can't auto-dismiss if content overflows the visible area
      timed = false;
    }
    PenguinsCanvas.setLeftCommand(timed ? -1 : 0);
    PenguinsCanvas.setRightCommand(pausable ? 1 : -1);
  }

  @Override
  public final void onRestart() {
    menu.hide();
    PenguinsCanvas.setCommands(-1, -1);
  }

  @Override
  public final void onEnter(GameEngine engine) {
    if (!timed) {
      // Key 10 opens the pause menu only when pausable. Otherwise key 10, like 9 or 4, just
      // dismisses.
      if (TextInputHandler.isKeyJustPressed(10) && pausable) {
        onRestart();
        engine.insertScreen(new PauseMenuScene(this, engine));
        return;
      }

      if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(10)) {
        onRestart();
      } else {
        menu.processInput();
      }
    } else {
      // While time remains, the same keys can dismiss early. At zero or below, the scene hides
      // itself.
      if (timer > 0) {
        if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(10)) {
          onRestart();
          return;
        }
        menu.processInput();
        return;
      }
      onRestart();
    }
  }

  @Override
  public final void paint() {
  }

  @Override
  public final void onTick(GameEngine engine) {
    if (timed) {
      // Example: 4000 with a frameTime of 100 lasts 40 ticks.
      timer -= GameCanvas.frameTime;
    }

    // Every dismissal path goes through onRestart hiding the menu, and this check turns that into
    // the pop.
    if (!menu.isShown()) {
      engine.popScreen();
    }
  }
}
