/*
 * Runs a two-level menu: state 0 shows the main menu whose options come from string array 94, and
 * state 1 shows a scrollable sub menu built for the chosen option. update is polled to route input
 * to the current menu. enterState always hides the old menu through exitState before showing the
 * new one. finished becomes true when key code 10 is pressed on the main menu, and restart must
 * then be called to show the main menu again.
 */
import javax.microedition.lcdui.Image;

public final class MainMenuController
{

    private final Menu mainMenu;
    /**
     * 0 while the main menu is active, 1 while a sub menu is active.
     */
    private int state = 0;
    private Menu subMenu;
    /**
     * Set when the main menu is left with key code 10; cleared again by restart.
     */
    private boolean finished = false;

    public MainMenuController()
    {
        // Built once with anchor flags 3 at the canvas centre and reused, so it keeps its focus
        // between visits.
        this.mainMenu = new Menu(null,GameCanvas.centerX,GameCanvas.centerY,3, PenguinsCanvas.canvasRenderer);
        String[] options = LocaleStrings.getArray(94);

        for(int i = 0; i < options.length; ++i)
        {
            this.mainMenu.addItem(Item.fromImage(null, options[i]));
        }

    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    public final void restart()
    {
        this.finished = false;
        this.enterState(0, false);
    }

    private void enterState(int newState, boolean back)
    {
        // Set before exitState, so both the hide of the old menu and the show of the new one see
        // -1 on back navigation and 1 otherwise.
        ListRenderer.indentUnit = back?-1:1;
        this.exitState();
        switch(newState)
        {
            case 0:
                this.mainMenu.show();
                PenguinsCanvas.setCommands(0, 2);
                break;
            case 1:
                int mainMenuFocusIndex = this.mainMenu.getFocusIndex();
                // The title is the main-menu label just chosen; the width is 11/12 of the screen,
                // e.g. 240 gives 220.
                this.subMenu = Menu.createScrollable(LocaleStrings.getArray(94)[this.mainMenu.getFocusIndex()], GameCanvas.centerX, GameCanvas.centerY, GameCanvas.screenWidth * 11 / 12, 3, PenguinsCanvas.canvasRenderer);
                this.subMenu.spacing = 4;
                // Option 2 gets seven headed sections, each a label from array 95 with a sprite
                // followed by the matching text from array 96; sections 0 and 4 also carry an
                // extra sprite in data. Any other option shows one text from array 97 at the main
                // focus index.
                if(mainMenuFocusIndex == 2)
                {
                    String[] labels = LocaleStrings.getArray(95);
                    String[] values = LocaleStrings.getArray(96);
                    Item aboutItem;
                    this.subMenu.addItem(aboutItem = Item.fromImage(PenguinsCanvas.getSprite(1, 0), labels[0]));
                    aboutItem.data = new Image[1];
                    aboutItem.data[0] = PenguinsCanvas.getSprite(0,0);
                    this.subMenu.addItem(Item.fromText(values[0]));
                    this.subMenu.addItem(Item.fromImage(PenguinsCanvas.getSprite(1,0), labels[1]));
                    this.subMenu.addItem(Item.fromText(values[1]));
                    this.subMenu.addItem(Item.fromImage(PenguinsCanvas.getSprite(3,3), labels[2]));
                    this.subMenu.addItem(Item.fromText(values[2]));
                    this.subMenu.addItem(Item.fromImage(PenguinsCanvas.getSprite(3,2), labels[3]));
                    this.subMenu.addItem(Item.fromText(values[3]));
                    Item creditsItem;
                    this.subMenu.addItem(creditsItem = Item.fromImage(PenguinsCanvas.getSprite(1,0), labels[4]));
                    creditsItem.data = new Image[1];
                    creditsItem.data[0] = PenguinsCanvas.getSprite(4,0);
                    this.subMenu.addItem(Item.fromText(values[4]));
                    this.subMenu.addItem(Item.fromImage(PenguinsCanvas.getSprite(3,1), labels[5]));
                    this.subMenu.addItem(Item.fromText(values[5]));
                    this.subMenu.addItem(Item.fromImage(PenguinsCanvas.getSprite(3,4), labels[6]));
                    this.subMenu.addItem(Item.fromText(values[6]));
                }
                else
                {
                    this.subMenu.addItem(Item.fromText(LocaleStrings.getArray(97)[mainMenuFocusIndex]));
                }
                this.subMenu.show();
                PenguinsCanvas.setCommands(-1, 2);
                break;
            default:
                break;
        }

        // Recorded after the switch so the next exitState hides the menu just shown.
        this.state = newState;
    }

    private void exitState()
    {
        switch(this.state)
        {
            case 0:
                this.mainMenu.hide();
                break;
            case 1:
                this.subMenu.hide();
                this.subMenu = null;

        }

    }

    public final void update()
    {
        switch(this.state)
        {
            case 0:
                if(TextInputHandler.isKeyJustPressed(10))
                {
                    // state stays 0, so a later restart calls hide on the main menu once more
                    // before showing it.
                    this.exitState();
                    this.finished = true;
                    return;
                }
                // A true result from processInput opens the sub menu for the option that has
                // focus.
                if(this.mainMenu.processInput())
                {
                    this.enterState(1, false);
                    return;
                }
                break;
            case 1:
                if(TextInputHandler.isKeyJustPressed(10))
                {
                    // Returns to the main menu with the back flag; the sub menu is hidden and
                    // dropped by exitState.
                    this.enterState(0, true);
                    return;
                }

                // The result is ignored because the sub menu only scrolls.
                this.subMenu.processInput();
                break;
            default:
                break;
        }

    }
}
