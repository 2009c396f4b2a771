package com.velrenex.vento.inventaire

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Réglages de l'appareil, stockés dans les préférences privées de l'app.
 *
 * Deux familles de réglages cohabitent :
 *  - la liaison (serveur + jeton + profil) ;
 *  - les réglages LOCAUX de l'appareil (type de dépôt, type de paiement par défaut, mode
 *    aveugle, impression).
 */
class Reglages(context: Context) {

    /**
     * Every setting lives in this one private preferences file. Each setter uses apply(), so the
     * disk write is asynchronous, but reads in the same process see the new value at once.
     */
    private val prefs = context.getSharedPreferences("vento_inventaire", Context.MODE_PRIVATE)

    /**
     * The value is stored already passed through normaliser(), so reads return the scheme-and-port
     * form, or "" when nothing was entered.
     */
    var serveur: String
        get() = prefs.getString("serveur", "") ?: ""
        set(value) = prefs.edit().putString("serveur", normaliser(value)).apply()

    /**
     * Together with serveur this decides jumele. oublierJumelage clears this but leaves serveur.
     */
    var jeton: String
        get() = prefs.getString("jeton", "") ?: ""
        set(value) = prefs.edit().putString("jeton", value).apply()

    /** Nom sous lequel l'appareil se déclare ; par défaut le modèle du téléphone. */
    var appareil: String
        get() = prefs.getString("appareil", "").orEmpty().ifBlank { Build.MODEL ?: "Téléphone" }
        set(value) = prefs.edit().putString("appareil", value.trim()).apply()

    // ─── Informations d'en-tête ──────────────────────────────────────────────────────────────
    //
    // Nom du magasin + devise affichée.
    var magasin: String
        get() = prefs.getString("magasin", "") ?: ""
        set(value) = prefs.edit().putString("magasin", value).apply()

    /**
     * A stored blank value also falls back to "DA", so the currency label is never empty.
     */
    var monnaie: String
        get() = prefs.getString("monnaie", "DA").orEmpty().ifBlank { "DA" }
        set(value) = prefs.edit().putString("monnaie", value).apply()

    // ─── Préférences de l'appareil ───────────────────────────────────────────────────────────

    /** Mode aveugle : le stock estimé n'est pas affiché, le comptage reste possible. */
    var aveugle: Boolean
        get() = prefs.getBoolean("aveugle", false)
        set(value) = prefs.edit().putBoolean("aveugle", value).apply()

    /** Dernier objectif reçu. */
    var objectif: Objectif?
        get() = Objectif.depuisTexte(prefs.getString("objectif", ""))
        set(value) = prefs.edit().putString("objectif", value?.json()?.toString() ?: "").apply()

    /** Dernier planning reçu. */
    var comptagesPrevus: List<ComptagePrevu>
        get() = runCatching { ComptagePrevu.liste(JSONArray(prefs.getString("comptages_prevus", "[]"))) }.getOrDefault(emptyList())
        set(value) = prefs.edit().putString("comptages_prevus", ComptagePrevu.json(value).toString()).apply()

    var bonLivraison: Boolean
        get() = prefs.getBoolean("bon_livraison", false)
        set(value) = prefs.edit().putBoolean("bon_livraison", value).apply()

    /** Un scan ajoute une unité (défaut vrai). */
    var scanAjouteUn: Boolean
        get() = prefs.getBoolean("scan_ajoute_un", true)
        set(value) = prefs.edit().putBoolean("scan_ajoute_un", value).apply()

    /** Type de dépôt proposé d'office à l'encaissement (0 par défaut). */
    var depotDefaut: Int
        get() = prefs.getInt("depot", 0)
        set(value) = prefs.edit().putInt("depot", value).apply()

    /** Type de paiement proposé d'office à l'encaissement (0 par défaut). */
    var modePaiementDefaut: Int
        get() = prefs.getInt("mode_paiement", 0)
        set(value) = prefs.edit().putInt("mode_paiement", value).apply()

