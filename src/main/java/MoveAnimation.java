/*
 * Animates a piece's move between two tiles as a pushed screen. start applies the score for the
 * destination, blocks the source tile and takes the frame count. onTick advances the step until
 * that count, then unblocks the source, optionally calls applyTransfer and pops itself. paint
 * draws a frame for each step, and onEnter jumps to the end on any of three keys.
 */
import javax.microedition.lcdui.Image;

public final class MoveAnimation extends Screen
{
	/**
	 * Height lift for each step as a percentage of sprite height; only the first seven steps draw
	 * the moving image and line.
	 */
	private static final int[] progressSteps =
	{
		10, 20, 40, 70, 90, 100, 95,
	};
	private static final int[] offsetSteps =
	{
		10, 30, 40, 50, 50, 30, 10,
	};
	/**
	 * x,y pairs as percentages of sprite height: the first pair is the line's fixed start, and
	 * pair step + 1 is its moving end.
	 */
	private static final int[] arcPoints =
	{
		10, -30, 51, -75, 67, -107, 58, -126, 42, -137, 16, -144, -7, -144, -17, -137,
	};
	private static final String[] penaltyLabels =
	{
		"-1", "-2", "-3",
	};

	private final Board2 theme;
	private final CardPile player;
	private final Tile fromSlot;
	private final Tile toSlot;
	private int step;
	private int stepCount;
	private final int penaltyIndex;
	private final boolean returnOnEnd;

	public MoveAnimation(Board2 theme, CardPile player, Tile fromSlot, Tile toSlot, int penaltyIndex, boolean returnOnEnd)
	{
		step = 0;
		this.theme = theme;
		this.player = player;
		this.fromSlot = fromSlot;
		this.toSlot = toSlot;
		this.penaltyIndex = penaltyIndex;
		this.returnOnEnd = returnOnEnd;
	}

	public final void onEnter(GameEngine engine)
	{
		if(TextInputHandler.isKeyJustPressed(4) || TextInputHandler.isKeyJustPressed(9) || TextInputHandler.isKeyJustPressed(10))
			step = stepCount;
	}

	public final void start()
	{
		player.updateScore(toSlot);
		fromSlot.blocked = true;
		if(player.getTypeId() != 0)
			theme.setInteractive(false);
		step = 0;
		stepCount = Board2.frameTable[12].length;
		PenguinsCanvas.setCommands(-1, -1);
	}

	public final void paint()
	{
		int fromX = theme.pixelX(fromSlot.column, fromSlot.row);
		int fromY = theme.pixelY(fromSlot.column);
		int baseY = theme.isFlipped() ? fromY : fromY + theme.rowSpacing() * 7 / 24;
		int height = theme.getImage(12, fromSlot.heading, 0, 0).getHeight();
		int px = 0;
		int py = 0;

		if(step < progressSteps.length)
		{
			int toX = theme.pixelX(toSlot.column, toSlot.row);
			int toY = theme.pixelY(toSlot.column);
			// For example, at step 3 with height 40, 70 * 40 / 100 lifts the image 28 pixels.
			int spread = progressSteps[ step ] * height;
			int offset = 0;
			// Equal x means a vertical move, so a sideways bulge of offsetSteps percent of the
			// sprite width is added, mirrored for headings 3 and up.
			if(fromX == toX)
			{
				offset = offsetSteps[ step ] * PenguinsCanvas.getSprite(0, 0).getWidth();
				if(fromSlot.heading >= 3)
					offset = -offset;
			}
			// Starts at the destination pixel at step 0 and moves step/7 of the way toward the
			// origin.
			px = toX + (fromX - toX) * step / progressSteps.length + offset / 100;
			py = toY + (baseY - toY) * step / progressSteps.length - spread / 100;
			GameCanvas.graphics.drawImage(theme.getTileImage(0, 0, theme.isFlipped()), px, py, 3);
		}
		if(fromSlot != toSlot && step < progressSteps.length)
		{
			int sign = fromSlot.heading < 3 ? 1 : -1;
			int startX = fromX + arcPoints[ 0 ] * sign * height / 100;
			int startY = baseY + arcPoints[ 1 ] * height / 100;
			int endX = fromX + arcPoints[ 2 + (step << 1) ] * sign * height / 100;
			int endY = baseY + arcPoints[ 3 + (step << 1) ] * height / 100;
			GameCanvas.graphics.setColor(8930304);
			GameCanvas.graphics.drawLine(startX, startY, endX, endY);
			// Drawn twice, one pixel apart, for a line two pixels wide.
			GameCanvas.graphics.drawLine(startX + 1, startY, endX + 1, endY);
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.drawLine(endX, endY, px, py);
		}
		Image image = theme.getImage(12, fromSlot.heading, step, player.getState());
		Board2.drawTransformed(image, fromX, fromY, Board2.getFlip(fromSlot.heading));
		if(penaltyIndex != 0)
			PenguinsCanvas.bitmapFont.drawString(GameCanvas.graphics, penaltyLabels[ penaltyIndex - 1 ], fromX, baseY - height - step * GameCanvas.screenWidth / 12 / stepCount, 33);
	}

	public final void onTick(GameEngine engine)
	{
		// step can pass stepCount; the >= check still ends the animation.
		step += MenuScreen.getChoice();
		if(step >= stepCount)
		{
			fromSlot.blocked = false;
			if(returnOnEnd)
				engine.applyTransfer(player, fromSlot, toSlot);
			engine.popScreen();
		}
	}
}
