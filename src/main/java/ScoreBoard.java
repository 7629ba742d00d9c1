/*
 * Runs a small state machine of score screens: a main menu that leads to ranked score pages, a
 * statistics list with three drill-down subscreens, and a third list whose items open explanatory
 * dialogs. The ranked tables live in static arrays shared by every instance. resetScores or
 * loadScores fills them, recordScores extends them and saveScores writes them out. populateStats
 * rebuilds every menu from GameEngine and GameState counters, sets the list layout that paintRows
 * needs and opens state 0. After that the caller runs handleKeys and paintRows each frame and
 * polls getFinished.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Manages the high-score tables with their scrollable pages, the statistics
 * lists and the achievements menu.
 */
public final class ScoreBoard {
  /**
   * Number of score pages. recordScores maps a pile count of n to page n - 2, so only two to four
   * piles fit.
   */
  static final int MAX_LEVELS = 3;
  // === Scores ===
  static final int MAX_VISIBLE = 8;
  private static String[] indexLabels = new String[]{"1.", "2.", "3.", "4.", "5.", "6.", "7.", "8."};
  private final Menu mainMenu;
  private final Item highScoresItem;
  private final Item statsItem;
  private final Item awardsItem;
  /**
   * Current screen, 0 to 8. leaveState reads it to know what to hide, so setState updates it only
   * after the new screen is shown.
   */
  private int state;
  private boolean finished;
  /**
   * Score page currently shown, which is also the page that recordScores writes to.
   */
  private int pageIndex;
  private Menu pageMenu;
  /**
   * Ranked tables, static so that all instances and saveScores/loadScores share them. resetScores
   * fills each row in descending order, and recordScores inserts before the first entry it beats,
   * which keeps that order.
   */
  private static int[][] scoreValues = new int[MAX_LEVELS][MAX_VISIBLE];
  private static int[][] scoreTiebreaks = new int[MAX_LEVELS][MAX_VISIBLE];
  private static String[][] scoreNames = new String[MAX_LEVELS][MAX_VISIBLE];
  /**
   * Numbers of the shown page as strings, built once by showPage so that paintRows draws them
   * without converting on each frame.
   */
  private final String[] valueTexts;
  private final String[] tiebreakTexts;
  /**
   * Row flags for entries added by the last recordScores. They count only while pageIndex equals
   * highlightPage, which starts at -1 so no row is bold before a score is recorded.
   */
  private boolean[] highlighted;
  private int highlightPage;
  // === Stats ===
  private final Menu statsMenu;
  private Item bonusItem;
  private Item levelItem;
  private Item modeItem;
  private final Menu optionsMenu;
  private final Menu detailMenu;
  private final Menu settingsMenu;
  private Item sizeItem;
  private Item gradeItem;
  private final Item soundItem;
  private final Item musicItem;
  private final Item effectsItem;
  private final Item vibrationItem;
  private final Item hintItem;
  private final Item resetItem;
  /**
   * Dialog for states 4, 5 and 8. It is built fresh on entry and set back to null on leave.
   */
  private Menu activeDialog;
  private final BitmapFont smallFont;
  private final BitmapFont boldFont;
  /**
   * Width of "22". It is the step between the rank label and the name, and the width of each
   * number slot in the right-hand block.
   */
  private final int gap;
  /**
   * Height of one score row: the larger of the small font line and gui image 21, so neither text
   * nor icon runs into the next row.
   */
  private final int rowHeight;
  private final int listHeight;
  /**
   * Set by populateStats. Rows scrollOffset through scrollOffset + visibleRows - 1 are the ones
   * drawn.
   */
  private int visibleRows;
  private boolean scrollable;
  private int scrollOffset;
  /**
   * Left x of the right-hand number block, fixed in the constructor.
   */
  private final int columnX;
  private int drawX;
  private int drawY;

