/*
 * Turns server replies and failures into values or short user-facing text. unwrap returns an
 * Envelope's data, or throws ApiException with the server's code and message. humanizeError maps
 * that exception and transport errors to text. It sends HTTP status codes through humanizeHttp and
 * any free-form message through redactServerInfo, which masks addresses and ports.
 * normalizeBaseUrl builds the request base from the stored address, and maskServerAddress shortens
 * it for display.
 */
package com.miletor.app.data

import com.miletor.app.data.remote.Envelope
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** 取出信封里的 data；ok=false 时抛出带错误码和文案的 ApiException */
fun <T> Envelope<T>.unwrap(): T {
    // When ok is true and data is null, Unit is returned through an unchecked cast, so replies
    // without a payload unwrap without throwing.
    if (ok) {
        @Suppress("UNCHECKED_CAST")
        return (data as? T) ?: (Unit as T)
    }
    // Missing error fields fall back to code INTERNAL and a generic message, so the thrown
    // ApiException always has non-null text.
    throw ApiException(error?.code ?: "INTERNAL", error?.message ?: "请求失败")
}

@JvmName("unwrapEnvelope")
fun <T> unwrap(env: Envelope<T>): T = env.unwrap()

/** 保存的服务器地址归一化为完整 base（含 scheme、以 / 结尾） */
fun resolveBaseUrl(tokenStore: TokenStore): String =
    normalizeBaseUrl(
        // 设置里保存的服务器地址，允许不写 http:// 或 https://
        tokenStore.baseUrl
    )

/** 补齐协议并确保 base 地址以 / 结尾 */
fun normalizeBaseUrl(url: String): String {
    var s = url.trim()
    if (!s.startsWith("http://") && !s.startsWith("https://")) {
        // 空地址用默认服务器，只填了 host:port 时自动补 http://
        s = if (s.isBlank()) TokenStore.DEFAULT_BASE else "http://$s"
    }
    if (!s.endsWith("/")) s += "/"
    return s
}

/** 文案可能含地址，展示前本地脱敏兜底 */
fun redactServerInfo(message: String?): String {
    if (message.isNullOrBlank()) return "请检查网络"
    // Order matters: full URLs go first, then dotted IPv4 with an optional port, then host names,
    // then any leftover ":port". The lookbehind skips a colon preceded by a digit or colon, so
    // "12:30" is left intact.
    return message
        .replace(Regex("""(?i)https?://[^\s，。；、）)]+"""), "服务器")
        .replace(Regex("""\b\d{1,3}(?:\.\d{1,3}){3}(?::\d{1,5})?"""), "服务器")
        .replace(Regex("""\b[a-z0-9][a-z0-9-]*(?:\.[a-z0-9-]+)+\.[a-z]{2,}(?::\d{1,5})?"""), "服务器")
        .replace(Regex("""\b[a-z0-9][a-z0-9-]*\.[a-z]{2,}(?::\d{1,5})?"""), "服务器")
        .replace(Regex("""(?<![\d:]):\d{2,5}\b"""), "端口")
}

/** 把服务器地址掩码后用于页面展示，避免直接露出完整地址 */
fun maskServerAddress(url: String): String {
    // 只取 host:port 这段做展示，去掉协议和路径。
    val safe = url.trim()
        .removePrefix("http://")
        .removePrefix("https://")
        .removeSuffix("/")
        .substringBefore("/")
    return safe.ifBlank { "默认服务器" }
}

/** 把 HTTP 状态码转成用户看得懂的中文 */
fun humanizeHttp(code: Int, message: String? = null): String {
    // HTTP 错误码本身不一定可读，这里统一成用户能采取行动的文案。
    return when (code) {
        401 -> "登录状态失效，请重新登录"
        403 -> "无操作权限"
        404 -> "接口不存在，可能是服务器版本过旧"
        in 500..599 -> "服务器内部错误，请稍后再试"
        else -> message?.takeIf { it.isNotBlank() }?.let { redactServerInfo(it) } ?: "请求失败（状态码 $code）"
    }
}

/** 网络/服务端异常 → 非空中文文案 */
fun humanizeError(t: Throwable, fallback: String = "操作失败，请检查网络"): String = when (t) {
    // 服务端已经写好的文案优先展示。
    is ApiException -> t.message
    is HttpException -> humanizeHttp(t.code(), t.message())
    is UnknownHostException -> "连不上服务器（地址无法访问）"
    is ConnectException -> "连不上服务器（地址无法访问）"
    is SocketTimeoutException -> "服务器响应超时，请检查网络"
    else -> {
        // 真实网络错误可能被包进 cause，优先展开底层原因。
        val cause = t.cause
        if (cause != null && cause != t) {
            when (cause) {
                is UnknownHostException -> "连不上服务器（地址无法访问）"
                is ConnectException -> "连不上服务器（地址无法访问）"
                is SocketTimeoutException -> "服务器响应超时，请检查网络"
                is HttpException -> humanizeHttp(cause.code(), cause.message())
                else -> t.message?.takeIf { it.isNotBlank() }?.let { redactServerInfo(it) } ?: fallback
            }
        } else {
            // 最坏情况保留短 message，但也必须脱敏；纯空 message 再落到页面自己的兜底文案。
            t.message?.takeIf { it.isNotBlank() }?.let { redactServerInfo(it) } ?: fallback
        }
    }
}

/**
 * 全局兜底：统一把异常转译为用户易读文案。
 */
fun displayError(t: Throwable, fallback: String = "操作失败，请检查网络"): String = humanizeError(t, fallback)

@JvmName("displayErrorOf")
fun Throwable.displayError(fallback: String = "操作失败，请检查网络"): String = displayError(this, fallback)
