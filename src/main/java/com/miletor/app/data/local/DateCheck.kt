package com.miletor.app.data.local

/** 日期校验结果：ok 及原因；reason 默认空串。 */
data class DateCheck(val ok: Boolean, val reason: String = "")
