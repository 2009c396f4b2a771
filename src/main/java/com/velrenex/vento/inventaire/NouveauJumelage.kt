package com.velrenex.vento.inventaire

/**
 * Réaction à un changement de jumelage : vide les ventes locales liées à l'ancien jeton.
 */
object NouveauJumelage {

    class Bilan(val nettoye: Boolean, val perdues: Int)

    /** À appeler quand le jeton du pairage stocké change. */
    fun nettoyer(base: BaseLocale, reglages: Reglages): Bilan {
        val nouveauJeton = reglages.jeton

        // Jeton vide ou déjà connu des ventes : rien à faire.
        if (nouveauJeton.isEmpty() || nouveauJeton == reglages.ventesJeton)
            return Bilan(nettoye = false, perdues = 0)

        val sansHistorique = reglages.ventesJeton.isEmpty()

        // Même vendeur, même dépôt et même serveur que lors des ventes enregistrées.
        val memeCompte =
            reglages.vendeur &&
                reglages.profil.depot > 0 &&
                reglages.profil.depot == reglages.ventesDepot &&
                reglages.serveur == reglages.ventesServeur

        /**
         * The flag is true when the current account matches the one the sales were recorded under,
         * or when no sales token was ever recorded.
         */
        val perdues = base.viderVentes(memeCompte || sansHistorique)

        /**
         * This runs only after viderVentes returns, so if it throws, the recorded sales token is
         * left unchanged.
         */
        reglages.noterVentes(nouveauJeton)
        return Bilan(nettoye = true, perdues = perdues)
    }
}
