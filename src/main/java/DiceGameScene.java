/*
 * Setup screen run as a small state machine: state 0 is the main option menu, 1 describes the game
 * mode, 2 browses eight score rows and 3 edits row 6. handleInput routes keys by state, and
 * changeState runs leaveState for the old state before showing the new one, so a closing menu
 * commits its values (push flag, edited slot counts) on exit. Most settings are static, so
 * getMode, getScoreRow, isStrict and getFirstPlayer read them without an instance, and
 * saveState/loadState persist them. setRow rebuilds the score and editor menus from scoreTable
 * whenever the row or mode changes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Setup screen shown before a new game starts: starting player, game mode, board and the pushing rule.
 */
public final class DiceGameScene
{
	/**
	 * Eight rows of seven per-slot counts. Column 0 is never read by setRow or written by the
	 * editor. Row 6 is the one edited in state 3 and saved, and row 7 is overwritten by random
	 * rolls in setRow.
	 */
	private static final int[][] scoreTable =
	{
		{0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 7, 7, 7, 0},
		{0, 0, 0, 15, 0, 0, 0},
		{0, 4, 0, 0, 0, 5, 10},
		{0, 5, 0, 0, 0, 0, 0},
		{0, 0, 6, 6, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0},
	};

	/**
	 * Rows available in mode 2. setRow records savedRow only for these, and leaving the mode
	 * screen in mode 2 moves savedRow forward to one of them.
	 */
	private static final boolean[] usedRows =
	{
		true, false, true, false, false, true, true, true,
	};

	/**
	 * Slot columns kept in mode 2; among slots 1–6 only 2, 3 and 4 are true.
	 */
	private static final boolean[] fixedColumns =
	{
		true, false, true, true, true, false, false,
	};

	/**
	 * Slot columns that random rolls can hit in mode 2; in other modes rolls hit any of 1–6.
	 */
	private static final int[] dieSlots =
	{
		2, 3, 4,
	};

	private final String[] rowTitles = LocaleStrings.getArray(88);
	private final String[] levelNames = LocaleStrings.getArray(89);
	private final String[] levelHints = LocaleStrings.getArray(90);
	private final String[] rowNames = LocaleStrings.getArray(91);
	private final String[] rowHints = LocaleStrings.getArray(92);

	/**
	 * Index i matches column i of scoreTable; index 0 is built, but setRow only adds indices 1–6
	 * to the menus.
	 */
	private static final Item[] slotItems = new Item[7];
	private static Item startItem;
	private static Item listItem;
	private static Item levelItem;
	private static Item boardItem;
	private static Item pushItem;

	private final Menu mainMenu;
	private final Menu diceMenu;
	private final Menu scoreMenu;
	private final Menu levelMenu;

	/**
	 * savedRow is the row the game uses. currentRow is the row shown, which in mode 2 may be an
	 * unavailable row that savedRow does not follow.
	 */
	private static int savedRow;
	private static int currentRow;

	private static int level;
	private int state;
	private static boolean strict;

	public DiceGameScene(Viewer canvas)
	{
		// -1 matches no case, so the first leaveState only clears the commands.
		state = -1;
		startItem = Item.fromImage(null, LocaleStrings.get(108));
		listItem = Item.fromOptions(LocaleStrings.get(109), new String[ 0 ]);
		levelItem = Item.fromOptions(LocaleStrings.get(110), new String[]
		{
			levelNames[ level ],
		});
		levelItem.step = 1;
		boardItem = Item.fromOptions(LocaleStrings.get(111), new String[]
		{
			rowNames[ currentRow ],
		});
		boardItem.step = 1;
		pushItem = Item.fromOptions(LocaleStrings.get(112), LocaleStrings.getArray(93));
		pushItem.level = 0;
		mainMenu = new Menu(null, GameCanvas.centerX, GameCanvas.centerY, 3, canvas);
		mainMenu.spacing = 4;
		mainMenu.addItem(startItem);
		mainMenu.addItem(listItem);
		mainMenu.addItem(levelItem);
		mainMenu.addItem(boardItem);
		mainMenu.addItem(pushItem);
		diceMenu = buildDiceMenu(canvas);
		scoreMenu = Menu.createScrollable(null, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.screenWidth * 11 / 12, 3, canvas);
		scoreMenu.spacing = 4;
		levelMenu = Menu.createScrollable(null, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.screenWidth * 11 / 12, 3, canvas);
		levelMenu.spacing = 4;
		// Fill the mode and score menus from the static state, which loadState may already have
		// set.
		selectLevel(level);
		setRow(currentRow);
	}

