package com.miletor.app.data

import kotlinx.serialization.json.Json

/** The app's one Json: unknown keys are ignored, defaults are not encoded. */
object JsonHolder {
    val json: Json = Json {
        ignoreUnknownKeys = true
    }
}
