package com.veldelia.brite.activity

/**
 * Forwards to the shared PausePopupAction and adds no behavior of its own.
 */
class OutOfServiceAreaPausePopupForwarder(private val action: PausePopupAction): () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
