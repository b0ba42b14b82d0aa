package com.veldelia.brite.activity

/**
 * Forwards to the shared PausePopupAction.
 */
class OutOfServiceAreaPausePopupForwarder(private val action: PausePopupAction): () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
