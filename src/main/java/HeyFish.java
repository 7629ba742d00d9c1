/*
 * Runs the game as a MIDlet. The constructor creates the canvas, and startApp shows it and starts
 * a single thread that runs the frame loop. Each pass of the loop notices when the canvas becomes
 * hidden or shown again, updates and paints a frame, flushes sound, and waits so that passes are
 * at least 100 ms apart. A stored canvas error, or any throwable from the loop, ends the loop with
 * an error alert, and a platform request ends it through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HeyFish extends MIDlet implements Runnable {
    private static PenguinsCanvas canvas = null;	
    private Thread thread = null;
    private static Display display = null;
    private static boolean started = false;

    public HeyFish() {
        canvas = new PenguinsCanvas(this);
    }

    protected void startApp() {	    	
        if (display==null) {
            display = Display.getDisplay(this);
        }
        if (canvas != null) display.setCurrent(canvas);			// tell the display what instance to use
        // startApp can be called again after a pause, and the null check keeps it from starting a
        // second loop thread.
        if (thread==null) {
            thread = new Thread(this);							// this class will be the thread and runnable
            thread.start();										// and run the run() method
        }
    }

    /**
     * Saves all state before telling the platform the MIDlet is done.
     */
    protected void destroyApp(boolean unconditional) {
        PenguinsCanvas.saveAll();
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        this.notifyPaused();
    }

    public void run() {   
        // initialize timing variables:
        long lastFrameTime = System.currentTimeMillis();
        try {
            for (;;) {
                // onHide runs only once per hidden spell, because the hidden flag is set right
                // after it.
                if (!canvas.isShown()) {
                    Thread.yield();
                    if (!GameCanvas.hidden) {
                        GameCanvas.onHide();
                        GameCanvas.hidden = true;
                    }
                    SoundPlayer2.flushPending();
                } else {
                    Thread.yield();
                    GameCanvas.frameTime = System.currentTimeMillis() - lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();

                    // lastFrameTime is not updated while hidden, so the first frame after showing
                    // would get a large gap; frameTime is forced to 1 instead.
                    if (GameCanvas.hidden) {
                        GameCanvas.frameTime = 1;
                        canvas.onShow();
                        GameCanvas.hidden = false;
                    }
                    // The frame is only processed when no graphics context is set on GameCanvas,
                    // and the painting flag is raised around the update.
                    if (GameCanvas.graphics==null) {
                        GameCanvas.painting = true;
                        canvas.processFrame();
                        canvas.animate();
                        GameCanvas.painting = false;
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                    SoundPlayer2.flushPending();

                    // Busy-waits with yields until 100 ms have passed since the frame began, so
                    // the loop runs at about ten frames per second at most.
                    while (System.currentTimeMillis() - lastFrameTime < 100) { // frame limiter
                        Thread.yield();
                    }
                    // An error recorded by the canvas is rethrown here so the catch below shows
                    // the alert.
                    if (GameCanvas.lastError != null) {
                        throw new AppError(GameCanvas.lastError.getMessage());
                    }
                }
                if (GameCanvas.platformRequested) {
                    this.destroyApp(false);
                    return;
                }
            }
        } catch (Throwable t) {
            // The alert is queued with callSerially so it runs on the display's event thread, and
            // sound is then reset and flushed.
            Display d = Display.getDisplay(this);
            d.callSerially(new ErrorAlertTask(this, d));
            t.printStackTrace();
            SoundPlayer2.reset();
            SoundPlayer2.flushPending();
        }
    }
}
