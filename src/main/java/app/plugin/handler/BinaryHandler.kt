package app.plugin.handler

import app.plugin.ActivityAwarePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * The binary API's handler. No file of this app says which methods it has, so it has none.
 */
class BinaryHandler(private val flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) : ActivityAwarePlugin()
