/*
 * Slides a unit's image down on one tile, clipped so that it sinks out of sight, then pops itself
 * off the engine's screen stack when the step table runs out. On start, units whose type id is not
 * 0 lock board input, and type 0 units trigger a vibration if vibration is on.
 */
import javax.microedition.lcdui.Image;

public final class CombatAnimation extends Screen
{
    /**
     * Percent of the image height the image is pushed down at each step. At step 3, a 30-pixel
     * image moves 40 * 30 / 100 = 12 pixels. The repeated 100 entries keep it fully sunk for extra
     * ticks.
     */
    private static final int[] progressSteps = {5, 10, 20, 40, 70, 80, 90, 95, 98, 100, 100, 100};
    private final Board2 board;
    private final CardPile unit;
    private final int tileX;
    private final int tileY;
    private final int direction;
    private int step = 0;

    /**
     * Initializes combat animation.
     */
    public CombatAnimation(Board2 board, CardPile unit, int tileX, int tileY, int direction)
    {
        this.board = board;
        this.unit = unit;
        this.tileX = tileX;
        this.tileY = tileY;
        this.direction = direction;
    }

    /**
     * Skips the animation on one of the skip keys.
     */
    public final void onEnter(GameEngine engine)
    {
        if (TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(10))
        {
            // With step at the table length, the next onTick meets the pop condition.
            this.step = progressSteps.length;
        }
    }

    /**
     * Runs the screen start hook after this screen becomes active.
     */
    public final void start()
    {
        PenguinsCanvas.setCommands(-1, -1);
        if (this.unit.getTypeId() != 0)
        {
            this.board.setInteractive(false);
        }
        else if (SoundPlayer2.isVibrationEnabled())
        {
            SoundPlayer2.vibrate(100);
        }
    }

    /**
     * Renders the screen.
     */
    public final void paint()
    {
        int x = this.board.pixelX(this.tileX, this.tileY);
        int y = this.board.pixelY(this.tileX);
        Image image = this.board.getImage(0, this.direction, 0, this.unit.getState());
        int height = image.getHeight();
        // The clip band is one image height tall and ends at y when the board is flipped, or
        // rowSpacing * 7 / 24 below y otherwise, so the part shifted past that edge is hidden.
        GameCanvas.graphics.setClip(0, this.board.isFlipped() ? y - height : y - height + this.board.rowSpacing() * 7 / 24, GameCanvas.screenWidth, height);
        Board2.drawTransformed(image, x, y + progressSteps[this.step] * height / 100, Board2.getFlip(this.direction));
        // Restores the full-screen clip so that later drawing is not cut.
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Advances the animation and leaves when it is done.
     */
    public final void onTick(GameEngine engine)
    {
        // Adds whatever MenuScreen.getChoice returns to step. The screen pops once step reaches or
        // passes the table length.
        this.step += MenuScreen.getChoice();
        if (this.step >= progressSteps.length)
        {
            engine.popScreen();
        }
    }
}
