/*
 * Draws a glyph inside the inset border: two filled black left-pointing triangles, a full-height
 * vertical bar 12 pixels from the left edge, and left of that bar an open-bottomed mark made of
 * two short verticals joined across the top. fillShape paints the whole bounds. outlineShape takes
 * every point from a rectangle shrunk by half the line width plus fixed offsets. The mark's bottom
 * is tied to the triangles' bottom row, so both end at the same height.
 */
package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class InternalJoinTaskShape extends TaskShape {

    public InternalJoinTaskShape(ModelElement theModel) {
        super(theModel);
    }

    protected void fillShape(Graphics graphics) {
        graphics.fillRectangle(getBounds());
    }

    protected void outlineShape(Graphics graphics) {
        // Half the line width (at least 0.5) is split into floor and ceil: width 1 gives insets 0
        // and 1, width 3 gives 1 and 2.
        float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
        int inset1 = (int)Math.floor(lineInset);
        int inset2 = (int)Math.ceil(lineInset);
        
        // SINGLETON is draw2d's shared scratch Rectangle, so r is valid only until other code
        // reuses it.
        Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
        r.x += inset1;
        r.y += inset1;
        r.width -= inset1 + inset2;
        r.height -= inset1 + inset2;
        
        graphics.drawRectangle( r );


        int gap = 12;
        int hGap = 6;
        int iconWidth = r.width/2 - 8;
        int iconHeight = r.height - hGap*2;

        // Task 1
        int icon1X1 = r.x + r.width/2 + gap/2;
        int icon1Y1 = r.y + hGap;
        int icon1X2 = icon1X1 - iconWidth;
        int icon1Y2 = icon1Y1 + iconHeight /2;
        int icon1X3 = icon1X1;
        int icon1Y3 = icon1Y1 + iconHeight;

        // Task 2
        int icon2X1 = icon1X1 + iconWidth;
        int icon2Y1 = icon1Y1;
        int icon2X2 = icon1X1;
        int icon2Y2 = icon1Y2;
        int icon2X3 = icon2X1;
        int icon2Y3 = icon1Y3;

        // down line
        int barX1 = r.x + gap; // top
        int barY1 = r.y;
        int barX2 = barX1;     // bottom
        int barY2 = r.y + r.height;

        // iff gate sign
        int compX1 = r.x + gap/3; // top
        int compY1 = r.y + hGap + 3;
        int compX2 = compX1;       // bottom
        int compY2 = icon1Y3;
        int compX3 = compX1 + gap/3; // top
        int compY3 = compY1;
        int compX4 = compX3;
        int compY4 = compY2;


        // The black background colour feeds only fillPolygon; the bar and mark lines use the
        // foreground colour.
        graphics.setBackgroundColor( ColorConstants.black );
        graphics.fillPolygon(new int[]{icon1X1, icon1Y1, icon1X2, icon1Y2, icon1X3, icon1Y3, icon1X1, icon1Y1});
        graphics.fillPolygon(new int[] {icon2X1, icon2Y1, icon2X2, icon2Y2, icon2X3, icon2Y3, icon2X1, icon2Y1});
        graphics.drawLine( barX1, barY1, barX2, barY2 );
        
        graphics.drawLine( compX1, compY1, compX2, compY2 );
        graphics.drawLine( compX3, compY3, compX4, compY4 );
        graphics.drawLine( compX1, compY1, compX3, compY3 );
    }

}
