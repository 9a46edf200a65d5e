// Stand-in for part of Flutter's Android embedding API (not served by any registry): only the
// members this plugin calls, carrying handlers by channel name with no message encoding.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
