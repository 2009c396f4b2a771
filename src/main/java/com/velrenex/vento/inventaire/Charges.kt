package com.velrenex.vento.inventaire

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fabrique les **corps (JSON) des requêtes** envoyées à VENTO — pures, donc testables.
 *
 * Deux flux :
 *  - **Comptage** : ce que le dépôt compte (inventaire).
 *  - **Achat** : ce que le dépôt REÇOIT d'un fournisseur.
 */
object Charges {

    /** Corps de la requête comptage. Sans prix : seules les lignes à quantité positive sont jointes. */
    fun comptage(session: Session, lignes: List<Ligne>): String {
        val arr = JSONArray()
        for (ligne in lignes) {
            // Lines at zero or negative quantity are dropped. An empty list still sends "lignes":
            // [].
            if (ligne.quantite <= 0) continue
            arr.put(
                JSONObject()
                    .put("id", ligne.idProduit)
                    .put("code", ligne.code)
                    .put("designation", ligne.designation)
                    .put("quantite", ligne.quantite)
                    .put("heure", ligne.heure),
            )
        }
        return JSONObject()
            .put("depot", session.depot)
            .put("zone", session.zone)
            .put("lignes", arr)
            .toString()
    }

    /** Corps de la requête achat. `prix_vente` et la `photo` ne sont joints QUE s'ils sont fournis.
     *
     *  Le flag `renommer` est posé quand la désignation saisie, non vide, diffère du nom catalogue
     *  de l'article (comparaison après `trim`, sans tenir compte de la casse). Le versement est
     *  calculé sur le total `quantite × prix_achat` des lignes à quantité positive. */
    fun achat(session: Session, lignes: List<Ligne>, nomCatalogue: (Int) -> String? = { null }): String {
        val arr = JSONArray()
        for (ligne in lignes) {
            if (ligne.quantite <= 0) continue
            val o = JSONObject()
                .put("id", ligne.idProduit)
                .put("code", ligne.code)
                .put("designation", ligne.designation)
                .put("quantite", ligne.quantite)
                .put("prix_achat", ligne.prixAchat)
                .put("heure", ligne.heure)
            // prix_vente is left out when it is zero or negative.
            if (ligne.prixVente > 0) o.put("prix_vente", ligne.prixVente)
            if (!ligne.photo.isNullOrEmpty()) o.put("photo", ligne.photo)
            // Lines with idProduit ≤ 0 are never looked up and never get renommer.
            val catalogue = if (ligne.idProduit > 0) nomCatalogue(ligne.idProduit) else null
            // A blank designation never sets renommer. Trim and case are ignored, so " Lait "
            // against "LAIT" sets no flag.
            if (catalogue != null && ligne.designation.isNotBlank() &&
                !ligne.designation.trim().equals(catalogue.trim(), ignoreCase = true)
            ) {
                o.put("renommer", true)
            }
            arr.put(o)
        }
        // The total uses the same quantite > 0 filter as the joined lines, so versement covers
        // only the sent lines. For example, 3 × 100 plus a line of -1 × 50 gives 300.
        val total = lignes.filter { it.quantite > 0 }.sumOf { it.quantite * it.prixAchat }
        return JSONObject()
            .put("session", session.uuid)
            .put("fournisseur", session.fournisseur)
            .put("id_fournisseur", session.idFournisseur)
            .put("reference", session.reference)
            .put("mode_paiement", session.modePaiement)
            .put("versement", session.versementEffectif(total))
            .put("depot", session.depot)
            .put("lignes", arr)
            .toString()
    }

    /** Libellés du message de réception : la FORME du message (pluriel, ponctuation, suite selon
     *  le type de session) en paramètres injectés — donc testable sans contexte Android. */
    class TextesReception(
        val lignes: (Int) -> String,
        val codes: (Int) -> String,
        val suiteAchat: String,
        val suiteInventaire: String,
        val separateur: String = ", ",
    ) {
        companion object {
            /** Libellés français par défaut. */
            val FRANCAIS = TextesReception(
                lignes = { n -> if (n > 1) "$n lignes reçues" else "$n ligne reçue" },
                codes = { n -> if (n > 1) "$n codes inconnus" else "$n code inconnu" },
                suiteAchat = " — à verser dans un bon (Achats › Achats mobiles)",
                suiteInventaire = " — à appliquer dans Inventaires › Comptages mobiles",
            )
        }
    }

    /** Message de fin de réception : nombre de lignes reçues, codes inconnus s'il y en a, puis la
     *  suite propre au type de session. */
    fun messageReception(reponse: JSONObject, type: TypeSession, t: TextesReception = TextesReception.FRANCAIS): String {
        // A missing "recues" counts as 0, which gives "0 ligne reçue" in French.
        val recues = reponse.optInt("recues", 0)
        val inconnus = reponse.optJSONArray("inconnus")
        return buildString {
            append(t.lignes(recues))
            // The unknown-codes part is added only when "inconnus" is present and non-empty.
            if (inconnus != null && inconnus.length() > 0) append(t.separateur).append(t.codes(inconnus.length()))
            // Any type other than ACHAT gets the inventory follow-up.
            append(if (type == TypeSession.ACHAT) t.suiteAchat else t.suiteInventaire)
        }
    }
}
