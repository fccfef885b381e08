// c.b.d.Ht: kotlinx.serialization.internal.SerializationConstructorMarker, own class so a written (seen1, ..., Ht?) constructor and the plugin's one differ
package c.b.d

class Ht private constructor()
