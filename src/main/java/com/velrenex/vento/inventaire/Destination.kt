package com.velrenex.vento.inventaire

import org.json.JSONArray
import org.json.JSONObject

/** Une destination, identifiée par son id et son nom. */
data class Destination(val id: Int, val nom: String) {
    companion object {
        /** Lit une liste JSON, en écartant les lignes sans objet ou sans id positif. */
        fun liste(tableau: JSONArray?): List<Destination> {
            if (tableau == null) {
                return emptyList()
            }
            val resultat = mutableListOf<Destination>()
            for (i in 0 until tableau.length()) {
                val objet = tableau.optJSONObject(i) ?: continue
                // optInt gives 0 for a missing or non-numeric id, so the id <= 0 test also drops
                // those rows.
                val id = objet.optInt("id")
                if (id <= 0) {
                    continue
                }
                // Duplicate ids are kept. A missing name becomes an empty string.
                resultat += Destination(id, objet.optString("nom").trim())
            }
            return resultat
        }

        /** Sérialise la liste (id et nom). */
        fun json(l: List<Destination>): JSONArray = JSONArray().apply {
            for (destination in l) {
                put(JSONObject().put("id", destination.id).put("nom", destination.nom))
            }
        }
    }
}
