/*
 * Contract for drawing a Menu: painting, measuring items and titles, insets, line height, text
 * wrapping, and stepping slide-in and slide-out animation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Viewer {
    void paint(Graphics graphics, Menu menu);

    int getItemWidth(Item item);

    int getItemHeight(Item item);

    int getLineHeight();

    int getLeftInset();

    int getRightInset();

    int getTopInset(Menu menu);

    int getBottomInset();

    int getTitleWidth(Menu menu);

    Vector wrap(String str, int maxWidth);

    void slideStep(Menu menu);

    void slideIn(Menu menu);

    void slideOut(Menu menu);

    boolean isSlidOut(Menu menu);
}
