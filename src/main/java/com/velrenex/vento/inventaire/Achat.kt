package com.velrenex.vento.inventaire

// Règles de prix de vente pour une ligne d'achat.

object Achat {
    /**
     * Tolerance for treating two prices as equal: with 100.00 in the catalogue, a typed 100.004
     * counts as unchanged and yields 0, while 100.01 is kept.
     */
    private const val PRES = 0.005

    /**
     * Prix de vente à retenir pour une ligne d'achat.
     *
     * @param saisi         prix de vente saisi sur la ligne.
     * @param prixCatalogue prix de vente actuel du produit.
     * @param produitConnu  vrai si le produit existe déjà.
     * @return 0 si rien n'est saisi, ou si le produit est connu et que le prix saisi
     *         est égal au prix catalogue à [PRES] près ; sinon le prix saisi.
     */
    fun prixVenteRetenu(saisi: Double, prixCatalogue: Double, produitConnu: Boolean): Double {
        // Aucun prix saisi → 0.
        if (saisi <= 0) return 0.0
        // Produit connu et prix saisi (quasi) égal au prix catalogue → 0.
        if (produitConnu && Math.abs(saisi - prixCatalogue) < PRES) return 0.0
        return saisi
    }
    // Prix de vente à afficher : celui de la ligne, sinon celui du catalogue, sinon 0.
fun prixVenteAffiche(prixLigne: Double, prixCatalogue: Double): Double = when {
    // Zero or negative line prices fall through to the catalogue price, and a non-positive
    // catalogue price also gives 0.
    prixLigne > 0 -> prixLigne
    prixCatalogue > 0 -> prixCatalogue
    else -> 0.0

}
}
