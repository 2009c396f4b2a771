package com.velrenex.vento.inventaire

import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logique des ventes pures (hors Android).
 *
 * Références : « code-numéro » (ex. M-000007), numéro sur 6 chiffres.
 */
object Ventes {
    /** Espèces, chèque ou terme (la dette reste au client). */
    const val MODE_ESPECES = "especes"
    const val MODE_CHEQUE = "cheque"
    const val MODE_TERME = "terme"
    /** Virement bancaire. */
    const val MODE_VIREMENT = "virement"

    /** Centimes : on ne compte pas des millimes dans des bons de vente. */
    fun arrondir(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0

    /**
     * Le prix d'une ligne : la promotion du jour (si elle court ce jour-là) passe
     * avant le barème et garde son prix ; sinon le prix du tarif du client, puis
     * ses paliers de quantité.
     */
    fun prixPour(
        p: Produit,
        client: Client?,
        quantite: Double,
        jour: LocalDate,
    ): Pair<Double, Boolean> {
        // An active promotion returns its own price straight away, so the customer's tariff and
        // the quantity tiers never apply to it. The true flag marks the line as a promotion.
        val (promoPrix, promoActive) = prixDuJour(p, jour)
        if (promoActive) return promoPrix to true
        // sans client, tarif 1
        val tarif = client?.tarif ?: 1
        // Tariff 2 or 3 is used only when the product has a positive price for it. Otherwise the
        // line falls back to the public price, and so does any other tariff value.
        val base = when {
            tarif == 2 && p.prix2 > 0 -> p.prix2
            tarif == 3 && p.prix3 > 0 -> p.prix3
            else -> p.prix
        }
        // Tiers apply to the tariff base. For example, with base 12 and tiers [(10, 11), (50,
        // 10)], a quantity of 60 gives 10, 20 gives 11, and 5 gives 12. A tier is ignored unless
        // it is cheaper than the base by at least half a cent.
        return prixPalier(quantite, base, p.paliers) to false
    }

    /**
     * Le prix du plus haut palier atteint par la quantité, s'il est inférieur à la
     * base ; sinon la base.
     */
    fun prixPalier(quantite: Double, base: Double, paliers: List<Pair<Double, Double>>): Double =
        paliers
            .filter { it.first > 0 && quantite + 1e-6 >= it.first }
            .maxByOrNull { it.first }
            ?.takeIf { it.second > 0 && it.second < base - 0.005 }
            ?.second
            ?: base

    /** « [[seuil, prix], …] » → [(seuil, prix), …], triés par seuil croissant. */
    fun paliers(tableau: JSONArray?): List<Pair<Double, Double>> {
        val liste = mutableListOf<Pair<Double, Double>>()
        if (tableau == null) return liste
        for (i in 0 until tableau.length()) {
            val palier = tableau.optJSONArray(i) ?: continue
            // A missing or non-numeric value reads as 0. The check below then drops that tier, as
            // well as any tier with a zero or negative threshold or price.
            val seuil = palier.optDouble(0, 0.0)
            val prix = palier.optDouble(1, 0.0)
            if (seuil > 0 && prix > 0) liste += seuil to prix
        }
        // Sorting by threshold means paliersJson writes the tiers in ascending order, whatever
        // order the source array had.
        return liste.sortedBy { it.first }
    }

    /** paliers_json, tel que posé sur le produit. Vide → chaîne vide. */
    fun paliersJson(paliers: List<Pair<Double, Double>>): String =
        if (paliers.isEmpty()) {
            ""
        } else {
            // For example, [(10.0, 9.5)] becomes "[[10,9.5]]", which paliers reads back as the
            // same list.
            JSONArray(paliers.map { (seuil, prix) -> JSONArray().put(seuil).put(prix) }).toString()
        }

    /**
     * Quel prix donner à la vente ce jour-là, et s'il s'agit d'une promotion en
     * cours. Hors de la période, on retombe au tarif public.
     */
    fun prixDuJour(p: Produit, jour: LocalDate): Pair<Double, Boolean> {
        // A promotion price of zero or less means there is no promotion, whatever dates are set.
        if (p.promoPrix <= 0) return p.prix to false
        val du = date(p.promoDu)
        val au = date(p.promoAu)
        // sans date de début et de fin, pas de promotion
        val valable = du != null && au != null && !jour.isBefore(du) && !jour.isAfter(au)
        // Both ends are inclusive, so the promotion still applies on its first day and on its last
        // day.
        return if (valable) p.promoPrix to true else p.prix to false
    }

    private fun date(texte: String): LocalDate? {
        // Only the first 10 characters are parsed as an ISO date (yyyy-MM-dd), so a value with a
        // time part still reads as its day. A shorter or unparseable text gives null, and then
        // there is no promotion.
        if (texte.length < 10) return null
        return runCatching { LocalDate.parse(texte.substring(0, 10)) }.getOrNull()
    }

    /** « M-000007 » : code du dépôt (T à défaut) + numéro sur 6 chiffres. */
    fun reference(codeDepot: String, numero: Int): String {
        val code = codeDepot.ifBlank { "T" }
        // Locale.ROOT keeps ASCII digits whatever the device locale is. For example, ("M", 7)
        // gives "M-000007" and ("", 7) gives "T-000007". A number above 999999 simply gets more
        // digits.
        return "%s-%06d".format(Locale.ROOT, code, numero)
    }

    /** « CM-000007 » : la référence d'une commande est celle d'une vente précédée d'un C. */
    fun referenceCommande(codeDepot: String, numero: Int): String {
        val code = codeDepot.ifBlank { "T" }
        // For example, ("M", 7) gives "CM-000007".
        return "C%s-%06d".format(Locale.ROOT, code, numero)
    }

    /**
     * The sum of the line totals is rounded once, not line by line.
     */
    fun montant(lignes: List<LigneVente>): Double = arrondir(lignes.sumOf { it.total })

    /**
     * A discount larger than the amount gives 0, never a negative total. For example, amount 80
     * with discount 100 gives 0.
     */
    fun total(lignes: List<LigneVente>, remise: Double): Double =
        arrondir((montant(lignes) - remise).coerceAtLeast(0.0))

    /**
     * An underpayment gives 0 change rather than a negative value. For example, total 75 with 100
     * paid gives 25.
     */
    fun rendu(total: Double, versement: Double): Double =
        arrondir((versement - total).coerceAtLeast(0.0))

    /**
     * TVA contenue dans un TTC : lignes × taux ÷ (100 + taux).
     * 120 TTC à 20 % → 20 de TVA pour 100 HT. Taux nul : rien.
     */
    fun tvaIncluse(lignes: List<LigneVente>): Double =
        arrondir(
            lignes.filter { it.tva > 0 }
                .sumOf { it.total * it.tva / (100 + it.tva) },
        )

    /** Les numéros de série d'une ligne → texte JSON (un tableau). */
    fun numSeriesTexte(numeros: List<String>): String = JSONArray(numeros).toString()

    /** L'inverse, pour relire la colonne : tout ce qui ne se lit pas compte pour vide. */
    fun numSeriesDepuis(texte: String?): List<String> {
        // Null, blank or malformed JSON gives an empty list. Entries are trimmed and upper-cased,
        // then empty ones and duplicates are removed.
        if (texte.isNullOrBlank()) return emptyList()
        return runCatching {
            val tableau = JSONArray(texte)
            (0 until tableau.length()).map {
                tableau.optString(it).trim().uppercase(Locale.ROOT)
            }.filter { it.isNotEmpty() }.distinct()
        }.getOrDefault(emptyList())
    }

    /** Bon de vente → corps JSON : « lignes » et « versement ». */
    fun chargeVente(v: Vente, lignes: List<LigneVente>, preuve: Preuve? = null): String {
        val lignesJson = JSONArray()
        lignes.forEach { l ->
            val ligneJson = JSONObject()
                .put("id", l.idProduit).put("quantite", l.quantite)
                .put("prix", l.prix).put("promotion", l.promotion)
            // "gratuit" and "num_series" are left out entirely when they are zero or empty, rather
            // than sent as 0 or [].
            if (l.gratuit > 0) ligneJson.put("gratuit", l.gratuit)
            if (l.numSeries.isNotEmpty()) ligneJson.put("num_series", JSONArray(l.numSeries))
            lignesJson.put(ligneJson)
        }
        // Sans identifiant ni uuid de client, la vente part sur le client 1.
        val clientJson = JSONObject()
        // The id and the uuid can both be sent. Client 1 is used only when neither one is usable.
        if (v.idClient > 0) clientJson.put("id", v.idClient)
        if (v.uuidClient.isNotBlank()) clientJson.put("uuid", v.uuidClient)
        if (v.idClient <= 0 && v.uuidClient.isBlank()) clientJson.put("id", 1)
        val vente = JSONObject()
            .put("uuid", v.uuid)
            .put("reference", v.reference)
            .put("temps", v.temps)
            .put("client", clientJson)
            .put("mode", v.mode)
            .put("lignes", lignesJson)
            .put("remise", v.remise)
            .put("versement", v.versement)
            .put("total", v.total)
            .put("timbre", v.timbre)
            .put("latitude", v.latitude).put("longitude", v.longitude)
        // Cheque details are attached only in cheque mode. Other modes never carry them, even if
        // the fields are filled.
        if (v.mode == MODE_CHEQUE) {
            vente.put(
                "cheque",
                JSONObject()
                    .put("numero", v.chequeNumero)
                    .put("banque", v.chequeBanque)
                    .put("echeance", v.chequeEcheance),
            )
        }
        if (v.commande.isNotBlank()) vente.put("commande", v.commande)
        // la preuve (signature, photo) ne part que si elle n'est pas vide
        if (preuve != null && !preuve.vide) {
            vente.put("preuve", JSONObject().put("signature", preuve.signature).put("photo", preuve.photo))
        }
        return vente.toString()
    }

    /** Tableau JSON des livraisons → livraisons ; celles sans uuid sont écartées. */
    fun livraisons(tableau: JSONArray?): List<Livraison> {
        val liste = mutableListOf<Livraison>()
        tableau ?: return liste
        for (i in 0 until tableau.length()) {
            val objet = tableau.optJSONObject(i) ?: continue
            val uuid = objet.optString("uuid").trim()
            // An entry without a uuid is skipped. Every other field falls back to 0 or "" when
            // missing.
            if (uuid.isEmpty()) continue
            val client = objet.optJSONObject("client") ?: JSONObject()
            // The lines go through lignesCommande, so a malformed entry empties the whole line
            // list, and promotion is always false.
            liste += Livraison(
                uuid = uuid,
                numero = objet.optInt("numero"),
                reference = objet.optString("reference").trim(),
                idClient = client.optInt("id"),
                uuidClient = client.optString("uuid").trim(),
                clientNom = client.optString("nom").trim(),
                livraison = objet.optString("livraison").trim(),
                remarque = objet.optString("remarque").trim(),
                total = objet.optDouble("total", 0.0),
                lignes = lignesCommande(objet.optJSONArray("lignes")?.toString() ?: "[]"),
                prisePar = objet.optString("prise_par").trim(),
            )
        }
        return liste
    }

    /** Versement → corps JSON. */
    fun chargeVersement(v: Versement): String =
        JSONObject()
            .put("uuid", v.uuid)
            .put("temps", v.temps)
            .put("client", JSONObject().put("id", v.idClient).put("uuid", v.uuidClient))
            .put("montant", v.montant)
            .put("remarque", v.remarque)
            .put("latitude", v.latitude).put("longitude", v.longitude)
            .toString()

    /** Les lignes d'une commande → tableau JSON. */
    fun lignesCommandeJson(lignes: List<LigneVente>): JSONArray {
        val json = JSONArray()
        lignes.forEach { l ->
            json.put(
                JSONObject()
                    .put("id_produit", l.idProduit)
                    .put("designation", l.designation)
                    .put("quantite", l.quantite)
                    .put("prix", l.prix),
            )
        }
        return json
    }

    /** L'inverse de lignesCommandeJson ; un texte illisible donne une liste vide. */
    fun lignesCommande(texte: String): List<LigneVente> =
        runCatching {
            val tableau = JSONArray(texte)
            (0 until tableau.length()).map {
                // getJSONObject throws on a non-object entry. runCatching then turns the whole
                // result into an empty list, not just that entry.
                val l = tableau.getJSONObject(it)
                LigneVente(
                    idProduit = l.optInt("id_produit"),
                    designation = l.optString("designation"),
                    quantite = l.optDouble("quantite", 0.0),
                    prix = l.optDouble("prix", 0.0),
                    promotion = false,
                )
            }
        }.getOrDefault(emptyList())

    /** Commande → corps JSON. */
    fun chargeCommande(c: Commande): String =
        JSONObject()
            .put("uuid", c.uuid)
            .put("reference", c.reference)
            .put("temps", c.temps)
            .put("client", JSONObject().put("id", c.idClient).put("uuid", c.uuidClient))
            .put("livraison", c.livraison)
            .put("remarque", c.remarque)
            .put("total", c.total)
            .put("lignes", lignesCommandeJson(c.lignes))
            .toString()

    /** Réponse à l'envoi d'une commande : le numéro arrive dans idBon. */
    fun reponseCommande(o: JSONObject): Reponse =
        Reponse(
            etat = o.optString("etat").trim().lowercase(Locale.ROOT),
            idBon = o.optInt("numero", 0),
            code = "",
            message = o.optString("message").trim(),
        )

    /** Visite terrain → corps JSON : compte rendu, pas de vente. */
    fun chargeVisite(v: Visite): String =
        JSONObject()
            .put("uuid", v.uuid)
            .put("temps", v.temps)
            .put("client", JSONObject().put("id", v.idClient).put("uuid", v.uuidClient))
            .put("resultat", v.resultat)
            .put("motif", v.motif)
            .put("latitude", v.latitude).put("longitude", v.longitude)
            .toString()

    /** Client créé sur le terrain → corps JSON. Adresse et GPS en plus. */
    fun chargeClient(c: Client): String =
        JSONObject()
            .put("uuid", c.uuid)
            .put("nom", c.nom)
            .put("tel", c.tel)
            .put("adresse", c.adresse)
            .put("latitude", c.latitude)
            .put("longitude", c.longitude)
            .toString()

    /** Retour → corps JSON ; le dépôt n'est joint que pour un transfert. */
    fun chargeRetour(r: Retour): String {
        val lignesJson = JSONArray()
        r.lignes.forEach { l ->
            lignesJson.put(JSONObject().put("id", l.idProduit).put("quantite", l.quantite))
        }
        // "depot" is added only for a transfer. Other returns have no such key.
        return JSONObject()
            .put("uuid", r.uuid)
            .put("temps", r.temps)
            .put("lignes", lignesJson)
            .apply { if (r.estTransfert) put("depot", r.depot) }
            .toString()
    }

    /**
     * Retour client → corps JSON. `id_bon` lie le retour au bon d'origine ; les
     * numéros de série partent avec leur ligne.
     */
    fun chargeRetourClient(r: RetourClient, lignes: List<LigneVente>): String {
        val lignesJson = JSONArray()
        lignes.forEach { ligne ->
            val objet = JSONObject().put("id", ligne.idProduit).put("quantite", ligne.quantite).put("prix", ligne.prix)
            // Serial numbers are sent only when the line has some.
            if (ligne.numSeries.isNotEmpty()) objet.put("num_series", JSONArray(ligne.numSeries))
            lignesJson.put(objet)
        }
        return JSONObject()
            .put("uuid", r.uuid)
            .put("reference", r.reference)
            .put("id_bon", r.idBon)
            .put("temps", r.temps)
            .put("total", r.total)
            .put("lignes", lignesJson)
            .toString()
    }

    /** Accusés de réception : l'uuid de l'envoyeur et les ids acquittés. */
    fun chargeAccuses(uuid: String, ids: List<Long>): String =
        JSONObject().put("uuid", uuid).put("ids", JSONArray(ids)).toString()

    /** Réponse du serveur → verdict. */
    fun reponse(o: JSONObject): Reponse =
        Reponse(
            etat = o.optString("etat").trim().lowercase(Locale.ROOT),
            idBon = o.optInt("id_bon", 0),
            code = o.optString("code").trim(),
            message = o.optString("message").trim(),
        )

    /** Réponse à un retour client : l'identifiant du retour arrive dans idBon. */
    fun reponseRetourClient(o: JSONObject): Reponse =
        Reponse(
            etat = o.optString("etat").trim().lowercase(Locale.ROOT),
            idBon = o.optInt("id_retour", 0),
            code = "",
            message = o.optString("message").trim(),
        )

    /** JSON de situation d'un client → SituationClient, avec ses totaux. */
    fun situation(json: JSONObject): SituationClient {
        val client = json.optJSONObject("client") ?: JSONObject()
        val mouvements = mutableListOf<MouvementClient>()
        val tableau = json.optJSONArray("mouvements")
        if (tableau != null) {
            for (i in 0 until tableau.length()) {
                val m = tableau.optJSONObject(i) ?: continue
                // When the server gives no "effet", it is computed here. For example, total 100,
                // change 0, paid 60 and points 10 give an effect of 30 on the balance.
                val total = m.optDouble("total", 0.0)
                val versement = m.optDouble("versement", 0.0)
                // The change given is read from the key "rendue".
                val rendu = m.optDouble("rendue", 0.0)
                val fidelite = m.optDouble("fidelite", 0.0)
                val remarque = m.optString("remarque").trim()
                // L'effet sur le solde vient du serveur ; à défaut, il se calcule
                // comme ce qui reste dû (total + rendu − versé − points).
                mouvements += MouvementClient(
                    temps = m.optLong("temps"),
                    type = m.optString("type").trim().lowercase(Locale.ROOT),
                    numero = m.optInt("numero"),
                    total = total,
                    versement = versement,
                    rendue = rendu,
                    fidelite = fidelite,
                    remarque = remarque,
                    solde = m.optDouble("solde", 0.0),
                    effet = if (m.has("effet")) m.optDouble("effet", 0.0)
                            else arrondir(total + rendu - versement - fidelite),
                    montant = m.optDouble("montant", 0.0),
                    especes = m.optDouble("especes", 0.0),
                    // sans référence, celle écrite dans la remarque d'un versement par téléphone
                    reference = m.optString("reference").trim().ifEmpty { referenceTelephone(remarque) },
                    uuid = m.optString("uuid").trim(),
                    enAttente = m.optBoolean("en_attente", false),
                )
            }
        }
        // The destructuring follows the order of the array that totaux returns: sales, payments,
        // rebates, credits.
        val (ventes, recus, ristournes, avoirs) = totaux(mouvements)
        return SituationClient(
            idClient = client.optInt("id"),
            nom = client.optString("nom").trim(),
            tel = client.optString("tel").trim(),
            solde = client.optDouble("solde", 0.0),
            soldeInitial = client.optDouble("solde_initial", 0.0),
            du = json.optString("du"),
            au = json.optString("au"),
            soldeAvant = json.optDouble("solde_avant", 0.0),
            mouvements = mouvements,
            totalVentes = ventes,
            totalVersements = recus,
            totalRistournes = ristournes,
            heure = json.optLong("heure", 0L),
            totalRetours = avoirs,
        )
    }

    /** La référence d'un versement par téléphone : ce qui suit le dernier « · » de la remarque. */
    fun referenceTelephone(remarque: String): String {
        // The match is case-sensitive and requires the exact prefix "Téléphone ". For example,
        // "Téléphone x · y · AB12" gives "AB12". The +3 skips the three characters of " · ".
        if (!remarque.startsWith("Téléphone ")) return ""
        val apres = remarque.lastIndexOf(" · ")
        if (apres < 0) return ""
        return remarque.substring(apres + 3).trim()
    }

    /**
     * Les totaux d'un relevé : ventes, versements (points compris, rendu déduit),
     * ristournes, et avoirs (retours et avoirs, comptés à l'opposé de leur effet).
     *
     * @return [ventes, versements, ristournes, avoirs]
     */
    fun totaux(mouvements: List<MouvementClient>): DoubleArray {
        var ventes = 0.0
        var recus = 0.0
        var ristournes = 0.0
        var avoirs = 0.0
        // Types other than those listed below, including "ecart", add nothing to any total.
        mouvements.forEach { m ->
            when (m.type) {
                "vente" -> {
                    ventes += m.total
                    // A sale counts what was actually received. For example, paid 120, points 0
                    // and change 20 give 100, whatever the sale total is.
                    recus += m.versement + m.fidelite - m.rendue
                }
                "versement" -> recus += m.versement + m.fidelite - m.rendue
                "ristourne" -> ristournes += m.versement - m.rendue
                "retour", "avoir" -> avoirs -= m.effet
            }
        }
        // Each total is rounded once, after the sum.
        return doubleArrayOf(
            arrondir(ventes), arrondir(recus), arrondir(ristournes), arrondir(avoirs),
        )
    }

    /**
     * Ajoute au relevé les opérations en attente qu'il ne contient pas encore
     * (ventes reconnues par leur référence, retours par leur uuid), en rejouant le
     * solde à partir du solde affiché. Un solde du catalogue plus récent que le
     * relevé, et différent, y est d'abord posé comme une ligne « ecart ».
     */
    fun completer(
        s: SituationClient,
        attente: List<MouvementClient>,
        soldeCatalogue: Double? = null,
        heureCatalogue: Long = 0L,
    ): SituationClient {
        val mouvements = s.mouvements.toMutableList()
        var solde = s.solde
        // The catalogue balance replaces the statement balance only when it is newer than the
        // statement and differs by more than half a cent. For example, statement 500 and catalogue
        // 450 give an "ecart" line of −50, and the balance becomes 450.
        if (soldeCatalogue != null && heureCatalogue > s.heure
            && kotlin.math.abs(soldeCatalogue - s.solde) > 0.005) {
            solde = arrondir(soldeCatalogue)
            mouvements += MouvementClient(
                temps = heureCatalogue, type = "ecart", numero = 0,
                total = 0.0, versement = 0.0, rendue = 0.0, fidelite = 0.0,
                remarque = "", solde = solde, effet = arrondir(soldeCatalogue - s.solde),
            )
        }
        // These references and uuids come from the statement lines alone. The "ecart" line and the
        // pending lines added below are not among them.
        val refs = s.mouvements.map { it.reference }.filter { it.isNotEmpty() }.toSet()
        val uuids = s.mouvements.map { it.uuid }.filter { it.isNotEmpty() }.toSet()
        // Pending operations are replayed in time order, and each one keeps the running balance
        // reached after it.
        attente.sortedBy { it.temps }.forEach { a ->
            // déjà au relevé : ne pas le compter deux fois
            val dejaLivre = (a.type == "vente" && a.reference.isNotEmpty() && a.reference in refs) ||
                (a.type == "retour" && a.uuid.isNotEmpty() && a.uuid in uuids)
            // Sales are matched only by reference and returns only by uuid. Every other type is
            // always added.
            if (dejaLivre) return@forEach
            solde = arrondir(solde + a.effet)
            mouvements += a.copy(solde = solde, enAttente = true)
        }
        // The totals are recomputed over the full list, including the added pending lines.
        val (ventes, recus, ristournes, retours) = totaux(mouvements)
        return s.copy(
            solde = solde, mouvements = mouvements,
            totalVentes = ventes, totalVersements = recus,
            totalRistournes = ristournes, totalRetours = retours,
        )
    }

    /**
     * Le relevé contient-il déjà l'une des opérations `attente` ? Une vente se
     * reconnaît à sa référence, toute opération à son uuid.
     */
    fun dejaAuReleve(s: SituationClient, attente: List<MouvementClient>): Boolean {
        val refs = s.mouvements.map { it.reference }.filter { it.isNotEmpty() }.toSet()
        val uuids = s.mouvements.map { it.uuid }.filter { it.isNotEmpty() }.toSet()
        // Unlike completer, any operation type is matched here by its uuid, not only returns.
        if (attente.isEmpty()) return false
        return attente.any { a ->
            (a.reference.isNotEmpty() && a.type == "vente" && a.reference in refs) ||
                (a.uuid.isNotEmpty() && a.uuid in uuids)
        }
    }

    /**
     * Construit, depuis une fiche client du catalogue qui porte son relevé
     * (releve_du, releve), le même JSON qu'une situation. Null sans releve_du ou
     * pour le client du comptoir.
     */
    fun situationDuCatalogue(client: JSONObject, heure: Long, aujourdhui: LocalDate): JSONObject? {
        val du = client.optString("releve_du").trim()
        // There is no statement without a releve_du date, and none for the counter client.
        if (du.isEmpty() || client.optBoolean("comptoir")) return null
        val releve = client.optJSONObject("releve")
        val soldeFiche = client.optDouble("solde", 0.0)
        // The period ends today. solde_avant falls back to the balance on the card when releve is
        // missing or lacks it.
        return JSONObject()
            .put("client", JSONObject()
                .put("id", client.optInt("id"))
                .put("nom", client.optString("nom").trim())
                .put("tel", client.optString("tel").trim())
                .put("solde", soldeFiche))
            .put("du", du)
            .put("au", aujourdhui.toString())
            .put("heure", heure)
            .put("solde_avant", releve?.optDouble("solde_avant", soldeFiche) ?: soldeFiche)
            .put("mouvements", releve?.optJSONArray("mouvements") ?: JSONArray())
    }

    /**
     * La liste des clients : un client sans nom est écarté, sauf le client du
     * comptoir.
     */
    fun clients(json: JSONObject): List<Client> {
        val liste = mutableListOf<Client>()
        val tableau = json.optJSONArray("clients") ?: return liste
        for (i in 0 until tableau.length()) {
            val o = tableau.optJSONObject(i) ?: continue
            val nom = o.optString("nom").trim()
            // The counter client is kept even without a name.
            if (nom.isEmpty() && !o.optBoolean("comptoir", o.optInt("id") == 1)) continue
            // When "comptoir" is absent, the client with id 1 counts as the counter client. The
            // tariff is clamped to 1–3, which are the only values prixPour handles.
            liste += Client(
                id = o.optInt("id"), uuid = o.optString("uuid").trim(), nom = nom,
                tel = o.optString("tel").trim(), adresse = o.optString("adresse").trim(),
                solde = o.optDouble("solde", 0.0), code = o.optString("code").trim(),
                comptoir = o.optBoolean("comptoir", o.optInt("id") == 1),
                nouveau = false,
                plafond = o.optDouble("plafond", 0.0),
                echeance = o.optString("echeance").trim(),
                secteur = o.optString("secteur").trim(),
                jour = o.optInt("jour", 0),
                ordre = o.optInt("ordre", 0),
                tarif = o.optInt("tarif", 1).coerceIn(1, 3),
                latitude = o.optDouble("latitude", 0.0),
                longitude = o.optDouble("longitude", 0.0),
                // mentions fiscales
                nif = o.optString("nif").trim(),
                rc = o.optString("rc").trim(),
                ai = o.optString("ai").trim(),
                nis = o.optString("nis").trim(),
            )
        }
        return liste
    }

    /** JSON des transferts → transferts. */
    fun transferts(json: JSONObject): List<Transfert> {
        val liste = mutableListOf<Transfert>()
        val tableau = json.optJSONArray("transferts") ?: return liste
        for (i in 0 until tableau.length()) {
            val o = tableau.optJSONObject(i) ?: continue
            val id = o.optLong("id")
            if (id <= 0) continue          // sans identifiant, ignoré
            liste += Transfert(
                id = id, temps = o.optLong("temps"), idProduit = o.optInt("produit"),
                designation = o.optString("designation").trim(), quantite = o.optDouble("quantite", 0.0),
                remarque = o.optString("remarque").trim(), depuis = o.optString("depuis").trim(),
            )
        }
        return liste
    }

    /** Deux montants égaux au demi-centime près. */
    fun memeMontant(a: Double, b: Double): Boolean = kotlin.math.abs(a - b) < 0.005

    /** Verdict du serveur : état, identifiant, code et message. */
    class Reponse(val etat: String, val idBon: Int, val code: String, val message: String) {
        /**
         * etat arrives trimmed and lower-cased from reponse and the similar readers, so these
         * plain comparisons match.
         */
        val versee: Boolean get() = this.etat == "versee"
        val refusee: Boolean get() = this.etat == "refusee"
        val deposee: Boolean get() = this.etat == "deposee"
    }
}
