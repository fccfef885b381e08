// c.b.bm: kotlinx.serialization.MissingFieldException, made from the name of the missing field
package c.b

import kotlinx.serialization.ExperimentalSerializationApi

@OptIn(ExperimentalSerializationApi::class)
typealias bm = kotlinx.serialization.MissingFieldException
