package de.pellatec.truth

/**
 * A reflective call into the location provider failed; counted as a handled error by [EnvironmentChecker].
 */
class ReflectionException(cause: Throwable) : RuntimeException(cause)
