/*
 * Runs a MIDP game canvas as a state machine over the SCR_ screen constants. changeState cleans up
 * the screen being left, loads or frees the splash image pack, resets the soft-key commands and
 * then sets up the screen being entered. updateFrame sends key input first to the pause box, then
 * to any modal message, then to the current screen, while updateGame advances timers, animation
 * and level loading. drawGame and drawOverlay paint the screen, the menus and the soft-key bar.
 * Static fields hold the shared images, menus and sub-screens, which other classes reach through
 * the static getters, and settings plus a saved game round-trip through one record named SETTINGS.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PenguinsCanvas extends GameCanvas
{
    /**
     * Screen ids stored in screenState; 0 is the initial resource-loading state and -1 means no
     * screen is active, for example during a change.
     */
    private static final int SCR_SPLASH = 1;
    private static final int SCR_LOGO = 2;
    private static final int SCR_MENU = 3;
    private static final int SCR_SINGLE_PLAYER = 4;
    private static final int SCR_CONFIRM_NEW = 5;
    private static final int SCR_SELECT_OPPONENT = 6;
    private static final int SCR_SELECT_LEVEL = 7;
    private static final int SCR_HOWTOPLAY = 8;
    private static final int SCR_ABOUT = 9;
    private static final int SCR_GAME = 10;
    private static final int SCR_WINNER = 11;
    private static final int SCR_HIGHSCORE = 12;
    private static final int SCR_OPTIONS = 13;
    private static final int SCR_LOADING_LEVEL = 14;
    private static final int SCR_EXIT = 19;
    private static final int SCR_PENDING_QUIT = 15;

    /**
     * Index in guiImages of the life bar image, whose height sets the top of the menu clip area
     * during play.
     */
    private static final int MG_LIFEBAR = 4;

    /**
     * Maps an animation sequence and frame to an index in tileImages; getSprite(2, 3) reads entry
     * 5 of row 2 and returns tileImages[5].
     */
    public static int[][] spriteSequences = new int[][]
    {
        new int[]{0, 1, 2},
        new int[]{3},
        new int[]{4, 5, 6, 5},

        new int[]{0, 7, 8, 9, 10},
        new int[]{11, 12, 13},
        new int[]{14, 15},
        new int[]{0},

        new int[]{16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21}
    };
    /**
     * Set to -1 by changeState while it switches, and to the new id only after the new screen is
     * set up.
     */
    public static int screenState = -1;

    private static GameEngine gameScene = null;
    /**
     * Soft-key command ids, -1 for none; drawOverlay draws guiImages[6 + id] for each one that is
     * set.
     */
    private static int leftCommand = -1;
    private static int rightCommand = -1;
    /**
     * Copies of the commands taken by saveCommands before a message or pause box replaces them,
     * restored when that box closes.
     */
    private static int savedRightCommand = -1;
    private static int savedLeftCommand = -1;

    /**
     * Portrait pack laid out in banks: index for the normal image, index + 9 for the large one and
     * index + 18 for the alternate.
     */
    private static Image[] portraitImages;
    /**
     * Splash pack used by drawBackground; entries 0 to 3 are moving layers, 4 the top image and 5
     * the waving strip image. It is only loaded for menu-like screens.
     */
    private static Image[] splashImages;
    private static Image[] guiImages;
    public static Image[] tileImages;
    public static Image[] zoomSprites;

    public static BitmapFont bitmapFont;

    /**
     * Loaded on entering SCR_LOGO and dropped on leaving it; null after a failed load, in which
     * case drawGame fills the background instead.
     */
    private static Image[] titleImages = null;
    private static Image logoImage = null;

    /**
     * Time accumulated from frameTime while on SCR_LOGO, used to blink the prompt.
     */
    private static long animTime;
    /**
     * Set by drawGame once the loading text has been painted; updateGame waits for it before
     * loading the board.
     */
    private static boolean loadingShown = false;
    /**
     * Blink value that rises and falls between 0 and 2 as blinkCounter cycles through 0 to 7.
     */
    public static int blinkPhase = 0;
    private static int blinkCounter = 0;
    private static Menu mainMenu = null;
    private static Item playItem = null;
    private static Item optionsItem = null;
    private static Item helpItem = null;
    private static Item scoresItem = null;
    private static Item creditsItem = null;
    private static Item exitItem = null;
    private static Menu playMenu = null;
    private static Item newGameItem = null;
    private static Item resumeItem = null;
    private static Item tutorialItem = null;
    private static Menu chooseMenu = null;
    /**
     * Credits box shown on SCR_ABOUT.
     */
    private static Menu dialogScreen = null;
    private static ScoreBoard scoresScreen = null;
    private static MainMenuController helpScreen = null;
    private static MenuScreen optionsScreen = null;
    private static SlotScreen playersScreen = null;
    private static DiceGameScene setupScreen = null;
    public static ListRenderer canvasRenderer = null;
    public static ListRenderer altRenderer = null;
    /**
     * Modal message from showMessage; while set it takes all input and is the only menu animated
     * and painted.
     */
    private static Menu activeDialog = null;
    /**
     * Pause box created by onShow during play; while set, updateGame does nothing and any key
     * dismisses it.
     */
    private static Menu pauseBox = null;
    /**
     * Confirmation box owned by SCR_CONFIRM_NEW, or the extra prompt opened from SCR_ABOUT.
     */
    private static Menu managedMenu = null;

    /**
     * Winner and players held between endGame and the winner screen, so scores can be recorded
     * when the player leaves that screen.
     */
    private static CardPile lastWinner = null;
    private static CardPile[] lastPlayers = null;

    /**
     * Wave shape as percentages of the amplitude; wobble walks these 17 entries and flips their
     * sign on every second pass.
     */
    private static final int[] waveOffsets = new int[]
    {
        100, 98, 95, 90, 80, 70, 55, 40, 20, 0,
        -20, -40, -55, -70, -80, -90, -95
    };
    /**
     * Animation clock for the menu backgrounds and the winner marquee; drawBackground adds one to
     * it on each paint.
     */
    private static int scrollOffset = 0;
    /**
     * Row in Board2.frameTable picked at random in updateGame; drawLayer reads row animationSet +
     * 2 at column animationFrame.
     */
    private static int animationSet = 0;
    private static int animationFrame = 0;
    /**
     * One single-letter string per character of the winner text, built by buildMarquee and dropped
     * when leaving SCR_WINNER.
     */
    private static String[] scrollLetters = null;

    /**
     * Bounce animation for drawBounceSprite: the magnitude of each entry picks a zoomSprites image
     * and a negative sign picks transform 2.
     */
    private static final int[] bounceOffsets = new int[]
    {
        32, 33, 34, 33,
        -32, -33, -34, -33,

        -4, -7, -4, -7,

        7, 4, 7, 4,

        0, 6, 16, -16, -6, -24, 24, 6,

        0, 25, 26, 27, 26, 25,

        0, 6, 24, -24, -6, -25, -26, -27, -26, -25,

        -31, -6, -30, -6, -11, -9, -11, -9, 31, 6, 30, 6,
        11, 9, 11, 9,

        7, 0, 1, 2, 3, 4, 5, 6
    };

    /**
     * Text drawn bottom-centred over the soft-key bar while it is non-null.
     */
    private static String overlayText = null;

    // shared canvas settings
    static
    {
        // The About screen appends "&l=" and the locale to this prefix before opening it.
        moreUrlBase = "http://r.vendor.example/i/?p=penguins&v=1.0.7&c=vnd&g=E250&j=1";
        backgroundColor = 1153745;
        foregroundColor = 13692408;
    }

    /**
     * Enters state 0 straight away, which only stores the id because guiImages is not yet loaded.
     */
    public PenguinsCanvas(MIDlet dlet)
    {
        super(dlet, 5, 0);
        changeState(0, false);
    }

    /**
     * Sets up the dialog font and progress range used by the state-0 progress bar, then hands
     * loading to a ResourceLoader thread; if the font fails to load, the exception is dropped and
     * dialog keeps its previous value.
     */
    protected final void initScreen()
    {
        try
        {
            dialog = new BitmapFont("/font");
        }
        catch (Exception exception)
        {
        }
        progress = 0;
        progressMax = 10;
        new ResourceLoader(this).start();
    }

    public static MenuScreen getOptionsScreen()
    {
        return optionsScreen;
    }

    public static MainMenuController getHelpScreen()
    {
        return helpScreen;
    }

    public static ScoreBoard getScoresScreen()
    {
        return scoresScreen;
    }

    /**
     * Returns tileImages[spriteSequences[sequence][frame]]; both indices must be in range for that
     * sequence row.
     */
    public static Image getSprite(int sequence, int frame)
    {
        return tileImages[spriteSequences[sequence][frame]];
    }

    public static Image getGuiImage(int index)
    {
        return guiImages[index];
    }

    /**
     * Chooses between the normal bank and the large bank 9 entries further on.
     */
    public static Image getPortrait(int index, boolean large)
    {
        if (large)
        {
            return portraitImages[index + 9];
        }
        return portraitImages[index];
    }

    public static Image getPortraitAlt(int index)
    {
        return portraitImages[index + 18];
    }

    /**
     * Loads the locale strings, turning an IOException into an AppError, then builds the main
     * menu, the play submenu, the credits box and the sub-screens, and finally shows the splash
     * screen. It must run after canvasRenderer and dialog exist, since every menu and screen built
     * here uses them.
     */
    protected final void initLocale()
    {
        try
        {
            LocaleStrings.load(LocaleStrings.locale);
        }
        catch (IOException ioex)
        {
            throw new AppError(new StringBuffer().append("Error while loading locale file: ").append(ioex.getMessage()).toString());
        }
        loadMoreLink();
        Menu menu = new Menu(null, centerX, centerY, 3, canvasRenderer);
        playItem = Item.fromImage(null, LocaleStrings.get(4));
        optionsItem = Item.fromImage(null, LocaleStrings.get(5));
        helpItem = Item.fromImage(null, LocaleStrings.get(6));
        scoresItem = Item.fromImage(null, LocaleStrings.get(7));
        creditsItem = Item.fromImage(null, LocaleStrings.get(8));
        exitItem = Item.fromImage(null, LocaleStrings.get(9));
        // Order here is the order on screen; the optional more-games item sits just above exit.
        menu.addItem(playItem);
        menu.addItem(optionsItem);
        menu.addItem(helpItem);
        menu.addItem(scoresItem);
        menu.addItem(creditsItem);

        if (moreButton != null)
        {
            menu.addItem(moreButton);
        }
        menu.addItem(exitItem);

        mainMenu = menu;
        Menu subMenu = new Menu(null, centerX, centerY, 3, canvasRenderer);

        newGameItem = Item.fromImage(null, LocaleStrings.get(10));
        subMenu.addItem(newGameItem);

        resumeItem = Item.fromImage(null, LocaleStrings.get(12));
        subMenu.addItem(resumeItem);

        tutorialItem = Item.fromImage(null, LocaleStrings.get(13));
        subMenu.addItem(tutorialItem);
        playMenu = subMenu;
        // The credits text takes the MIDlet-Version property into string pair 0 or pair 1,
        // depending on noMobi.
        if (noMobi)
        {
            dialogScreen = createWideMenuBox(LocaleStrings.get(8), LocaleStrings.formatPair(0, GameCanvas.midlet.getAppProperty("MIDlet-Version")), false);
        }
        else
        {
            dialogScreen = createWideMenuBox(LocaleStrings.get(8), LocaleStrings.formatPair(1, GameCanvas.midlet.getAppProperty("MIDlet-Version")), false);
        }
        scoresScreen = new ScoreBoard(dialog, bitmapFont);
        helpScreen = new MainMenuController();
        playersScreen = new SlotScreen(canvasRenderer, dialog);
        setupScreen = new DiceGameScene(canvasRenderer);
        optionsScreen = new MenuScreen(canvasRenderer);
        changeState(SCR_SPLASH, false);
    }

    /**
     * Loads the four packs used outside the menus, then requests a garbage collection to reclaim
     * memory used while decoding.
     */
    protected static void loadImages()
    {
        portraitImages = ImageTools.loadImages("/portraits.xpak");
        guiImages = ImageTools.loadImages("/gui.xpak");
        tileImages = ImageTools.loadImages("/ov_tiles.xpak");
        zoomSprites = ImageTools.loadImages("/zoom_sprites.xpak");
        System.gc();
    }

    /**
     * Drops the splash pack so its memory can be reclaimed before a level loads or on screens that
     * do not draw the background.
     */
    private static void releaseSplash()
    {
        if (splashImages != null)
        {
            splashImages = null;
        }
        System.gc();
    }

    /**
     * Builds a scrollable text box 10/12 of the screen width, 106 pixels on a 128-pixel screen;
     * hLayout chooses altRenderer over canvasRenderer.
     */
    public static Menu createMenuBox(String title, String text, boolean hLayout)
    {
        Menu menu;
        (menu = Menu.createScrollable(title, centerX, centerY, screenWidth * 10 / 12, 3, hLayout ? altRenderer : canvasRenderer)).addItem(Item.fromText(text));
        return menu;
    }

    /**
     * Same as createMenuBox but 11/12 of the width (117 pixels at 128) with spacing 4, always
     * drawn with canvasRenderer.
     */
    public static Menu createWideMenuBox(String title, String text, boolean hLayout)
    {
        Menu menu;
        (menu = Menu.createScrollable(title, centerX, centerY, screenWidth * 11 / 12, 3, canvasRenderer)).addItem(Item.fromText(text));
        menu.spacing = 4;
        return menu;
    }

    /**
     * Replaces any message already on screen with a new modal box, saves the current commands and
     * shows only command 0 until updateFrame closes the box on key 4 or 9.
     */
    public static void showMessage(String title, String text)
    {
        if (activeDialog != null && activeDialog.isShown())
        {
            activeDialog.hide();
            activeDialog = null;
        }
        (activeDialog = createMenuBox(title, text, true)).show();
        saveCommands();
        setCommands(0, -1);
    }

    /**
     * True only while a pause box exists and is on screen.
     */
    protected final boolean isPauseBoxShown()
    {
        if (pauseBox != null && pauseBox.isShown())
        {
            return true;
        }
        return false;
    }

    /**
     * Opens a pause box when shown during play and none is open yet. A visible message is only
     * hidden, so updateFrame can show it again after the pause; otherwise the commands are saved
     * and replaced. Sound is unmuted only when no pause box results.
     */
    public final void onShow()
    {
        if (pauseBox == null && screenState == SCR_GAME)
        {
            if (activeDialog != null
                && activeDialog.isShown())
            {
                activeDialog.hide();
            }
            else
            {
                activeDialog = null;
                saveCommands();
                setCommands(0, -1);
            }
            (pauseBox = createMenuBox(LocaleStrings.get(12), LocaleStrings.get(14), true)).show();
        }
        if (pauseBox == null)
        {
            SoundPlayer2.setMuted(false);
        }
    }

    private static void saveCommands()
    {
        savedLeftCommand = leftCommand;
        savedRightCommand = rightCommand;
    }

    public static void setCommands(int left, int right)
    {
        leftCommand = left;
        rightCommand = right;
    }

    public static void setLeftCommand(int command)
    {
        leftCommand = command;
    }

    public static void setRightCommand(int command)
    {
        rightCommand = command;
    }

    /**
     * Reads the SETTINGS record in the same section order saveAll writes: slots, game setup,
     * options, scores, then engine state. With no record, each section resets to defaults instead;
     * an IOException becomes an AppError.
     */
    public static void loadAll()
    {
        try
        {
            byte[] recordBytes;
            if ((recordBytes = RecordStoreHelper.loadRecord("SETTINGS")) == null)
            {
                SlotScreen.resetSlots();
                DiceGameScene.resetState();
                MenuScreen.reset();
                ScoreBoard.resetScores();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
            DataInputStream dis;
            SlotScreen.loadSlots(dis = new DataInputStream(bais));
            DiceGameScene.loadState(dis);
            MenuScreen.loadState(dis);
            ScoreBoard.loadScores(dis);
            GameEngine.readState(dis);
            dis.close();
            return;
        }
        catch (IOException ioex)
        {
            throw new AppError(new StringBuffer().append("loading all from record store failed: ").append(ioex.getMessage()).toString());
        }
    }

    /**
     * Writes every section into one buffer and stores it as the SETTINGS record; a failed store or
     * an IOException becomes an AppError. Changing the order here requires the same change in
     * loadAll.
     */
    public static void saveAll()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            SlotScreen.saveSlots(dos = new DataOutputStream(baos));
            DiceGameScene.saveState(dos);
            MenuScreen.saveState(dos);
            ScoreBoard.saveScores(dos);
            GameEngine.writeState(dos);
            if (!RecordStoreHelper.saveRecord("SETTINGS", baos.toByteArray()))
            {
                throw new AppError("error while saving all to record store");
            }
            dos.close();
            return;
        }
        catch (IOException ioex)
        {
            throw new AppError(new StringBuffer().append("saving all to record store failed: ").append(ioex.getMessage()).toString());
        }
    }

    /**
     * Builds a random board from the setup screen's score row and a GameState with the chosen
     * mode, players and strict flag. A first-player value of -1 means a random start index below
     * the player count.
     */
    public static void startNewGame()
    {
        SlotScreen.buildPlayers();
        CardPile[] players = SlotScreen.buildPlayers();
        Board board = Board.createRandom(DiceGameScene.getScoreRow());
        GameState state = new GameState(DiceGameScene.getMode(), players, board, DiceGameScene.isStrict());
        int startIndex;
        if ((startIndex = DiceGameScene.getFirstPlayer()) == -1)
        {
            startIndex = GameState.lookup.nextInt(players.length);
        }
        state.setCurrent(state.getPlayer(startIndex));

        beginSession(state);
    }

    /**
     * Frees the tutorial board and engine, then returns to the play submenu.
     */
    public static void endTutorial()
    {
        gameScene.unloadBoard();
        gameScene = null;
        System.gc();
        changeState(SCR_SINGLE_PLAYER, false);
    }

    /**
     * Frees the board and engine, then picks the next screen: the menu when the game is not over,
     * the high-score screen with scores recorded straight away when there is no winner, or the
     * winner marquee, which records them when the player leaves it.
     */
    public static void endGame(CardPile[] players, CardPile winner, boolean gameOver)
    {
        gameScene.unloadBoard();
        gameScene = null;
        System.gc();
        if (gameOver)
        {
            if (winner == null)
            {
                changeState(SCR_HIGHSCORE, false);
                scoresScreen.recordScores(players);
                return;
            }
            lastWinner = winner;
            lastPlayers = players;
            changeState(SCR_WINNER, false);
            return;
        }
        changeState(SCR_MENU, false);
    }

    /**
     * Only creates the engine; the board is loaded later by updateGame once SCR_LOADING_LEVEL has
     * painted its text.
     */
    private static void beginSession(GameState gs)
    {
        gameScene = new GameEngine(gs, false);
        changeState(SCR_LOADING_LEVEL, false);
    }

    /**
     * Fills the canvas black and draws, 20 pixels square around the centre, an L-shaped line with
     * a two-stroke arrowhead at its top right.
     */
    protected final void drawTurnScreen()
    {
        graphics.setColor(0);

        graphics.fillRect(0, 0, getWidth(), getHeight());

        graphics.setColor(40648);
        int centerH = getWidth() >> 1;
        int centerV = getHeight() >> 1;
        graphics.drawLine(centerH - 10, centerV + 10, centerH + 10, centerV + 10);
        graphics.drawLine(centerH + 10, centerV + 10, centerH + 10, centerV - 10);
        graphics.drawLine(centerH + 10, centerV - 10, centerH + 4, centerV - 4);
        graphics.drawLine(centerH + 10, centerV - 10, centerH + 16, centerV - 4);
    }

    /**
     * Paints the current screen under the overlay; anchors 3, 17, 20 and 36 are the MIDP centre,
     * top-centre, top-left and bottom-left anchors.
     */
    protected final void drawGame()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        switch (screenState)
        {
            case 0 :
            {
                drawProgressBar();
                return;
            }
            case SCR_SPLASH :
            {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                dialog.drawString(graphics, LocaleStrings.get(17), centerX, centerY, 3);
                return;
            }
            case SCR_LOGO:
            {
                if (titleImages != null && logoImage != null)
                {
                    // Both title images are placed so their bottom edges sit on the screen's
                    // bottom edge.
                    graphics.drawImage(titleImages[0], 0, screenHeight, 36);
                    graphics.drawImage(titleImages[1], 0, screenHeight - titleImages[1].getHeight(), 20);
                    graphics.drawImage(logoImage, centerX, 0, 17);
                }
                else
                {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                // The prompt shows during the second half of each 2000-unit cycle of animTime, so
                // it blinks.
                if (animTime % 2000L > 1000L)
                {
                    dialog.drawString(graphics, LocaleStrings.get(14), centerX, screenHeight * 3 / 4, 3);
                    return;
                }
                break;
            }
            case SCR_OPTIONS:
            case SCR_CONFIRM_NEW :
            case SCR_SINGLE_PLAYER :
            case SCR_MENU :
            case SCR_ABOUT :
            case SCR_HOWTOPLAY :
            {
                drawBackground(false);
                return;
            }
            case SCR_SELECT_OPPONENT :
            {
                drawBackground(false);
                playersScreen.paint();
                return;
            }
            case SCR_SELECT_LEVEL :
            {
                drawBackground(false);
                setupScreen.paint();
                return;
            }
            case SCR_HIGHSCORE :
            {
                drawBackground(false);
                scoresScreen.paintRows();
                return;
            }
            case SCR_GAME :
            {
                gameScene.paintScreen();
                return;
            }
            case SCR_WINNER:
            {
                // drawBackground(true) also advances scrollOffset, which drives the marquee below.
                drawBackground(true);

                // letters scroll in from the right and bob along a wave
                int step = bitmapFont.charWidth('W');
                // The text strip moves one screen width every 80 ticks and wraps after step *
                // letters + screenWidth pixels. Example: width 128, step 8, 10 letters gives a
                // period of 208; at scrollOffset 40 the shift is 64, so the first letter is at x =
                // 64.
                int alignPos = screenWidth - ((scrollOffset * screenWidth / 80) % (step * scrollLetters.length + screenWidth));

                for (int i = 0; i < scrollLetters.length; ++i)
                {
                    // Letters more than 20 pixels outside the screen are skipped, and the position
                    // still advances for them.
                    if (alignPos >= -20 && alignPos <= screenWidth + 20)
                    {
                        bitmapFont.drawString(graphics,
                                              scrollLetters[i],
                                              alignPos,
                                              screenHeight / 3 + wobble(screenHeight >> 4, scrollOffset + (i << 1)),
                                              3
                                             );
                    }
                    alignPos += step;
                }
                return;
            }
            case SCR_LOADING_LEVEL :
            {
                // Loading text is painted only once no menu is still animating; loadingShown then
                // lets updateGame start the blocking board load.
                if (!Menu.hasActiveMenus())
                {
                    drawBackground(false);
                    dialog.drawString(graphics, LocaleStrings.get(18), centerX, centerY, 3);
                    loadingShown = true;
                    return;
                }
                break;
            }
            case SCR_EXIT :
            {
                drawBackground(false);
                return;
            }
        }
    }

    /**
     * Animates and paints either the modal message alone or every menu, then, except in states -1,
     * 0, logo and loading, draws the soft-key bar with the command icons and any overlay text.
     */
    protected final void drawOverlay()
    {
        if (activeDialog == null)
        {
            Menu.updateAll(frameTime);
            Menu.paintAll(graphics);
        }
        else
        {
            activeDialog.owner.slideStep(activeDialog);
            activeDialog.owner.paint(graphics, activeDialog);
        }
        if (screenState == -1 || screenState == 0 || screenState == SCR_LOGO || screenState == SCR_LOADING_LEVEL)
        {
            return;
        }
        Image image = guiImages[5];

        graphics.drawImage(image, 0, screenHeight - image.getHeight(), 20);

        if (leftCommand != -1)
        {
            // While key 9 (or key 10 for the right icon) is held, the icon is drawn one pixel
            // lower, so it looks pressed.
            graphics.drawImage(guiImages[6 + leftCommand], 3, TextInputHandler.isKeyPressed(9) ? screenHeight + 1 : screenHeight, 36);
        }
        if (rightCommand != -1)
        {
            graphics.drawImage(guiImages[6 + rightCommand], screenWidth - 3, TextInputHandler.isKeyPressed(10) ? screenHeight + 1 : screenHeight, 40);
        }
        if (overlayText != null)
        {
            dialog.drawString(graphics, overlayText, centerX, screenHeight - dialog.lineHeight / 8, 33);
        }
    }

    /**
     * Scales a waveOffsets entry by yAmplitude percent. Example: xPos 20 gives pass 20 / 17 = 1
     * (odd, so negated) and slot 3, so -90; with amplitude 8 the result is -720 / 100 = -7. Zero
     * amplitude returns 0.
     */
    public static int wobble(int yAmplitude, int xPos)
    {
        int displace = 0;
        if (yAmplitude != 0)
        {
            final int period = waveOffsets.length;
            final int segment = (xPos / period) % 2;
            final int slot = xPos % period;
            if (segment == 0)
            {
                displace = waveOffsets[slot];
            }
            else
            {
                displace = -waveOffsets[slot];
            }
        }
        return (displace * yAmplitude) / 100;
    }

    /**
     * Draws the top image, then the strip image as 2-pixel-high bands, each shifted sideways by
     * its own wave, then the four moving layers. bottomEdge centres layer 0 and adds bouncing
     * sprites instead of the walking figure.
     */
    private static void drawBackground(boolean bottomEdge)
    {
        graphics.drawImage(splashImages[4], 0, 0, 20);
        int y = splashImages[4].getHeight();
        int tileHeight = splashImages[5].getHeight();
        int imgWidth = splashImages[5].getWidth();
        // One tile beyond the covering count, plus one for a partial remainder; the inner loop
        // also draws from step -1, so shifted bands leave no gaps at either edge.
        int stepCount = screenWidth / imgWidth + 1;
        if (screenWidth % imgWidth > 0)
        {
            stepCount++;
        }
        scrollOffset++;
        for (int row = 0; row < tileHeight - 2 + 1; row += 2)
        {
            // Wave amplitude grows with depth: at width 128 and strip height 60, row 30 gives 30 *
            // 20 * 128 / 60 / 240 = 5 pixels and row 58 gives 10.
            int globalOffset = (row * 20 * screenWidth / tileHeight) / 240;
            // Each band's phase comes from tileHeight * 60 / (row + 1), so bands near the top are
            // far apart in phase and deeper bands move more alike.
            int intraOffset = wobble(globalOffset, scrollOffset + tileHeight * 60 / (row + 1));
            for (int step = -1; step < stepCount + 1; ++step)
            {
                graphics.drawRegion(splashImages[5], 0, row, imgWidth, 2, 0, step * imgWidth + intraOffset, y + row, 20);
            }
        }
        // Layer 3 moves right by half a unit per tick; offsets from 1000 to 1999 put it past the
        // right edge, so it is hidden half of each cycle.
        drawLayer(3, y + tileHeight / 12, (scrollOffset / 2) % 2000, 1000, false, false);
        // Layers 2 and 1 move leftwards because their offsets count down from span to -span; layer
        // 1 moves two units per tick.
        drawLayer(2, y + tileHeight /  6, 800 - (scrollOffset + 800) % 1600, 800, false, false);
        drawLayer(1, y + (tileHeight << 1) /  6, 900 - ((scrollOffset + 100) << 1) % 1800, 900, false, false);
        if (bottomEdge)
        {
            // Offset 1 over span 2 fixes layer 0 at mid-screen: xPos = -iW / 2 + (iW +
            // screenWidth) / 2, about screenWidth / 2.
            drawLayer(0, y + tileHeight * 3 / 6, 1, 2, false, true);
        }
        else
        {
            drawLayer(0, y + tileHeight * 3 / 6, (scrollOffset + 1000) * 3 % 2000, 1000, true, false);
        }
    }

    /**
     * Places splashImages[shape] with its centre at a fraction offset / span of the way from fully
     * off the left edge (0) to fully off the right (span), measured at its top. castAnim adds the
     * animated figure and bottomEdge adds three bounce sprites, both at the image's vertical
     * middle.
     */
    private static void drawLayer(int shape, int yPos, int offset, int span, boolean castAnim, boolean bottomEdge)
    {
        int iW = splashImages[shape].getWidth();
        int delta = iW + screenWidth;
        int xPos = -iW / 2 + (offset * delta) / span;
        graphics.drawImage(splashImages[shape], xPos, yPos, 17);
        int y2 = yPos + splashImages[shape].getHeight() / 2;
        if (castAnim)
        {
            // Drawn bottom-centred so the figure stands on the layer's middle line.
            Image image = zoomSprites[Board2.frameTable[animationSet + 2][animationFrame]];
            graphics.drawImage(image, xPos, y2, 33);
        }
        if (bottomEdge)
        {
            // Bounce sprites sit a quarter of the image width left and right of centre; the middle
            // one runs one tick ahead.
            int step = splashImages[shape].getWidth() / 4;
            drawBounceSprite(xPos - step, y2, scrollOffset);
            drawBounceSprite(xPos, y2, scrollOffset + 1);
            drawBounceSprite(xPos + step, y2, scrollOffset);
        }
    }

    /**
     * Formats the winner's upper-cased name into string pair 2, splits it into one-letter strings
     * for the marquee, restarts the scroll clock and shows only command 0.
     */
    private static void buildMarquee()
    {
        String text;
        int slen;
        scrollLetters = new String[slen = (text = LocaleStrings.formatPair(2, lastWinner.getName().toUpperCase())).length()];
        for (int i = 0; i < slen; ++i)
        {
            scrollLetters[i] = text.substring(i, i + 1);
        }
        scrollOffset = 0;
        setCommands(0, -1);
    }

    /**
     * Holds each bounceOffsets entry for two ticks via time >> 1. Example: entry -24 draws
     * zoomSprites[24] with transform 2; entry 0 uses transform 0.
     */
    private static void drawBounceSprite(int x, int y, int time)
    {
        int maskOffset = bounceOffsets[(time >> 1) % bounceOffsets.length];
        Image image = zoomSprites[Math.abs(maskOffset)];
        int transform;
        Board2.drawTransformed(image, x, y, (transform = maskOffset < 0 ? 2 : 0));
    }

    public static void setOverlayText(String text)
    {
        overlayText = text;
    }

    /**
     * Handles one round of input. An open pause box takes priority and closes on any key,
     * restoring the hidden message or the saved commands. A modal message comes next and closes on
     * key 4 or 9. Only then does the current screen get the input. Key 10 means back on most
     * screens.
     */
    protected final void updateFrame()
    {
        if (pauseBox != null)
        {
            if (TextInputHandler.anyKeyJustPressed())
            {
                if (isPauseBoxShown())
                {
                    SoundPlayer2.setMuted(false);
                    pauseBox.hide();
                    pauseBox = null;
                    if (activeDialog != null)
                    {
                        activeDialog.show();
                    }
                    else
                    {
                        setCommands(savedLeftCommand, savedRightCommand);
                    }
                }
                return;
            }
        }
        else if (activeDialog != null)
        {
            if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9))
            {
                setCommands(savedLeftCommand, savedRightCommand);
                activeDialog.hide();
                activeDialog = null;
                return;
            }
            activeDialog.processInput();
            return;
        }
        else
        {
            switch (screenState)
            {
                case SCR_LOGO:
                {
                    if (TextInputHandler.anyKeyJustPressed())
                    {
                        changeState(SCR_MENU, false);
                        return;
                    }
                    break;
                }
                case SCR_SPLASH:
                {
                    // Key 10 sets the volume to 0; key 4 or 9 sets it to half of getMode() if it
                    // is currently zero. Both go on to the logo.
                    if (TextInputHandler.isKeyJustPressed(10))
                    {
                        SoundPlayer2.setVolume(0);
                        changeState(SCR_LOGO, false);
                        return;
                    }
                    if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9))
                    {
                        if (SoundPlayer2.getEffectiveVolume() == 0)
                        {
                            SoundPlayer2.setVolume(SoundPlayer2.getMode() / 2);
                        }
                        changeState(SCR_LOGO, false);
                        return;
                    }
                    break;
                }
                case SCR_MENU:
                {
                    if (TextInputHandler.isKeyJustPressed(10))
                    {
                        changeState(SCR_LOGO, true);
                        return;
                    }
                    if (mainMenu.processInput())
                    {
                        Item item;
                        if ((item = mainMenu.getSelectedItem()) == playItem)
                        {
                            changeState(SCR_SINGLE_PLAYER, false);
                            return;
                        }
                        if (item == optionsItem)
                        {
                            changeState(SCR_OPTIONS, false);
                            return;
                        }
                        if (item == helpItem)
                        {
                            changeState(SCR_HOWTOPLAY, false);
                            return;
                        }
                        if (item == scoresItem)
                        {
                            changeState(SCR_HIGHSCORE, false);
                            return;
                        }
                        if (item == creditsItem)
                        {
                            changeState(SCR_ABOUT, false);
                            return;
                        }
                        if (moreButton != null && item == moreButton)
                        {
                            openMoreGames();
                            return;
                        }
                        // Exit fires only when the selection was confirmed with key 4 or 9 on the
                        // exit item.
                        if (item == exitItem && (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9)))
                        {
                            changeState(SCR_EXIT, false);
                            return;
                        }
                        return;
                    }
                    break;
                }
                case SCR_SINGLE_PLAYER:
                {
                    if (TextInputHandler.isKeyJustPressed(10))
                    {
                        changeState(SCR_MENU, true);
                        return;
                    }
                    else if (playMenu.processInput())
                    {
                        Item item;
                        if ((item = playMenu.getSelectedItem()) == newGameItem)
                        {
                            // A stored save makes the player confirm before a new game replaces
                            // it.
                            if (GameEngine.readSaveBytes() != null)
                            {
                                changeState(SCR_CONFIRM_NEW, false);
                                return;
                            }
                            changeState(SCR_SELECT_OPPONENT, false);
                            return;
                        }
                        else if (item == tutorialItem)
                        {
                            // The tutorial pits the slot's first value against fixed entry 8 of
                            // string array 87 on a standard board, with mode 0 and strict off. The
                            // StateScene is pushed before the active unit is set.
                            int levelIndex = SlotScreen.getFirstValue();
                            CardPile[] players = new CardPile[2];
                            players[0] = new MenuGroup(LocaleStrings.getArray(87)[levelIndex], 4, levelIndex);
                            players[1] = new SelectionPolicy(LocaleStrings.getArray(87)[8], 4, 8);
                            Board board = Board.createStandard();
                            GameState state = new GameState(0, players, board, false);
                            gameScene = new GameEngine(state, true);
                            gameScene.pushScreen(new StateScene(state, gameScene));
                            gameScene.setActiveUnit(state.getCurrent());
                            changeState(SCR_LOADING_LEVEL, false);
                            return;
                        }
                        else if (item == resumeItem)
                        {
                            final byte[] saveBytes;
                            if ((saveBytes = GameEngine.readSaveBytes()) != null)
                            {
                                byte[] data = saveBytes;
                                try
                                {
                                    final GameState gs;
                                    DataInputStream dis;
                                    (gs = GameState.readFrom(dis = new DataInputStream(new ByteArrayInputStream(data)), -1)).markResumed(true);
                                    dis.close();
                                    beginSession(gs);
                                    return;
                                }
                                catch (Exception exception)
                                {
                                    changeState(SCR_MENU, true);
                                }
                            }
                        }
                        return;
                    }
                    break;
                }
                case SCR_CONFIRM_NEW:
                {
                    if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4))
                    {
                        changeState(SCR_SELECT_OPPONENT, false);
                        return;
                    }
                    if (TextInputHandler.isKeyJustPressed(10))
                    {
                        changeState(SCR_SINGLE_PLAYER, true);
                        return;
                    }
                    managedMenu.processInput();
                    return;
                }
                case SCR_SELECT_OPPONENT:
                {
                    playersScreen.handleInput();
                    return;
                }
                case SCR_SELECT_LEVEL:
                {
                    setupScreen.handleInput();
                    return;
                }
                case SCR_HOWTOPLAY:
                {
                    helpScreen.update();
                    if (helpScreen.isFinished())
                    {
                        changeState(SCR_MENU, true);
                        return;
                    }
                    break;
                }
                case SCR_ABOUT:
                {
                    if (activeDialog != null && (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4)))
                    {
                        activeDialog.hide();
                        leftCommand = savedLeftCommand;
                        rightCommand = savedRightCommand;
                        activeDialog = null;
                    }

                    // The extra prompt opened below by key 9 takes input here: key 10 closes it,
                    // and key 4 or 9 closes it and opens the more-games address with the locale
                    // appended.
                    if (managedMenu != null)
                    {
                        if (TextInputHandler.isKeyJustPressed(10))
                        {
                            managedMenu.hide();
                            managedMenu = null;
                            setCommands(4, 2);

                            return;
                        }
                        else if (TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(4))
                        {
                            managedMenu.hide();
                            managedMenu = null;
                            setCommands(4, 2);

                            final String url = new StringBuffer().append(moreUrlBase).append("&l=").append(LocaleStrings.locale).toString();
                            openUrl(url, true);

                            return;
                        }
                        else
                        {
                            managedMenu.processInput();
                            return;
                        }
                    }
                    if (TextInputHandler.isKeyJustPressed(10))
                    {
                        changeState(SCR_MENU, true);
                        return;
                    }
                    // Key 9 opens the extra prompt only when noMobi is false, and shows a plain
                    // message instead once initialized is set.
                    if (TextInputHandler.isKeyJustPressed(9) && !noMobi)
                    {
                        if (initialized)
                        {
                            showMessage(LocaleStrings.get(19), LocaleStrings.get(20));
                            return;
                        }
                        managedMenu = createMenuBox(LocaleStrings.get(19), LocaleStrings.get(21), true);
                        managedMenu.show();
                        setCommands(0, 3);
                        return;
                    }
                    dialogScreen.processInput();
                    return;
                }
                case SCR_GAME:
                {
                    gameScene.handleEvent();
                    return;
                }
                case SCR_WINNER:
                {
                    if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9))
                    {
                        // Scores are recorded only now, after the high-score screen has been
                        // entered, and the winner references are then released.
                        changeState(SCR_HIGHSCORE, false);
                        scoresScreen.recordScores(lastPlayers);
                        lastPlayers = null;
                        lastWinner = null;
                        return;
                    }
                    break;
                }
                case SCR_HIGHSCORE:
                {
                    scoresScreen.handleKeys();
                    if (scoresScreen.getFinished())
                    {
                        changeState(SCR_MENU, true);
                        return;
                    }
                    break;
                }
                case SCR_OPTIONS:
                {
                    optionsScreen.handleInput();
                    if (MenuScreen.isExitRequested())
                    {
                        changeState(SCR_MENU, true);
                        return;
                    }
                    break;
                }
                case SCR_EXIT:
                {
                    if (TextInputHandler.isKeyJustPressed(10))
                    {
                        changeState(SCR_MENU, false);
                        return;
                    }

                    // Confirming exit stops sound and requests the platform action.
                    if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9))
                    {
                        SoundPlayer2.reset();
                        setPlatformRequested();
                        return;
                    }
                    chooseMenu.processInput();
                }
            }
        }
    }

    /**
     * Advances timers and loading; does nothing in state 0, while paused or when wrongSize is set.
     */
    public final void updateGame()
    {
        if (screenState == 0)
        {
            return;
        }
        if (pauseBox != null)
        {
            return;
        }
        if (wrongSize)
        {
            return;
        }
        // blinkCounter runs 1 through 7 and then 0, giving blinkPhase 0, 1, 1, 2, 2, 1, 1, 0.
        if (++blinkCounter >= 8)
        {
            blinkCounter = 0;
        }
        if (blinkCounter < 4)
        {
            blinkPhase = blinkCounter / 2;
        }
        else
        {
            blinkPhase = 4 - blinkCounter / 2;
        }
        switch (screenState)
        {
            case SCR_LOGO:
            {
                animTime += frameTime;
                return;
            }
            case SCR_GAME:
            {
                gameScene.updateScreen();
                return;
            }
            case SCR_LOADING_LEVEL:
            {
                // Runs one frame after the loading text was painted: frees the splash pack, loads
                // the board, starts the first turn and enters play.
                if (loadingShown)
                {
                    releaseSplash();
                    gameScene.loadBoard();
                    gameScene.advanceTurn();
                    changeState(SCR_GAME, false);
                    System.gc();
                    return;
                }
                break;
            }
            default:
            {
                // When the current row is used up, the next row is drawn at random from 3, 6, 9,
                // 12 and 15.
                if (++animationFrame >= Board2.frameTable[animationSet].length)
                {
                    animationFrame = 0;
                    switch (GameState.lookup.nextInt(5))
                    {
                        case 0:
                            animationSet = 3;
                            break;
                        case 1:
                            animationSet = 6;
                            break;
                        case 2:
                            animationSet = 15;
                            break;
                        case 3:
                            animationSet = 12;
                            break;
                        case 4:
                            animationSet = 9;
                            break;
                    }
                }
            }
        }
    }

    public static void setScreen(int scrId)
    {
        changeState(scrId, false);
    }

    /**
     * State 0 only stores the id and skips the rest, which needs guiImages. Otherwise it cleans up
     * the old screen, resets the commands, sets the menu clip above the soft-key bar, sets the
     * slide direction from backward, loads or frees the splash pack, and sets up the new screen
     * before storing its id.
     */
    public static void changeState(int ns, boolean backward)
    {
        if (ns == 0)
        {
            screenState = ns;
            return;
        }
        switch (screenState)
        {
            case SCR_LOGO :
            {
                // Title images are only needed on the logo screen, so they are dropped on leaving
                // it.
                titleImages = null;
                logoImage = null;
                System.gc();
                break;
            }
            case SCR_MENU :
            {
                mainMenu.hide();
                break;
            }
            case SCR_SINGLE_PLAYER :
            {
                playMenu.hide();
                break;
            }
            case SCR_CONFIRM_NEW:
            {
                managedMenu.hide();
                managedMenu = null;
                break;
            }
            case SCR_ABOUT :
            {
                dialogScreen.hide();
                break;
            }
            case SCR_GAME:
            {
                gameScene = null;
                SoundPlayer2.reset();
                break;
            }
            case SCR_WINNER:
            {
                scrollLetters = null;
                break;
            }
            case SCR_OPTIONS:
            {
                optionsScreen.exit();
                break;
            }
            case SCR_EXIT :
            {
                chooseMenu.hide();
                break;
            }
        }
        setCommands(-1, -1);
        screenState = -1;
        Menu.setClipBounds(2, 2, screenWidth - 3, screenHeight - guiImages[5].getHeight() - 3);
        ListRenderer.indentUnit = (backward ? -1 : 1);
        boolean switchScreens = (screenState != ns);
        if (switchScreens)
        {
            switch (ns)
            {
                // Screens that never call drawBackground free the splash pack; every other screen
                // loads it once and keeps it.
                case SCR_PENDING_QUIT:
                case SCR_SPLASH:
                case SCR_LOGO:
                case SCR_GAME:
                {
                    releaseSplash();
                    break;
                }
                default:
                {
                    try
                    {
                        if (splashImages == null)
                        {
                            splashImages = ImageTools.loadImages("/splash.xpak");
                        }
                    }
                    catch (Throwable error)
                    {
                        throw new AppError(new StringBuffer().append("error loading menu resources: ").append(error.getMessage()).toString());
                    }
                }
            }
            switch (ns)
            {
                case SCR_SPLASH :
                {
                    setCommands(0, 3);
                    break;
                }
                case SCR_LOGO :
                {
                    try
                    {
                        titleImages = ImageTools.loadImages("/title.xpak");
                        logoImage = Image.createImage(LocaleStrings.passThrough("/logo.png"));
                    }
                    catch (Throwable e)
                    {
                        titleImages = null;
                        logoImage = null;
                    }

                    animTime = 0;
                    SoundPlayer2.setPlayMode(2);
                    SoundPlayer2.switchTo(0, true);
                    break;
                }
                case SCR_MENU :
                {
                    mainMenu.show();

                    leftCommand = 0;
                    rightCommand = 2;

                    SoundPlayer2.setPlayMode(2);
                    SoundPlayer2.switchTo(0, true);
                    break;
                }
                case SCR_GAME :
                {
                    // During play the menu clip also leaves room at the top for three quarters of
                    // the life bar height.
                    Menu.setClipBounds(2, guiImages[MG_LIFEBAR].getHeight() * 3 / 4 + 2, screenWidth - 3, screenHeight - guiImages[5].getHeight() - 3);

                    SoundPlayer2.setPlayMode(MenuScreen.getValue());
                    SoundPlayer2.playRandom(2, 3);

                    break;
                }
                case SCR_OPTIONS :
                {
                    optionsScreen.enter();
                    break;
                }
                case SCR_SINGLE_PLAYER :
                {
                    // The resume item is removed and put back at the top only when save bytes
                    // exist, so focus index 0 lands on resume when there is a save and on new game
                    // otherwise.
                    playMenu.removeItem(resumeItem);
                    if (GameEngine.readSaveBytes() != null)
                    {
                        playMenu.insertItem(resumeItem, 0);
                    }
                    playMenu.setFocusIndex(0);
                    playMenu.show();
                    setCommands(0, 2);
                    break;
                }
                case SCR_CONFIRM_NEW :
                {
                    (managedMenu = createMenuBox(LocaleStrings.get(22), LocaleStrings.get(23), false)).show();
                    setCommands(0, 3);
                    break;
                }
                case SCR_SELECT_OPPONENT :
                {
                    playersScreen.enterMain(0, backward);
                    break;
                }
                case SCR_SELECT_LEVEL :
                {
                    setupScreen.showOptions(SlotScreen.getSlotNames());
                    break;
                }
                case SCR_HOWTOPLAY :
                {
                    helpScreen.restart();
                    break;
                }
                case SCR_ABOUT :
                {
                    dialogScreen.show();
                    // Without the more-games option, the credits screen shows only the right
                    // command.
                    if (noMobi)
                    {
                        setCommands(-1, 2);
                    }
                    else
                    {
                        setCommands(4, 2);
                    }
                    break;
                }
                case SCR_LOADING_LEVEL :
                {
                    SoundPlayer2.reset();
                    loadingShown = false;
                    setCommands(-1, -1);
                    break;
                }
                case SCR_WINNER :
                {
                    buildMarquee();
                    SoundPlayer2.setPlayMode(2);
                    SoundPlayer2.switchTo(1, true);
                    break;
                }
                case SCR_HIGHSCORE :
                {
                    scoresScreen.populateStats();
                    SoundPlayer2.setPlayMode(2);
                    SoundPlayer2.switchTo(0, true);
                    break;
                }
                case SCR_EXIT :
                {
                    (chooseMenu = createMenuBox(LocaleStrings.get(9), LocaleStrings.get(25), true)).show();
                    setCommands(0, 2);
                    break;
                }
            }
        }
        screenState = ns;
    }

    /**
     * Responds by showing the same message that SCR_ABOUT shows once initialized is set.
     */
    protected final void onExit()
    {
        showMessage(LocaleStrings.get(19), LocaleStrings.get(20));
    }

    /**
     * Only a new width of exactly 128 pixels is accepted.
     */
    public final boolean isSizeSupported()
    {
        if (newWidth == 128)
        {
            return true;
        }
        return false;
    }
}
