package com.velrenex.vento.inventaire

/** Un mouvement du compte client. */
data class MouvementClient(
    val temps: Long,
    val type: String,
    val numero: Int,
    val total: Double,
    val versement: Double,
    val rendue: Double,
    val fidelite: Double,
    val remarque: String,
    val solde: Double,
    val effet: Double = Ventes.arrondir(total + rendue - versement - fidelite), // variation du solde
    val montant: Double = 0.0,
    val especes: Double = 0.0,
    val reference: String = "",
    val uuid: String = "",
    // Mouvement noté sur cet appareil, pas encore confirmé.
    val enAttente: Boolean = false,
)
