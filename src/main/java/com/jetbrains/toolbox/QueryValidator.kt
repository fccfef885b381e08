/*
 * Checks a JSON query against a fixed map of known attribute values and returns the resulting
 * error messages. Each top-level key in the query must name a known attribute. An object value
 * holds operator keys, each paired with an operand. The operator's predicate runs on the stored
 * value and the operand, and each failure adds that object's message with a placeholder filled in
 * by the actual value. A primitive value is compared through the operator stored under
 * `strings[0]`. Structural problems return a single fixed message at once, discarding any messages
 * already collected. Ordering operators go through `compareValues`, which picks integer, `Version`
 * or string ordering. The companion's table supplies every key and message used here.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import com.jetbrains.toolbox.model.Version

class QueryValidator(private val values: Map<String, Any> = emptyMap()) {

  /**
   * Equality operators compare string forms only, so 5 and "5" are equal; ordering operators
   * delegate to `compareValues`.
   */
  private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
    strings[9] to { a, b -> a.toString() == b.toString() },
    strings[13] to { a, b -> a.toString() != b.toString() },
    strings[8] to { a, b -> compareValues(a, b) > 0 },
    strings[5] to { a, b -> compareValues(a, b) < 0 },
    strings[3] to { a, b -> compareValues(a, b) >= 0 },
    strings[10] to { a, b -> compareValues(a, b) <= 0 },
  )

  fun validate(query: JsonObject): List<String> {
    val invalidConstraints = ArrayList<String>()
    for (attribute in query.keys) {

      // One unknown attribute ends validation immediately, dropping messages gathered for earlier
      // attributes.
      if (!values.keys.contains(attribute)) {
        return listOf(strings[12])
      }

      val nested: JsonElement? = query[attribute]
      when (nested) {
        is JsonObject -> {
          for (constraint in nested.keys) {
            if (constraint == strings[4]) continue
            if (!validators.containsKey(constraint)) {
              return listOf(strings[2])
            }
            val f = validators.getValue(constraint)
            val hql = values.getValue(attribute)
            // A missing or JSON-null operand becomes the empty string.
            val max: String = nested[constraint]?.jsonPrimitive?.contentOrNull ?: ""
            if (f(hql, max)) continue
            val errorMsg: String = nested[strings[11]]?.jsonPrimitive?.contentOrNull ?: ""
            // For example, if the message is "got {v}", the placeholder is "{v}" and the value is
            // 3, then "got 3" is added.
            invalidConstraints.add(errorMsg.replace(strings[1], hql.toString()))
          }
        }
        else -> {
          val element = nested?.jsonPrimitive?.contentOrNull ?: ""
          // getValue throws NoSuchElementException if no predicate is registered under this key.
          val validator = validators.getValue(strings[0])
          val pt = values[attribute] ?: ""
          if (validator(pt, element)) continue
          return listOf(strings[2])
        }
      }
    }

    return invalidConstraints
  }

  private fun compareValues(a: Any, b: Any?): Int {
    return when {
      (a is Int || b is Int) -> {
        toInt(a).compareTo(toInt(b))
      }
      (a is Version || b is Version) -> {
        toVersion(a).compareTo(toVersion(b))
      }
      else -> a.toString().compareTo(b.toString())
    }
  }

  private fun toInt(a: Any?): Int {
    return when (a) {
      is Number -> a.toInt()
      is String -> a.toIntOrNull() ?: 0
      else -> 0
    }
  }

  private fun toVersion(b: Any?): Version {
    return when (b) {
      is Version -> b
      is String -> Version(b)
      else -> Version.empty()
    }
  }

  companion object {
    private val strings: Array<String> = Array(15) { "" }

    // The string table is stored as blocks of length-prefixed, XOR-masked pieces.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(15)
      var index = 0
      // Two packed blocks, each starting with a piece of length 3, masked with keys 85 and 102.
      for ((packed, firstLength, key) in listOf(Triple("", 3, 85), Triple("", 3, 102))) {
        var start = 0
        var length = firstLength
        while (true) {
          decoded[index++] = key decodeString packed.substring(start, start + length).toCharBuffer()
          start += length
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      return decoded as Array<String>
    }

    private fun String.toCharBuffer(): CharArray = toCharArray().apply {
      // A single-character piece gets an extra XOR with 0x4D before the positional mask is
      // applied.
      if (size < 2) this[0] = (this[0].code xor 0x4D).toChar()
    }

    private infix fun Int.decodeString(cs: CharArray): String {
      for (i in cs.indices) {
        val mask = when (i % 7) {
          0 -> 94
          1 -> 17
          2 -> 9
          3 -> 116
          4 -> 53
          5 -> 31
          else -> 77
        }
        cs[i] = (cs[i].code xor (this xor mask)).toChar()
      }
      // intern returns the pooled canonical instance of the string.
      return String(cs).intern()
    }
  }
}
