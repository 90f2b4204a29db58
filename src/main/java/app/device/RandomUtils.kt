/*
 * Builds a random string of len characters drawn from 62 letters and digits. A len of zero or less
 * yields an empty string.
 */
package app.device

import java.util.Random

fun randomString(len: Int): String {
    val random = Random()
    val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray()
    val sb = StringBuilder()
    for (i in 0 until len) {
        sb.append(chars[random.nextInt(chars.size)])
    }
    return sb.toString()
}
