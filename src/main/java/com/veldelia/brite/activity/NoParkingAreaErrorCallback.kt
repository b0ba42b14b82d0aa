/*
 * Supplies an instance usable wherever a () -> Unit callback is expected; calling it runs no code.
 */
package com.veldelia.brite.activity

class NoParkingAreaErrorCallback : () -> Unit {
    override fun invoke() {

    }
}
