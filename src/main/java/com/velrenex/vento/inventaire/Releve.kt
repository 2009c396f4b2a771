/*
 * Derives a rounded amount and a ticket label for a client movement, each chosen by its type
 * string.
 */
package com.velrenex.vento.inventaire

object Releve {

    fun montant(m: MouvementClient): Double {
        // Returns and credit notes use montant when positive, otherwise negated effet (effet -12.5
        // gives 12.5); unknown types use absolute effet.
        val valeur = when (m.type) {
            "vente"      -> m.total
            "ristourne"  -> m.versement - m.rendue
            "versement" -> (m.versement - m.rendue) + m.fidelite
            "retour", "avoir" -> if (m.montant > 0) m.montant else -m.effet
            else -> Math.abs(m.effet)
        }
        return Ventes.arrondir(valeur)
    }

    fun libelleTicket(m: MouvementClient): String = when (m.type) {
        "vente"      -> if (m.numero > 0) "VENTE N${m.numero}" else "TICKET ${m.reference}"
        "ristourne"  -> "RISTOURNE"
        "ecart"      -> "AUTRES MVTS MAGASIN"
        "retour"     -> if (m.numero > 0) "RETOUR BON ${m.numero}" else "RETOUR ${m.remarque}"
        "avoir"      -> "AVOIR N${m.numero}"
        else         -> "VERSEMENT"
    }
}
