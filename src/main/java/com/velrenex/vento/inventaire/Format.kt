package com.velrenex.vento.inventaire

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

/**
 * Formatage uniforme pour tout le logiciel. Les quantités utilisent une
 * virgule décimale et un espace fine (et non un point) pour les milliers.
 */
object Format {

    /**
     * French locale grouping, so thousands are separated by a space character rather than a point.
     */
    private val QUANTITE: NumberFormat = NumberFormat.getNumberInstance(Locale.FRANCE).apply {
        // Up to three decimals with trailing zeros dropped: 2.5 gives "2,5", 1.2345 gives "1,235".
        maximumFractionDigits = 3
        minimumFractionDigits = 0
    }

    private val ARGENT: NumberFormat = NumberFormat.getNumberInstance(Locale.FRANCE).apply {
        // Always exactly two decimals: 3.0 gives "3,00".
        maximumFractionDigits = 2
        minimumFractionDigits = 2
    }

    fun qte(v: Double): String = QUANTITE.format(v)

    fun argent(v: Double): String = ARGENT.format(v)

    fun date(ms: Long): String {
        // A timestamp of zero or below yields an empty string instead of a date.
        if (ms <= 0) return ""
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
    }

    fun heure(ms: Long): String {
        if (ms <= 0) return ""
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
    }

    /**
     * Lit un nombre saisi par l'utilisateur en tolérant les milliers : espace
     * (normale ou fine), virgule décimale française comme point. « 1 500,5 » et
     * « 1500.5 » donnent tous deux 1500.5.
     */
    fun nombre(texte: CharSequence?): Double? {
        val t = texte?.toString()
            ?.trim()
            ?.replace('\u00A0', ' ')   // espace insécable
            ?.replace(" ", "")     // espace fine des milliers
            ?.replace(',', '.')    // virgule décimale française
            ?: return null
        // Blank input gives null, and so does text that still fails to parse.
        if (t.isEmpty()) return null
        return t.toDoubleOrNull()
    }
    /** Valeur d'un champ (quantité, prix) sans séparateur de milliers : « 713,61 » ou « 713,5 ». */
    fun champ(v: Double): String {
        // Whole values below 1e9 print with no decimal part, so 12.0 gives "12"; others go through
        // QUANTITE.
        if (v == Math.floor(v) && Math.abs(v) < 1e9) return v.toLong().toString()
        // Strips grouping spaces so the field reads back through nombre: 713.61 gives "713,61".
        return QUANTITE.format(v).replace(" ", "").replace(" ", "")
    }

}
