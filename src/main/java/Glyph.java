/** Position and advance width of one character within the font image. */
final class Glyph
{
    /**
     * Coordinates are pixels in the font image, giving the glyph's top-left corner.
     */
    final int srcX;
    final int srcY;
    final int width;

    Glyph(BitmapFont font, int srcX, int srcY, int width)
    {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
    }
}
