package com.velrenex.vento.inventaire

import org.json.JSONObject

/** Relais de synchronisation configuré à la liaison. */
data class Relais(val url: String, val magasin: String) {
    /** Configuré = on sait où poster et pour quel magasin. */
    val valide: Boolean get() = url.startsWith("http") && magasin.isNotBlank()

    companion object {
        // Returned for a missing object. It is never valid because its url is empty.
        val AUCUN = Relais("", "")
        fun depuis(o: JSONObject?): Relais = if (o == null) AUCUN else Relais(
            url = LienAppairage.normaliserPlateforme(o.optString("url")),
            magasin = o.optString("magasin").trim(),
        )
    }
}
