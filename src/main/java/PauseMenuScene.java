/**
 * Pause overlay for a running game with five states: 0 the main list, 1 help, 2 options, 3 scores,
 * 4 quit confirmation. start remembers whether the board was active and then deactivates it.
 * onEnter forwards input to the current sub-screen and returns to state 0 once that screen reports
 * it is done. changeState runs leaveState first, so the previous screen is hidden or exited. The
 * resume path restores the parent and the board's earlier active flag; the quit path does not.
 */
public final class PauseMenuScene extends Screen
{
	private final Menu menu;
	private final Item optionsItem;
	private final Item helpItem;
	private final Item scoresItem;
	private final Item quitItem;
	private final Screen parent;
	private final MenuScreen options = PenguinsCanvas.getOptionsScreen();
	private final ScoreBoard scores = PenguinsCanvas.getScoresScreen();
	private final MainMenuController help = PenguinsCanvas.getHelpScreen();
	private Menu subMenu;
	private int state = 0;
	private final GameEngine context;
	private boolean wasActive;

	public PauseMenuScene(Screen parent, GameEngine context)
	{
		this.parent = parent;
		menu = new Menu(null, GameCanvas.centerX, GameCanvas.centerY, 3, PenguinsCanvas.canvasRenderer);
		this.context = context;
		optionsItem = Item.fromImage(null, LocaleStrings.get(5));
		helpItem = Item.fromImage(null, LocaleStrings.get(6));
		scoresItem = Item.fromImage(null, LocaleStrings.get(7));
		// The label, and later the confirmation text, differ in demo mode.
		if(!context.isDemoMode())
			quitItem = Item.fromImage(null, LocaleStrings.get(56));
		else
			quitItem = Item.fromImage(null, LocaleStrings.get(57));
		menu.addItem(optionsItem);
		menu.addItem(helpItem);
		menu.addItem(scoresItem);
		menu.addItem(quitItem);
	}

	public final void start()
	{
		// Must be read before the board is switched off, so resume can restore it.
		wasActive = context.getBoard().isActive();
		context.getBoard().setActive(false);
		changeState(0, false);
	}

	private void changeState(int state, boolean invert)
	{
		ListRenderer.indentUnit = invert ? -1 : 1;
		leaveState();
		switch(state)
		{
		case 0:
			menu.show();
			PenguinsCanvas.setCommands(0, 2);
			break;

		case 1:
			help.restart();
			break;

		case 2:
			options.enter();
			break;

		case 3:
			scores.populateStats();
			break;

		case 4:
			if(context.isDemoMode())
				subMenu = PenguinsCanvas.createMenuBox(null, LocaleStrings.get(58), false);
			else
				subMenu = PenguinsCanvas.createMenuBox(null, LocaleStrings.get(59), false);
			subMenu.show();
			PenguinsCanvas.setCommands(0, 3);
			break;
		}
		this.state = state;
	}

	private void leaveState()
	{
		switch(state)
		{
		case 0:
			menu.hide();
			break;

		case 1:
			break;

		case 2:
			options.exit();
			break;

		case 3:
			break;

		case 4:
			subMenu.hide();
			// Cleared so each confirmation builds a new box.
			subMenu = null;
			break;
		}
	}

	public final void onEnter(GameEngine engine)
	{
		switch(state)
		{
		case 0:
			if(TextInputHandler.isKeyJustPressed(10))
			{
				if(parent != null)
				{
					// Resume: backward indent, hide the list, put the parent back before popping
					// this screen, then restore board activity.
					ListRenderer.indentUnit = -1;
					leaveState();
					engine.insertScreen(parent);
					engine.popScreen();
					context.getBoard().setActive(wasActive);
				}
			} else
			{
				if(menu.processInput())
				{
					Item item;
					if((item = menu.getSelectedItem()) == optionsItem)
					{
						changeState(2, false);
						break;
					}
					if(item == helpItem)
					{
						changeState(1, false);
						break;
					}
					if(item == scoresItem)
					{
						changeState(3, false);
						break;
					}
					if(item == quitItem)
						changeState(4, false);
				}
			}
			break;

		case 1:
			help.update();
			if(help.isFinished())
				changeState(0, true);
			break;

		case 2:
			options.handleInput();
			if(MenuScreen.isExitRequested())
				changeState(0, true);
			break;

		case 3:
			scores.handleKeys();
			if(scores.getFinished())
				changeState(0, true);
			break;

		case 4:
			// Key code 10 cancels. Keys 4 or 9 confirm: they reset sound, close the box and call
			// saveProgress(null).
			if(TextInputHandler.isKeyJustPressed(10))
				changeState(0, true);
			else
			if(TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9))
			{
				SoundPlayer2.reset();
				leaveState();
				engine.saveProgress(null);
			}
			break;
		}
	}

	public final void paint()
	{
		if(state == 3)
			scores.paintRows();
	}

	public final void onTick(GameEngine engine)
	{
	}
}
