/*
 * Class.forName also runs the class's static initializers; when one fails, the LinkageError it
 * raises counts as unavailable.
 */
package p.haeg.adapters

/**
 * Checks for ad network classes by name, so adapters work whether or not a network's library is in
 * the app.
 */
object ClassUtils {
    @JvmStatic
    fun isAvailable(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: LinkageError) {
        false
    }
}
