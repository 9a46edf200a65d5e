/*
 * Attaches the plugin through Engine, lets the main looper run so the service binds, then calls a
 * handful of methods, creates one platform view and detaches, printing each answer. ZOOM is not a
 * method the plugin handles, so it prints the NOT_IMPLEMENTED text.
 */
package it.vista.usbcamerax.example;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the plugin as a Flutter engine would and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() {
        Engine engine = new Engine();
        engine.idle();
        System.out.println("getPlatformVersion -> " + engine.call("getPlatformVersion", null));
        System.out.println("WHITE_SWITCH -> " + engine.call("WHITE_SWITCH", null));
        System.out.println("RUNNING -> " + engine.call("RUNNING", null));
        System.out.println("ZOOM -> " + engine.call("ZOOM", null));
        PlatformView view = engine.createView(0);
        System.out.println("platform view -> " + view.getView().getClass().getSimpleName());
        // View 0 answers on its own channel, whose name ends in the view id.
        System.out.println("setText -> " + engine.call("it.vista/cameraview_0", "setText", "eye"));
        engine.detach();
        System.out.println("detached");
    }
}
