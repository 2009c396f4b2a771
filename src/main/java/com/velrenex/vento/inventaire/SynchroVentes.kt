package com.velrenex.vento.inventaire

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Synchronisation des ventes entre la base de l'appareil et le serveur,
 * par le Wi-Fi du poste ou, à défaut, par le relais.
 *
 * Dans les deux cas le schéma est le même : on dépose d'abord, on relève
 * ensuite.
 */
object SynchroVentes {

    class JetonRevoque : IOException("jeton révoqué : jumelez de nouveau l'appareil")

    enum class Local { UTILISABLE, REVOQUE, ABSENT }

    enum class Canal { WIFI, RELAIS, AUCUN }

    /** Le compte rendu d'un passage. */
    class Bilan {
        var versees = 0
        var deposees = 0
        var refusees = 0
        var clients = 0
        var produits = -1   // -1 : catalogue non repris ce passage
        var profilChange = false
        var retours = 0
        var visites = 0   // relevés de visite versés par le bureau
        var versements = 0
        var commandes = 0     // commandes versées par le bureau
        var retoursClients = 0   // retours de la clientèle versés par le bureau
        var transfertsNouveaux = 0   // transferts nouvellement reçus
        var accuses = 0   // transferts confirmés comme reçus au bureau
        var canal = Canal.AUCUN
        val messages = ArrayList<String>()
        /** Vrai si quelque chose a bougé pendant ce passage. */
        val quelqueChose: Boolean
            get() = versees + deposees + refusees + clients + retours +
                retoursClients + visites + versements + commandes + accuses +
                transfertsNouveaux > 0 || produits >= 0
        /** Le jeton n'est plus valable : l'appareil doit être jumelé de nouveau. */
        var rejumelage = false
    }

    /** Classe le statut HTTP du poste local ; null = poste injoignable. */
    fun etatLocal(statut: Int?): Local = when (statut) {
        null -> Local.ABSENT
        // Only 401 means revoked. Any other non-2xx status, such as 403 or 500, counts as ABSENT,
        // so the pass falls back to the relay instead of asking for pairing again.
        401 -> Local.REVOQUE
        in 200..299 -> Local.UTILISABLE
        else -> Local.ABSENT
    }

    /** Passage complet : Wi-Fi d'abord, relais à défaut. */
    fun synchroniser(base: BaseLocale, reglages: Reglages): Bilan {
        val b = Bilan()
        // Nothing is sent without pairing; the bilan only asks for it.
        if (!reglages.jumele) {
            b.rejumelage = true
            return b
        }
        val poste = ClientVento(reglages.serveur, reglages.jeton)
        when (etatLocal(poste.statutVentes())) {
            // A revoked token ends the pass without trying the relay, which gets the same token.
            Local.REVOQUE -> { b.rejumelage = true; return b }
            Local.UTILISABLE -> {
                b.canal = Canal.WIFI
                // JetonRevoque is an IOException, so its catch must stay ahead of the general one.
                // On any other failure with a valid relay, the error is not kept in messages. The
                // same Bilan then carries on through the relay, so counts from the partial Wi-Fi
                // pass are kept and canal becomes RELAIS.
                try {
                    parWifi(base, reglages, poste, b)
                    return b
                } catch (e: JetonRevoque) { b.rejumelage = true; return b }
                catch (e: Exception) {
                    // Échec par le poste : on retombe sur le relais s'il existe.
                    if (!reglages.relais.valide) { b.messages += e.message ?: "réseau"; return b }
                }
            }
            Local.ABSENT -> { /* rien à portée : le relais, s'il existe */ }
        }
        val relais = reglages.relais
        if (!relais.valide) return b
        b.canal = Canal.RELAIS
        try {
            parRelais(base, reglages, ClientRelais(relais, reglages.jeton), b)
        } catch (e: JetonRevoque) {
            b.rejumelage = true
        } catch (e: Exception) {
            b.messages += e.message ?: "réseau"
        }
        return b
    }

    // ── Canal Wi-Fi ───────────────────────────────────────────────────────

