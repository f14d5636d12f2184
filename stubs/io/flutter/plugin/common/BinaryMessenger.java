// Stand-in for Flutter's BinaryMessenger: channels register their handler under their name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
