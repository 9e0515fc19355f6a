/*
 * Holds an update offer, which counts as available only with a positive version code and a
 * non-blank URL.
 */
package com.solterex.crushkeyboard.data

data class ApkUpdate(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val md5: String = "",
    val notes: String = "",
    val force: Boolean = false
) { val available: Boolean get() = versionCode > 0 && url.isNotBlank() }
