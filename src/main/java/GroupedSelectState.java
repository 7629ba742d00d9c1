/*
 * Lets the player pick one tile from several groups of candidate tiles on a Board2 and reports the
 * pick to the GameEngine. The constructor flattens the groups into one list, which marks the
 * candidates and checks picks made with a free cursor. When MenuScreen.isOptionD() is true,
 * groupIndex and itemIndex hold the choice: two keys cycle within a group and two step between
 * groups. Otherwise Board2 moves a free cursor, and a pick is checked against the flattened list.
 * Confirming a valid tile clears the board decorations, sends the selection and pops this screen.
 */
import java.util.Vector;

public final class GroupedSelectState extends Screen
{
    private final Board2 screen;
    private final CardPile owner;
    /**
     * Candidate tiles split into groups; each element is read as a Tile.
     */
    private final Vector[] groups;
    /**
     * Every tile of every group, in group order and then item order; built once by the constructor
     * and used for marking and membership checks.
     */
    private Vector items;
    private final String title;
    private final byte slot;
    /**
     * Current choice in option-D mode; itemIndex is only meaningful for the group at groupIndex.
     */
    private int groupIndex = 0;
    private int itemIndex = 0;

    public GroupedSelectState(CardPile owner, Board2 screen, Vector[] groups, String title, byte slot)
    {
        this.screen = screen;
        this.owner = owner;
        this.groups = groups;
        // 20 is only the initial capacity; the Vector grows if the groups hold more tiles.
        items = new Vector(20);
        for (int g = 0; g < this.groups.length; g++)
        {
            int cnt = this.groups[g].size();
            for (int i = 0; i < cnt; i++)
                items.addElement(this.groups[g].elementAt(i));
        }
        this.title = title;
        this.slot = slot;
    }

    public final void start()
    {
        screen.setInteractive(true);
        PenguinsCanvas.setCommands(0, -1);
        PenguinsCanvas.setOverlayText(title);
        screen.setMarks(items);
        if (MenuScreen.isOptionD())
        {
            // Begin with the first non-empty group.
            for (int g = 0; g < groups.length; g++)
            {
                if (!groups[g].isEmpty())
                {
                    groupIndex = g;
                    itemIndex = 0;
                    break;
                }
            }
            
            Tile t = (Tile)groups[groupIndex].elementAt(itemIndex);
            screen.setCursor(owner.getState(), t.column, t.row);
        }
        else
        {
            // Because items keeps group order, this is the first tile of the first non-empty
            // group.
            Tile t = (Tile)items.elementAt(0);
            screen.setCursor(owner.getState(), t.column, t.row);
            screen.setOffset(0, 0);
            Tile focus = screen.getCursorTile();
            // Left command 0 when the tile under the cursor is a candidate and 4 otherwise;
            // onEnter repeats this check after each free cursor move.
            if (focus != null && items.contains(focus))
                PenguinsCanvas.setLeftCommand(0);
            else
                PenguinsCanvas.setLeftCommand(4);
        }

        screen.setOrigin(owner.getSlot(slot));
    }

    public final void paint() {}

    public final void onTick(GameEngine engine) {}

