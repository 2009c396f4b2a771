package com.velrenex.vento.inventaire

/** Une livraison pour un client, avec ses lignes de vente. */
data class Livraison(
    val uuid: String,
    val numero: Int,
    val reference: String,
    val idClient: Int,
    val uuidClient: String,
    val clientNom: String,
    val livraison: String,
    val remarque: String,
    val total: Double,
    val lignes: List<LigneVente>,
    val prisePar: String,
)
