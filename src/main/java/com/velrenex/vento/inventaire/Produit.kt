package com.velrenex.vento.inventaire

/**
 * Un produit du catalogue.
 *
 * @property prix prix de vente courant
 * @property prixAchat prix d'achat courant
 * @property stock quantité en inventaire
 * @property codes codes-barres du produit
 * @property dernierPrix dernier prix d'achat connu
 * @property dernierFournisseur fournisseur du dernier prix
 * @property meilleurPrix le moins cher déjà payé
 * @property meilleurFournisseur fournisseur du meilleur prix
 * @property meilleurQuand horodatage du meilleur prix
 * @property promoPrix prix promo ; [promoDu] et [promoAu] bornent la période.
 *  Vide = pas de promo.
 * @property suivi produit suivi
 * @property prix2 deuxième niveau de prix
 * @property prix3 troisième niveau de prix
 * @property paliers paliers de prix
 * @property colissage colissage du produit
 * @property gratuits paliers de gratuité
 */
data class Produit(
    val id: Int,
    val designation: String,
    val famille: String,
    val prix: Double,
    val prixAchat: Double,
    val tva: Double,
    val poids: Boolean,
    val stock: Double,
    val codes: List<String>,
    val dernierPrix: Double = 0.0,
    val dernierFournisseur: String = "",
    val meilleurPrix: Double = 0.0,
    val meilleurFournisseur: String = "",
    val meilleurQuand: Long = 0,
    val promoPrix: Double = 0.0,
    val promoDu: String = "",
    val promoAu: String = "",
    val suivi: Boolean = false,
    val prix2: Double = 0.0,
    val prix3: Double = 0.0,
    val paliers: List<Pair<Double, Double>> = emptyList(),
    val colissage: Double = 0.0,
    val gratuits: List<Pair<Double, Double>> = emptyList()
) {
    /** Vrai si un meilleur prix fournisseur est connu pour ce produit. */
    val aMieuxAilleurs: Boolean
        get() = meilleurPrix > 0 && meilleurFournisseur.isNotEmpty()
}
