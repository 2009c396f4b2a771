package com.velrenex.vento.inventaire

/** Stock : ses lignes, l'état du catalogue et les totaux arrondis. */
class MonStock(val lignes: List<LigneStock>, val articlesCatalogue: Int, val dateCatalogue: Long) {
    val references: Int get() = lignes.size
    val quantite: Double get() = Ventes.arrondir(lignes.sumOf { it.quantite })
    val valeurVente: Double get() = Ventes.arrondir(lignes.sumOf { it.quantite * it.prix })
    val valeurAchat: Double get() = Ventes.arrondir(lignes.sumOf { it.quantite * it.prixAchat })
}
