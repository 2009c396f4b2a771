// Remplaçant du poste (le serveur du magasin), écrit pour faire tourner l'application ici : il sert
// en HTTP+JSON l'API que l'application appelle (jumelage, inventaire, ventes, relais), répond à la
// découverte UDP et publie le manifeste de mise à jour. Son état vit en mémoire, chargé depuis
// stubs/magasin.json ; chaque réponse se calcule depuis cet état et ce qui a été envoyé.
package com.velrenex.vento.inventaire.poste

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class PosteRemplacant(graine: File = File("stubs/magasin.json"), adresse: String = "127.0.0.1", port: Int = 0) {

    /** Appareil jumelé : son nom, son profil, et s'il a été révoqué. */
    private class Appareil(val nom: String, val profil: JSONObject, var revoque: Boolean = false) {
        val depot get() = profil.optInt("depot")
        val vendeur get() = profil.optString("vendeur")
        fun droit(cle: String) = profil.optBoolean(cle, false)
    }

    /** Mouvement déposé au relais, traité plus tard par le poste. */
    private class Depose(val type: String, val corps: JSONObject, val jeton: String, var reponse: JSONObject? = null)

    private val m = JSONObject(graine.readText())
    private val dossier = graine.absoluteFile.parentFile
    val magasin: String = m.optString("magasin")
    private val produits = m.getJSONArray("produits").objets()
    private val clients = m.getJSONArray("clients").objets().toMutableList()
    private val fournisseurs = m.getJSONArray("fournisseurs").objets()
    private val commandes = m.optJSONArray("commandes").objets().toMutableList()
    private val transferts = m.optJSONArray("transferts").objets()
    private val series = m.optJSONArray("series").objets().toMutableList()
    private val appareils = HashMap<String, Appareil>()
    private val faits = HashMap<String, Pair<Int, JSONObject>>()
    private val ventes = HashMap<Int, JSONObject>()
    private val integres = mutableListOf<String>()
    private val comptages = mutableListOf<JSONObject>()
    private val visites = mutableListOf<JSONObject>()
    /** Les points de tournée reçus au relais. */
    internal val positions = mutableListOf<JSONObject>()
    private val relais = LinkedHashMap<String, Depose>()
    private var numero = m.optInt("numero", 1000)
    private var echecs = 0

    /** Le poste accepte-t-il de nouveaux jumelages ? */
    @Volatile var jumelageActif = m.optBoolean("jumelage_actif", true)

    private val serveur = HttpServer.create(InetSocketAddress(adresse, port), 0)
    val port: Int get() = serveur.address.port
    private val udp: DatagramSocket

    init {
        clients.forEach { it.put("solde_initial", it.optDouble("solde", 0.0)).put("mouvements", JSONArray()) }
        serveur.createContext("/") { x -> repondre(x) }
        serveur.start()
        udp = DatagramSocket(InetSocketAddress(adresse, this.port))
        thread(isDaemon = true, name = "decouverte") { decouverte() }
    }

    fun arreter() {
        udp.close()
        serveur.stop(0)
    }

    /** Révoque l'appareil qui tient ce jeton. */
    @Synchronized fun revoquer(jeton: String) { appareils[jeton]?.revoque = true }

    /** Le poste relève le relais : chaque dépôt en attente passe par le même traitement qu'en direct. */
    @Synchronized fun traiterRelais() {
        for ((uuid, d) in relais) if (d.reponse == null) {
            val app = appareils[d.jeton]
            val (_, r) = if (app == null || app.revoque) 401 to erreur("jeton révoqué") else operation(d.type, d.corps, app)
            d.reponse = JSONObject(r.toString()).put("uuid", uuid).put("type", d.type)
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────

    private fun repondre(x: HttpExchange) {
        val chemin = x.requestURI.path
        if (chemin.startsWith("/maj/")) return miseAJour(x, chemin.removePrefix("/maj/"))
        val (statut, json) = try {
            val params = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val texte = x.requestBody.readBytes().toString(Charsets.UTF_8)
            val corps = if (texte.isBlank()) JSONObject() else JSONObject(texte)
            val hote = "http://" + (x.requestHeaders.getFirst("Host") ?: "${serveur.address.hostString}:$port")
            synchronized(this) { route(x.requestMethod, chemin, params, corps, x.requestHeaders.getFirst("Authorization"),
                x.requestHeaders.getFirst("X-Vento-Store"), hote) }
        } catch (e: Exception) {
            400 to erreur(e.message ?: "requête illisible")
        }
        envoyer(x, statut, json.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    }

    private fun envoyer(x: HttpExchange, statut: Int, octets: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(statut, octets.size.toLong())
        x.responseBody.use { it.write(octets) }
    }

    private fun route(methode: String, chemin: String, p: Map<String, String>, corps: JSONObject,
                      auth: String?, magasinRelais: String?, hote: String): Pair<Int, JSONObject> {
        if (chemin == "/api/inventaire/jumeler" && methode == "POST") return jumeler(corps)
        val jeton = auth?.removePrefix("Bearer")?.trim().orEmpty()
        val app = appareils[jeton] ?: return 401 to erreur("jeton inconnu")
        if (app.revoque) return 401 to erreur("appareil révoqué").put("revoque", true)
        val vendeur = app.profil.optJSONArray("modules").toString().contains("\"ventes\"")
        if (chemin.startsWith("/relais/m/")) {
            if (magasinRelais != m.getJSONObject("relais").optString("magasin")) return 403 to erreur("magasin inconnu du relais")
            val type = chemin.removePrefix("/relais/m/")
            return when {
                methode == "GET" && type == "etat" -> 200 to if (vendeur) etatVentes(app, hote) else etat(app, hote)
                methode == "GET" && type == "catalogue" ->
                    200 to if (vendeur) catalogueVentes(app) else catalogue(app.depot.takeIf { it > 0 } ?: principal(), app)
                methode == "GET" && type == "transferts" -> 200 to transfertsEntrants(app)
                methode == "GET" && type == "reponses" ->
                    200 to JSONObject().put("reponses", JSONArray((p["uuids"] ?: "").split(",").mapNotNull { relais[it]?.reponse }))
                methode == "POST" && type == "positions" -> {
                    corps.optJSONArray("points").objets().forEach { positions += it.put("appareil", app.nom) }
                    200 to JSONObject().put("recus", corps.optJSONArray("points")?.length() ?: 0)
                }
                methode == "POST" && type in TYPES -> {
                    if (!vendeur && type !in setOf("comptage", "achat")) return 403 to erreur("profil sans module Ventes")
                    val uuid = corps.optString("uuid").ifBlank { return 400 to erreur("uuid manquant") }
                    relais.getOrPut(uuid) { Depose(type, corps, jeton) }
                    200 to JSONObject().put("etat", "deposee")
                }
                else -> 404 to erreur("inconnu : $chemin")
            }
        }
        if (chemin.startsWith("/api/ventes/") && !vendeur) return 403 to erreur("profil sans module Ventes")
        return when ("$methode $chemin") {
            "GET /api/inventaire/etat" -> 200 to etat(app, hote)
            "GET /api/inventaire/catalogue" -> 200 to catalogue(p["depot"]?.toIntOrNull() ?: principal(), app)
            "GET /api/inventaire/reappro" -> 200 to reappro()
            "GET /api/inventaire/produit" -> produitSeul(p["code"].orEmpty(), p["depot"]?.toIntOrNull() ?: principal())
            "POST /api/inventaire/comptage" -> operation("comptage", corps, app)
            "POST /api/inventaire/achat" -> operation("achat", corps, app)
            "GET /api/ventes/etat" -> 200 to etatVentes(app, hote)
            "GET /api/ventes/catalogue" -> 200 to catalogueVentes(app)
            "GET /api/ventes/transferts" -> 200 to transfertsEntrants(app)
            "POST /api/ventes/transferts/recu" -> operation("transferts_recu", corps, app)
            "GET /api/ventes/situation" -> {
                val c = clients.find { it.optInt("id") == p["client"]?.toIntOrNull() } ?: return 404 to erreur("client inconnu")
                200 to situation(c, p["du"].orEmpty(), p["au"].orEmpty())
            }
            else -> {
                val type = chemin.removePrefix("/api/ventes/")
                if (methode == "POST" && type in TYPES) operation(type, corps, app) else 404 to erreur("inconnu : $chemin")
            }
        }
    }

    // ── Jumelage et état ──────────────────────────────────────────────────

    private fun jumeler(o: JSONObject): Pair<Int, JSONObject> {
        if (!jumelageActif) return 404 to erreur("jumelage désactivé sur le poste")
        if (echecs >= ESSAIS) return 429 to erreur("trop d'essais")
        val entree = m.getJSONArray("codes").objets().find { it.optString("code") == o.optString("code") }
            ?: return 403.also { echecs++ } to erreur("code incorrect")
        echecs = 0
        val jeton = UUID.randomUUID().toString().replace("-", "")
        val profil = m.getJSONObject("profils").getJSONObject(entree.optString("profil"))
        appareils[jeton] = Appareil(o.optString("appareil"), profil)
        return 200 to JSONObject().put("jeton", jeton).put("magasin", magasin).put("monnaie", m.optString("monnaie"))
            .put("profil", profil).put("depots", depots()).apply { lienApp(this) }
    }

    private fun lienApp(r: JSONObject) {
        m.optString("jeton_app").takeIf { it.isNotEmpty() }?.let { r.put("jeton_app", it) }
    }

    private fun relaisJson(hote: String) = JSONObject().put("url", hote).put("magasin", m.getJSONObject("relais").optString("magasin"))

    private fun etat(app: Appareil, hote: String) = JSONObject().put("magasin", magasin).put("monnaie", m.optString("monnaie"))
        .put("profil", app.profil).put("relais", relaisJson(hote))
        .put("comptages_prevus", m.optJSONArray("comptages_prevus") ?: JSONArray()).apply { lienApp(this) }

    private fun etatVentes(app: Appareil, hote: String) = JSONObject().put("magasin", magasin).put("profil", app.profil)
        .put("ticket", m.optJSONObject("ticket") ?: JSONObject()).put("relais", relaisJson(hote))
        .put("destinations", JSONArray(depots().objets().filter { it.optInt("id") != app.depot }
            .map { JSONObject().put("id", it.optInt("id")).put("nom", it.optString("nom")) }))
        .put("objectif", objectif(app.vendeur))
        .put("commandes", JSONArray(commandes.filter { it.optString("vendeur") == app.vendeur }.map {
            JSONObject().put("uuid", it.optString("uuid")).put("numero", it.optInt("numero"))
                .put("statut", it.optString("statut")).put("temps_statut", it.optLong("temps_statut")) }))
        .put("livraisons", JSONArray(commandes.filter { it.optString("statut") == "PREPAREE" && it.optInt("depot") == app.depot }.map { c ->
            val cli = clientId(c.optInt("client"))
            copie(c, setOf("client", "depot", "vendeur", "statut", "temps_statut")).put("prise_par", c.optString("vendeur"))
                .put("client", JSONObject().put("id", cli?.optInt("id")).put("uuid", cli?.optString("uuid")).put("nom", cli?.optString("nom"))) }))

    /** Objectif du mois du vendeur, réalisé calculé sur ses ventes versées du mois. */
    private fun objectif(vendeur: String): JSONObject? {
        val o = m.optJSONObject("objectifs")?.optJSONObject(vendeur) ?: return null
        val mois = YearMonth.now().toString()
        val realise = arrondir(ventes.values.filter { it.optString("vendeur") == vendeur && jour(it.optLong("temps")).toString().startsWith(mois) }
            .sumOf { it.optDouble("total", 0.0) })
        val cible = o.optDouble("objectif", 0.0); val taux = o.optDouble("taux", 0.0)
        return JSONObject().put("mois", mois).put("objectif", cible).put("realise", realise)
            .put("pourcent", if (cible > 0) arrondir(realise * 100 / cible) else 0.0).put("atteint", cible > 0 && realise >= cible)
            .put("taux", taux).put("base", o.optInt("base")).put("commission", arrondir(realise * taux / 100))
    }

    // ── Catalogues ────────────────────────────────────────────────────────

    private fun catalogue(depot: Int, app: Appareil) = JSONObject().put("magasin", magasin).put("monnaie", m.optString("monnaie"))
        .put("heure", Instant.now().epochSecond).put("depot", depot).put("depots", depots())
        .put("modes_paiement", m.optJSONArray("modes_paiement") ?: JSONArray())
        .put("fournisseurs", JSONArray(fournisseurs.map { copie(it, emptySet()) }))
        .put("produits", JSONArray(produits.map { copie(it, setOf("stock", "minimum", "fournisseur")).put("stock", stock(it, depot)) }))
        .put("module_series", app.droit("module_series"))
        .put("series", JSONArray(series.filter { it.optInt("depot") == depot }.map { JSONObject().put("n", it.optString("n")).put("id", it.optInt("id")) }))

    private fun catalogueVentes(app: Appareil): JSONObject {
        val du = LocalDate.now().minusDays(29).toString()
        return catalogue(app.depot, app).put("profil", app.profil).put("integres", JSONArray(integres))
            .put("clients", JSONArray(clients.map { c ->
                copie(c, setOf("mouvements", "jours", "dette_depuis", "solde_initial")).put("echeance", echeance(c)).apply {
                    if (!comptoir(c)) put("releve_du", du).put("releve", situation(c, du, ""))
                }
            }))
    }

    private fun reappro() = JSONObject().put("lignes", JSONArray(produits.mapNotNull { p ->
        val stock = stock(p, principal())
        val manque = p.optDouble("minimum", 0.0) - stock
        if (manque <= 0) return@mapNotNull null
        val colis = p.optDouble("colissage", 0.0).takeIf { it > 0 } ?: 1.0
        val f = fournisseurs.find { it.optInt("id") == p.optInt("fournisseur") }
        JSONObject().put("id", p.optInt("id")).put("code", p.optJSONArray("codes")?.optString(0) ?: "")
            .put("designation", p.optString("designation")).put("quantite", Math.ceil(manque / colis) * colis)
            .put("prix_achat", p.optDouble("prix_achat", 0.0)).put("stock", stock)
            .put("id_fournisseur", f?.optInt("id") ?: 0).put("fournisseur", f?.optString("nom") ?: "")
    }))

    private fun produitSeul(code: String, depot: Int): Pair<Int, JSONObject> {
        val p = produitCode(code) ?: return 404 to erreur("produit inconnu : $code")
        return 200 to copie(p, setOf("stock", "codes", "minimum", "fournisseur")).put("stock", stock(p, depot))
            .put("code", p.optJSONArray("codes").textes().first { it.equals(code.trim(), true) })
    }

    private fun transfertsEntrants(app: Appareil) = JSONObject().put("transferts", JSONArray(transferts
        .filter { it.optInt("vers") == app.depot && !it.optBoolean("recu") }.map {
            copie(it, setOf("vers", "recu")).put("designation", produit(it.optInt("produit"))?.optString("designation"))
                .put("depuis", depots().objets().find { d -> d.optInt("id") == it.optInt("depuis") }?.optString("nom") ?: "")
        }))

    // ── Opérations : en direct ou au relais, idempotentes sur leur uuid ───

    private fun operation(type: String, o: JSONObject, app: Appareil): Pair<Int, JSONObject> {
        val cle = type.replace("transfert", "retour") + ":" + (if (type == "achat") o.optString("session") else o.optString("uuid"))
        faits[cle]?.let { return it }
        if (type != "comptage" && type != "achat" && !app.profil.optJSONArray("modules").toString().contains("\"ventes\""))
            return 403 to erreur("profil sans module Ventes")
        val r = when (type) {
            "comptage" -> comptage(o)
            "achat" -> achat(o)
            "client" -> nouveauClient(o, app)
            "versement" -> versement(o)
            "visite" -> visite(o, app)
            "commande" -> commande(o, app)
            "vente" -> 200 to vente(o, app)
            "retour", "transfert" -> retour(o, app, type == "transfert" || o.has("depot"))
            "retour_client" -> 200 to retourClient(o)
            "transferts_recu" -> accuser(o, app)
            else -> 404 to erreur("inconnu : $type")
        }
        if (r.first == 200 && r.second.optString("etat") != "refusee" && !cle.endsWith(":")) faits[cle] = r
        return r
    }

    private fun comptage(o: JSONObject): Pair<Int, JSONObject> {
        comptages += o
        return 200 to recu(o.optJSONArray("lignes").objets())
    }

    private fun recu(lignes: List<JSONObject>) = JSONObject().put("recues", lignes.size)
        .put("inconnus", JSONArray(lignes.filter { ligneProduit(it) == null }.map { it.optString("code") }))

    private fun achat(o: JSONObject): Pair<Int, JSONObject> {
        val f = fournisseurs.find { it.optInt("id") == o.optInt("id_fournisseur") && it.optInt("id") > 0 }
            ?: fournisseurs.find { it.optString("nom").equals(o.optString("fournisseur").trim(), true) }
        val depot = o.optInt("depot").takeIf { it > 0 } ?: principal()
        val lignes = o.optJSONArray("lignes").objets()
        val maintenant = Instant.now().epochSecond
        for (l in lignes) {
            val p = ligneProduit(l) ?: continue
            val pa = l.optDouble("prix_achat", 0.0)
            bouger(p, depot, l.optDouble("quantite", 0.0))
            if (pa > 0) {
                p.put("prix_achat", pa).put("dernier_prix", pa).put("dernier_fournisseur", f?.optString("nom") ?: o.optString("fournisseur"))
                if (f != null && (p.optDouble("meilleur_prix", 0.0) <= 0 || pa < p.optDouble("meilleur_prix", 0.0)))
                    p.put("meilleur_prix", pa).put("meilleur_fournisseur", f.optString("nom")).put("meilleur_quand", maintenant)
            }
            if (l.optDouble("prix_vente", 0.0) > 0) p.put("prix", l.optDouble("prix_vente", 0.0))
            if (l.optBoolean("renommer") && l.optString("designation").isNotBlank()) p.put("designation", l.optString("designation").trim())
        }
        val total = lignes.sumOf { it.optDouble("quantite", 0.0) * it.optDouble("prix_achat", 0.0) }
        f?.put("solde", arrondir(f.optDouble("solde", 0.0) + total - o.optDouble("versement", 0.0)))
        return 200 to recu(lignes)
    }

    private fun nouveauClient(o: JSONObject, app: Appareil): Pair<Int, JSONObject> {
        clients.find { it.optString("uuid") == o.optString("uuid") && o.optString("uuid").isNotBlank() }
            ?.let { return 200 to JSONObject().put("id", it.optInt("id")) }
        if (!app.droit("clients_creables")) return 403 to erreur("création de clients non permise")
        if (o.optString("nom").isBlank()) return 400 to erreur("client sans nom")
        val id = (clients.maxOfOrNull { it.optInt("id") } ?: 0) + 1
        clients += copie(o, emptySet()).put("id", id).put("solde", 0.0).put("solde_initial", 0.0).put("tarif", 1)
            .put("jours", m.optInt("jours_credit"))
            .put("code", "C%03d".format(id)).put("mouvements", JSONArray())
        return 200 to JSONObject().put("id", id)
    }

    private fun versement(o: JSONObject): Pair<Int, JSONObject> {
        val c = client(o.optJSONObject("client")) ?: return 200 to refus("client inconnu")
        val montant = o.optDouble("montant", 0.0)
        if (montant <= 0 || comptoir(c)) return 200 to refus("versement impossible")
        val n = ++numero
        mouvement(c, JSONObject().put("type", "versement").put("numero", n).put("versement", montant).put("effet", -montant), o)
        return 200 to JSONObject().put("etat", "versee").put("id_bon", n)
    }

    private fun visite(o: JSONObject, app: Appareil): Pair<Int, JSONObject> {
        client(o.optJSONObject("client")) ?: return 200 to refus("client inconnu")
        visites += o.put("vendeur", app.vendeur)
        return 200 to JSONObject().put("etat", "versee")
    }

    private fun commande(o: JSONObject, app: Appareil): Pair<Int, JSONObject> {
        val c = client(o.optJSONObject("client")) ?: return 200 to refus("client inconnu")
        val inconnu = o.optJSONArray("lignes").objets().find { produit(it.optInt("id_produit")) == null }
        if (inconnu != null) return 200 to refus("produit inconnu : ${inconnu.optString("designation")}")
        val n = ++numero
        commandes += copie(o, setOf("client", "temps")).put("numero", n).put("client", c.optInt("id")).put("vendeur", app.vendeur)
            .put("depot", app.depot).put("statut", "NOUVELLE").put("temps_statut", Instant.now().epochSecond)
        return 200 to JSONObject().put("etat", "versee").put("numero", n)
    }

    /** Vente : client connu, prix du tarif (sauf prix modifiables), total, stock ; versée, elle sort du stock. */
    private fun vente(o: JSONObject, app: Appareil): JSONObject {
        val c = client(o.optJSONObject("client")) ?: return refus("client inconnu")
        val lignes = o.optJSONArray("lignes").objets().ifEmpty { return refus("vente sans lignes") }
        val besoins = LinkedHashMap<JSONObject, Double>()
        var montant = 0.0
        for (l in lignes) {
            val p = produit(l.optInt("id")) ?: return refus("produit inconnu : ${l.optInt("id")}")
            val q = l.optDouble("quantite", 0.0); val prix = l.optDouble("prix", 0.0)
            if (q <= 0) return refus("quantité invalide : ${p.optString("designation")}")
            val attendu = prixAttendu(p, c.optInt("tarif", 1), q, l.optBoolean("promotion"))
            if (!app.droit("prix_modifiable") && !meme(prix, attendu))
                return refus("prix refusé pour ${p.optString("designation")} : $prix au lieu de $attendu")
            montant += arrondir(q * prix)
            besoins[p] = (besoins[p] ?: 0.0) + q + l.optDouble("gratuit", 0.0)
            for (n in l.optJSONArray("num_series").textes())
                if (series.none { it.optString("n") == n && it.optInt("depot") == app.depot }) return refus("numéro de série inconnu : $n")
        }
        val remise = o.optDouble("remise", 0.0)
        if (remise > 0.005 && !app.droit("remise_permise")) return refus("remise non permise")
        val total = arrondir(maxOf(arrondir(montant) - remise, 0.0) + o.optDouble("timbre", 0.0))
        if (!meme(total, o.optDouble("total", 0.0))) return refus("total incorrect : ${o.optDouble("total", 0.0)} au lieu de $total")
        for ((p, q) in besoins) if (stock(p, app.depot) + 1e-6 < q)
            return refus("stock insuffisant : ${p.optString("designation")} (${stock(p, app.depot)})")
        besoins.forEach { (p, q) -> bouger(p, app.depot, -q) }
        lignes.forEach { l -> l.optJSONArray("num_series").textes().forEach { n -> series.removeAll { it.optString("n") == n } } }
        val n = ++numero
        val versement = o.optDouble("versement", 0.0)
        if (!comptoir(c)) mouvement(c, JSONObject().put("type", "vente").put("numero", n).put("total", total)
            .put("versement", versement).put("effet", arrondir(total - versement)), o)
        commandes.find { it.optString("uuid") == o.optString("commande") && o.optString("commande").isNotBlank() }
            ?.put("statut", "LIVREE")?.put("temps_statut", Instant.now().epochSecond)
        ventes[n] = JSONObject().put("uuid", o.optString("uuid")).put("client", c.optInt("id")).put("vendeur", app.vendeur)
            .put("depot", app.depot).put("temps", o.optLong("temps")).put("total", total).put("mode", o.optString("mode"))
            .put("lignes", JSONArray(lignes)).put("rendus", JSONObject())
        integres += o.optString("uuid")
        return JSONObject().put("etat", "versee").put("id_bon", n).put("code", "BV-%06d".format(n))
    }

    /** Retour au dépôt principal, ou transfert vers le dépôt donné : le stock quitte celui du vendeur. */
    private fun retour(o: JSONObject, app: Appareil, transfert: Boolean): Pair<Int, JSONObject> {
        if (transfert && !app.droit("transfert_permis")) return 400 to erreur("transfert non permis")
        val cible = if (transfert) o.optInt("depot") else principal()
        if (cible == app.depot || depots().objets().none { it.optInt("id") == cible }) return 400 to erreur("dépôt invalide : $cible")
        val lignes = o.optJSONArray("lignes").objets().ifEmpty { return 400 to erreur("retour sans lignes") }
        for (l in lignes) if (produit(l.optInt("id")) == null || l.optDouble("quantite", 0.0) <= 0)
            return 400 to erreur("ligne invalide : produit ${l.optInt("id")}")
        val negatifs = lignes.mapNotNull { l ->
            val p = produit(l.optInt("id"))!!
            bouger(p, app.depot, -l.optDouble("quantite", 0.0)); bouger(p, cible, l.optDouble("quantite", 0.0))
            p.optString("designation").takeIf { stock(p, app.depot) < -1e-6 }
        }
        integres += o.optString("uuid")
        val r = JSONObject().put("transferts", JSONArray().put(++numero))
        if (negatifs.isNotEmpty()) r.put("alerte", "stock négatif au dépôt : ${negatifs.joinToString()}")
        return 200 to r
    }

    /** Retour d'un client sur un bon versé : pas plus que vendu, le stock revient, la dette baisse si la vente était à terme. */
    private fun retourClient(o: JSONObject): JSONObject {
        val v = ventes[o.optInt("id_bon")] ?: return refus("bon inconnu : ${o.optInt("id_bon")}")
        val rendus = v.getJSONObject("rendus")
        val lignes = o.optJSONArray("lignes").objets().ifEmpty { return refus("retour sans lignes") }
        for (l in lignes) {
            val id = l.optInt("id").toString()
            val vendu = v.getJSONArray("lignes").objets().filter { it.optInt("id").toString() == id }.sumOf { it.optDouble("quantite", 0.0) }
            if (rendus.optDouble(id, 0.0) + l.optDouble("quantite", 0.0) > vendu + 1e-6) return refus("quantité rendue supérieure à la vente")
        }
        val total = arrondir(lignes.sumOf { arrondir(it.optDouble("quantite", 0.0) * it.optDouble("prix", 0.0)) })
        if (!meme(total, o.optDouble("total", 0.0))) return refus("total incorrect : ${o.optDouble("total", 0.0)} au lieu de $total")
        for (l in lignes) {
            val id = l.optInt("id")
            rendus.put("$id", rendus.optDouble("$id", 0.0) + l.optDouble("quantite", 0.0))
            produit(id)?.let { bouger(it, v.optInt("depot"), l.optDouble("quantite", 0.0)) }
            l.optJSONArray("num_series").textes().forEach { series += JSONObject().put("n", it).put("id", id).put("depot", v.optInt("depot")) }
        }
        val n = ++numero
        val c = clientId(v.optInt("client"))!!
        if (v.optString("mode") == "terme" && !comptoir(c))
            mouvement(c, JSONObject().put("type", "retour").put("numero", n).put("total", total).put("effet", -total), o)
        integres += o.optString("uuid")
        return JSONObject().put("etat", "versee").put("id_retour", n)
    }

    /** Accusé des transferts reçus : le stock passe du dépôt d'origine à celui du vendeur. */
    private fun accuser(o: JSONObject, app: Appareil): Pair<Int, JSONObject> {
        val ids = o.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optLong(it) } }.orEmpty()
        val recus = transferts.filter { it.optLong("id") in ids && it.optInt("vers") == app.depot && !it.optBoolean("recu") }
        for (t in recus) {
            val p = produit(t.optInt("produit")) ?: continue
            bouger(p, t.optInt("depuis"), -t.optDouble("quantite", 0.0)); bouger(p, t.optInt("vers"), t.optDouble("quantite", 0.0))
            t.put("recu", true)
        }
        return 200 to JSONObject().put("recus", recus.size)
    }

    // ── Comptes clients ───────────────────────────────────────────────────

    /** Inscrit un mouvement au compte du client et en reporte l'effet sur son solde. */
    private fun mouvement(c: JSONObject, mv: JSONObject, o: JSONObject) {
        val avant = c.optDouble("solde", 0.0)
        val apres = arrondir(avant + mv.optDouble("effet", 0.0))
        c.put("solde", apres)
        if (apres <= 0.005) c.remove("dette_depuis")
        else if (avant <= 0.005) c.put("dette_depuis", jour(o.optLong("temps")).toString())
        c.getJSONArray("mouvements").put(mv.put("temps", o.optLong("temps")).put("uuid", o.optString("uuid"))
            .put("reference", o.optString("reference")).put("remarque", o.optString("remarque")).put("rendue", 0.0))
    }

    private fun echeance(c: JSONObject): String = c.optString("dette_depuis").takeIf { it.isNotEmpty() && c.optDouble("solde", 0.0) > 0.005 }
        ?.let { LocalDate.parse(it).plusDays(c.optLong("jours")).toString() } ?: ""

    /** Relevé du client sur la période : solde avant, mouvements avec le solde courant. */
    private fun situation(c: JSONObject, du: String, au: String): JSONObject {
        val debut = du.takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: LocalDate.MIN
        val fin = au.takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: LocalDate.now()
        var solde = c.optDouble("solde_initial", 0.0)
        var avant = solde
        val liste = JSONArray()
        for (mv in c.getJSONArray("mouvements").objets().sortedBy { it.optLong("temps") }) {
            val j = jour(mv.optLong("temps"))
            if (j.isAfter(fin)) continue
            solde = arrondir(solde + mv.optDouble("effet", 0.0))
            if (j.isBefore(debut)) avant = solde else liste.put(JSONObject(mv.toString()).put("solde", solde))
        }
        return JSONObject().put("client", JSONObject().put("id", c.optInt("id")).put("nom", c.optString("nom"))
            .put("tel", c.optString("tel")).put("solde", c.optDouble("solde", 0.0)).put("solde_initial", c.optDouble("solde_initial", 0.0)))
            .put("du", du).put("au", fin.toString()).put("heure", Instant.now().epochSecond)
            .put("solde_avant", avant).put("mouvements", liste)
    }

    // ── Découverte et mise à jour ─────────────────────────────────────────

    private fun decouverte() {
        val buf = ByteArray(512)
        while (!udp.isClosed) try {
            val pk = DatagramPacket(buf, buf.size)
            udp.receive(pk)
            if (String(pk.data, 0, pk.length, Charsets.UTF_8) != "VENTO_PRIX?") continue
            val r = ("VENTO_PRIX " + JSONObject().put("port", port).put("magasin", magasin).put("inventaire", jumelageActif))
                .toByteArray(Charsets.UTF_8)
            udp.send(DatagramPacket(r, r.size, pk.socketAddress))
        } catch (_: Exception) { }
    }

    /** Le manifeste (clé=valeur) et le fichier qu'il nomme, taille et MD5 calculées sur le fichier tenu. */
    private fun miseAJour(x: HttpExchange, nom: String) {
        val maj = m.getJSONObject("maj")
        val fichier = File(dossier, maj.optString("source"))
        val octets = fichier.readBytes()
        when (nom) {
            "inventaire.txt" -> envoyer(x, 200, listOf("version=${maj.optString("version")}", "code=${maj.optInt("code")}",
                "fichier=${maj.optString("fichier")}", "taille=${octets.size}",
                "md5=" + MessageDigest.getInstance("MD5").digest(octets).joinToString("") { "%02x".format(it) },
                "notes=${maj.optString("notes")}").joinToString("\n").toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")
            maj.optString("fichier") -> envoyer(x, 200, octets, "application/vnd.android.package-archive")
            else -> envoyer(x, 404, erreur("inconnu : $nom").toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
        }
    }

    // ── Petits outils ─────────────────────────────────────────────────────

    private fun depots() = m.getJSONArray("depots")
    private fun principal() = depots().objets().firstOrNull { it.optBoolean("principal") }?.optInt("id") ?: 1
    private fun produit(id: Int) = produits.find { it.optInt("id") == id }
    private fun produitCode(code: String) = produits.find { p -> p.optJSONArray("codes").textes().any { it.equals(code.trim(), true) } }
    private fun ligneProduit(l: JSONObject) = l.optInt("id").takeIf { it > 0 }?.let(::produit) ?: produitCode(l.optString("code"))
    private fun clientId(id: Int) = clients.find { it.optInt("id") == id }
    private fun client(o: JSONObject?): JSONObject? = o?.optInt("id")?.takeIf { it > 0 }?.let(::clientId)
        ?: o?.optString("uuid")?.takeIf { it.isNotBlank() }?.let { u -> clients.find { it.optString("uuid") == u } }
    private fun comptoir(c: JSONObject) = c.optBoolean("comptoir", c.optInt("id") == 1)
    private fun stock(p: JSONObject, depot: Int) = p.optJSONObject("stock")?.optDouble("$depot", 0.0) ?: 0.0
    private fun bouger(p: JSONObject, depot: Int, q: Double) {
        val s = p.optJSONObject("stock") ?: JSONObject().also { p.put("stock", it) }
        s.put("$depot", arrondir(stock(p, depot) + q))
    }

    /** Prix du tarif du client (promotion du jour si la ligne en porte une), puis ses paliers. */
    private fun prixAttendu(p: JSONObject, tarif: Int, q: Double, promotion: Boolean): Double {
        val aujourdhui = LocalDate.now().toString()
        if (promotion && p.optDouble("promo_prix", 0.0) > 0 && aujourdhui >= p.optString("promo_du").take(10) &&
            aujourdhui <= p.optString("promo_au").take(10)) return p.optDouble("promo_prix", 0.0)
        val base = when {
            tarif == 2 && p.optDouble("prix2", 0.0) > 0 -> p.optDouble("prix2", 0.0)
            tarif == 3 && p.optDouble("prix3", 0.0) > 0 -> p.optDouble("prix3", 0.0)
            else -> p.optDouble("prix", 0.0)
        }
        val palier = p.optJSONArray("paliers")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONArray(it) } }.orEmpty()
            .filter { it.optDouble(0, 0.0) > 0 && q + 1e-6 >= it.optDouble(0, 0.0) }.maxByOrNull { it.optDouble(0, 0.0) }?.optDouble(1, 0.0) ?: 0.0
        return if (palier > 0 && palier < base - 0.005) palier else base
    }

    companion object {
        private const val ESSAIS = 5
        private val TYPES = setOf("client", "versement", "visite", "commande", "vente", "retour", "transfert",
            "retour_client", "transferts_recu", "comptage", "achat")

        private fun erreur(texte: String) = JSONObject().put("erreur", texte)
        private fun refus(message: String) = JSONObject().put("etat", "refusee").put("message", message)
        private fun arrondir(v: Double) = Math.round(v * 100.0) / 100.0
        private fun meme(a: Double, b: Double) = Math.abs(a - b) < 0.005
        private fun jour(secondes: Long) = Instant.ofEpochSecond(secondes).atZone(ZoneId.systemDefault()).toLocalDate()
        private fun copie(o: JSONObject, sauf: Set<String>) = JSONObject(o.toString()).apply { sauf.forEach { remove(it) } }
        private fun JSONArray?.objets(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
        private fun JSONArray?.textes(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }
    }
}

/** Lance le poste : adresse et port (127.0.0.1 9097 par défaut), puis le fichier de l'état de départ. */
fun main(args: Array<String>) {
    val poste = PosteRemplacant(File(args.getOrElse(2) { "stubs/magasin.json" }), args.getOrElse(0) { "127.0.0.1" },
        args.getOrNull(1)?.toInt() ?: 9097)
    println("Poste « ${poste.magasin} » : http://${args.getOrElse(0) { "127.0.0.1" }}:${poste.port} (découverte UDP sur ce port)")
    Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay({ poste.traiterRelais() }, 5, 5, TimeUnit.SECONDS)
}
