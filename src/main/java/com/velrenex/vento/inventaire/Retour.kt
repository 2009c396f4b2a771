/*
 * Holds a goods return whose line quantities are summed on demand; depot above zero marks it a
 * transfer.
 */
package com.velrenex.vento.inventaire

data class Retour(
    val uuid: String,
    val temps: Long,
    val lignes: List<LigneVente>,
    val etat: EtatVente,
    val message: String,
    /** Dépôt de destination ; 0 hors transfert. */
    val depot: Int = 0,
    val depotNom: String = ""
) {
    val estTransfert: Boolean get() = depot > 0
    val quantite: Double get() = lignes.sumOf { it.quantite }
}
