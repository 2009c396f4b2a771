/*
 * Holds one product line with quantity, purchase price, stock and the supplier's id and name.
 */
package com.velrenex.vento.inventaire

data class LigneReappro(
    val idProduit: Int,
    val code: String,
    val designation: String,
    val quantite: Double,
    val prixAchat: Double,
    val stock: Double,
    val idFournisseur: Int,
    val fournisseur: String
)
