package com.miletor.app.data

/** An envelope with ok=false: the server's error code and its message. */
class ApiException(val code: String, override val message: String) : Exception(message)
