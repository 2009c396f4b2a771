package com.velrenex.vento.inventaire

/**
 * Une ligne d'état de stock — produit, famille, prix de vente,
 * stock actuel et sa valeur (quantité × prix de vente).
 */
class LigneStock(
    val idProduit: Int,
    val designation: String,
    val famille: String,
    val prix: Double,
    val prixAchat: Double,
    val quantite: Double
) {
    /**
     * Uses the sale price, not prixAchat: 4 × 2.5 gives 10.0.
     */
    val valeur get() = quantite * prix
}
