package com.velrenex.vento.inventaire

import org.json.JSONArray

/**
 * Règle qui décide si un mouvement entre dans le stock au comptoir, en un seul endroit.
 */
object RegleStock {

    /** Délai de grâce : un mouvement jusqu'à 6 jours avant la date du catalogue reste examiné. */
    const val FENETRE_S = 6L * 24 * 3600

    /** Clé de méta des uuid déjà intégrés au catalogue. */
    const val META = "catalogue_integres"

    /**
     * Vrai si le mouvement entre dans le stock au comptoir.
     *
     * [integres] est l'ensemble des uuid que le catalogue a déjà comptés. S'il manque,
     * seule la date (ou l'attente d'envoi) décide.
     */
    fun aCompter(
        temps: Long,
        uuid: String,
        refuse: Boolean,
        enAttente: Boolean,
        depuis: Long,
        integres: Set<String>?,
    ): Boolean =
        if (refuse) false
        else if (integres != null) temps > depuis - FENETRE_S && uuid !in integres
        else temps > depuis || enAttente

    /** Tableau JSON d'uuid stocké par le catalogue ; null s'il est absent ou illisible. */
    fun lire(valeur: String?): Set<String>? = when {
        // Null and blank both mean no list, which sends aCompter to its date-only branch. A
        // readable but empty array gives an empty set, not null.
        valeur.isNullOrBlank() -> null
        else -> runCatching {
            // Malformed JSON makes runCatching yield null. Empty entries are dropped.
            val j = JSONArray(valeur)
            (0 until j.length()).map(j::optString).filter(String::isNotEmpty).toSet()
        }.getOrNull()
    }
}
