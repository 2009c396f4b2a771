package com.velrenex.vento.inventaire

import kotlin.ranges.coerceAtMost

/** Une session de comptage ou d'achat. */
data class Session(
    val id: Long,
    val uuid: String,
    val type: TypeSession,
    // Inventaire
    val depot: Int,
    val depotNom: String,
    val zone: String,
    // Achat : fournisseur (libellé + id)
    val fournisseur: String,  // libellé
    val idFournisseur: Int,
    val reference: String,
    val modePaiement: Int,   // Achat : mode de paiement
    val cree: Long,
    // État
    val etat: EtatSession,
    val envoye: Long,
    val message: String,
    // Totaux
    val nbLignes: Int = 0,
    val totalQuantite: Double = 0.0,
    val totalMontant: Double = 0.0,
    // Versement saisi au comptage (0 accepté). Négatif = non saisi :
    // repli sur la règle par défaut (Soldes.versementParDefaut).
    // Ignoré pour un achat à terme.
    val versement: Double = -1.0,
    // Achat : plan prévu du comptage (ComptagePrevu) ; "" = aucun.
    val plan: String = "",
) {
    /** Versement effectif : aucun pour un achat à terme, sinon le saisi (plafonné
     *  au total et arrondi) ou, à défaut, la règle par défaut. */
    fun versementEffectif(total: Double): Double = when {
        // Checked first, so a term purchase ignores any entered versement, even a positive one.
        Soldes.achatATerme(modePaiement) -> 0.0
        // Zero counts as entered. An entry above the total is capped before rounding: 120 on a
        // total of 100 gives 100.
        versement >= 0.0 -> Ventes.arrondir(versement.coerceAtMost(total))
        else -> Soldes.versementParDefaut(modePaiement, total)
    }

    /** Libellé court pour la liste (dépôt·zone ou fournisseur·réf). */
    fun titre(): String = when (type) {
        // Blank parts are dropped so no stray separator appears, and with both blank the title is
        // empty. Purchases always show at least "?".
        TypeSession.INVENTAIRE -> listOf(depotNom, zone).filter { it.isNotBlank() }.joinToString(" · ")
        else -> listOf(fournisseur.ifBlank { "?" }, reference).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Plan prévu du comptage, lu depuis [plan]. */
    fun planPrevu(): ComptagePrevu? = ComptagePrevu.depuisTexte(plan)
}
