/*
 * Holds a register's profile: its modules, depot, seller and rights. json() writes it with
 * snake_case keys, and depuis/depuisTexte read the same keys back, so the two sides must keep the
 * same key names. Reading fills any gaps with defaults and with MAGASIN's modules.
 */
package com.velrenex.vento.inventaire

import org.json.JSONArray
import org.json.JSONObject

/**
 * Profil de la caisse : modules accessibles, dépôt, vendeur et droits.
 *
 * [depot] = l'ID magasin que ce téléphone doit utiliser.
 */
data class Profil(
    val modules: List<String>,
    val depot: Int,
    val depotNom: String,
    val codeDepot: String,
    val vendeur: String,
    val caisse: String,
    val niveauPrix: Int,
    val prixModifiable: Boolean,
    val remisePermise: Boolean,
    val clientsCreables: Boolean,
    // ── Droits de mouvement de stock ────────────────────────────────────────────────
    /** Droit d'envoyer un transfert. */
    val transfertPermis: Boolean = false,
    /** Module « séries » activé. */
    val moduleSeries: Boolean = false,
) {
    /** Le profil a-t-il le module « ventes » ? */
    val estVendeur: Boolean get() = module("ventes")

    /**
     * The match ignores case, so "Ventes" and "ventes" both pass; estVendeur relies on this.
     */
    fun module(m: String) = modules.any { it.equals(m, ignoreCase = true) }

    fun json(): JSONObject = JSONObject()
        .put("modules", JSONArray(modules))
        .put("depot", depot)
        .put("depot_nom", depotNom)
        .put("code_depot", codeDepot)
        .put("vendeur", vendeur)
        .put("caisse", caisse)
        .put("niveau_prix", niveauPrix)
        .put("prix_modifiable", prixModifiable)
        .put("remise_permise", remisePermise)
        .put("clients_creables", clientsCreables)
        .put("transfert_permis", transfertPermis)
        .put("module_series", moduleSeries)

    companion object {
        /** Téléphone MAGASIN : profil par défaut, aussi source des modules de secours. */
        val MAGASIN = Profil(listOf("inventaire", "achats", "tableau"), 0, "", "", "", "", 1, false, false, false)

        // Returns null only for a null object. Missing keys fall back to defaults: optInt gives 0
        // for depot, optString gives empty text, and the booleans become false.
        fun depuis(o: JSONObject?): Profil? {
            if (o == null) return null
            val modules = buildList {
                val arr = o.optJSONArray("modules")
                if (arr != null) for (i in 0 until arr.length()) {
                    // Entries are trimmed and lowercased, and blank ones are dropped; e.g. ["
                    // Ventes ", ""] gives ["ventes"]. If no entry remains, MAGASIN's three modules
                    // are used instead.
                    arr.optString(i).trim().lowercase().takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }.ifEmpty { MAGASIN.modules }
            // niveauPrix is clamped to 1..3, so 0 becomes 1 and 5 becomes 3; an absent key gives
            // 1.
            return Profil(
                modules = modules,
                depot = o.optInt("depot"),
                depotNom = o.optString("depot_nom").trim(),
                codeDepot = o.optString("code_depot").trim(),
                vendeur = o.optString("vendeur").trim(),
                caisse = o.optString("caisse").trim(),
                niveauPrix = o.optInt("niveau_prix", 1).coerceIn(1, 3),
                prixModifiable = o.optBoolean("prix_modifiable", false),
                remisePermise = o.optBoolean("remise_permise", false),
                clientsCreables = o.optBoolean("clients_creables", false),
                transfertPermis = o.optBoolean("transfert_permis", false),
                moduleSeries = o.optBoolean("module_series", false),
            )
        }

        // Blank text, or text that fails to parse as JSON, yields null instead of throwing.
        fun depuisTexte(texte: String?): Profil? =
            if (texte.isNullOrBlank()) null else runCatching { depuis(JSONObject(texte)) }.getOrNull()
    }
}
