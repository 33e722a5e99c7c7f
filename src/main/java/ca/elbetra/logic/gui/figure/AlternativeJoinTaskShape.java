/*
 * Draws a glyph inside the figure's inset border: two filled black left-pointing triangles side by
 * side, a full-height vertical bar near the left edge, and a small wave ending in a right-pointing
 * arrowhead at that bar. fillShape paints the whole bounds, while outlineShape draws everything
 * from a rectangle shrunk by half the line width. Every position comes from that rectangle plus
 * fixed pixel offsets, so the glyph stretches with the figure's size.
 */
package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class AlternativeJoinTaskShape extends TaskShape {

    public AlternativeJoinTaskShape(ModelElement theModel) {
        super(theModel);
    }

    protected void fillShape(Graphics graphics) {
        graphics.fillRectangle(getBounds());
    }

    protected void outlineShape(Graphics graphics) {
        // The stroke is centred on the edge, so the rectangle is pulled in by half the line width
        // (at least 0.5), split into floor and ceil: width 1 gives insets 0 and 1, width 3 gives 1
        // and 2.
        float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
        int inset1 = (int)Math.floor(lineInset);
        int inset2 = (int)Math.ceil(lineInset);
        
        // SINGLETON is draw2d's shared scratch Rectangle, so r holds these values only until other
        // code reuses it.
        Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
        r.x += inset1;
        r.y += inset1;
        r.width -= inset1 + inset2;
        r.height -= inset1 + inset2;
        
        graphics.drawRectangle( r );


        int gap = 12;
        int hGap = 6;
        // For a 100x40 inset rectangle: iconWidth 42 and iconHeight 28, so triangle 1 spans
        // x+14..x+56 and triangle 2 spans x+56..x+98, each with its tip on the middle row.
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

        // fillPolygon paints with the background colour, while the lines and arcs use the
        // foreground colour.
        graphics.setBackgroundColor( ColorConstants.black );
        graphics.fillPolygon(new int[]{icon1X1, icon1Y1, icon1X2, icon1Y2, icon1X3, icon1Y3, icon1X1, icon1Y1});
        graphics.fillPolygon(new int[] {icon2X1, icon2Y1, icon2X2, icon2Y2, icon2X3, icon2Y3, icon2X1, icon2Y1});
        
        int x = r.x + 1;
        int y = r.y + hGap/2 + iconHeight/2;
        graphics.drawLine( barX1, barY1, barX2, barY2 );
        int smallArcRad = 5;
        // An upper half arc and then a lower 160-degree arc make the wave; x moves 5 and then 7,
        // so the arrowhead tip lands at r.x+13, just right of the bar at r.x+12.
        graphics.drawArc(x, y, smallArcRad, smallArcRad, 0, 180);
        x += smallArcRad;
        graphics.drawArc(x, y, smallArcRad, smallArcRad, 180, 160);
        x += smallArcRad*2 - 3;
        y += smallArcRad;
        graphics.setBackgroundColor( ColorConstants.black );
        graphics.fillPolygon(new int[] {x, y, x-4, y-4, x-4, y+4, x, y});
    }

}
