/*
 * Supplies an instance usable wherever a () -> Unit callback is expected; calling it runs no code.
 */
package com.veldelia.brite.activity

class GuideCallback2 : () -> Unit {
    override fun invoke() {

    }
}
