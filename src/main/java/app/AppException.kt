package app

/**
 * The app's own failures; launchSafe reports them without rethrowing.
 */
open class AppException(message: String) : Exception(message)
