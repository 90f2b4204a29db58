// Stand-in for Adjust's request-signing library (com.adjust.signature), which no registry here
// serves and without which the Adjust SDK refuses to start: it adds no signature to a request.
package com.adjust.sdk.sig

import android.content.Context

class Signer {
    fun onResume() {}

    fun sign(context: Context, parameters: Map<String, String>, extra: Map<String, String>, output: MutableMap<String, String>) {}
}
