package com.velrenex.vento.inventaire

data class LigneVente(
    val idProduit: Int,
    val designation: String,
    val quantite: Double,
    val prix: Double,
    val promotion: Boolean,
    val tva: Double = 0.0,
    /** Numéros de série des produits sérialisés. */
    val numSeries: List<String> = emptyList(),
    /** Quantité offerte gratuitement. */
    val gratuit: Double = 0.0
) {
    /**
     * Rounded through Ventes.arrondir; neither gratuit nor tva is applied here.
     */
    val total get() = Ventes.arrondir(quantite * prix)
}
