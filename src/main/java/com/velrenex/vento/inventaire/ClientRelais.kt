package com.velrenex.vento.inventaire

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client du relais : les requêtes partent vers le relais avec le jeton et le
 * magasin [Relais.magasin] en en-tête.
 */
class ClientRelais(private val relais: Relais, private val jeton: String) {

    private val base = relais.url.trimEnd(*charArrayOf())

    /** État du relais. */
    fun etat(): ClientVento.Reponse = requete("GET", "/relais/m/etat")

    /** Catalogue servi par le relais. */
    fun catalogue(): ClientVento.Reponse = requete("GET", "/relais/m/catalogue", lectureMs = 120_000)

    /** Transferts de stock entrants. */
    fun transferts(): ClientVento.Reponse = requete("GET", "/relais/m/transferts", lectureMs = 30_000)

    /** Dépose une mutation de genre `type` ; `json` = le payload construit
     *  localement. Lève IOException si le relais est injoignable. */
    fun deposer(type: String, json: String): ClientVento.Reponse =
        requete("POST", "/relais/m/$type", json, connexionMs = 8000, lectureMs = 30_000)

    /** Dépose les positions de session. */
    fun positions(json: String): ClientVento.Reponse =
        requete("POST", "/relais/m/positions", json, connexionMs = 8000, lectureMs = 30_000)

    /** Réponses du relais pour les uuids donnés (liste séparée par des virgules). */
    fun reponses(uuids: List<String>): ClientVento.Reponse {
        val q = URLEncoder.encode(uuids.joinToString(","), "UTF-8")
        return requete("GET", "/relais/m/reponses?uuids=$q", lectureMs = 30_000)
    }

    /** 200..499 = le relais PARLE (même une erreur métier). Seuls
     *  l'injoignable/timeout donnent false. Court délai. */
    fun joignable(): Boolean = try {
        val s = requete("GET", "/relais/m/etat", connexionMs = 4000, lectureMs = 6000).statut
        s in 200..499
    } catch (e: Exception) { false }

    private fun requete(methode: String, chemin: String, corps: String? = null,
                        connexionMs: Int = 8000, lectureMs: Int = 15_000): ClientVento.Reponse {
        val c = URL(base + chemin).openConnection() as HttpURLConnection
        c.requestMethod = methode
        c.connectTimeout = connexionMs
        c.readTimeout = lectureMs
        c.setRequestProperty("Accept", "application/json")
        // Remplace le User-Agent par défaut de HttpURLConnection.
        c.setRequestProperty("User-Agent", "")
        c.setRequestProperty("Authorization", "Bearer $jeton")
        c.setRequestProperty("X-Vento-Store", relais.magasin)
        try {
            if (corps != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val flux = if (code >= 400) c.errorStream else c.inputStream
            val texte = flux?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return ClientVento.Reponse(code, texte)
        } finally { c.disconnect() }
    }
}
