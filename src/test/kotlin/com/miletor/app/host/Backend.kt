package com.miletor.app.host

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The tests' own client of the stubs/ server: another client of the same account, over HTTP. */
object Backend {
    private val http = OkHttpClient()
    val base: String get() = StubbedRunner.server.baseUrl

    /** Sends one request; returns the envelope's data, or throws with its error code. */
    fun call(method: String, path: String, body: JsonElement? = null, token: String? = null): JsonElement {
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(base + "api/v1/" + path).method(method, rb)
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        val env = http.newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        check(env["ok"]!!.jsonPrimitive.content == "true") { "${env["error"]}" }
        return env["data"]!!
    }

    fun code(email: String, purpose: String): String =
        call("POST", "auth/email-code", buildJsonObject { put("email", email); put("purpose", purpose) })
            .jsonObject["hint"]!!.jsonPrimitive.content.filter { it.isDigit() }

    /** Registers an account through the API and returns its token. */
    fun register(email: String, password: String, role: String = "student"): String {
        val body = buildJsonObject {
            put("email", email); put("password", password); put("confirmPassword", password)
            put("code", code(email, "REGISTER")); put("role", role); put("nickname", email.substringBefore('@'))
        }
        return call("POST", "auth/register", body).jsonObject["token"]!!.jsonPrimitive.content
    }

    fun login(email: String, password: String): String =
        call("POST", "auth/login", buildJsonObject { put("email", email); put("password", password) })
            .jsonObject["token"]!!.jsonPrimitive.content

    /** Creates words (lemma to meaning) on the server for the account of [token]. */
    fun createWords(token: String, words: Map<String, String>) {
        val items = buildJsonArray {
            words.forEach { (l, m) -> add(buildJsonObject { put("lemma", l); put("meaning", m) }) }
        }
        call("POST", "words", buildJsonObject { put("items", items); put("enrich", false) }, token)
    }

    /** The account's live words on the server, by lemma. */
    fun words(token: String): Map<String, JsonObject> =
        call("GET", "words?page=1&pageSize=500", token = token).jsonObject["items"]!!.jsonArray
            .associate { it.jsonObject["lemma"]!!.jsonPrimitive.content to it.jsonObject }

    fun settings(token: String): JsonObject = call("GET", "settings", token = token).jsonObject
}
