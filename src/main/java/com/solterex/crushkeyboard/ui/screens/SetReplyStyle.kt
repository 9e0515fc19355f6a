package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.vm.MainViewModel

/**
 * Handler bound to one style string; each call stores it again.
 */
internal class SetReplyStyle(
    private val vm: MainViewModel,
    private val s: String,
) : () -> Unit {
    /**
     * Sets the reply style to [s].
     */
    override operator fun invoke() {
        vm.replyStyle = s
    }
}
