package com.velrenex.vento.inventaire

/**
 * Client publié par VENTO. Les champs ajoutés après les premiers ont des valeurs par défaut
 * neutres.
 */
data class Client(
    val id: Int,
    val uuid: String,
    val nom: String,
    val tel: String,
    val adresse: String,
    val solde: Double,           // créance brute ; l'affichage passe par [soldeActuel]
    val code: String,
    val comptoir: Boolean,       // client générique « Comptoir »
    val nouveau: Boolean,
    // (0.0, 0.0) = position inconnue
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val attente: Double = 0.0,   // montant en attente, ajouté au solde dans [soldeActuel]
    val plafond: Double = 0.0,   // plafond de crédit
    val echeance: String = "",
    val secteur: String = "",
    val jour: Int = 0,
    val ordre: Int = 0,
    val tarif: Int = 1,
    // Informations fiscales ("" = absent)
    val nif: String = "",
    val rc: String = "",         // Registre de commerce
    val ai: String = "",         // Article d'imposition
    val nis: String = "",        // Numéro d'Identification Statistique
) {
    /** Solde augmenté du montant en attente, arrondi. */
    val soldeActuel: Double get() = Ventes.arrondir(solde + attente)

    /** Vrai si le point (latitude, longitude) du client est connu. */
    val localise: Boolean get() = Position.Point(latitude, longitude).connue

    /** Libellé affiché : « Comptoir » pour le client générique, sinon le nom. */
    val libelle: String get() = if (comptoir) "Comptoir" else nom
}