    private fun parWifi(base: BaseLocale, reglages: Reglages, poste: ClientVento, b: Bilan) {
        // L'état d'abord.
        val r = poste.etatVentes()
        if (r.statut == 401) throw JetonRevoque()
        // 403 : l'utilisateur du jeton n'a pas le module Ventes. On relit le
        // profil : s'il a changé, le bilan le signale ; sinon c'est une erreur.
        if (r.statut == 403) {
            // Profile is only replaced if this read succeeds. profilChange true means the
            // refreshed profile is no longer a seller and the pass stops quietly. Otherwise the
            // IOException reaches synchroniser, which then tries the relay if one is valid.
            val p = poste.etat()
            if (p.statut == 401) throw JetonRevoque()
            if (p.ok) Profil.depuis(p.json.optJSONObject("profil"))?.let { reglages.profil = it }
            b.profilChange = !reglages.profil.estVendeur
            if (b.profilChange) return
            throw IOException(r.erreur.ifEmpty { "profil sans module Ventes" })
        }
        // A failed state read other than 401 or 403 does not stop the uploads below.
        if (r.ok) {
            val avant = reglages.profil.json().toString()
            appliquerEtat(reglages, r.json)
            // Compared as serialized JSON, so any field change in the profile counts.
            b.profilChange = reglages.profil.json().toString() != avant
            // Les commandes suivies et les livraisons viennent avec l'état.
            base.suivreCommandes(r.json.optJSONArray("commandes"))
            base.remplacerLivraisons(r.json.optJSONArray("livraisons"))
        }
        // Les nouveaux clients d'abord, liés à leur id serveur.
        for (cli in base.clientsNouveaux()) {
            val rc = poste.envoyerClient(Ventes.chargeClient(cli))
            if (rc.statut == 401) throw JetonRevoque()
            // A success without a positive id leaves the client new and adds no message, so it is
            // sent again next pass.
            if (rc.ok && rc.json.optInt("id") > 0) {
                base.clientLie(cli.uuid, rc.json.optInt("id")); b.clients++
            }
            else if (!rc.ok) b.messages += rc.erreur.ifEmpty { "client : HTTP ${rc.statut}" }
        }
        // Les versements à envoyer ou déjà déposés ; un 404 arrête la boucle.
        for (v in base.versementsParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE)) {
            val vr = poste.envoyerVersement(Ventes.chargeVersement(v))
            if (vr.statut == 401) throw JetonRevoque()
            if (vr.statut == 404) break
            if (!vr.ok) { b.messages += vr.erreur.ifEmpty { "versement : HTTP ${vr.statut}" }; continue }
            appliquerReponseVersement(base, v.uuid, Ventes.reponse(vr.json), b)
        }
        // Les relevés de visite, même règle.
        for (v in base.visitesParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE)) {
            val rv = poste.envoyerVisite(Ventes.chargeVisite(v))
            if (rv.statut == 401) throw JetonRevoque()
            if (rv.statut == 404) break
            if (!rv.ok) { b.messages += rv.erreur.ifEmpty { "visite : HTTP ${rv.statut}" }; continue }
            appliquerReponseVisite(base, v.uuid, Ventes.reponse(rv.json), b)
        }
        // Les commandes avant les ventes, même règle de sortie sur un 404.
        for (c in base.commandesParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE)) {
            val rcc = poste.envoyerCommande(Ventes.chargeCommande(c))
            if (rcc.statut == 401) throw JetonRevoque()
            if (rcc.statut == 404) break
            if (!rcc.ok) { b.messages += rcc.erreur.ifEmpty { "commande : HTTP ${rcc.statut}" }; continue }
            appliquerReponseCommande(base, c.uuid, Ventes.reponseCommande(rcc.json), b)
        }
        // Les ventes à envoyer ou déjà déposées, avec leurs lignes et leur preuve.
        for (v in base.ventesParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE)) {
            val vr = poste.envoyerVente(Ventes.chargeVente(v, base.lignesVente(v.uuid), base.preuve(v.uuid)))
            if (vr.statut == 401) throw JetonRevoque()
            // 403 : l'utilisateur n'a plus les ventes ; le passage s'arrête là.
            if (vr.statut == 403)
                // Aborts the whole Wi-Fi pass, including returns, transfers and catalogue.
                // synchroniser then moves on to the relay when it is valid.
                throw IOException(vr.erreur.ifEmpty { "profil sans module Ventes" })
            if (!vr.ok) { b.messages += vr.erreur.ifEmpty { "vente : HTTP ${vr.statut}" }; continue }
            appliquerReponseVente(base, v.uuid, Ventes.reponse(vr.json), b)
        }
        // Les retours et transferts pas encore versés.
        for (retour in base.retours().filter { it.etat != EtatVente.VERSEE }) {
            val ra = Ventes.chargeRetour(retour)
            // The same payload goes to the transfer or the return endpoint depending on
            // estTransfert.
            val rr = if (retour.estTransfert) poste.envoyerTransfert(ra) else poste.envoyerRetour(ra)
            if (rr.statut == 401) throw JetonRevoque()
            when {
                rr.ok -> {
                    base.retourRepondu(retour.uuid, EtatVente.VERSEE); b.retours++
                    rr.json.optString("alerte").takeIf { it.isNotBlank() }?.let { b.messages += it }
                }
                // 400 : le bureau refuse ce retour, les suivants partent toujours.
                rr.statut == 400 -> base.retourRepondu(retour.uuid, EtatVente.REFUSEE, rr.erreur)
                else -> b.messages += rr.erreur.ifEmpty { "retour : HTTP ${rr.statut}" }
            }
        }
        // Puis les retours de la clientèle, bon par bon, ceux qui ont un bon.
        base.majIdBonRetours()
        for (rc in base.retoursClientsParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE)) {
            if (rc.idBon <= 0) continue
            val rr = poste.envoyerRetourClient(Ventes.chargeRetourClient(rc, base.lignesVente(rc.uuid)))
            if (rr.statut == 401) throw JetonRevoque()
            if (!rr.ok) {
                b.messages += rr.erreur.ifEmpty { "retour client : HTTP ${rr.statut}" }
                continue
            }
            appliquerReponseRetourClient(base, rc.uuid, Ventes.reponseRetourClient(rr.json), b)
        }
        // Accusé de réception des transferts : on ne les marque accusés
        // qu'après la réponse du bureau, sinon le tour suivant les renvoie.
        val aAccuser = base.transfertsAAccuser()
        if (aAccuser.isNotEmpty()) {
            // Over Wi-Fi the deposit id is a fresh uuid each time. Local marking happens only on a
            // 2xx answer.
            val ra = poste.accuserTransferts(Ventes.chargeAccuses(BaseVentes.uuid(), aAccuser))
            if (ra.statut == 401) throw JetonRevoque()
            if (ra.ok) {
                base.transfertsAccuses(aAccuser)
                b.accuses = aAccuser.size
            }
        }
        // Les transferts, puis le catalogue.
        val rt = poste.transferts()
        if (rt.ok) b.transfertsNouveaux = base.fusionnerTransferts(Ventes.transferts(rt.json))
        val rc = poste.catalogueVentes()
        if (rc.statut == 401) throw JetonRevoque()
        // On failure produits stays -1, so the bilan does not report a catalogue.
        if (rc.ok) b.produits = appliquerCatalogue(base, reglages, rc.corps)
        else b.messages += rc.erreur.ifEmpty { "catalogue : HTTP ${rc.statut}" }
    }

    // ── Canal relais ──────────────────────────────────────────────────────

    private fun parRelais(
        base: BaseLocale, reglages: Reglages, relais: ClientRelais, b: Bilan
    ) {
        // Les nouveaux clients d'abord, déposés au relais.
        for (cli in base.clientsNouveaux()) {
            val r = relais.deposer("client", Ventes.chargeClient(cli))
            if (r.statut == 401) throw JetonRevoque()
            if (r.ok && r.json.optInt("id") > 0) {
                base.clientLie(cli.uuid, r.json.optInt("id")); b.clients++
            }
            else if (!r.ok) b.messages += r.erreur.ifEmpty { "client : HTTP ${r.statut}" }
        }
        // Les versements à envoyer ; un 404 arrête la boucle.
        for (v in base.versementsParEtat(EtatVente.A_ENVOYER)) {
            val r = relais.deposer("versement", Ventes.chargeVersement(v))
            if (r.statut == 401) throw JetonRevoque()
            if (r.statut == 404) break
            if (!r.ok) { b.messages += r.erreur.ifEmpty { "versement : HTTP ${r.statut}" }; continue }
            appliquerReponseVersement(base, v.uuid, Ventes.reponse(r.json), b)
        }
        // Relevés de visite au relais, même règle.
        for (v in base.visitesParEtat(EtatVente.A_ENVOYER)) {
            val r = relais.deposer("visite", Ventes.chargeVisite(v))
            if (r.statut == 401) throw JetonRevoque()
            if (r.statut == 404) break
            if (!r.ok) { b.messages += r.erreur.ifEmpty { "visite : HTTP ${r.statut}" }; continue }
            appliquerReponseVisite(base, v.uuid, Ventes.reponse(r.json), b)
        }
        // Les commandes avant les ventes, même règle de sortie sur un 404.
        for (c in base.commandesParEtat(EtatVente.A_ENVOYER)) {
            val r = relais.deposer("commande", Ventes.chargeCommande(c))
            if (r.statut == 401) throw JetonRevoque()
            if (r.statut == 404) break
            if (!r.ok) { b.messages += r.erreur.ifEmpty { "commande : HTTP ${r.statut}" }; continue }
            appliquerReponseCommande(base, c.uuid, Ventes.reponseCommande(r.json), b)
        }
        // Les ventes à envoyer, avec leurs lignes et leur preuve.
        for (v in base.ventesParEtat(EtatVente.A_ENVOYER)) {
            val r = relais.deposer("vente", Ventes.chargeVente(v, base.lignesVente(v.uuid), base.preuve(v.uuid)))
            if (r.statut == 401) throw JetonRevoque()
            if (!r.ok) { b.messages += r.erreur.ifEmpty { "vente : HTTP ${r.statut}" }; continue }
            appliquerReponseVente(base, v.uuid, Ventes.reponse(r.json), b)
        }
        // Les retours à envoyer.
        for (retour in base.retours().filter { it.etat == EtatVente.A_ENVOYER }) {
            val r = relais.deposer("retour", Ventes.chargeRetour(retour))
            if (r.statut == 401) throw JetonRevoque()
            // Une réponse avec « transferts » vaut versement ; sinon le
            // retour reste déposé en attendant le verdict.
            when {
                // b.retours is not incremented here, even when the return is VERSEE. Only
                // appliquerReponsesRelais counts returns.
                r.ok -> base.retourRepondu(retour.uuid,
                    if (r.json.has("transferts")) EtatVente.VERSEE else EtatVente.DEPOSEE)
                else -> b.messages += r.erreur.ifEmpty { "retour : HTTP ${r.statut}" }
            }
        }
        // Puis les retours de la clientèle, un dépôt par bon.
        base.majIdBonRetours()
        for (rc in base.retoursClientsParEtat(EtatVente.A_ENVOYER)) {
            if (rc.idBon <= 0) continue
            val r = relais.deposer("retour_client", Ventes.chargeRetourClient(rc, base.lignesVente(rc.uuid)))
            if (r.statut == 401) throw JetonRevoque()
            if (!r.ok) {
                b.messages += r.erreur.ifEmpty { "retour client : HTTP ${r.statut}" }
                continue
            }
            appliquerReponseRetourClient(base, rc.uuid, Ventes.reponseRetourClient(r.json), b)
        }
        // Accusé des transferts reçus, par le relais. L'identifiant du dépôt
        // est tiré de la liste des transferts accusés.
        val aAccuser = base.transfertsAAccuser()
        if (aAccuser.isNotEmpty()) {
            val r = relais.deposer(
                "transferts_recu",
                Ventes.chargeAccuses("acc-" + aAccuser.joinToString("-"), aAccuser)
            )
            if (r.statut == 401) throw JetonRevoque()
            if (r.ok) {
                base.transfertsAccuses(aAccuser)
                b.accuses = aAccuser.size
            }
        }
        // On demande les réponses des mouvements en attente, 150 au plus
        // par passage (voir appliquerReponsesRelais).
        val attendus = base.ventesParEtat(EtatVente.DEPOSEE).map { it.uuid } +
            base.retours().filter { it.etat == EtatVente.DEPOSEE }.map { it.uuid } +
            base.retoursClientsParEtat(EtatVente.DEPOSEE).map { it.uuid } +
            base.visitesParEtat(EtatVente.DEPOSEE).map { it.uuid } +
            base.versementsParEtat(EtatVente.DEPOSEE).map { it.uuid } +
            base.commandesParEtat(EtatVente.DEPOSEE).map { it.uuid } +
            base.clientsNouveaux().map { it.uuid }
        if (attendus.isNotEmpty()) {
            val r = relais.reponses(attendus.take(150))
            if (r.statut == 401) throw JetonRevoque()
            if (r.ok) appliquerReponsesRelais(base, r.json, b)
        }
        // Les transferts, puis le catalogue ; un 404 sur le catalogue se tait.
        val rt = relais.transferts()
        if (rt.ok) b.transfertsNouveaux = base.fusionnerTransferts(Ventes.transferts(rt.json))
        val rc = relais.catalogue()
        if (rc.statut == 401) throw JetonRevoque()
        if (rc.ok) b.produits = appliquerCatalogue(base, reglages, rc.corps)
        else if (rc.statut != 404) b.messages += rc.erreur.ifEmpty { "catalogue : HTTP ${rc.statut}" }
        // Puis l'état, avec les commandes suivies et les livraisons.
        val st = relais.etat()
        if (st.ok) {
            appliquerEtat(reglages, st.json)
            base.suivreCommandes(st.json.optJSONArray("commandes"))
            base.remplacerLivraisons(st.json.optJSONArray("livraisons"))
        }
    }

    private fun appliquerReponsesRelais(base: BaseLocale, json: JSONObject, b: Bilan) {
        // No "reponses" array means nothing to apply. Non-object entries and unknown types are
        // skipped. A "retour" with neither "transferts" nor "erreur", or a "client" without a
        // positive id, stays as it was.
        val reps = json.optJSONArray("reponses") ?: return
        for (i in 0 until reps.length()) {
            val r = reps.optJSONObject(i) ?: continue
            val uuid = r.optString("uuid")
            when (r.optString("type")) {
                "versement" -> appliquerReponseVersement(base, uuid, Ventes.reponse(r), b)
                "client" -> if (r.optInt("id") > 0) {
                    base.clientLie(uuid, r.optInt("id")); b.clients++
                }
                "retour" -> when {
                    r.has("transferts") ->
                        { base.retourRepondu(uuid, EtatVente.VERSEE); b.retours++ }
                    r.has("erreur") ->
                        base.retourRepondu(uuid, EtatVente.REFUSEE, r.optString("erreur"))
                }
                "visite" -> appliquerReponseVisite(base, uuid, Ventes.reponse(r), b)
                "commande" -> appliquerReponseCommande(base, uuid, Ventes.reponseCommande(r), b)
                "retour_client" -> appliquerReponseRetourClient(base, uuid, Ventes.reponseRetourClient(r), b)
                "vente" -> appliquerReponseVente(base, uuid, Ventes.reponse(r), b)
            }
        }
    }

    /** État d'un versement selon la réponse du serveur (Wi-Fi ou relais). */
    private fun appliquerReponseVersement(base: BaseLocale, uuid: String, r: Ventes.Reponse, b: Bilan) {
        // Checked in the order versee, refusee, deposee. A reply with none of them leaves the row
        // unchanged. Same rule for commands and visits.
        if (r.versee) { base.versementRepondu(uuid, EtatVente.VERSEE, "", r.idBon); b.versements++ }
        else if (r.refusee) {
            base.versementRepondu(uuid, EtatVente.REFUSEE, r.message)
            b.messages += "versement : ${r.message}"
        } else if (r.deposee) {
            base.versementRepondu(uuid, EtatVente.DEPOSEE)
        }
    }

    /** État d'une commande selon la réponse du serveur (Wi-Fi ou relais).
     *  Versée : on garde l'idBon du bon créé. */
    private fun appliquerReponseCommande(base: BaseLocale, uuid: String, r: Ventes.Reponse, b: Bilan) {
        if (r.versee) { base.commandeRepondue(uuid, EtatVente.VERSEE, "", r.idBon); b.commandes++ }
        else if (r.refusee) {
            base.commandeRepondue(uuid, EtatVente.REFUSEE, r.message)
            b.messages += "commande : ${r.message}"
        } else if (r.deposee) {
            base.commandeRepondue(uuid, EtatVente.DEPOSEE)
        }
    }

    /** État d'un relevé de visite selon la réponse du serveur. */
    private fun appliquerReponseVisite(base: BaseLocale, uuid: String, r: Ventes.Reponse, b: Bilan) {
        if (r.versee) { base.visiteRepondue(uuid, EtatVente.VERSEE); b.visites++ }
        else if (r.refusee) {
            base.visiteRepondue(uuid, EtatVente.REFUSEE, r.message)
            b.messages += "visite : ${r.message}"
        } else if (r.deposee) {
            base.visiteRepondue(uuid, EtatVente.DEPOSEE)
        }
    }

    /** État d'un retour de la clientèle selon la réponse du serveur
     *  (Wi-Fi ou relais). */
    private fun appliquerReponseRetourClient(base: BaseLocale, uuid: String, r: Ventes.Reponse, b: Bilan) {
        // The row is updated whatever the reply; only the counter and message depend on it.
        base.retourClientRepondu(uuid, r)
        when {
            r.versee -> b.retoursClients++
            r.refusee -> b.messages += "retour client : ${r.message}"
        }
    }

    /** État d'une vente selon la réponse du serveur (Wi-Fi ou relais). */
    private fun appliquerReponseVente(base: BaseLocale, uuid: String, r: Ventes.Reponse, b: Bilan) {
        base.venteRepondue(uuid, r)
        // Une vente versée : les preuves déjà reçues peuvent être oubliées.
        if (r.versee) runCatching { base.oublierPreuvesRecues() }
        when {
            r.versee -> b.versees++
            r.refusee -> { b.refusees++; b.messages += r.message }
            r.deposee -> b.deposees++
        }
    }

    // ── État, catalogue, clients ──────────────────────────────────────────

    /** Renvoie le nombre de produits repris. */
    @Throws(JSONException::class)
    fun appliquerCatalogue(base: BaseLocale, reglages: Reglages, corps: String): Int {
        // Parsed before anything is written, so a body that is not a JSON object throws before the
        // catalogue is replaced.
        val objet = JSONObject(corps)
        val cat = Catalogue.analyser(corps)
        base.remplacerCatalogue(cat)
        // Les produits intégrés sont gardés en méta, en tableau JSON.
        base.ecrireMeta("catalogue_integres", cat.integres?.let { JSONArray(it.toList()).toString() } ?: "")
        base.remplacerClients(Ventes.clients(objet))
        // Best-effort : un échec ici n'empêche pas le reste du catalogue.
        runCatching { base.garderReleves(objet) }
        // L'identité du magasin suit le serveur (renommage inclus).
        if (cat.magasin.isNotBlank()) reglages.magasin = cat.magasin
        // La devise suit le serveur aussi.
        if (cat.monnaie.isNotBlank()) reglages.monnaie = cat.monnaie
        // Le profil suit le catalogue.
        Profil.depuis(objet.optJSONObject("profil"))?.let { reglages.profil = it }
        // Zero products still counts as a change in quelqueChose, since only -1 means "not
        // fetched".
        return cat.produits.size
    }

    /** L'état suit le serveur aussi : le profil d'abord, puis l'entête
     *  du ticket. */
    @Throws(JSONException::class)
    fun appliquerEtat(reglages: Reglages, json: JSONObject) {
        // A missing profile or ticket keeps the current one.
        Profil.depuis(json.optJSONObject("profil"))?.let { reglages.profil = it }
        json.optJSONObject("ticket")?.let { reglages.ticket = InfosTicket.depuis(it) }
        // Les identifiants du relais suivent le serveur, sans rejumelage.
        json.optJSONObject("relais")?.let { reglages.relais = Relais.depuis(it) }
        // Le nom du magasin suit le serveur s'il n'est pas vide.
        json.optString("magasin").trim().takeIf { it.isNotEmpty() }?.let { reglages.magasin = it }
        // Les destinations se reconstruisent à chaque synchro.
        reglages.destinations = Destination.liste(json.optJSONArray("destinations"))
        // L'objectif de la période, pour le tableau de bord.
        reglages.objectif = Objectif.depuis(json.optJSONObject("objectif"))
    }

    /** Première synchro : état + catalogue, de quoi vendre. */
    @Throws(IOException::class, JSONException::class)
    fun premiereSynchro(base: BaseLocale, reglages: Reglages): Int {
        // Wi-Fi only with no relay fallback. A failed state read is tolerated, but a failed
        // catalogue throws. Transfer failures are ignored and the product count is returned.
        val poste = ClientVento(reglages.serveur, reglages.jeton)
        val r = poste.etatVentes()
        if (r.statut == 401) throw JetonRevoque()
        if (r.ok) appliquerEtat(reglages, r.json)
        val rc = poste.catalogueVentes()
        if (rc.statut == 401) throw JetonRevoque()
        if (!rc.ok) throw IOException(rc.erreur.ifEmpty { "HTTP ${rc.statut}" })
        val n = appliquerCatalogue(base, reglages, rc.corps)
        // Les transferts remontent aussi avec la première synchro.
        val rt = poste.transferts()
        if (rt.ok) base.fusionnerTransferts(Ventes.transferts(rt.json))
        return n
    }

}
