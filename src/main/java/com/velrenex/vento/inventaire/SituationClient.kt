package com.velrenex.vento.inventaire

/**
 * Situation d'un client sur une période : solde, mouvements et totaux.
 */
data class SituationClient(
    val idClient: Int,
    val nom: String,
    val tel: String,
    val solde: Double,
    val soldeInitial: Double,
    /** Période du relevé (« AAAA-MM-JJ »). */
    val du: String,
    val au: String,
    val soldeAvant: Double,
    val mouvements: List<MouvementClient>,
    val totalVentes: Double,
    val totalVersements: Double,
    val totalRistournes: Double,
    /** Heure du relevé (secondes), 0 si inconnue. */
    val heure: Long,
    val totalRetours: Double = 0.0,
) {
    /** Effet des mouvements encore en attente, compris dans [solde]. */
    val enAttente: Double get() = Ventes.arrondir(mouvements.filter { it.enAttente }.sumOf { it.effet })
}