  /**
   * The static names must be non-null here, so resetScores or loadScores has to run before the
   * first construction. Empty names are then replaced below.
   */
  public ScoreBoard(BitmapFont smallFont, BitmapFont font) {
    this.state = 0;
    this.finished = false;
    this.pageIndex = 0;
    this.valueTexts = new String[MAX_VISIBLE];
    this.tiebreakTexts = new String[MAX_VISIBLE];
    this.highlighted = new boolean[MAX_VISIBLE];
    this.highlightPage = -1;
    this.soundItem = Item.fromImage(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(34));
    this.musicItem = Item.fromImage(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(37));
    this.effectsItem = Item.fromImage(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(39));
    this.vibrationItem = Item.fromImage(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(41));
    this.hintItem = Item.fromImage(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(36));
    this.resetItem = Item.fromImage(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(43));
    this.activeDialog = null;
    this.smallFont = smallFont;
    this.boldFont = font;
    this.gap = this.smallFont.stringWidth("22");
    this.rowHeight = this.smallFont.lineHeight > PenguinsCanvas.getGuiImage(21).getHeight() ? this.smallFont.lineHeight : PenguinsCanvas.getGuiImage(21).getHeight();
    this.listHeight = this.rowHeight * MAX_VISIBLE;
    this.mainMenu = new Menu(null, GameCanvas.centerX, GameCanvas.centerY, 3, PenguinsCanvas.canvasRenderer);
    this.highScoresItem = Item.fromImage(null, LocaleStrings.get(150));
    this.statsItem = Item.fromImage(null, LocaleStrings.get(151));
    this.awardsItem = Item.fromImage(null, LocaleStrings.get(152));
    this.mainMenu.addItem(this.highScoresItem);
    this.mainMenu.addItem(this.statsItem);
    this.mainMenu.addItem(this.awardsItem);
    this.pageMenu = Menu.createUntitledScrollable(null, 0, 0, 0, this.smallFont.lineHeight * 3 / 2, PenguinsCanvas.canvasRenderer);
    this.pageMenu.spacing = 4;
    // pageMenu.top holds the width of "1" and acts as the horizontal margin on both sides: the
    // width is the screen minus two margins, and paintRows starts the names at it.
    this.pageMenu.top = this.smallFont.stringWidth("1");
    this.pageMenu.width = GameCanvas.screenWidth - (this.pageMenu.top << 1);
    // Reserves exactly what paintRows steps over: image 20, a value slot of gap plus margin, image
    // 21, a gap-wide tiebreak slot, then the right margin at the screen edge.
    this.columnX = GameCanvas.screenWidth - this.pageMenu.top - this.gap - PenguinsCanvas.getGuiImage(21).getWidth() - this.pageMenu.top - this.gap - PenguinsCanvas.getGuiImage(20).getWidth();

    // Empty names are filled from the default name list, cut to 10 characters
    String[] names = LocaleStrings.getArray(87);
    for(int level = 0; level < scoreValues.length; ++level) {
      for(int i = 0; i < scoreValues[level].length; ++i) {
        if (scoreNames[level][i].length() == 0) {
          // Rank i takes the name i places from the end of the list, for example rank 0 takes the
          // last and rank 7 the eighth from last, so the list needs at least MAX_VISIBLE entries.
          // Names that are already set, such as loaded ones, are kept.
          if (names[names.length - 1 - i].length() > 10) {
            scoreNames[level][i] = names[names.length - 1 - i].substring(0, 10);
          } else {
            scoreNames[level][i] = names[names.length - 1 - i];
          }
        }
      }
    }

    // The statistics list is nine tenths of the screen wide.
    this.statsMenu = Menu.createFixedWidth(LocaleStrings.get(151), GameCanvas.centerX, GameCanvas.centerY, GameCanvas.screenWidth * 9 / 10, 3, PenguinsCanvas.canvasRenderer);
    this.statsMenu.spacing = 4;
    this.optionsMenu = new Menu(LocaleStrings.get(153), GameCanvas.centerX, GameCanvas.centerY, 3, PenguinsCanvas.canvasRenderer);
    this.optionsMenu.spacing = 4;
    this.detailMenu = new Menu(LocaleStrings.get(154), GameCanvas.centerX, GameCanvas.centerY, 3, PenguinsCanvas.canvasRenderer);
    this.detailMenu.spacing = 4;
    this.settingsMenu = new Menu(LocaleStrings.get(152), GameCanvas.centerX, GameCanvas.centerY, 3, PenguinsCanvas.canvasRenderer);
    this.settingsMenu.spacing = 4;
    // The six flag items are built once, with image 19 and altImage 18, and every populateStats
    // call reuses them.
    this.soundItem.altImage = PenguinsCanvas.getGuiImage(18);
    this.musicItem.altImage = PenguinsCanvas.getGuiImage(18);
    this.effectsItem.altImage = PenguinsCanvas.getGuiImage(18);
    this.vibrationItem.altImage = PenguinsCanvas.getGuiImage(18);
    this.hintItem.altImage = PenguinsCanvas.getGuiImage(18);
    this.resetItem.altImage = PenguinsCanvas.getGuiImage(18);
  }

