/*
 * Throwable whose message may be null and is exposed unchanged.
 */
package com.jetbrains.toolbox

class OptionalMessageException(override val message: String?) : Throwable(message)