	/**
	 * Returns an empty menu; setRow adds the slot items later. Each slot item is a range capped at
	 * 20, the same total the editor enforces.
	 */
	private Menu buildDiceMenu(Viewer canvas)
	{
		Menu menu = new Menu(LocaleStrings.get(113), GameCanvas.centerX, GameCanvas.centerY, 3, canvas);
		menu.minWidth = GameCanvas.screenWidth * 10 / 12;
		Image[] images = new Image[ slotItems.length ];
		images[ 0 ] = PenguinsCanvas.getSprite(1, 0);
		images[ 1 ] = PenguinsCanvas.getSprite(3, 1);
		images[ 2 ] = PenguinsCanvas.getSprite(3, 2);
		images[ 3 ] = PenguinsCanvas.getSprite(3, 3);
		images[ 4 ] = PenguinsCanvas.getSprite(3, 4);
		images[ 5 ] = PenguinsCanvas.getSprite(1, 0);
		images[ 6 ] = PenguinsCanvas.getSprite(1, 0);
		for(int i = 0; i < slotItems.length; ++i)
			slotItems[ i ] = Item.fromRange(images[ i ], rowTitles[ i ], 0, 20, 1);
		slotItems[ 0 ].data = new Image[ 1 ];
		slotItems[ 0 ].data[ 0 ] = PenguinsCanvas.getSprite(0, 0);
		slotItems[ 5 ].data = new Image[ 1 ];
		slotItems[ 5 ].data[ 0 ] = PenguinsCanvas.getSprite(4, 0);
		return menu;
	}

	public static int getFirstPlayer()
	{
		// Option 0 is the fixed leading entry added by showOptions, so it gives -1; option 3 ("3.
		// …") gives 2.
		return listItem.level - 1;
	}

	public static int getMode()
	{
		return level;
	}

	public static int[] getScoreRow()
	{
		// Returns the table row itself, so a caller's changes reach scoreTable.
		return scoreTable[ savedRow ];
	}

	public static boolean isStrict()
	{
		return strict;
	}

	public final void showOptions(String[] options)
	{
		// One more entry than names: a fixed first entry, then numbered names, so {"A", "B"}
		// becomes [entry, "1. A", "2. B"].
		listItem.options = new String[ options.length + 1 ];
		listItem.options[ 0 ] = LocaleStrings.get(114);
		for(int i = 0; i < options.length; ++i)
			listItem.options[ i + 1 ] = (i + 1) + ". " + options[ i ];
		// A selection left over from a longer list falls back to the first entry.
		if (listItem.level >= listItem.options.length) listItem.level = 0;
		changeState(0, false);
	}

	public final void handleInput()
	{
		switch(state)
		{
		case 0:
			// Key code 10 leaves setup; leaveState runs first so the push choice is stored in
			// strict.
			if(TextInputHandler.isKeyJustPressed(10))
			{
				leaveState();
				PenguinsCanvas.changeState(6, true);
				break;
			}
			// True means an item was activated; otherwise only the left command is refreshed for
			// the highlighted item.
			if(mainMenu.processInput())
			{
				Item item;
				if((item = mainMenu.getSelectedItem()) == startItem)
				{
					leaveState();
					PenguinsCanvas.startNewGame();
					break;
				}
				if(item == levelItem)
				{
					changeState(1, false);
					break;
				}
				if(item == boardItem)
					changeState(2, false);
			} else
			{
				handleMainMenuSelect();
			}
			break;

		case 1:
			if(TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4))
			{
				changeState(0, true);
			} else
			if(TextInputHandler.isKeyJustPressed(0))
			{
				// Steps back through the three modes with wraparound: from 0, (0 + 2) % 3 gives 2.
				selectLevel((level + 3 - 1) % 3);
			} else
			if(TextInputHandler.isKeyJustPressed(1))
			{
				selectLevel((level + 1) % 3);
			} else
			{
				levelMenu.processInput();
			}
			break;

		case 2:
			if(TextInputHandler.isKeyJustPressed(10))
			{
				// On the random row this key rerolls, since setRow(7) refills row 7.
				if(currentRow == 7)
					setRow(currentRow);
				break;
			}
			if(TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4))
			{
				// Only row 6 opens the slot editor; any other row returns to the main menu.
				if(currentRow == 6)
					changeState(3, false);
				else
					changeState(0, true);
			} else
			if(TextInputHandler.isKeyJustPressed(0))
			{
				// Adding 8 before subtracting keeps the result non-negative, so row 0 goes to 7.
				setRow((currentRow + 8 - 1) % 8);
			} else
			if(TextInputHandler.isKeyJustPressed(1))
			{
				setRow((currentRow + 1) % 8);
			} else
			{
				scoreMenu.processInput();
			}
			break;

