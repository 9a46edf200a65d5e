/*
 * Builds the camera platform view that Flutter embeds. Creation arguments are decoded with
 * StandardMessageCodec and passed on as a map, together with the view id and the plugin's
 * messenger.
 */
package it.vista.usbcamerax.viewfactory;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import it.vista.usbcamerax.flutter.CameraPlatformView;

import java.util.Map;

public class CameraViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public CameraViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {

        // The unchecked cast expects Dart to send a map, or no params at all, which arrives as
        // null.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new CameraPlatformView(context, id, messenger, creationParams);
    }
}
