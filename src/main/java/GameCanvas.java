import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base class for game canvas.
 */
public abstract class GameCanvas extends Canvas {

	/** Background color. */
	public static int backgroundColor = 0x666666;

	/** Foreground color. */
	public static int foregroundColor = 0xffffff;

	/** Base URL for More Games links. */
	public static String moreUrlBase;

	/** Base class initialization field. */
	protected static boolean initialized = false;

	/** True if the XozNoMobi application property is present. */
	protected static boolean noMobi = false;

	// More Games link
	private static String moreUrl;
	private MoreGamesMenu menu = null;

	/**
	 * Graphics context obtained from Canvas. Used as temporary parameter for
	 * drawing. 
	 */
	public static Graphics graphics;

	/** The canvas is currently painting itself. */
	public static boolean painting = false;

	/** Milliseconds the last frame took. */
	public static long frameTime = 1;

	/** MIDlet instance. */
	public static MIDlet midlet;

	/** True while the canvas is hidden (see HeyFish.run). */
	public static boolean hidden = false;

	/** Latest error caught while painting. */
	public static Throwable lastError = null;

	/** Set when a platform request has been made. */
	public static boolean platformRequested = false;

	/** Bitmap font used for the loading text. */
	public static BitmapFont dialog;

	private static boolean sizeKnown = false;

	/** Max progress steps value. */
	public static int progressMax = 1;

	/** Latest progress steps value. */
	public static int progress = 0;

	/** More button used for More Games menu item. */
	protected static Item moreButton = null;

	/*
	 * Screen width/height are updated only inside the paint cycle.
	 */

	/** Screen dimensions and center. */
	public static int screenWidth = 128, screenHeight = 160;
	/**
	 * Computed once from the default size at class load; paint updates them when the size changes.
	 */
	public static int centerX = screenWidth / 2;
	public static int centerY = screenHeight / 2;

	/** True while the screen size is not supported; the turn-the-phone arrow is drawn instead. */
	public static boolean wrongSize = false;

	/** Internal variables for holding new screen size on rotation. */
	public static int newWidth = 0;
	private static int newHeight = 0;

	/** Constructs full screen canvas. */
	public GameCanvas(final MIDlet midlet, final int midiCount, final int pcmCount) {
		GameCanvas.midlet = midlet;
		this.setFullScreenMode(true);
		
		/** Register the canvas with the input handler. */
		TextInputHandler.setCanvas(this);
		
		/** Initialize the sound player. */
		SoundPlayer2.setPlayer(midlet, 5, 0);

		final String xozBase;
		if ((xozBase = midlet.getAppProperty("MIDlet-Info-URL")) != null) {
			// The base link exists only when MIDlet-Info-URL is set.
			GameCanvas.moreUrlBase = xozBase + "&j=1";
		}
		
		final String xozAff;
		if ((xozAff = midlet.getAppProperty("XozAffiliate")) != null) {
			GameCanvas.moreUrlBase = GameCanvas.moreUrlBase + "&a=" + xozAff;
		}
		GameCanvas.initialized = true;
		if (null != midlet.getAppProperty("XozNoMobi")) {
			GameCanvas.noMobi = true;
			GameCanvas.initialized = true;
		}
		
		/**
		 * Prepare the More Games menu.
		 */
		this.menu = new MoreGamesMenu(this);

		this.initScreen();
	}

	protected abstract void initScreen();

	protected abstract boolean isPauseBoxShown();

