package com.velrenex.vento.inventaire

/**
 * Quantités vendues, retournées et rendues par produit, pour recomposer le
 * stock à partir du stock catalogue.
 */
class EcartsStock(
    val vendu: Map<Int, Double>,
    val retourne: Map<Int, Double>,
    val rendu: Map<Int, Double>,
) {
    /** Le stock recomposé d'un produit, depuis son stock catalogue. */
    fun stock(idProduit: Int, stockCatalogue: Double) =
        stockCatalogue - (vendu[idProduit] ?: 0.0) -
                (retourne[idProduit] ?: 0.0) + (rendu[idProduit] ?: 0.0)
}
