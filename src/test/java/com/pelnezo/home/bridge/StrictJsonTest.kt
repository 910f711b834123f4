/*
 * StrictJson.check sorts text into an object, some other JSON value, or invalid. Duplicate keys,
 * raw control characters, trailing text, trailing commas, leading zeros, bad literals and empty
 * input all count as invalid.
 */
package com.pelnezo.home.bridge

import com.pelnezo.home.bridge.StrictJson.Result
import org.junit.Assert.assertEquals
import org.junit.Test

class StrictJsonTest {
    @Test
    fun tellsObjectsFromOtherValues() {
        // Whitespace around the object, escapes, exponents and nested values are allowed.
        assertEquals(Result.OBJECT, StrictJson.check(""" {"a":[1,-2.5e3,true,null,"\u00e9\n"],"b":{}} """))
        assertEquals(Result.NOT_OBJECT, StrictJson.check("[1]"))
        assertEquals(Result.NOT_OBJECT, StrictJson.check("\"s\""))
    }

    @Test
    fun rejectsDuplicatesControlCharsTrailingTextAndBadSyntax() {
        val invalid = listOf(
            """{"a":1,"a":2}""", "{\"a\":\"x\u0001\"}", "{}{}", "{} x", """{"a":1,}""", """{"a":01}""", """{"a":tru}""", "",
        )
        for (text in invalid) assertEquals(text, Result.INVALID, StrictJson.check(text))
    }

    @Test
    fun nestsAtMost32Deep() {
        // 32 nested arrays still parse, as a non-object; 33 are invalid, so arrays count toward
        // the depth limit.
        assertEquals(Result.NOT_OBJECT, StrictJson.check("[".repeat(32) + "1" + "]".repeat(32)))
        assertEquals(Result.INVALID, StrictJson.check("[".repeat(33) + "1" + "]".repeat(33)))
    }
}
