package ca.elbetra.logic.gui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This class manages the GUI plugin life cycle.
 *
 */
public class ShapesPlugin extends AbstractUIPlugin {

    // The shared instance.
    private static ShapesPlugin singleton;

    public static ShapesPlugin getDefault() {

        return singleton;

    }

    /**
     * The constructor.
     */
    public ShapesPlugin() {

        // Only the first constructed instance becomes the shared one; later instances leave it
        // unchanged.
        if (singleton == null) {
            singleton = this;
        }

    }

}
