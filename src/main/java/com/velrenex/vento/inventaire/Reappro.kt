package com.velrenex.vento.inventaire

/**
 * Réapprovisionnement : lignes proposées pour un fournisseur, chargées sur une session.
 */
object Reappro {

    fun pour(base: BaseLocale, idFournisseur: Int): List<LigneReappro> =
        // Un fournisseur choisi : ses lignes. À défaut (ou si elles sont vides),
        // on retombe sur la liste sans fournisseur.
        if (idFournisseur > 0) base.reappro(idFournisseur).ifEmpty { base.reappro() }
        else base.reappro()

    /**
     * Charge les lignes du fournisseur sur une session. Une ligne déjà présente
     * est fixée à la quantité proposée ; sinon la ligne est cumulée.
     */
    fun charger(base: BaseLocale, session: Long, idFournisseur: Int): Int {
        // No fallback to the list without a supplier here, unlike pour.
        val lignes = base.reappro(idFournisseur)
        for (l in lignes) {
            val existante = base.ligneExistante(session, l.idProduit, l.code)
            // An existing line is overwritten, not added to, and keeps its sale price.
            if (existante != null) base.fixerLigne(existante.id, l.quantite, l.prixAchat, null, existante.prixVente)
            else base.cumuler(session, l.idProduit, l.code, l.designation, l.quantite, l.prixAchat, l.stock)
        }
        // Counts updated and new lines together.
        return lignes.size
    }
}
