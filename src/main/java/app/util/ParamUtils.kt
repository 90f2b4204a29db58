/*
 * Small helpers: a new empty mutable parameter map, and JSON-object conversion of any value
 * through JsonUtils.
 */
package app.util

fun newParamMap(): MutableMap<String, Any?> = mutableMapOf()

fun Any?.toJsonObject() = JsonUtils.toJsonObject(this)
