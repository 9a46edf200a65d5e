// Stand-in for part of Flutter's Android embedding API (not served by any registry): only the
// members this plugin calls, carrying handlers by channel name with no message encoding.
package io.flutter.plugin.common;

/** The codec type that PlatformViewFactory takes; messages are not encoded here. */
public interface MessageCodec<T> {
}
