// Stand-in for the registrant that Flutter generates for the app's Dart plugins; none are part of this repo.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterActivity registry) {
    }
}
