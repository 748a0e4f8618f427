/*
 * Draws the board background as a fixed set of line sprites: seven vertical lines and five inner
 * horizontal lines, all placed once when the view is built.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Rect;

/**
 * Background drawing for puzzle board.
 */

public class GridLines extends View
{
    public GridLines(Rect boardArea)
    {
        super();

        int minorTick = boardArea.getWidth() / 6;

        for( int line = 0; line <=  6; ++ line )
        {
            Sprite sprite = new Sprite("vertical_line.png");
            int x = line * minorTick + boardArea.getX();
            int y = boardArea.getY();
            sprite.setPosition(x, y);
            addChild( sprite ); 
        }

        // Starts at 1 and stops before 6, so only the five inner horizontal lines are drawn. At
        // 100 per cell they fall at offsets 100 to 500 from the top.
        for( int line = 1; line <  6; ++ line )
        {
            Sprite sprite = new Sprite("horizontal_line.png");
            int x = boardArea.getX();
            int y = line * minorTick + boardArea.getY();
            sprite.setPosition(x, y);
            addChild( sprite ); 
        }
    }
}
