package media

object ArgumentChecker {
    // Returns the exception to throw: an IllegalStateException carrying message, with the stack
    // trace of the exception it replaces.
    @JvmStatic
    fun withMessage(exception: Exception, message: String): IllegalStateException {
        return IllegalStateException(message).apply { stackTrace = exception.stackTrace }
    }
}