		case 3:
			if(TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4))
			{
				changeState(0, true);
				break;
			}
			if(TextInputHandler.isKeyJustPressed(10))
			{
				changeState(2, true);
			} else
			if(diceMenu.processInput())
			{
				// Sum over the listed slots of minLevel plus level, checked against a limit of 20.
				int total = 0;
				for(int i = 0; i < diceMenu.getItemCount(); ++i)
				{
					Item item = diceMenu.getItem(i);
					total += item.minLevel + item.level;
				}

				Item item;
				// Going past 20 takes the focused slot back down by one.
				if(total > 20)
				{
					item = diceMenu.getSelectedItem();
					item.setLevel(item.level - 1);
				}
				// At exactly 20 each slot's maximum is pinned to its current value, so none can
				// rise until another is lowered; below 20 the cap returns to 20.
				if(total == 20)
				{
					for(int i = 0; i < diceMenu.getItemCount(); ++i)
					{
						item = diceMenu.getItem(i);
						item.maxLevel = item.level;
					}

				} else
				{
					for(int i = 0; i < diceMenu.getItemCount(); ++i)
					{
						item = diceMenu.getItem(i);
						item.maxLevel = 20;
					}

				}
			}
			break;
		}
	}

	private void handleMainMenuSelect()
	{
		Item item;
		if((item = mainMenu.getSelectedItem()) == startItem)
			PenguinsCanvas.setLeftCommand(0);
		else
			PenguinsCanvas.setLeftCommand(-1);
	}

	/**
	 * Writes mode, saved row, push flag and the seven ints of row 6, the row the editor fills.
	 * loadState reads them in the same order, so both must change together.
	 */
	public static void saveState(DataOutputStream os)
		throws IOException
	{
		os.writeByte(level);
		os.writeByte(savedRow);
		os.writeBoolean(strict);
		for(int i = 0; i < scoreTable[ 6 ].length; ++i)
			os.writeInt(scoreTable[ 6 ][ i ]);

	}

	public static void loadState(DataInputStream is)
		throws IOException
	{
		level = is.readByte();
		savedRow = is.readByte();
		strict = is.readBoolean();
		for(int i = 0; i < scoreTable[ 6 ].length; ++i)
			scoreTable[ 6 ][ i ] = is.readInt();

		// The shown row starts at the saved one.
		currentRow = savedRow;
	}

	public final void paint()
	{
		switch(state)
		{
		case 1:
			PenguinsCanvas.canvasRenderer.paintArrows(GameCanvas.graphics, levelMenu);
			break;

		case 2:
			PenguinsCanvas.canvasRenderer.paintArrows(GameCanvas.graphics, scoreMenu);
			break;
		}
	}

	private void changeState(int state, boolean invert)
	{
		// Return transitions pass invert true and give ListRenderer a negative indent unit.
		ListRenderer.indentUnit = invert ? -1 : 1;
		leaveState();
		switch(state)
		{
		case 0:
			// Labels come from savedRow, so a browsed row that was not recorded in mode 2 is not
			// shown.
			boardItem.options[ 0 ] = rowNames[ savedRow ];
			levelItem.options[ 0 ] = levelNames[ level ];
			// Push option 0 means strict, the same mapping leaveState reads back.
			pushItem.level = strict ? 0 : 1;
			handleMainMenuSelect();
			PenguinsCanvas.setRightCommand(2);
			mainMenu.show();
			break;

		case 1:
			PenguinsCanvas.setCommands(0, -1);
			selectLevel(level);
			levelMenu.show();
			break;

		case 2:
			setRow(currentRow);
			scoreMenu.show();
			break;

		case 3:
			PenguinsCanvas.setCommands(0, 2);
			diceMenu.show();
			diceMenu.setFocusIndex(0);
			break;
		}
		this.state = state;
	}

	private void leaveState()
	{
		switch(state)
		{
		case 0:
			mainMenu.hide();
			// Commit the push choice; option 0 means strict.
			strict = pushItem.level == 0;
			break;

		case 1:
			levelMenu.hide();
			if(level == 2)
			{
				// Steps through rows 0–5 (modulo usedRows.length - 2 = 6) until an available row
				// is found, e.g. 3 → 4 → 5. Row 0 is available, so the loop ends. Rows 6 and 7 are
				// available and stay as they are.
				while(!usedRows[ savedRow ]) 
					savedRow = (savedRow + 1) % (usedRows.length - 2);
				setRow(savedRow);
			}
			break;

		case 2:
			scoreMenu.hide();
			break;

		case 3:
			// Copy editor values into the shown row for slots 1–6; slots not in the editor, such
			// as those dropped in mode 2, become 0.
			for(int i = 1; i < 7; ++i)
				if(diceMenu.containsItem(slotItems[ i ]))
					scoreTable[ currentRow ][ i ] = slotItems[ i ].level;
				else
					scoreTable[ currentRow ][ i ] = 0;

			diceMenu.hide();
			break;
		}
		PenguinsCanvas.setCommands(-1, -1);
	}

	private void selectLevel(int mode)
	{
		level = mode;
		levelMenu.clearItems();
		levelMenu.addItem(Item.fromText(levelHints[ level ]));
		levelMenu.title = levelNames[ level ];
	}

	private void setRow(int focus)
	{
		diceMenu.clearItems();
		scoreMenu.clearItems();
		if(focus == 7)
		{
			// Row 7 is filled with ten random rolls
			int rollCount = 10;
			int[] scores = scoreTable[ 7 ];
			// Clear earlier rolls so a reroll does not add to old counts.
			for(int i = 0; i < scores.length; ++i)
				scores[ i ] = 0;

			// Each roll adds one to a slot, so the row always sums to 10: in mode 2 only slots
			// 2–4, otherwise nextInt(6) + 1 gives 1–6.
			for(int i = rollCount; i-- > 0;)
				if(level == 2)
				{
					int die = GameState.lookup.nextInt(dieSlots.length);
					scores[ dieSlots[ die ] ]++;
				} else
				{
					scores[ GameState.lookup.nextInt(6) + 1 ]++;
				}

		}
		// In mode 2, an unavailable row among 0–5 gets a notice item at the top.
		if(level == 2 && focus < 6 && !usedRows[ focus ])
			scoreMenu.addItem(Item.fromText(LocaleStrings.formatPair(12, levelNames[ 2 ])));
		int[] scores = scoreTable[ focus ];
		for(int i = 1; i < slotItems.length; ++i)
			if(scores[ i ] > 0 || focus == 6)
			{
				// In mode 2 only the kept columns appear in row 6's score list and in the editor.
				if(level != 2 || focus != 6 || fixedColumns[ i ])
					scoreMenu.addItem(slotItems[ i ]);
				if(level != 2 || fixedColumns[ i ])
					diceMenu.addItem(slotItems[ i ]);
				slotItems[ i ].setLevel(scores[ i ]);
			}

		scoreMenu.addItem(Item.fromText(rowHints[ focus ]));
		PenguinsCanvas.setCommands(0, -1);
		if(focus == 7)
			PenguinsCanvas.setRightCommand(5);
		currentRow = focus;
		// In mode 2 browsing an unavailable row leaves savedRow unchanged, so the game keeps the
		// last available row.
		if(level != 2 || usedRows[ focus ])
			savedRow = focus;
		scoreMenu.title = rowNames[ currentRow ];
	}

	public static void resetState()
	{
		// strict and the contents of row 6 are left as they are.
		currentRow = savedRow = level = 0;
	}
}
