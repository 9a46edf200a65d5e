/*
 * Embeds an inflated Android layout in Flutter as a platform view and gives each instance its own
 * method channel keyed by the view id. Calls arriving on that channel go to onMethodCall:
 * "setText" is acknowledged with a null success and any other method gets notImplemented. dispose
 * detaches the handler.
 */
package it.vista.usbcamerax.flutter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import it.vista.usbcamerax.LayoutIds;

import java.util.Map;

public class CameraPlatformView implements PlatformView, MethodChannel.MethodCallHandler {

    private final MethodChannel channel ;
    private final View view;

    public CameraPlatformView(Context context, int id, BinaryMessenger binaryMessenger, Map<String, Object> params) {
        // The id suffix keeps channels of several embedded views apart, e.g. id 3 gives
        // "it.vista/cameraview_3".
        channel = new MethodChannel(binaryMessenger, "it.vista/cameraview_" + id );
        channel.setMethodCallHandler(this);

        view = LayoutInflater.from(context).inflate(LayoutIds.layoutId, null);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
        // Clearing the handler stops calls on this channel from reaching a disposed instance.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setText":
                handleSetText(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    // Reads the text argument and acknowledges the call; the text is not applied to the view.
    private void handleSetText(MethodCall call, MethodChannel.Result result) {
        String text = (String) call.arguments;
        result.success(null);
    }

}
