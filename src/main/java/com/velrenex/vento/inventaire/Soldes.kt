package com.velrenex.vento.inventaire

/**
 * Effet des ventes, achats et retours sur les soldes des clients et des fournisseurs.
 * Tous les résultats passent par [Ventes.arrondir].
 */
object Soldes {

    /** Mode de paiement « à terme » (voir [ModePaiement.DEFAUTS]). */
    private const val A_TERME = 1

    /** Variation du solde client par une vente : ce qui reste dû (négatif si le client a versé plus). */
    fun effetVente(total: Double, versement: Double): Double = Ventes.arrondir(total - versement)

    /** Solde d'un client après une vente. */
    fun clientApres(soldeAvant: Double, total: Double, versement: Double): Double =
        Ventes.arrondir(soldeAvant + effetVente(total, versement))

    /** Solde d'un fournisseur après un achat : le reste à payer s'y ajoute. */
    fun fournisseurApres(soldeAvant: Double, total: Double, versement: Double): Double =
        Ventes.arrondir(soldeAvant + total - versement)

    /** Vrai pour un achat à terme : rien n'est versé au fournisseur. */
    fun achatATerme(modePaiement: Int): Boolean = modePaiement == A_TERME

    /** Versement d'un achat quand aucun n'a été saisi : rien à terme, sinon le total. */
    fun versementParDefaut(modePaiement: Int, total: Double): Double =
        if (achatATerme(modePaiement)) 0.0 else Ventes.arrondir(total)

    /**
     * Part d'un retour client qui vient en déduction de la dette : le retour rembourse d'abord
     * en espèces ce qui reste du versement de la vente ([versementVente] moins les retours
     * [dejaMis] auparavant sur la même vente), le surplus seul réduit le compte.
     */
    fun detteRetour(total: Double, versementVente: Double, dejaMis: Double): Double {
        val especes = (versementVente - dejaMis).coerceAtLeast(0.0)
        return Ventes.arrondir((total - especes).coerceAtLeast(0.0))
    }
}
