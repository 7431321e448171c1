package com.miletor.app.data.sync

/** 供 UI 展示当前同步链接状态。 */
enum class LinkState { ONLINE, OFFLINE, SYNCING, ERROR }
