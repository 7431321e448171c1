package com.miletor.app.ui.pages

/** 认证页模式：登录 / 注册 / 找回密码。 */
private enum class AuthMode(val label: String) {
    /**
     * Each label is the Chinese text for its mode, kept beside the constant.
     */
    LOGIN("登录"),
    REGISTER("注册"),
    RESET("找回密码"),
}
