package com.cocos.game

object StringDecoder {
    // The project ships no decoder: the value is returned as given.
    fun decode(value: String, key: String): String = value
}
