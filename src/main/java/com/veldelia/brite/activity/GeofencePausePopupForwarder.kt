/*
 * Adapts the shared PausePopupAction to a () -> Unit callback by forwarding each call.
 */
package com.veldelia.brite.activity

class GeofencePausePopupForwarder(private val action: PausePopupAction): () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
