package com.solterex.crushkeyboard.data

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonReadersTest {
    @Test
    fun blanksAndNonObjectsAreDropped() {
        val arr = JSONArray().put("a").put("").put("  ").put("b")
        assertEquals(listOf("a", "b"), ApiClient.toStringList(arr))
        assertEquals(listOf("a", "b"), arr.strList())
        assertEquals(emptyList<String>(), ApiClient.toStringList(null))
        val objs = JSONArray().put(org.json.JSONObject().put("x", 1)).put("text").put(org.json.JSONObject())
        assertEquals(2, ApiClient.toObjList(objs).size)
    }
}
