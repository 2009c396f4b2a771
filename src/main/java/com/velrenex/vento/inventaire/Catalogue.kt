/*
 * Converts JSON text from the server into app objects. `analyser` builds a `Recu` holding the
 * products, the uppercased series table, the named suppliers, the depots, the payment modes and
 * the optional `integres` set. It reuses `depots`, `modesPaiement` and `Ventes.paliers` for the
 * nested arrays. Entries that are not objects are skipped, and absent fields fall back to zero,
 * empty or false. Other helpers read a single product, restock lines and a pairing QR code.
 */
package com.velrenex.vento.inventaire

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ===== Catalogue =====

object Catalogue {

    /**
     * `integres` is null when the key is absent. It is an empty set when the array is present but
     * holds only blank strings, so callers can tell "not sent" apart from "none".
     */
    class Recu(
        val magasin: String,
        val monnaie: String,
        val heure: Long,
        val depot: Int,
        val produits: List<Produit>,
        val fournisseurs: List<Fournisseur>,
        val depots: List<Depot>,
        val modesPaiement: List<ModePaiement>,
        val integres: Set<String>? = null,
        val moduleSeries: Boolean = false,
        val series: Map<String, Int> = emptyMap(),
    )

    @Throws(JSONException::class)
    fun analyser(json: String): Recu {
        /**
         * Only this constructor can throw the declared `JSONException` (text that is not a JSON
         * object). Every later read uses `opt*`, which returns a fallback instead.
         */
        val d = JSONObject(json)
        val produits = mutableListOf<Produit>()
        val liste = d.optJSONArray("produits") ?: JSONArray()
        for (i in 0 until liste.length()) {
            // An entry that is not an object, such as a number or null, is silently skipped rather
            // than aborting the whole catalogue.
            val p = liste.optJSONObject(i) ?: continue
            val codes = mutableListOf<String>()
            p.optJSONArray("codes")?.let { c ->
                for (j in 0 until c.length()) {
                    // Each barcode is trimmed, and blank ones are dropped so they never match an
                    // empty scan.
                    c.optString(j).trim().ifEmpty { null }?.let { codes.add(it) }
                }
            }
            // Missing or non-numeric fields become 0.0, "" or false. For example, a product
            // without "prix" ends up with price 0.0.
            produits.add(
                Produit(
                    id = p.optInt("id"),
                    designation = p.optString("designation").trim(),
                    famille = p.optString("famille").trim(),
                    prix = p.optDouble("prix", 0.0),
                    prixAchat = p.optDouble("prix_achat", 0.0),
                    tva = p.optDouble("tva", 0.0),
                    poids = p.optBoolean("poids", false),
                    stock = p.optDouble("stock", 0.0),
                    codes = codes,
                    dernierPrix = p.optDouble("dernier_prix", 0.0),
                    dernierFournisseur = p.optString("dernier_fournisseur").trim(),
                    meilleurPrix = p.optDouble("meilleur_prix", 0.0),
                    meilleurFournisseur = p.optString("meilleur_fournisseur").trim(),
                    meilleurQuand = p.optLong("meilleur_quand", 0L),
                    promoPrix = p.optDouble("promo_prix", 0.0),
                    promoDu = p.optString("promo_du").trim(),
                    promoAu = p.optString("promo_au").trim(),
                    suivi = p.optBoolean("suivi", false),
                    prix2 = p.optDouble("prix2", 0.0),
                    prix3 = p.optDouble("prix3", 0.0),
                    paliers = Ventes.paliers(p.optJSONArray("paliers")),
                    colissage = p.optDouble("colissage", 0.0),
                    gratuits = Ventes.paliers(p.optJSONArray("gratuits")))
            )
        }
        val series = mutableMapOf<String, Int>()
        d.optJSONArray("series")?.let { s ->
            for (i in 0 until s.length()) {
                val o = s.optJSONObject(i) ?: continue
                // Names are normalised for lookup. Example: {"n":" ab ","id":3} is stored as "AB"
                // → 3. Duplicate names keep the last id.
                val nom = o.optString("n").trim().uppercase()
                val id = o.optInt("id")
                // Entries with a blank name or an id of zero or less are discarded.
                if (nom.isNotEmpty() && id > 0) series[nom] = id
            }
        }

        val fournisseurs = mutableListOf<Fournisseur>()
        val fs = d.optJSONArray("fournisseurs") ?: JSONArray()
        for (i in 0 until fs.length()) {
            val f = fs.optJSONObject(i) ?: continue
            val nom = f.optString("nom").trim()
            // Unnamed suppliers are dropped. Depots, by contrast, are kept even with a blank name.
            if (nom.isNotEmpty()) {
                fournisseurs.add(Fournisseur(f.optInt("id"), nom, f.optDouble("solde", 0.0)))
            }
        }

        /**
         * Missing "magasin" gives "", a missing "monnaie" gives "DA", and a missing "heure" or
         * "depot" gives 0.
         */
        return Recu(
            magasin = d.optString("magasin"),
            monnaie = d.optString("monnaie", "DA"),
            heure = d.optLong("heure"),
            depot = d.optInt("depot"),
            produits = produits,
            fournisseurs = fournisseurs,
            depots = depots(d.optJSONArray("depots")),
            modesPaiement = modesPaiement(d.optJSONArray("modes_paiement")),
            integres = d.optJSONArray("integres")?.let { tab ->
                (0 until tab.length()).map { tab.optString(it).trim() }
                    .filter { it.isNotEmpty() }.toSet()
            },
            moduleSeries = d.optBoolean("module_series", false),
            series = series
        )
    }

