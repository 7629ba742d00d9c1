public abstract class Screen
{
    /**
     * Runs the screen start hook after this screen becomes active.
     */
    public abstract void start();

    /**
     * Called on the current screen when a turn starts again.
     */
    public void onRestart()
    {
    }

    /**
     * Renders the screen.
     */
    public abstract void paint();

    /**
     * Handles input for the screen.
     */
    public abstract void onEnter(GameEngine engine);

    /**
     * Updates the screen once per frame.
     */
    public abstract void onTick(GameEngine engine);
}
