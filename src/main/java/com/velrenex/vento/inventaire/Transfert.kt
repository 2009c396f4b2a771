package com.velrenex.vento.inventaire

/**
 * Un transfert de marchandise reçu d'un autre dépôt.
 */
data class Transfert(
    val id: Long,
    val temps: Long,
    val idProduit: Int,
    val designation: String,
    val quantite: Double,
    val remarque: String,
    /** Dépôt ou personne d'où vient le transfert. */
    val depuis: String,
    val accepte: Boolean = false,
    /** Acceptation déjà signalée au serveur. */
    val accuse: Boolean = false,
)