	/** Loads the More Games button label and link. */
	protected final void loadMoreLink() {
		if (this.menu.available) {
			
			/** Load More Games label. */
			if (GameCanvas.midlet.getAppProperty("XozMoreLocLabel_" + LocaleStrings.locale) != null) {
				GameCanvas.moreButton = Item.fromImage(null, GameCanvas.midlet
						.getAppProperty("XozMoreLocLabel_" + LocaleStrings.locale));
			} else
			if (GameCanvas.midlet.getAppProperty("XozMoreLabel") != null) {
				GameCanvas.moreButton = Item.fromImage(null, GameCanvas.midlet
						.getAppProperty("XozMoreLabel"));
			} else {
				GameCanvas.moreButton = Item.fromImage(null, LocaleStrings.get(1));
			}
	
			if (this.menu.available) {
				moreUrl = null;
				return;
			}
			if (GameCanvas.midlet.getAppProperty("XozMoreURL") != null) {
				moreUrl = GameCanvas.midlet.getAppProperty("XozMoreURL");
			} else if (GameCanvas.midlet.getAppProperty("XozMorePURL") != null) {
				// XozMorePURL holds the name of another property, and that property's value is the
				// link.
				moreUrl = GameCanvas.midlet.getAppProperty(GameCanvas.midlet
						.getAppProperty("XozMorePURL"));

				/**
				 * If the property named by XozMorePURL is missing,
				 * fall back to the base link.
				 */
				if (moreUrl == null) {
					moreUrl = moreUrlBase + "&m=1&purl=0" + "&l=" + LocaleStrings.locale;
				}
			} else {
				moreUrl = moreUrlBase + "&m=1&l=" + LocaleStrings.locale;
			}
		}
	}

	public void paint(final Graphics g) {

		/** Screen size is updated here, inside the paint cycle. */
		if (GameCanvas.graphics != null || painting) {
			// Keeps paint from running again while a frame is already being drawn.
			return;
		}

		// A nonzero newHeight marks a size reported by sizeChanged; applying it here keeps layout
		// stable within a frame.
		if (GameCanvas.newHeight != 0) {
			// The result is stored in wrongSize. An unsupported size keeps the old dimensions.
			if (GameCanvas.wrongSize = !this.isSizeSupported()) {
				// Do nothing, the turn-the-phone arrow requires no layout updates.
			} else {
				GameCanvas.screenWidth = GameCanvas.newWidth;
				GameCanvas.screenHeight = GameCanvas.newHeight;
				// Halved by shift: a 240x320 screen gives a center of 120,160.
				GameCanvas.centerY = GameCanvas.screenHeight >> 1;
				GameCanvas.centerX = GameCanvas.screenWidth >> 1;
	
				/** Recalculate menu layout. */
				if (this.menu.visible) {
					this.menu.refreshLayout();
				}
			}
			// Cleared in both branches so a reported size is applied only once.
			GameCanvas.newWidth = 0;
			GameCanvas.newHeight = 0;
		}

		if (GameCanvas.wrongSize) {
			// drawTurnScreen draws through the static graphics field, so it is set just for that
			// call.
			GameCanvas.graphics = g;				
			this.drawTurnScreen();
			GameCanvas.graphics = null;
			
			return;
		}

		// Reset to null afterwards so the guard at the top of paint lets the next frame through.
		GameCanvas.graphics = g;

		try {

			// The game is drawn whenever the menu is hidden or the pause box is shown over it.
			if (!this.menu.visible || this.isPauseBoxShown()) {

				this.drawGame();

			} else {
				this.menu.paint(g);
			}

			if (!this.menu.visible || this.isPauseBoxShown()) {
				this.drawOverlay();
			}

			GameCanvas.graphics = null;

		} catch (Throwable t) {

			// Cleared on any error too, otherwise every later paint would return at the guard; the
			// error is kept in lastError.
			GameCanvas.graphics = null;
			GameCanvas.lastError = t;

			t.printStackTrace();
		}
	}

	protected abstract void drawGame();

	protected void drawOverlay() {
	}

	protected static void drawProgressBar() {

		/** Opaque background. */
		GameCanvas.graphics.setColor(GameCanvas.backgroundColor);
		GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);

		// Bar height is 1/24 of the screen: 160 pixels gives 6.
		final int actualHeight = GameCanvas.screenHeight / 24;
		if (LocaleStrings.isLoaded() && GameCanvas.dialog != null) {
			GameCanvas.dialog.drawString(graphics, LocaleStrings.get(2), GameCanvas.centerX,
					GameCanvas.centerY - 2, Graphics.HCENTER | Graphics.BOTTOM);
		}

