package com.lorvirix.cortex.model.primitives

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * The server's id of an object; it travels as a plain JSON string.
 */
@JsonAdapter(ObjectId.Adapter::class)
data class ObjectId(private val value: String) {

    fun stringRepresentation() = value

    class Adapter : TypeAdapter<ObjectId>() {
        override fun write(out: JsonWriter, id: ObjectId?) {
            out.value(id?.value)
        }

        override fun read(reader: JsonReader) = ObjectId(reader.nextString())
    }
}
