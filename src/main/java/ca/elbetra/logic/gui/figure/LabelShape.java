/*
 * Paints up to two uppercased text lines inside a rectangle shrunk by half the line width.
 * draw2d's Shape calls fillShape to paint the whole bounds and outlineShape to draw the text. The
 * second line sits 13 pixels below the first, and a null or empty label is skipped. Centring and
 * cutting assume fixed 7-pixel letters, not measured font widths.
 */
package ca.elbetra.logic.gui.figure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;

public class LabelShape extends Shape {

    
    public LabelShape(String label, String label2) {
        this.label = label;
        this.label2 = label2;
    }

    protected void fillShape(Graphics graphics) {
        graphics.fillRectangle(getBounds());
    }

    protected void outlineShape(Graphics graphics) {
        float lineInset = Math.max(1.0f, getLineWidth()) / 2.0f;
        int inset1 = (int)Math.floor(lineInset);
        int inset2 = (int)Math.ceil(lineInset);
        
        Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
        r.x += inset1;
        r.y += inset1;
        r.width -= inset1 + inset2;
        r.height -= inset1 + inset2;
        
        // Each line is checked on its own, so the second label still draws 13 pixels down when the
        // first is empty.
        if(label != null && label.length() > 0)
        	printLineString(graphics, r.x, r.y, r.width, label);
        
        if(label2 != null && label2.length() > 0)
        	printLineString(graphics, r.x, r.y + 13, r.width, label2);
    }

    // Centers short labels; longer ones are cut and end with ".."
    private void printLineString(Graphics g, int x, int y, int width, String label) {
    	if(label == null) return;
    	
    	label = label.toUpperCase();
    	// With 17 letters per line, "HELLO" gives pad (17-5)/2 = 6, so x moves 42 pixels; a label
    	// of 17 or more letters keeps 14 letters plus "..", 16 characters in all.
    	if(label.length() < totalLetterPerLine) {
    		int pad = (totalLetterPerLine - label.length()) / 2;
    		x += pad * letterWidth;
    		g.drawString(label, x, y);
    	}
    	else {
    		g.drawString(label.substring(0, totalLetterPerLine - 3) + "..", x, y);
    	}
	}
    
    private int letterWidth = 7;
    /**
     * Integer division of 120 pixels into 7-pixel letters gives 17 letters per line.
     */
    private int totalLetterPerLine = 120 / letterWidth;
    private String label; // label1
    private String label2; // label2
}
