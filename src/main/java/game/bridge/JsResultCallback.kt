package game.bridge

/** Receives the JavaScript that hands a later result back to the page. */
interface JsResultCallback {
    fun onResult(js: String)
}
