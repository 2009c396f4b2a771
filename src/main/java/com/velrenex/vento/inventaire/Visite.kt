package com.velrenex.vento.inventaire

/** Une visite : une rencontre avec un point de vente, vente ou pas. */
data class Visite(
    val uuid: String,
    val idClient: Int,
    val uuidClient: String,
    /** Copie du nom du client. */
    val clientNom: String,
    val temps: Long,
    /** SANS_VENTE, FERME ou ABSENT. */
    val resultat: String,
    val motif: String,
    val latitude: Double,
    val longitude: Double,
    val etat: EtatVente,
    val message: String,
) {
    /**
     * Values stored in resultat; libelle shows any other value with the no-sale label.
     */
    companion object {
        const val SANS_VENTE = "sans_vente"
        const val FERME = "ferme"
        const val ABSENT = "absent"
    }
}