    // ─── Mise à jour ────────────────────────────────────────────────────────────────────────

    /** Dernier essai de vérification de mise à jour. */
    var dernierEssaiMaj: Long
        get() = prefs.getLong("maj_essai", 0L)
        set(value) = prefs.edit().putLong("maj_essai", value).apply()

    /** Une nouvelle vérification n'est faite qu'après 5 min. */
    val majAVerifier: Boolean
        get() = System.currentTimeMillis() - dernierEssaiMaj > 5 * 60 * 1000L

    /** L'utilisateur a laissé passer cette version : on ne la repropose plus pendant 24 h. */
    fun ignorerMaj(code: Int) {
        // The code and its timestamp go in one edit, so majProposable never pairs a new code with
        // an older time.
        prefs.edit()
            .putInt("maj_ignoree_code", code)
            .putLong("maj_ignoree_quand", System.currentTimeMillis())
            .apply()
    }

    /**
     * A different code is always proposable. The ignored code becomes proposable again once more
     * than 24 h (86 400 000 ms) have passed since ignorerMaj.
     */
    fun majProposable(code: Int): Boolean =
        code != prefs.getInt("maj_ignoree_code", 0) ||
            System.currentTimeMillis() - prefs.getLong("maj_ignoree_quand", 0L) > 24 * 3_600_000L

    // ─── Liaison proposée par la plateforme ──────────────────────────────────────────────────

    var plateforme: String
        get() = prefs.getString("plateforme", "").orEmpty().ifBlank { "http://203.0.113.10:8090" }
        set(value) = prefs.edit().putString("plateforme", LienAppairage.normaliserPlateforme(value)).apply()

    /**
     * Trimmed on write. appairer always overwrites it, even with an empty token.
     */
    var plateformeJeton: String
        get() = prefs.getString("plateforme_jeton", "") ?: ""
        set(value) = prefs.edit().putString("plateforme_jeton", value.trim()).apply()

    /** Dernier jeton refusé par un serveur. */
    var jetonRefuse: String
        get() = prefs.getString("plateforme_jeton_refuse", "") ?: ""
        set(value) = prefs.edit().putString("plateforme_jeton_refuse", value.trim()).apply()

    /** Retient le jeton et la plateforme du lien ; un jeton auparavant refusé est oublié. */
    fun appairer(lien: LienAppairage.Lien) {
        plateformeJeton = lien.jeton
        // The platform is replaced only when the link carries one. Otherwise the current or
        // default address is kept.
        if (lien.plateforme.isNotEmpty()) plateforme = lien.plateforme
        // This runs after the token is stored, so re-pairing with a once-refused token stops it
        // being treated as refused. A different refused token stays remembered.
        if (jetonRefuse == lien.jeton) jetonRefuse = ""
    }

    // ─── Liaison & profil ────────────────────────────────────────────────────────────────────

    val jumele: Boolean get() = serveur.isNotEmpty() && jeton.isNotEmpty()

    /** Profil enregistré à la liaison. Défaut : magasin. */
    var profil: Profil
        get() = Profil.depuisTexte(prefs.getString("profil", "")) ?: Profil.MAGASIN
        set(value) = prefs.edit().putString("profil", value.json().toString()).apply()

    /** Vrai si l'appareil est jumelé avec un profil vendeur. */
    val vendeur: Boolean get() = jumele && profil.estVendeur

    // ─── Destinations ────────────────────────────────────────────────────────────────────────

    var destinations: List<Destination>
        get() = runCatching { Destination.liste(JSONArray(prefs.getString("destinations", "[]"))) }.getOrDefault(emptyList())
        set(value) = prefs.edit().putString("destinations", Destination.json(value).toString()).apply()

    // ─── Ticket ──────────────────────────────────────────────────────────────────────────────

    var ticket: InfosTicket
        get() = InfosTicket.depuisTexte(prefs.getString("ticket", ""))
        set(value) = prefs.edit().putString("ticket", value.json().toString()).apply()

