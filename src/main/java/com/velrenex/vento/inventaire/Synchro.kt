package com.velrenex.vento.inventaire

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** Synchronisation avec le poste : envoi des sessions (en direct ou
 *  par le relais cloud), rafraîchissement du catalogue avec son
 *  réapprovisionnement croisé, et appairage par le poste. */
object Synchro {

    /** Bilan d'un envoi, pour le retour à l'utilisateur. */
    class Bilan {
        var envoyees = 0
        var deposees = 0
        var echecs = 0
        var rejumelage = false
        val messages = ArrayList<String>()

        /** Rien n'est parti : le poste est injoignable. */
        val injoignable: Boolean
            get() = envoyees == 0 && deposees == 0 && echecs > 0 && !rejumelage
    }

    /** Le poste a répondu, mais le jeton de l'appareil a été révoqué :
     *  il n'y a plus rien à faire sans jumeler de nouveau. */
    class JetonRevoque : IOException("jeton révoqué : jumelez de nouveau l'appareil")

    /**
     * Envoie les sessions prêtes au poste : en direct d'abord, puis
     * par le relais quand celui-ci est valide et que le poste n'est
     * pas joignable. Un envoi réussi marque la session « envoyée »
     * avec le message retourné par le poste, un dépôt au relais
     * « déposée ».
     */
    fun envoyerSessions(
        base: BaseLocale,
        reglages: Reglages,
        textes: Charges.TextesReception = Charges.TextesReception.FRANCAIS
    ): Bilan {
        val bilan = Bilan()
        if (!reglages.jumele) {
            bilan.rejumelage = true
            return bilan
        }
        val client = ClientVento(reglages.serveur, reglages.jeton)
        val relais = reglages.relais
        /**
         * Reachability is probed only once. After the relay is chosen, every later session skips
         * the direct attempt.
         */
        var viaRelais = relais.valide && !client.joignable()

        for (session in base.sessionsAEnvoyer()) {
            val lignes = base.lignes(session.id)
            val estComptage = session.type == TypeSession.INVENTAIRE
            val corps = if (estComptage) Charges.comptage(session, lignes)
                        else Charges.achat(session, lignes) { id -> base.produitParId(id)?.designation }

            // After a direct failure with a valid relay, this session and all the following ones
            // go through the relay.
            if (!viaRelais) {
                val reponse = try {
                    if (estComptage) client.envoyerComptage(corps) else client.envoyerAchat(corps)
                } catch (e: IOException) {
                    // A network failure counts as an unreachable post and falls back to the relay
                    // when the relay is valid.
                    null
                }
                when {
                    // A 401 stops the whole run. Sessions already sent or deposited keep their new
                    // state.
                    reponse?.statut == 401 -> {
                        bilan.rejumelage = true
                        return bilan
                    }
                    reponse?.ok == true -> {
                        base.changerEtat(session.id, EtatSession.ENVOYE,
                            Charges.messageReception(reponse.json, session.type, textes))
                        bilan.envoyees++
                        continue
                    }
                    // Without a valid relay, the session stays pending. The message falls back to
                    // the HTTP status, or to "poste injoignable" when no response came.
                    !relais.valide -> {
                        bilan.echecs++
                        bilan.messages.add(reponse?.erreur?.ifEmpty { "HTTP ${reponse.statut}" }
                            ?: "poste injoignable")
                        continue
                    }
                    else -> viaRelais = true   // repli sur le relais
                }
            }

            // besoin du relais
            val reponse = try {
                // The uuid is added so that replies fetched later from the relay can be matched to
                // this session.
                ClientRelais(relais, reglages.jeton).deposer(
                    if (estComptage) "comptage" else "achat",
                    JSONObject(corps).put("uuid", session.uuid).toString()
                )
            } catch (e: IOException) {
                // A failed deposit leaves the session pending, and the loop moves on to the next
                // one.
                bilan.echecs++
                bilan.messages.add(e.message ?: "réseau")
                continue
            }
            when {
                reponse.ok -> {
                    // There is no reception message yet; it arrives through the relay replies
                    // collected below.
                    base.changerEtat(session.id, EtatSession.DEPOSE, "")
                    bilan.deposees++
                }
                reponse.statut == 401 -> {
                    bilan.rejumelage = true
                    return bilan
                }
                else -> {
                    bilan.echecs++
                    bilan.messages.add(reponse.erreur.ifEmpty { "serveur : HTTP ${reponse.statut}" })
                }
            }
        }

        // Relever les réponses du poste aux sessions déposées au relais.
        val deposees = base.sessionsDeposees()
        /**
         * This also runs when every session went directly, so deposits from earlier runs are still
         * collected.
         */
        if (deposees.isNotEmpty() && relais.valide) {
            val reponse = try {
                ClientRelais(relais, reglages.jeton).reponses(deposees.map { it.uuid })
            } catch (e: IOException) {
                null
            }
            // Any failure here is silent, and deposited sessions wait for a later run.
            val liste = if (reponse?.ok == true) reponse.json.optJSONArray("reponses") else null
            if (liste != null) {
                for (i in 0 until liste.length()) {
                    val entree = liste.optJSONObject(i) ?: continue
                    // Replies whose uuid matches no deposited session are ignored.
                    val session = deposees.find { it.uuid == entree.optString("uuid") } ?: continue
                    if (entree.optString("etat") == "deposee") continue  // encore en attente
                    // An error reply still marks the session sent, with the error as its message,
                    // and counts in envoyees.
                    base.changerEtat(
                        session.id, EtatSession.ENVOYE,
                        if (entree.has("erreur")) entree.optString("erreur")
                        else Charges.messageReception(entree, session.type, textes)
                    )
                    bilan.envoyees++
                }
            }
        }
        return bilan
    }