    // Modes de paiement nommés ; les entrées sans nom sont écartées.
    fun modesPaiement(liste: JSONArray?): List<ModePaiement> {
        val resultat = mutableListOf<ModePaiement>()
        // A null array yields zero iterations, so the `!!` on the next line is only reached when
        // `liste` is non-null.
        for (i in 0 until (liste?.length() ?: 0)) {
            val m = liste!!.optJSONObject(i) ?: continue
            val nom = m.optString("nom").trim()
            if (nom.isNotEmpty()) resultat.add(ModePaiement(m.optInt("id"), nom))
        }
        return resultat
    }

    // Dépôts du compte ; liste vide si le tableau est absent.
    fun depots(liste: JSONArray?): List<Depot> {
        val resultat = mutableListOf<Depot>()
        for (i in 0 until (liste?.length() ?: 0)) {
            val d = liste!!.optJSONObject(i) ?: continue
            // The depot is kept even if its name is blank, and "principal" defaults to false.
            resultat.add(Depot(d.optInt("id"), d.optString("nom").trim(), d.optBoolean("principal", false)))
        }
        return resultat
    }

    // Un produit isolé, sous la même forme que les entrées du catalogue.
    fun produit(o: JSONObject) = Produit(
        id = o.optInt("id"),
        designation = o.optString("designation").trim(),
        famille = o.optString("famille").trim(),
        prix = o.optDouble("prix", 0.0),
        prixAchat = o.optDouble("prix_achat", 0.0),
        tva = 0.0,
        poids = o.optBoolean("poids", false),
        stock = o.optDouble("stock", 0.0),
        codes = listOf(o.optString("code").trim()).filter { it.isNotEmpty() },
        suivi = o.optBoolean("suivi", false))

    // Lignes de réapprovisionnement ; les quantités nulles ou négatives sont ignorées.
    @Throws(JSONException::class)
    fun reappro(json: String): List<LigneReappro> {
        // A payload without "lignes" returns an empty list, but text that is not a JSON object
        // still throws.
        val lignes = JSONObject(json).optJSONArray("lignes") ?: return emptyList()
        val resultat = mutableListOf<LigneReappro>()
        for (i in 0 until lignes.length()) {
            val o = lignes.optJSONObject(i) ?: continue
            val q = o.optDouble("quantite", 0.0)
            // A missing "quantite" reads as 0.0 and is skipped like any zero or negative quantity.
            if (q <= 0) continue
            resultat.add(LigneReappro(
                idProduit = o.optInt("id"),
                code = o.optString("code").trim(),
                designation = o.optString("designation").trim(),
                quantite = q,
                prixAchat = o.optDouble("prix_achat", 0.0),
                stock = o.optDouble("stock", 0.0),
                idFournisseur = o.optInt("id_fournisseur"),
                fournisseur = o.optString("fournisseur").trim()))
        }
        return resultat
    }

    // QR de liaison : adresse (commençant par http) et code, ou null si illisible.
    fun lireQr(texte: String): Pair<String, String>? {
        // Any parse failure is caught, so a non-JSON QR returns null instead of throwing.
        return try {
            val d = JSONObject(texte.trim())
            val racine = d.optString("vento").trim()
            val code = d.optString("code").trim()
            if (racine.startsWith("http") && code.isNotEmpty()) racine to code else null
        } catch (e: Exception) {
            null
        }
    }
}
