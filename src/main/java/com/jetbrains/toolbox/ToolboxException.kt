/*
 * A plain exception that carries only a message and no cause.
 */
package com.jetbrains.toolbox

class ToolboxException(message: String)
    : Exception(message)
