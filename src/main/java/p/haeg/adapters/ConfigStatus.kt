/*
 * Each status maps to one fixed Int, read through the code property.
 */
package p.haeg.adapters

/**
 * Status codes of the engine's checks, as they appear in logged error codes.
 */
enum class ConfigStatus(val code: Int) {
    CHECKBOX(7)
}
