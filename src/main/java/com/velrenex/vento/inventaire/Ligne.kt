/*
 * Holds one session line: product, quantity, prices, stock, time and optional photo.
 */
package com.velrenex.vento.inventaire

data class Ligne(
    val id: Long,
    val session: Long,
    val idProduit: Int,
    val code: String,
    val designation: String,
    val quantite: Double,
    val prixAchat: Double,
    val prixVente: Double,
    val stock: Double,
    val heure: Long,
    val photo: String? = null
) {
    /**
     * True when idProduit is zero or negative.
     */
    val inconnu get() = idProduit <= 0
}
