// Stand-in for the Flutter embedding (not served): maps a Dart asset name to its key in the app's assets.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
  /** Flutter bundles the Dart side's assets under flutter_assets/ in the APK's assets. */
  public String getLookupKeyForAsset(String asset) {
    return "flutter_assets/" + asset;
  }
}
