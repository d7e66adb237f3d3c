/*
 * Sealed, so a when over AppStateEvent can cover Foreground and Background without an else branch.
 */
package app.lib.log.state

/**
 * The app came to the foreground (cold when the process had just started) or went to the
 * background.
 */
sealed class AppStateEvent {
    data class Foreground(val coldBoot: Boolean) : AppStateEvent()

    object Background : AppStateEvent()
}
