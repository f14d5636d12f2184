// Stand-in for the Flutter embedding's FlutterActivity (not served from a registry): a plain Activity
// whose FlutterView carries the channels; the Dart side is played by whoever holds the view.
package io.flutter.app;

import android.app.Activity;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {
    private final FlutterView flutterView = new FlutterView();

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