  /**
   * Set true by handleKeys when key 10 is taken on the main menu, and cleared by populateStats.
   */
  public final boolean getFinished() {
    return this.finished;
  }

  /**
   * Rebuilds all lists from the current counters and opens the main menu. Call it before
   * recordScores or painting, because scrollable and visibleRows are set only here.
   */
  public final void populateStats() {
    this.pageMenu.left = Menu.clipLeft;
    // pageMenu.left later serves as the list's top y. For example, available 100 with rowHeight 16
    // is less than listHeight 128, so the list scrolls with 100 / 16 = 6 rows shown; otherwise all
    // 8 rows are shown.
    int available = Menu.clipRight - Menu.clipLeft - this.pageMenu.height;
    this.scrollable = available < this.listHeight;
    this.visibleRows = this.scrollable ? available / this.rowHeight : MAX_VISIBLE;
    this.finished = false;
    ScoreBoard board = this;
    int _wins = GameEngine.wins;
    int _turns = GameEngine.turns;
    int _bonus = GameState.countSetBits();
    int _shares = GameEngine.shareCount;
    // Turns that were neither won nor shared.
    int lost = _turns - _wins - _shares;
    int score = GameEngine.totalScore;
    int floes;
    // Score per floe as a percentage with two implied decimals, or 0 for no floes, which avoids
    // dividing by zero. For example, score 7 over 4 floes gives 175: whole part 1, fraction 75.
    int ratio = (floes = GameEngine.totalBonus) > 0 ? score * 100 / floes : 0;
    int ratioWhole = ratio / 100;
    int ratioFraction = ratio - ratioWhole * 100;
    long minutes = GameEngine.playSeconds / 60L;
    // Whole minutes per turn, or 0 when no turns were played.
    int minutesPerTurn = _turns > 0 ? (int)(minutes / _turns) : 0;

    int resourceA = GameEngine.totalResourceA;
    int resourceB = GameEngine.totalResourceB;
    int resourceC = GameEngine.totalResourceC;
    int resourceD = GameEngine.totalResourceD;
    int resourceE = GameEngine.totalResourceE;
    int resourceF = GameEngine.totalResourceF;
    int resourceG = GameEngine.totalResourceG;
    int resourceH = GameEngine.totalResourceH;
    int resourceI = GameEngine.totalResourceI;
    // Items are rebuilt on every call, so bonusItem, levelItem and modeItem are reassigned here
    // for handleKeys to match the selection by identity.
    board.statsMenu.clearItems();
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(14, _wins+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(15, _shares+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(16, lost+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(17, _turns+"")));
    board.bonusItem = Item.fromText(LocaleStrings.formatPair(18, _bonus+""));
    board.statsMenu.addItem(board.bonusItem);
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(19, score+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(20, floes+"")));
    // Pads the fraction to two digits around the separator string from LocaleStrings.get(0): a
    // ratio of 102 prints fraction 02, not 2.
    if (ratioFraction < 10) {
      board.levelItem = Item.fromText(LocaleStrings.formatPair(21, ratioWhole + LocaleStrings.get(0) + '0' + ratioFraction));
    } else {
      board.levelItem = Item.fromText(LocaleStrings.formatPair(21, ratioWhole + LocaleStrings.get(0) + ratioFraction));
    }

    board.statsMenu.addItem(board.levelItem);
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(22, minutes+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(23, minutesPerTurn+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.get(155)));
    // The dash-prefixed lines follow heading items 155 and 156 in list order.
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(24, resourceA+"")));
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(25, resourceB+"")));
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(26, resourceC+"")));
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(27, resourceD+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(28, resourceE+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.get(156)));
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(29, resourceF+"")));
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(30, resourceG+"")));
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(31, resourceH+"")));
    board.statsMenu.addItem(Item.fromText("-" + LocaleStrings.formatPair(32, resourceI+"")));
    int resourceJ = GameEngine.totalResourceJ;
    int resourceK = GameEngine.totalResourceK;
    int resourceL = GameEngine.totalResourceL;
    int resourceM = GameEngine.totalResourceM;
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(33, resourceJ+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(34, resourceK+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(35, resourceL+"")));
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(36, resourceM+"")));
    // Shows the portrait for GameState.indexOfMax(). Selecting this item opens detailMenu as state
    // 7.
    board.modeItem = Item.fromImage(PenguinsCanvas.getPortrait(GameState.indexOfMax(), false), LocaleStrings.get(157));
    board.statsMenu.addItem(board.modeItem);
    board.statsMenu.addItem(Item.fromText(LocaleStrings.formatPair(37, GameState.lookup.nextInt(11) +"")));
    board.optionsMenu.clearItems();
    int bm;
    String[] armyNames;
    // A zero countSetBits gives a single text item. Otherwise there is one portrait and name for
    // each bit 0 to 8 set in GameEngine.flagMask; mask 5, for example, lists entries 0 and 2. Name
    // array 87 needs at least nine entries.
    if (_bonus == 0) {
      board.optionsMenu.addItem(Item.fromImage(null, LocaleStrings.get(158)));
    } else {
      armyNames = LocaleStrings.getArray(87);

      for(bm = 0; bm < 9; ++bm) {
        if ((1 << bm & GameEngine.flagMask) > 0) {
          board.optionsMenu.addItem(Item.fromImage(PenguinsCanvas.getPortrait(bm, false), armyNames[bm]));
        }
      }
    }


    board.detailMenu.clearItems();
    // detailMenu always holds nine rows, one for each unitCounts entry from 0 to 8.
    for(bm = 0; bm < 9; ++bm) {
      board.detailMenu.addItem(Item.fromImage(PenguinsCanvas.getPortrait(bm, false), LocaleStrings.formatPair(38, GameEngine.unitCounts[bm] + "")));
    }

    board.settingsMenu.clearItems();
    // Labels are picked by GameState.levelFor of the score and floe totals from arrays 22 and 23,
    // which state 8 explains threshold by threshold.
    board.sizeItem = Item.fromImage(PenguinsCanvas.getGuiImage(20), LocaleStrings.getArray(22)[GameState.levelFor(score)]);
    board.settingsMenu.addItem(board.sizeItem);
    board.gradeItem = Item.fromImage(PenguinsCanvas.getGuiImage(21), LocaleStrings.getArray(23)[GameState.levelFor(floes)]);
    board.settingsMenu.addItem(board.gradeItem);
    // The shared items are added back after clearItems. visible copies a game flag each time, and
    // state 8 reads it to choose the dialog prefix.
    board.soundItem.visible = GameState.isFullMask();
    board.settingsMenu.addItem(board.soundItem);
    board.musicItem.visible = GameEngine.bonusAwarded;
    board.settingsMenu.addItem(board.musicItem);
    board.effectsItem.visible = GameEngine.secondBonusAwarded;
    board.settingsMenu.addItem(board.effectsItem);
    board.vibrationItem.visible = GameEngine.fullCoverage;
    board.settingsMenu.addItem(board.vibrationItem);
    board.hintItem.visible = GameEngine.lowTurnWarning;
    board.settingsMenu.addItem(board.hintItem);
    board.resetItem.visible = GameEngine.finalGoal;
    board.settingsMenu.addItem(board.resetItem);
    this.setState(0, false);
  }

  /**
   * Enters the score of each pile with type id 0 into page piles.length - 2. A pile goes in before
   * the first entry it beats on value, or ties on value with a higher placed count. A pile that
   * beats none is left out. Piles are handled in array order, so a later insert can push an
   * earlier one down, and its highlight moves with it. Ends on the score page.
   */
  public final void recordScores(CardPile[] piles) {
    ScoreBoard board = this;
    // Clears the old highlights first. Every page has MAX_VISIBLE rows, so the old pageIndex gives
    // the right bound.
    for(int col = 0; col < scoreValues[board.pageIndex].length; ++col) {
      board.highlighted[col] = false;
    }

    board.pageIndex = piles.length - 2;

    for(int i = 0; i < piles.length; ++i) {
      if (piles[i].getTypeId() == 0) {
        // For example, on a page of 50/25, 45/22, 40/20, a pile with score 45 and placed count 23
        // stops at rank 1 by the tie rule and pushes 45/22 down to rank 2.
        for(int col = 0; col < scoreValues[board.pageIndex].length; ++col) {
          if (piles[i].getScore() > scoreValues[board.pageIndex][col]) {
            board.insertScore(piles[i], board.pageIndex, col);
            break;
          }

          if (piles[i].getScore() == scoreValues[board.pageIndex][col] && piles[i].getPlacedCount() > scoreTiebreaks[board.pageIndex][col]) {
            board.insertScore(piles[i], board.pageIndex, col);
            break;
          }
        }
      }
    }

    this.setState(1, false);
  }

  /**
   * Shifts ranks index through 6 down one place, working bottom-up so each entry is copied before
   * it is overwritten; the old last entry is dropped. Index 2, for example, moves 2..6 into 3..7.
   * Highlights shift the same way, and highlightPage marks this page for bold drawing.
   */
  private void insertScore(CardPile pile, int page, int index) {
    for(int col = scoreValues[page].length - 1; col > index; --col) {
      scoreValues[page][col] = scoreValues[page][col - 1];
      scoreTiebreaks[page][col] = scoreTiebreaks[page][col - 1];
      scoreNames[page][col] = scoreNames[page][col - 1];
      this.highlighted[col] = this.highlighted[col - 1];
    }

    scoreValues[page][index] = pile.getScore();
    scoreTiebreaks[page][index] = pile.getPlacedCount();
    scoreNames[page][index] = pile.getName();
    this.highlighted[index] = true;
    this.highlightPage = page;
  }

  private void showPage(int page) {
    // The title shows page + 2, the pile count that recordScores maps to this page. Switching
    // pages resets scrolling to the top.
    this.pageMenu.title = LocaleStrings.formatPair(39, page + 2+"");
    this.pageMenu.layout();
    this.pageIndex = page;

    for(int i = 0; i < MAX_VISIBLE; ++i) {
      this.valueTexts[i] = scoreValues[this.pageIndex][i]+"";
      this.tiebreakTexts[i] = scoreTiebreaks[this.pageIndex][i]+"";
    }

    this.scrollOffset = 0;
  }

  /**
   * Hides the current screen through leaveState while state still holds the old value, then shows
   * the new screen with its command pair, and records newState last. backwards sets
   * ListRenderer.indentUnit to -1, otherwise 1. handleKeys passes true when returning to a parent
   * screen.
   */
  private void setState(int newState, boolean backwards) {
    ListRenderer.indentUnit = backwards ? -1 : 1;
    this.leaveState();
    switch(newState) {
    case 0:
      this.mainMenu.show();
      PenguinsCanvas.setCommands(0, 2);
      break;
    case 1:
      this.showPage(this.pageIndex);
      this.pageMenu.show();
      PenguinsCanvas.setCommands(4, 2);
      break;
    case 2:
      this.statsMenu.show();
      PenguinsCanvas.setCommands(-1, 2);
      break;
    case 3:
      this.settingsMenu.show();
      PenguinsCanvas.setCommands(4, 2);
      break;
    case 4:
    case 5:
    case 8:
      ScoreBoard board = this;
      // States 4, 5 and 8 each build a new dialog. State 5 is entered only from the statistics
      // list while levelItem is selected, and state 8 only from the third list for its selected
      // item.
      if (newState == 4) {
        board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(159), LocaleStrings.get(160), false);
      } else if (newState == 5) {
        if (board.statsMenu.getSelectedItem() == board.levelItem) {
          board.activeDialog = PenguinsCanvas.createWideMenuBox(null, LocaleStrings.get(161), false);
        }
      } else if (newState == 8) {
        Item selected = board.settingsMenu.getSelectedItem();
        String text = "";
        // For the six flag items, the dialog text is the prefix (162 if visible, 163 otherwise)
        // followed by the item's own text, and the title uses the same string as the item's label.
        if (selected.visible) {
          text = text + LocaleStrings.get(162);
        } else {
          text = text + LocaleStrings.get(163);
        }

        // The current line comes from format 3 with (name, total), then one format 4 line for each
        // threshold with (threshold, name), reusing args. The name array must have at least as
        // many entries as GameState.thresholds.
        if (selected == board.sizeItem) {
          String[] levelNames = LocaleStrings.getArray(22);
          String[] args = new String[]{levelNames[GameState.levelFor(GameEngine.totalScore)], GameEngine.totalScore+""};
          String message = LocaleStrings.format(3, args);
          message = message + "\\ \\";

          for(int t = 0; t < GameState.thresholds.length; ++t) {
            args[0] = GameState.thresholds[t]+"";
            args[1] = levelNames[t];
            message = message + LocaleStrings.format(4, args);
            message = message + "\\";
          }

          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(164), message, false);
        } else if (selected == board.gradeItem) {
          String[] gradeNames = LocaleStrings.getArray(23);
          String[] args = new String[]{gradeNames[GameState.levelFor(GameEngine.totalBonus)], GameEngine.totalBonus+""};
          String message = LocaleStrings.format(3, args);
          message = message + "\\ \\";

          for(int t = 0; t < GameState.thresholds.length; ++t) {
            args[0] = GameState.thresholds[t]+"";
            args[1] = gradeNames[t];
            message = message + LocaleStrings.format(4, args);
            message = message + "\\";
          }

          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(165), message, false);
        } else if (selected == board.soundItem) {
          text = text + LocaleStrings.get(139);
          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(34), text, false);
        } else if (selected == board.musicItem) {
          text = text + LocaleStrings.get(166);
          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(37), text, false);
        } else if (selected == board.effectsItem) {
          text = text + LocaleStrings.get(167);
          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(39), text, false);
        } else if (selected == board.vibrationItem) {
          text = text + LocaleStrings.get(168);
          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(41), text, false);
        } else if (selected == board.hintItem) {
          text = text + LocaleStrings.get(169);
          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(36), text, false);
        } else if (selected == board.resetItem) {
          text = text + LocaleStrings.get(170);
          board.activeDialog = PenguinsCanvas.createWideMenuBox(LocaleStrings.get(43), text, false);
        }
      }

      // Shared by all three dialog states, so each branch that can be reached must have set
      // activeDialog.
      board.activeDialog.show();
      PenguinsCanvas.setCommands(-1, 2);
      break;
    case 6:
      this.optionsMenu.show();
      PenguinsCanvas.setCommands(-1, 2);
      break;
    case 7:
      this.detailMenu.show();
      PenguinsCanvas.setCommands(-1, 2);
    }

    this.state = newState;
  }

  /**
   * Hides whatever the current state shows. Dialog states also drop activeDialog, so the next
   * dialog state builds a fresh one.
   */
  private void leaveState() {
    switch(this.state) {
    case 0:
      this.mainMenu.hide();
      break;
    case 1:
      this.pageMenu.hide();
      break;
    case 2:
      this.statsMenu.hide();
      break;
    case 3:
      this.settingsMenu.hide();
      break;
    case 4:
    case 5:
    case 8:
      this.activeDialog.hide();
      this.activeDialog = null;
      break;
    case 6:
      this.optionsMenu.hide();
      break;
    case 7:
      this.detailMenu.hide();
    }

  }

  /**
   * Both tests are false when the whole list fits.
   */
  private boolean canScrollUp() {
    return this.scrollable && this.scrollOffset > 0;
  }

  /**
   * With visibleRows 6, down is allowed at offsets 0 and 1 and stops at 2, where rows 2 to 7 are
   * shown.
   */
  private boolean canScrollDown() {
    return this.scrollable && MAX_VISIBLE - this.scrollOffset > this.visibleRows;
  }

  /**
   * Draws the score page only in state 1: one row for each visible rank, shifted horizontally by
   * the page menu's slide offset.
   */
  public final void paintRows() {
    if (this.state == 1) {
      PenguinsCanvas.canvasRenderer.paintArrows(GameCanvas.graphics, this.pageMenu);
      // Rows start half a row below the header, taking pageMenu.left as the list's top y.
      this.drawY = this.pageMenu.left + this.pageMenu.height + (this.rowHeight >> 1);
      int offset = ListRenderer.getSlideOffset(this.pageMenu);

      for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
        // The right block comes first: image 20, the value, a gap-plus-margin step, image 21 and
        // the tiebreak, matching the room reserved for columnX.
        this.drawX = this.columnX + offset;
        GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(20), this.drawX, this.drawY, 6);
        this.drawX += PenguinsCanvas.getGuiImage(20).getWidth();
        this.smallFont.drawString(GameCanvas.graphics, this.valueTexts[row], this.drawX, this.drawY, 6);
        this.drawX += this.gap + this.pageMenu.top;
        GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(21), this.drawX, this.drawY, 6);
        this.drawX += PenguinsCanvas.getGuiImage(21).getWidth();
        this.smallFont.drawString(GameCanvas.graphics, this.tiebreakTexts[row], this.drawX, this.drawY, 6);
        // The rank label and name are clipped to one line between the left margin and columnX, so
        // long names stop before the numbers. The full-screen clip is restored after each row.
        this.drawX = this.pageMenu.top + offset;
        GameCanvas.graphics.setClip(this.drawX, this.drawY - (this.smallFont.lineHeight >> 1), this.columnX - this.drawX, this.smallFont.lineHeight);
        // Bold only for rows flagged by the last recordScores, and only on that page.
        if (this.pageIndex == this.highlightPage && this.highlighted[row]) {
          this.boldFont.drawString(GameCanvas.graphics, indexLabels[row], this.drawX, this.drawY, 6);
          this.drawX += this.gap;
          this.boldFont.drawString(GameCanvas.graphics, scoreNames[this.pageIndex][row], this.drawX, this.drawY, 6);
        } else {
          this.smallFont.drawString(GameCanvas.graphics, indexLabels[row], this.drawX, this.drawY, 6);
          this.drawX += this.gap;
          this.smallFont.drawString(GameCanvas.graphics, scoreNames[this.pageIndex][row], this.drawX, this.drawY, 6);
        }

        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawY += this.rowHeight;
      }

      // Arrows are drawn at drawY after the loop, just below the last row. The down arrow is moved
      // by PenguinsCanvas.blinkPhase.
      if (this.canScrollUp()) {
        GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(13), GameCanvas.centerX, this.drawY, 10);
      }

      if (this.canScrollDown()) {
        GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(14), GameCanvas.centerX, this.drawY + PenguinsCanvas.blinkPhase, 6);
      }

    }
  }

  /**
   * Routes one frame of input by state. Key 10 backs out to the parent screen: states 1, 2 and 3
   * go to the main menu, 4 goes to 1, 5 to 7 go to 2, and 8 goes to 3. On the main menu it hides
   * the menu and sets finished without changing state.
   */
  public final void handleKeys() {
    switch(this.state) {
    case 0:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.leaveState();
        this.finished = true;
      } else if (this.mainMenu.processInput()) {
        Item selected;
        if ((selected = this.mainMenu.getSelectedItem()) == this.highScoresItem) {
          this.setState(1, false);
        } else if (selected == this.statsItem) {
          this.setState(2, false);
        } else if (selected == this.awardsItem) {
          this.setState(3, false);
        }
      }
      break;
    case 1:
      int pageCount;
      if (TextInputHandler.isKeyJustPressed(9)) {
        this.setState(4, false);
      } else if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(0, true);
      } else if (TextInputHandler.isKeyJustPressed(0)) {
        // Pages wrap around: key 0 on page 0 gives (0 + 3 - 1) % 3 = 2, and key 1 on page 2 gives
        // 0. Adding pageCount keeps the left operand non-negative.
        pageCount = scoreValues.length;
        this.showPage((this.pageIndex + pageCount - 1) % pageCount);
      } else if (TextInputHandler.isKeyJustPressed(1)) {
        pageCount = scoreValues.length;
        this.showPage((this.pageIndex + 1) % pageCount);
      } else {
        // The return ends the call after an up step, so a down press in the same call is ignored.
        if (this.canScrollUp() && TextInputHandler.isKeyJustPressed(2)) {
          --this.scrollOffset;
          return;
        }

        if (this.canScrollDown() && TextInputHandler.isKeyJustPressed(3)) {
          ++this.scrollOffset;
        }
      }
      break;
    case 2:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(0, true);
        return;
      }
      // Only bonusItem, levelItem and modeItem open a subscreen when processInput reports a
      // choice.
      if (this.statsMenu.processInput()) {
        if (this.statsMenu.getSelectedItem() == this.bonusItem) {
          this.setState(6, false);
        } else if (this.statsMenu.getSelectedItem() == this.levelItem) {
          this.setState(5, false);
        } else if (this.statsMenu.getSelectedItem() == this.modeItem) {
          this.setState(7, false);
        }
      }

      // Recomputed on each frame while still in state 2, so the commands follow the cursor. The
      // state check keeps a subscreen's freshly set commands from being overwritten.
      if (this.state == 2 && (this.statsMenu.getSelectedItem() == this.bonusItem || this.statsMenu.getSelectedItem() == this.levelItem || this.statsMenu.getSelectedItem() == this.modeItem)) {
        PenguinsCanvas.setCommands(4, 2);
      } else {
        PenguinsCanvas.setCommands(-1, 2);
      }
      break;
    case 3:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(0, true);
      } else if (this.settingsMenu.processKeyInput(true)) {
        this.setState(8, false);
      }
      break;
    case 4:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(1, true);
      } else {
        this.activeDialog.processInput();
      }
      break;
    case 5:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(2, true);
      } else {
        this.activeDialog.processInput();
      }
      break;
    case 6:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(2, true);
      } else {
        this.optionsMenu.processInput();
      }
      break;
    case 7:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(2, true);
      } else {
        this.detailMenu.processInput();
      }
      break;
    case 8:
      if (TextInputHandler.isKeyJustPressed(10)) {
        this.setState(3, true);
      } else {
        this.activeDialog.processInput();
      }
    }

  }

  /**
   * Writes 3 pages of 8 entries, page by page, each as value int, tiebreak int and UTF name.
   * loadScores reads in the same order, so the two loops must stay in step.
   */
  public static void saveScores(DataOutputStream stream) throws IOException {
    for(int level = 0; level < scoreValues.length; ++level) {
      for(int i = 0; i < scoreValues[level].length; ++i) {
        stream.writeInt(scoreValues[level][i]);
        stream.writeInt(scoreTiebreaks[level][i]);
        stream.writeUTF(scoreNames[level][i]);
      }
    }

  }

  /**
   * Overwrites every entry in saveScores' order. A stream that runs short throws an IOException
   * partway, and the entries read before that point stay replaced.
   */
  public static void loadScores(DataInputStream stream) throws IOException {
    for(int level = 0; level < scoreValues.length; ++level) {
      for(int i = 0; i < scoreValues[level].length; ++i) {
        scoreValues[level][i] = stream.readInt();
        scoreTiebreaks[level][i] = stream.readInt();
        scoreNames[level][i] = stream.readUTF();
      }
    }

  }

  /**
   * Rank i of each page gets defaults[level][i] as its value and half of it, rounded down, as its
   * tiebreak; page 2 rank 0, for example, gets 33 and 16. Names become empty, so the next
   * constructed board fills them from the default name list.
   */
  public static void resetScores() {
    byte[][] defaults = new byte[][]{{50, 45, 40, 35, 30, 25, 20, 15, 10, 5}, {40, 36, 32, 28, 24, 20, 16, 12, 8, 4}, {33, 30, 27, 24, 21, 18, 15, 12, 9, 6}};

    for(int level = 0; level < scoreValues.length; ++level) {
      for(int i = 0; i < scoreValues[level].length; ++i) {
        scoreNames[level][i] = "";
        scoreValues[level][i] = defaults[level][i];
        scoreTiebreaks[level][i] = defaults[level][i] / 2;
      }
    }

  }
}
