/*
 * Starts the plugin's OSGi bundle, then checks that it becomes ACTIVE and that
 * ShapesPlugin.getDefault is set and returns that same bundle.
 */
package ca.elbetra.logic.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class ShapesPluginTest {

    @Test
    void pluginStartsWithItsActivator() throws Exception {
        Bundle bundle = Platform.getBundle("ca.elbetra.logic.gui");
        assertNotNull(bundle);
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertNotNull(ShapesPlugin.getDefault());
        assertSame(bundle, ShapesPlugin.getDefault().getBundle());
    }
}
