package com.lorvirix.axon.model.step

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.lorvirix.cortex.model.CortexObject
import java.lang.reflect.Type

/**
 * A step of a task, read from its server properties; the "type" property picks the class.
 */
@JsonAdapter(Step.Adapter::class)
open class Step(properties: Map<String, Any?>) : CortexObject(properties) {

    val type = StepType.valueOf(properties["type"] as String)
    val isOptional = properties["optional"] == true

    class Adapter : JsonDeserializer<Step> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Step =
            from(context.deserialize(json, Map::class.java))
    }

    companion object {
        fun from(properties: Map<String, Any?>): Step = when (StepType.valueOf(properties["type"] as String)) {
            StepType.Instruction -> InstructionStep(properties)
            StepType.ImageChoice -> ImageChoiceStep(properties)
            StepType.ConsentReview -> ConsentReviewStep(properties)
            StepType.ImageCapture -> ImageCaptureStep(properties)
            else -> Step(properties)
        }
    }
}

enum class StepType {
    Instruction, Form, Location, ImageChoice, ValuePicker, GoogleFitPermissions, ReviewStep, ConsentReview, ImageCapture
}

/** A file that a step shows: its name in the step's folder and where the server serves it. */
class StepFile(properties: Map<*, *>) {
    val filename = properties["filename"] as String
    val url = properties["url"] as String
}

class InstructionStep(properties: Map<String, Any?>) : Step(properties) {
    val text = properties["text"] as String?
    val description = properties["description"] as String?
    val file = (properties["file"] as Map<*, *>?)?.let { StepFile(it) }
}

class ImageChoiceStep(properties: Map<String, Any?>) : Step(properties) {
    val text = properties["text"] as String?
    val description = properties["description"] as String?
    val question = properties["question"] as String?
    val isFormItem = properties["formItem"] == true
    val presentationStyleVertical = properties["vertical"] == true
    val imageChoices = (properties["imageChoices"] as List<*>).map { ImageChoice(it as Map<*, *>) }
}

class ImageChoice(properties: Map<*, *>) {
    val value = properties["value"] as String
    val image = (properties["image"] as Map<*, *>?)?.let { StepFile(it) }
}

class ConsentReviewStep(properties: Map<String, Any?>) : Step(properties) {
    val text = properties["text"] as String?
}

class ImageCaptureStep(properties: Map<String, Any?>) : Step(properties)
