import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Viewer {
    void paint(Graphics graphics, Menu menu);

    int getItemX(Item item);

    int getItemY(Item item);

    int getWidth2();

    int getHeight2();

    int getCount();

    int getIndex(Menu menu);

    int getSpacing();

    int getRow(Menu menu);

    Vector wrap(String str, int maxWidth);

    void select(Menu menu);

    void deselect(Menu menu);

    void activate(Menu menu);

    boolean isSelectable(Menu menu);
}
