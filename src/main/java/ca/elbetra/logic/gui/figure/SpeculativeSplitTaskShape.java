/*
 * Draws a filled task box whose outline holds two black left-pointing triangles left of centre, a
 * full-height bar 12 pixels from the right edge, and a small vertically centred circle crossed by
 * an X to the right of that bar.
 */
package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class SpeculativeSplitTaskShape extends TaskShape {
	
	public SpeculativeSplitTaskShape(ModelElement theModel) {
		super(theModel);
	}

	@Override
	protected void fillShape(Graphics graphics) {
		graphics.fillRectangle(getBounds());
	}

	@Override
	protected void outlineShape(Graphics graphics) {
		// The floor and ceiling of half the stroke width, at least 0.5, inset the rectangle so the
		// stroke stays inside the bounds; width 3 gives insets 1 and 2.
		float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
		int inset1 = (int)Math.floor(lineInset);
		int inset2 = (int)Math.ceil(lineInset);
		Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
		r.x += inset1;
		r.y += inset1;
		r.width -= inset1 + inset2;
		r.height -= inset1 + inset2;
		graphics.drawRectangle(r);
		int gap = 12;
		int hGap = 6;
		int iconWidth = r.width / 2 - 8;
		int iconHeight = r.height - (hGap * 2);
		// the two triangles
		int icon1X1 = r.x + (r.width / 2) - (gap / 2);
		int icon1Y1 = r.y + hGap;
		int icon1X2 = icon1X1 - iconWidth;
		int icon1Y2 = icon1Y1 + (iconHeight / 2);
		int icon1X3 = icon1X1;
		int icon1Y3 = icon1Y1 + iconHeight;
		int icon2X1 = icon1X1 + iconWidth;
		int icon2Y1 = icon1Y1;
		int icon2X2 = icon1X1;
		int icon2Y2 = icon1Y2;
		int icon2X3 = icon2X1;
		int icon2Y3 = icon1Y3;
		// vertical line
		int barX1 = r.x + r.width - gap;
		int barY1 = r.y;
		int barX2 = barX1;
		int barY2 = r.y + r.height;
		graphics.setBackgroundColor(ColorConstants.black);
		graphics.fillPolygon(new int[]{icon1X1, icon1Y1, icon1X2, icon1Y2, icon1X3, icon1Y3, icon1X1, icon1Y1});
		graphics.fillPolygon(new int[]{icon2X1, icon2Y1, icon2X2, icon2Y2, icon2X3, icon2Y3, icon2X1, icon2Y1});
		graphics.drawLine(barX1, barY1, barX2, barY2);
		// little circle
		int smallCircleRad = 10;
		// The circle starts one pixel past the bar and is 10 pixels across, since drawArc takes a
		// width and a height; for width 100 it spans x 89 to 99, centred at x 94.
		int x = r.x + r.width - gap + 1;
		int y = r.y + (r.height / 2) - (smallCircleRad / 2);
		graphics.drawArc(x, y, smallCircleRad, smallCircleRad, 0, 360);
		int centerX = x + (smallCircleRad / 2);
		int centerY = y + (smallCircleRad / 2);
		graphics.drawLine(centerX, centerY, centerX + 3, centerY - 3);
		graphics.drawLine(centerX, centerY, centerX - 3, centerY - 3);
		graphics.drawLine(centerX, centerY, centerX + 3, centerY + 3);
		graphics.drawLine(centerX, centerY, centerX - 3, centerY + 3);
	}
}
