package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class BackwardHandlerkShape extends TaskShape {

    public BackwardHandlerkShape(ModelElement theModel) {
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
        
        // SINGLETON is draw2d's shared scratch Rectangle, so r stays valid only until other code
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
        // For a 100x40 inset rectangle: iconHeight = 40-12-12 = 16 and iconWidth 42, so the
        // triangles span x+8..x+92 and y+6..y+22, above the line at y+28.
        int iconHeight = r.height - gap - hGap*2;

        // Task 1
        int icon1X1 = r.x + r.width/2;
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

        graphics.setBackgroundColor( ColorConstants.black );
        graphics.fillPolygon(new int[]{icon1X1, icon1Y1, icon1X2, icon1Y2, icon1X3, icon1Y3, icon1X1, icon1Y1});
        graphics.fillPolygon(new int[] {icon2X1, icon2Y1, icon2X2, icon2Y2, icon2X3, icon2Y3, icon2X1, icon2Y1});
        
        // horizontal line near the bottom
        int barX1 = r.x; // left
        int barY1 = r.y + r.height - gap;
        int barX2 = barX1 + r.width;     // right
        int barY2 = barY1;

        // triangleW is 7: the small triangle has corners (cx-3, line+2), (cx-3, line+9) and (cx+4,
        // line+5), where cx is the centre.
        int triangleW = gap - 5;
        
        int compX1 = r.x + r.width/2 - triangleW/2;
        int compY1 = barY1 + 2;
        int compX2 = compX1;     // bottom
        int compY2 = compY1 + triangleW;
        int compX3 = compX1 + (int)(triangleW * 1);
        int compY3 = compY1 + triangleW/2;

        graphics.drawLine( barX1, barY1, barX2, barY2 );
        graphics.drawPolygon(new int[] {compX1, compY1, compX2, compY2, compX3, compY3, compX1, compY1});
        // The underline is one pixel below the small triangle's bottom corner and runs from its
        // left edge to its tip.
        graphics.drawLine( compX2, compY2 + 1, compX3, compY2 + 1 );
    }

}
