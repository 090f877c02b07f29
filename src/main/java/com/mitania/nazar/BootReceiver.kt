/*
 * Reacts only to the boot broadcast and never starts a service itself. If layer A or layer B was
 * left enabled, it posts the reopen notice with rebooted set, asking the user to open Nazar once.
 * With both layers off, the boot passes silently.
 */
package com.mitania.nazar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.mitania.nazar.layer_a.LayerAController
import com.mitania.nazar.layer_b.NazarForegroundService
import com.mitania.nazar.layer_b.ProtectionController

/**
 * Açılışta kamera servisi başlatılamaz: bir katman açıksa kullanıcıdan Nazar'ı bir kez açması
 * istenir.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (LayerAController.isEnabled(context) || ProtectionController.isLayerBEnabled(context)) {
            NazarForegroundService.notifyNeedsReopen(context, rebooted = true)
        }
    }
}
