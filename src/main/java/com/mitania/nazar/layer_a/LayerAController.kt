/*
 * Persists whether layer A is on as a boolean in the nazar_state preferences, defaulting to off.
 * MainActivity writes it when the UI switches the layer, and BootReceiver reads it after a
 * restart.
 */
package com.mitania.nazar.layer_a

import android.content.Context

/**
 * Katman A (omuz korucusu) için kalıcı açık/kapalı bayrağı. B katmanının "layerB_on" bayrağıyla
 * aynı "nazar_state" tercihlerinde tutulur.
 */
object LayerAController {
    private const val STATE_PREFS = "nazar_state"
    private const val KEY_LAYER_A = "layerA_on"

    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LAYER_A, false)

    fun setEnabled(ctx: Context, on: Boolean) {
        // apply writes to disk in the background, but the new value is visible at once to
        // isEnabled in the same process.
        ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_LAYER_A, on).apply()
    }
}