    /** Relais de synchronisation en ligne (adresse et magasin). */
    var relais: Relais
        get() = Relais(
            url = prefs.getString("relais_url", "") ?: "",
            magasin = prefs.getString("relais_magasin", "") ?: "",
        )
        set(value) = prefs.edit()
            .putString("relais_url", value.url)
            .putString("relais_magasin", value.magasin)
            .apply()

    var imprimanteAdresse: String
        get() = prefs.getString("imprimante_adresse", "") ?: ""
        set(value) = prefs.edit().putString("imprimante_adresse", value.trim()).apply()

    var imprimanteNom: String
        get() = prefs.getString("imprimante_nom", "") ?: ""
        set(value) = prefs.edit().putString("imprimante_nom", value.trim()).apply()

    /** Largeur papier en mm (défaut 80) : 60 ou 80 seulement. */
    var largeurTicket: Int
        get() = prefs.getInt("largeur_ticket", 80)
        set(value) = prefs.edit().putInt("largeur_ticket", if (value < 80) 60 else 80).apply()

    /** Mode d'image de compatibilité pour l'imprimante. */
    var imageCompat: Boolean
        get() = prefs.getBoolean("image_compat", false)
        set(value) = prefs.edit().putBoolean("image_compat", value).apply()

    /** Vrai dès que la permission Bluetooth a été demandée une fois. */
    var bluetoothDemandee: Boolean
        get() = prefs.getBoolean("bluetooth_demandee", false)
        set(value) = prefs.edit().putBoolean("bluetooth_demandee", value).apply()

    var imprimerAuto: Boolean
        get() = prefs.getBoolean("imprimer_auto", true)
        set(value) = prefs.edit().putBoolean("imprimer_auto", value).apply()

    /** Date de la dernière synchro. */
    var derniereSynchro: Long
        get() = prefs.getLong("derniere_synchro", 0L)
        set(value) = prefs.edit().putLong("derniere_synchro", value).apply()

    // ─── Vérification des ventes envoyées ────────────────────────────────────────────────────

    /** Jeton utilisé au dernier envoi. */
    val ventesJeton: String get() = prefs.getString("ventes_jeton", "") ?: ""

    /** Type de dépôt au dernier envoi. */
    val ventesDepot: Int get() = prefs.getInt("ventes_depot", 0)

    /** Serveur au dernier envoi. */
    val ventesServeur: String get() = prefs.getString("ventes_serveur", "") ?: ""

    /** Mémorise où les prochaines ventes partent, pour le suivi de réception. */
    fun noterVentes(jeton: String) {
        // The deposit type and server are read as currently stored, so the pairing must already be
        // saved for the right values to be recorded.
        prefs.edit()
            .putString("ventes_jeton", jeton)
            .putInt("ventes_depot", profil.depot)
            .putString("ventes_serveur", serveur)
            .apply()
    }

    /**
     * Only jeton and profil are removed. serveur stays filled in, jumele becomes false and profil
     * falls back to MAGASIN.
     */
    fun oublierJumelage() {
        prefs.edit().remove("jeton").remove("profil").apply()
    }

    companion object {
        /**
         * Ramène une saisie (IP nue, URL HTTP ou HTTPS) à une adresse de base utilisable.
         * Ajoute http:// si absent, et le port 9097 si aucun n'est indiqué.
         */
        fun normaliser(saisie: String): String {
            var s = saisie.trim().trimEnd('/')
            if (s.isEmpty()) return ""
            // The scheme is added first so that the text after "://" is always the host part being
            // checked.
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
            val reste = s.substringAfter("://")
            if (!reste.contains(":")) s += ":9097"
            return s
        }

        /** Vrai pour une adresse de serveur plausible. */
        fun valide(adresse: String): Boolean =
            adresse.matches(Regex("https?://[A-Za-z0-9._-]+(:[0-9]{2,5})?"))
    }
}
