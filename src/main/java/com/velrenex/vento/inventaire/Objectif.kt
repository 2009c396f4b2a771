/*
 * Holds a salesperson's monthly sales target and progress, read from JSON by depuis or depuisTexte
 * and written back by json. texte builds the display line and uses moisTexte to name the month in
 * the device locale.
 */
package com.velrenex.vento.inventaire

import android.content.Context
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

/**
 * L'objectif de vente du mois, et l'avancement sur le mois en cours.
 *
 * - [taux] : part variable.
 * - [base] : base de calcul de cette part.
 * - [commission] : commission à ce jour.
 */
data class Objectif(
    val mois: String,          // au format AAAA-MM
    val objectif: Double,
    val realise: Double,
    val pourcent: Double,      // d'atteinte de l'objectif
    val atteint: Boolean,
    val taux: Double,
    val base: Int,
    val commission: Double,
) {
    /**
     * Writes the same keys that depuis reads, so reading the result back gives an equal object.
     */
    fun json(): JSONObject = JSONObject()
        .put("mois", mois).put("objectif", objectif)
        .put("realise", realise).put("pourcent", pourcent)
        .put("atteint", atteint).put("taux", taux)
        .put("base", base).put("commission", commission)

    /**
     * If mois does not parse as a year-month, the raw mois text is returned unchanged instead of
     * throwing.
     */
    fun moisTexte(): String = runCatching {
        val month = YearMonth.parse(mois)
        month.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + month.year
    }.getOrDefault(mois)

    fun texte(c: Context, monnaie: String): String = buildString {
        // Amounts of 0.005 or less count as zero. With no target, only the amount achieved is
        // shown, and the reached mark is skipped.
        if (objectif > 0.005) {
            append(c.getString(R.string.vendeur_objectif, moisTexte(), Format.qte(pourcent),
                Format.argent(realise), Format.argent(objectif), monnaie))
            if (atteint) append(" · ").append(c.getString(R.string.vendeur_objectif_atteint))
        } else {
            append(c.getString(R.string.vendeur_realise, moisTexte(), Format.argent(realise), monnaie))
        }
        // The commission text is appended directly after the preceding text, with no separator
        // added here.
        if (commission > 0.005)
            append(c.getString(R.string.vendeur_objectif_commission, Format.argent(commission), monnaie))
    }

    companion object {
        fun depuis(o: JSONObject?): Objectif? {
            if (o == null) return null
            val objectif = o.optDouble("objectif", 0.0)
            val taux = o.optDouble("taux", 0.0)
            val commission = o.optDouble("commission", 0.0)
            // Returns null when target, rate and commission are all negligible. For example, an
            // object with only realise set yields no Objectif.
            if (objectif <= 0.005 && taux <= 0.0005 && commission <= 0.005) return null
            return Objectif(
                mois = o.optString("mois").trim(),
                objectif = objectif,
                realise = o.optDouble("realise", 0.0),
                pourcent = o.optDouble("pourcent", 0.0),
                atteint = o.optBoolean("atteint", false),
                taux = taux,
                base = o.optInt("base", 0),
                commission = commission,
            )
        }

        fun depuisTexte(texte: String?): Objectif? {
            if (texte.isNullOrBlank()) return null
            // Malformed JSON gives null instead of an exception.
            return runCatching { depuis(JSONObject(texte)) }.getOrNull()
        }
    }
}
