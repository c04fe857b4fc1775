package com.lorvirix.cortex.model

import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * An object of the server with its properties as they came; "_id" holds its id.
 */
open class CortexObject(private val properties: Map<String, Any?>) {

    val id = ObjectId(properties["_id"] as String)

    fun valueForPropertyWithName(name: String): Any? = properties[name]

    fun stringValueWithPropertyName(name: String) = properties[name] as? String
}

class ObjectReference<T : CortexObject>(val expandedObjectReference: T)
