package com.velrenex.vento.inventaire

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ordre de comptage reçu du bureau : quoi compter, et où.
 */
data class ComptagePrevu(
    val id: Int,
    val nom: String,
    val depot: Int,
    val depotNom: String,
    val aveugle: Boolean,
    val familles: List<String>,
    /** ids de produits à compter ; vide quand aucun produit n'est listé. */
    val produits: Set<Int>
) {
    /** Hors plan au sens strict : le bureau a listé des produits, et celui-là n'y est pas. */
    fun horsPlan(idProduit: Int): Boolean = produits.isNotEmpty() && idProduit !in produits

    /**
     * Uses the same keys that depuis reads, so an entry with a positive id survives a round trip.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("nom", nom).put("depot", depot)
        .put("depot_nom", depotNom).put("aveugle", aveugle)
        .put("familles", JSONArray(familles)).put("produits", JSONArray(produits.toList()))

    companion object {
        /** Lecture tolérante : champs absents, types flous. */
        fun depuis(o: JSONObject?): ComptagePrevu? {
            o ?: return null
            // A missing, zero or negative id rejects the whole entry.
            val id = o.optInt("id").takeIf { it > 0 } ?: return null
            val familles = mutableListOf<String>()
            o.optJSONArray("familles")?.let { a ->
                for (i in 0 until a.length()) a.optString(i)?.takeIf { it.isNotBlank() }?.let(familles::add)
            }
            val produits = mutableSetOf<Int>()
            // optInt gives 0 for non-numbers, so bad ids are dropped; an all-bad list leaves
            // produits empty, and horsPlan is then false for every product.
            o.optJSONArray("produits")?.let { a ->
                for (i in 0 until a.length()) a.optInt(i).takeIf { it > 0 }?.let(produits::add)
            }
            return ComptagePrevu(
                id, o.optString("nom"), o.optInt("depot", 1), o.optString("depot_nom"),
                o.optBoolean("aveugle"), familles, produits
            )
        }

        // Blank text or malformed JSON gives null instead of throwing.
        fun depuisTexte(texte: String?): ComptagePrevu? = texte?.takeIf { it.isNotBlank() }
            ?.let { runCatching { depuis(JSONObject(it)) }.getOrNull() }

        fun liste(a: JSONArray?): List<ComptagePrevu> = buildList {
            if (a == null) return@buildList
            // Invalid entries are skipped and the rest kept; a null array gives an empty list.
            for (i in 0 until a.length()) depuis(a.optJSONObject(i))?.let(::add)
        }

        fun json(liste: List<ComptagePrevu>): JSONArray =
            JSONArray().also { a -> liste.forEach { a.put(it.json()) } }
    }
}
