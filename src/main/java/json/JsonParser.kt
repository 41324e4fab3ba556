/*
 * Every parse method reads from the shared cursor position and leaves it just past what it
 * consumed. parseValue picks a method by the first non-blank character, and objects and arrays
 * call parseValue again for each member, so nesting works by recursion. Nothing checks for text
 * after the value. A caller can read position to see where the value ended, or pass it to
 * parseValue to read a following value.
 */
package json

import java.io.Serializable

// Reads JSON values from text: objects become LinkedHashMap with String keys, arrays ArrayList,
// integer literals Long, other numbers Double, strings String, true and false Boolean, and null
// null. Malformed text throws IllegalArgumentException.
class JsonParser(private val text: String) {
    var position = 0
        private set

    // Reads one value from start, skipping leading whitespace, and leaves position just past it.
    fun parseValue(start: Int): Serializable? {
        // Setting the cursor here lets one parser read values at any offset, not only from the
        // start.
        position = start
        skipWhitespace()
        require(position < text.length) { "Unexpected end of JSON at $position" }
        // Any other first character goes to parseNumber, which throws unless a valid number starts
        // there.
        return when (text[position]) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()
            't' -> parseLiteral("true", true)
            'f' -> parseLiteral("false", false)
            'n' -> parseLiteral("null", null)
            else -> parseNumber()
        }
    }

    fun skipWhitespace() {
        while (position < text.length && text[position] in " \t\n\r") {
            position++
        }
    }

    private fun parseObject(): LinkedHashMap<String, Serializable?> {
        val map = LinkedHashMap<String, Serializable?>()
        position++
        skipWhitespace()
        // "{}" and "{ }" return an empty map at once. A trailing comma, as in {"a":1,}, fails at
        // the key check below.
        if (consume('}')) {
            return map
        }
        do {
            skipWhitespace()
            // Keys must be strings. In {a:1} the a is rejected here.
            require(position < text.length && text[position] == '"') { "Expected a key at $position" }
            val key = parseString()
            skipWhitespace()
            require(consume(':')) { "Expected ':' at $position" }
            // For a duplicate key, LinkedHashMap keeps the last value but at the position where
            // the key first appeared.
            map[key] = parseValue(position)
            skipWhitespace()
        } while (consume(','))
        require(consume('}')) { "Expected ',' or '}' at $position" }
        return map
    }

    private fun parseArray(): ArrayList<Serializable?> {
        val list = ArrayList<Serializable?>()
        position++
        skipWhitespace()
        // In "[1,]" the ']' after the comma reaches parseNumber through parseValue, which rejects
        // it.
        if (consume(']')) {
            return list
        }
        do {
            list.add(parseValue(position))
            skipWhitespace()
        } while (consume(','))
        require(consume(']')) { "Expected ',' or ']' at $position" }
        return list
    }

    private fun parseString(): String {
        val builder = StringBuilder()
        position++
        while (true) {
            require(position < text.length) { "Unterminated string" }
            val c = text[position++]
            when {
                c == '"' -> return builder.toString()
                // JSON forbids raw characters below U+0020 inside strings. They must arrive
                // escaped, such as \n.
                c < ' ' -> throw IllegalArgumentException("Control character in string at ${position - 1}")
                c != '\\' -> builder.append(c)
                else -> {
                    require(position < text.length) { "Unterminated escape" }
                    when (val escape = text[position++]) {
                        '"', '\\', '/' -> builder.append(escape)
                        'b' -> builder.append('\b')
                        'f' -> builder.append('\u000c')
                        'n' -> builder.append('\n')
                        'r' -> builder.append('\r')
                        't' -> builder.append('\t')
                        'u' -> {
                            // Taking at most four characters makes an escape cut off at the end of
                            // the text fail the length check, rather than overrun in substring.
                            val hex = text.substring(position, minOf(position + 4, text.length))
                            require(hex.length == 4 && hex.all { Character.digit(it, 16) >= 0 }) {
                                "Bad unicode escape at $position"
                            }
                            builder.append(hex.toInt(16).toChar())
                            position += 4
                        }
                        else -> throw IllegalArgumentException("Bad escape \\$escape")
                    }
                }
            }
        }
    }

    private fun parseLiteral(literal: String, value: Boolean?): Boolean? {
        // Only the whole word counts: "tru" throws. For "trueX", true is returned with position
        // left at X for the caller to judge.
        require(text.startsWith(literal, position)) { "Unexpected text at $position" }
        position += literal.length
        return value
    }

    // Follows the JSON number grammar: -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?
    private fun parseNumber(): Serializable {
        val start = position
        consume('-')
        // A leading zero stands alone. For "012" only "0" is read, giving 0 with position left at
        // the 1.
        if (!consume('0')) {
            require(position < text.length && text[position] in '1'..'9') { "Unexpected text at $position" }
            skipDigits()
        }
        var integer = true
        if (consume('.')) {
            integer = false
            // A fraction needs at least one digit, so "1." throws.
            require(skipDigits() > 0) { "Expected a digit at $position" }
        }
        if (consume('e') || consume('E')) {
            integer = false
            if (!consume('+')) {
                consume('-')
            }
            require(skipDigits() > 0) { "Expected a digit at $position" }
        }
        val literal = text.substring(start, position)
        // "-12" gives Long -12 and "1.5e3" gives Double 1500.0. An integer beyond the Long range
        // makes toLong throw NumberFormatException, itself an IllegalArgumentException.
        return if (integer) literal.toLong() else literal.toDouble()
    }

    /**
     * Returns how many digits were skipped, so callers can require at least one.
     */
    private fun skipDigits(): Int {
        val start = position
        while (position < text.length && text[position] in '0'..'9') {
            position++
        }
        return position - start
    }

    /**
     * Advances only on a match, so optional tokens such as the exponent's sign can be tried one
     * after another.
     */
    private fun consume(c: Char): Boolean {
        if (position < text.length && text[position] == c) {
            position++
            return true
        }
        return false
    }
}
