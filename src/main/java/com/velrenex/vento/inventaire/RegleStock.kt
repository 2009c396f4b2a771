package com.velrenex.vento.inventaire

import org.json.JSONArray

/**
 * Règle qui décide si un mouvement entre dans le stock au comptoir, en un seul endroit.
 */
object RegleStock {

    /** Délai de grâce : un mouvement jusqu'à 6 jours avant la date du catalogue reste examiné. */
    const val FENETRE_S = 6L * 24 * 3600

    /** Clé de méta des uuid déjà intégrés au catalogue. */
    const val META = "catalogue_integres"

    /**
     * Vrai si le mouvement entre dans le stock au comptoir.
     *
     * [integres] est l'ensemble des uuid que le catalogue a déjà comptés. S'il manque,
     * seule la date (ou l'attente d'envoi) décide.
     */
    fun aCompter(
        temps: Long,
        uuid: String,
        refuse: Boolean,
        enAttente: Boolean,
        depuis: Long,
        integres: Set<String>?,
    ): Boolean =
        if (refuse) false
        else if (integres != null) temps > depuis - FENETRE_S && uuid !in integres
        else temps > depuis || enAttente

    /** Tableau JSON d'uuid stocké par le catalogue ; null s'il est absent ou illisible. */
    fun lire(valeur: String?): Set<String>? = when {
        // Null and blank both mean no list, which sends aCompter to its date-only branch. A
        // readable but empty array gives an empty set, not null.
        valeur.isNullOrBlank() -> null
        else -> runCatching {
            // Malformed JSON makes runCatching yield null. Empty entries are dropped.
            val j = JSONArray(valeur)
            (0 until j.length()).map(j::optString).filter(String::isNotEmpty).toSet()
        }.getOrNull()
    }
}

/** Quantités vendues, rendues et retournées non encore intégrées au catalogue,
 *  par produit (ou pour un seul produit). */
fun BaseLocale.ecartsStock(idProduit: Int? = null): EcartsStock {
    // dateCatalogue is in milliseconds. Document times and FENETRE_S are compared in seconds.
    val nourriJusque = dateCatalogue() / 1000
    val integres = RegleStock.lire(meta(RegleStock.META))
    // The SQL lower bound must be at least as wide as aCompter's. With a uuid list it reaches back
    // 6 days (518 400 s), otherwise it is the catalogue date itself.
    val creuxS = (integres?.let { nourriJusque - RegleStock.FENETRE_S } ?: nourriJusque).toString()
    // idProduit is an Int, so only a number is spliced into the query.
    val filtre = if (idProduit == null) "" else " AND l.id_produit = $idProduit"

    // Somme des lignes de la table donnée dont le document passe la règle de comptage.
    fun sommeParTable(etats: String, table: String): Map<Int, Double> {
        val sommes = mutableMapOf<Int, Double>()
        readableDatabase.rawQuery(
            "SELECT d.uuid, d.temps, d.etat, l.id_produit, l.quantite + l.gratuit " +
                "FROM ventes_lignes l JOIN $table d ON d.uuid = l.uuid_vente " +
                "WHERE (d.temps > ? OR d.etat IN $etats)$filtre",
            arrayOf(creuxS),
        ).use { c -> while (c.moveToNext()) {
            // A null state counts as neither refused nor pending, leaving the decision to the
            // date.
            val e = c.getString(2) ?: ""
            // The query returns a superset, including pending rows of any age. aCompter makes the
            // final decision per document.
            if (RegleStock.aCompter(c.getLong(1), c.getString(0) ?: "", e == "REFUSEE",
                    e == "A_ENVOYER" || e == "DEPOSEE", nourriJusque, integres)
            ) sommes[c.getInt(3)] = (sommes[c.getInt(3)] ?: 0.0) + c.getDouble(4)
        } }
        return sommes
    }

    val vendu = sommeParTable("('A_ENVOYER','DEPOSEE')", "ventes")
    val rendu = sommeParTable("('A_ENVOYER','DEPOSEE')", "retours_clients")
    val retourne = HashMap<Int, Double>()
    // These returns are filtered in memory with the same rule and the same product filter as the
    // SQL tables.
    for (r in retours()) {
        if (!RegleStock.aCompter(r.temps, r.uuid, r.etat == EtatVente.REFUSEE,
                r.etat == EtatVente.A_ENVOYER || r.etat == EtatVente.DEPOSEE, nourriJusque, integres)
        ) continue
        for (l in r.lignes) if (idProduit == null || l.idProduit == idProduit)
            retourne[l.idProduit] = (retourne[l.idProduit] ?: 0.0) + l.quantite
    }
    return EcartsStock(vendu, retourne, rendu)
}
