package com.solterex.crushkeyboard

import java.net.HttpURLConnection
import java.net.URL

/** Sets the stub backend's test settings (POST /stub/settings) for the app tests and the start. */
fun stubSettings(json: String) {
    val conn = URL(System.getProperty("crush.baseUrl") + "/stub/settings").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.outputStream.use { it.write(json.toByteArray()) }
    check(conn.responseCode == 200) { "stub settings refused: $json" }
    conn.disconnect()
}
