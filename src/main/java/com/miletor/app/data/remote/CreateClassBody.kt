/*
 * Holds one name string that kotlinx.serialization encodes under the key "name".
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateClassBody(val name: String)
