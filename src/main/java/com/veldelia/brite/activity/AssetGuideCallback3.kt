/*
 * Supplies an instance usable wherever a () -> Unit callback is expected; calling it runs no code.
 */
package com.veldelia.brite.activity

class AssetGuideCallback3 : () -> Unit {
    override fun invoke() {

    }
}
