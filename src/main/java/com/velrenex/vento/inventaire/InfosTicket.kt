package com.velrenex.vento.inventaire

import org.json.JSONObject

/**
 * L'en-tête personnalisable du ticket.
 * Les champs texte sont relus sans espaces superflus ; un texte absent ou
 * illisible donne [VIDE].
 */
data class InfosTicket(
    val rs: String,        // raison sociale
    val activite: String,  // ligne métier en sous-titre
    val adresse: String,   // coordonnées
    val merci: String,     // message de remerciement
    val remarque: String,  // remarque libre
    val enteteFiscal: Boolean, // inscrit les références fiscales en tête
    val fiscal: String,    // le numéro / les références fiscales
    val timbreEspeces: Boolean = false, // timbre sur les règlements en espèces
) {
    /**
     * These keys are the ones depuis reads back, so the output round-trips, with text trimmed on
     * reading.
     */
    fun json(): JSONObject = JSONObject()
        .put("rs", rs).put("activite", activite).put("adresse", adresse)
        .put("merci", merci).put("remarque", remarque)
        .put("entete_fiscal", enteteFiscal).put("fiscal", fiscal)
        .put("timbre_especes", timbreEspeces)

    companion object {
        val VIDE = InfosTicket("", "", "", "", "", false, "", false)

        // Missing keys read as "" for text and false for both flags, so a partial object still
        // yields a complete header.
        fun depuis(o: JSONObject?): InfosTicket {
            if (o == null) return VIDE
            return InfosTicket(
                rs = o.optString("rs").trim(),
                activite = o.optString("activite").trim(),
                adresse = o.optString("adresse").trim(),
                merci = o.optString("merci").trim(),
                remarque = o.optString("remarque").trim(),
                enteteFiscal = o.optBoolean("entete_fiscal", false),
                fiscal = o.optString("fiscal").trim(),
                timbreEspeces = o.optBoolean("timbre_especes", false),
            )
        }

        // Blank or null text gives VIDE without parsing, and malformed JSON throws in the
        // JSONObject constructor, which runCatching turns into VIDE.
        fun depuisTexte(texte: String?): InfosTicket =
            if (texte.isNullOrBlank()) VIDE else runCatching { depuis(JSONObject(texte)) }.getOrDefault(VIDE)
    }
}
