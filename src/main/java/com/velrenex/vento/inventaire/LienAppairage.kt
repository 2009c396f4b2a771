package com.velrenex.vento.inventaire

import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * Appairage en un geste : un lien d'appairage configure la plateforme et le
 * jeton de l'app.
 *
 * Objet pur (aucun `android.*`).
 */
object LienAppairage {

    /** Schéma propre à l'app. */
    const val SCHEMA = "compos-vento"

    /**
     * Décompose un lien d'appairage.
     *
     * @return le jeton et la plateforme extraits, ou `null` si le lien n'est pas un lien
     *   d'appairage valide. Le jeton étant le prérequis vital, son absence le disqualifie
     *   toujours ; une plateforme absente n'empêche PAS l'appairage (elle reste vide).
     */
    fun analyser(lien: String?): Lien? {
        val brut = lien?.trim() ?: return null
        if (brut.isEmpty()) return null

        // Les liens d'appairage arrivent sous DEUX formes :
        // - le schéma propre, `compos-vento://…` ;
        // - une URI `intent://…#Intent;scheme=compos-vento;…`, ramenée au schéma propre.
        val source = if (brut.startsWith("intent://", ignoreCase = true)) {
            val marque = brut.indexOf("#Intent;")
            if (marque < 0) return null
            if (!brut.substring(marque).contains("scheme=$SCHEMA;", ignoreCase = true)) return null
            "$SCHEMA://" + brut.substring(9, marque)
        } else {
            brut
        }
        val uri = runCatching { URI(source) }.getOrNull() ?: return null

        val schema = uri.scheme?.lowercase() ?: return null
        val params = parametres(uri.rawQuery)
        val jeton = params[""]?.trim().orEmpty()
        if (jeton.isEmpty()) return null

        return when (schema) {
            // Forme propre : seuls les paramètres comptent, l'hôte est ignoré.
            SCHEMA -> Lien(jeton = jeton, plateforme = normaliserPlateforme(params[""].orEmpty()))

            "http", "https" -> {
                // Lien HTTP(S) en « …/app » : la plateforme est l'adresse du lien,
                // sans le suffixe « /app ».
                val chemin = (uri.rawPath ?: "").trimEnd(*charArrayOf())
                if (uri.host == null || !chemin.endsWith("/app")) return null
                val port = if (uri.port > 0) ":${uri.port}" else ""
                Lien(
                    jeton = jeton,
                    plateforme = normaliserPlateforme("$schema://${uri.host}$port${chemin.removeSuffix("/app")}"),
                )
            }

            else -> null
        }
    }

    /**
     * Jeton et plateforme d'une RÉPONSE d'appairage, telles qu'elles reviennent du
     * serveur. Même logique, autre contenant : ici c'est du JSON, là c'est un lien.
     *
     * @return `null` si le jeton n'a pas la forme attendue. La plateforme, elle,
     *   peut rester VIDE.
     */
    fun depuisPoste(json: JSONObject): Lien? {
        val jeton = json.optString("jeton_app").trim().lowercase()
        if (!jeton.matches(Regex(""))) return null
        return Lien(jeton = jeton, plateforme = normaliserPlateforme(json.optString("plateforme")))
    }

    /** Paramètres d'une query string. */
    private fun parametres(rawQuery: String?): Map<String, String> =
        (rawQuery ?: "")
            .split(*charArrayOf())
            .filter(String::isNotEmpty)
            .associate { entree ->
                val egal = entree.indexOf('=')
                val cle = if (egal < 0) entree else entree.substring(0, egal)
                val valeur = if (egal < 0) "" else entree.substring(egal + 1)
                decoder(cle) to decoder(valeur)
            }

    private fun decoder(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    /**
     * Complète la plateforme : un hôte seul (`192.168.1.200`) prend `http://`
     * devant ; une URL déjà complète est rendue intacte. Un texte vide reste vide.
     */
    fun normaliserPlateforme(saisie: String): String {
        val propre = saisie.trim().trimEnd(*charArrayOf())
        if (propre.isEmpty()) return ""
        return if ("://" in propre) propre else "http://$propre"
    }

    /**
     * @param jeton jeton d'application.
     * @param plateforme adresse du poste. Vide si le lien ne la portait pas.
     */
    class Lien(val jeton: String, val plateforme: String)
}
