package com.velrenex.vento.inventaire

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Les bips de l'écran : un court pour un code accepté, un plus long pour un refus. Aucun son
 * enregistré : un générateur de tonalités, à libérer avec l'écran ([liberer]).
 */
class Sons(@Suppress("UNUSED_PARAMETER") contexte: Context) {

    private val generateur = ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME)

    /** Bip de confirmation. */
    fun ok() {
        generateur.startTone(ToneGenerator.TONE_PROP_ACK, 120)
    }

    /** Bip d'erreur. */
    fun erreur() {
        generateur.startTone(ToneGenerator.TONE_PROP_NACK, 300)
    }

    /** Rend le générateur au système. */
    fun liberer() {
        generateur.release()
    }

    private companion object {
        const val VOLUME = 80
    }
}
