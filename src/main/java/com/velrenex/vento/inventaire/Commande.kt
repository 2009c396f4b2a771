package com.velrenex.vento.inventaire

/**
 * Une commande : ce que le client demande, à livrer un jour donné, sous une référence.
 */
data class Commande(
    val uuid: String,
    val reference: String,
    val idClient: Int,
    val uuidClient: String,
    val clientNom: String,
    val temps: Long,
    /** Jour de livraison au format `yyyy-MM-dd` (ISO), vide s'il n'y en a pas. */
    val livraison: String,
    val remarque: String,
    val total: Double,
    val lignes: List<LigneVente>,
    val etat: EtatVente,
    val message: String,
    /** Numéro de la commande ; n'est affiché que s'il est positif. */
    val numero: Int,
    val statut: String,
    val tempsStatut: Long,
) {
    /**
     * Status values compared as plain strings. enCours treats any other string as in progress,
     * while connu rejects it.
     */
    companion object {
        const val NOUVELLE = "NOUVELLE"
        const val VUE = "VUE"
        const val PREPAREE = "PREPAREE"
        const val LIVREE = "LIVREE"
        const val ANNULEE = "ANNULEE"
    }
}
