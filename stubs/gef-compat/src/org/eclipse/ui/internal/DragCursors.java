/*
 * Stand-in, not project code: GEF 3.2's palette dock calls org.eclipse.ui.internal.DragCursors,
 * which the current workbench no longer has. This fragment of org.eclipse.gef gives back
 * getCursor(int), answering the display's move cursor while the palette is dragged to a side.
 */
package org.eclipse.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public final class DragCursors {

    private DragCursors() {
    }

    public static Cursor getCursor(int cursorType) {
        return Display.getCurrent().getSystemCursor(SWT.CURSOR_SIZEALL);
    }
}