		GameCanvas.graphics.setColor(GameCanvas.foregroundColor);
		GameCanvas.graphics.drawRect(10, GameCanvas.centerY + 2,
				(GameCanvas.screenWidth - 2 * 10), actualHeight);
		// Fill is proportional to progress: on a 128-pixel screen the bar is 108 wide, and
		// progress 3 of 4 fills 81. progressMax must not be zero.
		final int progressValue = ((GameCanvas.screenWidth - 2 * 10)
				* GameCanvas.progress)
				/ GameCanvas.progressMax;
		GameCanvas.graphics.fillRect(10, GameCanvas.centerY + 2, progressValue,
				actualHeight);
	}

	protected void drawTurnScreen() {
		graphics.setColor(GameCanvas.backgroundColor);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

		graphics.setColor(GameCanvas.foregroundColor);

		// Draw a corner with an upward arrow
		final int cX = this.getWidth() >> 1;
		final int cY = this.getHeight() >> 1;
		final int r = 10;
		
		// Bottom and right edges of a corner, then two strokes forming an arrowhead at its top.
		graphics.drawLine(cX - r, cY + r, cX + r, cY + r);
		graphics.drawLine(cX + r, cY + r, cX + r, cY - r);
		graphics.drawLine(cX + r, cY - r, cX + r - 6, cY - r + 6);
		graphics.drawLine(cX + r, cY - r, cX + r + 6, cY - r + 6);
	}

	public final void animate() {
		this.updateGame();
	}

	protected abstract void updateGame();

	protected void sizeChanged(final int screenWidth, final int screenHeight) {
		// Only recorded here; paint applies the new size on the next frame.
		GameCanvas.newWidth = screenWidth;
		GameCanvas.newHeight = screenHeight;
	}
	
	public abstract boolean isSizeSupported();

	/**
	 * Mutes sound and runs garbage collection.
	 */
	public static void onHide() {
		SoundPlayer2.setMuted(true);
		System.gc();
	}

	/**
	 * Runs garbage collection and unmutes sound.
	 */
	public void onShow() {
		System.gc();
		SoundPlayer2.setMuted(false);
	}

	/**
	 * Updates current frame: calls update for menu or game canvas,
	 * depending on menu visible flag, then updates key states.
	 */
	public final void processFrame() {
		// While the size is unsupported no game or menu logic runs, but keys are still updated.
		if (GameCanvas.wrongSize) {
			TextInputHandler.updateKeys();
			return;
		}

		if (!this.menu.visible || this.isPauseBoxShown()) {
			this.updateFrame();
		} else {
			this.menu.update();
		}
		// Keys are updated after the frame logic has read them.
		TextInputHandler.updateKeys();
	}

	protected abstract void updateFrame();

	/**
	 * Handles the More Games action.
	 */
	protected final void openMoreGames() {
		if (this.moreUrl != null) {
			this.onExit();
		} else {
			this.menu.update();
		}
	}

	protected void keyPressed(final int keyCode) {
		TextInputHandler.onKeyPressed(keyCode);
	}

	protected void keyReleased(final int keyCode) {
		TextInputHandler.onKeyReleased(keyCode);
	}
	
	public static String getAppProperty(final String propertyName) {
		return GameCanvas.midlet.getAppProperty(propertyName);
	}

	public final void requestExit() {
		this.onExit();
	}

	/** Overridable exit method in subclass. */
	protected abstract void onExit();

	public static void openUrl(final String url, final boolean required) {
		try {
			final boolean result = GameCanvas.midlet.platformRequest(url);
			// In MIDP, a true result means the MIDlet must exit before the request is served. A
			// thrown exception leaves the flag unchanged.
			if (required || result) {
				GameCanvas.platformRequested = true;
			}
		} catch (Exception e) {
		}
	}

	public static void setPlatformRequested() {
		GameCanvas.platformRequested = true;
	}

}
