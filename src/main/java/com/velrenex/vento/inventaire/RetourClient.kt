/*
 * Holds one client return, linked through uuidVente to its sale, with totals, state, message and
 * printed flag.
 */
package com.velrenex.vento.inventaire

data class RetourClient(
    val uuid: String,
    /** La vente dont la marchandise revient. */
    val uuidVente: String,
    val reference: String,
    val idBon: Int,
    val clientNom: String,
    val terme: Boolean,
    val temps: Long,
    val total: Double,
    val nbLignes: Int,
    val etat: EtatVente,
    val idRetour: Int,
    val message: String,
    val imprime: Boolean
)
