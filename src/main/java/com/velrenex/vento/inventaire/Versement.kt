package com.velrenex.vento.inventaire

/**
 * Un versement d'un client.
 */
data class Versement(
    val uuid: String,
    val idClient: Int,
    val uuidClient: String,
    val clientNom: String,
    val temps: Long,
    val montant: Double,
    val remarque: String,
    val latitude: Double,
    val longitude: Double,
    val etat: EtatVente,
    val message: String,
    val idBon: Int
)
