/*
 * Delegates every invocation unchanged to the given PausePopupAction instance.
 */
package com.veldelia.brite.activity

class NoParkingPausePopupForwarder(private val action: PausePopupAction): () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