    public final void onEnter(GameEngine engine)
    {
        // Keys 4 and 9 both confirm.
        if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9))
        {
            Tile selectedTile = null;
            if (MenuScreen.isOptionD())
                selectedTile = (Tile)groups[groupIndex].elementAt(itemIndex);
            else
            {
                selectedTile = screen.getCursorTile();
                // A free cursor can rest on any tile, so a pick outside the candidates shows
                // string 54 and keeps this screen open.
                if (!items.contains(selectedTile))
                {
                    PenguinsCanvas.showMessage(null, LocaleStrings.get(54));
                    selectedTile = null;
                }
            }
            
            if (selectedTile != null)
            {
                // Overlay text, board interaction, origin and marks are all cleared before the
                // selection is sent and the screen popped, so none of this screen's decorations
                // stay on the board.
                PenguinsCanvas.setOverlayText(null);
                screen.setInteractive(false);
                screen.clearOrigin();
                screen.clearMarks();
                engine.sendSelection(owner, owner.getSlot(slot), selectedTile.column, selectedTile.row);
                engine.popScreen();
            }
        }
        else
        {
            if (MenuScreen.isOptionD())
            {
                // Keys 0 and 1 cycle within the current group; keys 2 and 3 step to the next or
                // previous non-empty group.
                if (TextInputHandler.isKeyJustPressed(0))
                    moveItem(true);
                else if (TextInputHandler.isKeyJustPressed(1))
                    moveItem(false);
                else if (TextInputHandler.isKeyJustPressed(2))
                    moveGroup(true);
                else if (TextInputHandler.isKeyJustPressed(3))
                    moveGroup(false);
            }
            else
            {
                screen.handleInput();
                // After every free move the origin is set again to the owner's slot, as in
                // start().
                screen.setOrigin(owner.getSlot(slot));
                Tile focus = screen.getCursorTile();
                if (focus != null && items.contains(focus))
                    PenguinsCanvas.setLeftCommand(0);
                else
                    PenguinsCanvas.setLeftCommand(4);
            }
        }
    }

    // Steps to the next non-empty group and picks the item nearest to the current one.
    private void moveGroup(boolean up)
    {
        // This is the tile under the cursor before the move. The new group's item is the one with
        // the smallest Manhattan distance to it, and the first such item wins a tie.
        Tile refTile = (Tile)groups[groupIndex].elementAt(itemIndex);
        int startGroup = groupIndex;
        
        int remaining = 0;
        int delta = (up) ? 1 : -1;
        int go = groupIndex;
        boolean found = false;
        // Runs at most groups.length steps. The target is clamped to the ends, so at the first or
        // last group go stops changing and the remaining steps do nothing. groupIndex is updated
        // even for an empty group, so it must be restored when nothing is found. Example with
        // three groups, moving up from group 0 while group 1 is empty: step one visits 1, step two
        // finds group 2.
        while (remaining++ < groups.length && !found)
        {
            int newGroup = go + delta;
            newGroup = Math.max(newGroup, 0);
            newGroup = Math.min(newGroup, groups.length - 1);
            go = newGroup;
            if (go != groupIndex)
            {
                groupIndex = go;
                if (groups[go] != null && !groups[go].isEmpty())
                {
                    int minDist = 10000;
                    int closest = 0;
                    Vector g = groups[go];
                    for (int i = 0; i < g.size(); i++)
                    {
                        Tile t = (Tile)g.elementAt(i);
                        int dist = Math.abs(t.column - refTile.column) + Math.abs(t.row - refTile.row);
                        if (dist < minDist)
                        {
                            minDist = dist;
                            closest = i;
                        }
                    }
                    itemIndex = closest;
                    found = true;
                }
            }
        }
        // With no non-empty group in that direction, the start group and item are kept and the
        // cursor is reset onto them.
        if (!found)
            groupIndex = startGroup;

        Tile t = (Tile)groups[groupIndex].elementAt(itemIndex);
        screen.setCursor(owner.getState(), t.column, t.row);
        screen.setOrigin(owner.getSlot(slot));
    }

    private void moveItem(boolean up)
    {
        Vector g = groups[groupIndex];
        // Adding size - 1 is a step back modulo the size. Example with five items: up from 0 gives
        // (0 + 4) % 5 = 4, and down from 4 gives (4 + 1) % 5 = 0.
        int delta = (up) ? g.size() - 1 : 1;
        itemIndex = (itemIndex + delta) % g.size();
        Tile t = (Tile)g.elementAt(itemIndex);
        screen.setCursor(owner.getState(), t.column, t.row);
        screen.setOrigin(owner.getSlot(slot));
    }
}
