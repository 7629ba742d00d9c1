/**
 * A background thread that loads resources in a fixed order, raising GameCanvas.progress by one
 * after each of nine steps and yielding so other threads can run and show the progress.
 */
final class ResourceLoader extends Thread {
    private final PenguinsCanvas canvas;

    ResourceLoader(PenguinsCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            byte[] buf = ImageTools.readResource("/font.png");
            PenguinsCanvas.bitmapFont = new BitmapFont("/font", ImageTools.decodeAdjustedPng(buf, 0, buf.length, 0, 0, -32, -64));
            GameCanvas.progress++;
            Thread.yield();
            PenguinsCanvas.loadImages();
            GameCanvas.progress++;
            Thread.yield();
            Menu.defaultSpacing = 1;
            // The list renderers take the bitmap font, so it must be loaded before them.
            PenguinsCanvas.canvasRenderer = new ListRenderer(GameCanvas.dialog, PenguinsCanvas.bitmapFont, false);
            PenguinsCanvas.altRenderer = new ListRenderer(GameCanvas.dialog, PenguinsCanvas.bitmapFont, true);
            GameCanvas.progress++;
            Thread.yield();
            for (int idx = 0; idx < 5; idx++) {
                SoundPlayer2.loadTrack(idx);
                GameCanvas.progress++;
                Thread.yield();
            }
            PenguinsCanvas.loadAll();
            GameCanvas.progress++;
            Thread.yield();
            canvas.initLocale();
        } catch (Throwable problem) {
            // Any failure, errors included, is rethrown as an AppError carrying the original
            // message.
            throw new AppError(new StringBuffer().append("error loading resources: ").append(problem.getMessage()).toString());
        }
    }
}
