/*
 * Draws a filled task box whose outline carries a vertical divider and a diamond in a 10-pixel
 * strip at its right edge, both made of straight lines and spanning the full inner height.
 */
package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class OrSplitTaskShape extends TaskShape {
	
	public OrSplitTaskShape(ModelElement theModel) {
		super(theModel);
	}

	@Override
	protected void fillShape(Graphics graphics) {
		graphics.fillRectangle(getBounds());
	}

	@Override
	protected void outlineShape(Graphics graphics) {
		float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
		int inset1 = (int)Math.floor(lineInset);
		int inset2 = (int)Math.ceil(lineInset);
		Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
		r.x += inset1;
		r.y += inset1;
		r.width -= inset1 + inset2;
		r.height -= inset1 + inset2;
		graphics.drawRectangle(r);
		int gap = 10;
		// diamond
		int x1 = r.x + r.width - (gap / 2);
		int y1 = r.y;
		int x2 = x1;
		int y2 = r.y + r.height;
		int xmid1 = r.x + r.width - gap;
		int ymid1 = r.y + (r.height / 2);
		int xmid2 = r.x + r.width;
		int ymid2 = ymid1;
		graphics.drawLine(xmid1, r.y, xmid1, r.y + r.height);
		graphics.drawLine(x1, y1, xmid1, ymid1);
		graphics.drawLine(x1, y1, xmid2, ymid2);
		graphics.drawLine(x2, y2, xmid1, ymid1);
		graphics.drawLine(x2, y2, xmid2, ymid2);
	}
}
