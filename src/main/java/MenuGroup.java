import java.util.Vector;

public final class MenuGroup extends CardPile
{
    public MenuGroup(String name, int itemCount, int capacity)
    {
        super(0, name, itemCount, capacity);
    }

    public final void findSimpleMoves(GameEngine engine, Vector items)
    {
        MoveSelector selector = new MoveSelector(this, engine.getBoard(), engine.getLevel(), false);
        engine.pushScreen(selector);
    }

    public final void findMoves(GameEngine engine, Vector items, byte mode)
    {
        NearestItemState nearestMode = new NearestItemState(this, engine.getBoard(), engine.getLevel(), items, mode);
        engine.pushScreen(nearestMode);
    }

    public final void findGroupMoves(GameEngine engine, Vector[] groups, byte mode)
    {
        GroupedSelectState groupMode = new GroupedSelectState(this, engine.getBoard(), groups, LocaleStrings.get(52), mode);
        engine.pushScreen(groupMode);
    }

    public final void applyMove(GameEngine engine, Vector items, byte mode)
    {
        SelectionScreen selectionScreen = new SelectionScreen(engine.getBoard(), this, items, mode, LocaleStrings.get(52));
        engine.pushScreen(selectionScreen);
    }
}
