/*
 * Holds one sale as immutable data; stamp, location, cheque and order fields have defaults so
 * callers may omit them.
 */
package com.velrenex.vento.inventaire

data class Vente(
    val uuid: String,
    val reference: String,
    val temps: Long,
    val idClient: Int,
    val uuidClient: String,
    val clientNom: String,
    val mode: String,
    val remise: Double,
    val versement: Double,
    val rendu: Double,
    val total: Double,
    val nbLignes: Int,
    val etat: EtatVente,
    val idBon: Int,
    val code: String,
    val message: String,
    val envoye: Long,
    val imprime: Boolean,
    val timbre: Double = 0.0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val chequeNumero: String = "",
    val chequeBanque: String = "",
    val chequeEcheance: String = "",
    val commande: String = "",
) {
    /**
     * Both flags compare mode exactly and case-sensitively, so "Terme" yields false; terme and
     * banque can never both be true.
     */
    val terme get() = mode == "terme"
    val banque get() = mode == "cheque" || mode == "virement"
}
