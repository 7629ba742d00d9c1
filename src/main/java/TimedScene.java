import javax.microedition.lcdui.Image;

public final class TimedScene extends Screen {

  private final Menu menu;
  private boolean paused;
  private final boolean clickable;
  private int timer = 4000;

  public TimedScene(String header, String title, boolean visible, boolean dismissOnClick) {
    clickable = visible;
    paused = false;
    menu = PenguinsCanvas.createMenuBox(header, title, true);
  }

  public TimedScene(Image image, String title, String subtitle, boolean hasIcon, boolean isClickable) {
    clickable = hasIcon;
    paused = isClickable;
    menu = PenguinsCanvas.createMenuBox(title, subtitle, true);
    menu.insertItem(Item.fromIcon(image, 5), 0);
  }

  @Override
  public final void start() {
    ListRenderer.indentUnit = 1;
    menu.show();
    if (paused && menu.contentHeight > menu.visibleHeight) {
      // Can't auto-dismiss if content overflows the visible area
      paused = false;
    }
    PenguinsCanvas.setLeftCommand(paused ? -1 : 0);
    PenguinsCanvas.setRightCommand(clickable ? 1 : -1);
  }

  @Override
  public final void onRestart() {
    menu.hide();
    PenguinsCanvas.setCommands(-1, -1);
  }

  @Override
  public final void onEnter(GameEngine engine) {
    if (!paused) {
      if (TextInputHandler.isKeyJustPressed(10) && clickable) {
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
    if (paused) {
      timer -= GameCanvas.frameCounter;
    }

    if (!menu.isShown()) {
      engine.popScreen();
    }
  }
}
