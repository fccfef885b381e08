// a.bA: the message table ToolboxMessage under the name the obfuscated build gave it.
package a

typealias bA = protocol.ToolboxMessage
