/*
 * A CardPile variant that answers each request for a player choice by pushing a selection screen
 * onto the GameEngine, built from the engine's board and this pile. askMove uses MoveSelector,
 * askPlacement uses NearestItemState, askCatch uses GroupedSelectState, and askLanding uses
 * SelectionScreen; the last two get title string 52.
 */
import java.util.Vector;

public final class MenuGroup extends CardPile
{
    public MenuGroup(String name, int size, int character)
    {
        super(0, name, size, character);
    }

    public final void askMove(GameEngine engine, Vector items)
    {
        engine.pushScreen(new MoveSelector(this, engine.getBoard(), engine.getLevel(), false));
    }

    public final void askPlacement(GameEngine engine, Vector items, byte slot)
    {
        engine.pushScreen(new NearestItemState(this, engine.getBoard(), engine.getLevel(), items, slot));
    }

    public final void askCatch(GameEngine engine, Vector[] groups, byte slot)
    {
        engine.pushScreen(new GroupedSelectState(this, engine.getBoard(), groups, LocaleStrings.get(52), slot));
    }

    public final void askLanding(GameEngine engine, Vector items, byte slot)
    {
        engine.pushScreen(new SelectionScreen(engine.getBoard(), this, items, slot, LocaleStrings.get(52)));
    }
}
