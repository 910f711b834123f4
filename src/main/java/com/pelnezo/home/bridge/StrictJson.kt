/*
 * Scans raw bridge text as JSON with a hand-written recursive reader before any parser sees it. It
 * rejects duplicate keys within one object, raw control characters in strings, and nesting deeper
 * than MAX_DEPTH. check drives a Reader whose index i moves forward as each value is consumed. Any
 * syntax error throws IllegalArgumentException through fail, which check turns into INVALID. The
 * result also tells whether the top-level value was an object.
 */
package com.pelnezo.home.bridge

/**
 * Строгая проверка JSON на границе моста: без дублирующих полей.
 * Дубли ловятся здесь, на СЫРОМ тексте, до любого парсера.
 */
object StrictJson {

    enum class Result {
        /** Валидный JSON, объект. */
        OBJECT,

        /** Валидный JSON, но не объект. */
        NOT_OBJECT,

        INVALID
    }

    /**
     * Глубже этого значение на мосту не допускается, чтобы проверка не
     * уходила в глубокую рекурсию.
     */
    private const val MAX_DEPTH = 32

    fun check(text: String): Result = try {
        val r = Reader(text)
        r.ws()
        // This only peeks at the first non-space character, and the answer counts only if the full
        // scan below succeeds.
        val isObject = r.peek() == '{'
        r.value(0)
        r.ws()
        // Anything after the first complete value makes the text invalid, for example "{}{}" or
        // "{} x".
        if (r.i != text.length) r.fail()
        if (isObject) Result.OBJECT else Result.NOT_OBJECT
    } catch (_: IllegalArgumentException) {
        Result.INVALID
    }

    private class Reader(val s: String) {
        var i = 0
        /**
         * Past the end, peek returns NUL, which no branch of value matches, so it reaches num and
         * fails in digits.
         */
        fun peek(): Char = if (i < s.length) s[i] else '\u0000'
        fun fail(): Nothing = throw IllegalArgumentException("json")
        fun eat(c: Char) {
            if (peek() != c) fail()
            i += 1
        }
        fun ws() {
            while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i += 1
        }

        fun value(depth: Int) {
            // depth counts enclosing containers, so a scalar inside 33 nested objects is read at
            // depth 33 and fails.
            if (depth > MAX_DEPTH) fail()
            when (peek()) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> str()
                't' -> word("true")
                'f' -> word("false")
                'n' -> word("null")
                else -> num()
            }
        }

        // Повторный ключ в одном объекте — ошибка.
        fun obj(depth: Int) {
            eat('{')
            ws()
            // The empty object is handled before the key loop, so "{,}" and a trailing comma such
            // as {"a":1,} fail in str, which requires a quote.
            if (peek() == '}') { i += 1; return }
            val seen = HashSet<String>()
            while (true) {
                ws()
                val key = str()
                if (!seen.add(key)) fail()
                ws(); eat(':'); ws()
                value(depth + 1)
                ws()
                // Any character other than a comma or a closing brace after a member makes eat
                // fail.
                if (peek() == ',') { i += 1 } else { eat('}'); return }
            }
        }

        fun arr(depth: Int) {
            eat('['); ws()
            if (peek() == ']') { i += 1; return }
            while (true) {
                ws(); value(depth + 1); ws()
                if (peek() == ',') { i += 1 } else { eat(']'); return }
            }
        }

        fun str(): String {
            eat('"')
            val b = StringBuilder()
            while (true) {
                if (i >= s.length) fail()
                val c = s[i++]
                if (c == '"') return b.toString()
                // Сырой control-char в строке JSON не имеет права быть, даже
                // если JSONObject это молча проглотит.
                if (c < ' ') fail()
                if (c == '\\') {
                    if (i >= s.length) fail()
                    when (val e = s[i++]) {
                        '"', '\\', '/' -> b.append(e)
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000C')
                        'n' -> b.append('\n')
                        'r' -> b.append('\r')
                        't' -> b.append('\t')
                        'u' -> {
                            if (i + 4 > s.length) fail()
                            val hex = s.substring(i, i + 4)
                            if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) fail()
                            b.append(hex.toInt(16).toChar())
                            i += 4
                        }
                        else -> fail()
                    }
                } else {
                    b.append(c)
                }
            }
        }

        fun num() {
            // A leading '0' consumes only that digit, so "01" leaves a stray '1' that the caller
            // rejects. A number starting with '+' or '.' fails in digits.
            if (peek() == '-') i += 1
            if (peek() == '0') i += 1 else digits()
            if (peek() == '.') { i += 1; digits() }
            if (peek() == 'e' || peek() == 'E') {
                i += 1
                if (peek() == '+' || peek() == '-') i += 1
                digits()
            }
        }

        fun digits() {
            val start = i
            while (i < s.length && s[i] in '0'..'9') i += 1
            if (i == start) fail()
        }

        fun word(w: String) {
            // Only the exact word is consumed, so "tru" fails here, while "truex" passes here and
            // fails in the caller on the extra 'x'.
            if (!s.startsWith(w, i)) fail()
            i += w.length
        }
    }
}
