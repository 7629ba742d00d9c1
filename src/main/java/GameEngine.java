/*
 * Runs one game of a level. It keeps a queue of screens whose front one gets the input, ticks and
 * painting, and it drives turns by asking the next player who can move for a placement or a move.
 * Moves come back through a MessageDispatcher queue that updateScreen drains each frame, and
 * performAction turns each move into queued animations and remarks before the level applies it.
 * finishTurn then hands over, and when no player can move, the result is announced and lifetime
 * statistics held in static fields are added up. readState and writeState store those statistics
 * in one fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameEngine
{
    /**
     * One bit per computer player's character, set when the root player wins alone against it.
     * Character 3 sets bit 8.
     */
    public static int flagMask = 0;
    public static int turns = 0;
    public static int wins = 0;
    public static int shareCount = 0;
    public static int totalScore = 0;
    public static int totalBonus = 0;
    public static long playSeconds = 0L;
    public static int totalResourceA = 0;
    public static int totalResourceB = 0;
    public static int totalResourceC = 0;
    public static int totalResourceD = 0;
    public static int totalResourceE = 0;
    public static int totalResourceF = 0;
    public static int totalResourceG = 0;
    public static int totalResourceH = 0;
    public static int totalResourceI = 0;
    public static int totalResourceJ = 0;
    public static int totalResourceK = 0;
    public static int totalResourceL = 0;
    public static int totalResourceM = 0;
    /**
     * Finished-game counts indexed by the root player's character. readState and writeState move
     * exactly 9 entries.
     */
    public static int[] unitCounts = {0,0,0,0,0,0,0,0,0};
    public static boolean bonusAwarded = false;
    public static boolean secondBonusAwarded = false;
    public static boolean fullCoverage = false;
    public static boolean lowTurnWarning = false;
    public static boolean finalGoal = false;
    /**
     * Highest score tier already announced, shared across games. The constructor seeds it from the
     * current totals, so checkMilestones only announces tiers crossed during this game.
     */
    private static int scoreTierShown = 0;
    private static int bonusTierShown = 0;
    /**
     * Rotates which computer player speaks when showMessage is given no player.
     */
    private int cycleIndex;
    /**
     * Rotates through a character's lines. It starts from GameState.lookup.nextInt(3) so the first
     * line varies.
     */
    private int variantIndex;
    /**
     * Player index whose remark waits in pendingText. -1 means none is waiting.
     */
    private int pendingUnitId = -1;
    private String pendingText;
    /**
     * Picks the alternate portrait when the pending remark is shown.
     */
    private boolean pendingWarning;
    /**
     * Counter for remarks about fish-3 tiles: 0 lets the remark through, and 1 and 2 silence the
     * next two catches.
     */
    private int specialTurns;
    /**
     * Start of timing for playSeconds, set when the engine is built and read when the game ends.
     */
    private static long turnStartTime;
    private Board2 board;
    private final GameState level;
    private final boolean demoMode;
    /**
     * Queue of screens. Element 0 is the current screen, pushScreen appends at the back, and
     * insertScreen puts a screen right behind the front.
     */
    private final Vector screenStack = new Vector();
    private boolean gameOver = false;
    private int humanCount = 0;
    private final MessageDispatcher moveSender;
    /**
     * True when the front screen changed and its start() has not run yet. While it is true the
     * front screen is neither painted nor given input before start().
     */
    private boolean screenDirty = false;
    /**
     * -1 until the first advanceTurn. Input and ticks are handled only in phase 0.
     */
    private int phase = -1;
    private CardPile currentUnit = null;
    /**
     * Per player, whether it already had no legal move, so finishTurn only reacts to players who
     * have just become stuck.
     */
    private boolean[] stuck;
    /**
     * Set when the root player takes a fish-3 tile. checkMilestones then tests the bonusA goal.
     */
    private boolean pendingAdvance = false;
    /**
     * Set when the root player targets a kind 1 tile. checkMilestones then tests the counts[1]
     * goal.
     */
    private boolean pendingCheck = false;

    /**
     * Creates the engine for a level; outside demo mode the previous save is discarded.
     */
    public GameEngine(GameState level, boolean demo)
    {
        this.level = level;
        this.demoMode = demo;
        this.moveSender = new MessageDispatcher(level, this);
        if (!demo)
        {
            RecordStoreHelper.deleteRecordStore("SAVE_GAME");
        }
        // Players who start the game without a legal move count as stuck already, so they get no
        // remark later.
        this.stuck = new boolean[level.getPlayerCount()];
        for (int i = 0; i < level.getPlayerCount(); i++)
        {
            if (level.getPlayer(i).getTypeId() == 0)
            {
                this.humanCount++;
            }
            this.stuck[i] = !this.level.hasLegalMove(this.level.getPlayer(i));
        }
        // Tiers are taken from the lifetime totals plus this level's values, the same sums
        // checkMilestones uses.
        scoreTierShown = GameState.levelFor(totalScore + this.level.rootScore);
        bonusTierShown = GameState.levelFor(totalBonus + this.level.getRoot().getPlacedCount());
        this.cycleIndex = 0;
        this.variantIndex = GameState.lookup.nextInt(3);
        this.specialTurns = 0;
        turnStartTime = System.currentTimeMillis();
    }

    /**
     * Creates the board view for the level.
     */
    public final void loadBoard()
    {
        try
        {
            this.board = new Board2(this.level);
            if (this.demoMode)
            {
                this.board.setActive(false);
                this.board.setHighlightVisible(false);
            }
        }
        catch (Exception ex)
        {
            // Any failure while building the view is rethrown as AppError with the cause's
            // message.
            throw new AppError("failed to load resources: " + ex.getMessage());
        }
    }

    /**
     * Releases the board view.
     */
    public final void unloadBoard()
    {
        this.board.dispose();
        this.board = null;
        // Once board is null, any later draw, tick or refresh needs loadBoard first.
        System.gc();
    }

    /**
     * Makes the given player the current one.
     */
    public final void setActiveUnit(CardPile player)
    {
        this.level.setCurrent(player);
    }

    /**
     * Reads save bytes.
     */
    public static byte[] readSaveBytes()
    {
        return RecordStoreHelper.loadRecord("SAVE_GAME");
    }

    /**
     * Returns level.
     */
    public final GameState getLevel()
    {
        return this.level;
    }

    /**
     * Returns board.
     */
    public final Board2 getBoard()
    {
        return this.board;
    }

    /**
     * Removes the current screen from the front of the stack.
     */
    public final void popScreen()
    {
        if (!this.screenStack.isEmpty())
        {
            this.screenStack.removeElementAt(0);
            this.screenDirty = true;
        }
    }

    /**
     * Appends a screen to the end of the screen stack.
     */
    public final void pushScreen(Screen screen)
    {
        if (this.screenStack.isEmpty())
        {
            this.screenDirty = true;
        }
        this.screenStack.addElement(screen);
    }

    /**
     * Inserts a screen right after the current one, or appends it when the stack is empty.
     */
    public final void insertScreen(Screen screen)
    {
        if (!this.screenStack.isEmpty())
        {
            this.screenStack.insertElementAt(screen, 1);
        }
        else
        {
            this.screenStack.addElement(screen);
        }
    }

    /**
     * Starts the turn of the current unit.
     */
    public final void advanceTurn()
    {
        // Keeps the unit whose turn starts, so resolveTurnEnd can tell when the turn passes to a
        // different human.
        CardPile unit = this.level.getCurrent();
        this.currentUnit = unit;
        if (!this.demoMode)
        {
            if (this.level.isResumed())
            {
                // Uses turn-announcement text 3 for a resumed level and text 4 otherwise. The last
                // argument is true only for type 2 units.
                this.pushScreen(new TimedScene(PenguinsCanvas.getPortrait(unit.getCharacter(), true), null, LocaleStrings.formatPair(3, unit.getName()), false, unit.getTypeId() == 2));
            }
            else
            {
                this.pushScreen(new TimedScene(PenguinsCanvas.getPortrait(unit.getCharacter(), true), null, LocaleStrings.formatPair(4, unit.getName()), false, unit.getTypeId() == 2));
            }
            this.resolveTurnEnd();
        }
        // Only when a turn has already run (phase 0) does the front screen get onRestart. On the
        // first call phase is -1, so nothing restarts.
        switch (this.phase)
        {
        case 0:
            if (!this.screenStack.isEmpty())
            {
                ((Screen)this.screenStack.firstElement()).onRestart();
            }
        }
        // Phase 0 is what lets handleEvent and updateScreen do any work.
        this.phase = 0;
    }

    /**
     * Finds the next unit that can move, or ends the game when none can.
     */
    private void resolveTurnEnd()
    {
        if (!this.demoMode)
        {
            // At one exact point (round equal to GameState.penguins for this player count, step 0,
            // mode 1), a notice is queued and every tile on the board is disabled.
            if (this.level.getRound() == GameState.penguins[this.level.getPlayerCount()] && this.level.getStep() == 0 && this.level.getMode() == 1)
            {
                this.pushScreen(new TimedScene(LocaleStrings.get(31), LocaleStrings.get(32), false, false));
                Board board = this.level.getBoard();
                for (int j = 0; j < board.getWidth(); j++)
                {
                    for (int k = 0; k < board.getHeight(); k++)
                    {
                        Tile tile;
                        if ((tile = board.tileAt(j,k)) != null)
                        {
                            tile.enabled = false;
                        }
                    }
                }
            }
            // Input stays locked and the selection cleared until a player is found and asked to
            // act.
            this.board.setInteractive(false);
            this.board.setSelectedIndex(-1);
            int i = 0;
            // Starting with the current player, each player is tried once. The first one with a
            // legal move is asked to act, and the loop breaks with i below the player count; each
            // player without a move is skipped by advancing the level.
            do
            {
                CardPile unit = this.level.getCurrent();
                if (this.level.hasLegalMove(unit))
                {
                    // A turn portrait is shown only when the turn moves to another human and more
                    // than one human plays.
                    if (unit != this.currentUnit && unit.getTypeId() == 0 && (this.humanCount > 1))
                    {
                        this.pushScreen(new TimedScene(PenguinsCanvas.getPortrait(unit.getCharacter(), true), null, LocaleStrings.formatPair(3, unit.getName()), this.demoMode, false));
                    }
                    if (this.level.isRoundIncomplete())
                    {
                        // While the placement round runs, the player chooses among the open ends.
                        // Afterwards every player is refreshed, then asked for a move among its
                        // targets.
                        unit.askPlacement(this, this.level.listOpenEnds(), (byte)this.level.getRound());
                    }
                    else
                    {
                        for (int i1 = 0; i1 < this.level.getPlayerCount(); i1++)
                        {
                            this.level.getPlayer(i1).refresh(this.level);
                        }
                        unit.askMove(this, this.level.collectTargets(unit));
                    }
                    this.board.setSelectedIndex(unit.getState());
                    this.currentUnit = unit;
                    break;
                }
                i++;
                this.level.advance();
            }
            while (i < this.level.getPlayerCount());
            // Reaching the player count means no one can move, so the game ends here.
            if (i == this.level.getPlayerCount())
            {
                this.gameOver = true;
                // Integer division drops the part of a second. 125,400 ms adds 125 seconds.
                this.playSeconds += (System.currentTimeMillis() - turnStartTime) / 1000;
                // Holds up to four winners. i1 counts how many are filled.
                CardPile[] players = new CardPile[4];
                int i1 = 0;
                if (this.level.getMode() == 2)
                {
                    // In mode 2 the unit that last got a turn is the only winner.
                    players[0] = this.currentUnit;
                    i1++;
                }
                else
                {
                    int j = -1;
                    int k = -1;
                    // The highest score wins, and equal scores are split by placed count. With
                    // scores 5, 7, 7 and counts 3, 2, 2, the second player replaces the first and
                    // the third ties with it, so i1 = 2.
                    for (int l = 0; l < this.level.getPlayerCount(); l++)
                    {
                        CardPile candidate;
                        if ((candidate = this.level.getPlayer(l)).getScore() > j)
                        {
                            i1 = 0;
                            players[0] = candidate;
                            i1++;
                            j = candidate.getScore();
                            k = candidate.getPlacedCount();
                        }
                        else if (candidate.getScore() == j)
                        {
                            if (candidate.getPlacedCount() > k)
                            {
                                i1 = 0;
                                players[0] = candidate;
                                i1++;
                                j = candidate.getScore();
                                k = candidate.getPlacedCount();
                            }
                            else if (candidate.getPlacedCount() == k)
                            {
                                players[i1] = candidate;
                                i1++;
                            }
                        }
                    }
                }
                CardPile root = this.level.getRoot();
                // Taken before the flag and unit counts are updated, so the notice below appears
                // only when this game's bookkeeping makes GameState.isFullMask become true.
                boolean full = GameState.isFullMask();
                if (i1 == 1)
                {
                    this.pushScreen(new TimedScene(LocaleStrings.get(33), LocaleStrings.formatPair(5, players[0].getName()), false, false));
                    // A human winner draws a remark from the next computer player in turn. A
                    // computer winner makes its own remark.
                    if (players[0].getTypeId() == 0)
                    {
                        this.showMessage(null, LocaleStrings.getNested(0), true);
                    }
                    else if (players[0].getTypeId() == 1)
                    {
                        this.showMessage(players[0], LocaleStrings.getNested(1), false);
                    }
                    this.showPendingMessage();
                    // Wins and beaten-opponent bits count only when the root player wins alone.
                    if (players[0] == root)
                    {
                        wins++;
                        for (int j = 0; j < this.level.getPlayerCount(); j++)
                        {
                            CardPile other;
                            if ((other = this.level.getPlayer(j)).getTypeId() == 1 && other != players[0])
                            {
                                flagMask |= 1 << other.getCharacter();
                            }
                        }
                    }
                }
                else if (i1 > 1)
                {
                    // Builds the shared-result text, names joined by ", ". shareCount rises by one
                    // if the root player is among them.
                    String j = "";
                    for (int k = 0; k < i1; k++)
                    {
                        j = j + players[k].getName();
                        if (k < i1 - 1)
                        {
                            j = j + ", ";
                        }
                        if (players[k] == root)
                        {
                            shareCount++;
                        }
                    }
                    this.pushScreen(new TimedScene(LocaleStrings.get(33), LocaleStrings.formatPair(6, j), false, false));
                }
                turns++;
                totalScore += this.level.rootScore;
                totalBonus += root.getPlacedCount();
                totalResourceA += this.level.computeCount(this.level.rootIndex, 2);
                totalResourceB += this.level.computeCount(this.level.rootIndex, 3);
                totalResourceC += this.level.computeCount(this.level.rootIndex, 1);
                totalResourceD += this.level.computeCount(this.level.rootIndex, 5);
                totalResourceE += this.level.bonusB;
                totalResourceF += this.level.bonusC;
                totalResourceG += this.level.bonusD;
                totalResourceH += this.level.bonusE;
                totalResourceI += this.level.computeCount(this.level.rootIndex, 4);
                unitCounts[root.getCharacter()]++;
                if (!full && GameState.isFullMask())
                {
                    this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(34), LocaleStrings.get(35), false, false));
                }
                // Warns when the root player ends below 10 points, except in mode 2.
                if (root.getScore() < 10 && this.level.getMode() != 2)
                {
                    lowTurnWarning = true;
                    this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(36), LocaleStrings.formatPair(7, "" + root.getScore()), false, false));
                }
                // Queued last, so the score menu follows every notice queued above.
                this.pushScreen(new HighScoreMenu(this, players, i1));
            }
        }
    }

    /**
     * Saves the running game, or leaves the demo, and hands control back to the application.
     */
    public final void saveProgress(CardPile activePlayer)
    {
        if (!this.demoMode)
        {
            // A finished game is not saved. The record was already deleted when the engine was
            // built.
            if (!this.gameOver)
            {
                try
                {
                    // The level is serialized into memory first, so the record is written in one
                    // call. If anything throws, the record is deleted rather than left partly
                    // written.
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(byteOut);
                    this.level.writeTo(dataOut);
                    RecordStoreHelper.saveRecord("SAVE_GAME", byteOut.toByteArray());
                    dataOut.close();
                }
                catch (Exception saveExc)
                {
                    RecordStoreHelper.deleteRecordStore("SAVE_GAME");
                }
            }
            // Hands the players, the active player and the game-over flag to the canvas to end the
            // game.
            PenguinsCanvas.endGame(this.level.getPlayers(), activePlayer, this.gameOver);
        }
        else
        {
            PenguinsCanvas.endTutorial();
        }
    }

    /**
     * Encodes a move and queues it for dispatch.
     */
    public final void sendMove(CardPile sender, Tile from, int col, int row, byte slot)
    {
        byte[] message = MessageDispatcher.encodeMessage(sender, from, col, row, slot);
        // The message is not applied here. updateScreen calls dispatchNext on each frame.
        this.moveSender.enqueue(message);
    }

    /**
     * Queues a selection message (type 13).
     */
    public final void sendSelection(CardPile sender, Tile source, byte col, byte row)
    {
        // Six bytes: type 13, sender state, source column and row, then target column and row.
        this.moveSender.enqueue(new byte[]{0x0D, (byte)sender.getState(), source.column, source.row, col, row});
    }

    /**
     * Applies a move of a unit to the given cell and queues the resulting animations.
     */
    public final void performAction(CardPile attackers, Tile source, int col, int row, byte slot)
    {
        // Cleared by branches that leave the turn open until the player answers a question or an
        // animation continues it.
        boolean advanceTurn = true;
        Tile targetTile = this.level.getBoard().tileAt(col, row);
        // During the placement round, a tile with fish only gets its pickup animation before the
        // placement is recorded.
        if (this.level.isRoundIncomplete())
        {
            if (targetTile.fish > 0)
            {
                this.insertScreen(new MoveAnimation(this.board, attackers, targetTile, targetTile, 0, false));
            }
            this.level.recordPlacement(attackers, col, row, slot);
            if (this.level.getMode() == 2)
            {
                for (int i = 0; i < this.level.getPlayerCount(); i++)
                {
                    this.board.refreshUnit(this.level.getPlayer(i));
                }
            }
        }
        else
        {
            if (targetTile != null)
            {
                if (targetTile.kind == 3)
                {
                    // Looks at the cell just past the target in the travel direction. The walker
                    // animation runs if that cell is missing, empty, or the level allows a push
                    // there.
                    byte direction = this.level.findDirection(source.column, source.row, col, row);
                    int col2 = Board.neighborColumn(col, direction);
                    int row2 = Board.neighborRow(col, row, direction);
                    Tile tile2;
                    if (((tile2 = this.level.getBoard().tileAt(col2, row2)) == null || !tile2.hasContent()) || this.level.canPushAt(attackers, targetTile, direction))
                    {
                        this.insertScreen(new WalkerAnimation(this.board, this.level, attackers, targetTile, col2, row2, slot, true));
                        advanceTurn = false;
                    }
                }
                else if (targetTile.kind == 1)
                {
                    // Counts all entries over the branches. The player is asked to pick only if
                    // there is at least one entry.
                    Vector[] unitsList = this.level.buildBranches(targetTile, 1, 2);
                    int count = 0;
                    for (int idx = 0; idx < unitsList.length; idx++)
                    {
                        count += unitsList[idx].size();
                    }
                    if (attackers == this.level.getRoot())
                    {
                        this.pendingCheck = true;
                    }
                    if (count > 0)
                    {
                        attackers.askCatch(this, unitsList, slot);
                        advanceTurn = false;
                    }
                }
                else if (targetTile.kind == 2)
                {
                    Vector parts;
                    if (!(parts = this.level.findLandings(this.level.getBoard(), source, targetTile, attackers)).isEmpty())
                    {
                        attackers.askLanding(this, parts, slot);
                        advanceTurn = false;
                    }
                }
                else if (targetTile.kind == 4)
                {
                    // insertScreen puts each new screen right behind the front, so screens
                    // inserted later in this method play earlier. The fish animation inserted
                    // below plays before this combat animation.
                    byte direction = GameEngine.directionTo(this.board, source, col, row);
                    this.insertScreen(new CombatAnimation(this.board, attackers, col, row, direction));
                }
                if (targetTile.fish > 0)
                {
                    // The fish count goes to the animation only for kind 5 tiles. Other tiles pass
                    // 0.
                    this.insertScreen(new MoveAnimation(this.board, attackers, targetTile, targetTile, (targetTile.kind == 5) ? targetTile.fish : 0, false));
                    if (targetTile.fish == 3 && targetTile.kind != 5 && attackers.getTypeId() == 0)
                    {
                        // While the turn advances, the remark fires on the first of every three
                        // such catches: 0 gives the remark and 1, then 1 becomes 2, and 2 becomes
                        // 0. A held turn always gives the remark and resets the counter to 1.
                        if (advanceTurn && this.specialTurns != 0)
                        {
                            this.specialTurns = ((this.specialTurns + 1) % 3);
                        }
                        else
                        {
                            this.showMessage(null, LocaleStrings.getNested(2), true);
                            this.specialTurns = 1;
                        }
                        if (attackers.getState() == this.level.rootIndex)
                        {
                            this.pendingAdvance = true;
                            this.level.bonusA++;
                        }
                    }
                }
                if (targetTile.hasContent())
                {
                    // The occupant is animated on the cell just past the target, in the direction
                    // of travel.
                    byte direction = GameEngine.directionTo(this.board, source, col, row);
                    int animX = Board.neighborColumn(col, direction);
                    int animY = Board.neighborRow(col, row, direction);
                    this.insertScreen(new CombatAnimation(this.board, targetTile.getContent(), animX, animY, direction));
                    if (attackers.getTypeId() == 1 && targetTile.getContent().getTypeId() == 0)
                    {
                        this.showMessage(attackers, LocaleStrings.getNested(3), false);
                    }
                    else if (targetTile.getContent().getTypeId() == 1 && attackers.getTypeId() == 0)
                    {
                        this.showMessage(targetTile.getContent(), LocaleStrings.getNested(4), true);
                    }
                    if (attackers.getState() == this.level.rootIndex)
                    {
                        this.level.bonusB++;
                        int remainingCount = 0;
                        // Sums getSize over players from index 1 on. When bonusB matches that sum,
                        // the fullCoverage goal is reached.
                        for (int i = 1; i < this.level.getPlayerCount(); i++)
                        {
                            remainingCount += this.level.getPlayers()[i].getSize();
                        }
                        if (remainingCount == this.level.bonusB)
                        {
                            fullCoverage = true;
                            this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(41), LocaleStrings.get(42), false, false));
                        }
                    }
                    else if (targetTile.getContent() == this.level.getRoot())
                    {
                        this.level.bonusC++;
                    }
                }
            }
            // A missing tile or a kind -1 tile animates the mover itself at the target cell.
            // bonusD or bonusE counts for the root player by source kind.
            if (targetTile == null || targetTile.kind == -1)
            {
                byte direction = GameEngine.directionTo(this.board, source, col, row);
                this.insertScreen(new CombatAnimation(this.board, attackers, col, row, direction));
                if (source.kind == 3 && attackers == this.level.getRoot())
                {
                    this.level.bonusD++;
                }
                else if (source.kind == 2 && attackers == this.level.getRoot())
                {
                    this.level.bonusE++;
                }
                if (source.kind == 3 || source.kind == 2)
                {
                    if (attackers.getTypeId() == 0)
                    {
                        this.showMessage(null, LocaleStrings.getNested(5), false);
                    }
                    else if (attackers.getTypeId() == 1)
                    {
                        this.showMessage(attackers, LocaleStrings.getNested(6), true);
                    }
                }
            }
            else if (targetTile.kind == 4)
            {
                if (attackers.getTypeId() == 0)
                {
                    this.showMessage(null, LocaleStrings.getNested(5), false);
                }
                else if (attackers.getTypeId() == 1)
                {
                    this.showMessage(attackers, LocaleStrings.getNested(6), true);
                }
            }
            // Every tile check above runs before this call, so they see the board as it was before
            // the move.
            this.level.performMove(attackers, source.column, source.row, col, row, slot);
        }
        if (advanceTurn)
        {
            // Queued at the back, so ScreenAction runs after every animation and notice queued for
            // this move.
            this.pushScreen(new ScreenAction(attackers));
        }
    }

    /**
     * Finishes the turn resolution flow.
     */
    public final void finishTurn(CardPile player)
    {
        if (this.level.getMode() == 2)
        {
            for (int i = 0; i < this.level.getPlayerCount(); i++)
            {
                this.board.refreshUnit(this.level.getPlayer(i));
            }
        }
        else
        {
            this.board.refreshUnit(player);
        }
        // j counts the players who now have no legal move. Remarks are made only while not all of
        // them are stuck.
        int j = 0;
        for (int i = 0; i < this.level.getPlayerCount(); i++)
        {
            if (!this.level.hasLegalMove(this.level.getPlayer(i)))
            {
                j++;
            }
        }
        for (int i = 0; i < this.level.getPlayerCount(); i++)
        {
            if (!this.stuck[i] && !this.level.hasLegalMove(this.level.getPlayer(i)))
            {
                this.stuck[i] = true;
                if (j < this.level.getPlayerCount())
                {
                    if (this.level.getPlayer(i).getTypeId() == 0)
                    {
                        this.showMessage(null, LocaleStrings.getNested(7), false);
                    }
                    else if (this.level.getPlayer(i).getTypeId() == 1)
                    {
                        this.showMessage(this.level.getPlayer(i), LocaleStrings.getNested(8), true);
                    }
                }
            }
        }
        // The final goal holds when the root player's size equals bonusD + bonusE +
        // computeCount(rootIndex, 4). Any waiting remark is then dropped in favour of the goal
        // notice.
        if (player == this.level.getRoot() && player.getSize() == this.level.bonusD + this.level.bonusE + this.level.computeCount(this.level.rootIndex, 4))
        {
            finalGoal = true;
            this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(43), LocaleStrings.get(44), false, false));
            this.pendingUnitId = -1;
        }
        else if (j < this.level.getPlayerCount())
        {
            this.showPendingMessage();
        }
        if (player == this.level.getRoot())
        {
            this.checkMilestones(player);
        }
        // The level advances before resolveTurnEnd, so the search for the next mover starts after
        // this player.
        this.level.advance();
        this.resolveTurnEnd();
    }

    /**
     * Ends a fishing move: the penguin turns to the fish it caught, the fishing hole is used up, and the turn ends.
     */
    public final void applyTransfer(CardPile activePlayer, Tile source, Tile destination)
    {
        // The source tile turns to face the destination, using the same direction codes as
        // directionTo.
        source.heading = GameEngine.directionTo(this.board, source, destination.column, destination.row);
        // Unlike performAction, this remark is not rationed by the three-step counter; it always
        // fires and sets the counter to 1.
        if (destination.fish == 3 && destination.kind != 5 && activePlayer.getTypeId() == 0)
        {
            this.showMessage(null, LocaleStrings.getNested(2), true);
            this.specialTurns = 1;
            if (activePlayer.getState() == this.level.rootIndex)
            {
                this.pendingAdvance = true;
                this.level.bonusA++;
            }
        }
        if (activePlayer.getState() == this.level.rootIndex)
        {
            this.level.rootScore += destination.fish;
        }
        source.kind = 6;
        this.pushScreen(new ScreenAction(activePlayer));
    }

    /**
     * Computes the direction code (0-5) from a tile towards the given cell.
     */
    public static byte directionTo(Board2 board, Tile tile1, int col2, int row2)
    {
        // Compares screen positions, where y grows downward. A target to the right on the same y
        // gives 1, lower gives 2 and higher gives 0. Equal or smaller x uses 4, 3 and 5 the same
        // way.
        int x1 = board.pixelX(tile1.column, tile1.row);
        int y1 = board.pixelY(tile1.column);
        int x2 = board.pixelX(col2, row2);
        int y2 = board.pixelY(col2);
        if (x1 < x2)
        {
            return y1 == y2 ? (byte)1 : (y1 < y2 ? (byte)2 : (byte)0);
        }
        else
        {
            return y1 == y2 ? (byte)4 : (y1 < y2 ? (byte)3 : (byte)5);
        }
    }

    /**
     * Picks a line for a computer player to say; without a given player the next computer player in turn speaks.
     */
    private void showMessage(CardPile selectedPlayer, String[][] messages, boolean primaryMotivation)
    {
        if (selectedPlayer == null)
        {
            // Collects the indices of computer players (type 1) and moves cycleIndex on by one
            // modulo their count. With two computers and cycleIndex 0, the second one speaks. With
            // none, nothing is queued.
            int[] playerIds = new int[this.level.getPlayerCount()];
            int i = 0;
            for (int j = 0; j < this.level.getPlayers().length; j++)
            {
                if (this.level.getPlayer(j).getTypeId() == 1)
                {
                    playerIds[i++] = j;
                }
            }
            selectedPlayer = i == 0 ? null : this.level.getPlayer(playerIds[(this.cycleIndex = ((this.cycleIndex + 1) % i))]);
        }
        if (selectedPlayer != null && selectedPlayer.getTypeId() == 1)
        {
            // Lines are indexed by the speaker's character. variantIndex wraps at that character's
            // line count, so it stays in range even when the counts differ.
            this.variantIndex = (this.variantIndex + 1) % messages[selectedPlayer.getCharacter()].length;
            String message = messages[selectedPlayer.getCharacter()][this.variantIndex];
            // Only one remark waits at a time. A later call before showPendingMessage replaces it.
            this.pendingUnitId = selectedPlayer.getState();
            this.pendingText = message;
            this.pendingWarning = primaryMotivation;
        }
    }

    /**
     * Shows the pending line, if any, and clears it.
     */
    private void showPendingMessage()
    {
        if (this.pendingUnitId != -1)
        {
            CardPile comment = this.level.getPlayer(this.pendingUnitId);
            // The remark is shown only with MenuScreen.isOptionA on and outside demo mode.
            // Otherwise it is still cleared, not kept for later.
            if (MenuScreen.isOptionA() && !this.demoMode)
            {
                Image portrait = this.pendingWarning ? PenguinsCanvas.getPortraitAlt(comment.getCharacter()) : PenguinsCanvas.getPortrait(comment.getCharacter(), true);
                this.pushScreen(new TimedScene(portrait, LocaleStrings.getArray(87)[comment.getCharacter()], this.pendingText, false, true));
            }
            this.pendingUnitId = -1;
        }
    }

    /**
     * Handles key press input.
     */
    public final void handleEvent()
    {
        switch (this.phase)
        {
        case 0:
            // Key 13 flips the board and uses up that frame's input, so the screen gets no
            // onEnter.
            if (TextInputHandler.isKeyJustPressed(13))
            {
                this.board.flip();
                return;
            }
            if (!this.screenStack.isEmpty())
            {
                Screen top = (Screen)this.screenStack.firstElement();
                // A newly current screen gets start() before its first input.
                if (this.screenDirty)
                {
                    this.screenDirty = false;
                    top.start();
                }
                top.onEnter(this);
            }
        default:
            return;
        }
    }

    /**
     * Updates the current game state.
     */
    public final void updateScreen()
    {
        switch (this.phase)
        {
        case 0:
            this.board.animate();
            // At most one queued move message goes out per frame, and it goes out before the front
            // screen ticks.
            this.moveSender.dispatchNext();
            if (!this.screenStack.isEmpty())
            {
                Screen screen = (Screen)this.screenStack.firstElement();
                if (this.screenDirty)
                {
                    this.screenDirty = false;
                    screen.start();
                }
                screen.onTick(this);
                // If the tick popped the screen, the new front one starts in the same frame, so no
                // frame is painted without it.
                if (this.screenDirty && !this.screenStack.isEmpty())
                {
                    this.screenDirty = false;
                    Screen topScreen = (Screen)this.screenStack.firstElement();
                    topScreen.start();
                }
            }
            else if (this.demoMode)
            {
                // In demo mode, an empty queue ends the tutorial.
                this.saveProgress(null);
            }
            return;
        default:
            return;
        }
    }

    /**
     * Renders the current screen.
     */
    public final void paintScreen()
    {
        this.board.beginPaint();
        // A screen whose start() has not run yet is skipped for this frame.
        if (!this.screenStack.isEmpty() && !this.screenDirty)
        {
            Screen top = (Screen)this.screenStack.firstElement();
            top.paint();
        }
        // Anchor 20 is TOP | LEFT in lcdui Graphics, so GUI image 4 sits at the top-left corner,
        // over the screen's own drawing.
        GameCanvas.graphics.drawImage(PenguinsCanvas.getGuiImage(4), 0, 0, 20);
        this.board.endPaint();
    }

    /**
     * Returns demo mode.
     */
    public final boolean isDemoMode()
    {
        return this.demoMode;
    }

    /**
     * Announces new score tiers and the achievements of the root player.
     */
    private void checkMilestones(CardPile player)
    {
        int index = player.getState();
        // Only the highest new tier is announced, even if several were crossed at once. A jump
        // from tier 1 to tier 3 shows tier 3 with thresholds[3].
        int scoreTier = GameState.levelFor(totalScore + this.level.rootScore);
        if (scoreTierShown < scoreTier)
        {
            scoreTierShown = scoreTier;
            this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(20), LocaleStrings.getArray(22)[scoreTier], LocaleStrings.formatPair(8, "" + GameState.thresholds[scoreTier]), false, false));
        }
        int bonusTier = GameState.levelFor(totalBonus + player.getPlacedCount());
        if (bonusTierShown < bonusTier)
        {
            bonusTierShown = bonusTier;
            this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(21), LocaleStrings.getArray(23)[bonusTier], LocaleStrings.formatPair(9, "" + GameState.thresholds[bonusTier]), false, false));
        }
        // Awarded once bonusA is positive and equals the board's bonusCount. pendingAdvance is
        // cleared so it is announced once per arming.
        if (this.pendingAdvance && this.level.bonusA > 0 && this.level.bonusA == this.level.getBoard().bonusCount)
        {
            bonusAwarded = true;
            this.pendingAdvance = false;
            this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(37), LocaleStrings.get(38), false, false));
        }
        // Needs at least three cells counted in counts[1] on the board, all counted for this
        // player by computeCount.
        if (this.pendingCheck && this.level.getBoard().counts[1] >= 3 && this.level.computeCount(index, 1) == this.level.getBoard().counts[1])
        {
            secondBonusAwarded = true;
            this.pendingCheck = false;
            this.pushScreen(new TimedScene(PenguinsCanvas.getGuiImage(19), LocaleStrings.get(39), LocaleStrings.get(40), false, true));
        }
    }

    /**
     * Reads state.
     */
    public static void readState(DataInputStream in) throws IOException
    {
        // Must read in the same order writeState writes: six ints, the play-time long, thirteen
        // resource ints, nine unit counts, then one flag byte.
        GameEngine.turns = in.readInt();
        GameEngine.wins = in.readInt();
        GameEngine.flagMask = in.readInt();
        GameEngine.shareCount = in.readInt();
        GameEngine.totalScore = in.readInt();
        GameEngine.totalBonus = in.readInt();
        GameEngine.playSeconds = in.readLong();
        GameEngine.totalResourceA = in.readInt();
        GameEngine.totalResourceB = in.readInt();
        GameEngine.totalResourceC = in.readInt();
        GameEngine.totalResourceD = in.readInt();
        GameEngine.totalResourceE = in.readInt();
        GameEngine.totalResourceF = in.readInt();
        GameEngine.totalResourceG = in.readInt();
        GameEngine.totalResourceH = in.readInt();
        GameEngine.totalResourceI = in.readInt();
        GameEngine.totalResourceJ = in.readInt();
        GameEngine.totalResourceK = in.readInt();
        GameEngine.totalResourceL = in.readInt();
        GameEngine.totalResourceM = in.readInt();
        // A fresh 9-entry array replaces the old one, whatever its length was.
        GameEngine.unitCounts = new int[9];
        for (int i = 0; i < 9; i++)
        {
            GameEngine.unitCounts[i] = in.readInt();
        }
        // One bit per goal flag: bit 0 finalGoal, bit 1 lowTurnWarning, bit 2 fullCoverage, bit 3
        // secondBonusAwarded, bit 4 bonusAwarded. 0x06 sets lowTurnWarning and fullCoverage.
        byte flags = in.readByte();
        GameEngine.finalGoal = (flags & 0x1) != 0;
        GameEngine.lowTurnWarning = ((flags & 0x2) >> 1) != 0;
        GameEngine.fullCoverage = ((flags & 0x4) >> 2) != 0;
        GameEngine.secondBonusAwarded = ((flags & 0x8) >> 3) != 0;
        GameEngine.bonusAwarded = ((flags & 0x10) >> 4) != 0;
    }

    /**
     * Writes state.
     */
    public static void writeState(DataOutputStream out) throws IOException
    {
        out.writeInt(GameEngine.turns);
        out.writeInt(GameEngine.wins);
        out.writeInt(GameEngine.flagMask);
        out.writeInt(GameEngine.shareCount);
        out.writeInt(GameEngine.totalScore);
        out.writeInt(GameEngine.totalBonus);
        out.writeLong(GameEngine.playSeconds);
        out.writeInt(GameEngine.totalResourceA);
        out.writeInt(GameEngine.totalResourceB);
        out.writeInt(GameEngine.totalResourceC);
        out.writeInt(GameEngine.totalResourceD);
        out.writeInt(GameEngine.totalResourceE);
        out.writeInt(GameEngine.totalResourceF);
        out.writeInt(GameEngine.totalResourceG);
        out.writeInt(GameEngine.totalResourceH);
        out.writeInt(GameEngine.totalResourceI);
        out.writeInt(GameEngine.totalResourceJ);
        out.writeInt(GameEngine.totalResourceK);
        out.writeInt(GameEngine.totalResourceL);
        out.writeInt(GameEngine.totalResourceM);
        // Writes exactly 9 counts, so unitCounts must hold at least 9 entries.
        for (int i = 0; i < 9; i++)
        {
            out.writeInt(GameEngine.unitCounts[i]);
        }
        // Packs the goal flags with the same bit layout that readState decodes.
        int flags = 0;
        if (GameEngine.finalGoal)
        {
            flags |= 1;
        }
        if (GameEngine.lowTurnWarning)
        {
            flags |= 2;
        }
        if (GameEngine.fullCoverage)
        {
            flags |= 4;
        }
        if (GameEngine.secondBonusAwarded)
        {
            flags |= 8;
        }
        if (GameEngine.bonusAwarded)
        {
            flags |= 0x10;
        }
        out.writeByte(flags);
    }
}
