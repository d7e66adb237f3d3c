package app.plugin.handler

import app.plugin.ActivityAwarePlugin

/**
 * The page API's handler. No file of this app says which methods it has, so it has none.
 */
class PageHandler : ActivityAwarePlugin()
