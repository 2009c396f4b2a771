package com.velrenex.vento.inventaire

/**
 * Vérification auprès du serveur que la **révocation** de l'appareil est
 * confirmée.
 *
 * [confirmee] reçoit ses dépendances en fonctions pour pouvoir être testée
 * sans réseau.
 */
internal object Revocation {
    const val ESSAIS = 3
    const val PAUSE_MS = 4_000L

    /** Poste réel : un seul client pour tous les essais. */
    fun confirmee(reglages: Reglages): Boolean {
        // An unpaired device has nothing to revoke.
        if (!reglages.jumele) return true
        val client = ClientVento(reglages.serveur, reglages.jeton)
        // Any exception from etat() becomes null, which gives false.
        return confirmee(
            { try { client.etat() } catch (_: Exception) { null } },
            { Thread.sleep(it) },
        )
    }

    fun confirmee(
        etat: () -> ClientVento.Reponse?,
        dormir: (ms: Long) -> Unit,
    ): Boolean {
        // At most 3 calls, with 4 s between them and none after the last, so the calling thread
        // blocks for up to 8 s.
        repeat(ESSAIS) { essai ->
            val reponse = etat()
            // Serveur injoignable : pas de confirmation.
            if (reponse == null) return false
            // Tout autre statut que 401 : l'appareil n'est pas révoqué.
            if (reponse.statut != 401) return false
            if (reponse.json.optBoolean("revoque", false)) return true // accusé reçu
            if (essai < ESSAIS - 1) dormir(PAUSE_MS)
        }
        // 401 à chaque essai, sans accusé explicite : considéré comme révoqué.
        return true
    }
}
