/*
 * Gives JsonUtils a name inside the model package.
 */
package com.jetbrains.toolbox.model

typealias ModelJson = com.jetbrains.toolbox.JsonUtils
