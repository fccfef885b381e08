// c.b.bn: kotlinx.serialization.UnknownFieldException (internal there): a decoder gave an element index the serializer does not know
package c.b

import kotlinx.serialization.SerializationException

class bn(index: Int) : SerializationException("Unknown element index $index")
