package com.solterex.crushkeyboard.data

// Backend base URL, no trailing slash.
object ApiConfig {
    /**
     * Endpoint paths start with a slash, so a trailing slash here would double it.
     */
    const val BASE_URL = "https://apps.keyboard-backend.example/crush-api"
    const val TIMEOUT = 90000
}
