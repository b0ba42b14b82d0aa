/*
 * Each constant pairs an animation state with a JSON file name in value, which callers read to
 * load that file.
 */
package com.veldelia.brite.constant

enum class BloomAnimations(val value: String) {
    REPUBLIC_UNLOCKED("republic_unlocked.json"),
    REPUBLIC_LOCKED("republic_locked.json"),
    REPUBLIC_CABLE_UNLOCKED("republic_cable_unlocked.json"),
    REPUBLIC_CABLE_LOCKED("republic_cable_locked.json"),
    LINKA_UNLOCKING("linka_unlocking.json"),
    LINKA_LOCKING("linka_locking.json"),
    TOP_LOCK("top_lock.json"),
    TOP_UNLOCK("top_unlock.json"),
    /**
     * DEFAULT and LOADING share one file, so value alone cannot tell them apart.
     */
    DEFAULT("Fetching.json"),
    LOADING("Fetching.json"),
    QR_HINT("qrcode.json"),
    DONE("Ok.json"),
    TRY_AGAIN("try_again.json")
}
