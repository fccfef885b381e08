// c.b.e.JsonObjectSerializer: kotlinx.serialization.json.JsonObjectSerializer (internal there); .INSTANCE = the served JsonObject.serializer()
package c.b.e

import c.b.KSerializer

object JsonObjectSerializer {
    val INSTANCE: KSerializer<JsonObject> get() = JsonObject.serializer()
}
