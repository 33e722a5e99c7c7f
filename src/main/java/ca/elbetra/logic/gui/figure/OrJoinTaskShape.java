package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class OrJoinTaskShape extends TaskShape {

    public OrJoinTaskShape(ModelElement theModel) {
        super(theModel);
    }

    protected void fillShape(Graphics graphics) {
        graphics.fillRectangle(getBounds());
    }

    protected void outlineShape(Graphics graphics) {
        // Half the line width (at least 0.5) is split into floor and ceil, so width 1 pulls the
        // far edges in by 1 pixel and width 3 by 3.
        float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
        int inset1 = (int)Math.floor(lineInset);
        int inset2 = (int)Math.ceil(lineInset);
        
        Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
        r.x += inset1;
        r.y += inset1;
        r.width -= inset1 + inset2;
        r.height -= inset1 + inset2;

        graphics.drawRectangle( r );


        // For height 40 the diamond corners are (x+5, y), (x, y+20), (x+10, y+20) and (x+5, y+40),
        // with the right corner on the vertical line.
        int gap = 10;
        int x1 = r.x + gap/2;
        int y1 = r.y;                    // corner
        int x2 = x1;     // corner
        int y2 = r.y + r.height;

        int xmid1 = r.x;
        int ymid1 = r.y + r.height/2;
        int xmid2 = r.x + gap;
        int ymid2 = ymid1;

        graphics.drawLine( xmid2, r.y, xmid2, r.y + r.height );
        graphics.drawLine( x1, y1, xmid1, ymid1 );
        graphics.drawLine( x1, y1, xmid2, ymid2 );
        graphics.drawLine( x2, y2, xmid1, ymid1 );
        graphics.drawLine( x2, y2, xmid2, ymid2 );
    }

}
