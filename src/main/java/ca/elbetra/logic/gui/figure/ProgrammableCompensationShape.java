package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class ProgrammableCompensationShape extends TaskShape {
	
	public ProgrammableCompensationShape(ModelElement theModel) {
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
		// Rectangle.SINGLETON is a shared Draw2D scratch rectangle, so r holds these bounds only
		// until something else reuses it.
		Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
		r.x += inset1;
		r.y += inset1;
		r.width -= inset1 + inset2;
		r.height -= inset1 + inset2;
		graphics.drawRectangle(r);
		int gap = 12;
		int hGap = 6;
		int iconWidth = r.width / 2 - 8;
		// The triangle height is what remains after the 12-pixel band and a 6-pixel margin above
		// and below; height 40 gives 16, running from y 18 to 34.
		int iconHeight = r.height - gap - (hGap * 2);
		// the two triangles
		int icon1X1 = r.x + (r.width / 2);
		int icon1Y1 = r.y + hGap + gap;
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
		// draw
		graphics.setBackgroundColor(ColorConstants.black);
		graphics.fillPolygon(new int[]{icon1X1, icon1Y1, icon1X2, icon1Y2, icon1X3, icon1Y3, icon1X1, icon1Y1});
		graphics.fillPolygon(new int[]{icon2X1, icon2Y1, icon2X2, icon2Y2, icon2X3, icon2Y3, icon2X1, icon2Y1});
		// horizontal line
		int barX1 = r.x;
		int barY1 = r.y + gap;
		int barX2 = barX1 + r.width;
		int barY2 = barY1;
		// asterisk mark above the line
		int lineW = 5;
		int centerX = r.x + (r.width / 2);
		int centerY = r.y + (gap / 2);
		graphics.drawLine(barX1, barY1, barX2, barY2);
		graphics.drawLine(centerX, centerY, centerX - lineW, centerY - lineW);
		graphics.drawLine(centerX, centerY, centerX + lineW, centerY - lineW);
		graphics.drawLine(centerX, centerY, centerX - lineW, centerY + lineW);
		graphics.drawLine(centerX, centerY, centerX + lineW, centerY + lineW);
		graphics.drawLine(centerX - lineW, centerY, centerX + lineW, centerY);
		graphics.drawLine(centerX - 1, centerY - 4, centerX + 1, centerY - 4);
		graphics.drawLine(centerX - 1, centerY + 4, centerX + 1, centerY + 4);
		// For width 100 and height 40 the frame is drawn at (2, 14), 96 by 24, below the band
		// line.
		if(super.theModel.isCompositeFlag()) {
			int	x1 = r.x + 2;
			int	y1 = r.y + gap + 2;
			int width = r.width - 4;
			int height = r.height - gap - 4;
			graphics.drawRectangle(x1, y1, width, height);
		}
	}
}
