// Stand-in for part of Flutter's Android embedding API (not served by any registry): only the
// members this plugin calls, carrying handlers by channel name with no message encoding.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
