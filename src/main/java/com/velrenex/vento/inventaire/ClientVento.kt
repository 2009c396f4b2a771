package com.velrenex.vento.inventaire

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Client d'API sync inventaire — 100 % stdlib (HttpURLConnection + org.json).
 *
 * Tous les appels sont bloquants : à invoquer hors thread principal. Les
 * erreurs réseau LÈVENT une IOException — l'appelant doit les attraper.
 */
class ClientVento(adresse: String, private val jeton: String?) {

    val base = adresse.trimEnd(*charArrayOf())

    /** Résultat d'un appel : code HTTP + corps JSON brut (jamais d'exception
     *  sur un statut d'erreur, pour lire le payload d'erreur du serveur). */
    class Reponse(val statut: Int, val corps: String) {
        val json: JSONObject by lazy { try { JSONObject(corps) } catch (e: Exception) { JSONObject() } }
        val ok: Boolean get() = statut == 200
        val erreur: String get() = json.optString("erreur", "")
    }

    // ---- Auth ----
    fun jumeler(code: String, appareil: String): Reponse = requete(
        "POST", "/api/inventaire/jumeler",
        JSONObject().put("code", code).put("appareil", appareil).toString(),
        connexionMs = 3000, lectureMs = 10000
    )

    // ---- Sync véhicule ----
    fun etat(): Reponse = requete("GET", "/api/inventaire/etat")

    fun catalogue(depot: Int): Reponse =
        requete("GET", "/api/inventaire/catalogue?depot=$depot", lectureMs = 120000)

    fun produit(code: String, depot: Int): Reponse =
        requete("GET", "/api/inventaire/produit?code=${URLEncoder.encode(code, "UTF-8")}&depot=$depot")

    fun reappro(): Reponse =
        requete("GET", "/api/inventaire/reappro", lectureMs = 30000)

    fun envoyerComptage(json: String): Reponse =
        requete("POST", "/api/inventaire/comptage", json, lectureMs = 30000)

    fun envoyerAchat(json: String): Reponse =
        requete("POST", "/api/inventaire/achat", json, lectureMs = 30000)

    /** Joignabilité véhicule rapide : court timeout 1,5 s. */
    fun joignable(): Boolean = try {
        val s = requete("GET", "/api/inventaire/etat", connexionMs = 1500, lectureMs = 3000).statut
        s in 200..499
    } catch (e: Exception) { false }

    // ---- Passerelle ventes ----

    fun etatVentes(): Reponse = requete("GET", "/api/ventes/etat")

    /** Joignabilité RAPIDE de la passerelle ventes : statut HTTP de la réponse,
     *  null = injoignable/timeout. Court délai (1,5 s connexion / 4 s lecture). */
    fun statutVentes(): Int? = try {
        requete("GET", "/api/ventes/etat", connexionMs = 1500, lectureMs = 4000).statut
    } catch (e: Exception) { null }
    fun catalogueVentes(): Reponse = requete("GET", "/api/ventes/catalogue", lectureMs = 120000)
    /** Transferts entrants. */
    fun transferts(): Reponse = requete("GET", "/api/ventes/transferts", lectureMs = 30000)
    fun accuserTransferts(json: String): Reponse =
        requete("POST", "/api/ventes/transferts/recu", json, lectureMs = 30000)
    fun envoyerVente(json: String): Reponse =
        requete("POST", "/api/ventes/vente", json, lectureMs = 60000)
    fun envoyerClient(json: String): Reponse = requete("POST", "/api/ventes/client", json, lectureMs = 30000)
    fun envoyerVersement(json: String): Reponse = requete("POST", "/api/ventes/versement", json, lectureMs = 30000)
    fun envoyerCommande(json: String): Reponse = requete("POST", "/api/ventes/commande", json, lectureMs = 30000)
    fun envoyerVisite(json: String): Reponse = requete("POST", "/api/ventes/visite", json, lectureMs = 30000)
    fun envoyerRetour(json: String): Reponse = requete("POST", "/api/ventes/retour", json, lectureMs = 30000)
    fun envoyerTransfert(json: String): Reponse = requete("POST", "/api/ventes/transfert", json, lectureMs = 30000)
    fun envoyerRetourClient(json: String): Reponse =
        requete("POST", "/api/ventes/retour_client", json, lectureMs = 30000)
    /** Relevé de situation d'un client. [du]/[au] : dates de la période, passées
     *  en paramètres de la requête (encodés). */
    fun situation(idClient: Int, du: String, au: String): Reponse =
        requete("GET", "/api/ventes/situation?client=$idClient&du=${URLEncoder.encode(du, "UTF-8")}&au=${URLEncoder.encode(au, "UTF-8")}", lectureMs = 30000)
    /** Vue de la journée [date]. */
    fun journee(date: String): Reponse =
        requete("GET", "/api/ventes/journee?date=${date}", lectureMs = 30000)

    private fun requete(
        methode: String,
        chemin: String,
        corps: String? = null,
        connexionMs: Int = 3000,
        lectureMs: Int = 10000
    ): Reponse {
        val c = URL(base + chemin).openConnection() as HttpURLConnection
        c.requestMethod = methode
        c.connectTimeout = connexionMs
        c.readTimeout = lectureMs
        c.setRequestProperty("Accept", "application/json")
        if (!jeton.isNullOrEmpty()) c.setRequestProperty("Authorization", "Bearer $jeton")
        try {
            if (corps != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val flux = if (code >= 400) c.errorStream else c.inputStream
            val texte = flux?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return Reponse(code, texte)
        } finally {
            c.disconnect()
        }
    }
}
