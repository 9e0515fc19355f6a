package com.solterex.crushkeyboard

import androidx.activity.ComponentActivity

/** An empty host for compose tests (createAndroidComposeRule<TestHostActivity>()). */
class TestHostActivity : ComponentActivity()
