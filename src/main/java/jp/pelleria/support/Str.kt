/*
 * String helpers for page URLs: reading a key{value} argument, reading query parameters, and
 * cutting text at separators. Each returns null instead of throwing when the part is absent. The
 * exception is getQueryInt, which reports a missing or non-numeric value as a ParseException.
 */
package jp.pelleria.support

import java.net.URLDecoder
import java.text.ParseException

/**
 * Reads the parts of page URLs that the app reacts to.
 */
object Str {
    /**
     * The text inside the braces after key, as in "key{value}"; the braces may be percent-encoded.
     * Null when the URL does not carry key followed by braces.
     */
    @JvmStatic
    fun getCustomSchemeArgument(key: String, url: String?): String? {
        // Only the braces are decoded before searching, so key%7Bv%7D and key{v} both give v.
        // Other escapes stay as they are, so key{a%20b} gives a%20b.
        val text = url?.replace("%7B", "{", ignoreCase = true)?.replace("%7D", "}", ignoreCase = true)
            ?: return null
        // The first occurrence wins, and the key may end a longer word: for key "id", "uid{5}"
        // gives "5".
        val start = text.indexOf("$key{")
        if (start < 0) return null
        val valueStart = start + key.length + 1
        // The value runs to the first closing brace, so braces cannot nest: "k{a{b}c}" gives
        // "a{b".
        val end = text.indexOf('}', valueStart)
        if (end < 0) return null
        return text.substring(valueStart, end)
    }

    /**
     * The decoded value of the query parameter name, or null when the URL has none.
     */
    @JvmStatic
    fun getQuery(url: String?, name: String): String? {
        // The fragment is cut off first, so "?a=1#x" gives "1" rather than "1#x". The query is
        // everything after the first "?".
        val query = getAfter(getNoHashUrlStr(url) ?: return null, "?") ?: return null
        for (pair in query.split("&")) {
            val separator = pair.indexOf('=')
            val key = if (separator < 0) pair else pair.substring(0, separator)
            // Names are compared without decoding, and the first match wins: for "?a=1&a=2" the
            // name a gives "1". A bare "?flag" gives an empty string.
            if (key == name) {
                // URLDecoder also turns "+" into a space, so "?q=a+b" gives "a b".
                return if (separator < 0) "" else URLDecoder.decode(pair.substring(separator + 1), "UTF-8")
            }
        }
        return null
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun getQueryInt(url: String?, name: String): Int {
        // "?n=12" gives 12. "?n=x" throws with the message "n is not a number: x", and a URL
        // without n throws too. The error offset is always 0.
        val value = getQuery(url, name) ?: throw ParseException("$name is not in the URL", 0)
        return value.toIntOrNull() ?: throw ParseException("$name is not a number: $value", 0)
    }

    /** The text after the last separator, or null when there is none. */
    @JvmStatic
    fun getLast(text: String, separator: String): String? {
        val index = text.lastIndexOf(separator)
        // getLast("a/b/c", "/") gives "c", while getAfter gives "b/c" and getBefore gives "a".
        return if (index < 0) null else text.substring(index + separator.length)
    }

    /** The text after the first separator, or null when there is none. */
    @JvmStatic
    fun getAfter(text: String, separator: String): String? {
        val index = text.indexOf(separator)
        return if (index < 0) null else text.substring(index + separator.length)
    }

    /** The text before the first separator, or null when there is none. */
    @JvmStatic
    fun getBefore(text: String, separator: String): String? {
        val index = text.indexOf(separator)
        return if (index < 0) null else text.substring(0, index)
    }

    @JvmStatic
    fun getNoHashUrlStr(url: String?): String? {
        // A URL without "#" comes back whole. Only a null URL gives null.
        return url?.substringBefore('#')
    }

    @JvmStatic
    fun getNoQueryAndNoHashUrlStr(url: String?): String? {
        // "a?b#c" gives "a". The fragment is cut first, so a "?" that appears only inside it is
        // ignored.
        return getNoHashUrlStr(url)?.substringBefore('?')
    }
}