    /**
     * Rafraîchit le catalogue : via le poste directement, ou via le
     * relais si celui-ci est valide et le poste injoignable. Le
     * réapprovisionnement croisé ne s'ajoute que sur un sync direct.
     * @return le nombre de produits reçus
     * @throws JetonRevoque, IOException
     */
    @Throws(IOException::class, JSONException::class)
    fun rafraichirCatalogue(base: BaseLocale, reglages: Reglages, depot: Int): Int {
        val client = ClientVento(reglages.serveur, reglages.jeton)
        val relais = reglages.relais
        // The relay catalogue takes no depot.
        val viaRelais = relais.valide && !client.joignable()
        val reponse = if (viaRelais) {
            ClientRelais(relais, reglages.jeton).catalogue()
        } else {
            client.catalogue(depot)
        }
        // This is checked before ok so that a revoked token is reported apart from other failures.
        if (reponse.statut == 401) throw JetonRevoque()
        if (!reponse.ok) throw IOException(reponse.erreur.ifEmpty { "HTTP ${reponse.statut}" })

        val catalogue = Catalogue.analyser(reponse.corps)
        // Parsing comes first, so a malformed body throws before the local catalogue is replaced.
        base.remplacerCatalogue(catalogue)
        // Blank values keep the previous settings.
        if (catalogue.magasin.isNotBlank()) reglages.magasin = catalogue.magasin
        if (catalogue.monnaie.isNotBlank()) reglages.monnaie = catalogue.monnaie
        // The result is ignored, so a reappro failure never fails the catalogue refresh.
        if (!viaRelais) rafraichirReappro(base, client)
        return catalogue.produits.size
    }

    /** Réapprovisionnement croisé ; tout échec est silencieux.
     *  @return nb de lignes, -1 en cas d'échec. */
    fun rafraichirReappro(base: BaseLocale, client: ClientVento): Int {
        // Every exception is caught, JSON ones included. -1 separates a failure from an empty
        // list, which gives 0.
        return try {
            val reponse = client.reappro()
            if (reponse.ok) Catalogue.reappro(reponse.corps).also { base.remplacerReappro(it) }.size else -1
        } catch (e: Exception) {
            -1
        }
    }

    /** Résultat d'un appairage par le poste. */
    enum class Appairage { OK, NON_JUMELE, APPAREIL_REVOQUE,
                           POSTE_INJOIGNABLE, POSTE_SANS_JETON, POSTE_JETON_REFUSE }

    /**
     * Appaire l'appareil à partir du lien fourni par l'état du poste
     * ([ClientVento.etat]), sauf si le jeton proposé a déjà été refusé.
     */
    fun appairerParPoste(reglages: Reglages): Appairage {
        if (!reglages.jumele) return Appairage.NON_JUMELE
        val reponse = try {
            ClientVento(reglages.serveur, reglages.jeton).etat()
        } catch (e: IOException) {
            return Appairage.POSTE_INJOIGNABLE
        }
        // A 401 means this device's token was revoked, which is distinct from an unreachable post.
        if (reponse.statut == 401) return Appairage.APPAREIL_REVOQUE
        if (!reponse.ok) return Appairage.POSTE_INJOIGNABLE
        val lien = LienAppairage.depuisPoste(reponse.json)
                   ?: return Appairage.POSTE_SANS_JETON
        // Un jeton déjà refusé ne sera pas ré-accepté : l'écarter ici
        // évite une boucle d'appairage.
        if (lien.jeton == reglages.jetonRefuse) return Appairage.POSTE_JETON_REFUSE
        reglages.appairer(lien)
        return Appairage.OK
    }

    /**
     * Rafraîchit le relais, les comptages prévus et le profil depuis
     * l'état du poste. Le relais n'est retenu que s'il est valide, le
     * profil que s'il change. @return true si le profil a changé.
     */
    @Throws(IOException::class)
    fun rafraichirProfil(reglages: Reglages): Boolean {
        if (!reglages.jumele) return false
        // Network errors propagate to the caller, unlike in appairerParPoste.
        val reponse = ClientVento(reglages.serveur, reglages.jeton).etat()
        // Any non-ok status, 401 included, returns false and changes nothing.
        if (!reponse.ok) return false
        // A missing or invalid relay keeps the current one.
        reponse.json.optJSONObject("relais")?.let { json ->
            Relais.depuis(json)?.let { if (it.valide) reglages.relais = it }
        }
        reglages.comptagesPrevus = ComptagePrevu.liste(reponse.json.optJSONArray("comptages_prevus"))
        val profil = Profil.depuis(reponse.json.optJSONObject("profil")) ?: return false
        // Profiles are compared through their serialized JSON. Equal strings mean nothing is
        // stored.
        return if (profil.json().toString() == reglages.profil.json().toString()) false
               else { reglages.profil = profil; true }
    }
}
