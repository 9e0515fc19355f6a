package com.solterex.crushkeyboard.ui.ime

/** Gives no content type for any item. */
val IdlePanelDefaultKey: (Any?) -> Any? = { null }
