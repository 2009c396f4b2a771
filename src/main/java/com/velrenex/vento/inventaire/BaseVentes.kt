/*
 * Holds the sales-side local store: BaseVentes creates its tables idempotently, and the extension
 * functions on BaseLocale read and write clients, payments, visits, orders, sales with their
 * lines, transfers, depot returns, customer returns, deliveries, proofs and saved customer
 * situations. Records made on this device start as A_ENVOYER and move to DEPOSEE, VERSEE or
 * REFUSEE through the matching response functions once the office answers. A client's local
 * balance is the balance received plus the effects still pending, which toutesEnAttente gathers in
 * one pass keyed by "i<id>" or "u<uuid>". Times are epoch seconds, and per-day queries run from
 * debutJour of one day to debutJour of the next.
 */
package com.velrenex.vento.inventaire

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Schéma SQLite local des ventes. */
object BaseVentes {

    /** Colonnes du palier 19, par table : (table, définition SQL).
     *  Elles figurent aussi dans [creer]. */
    val COLONNES_19 = listOf(
        "clients" to "nif TEXT NOT NULL DEFAULT ''",
        "clients" to "rc TEXT NOT NULL DEFAULT ''",
        "clients" to "ai TEXT NOT NULL DEFAULT ''",
        "clients" to "nis TEXT NOT NULL DEFAULT ''",
        "ventes" to "cheque_numero TEXT NOT NULL DEFAULT ''",
        "ventes" to "cheque_banque TEXT NOT NULL DEFAULT ''",
        "ventes" to "cheque_echeance TEXT NOT NULL DEFAULT ''",
        "ventes" to "commande TEXT NOT NULL DEFAULT ''",
        "ventes_lignes" to "gratuit REAL NOT NULL DEFAULT 0"
    )

    /** Création des tables et index ; idempotent (IF NOT EXISTS). */
    fun creer(db: SQLiteDatabase) {
        // cle is the local autoincrement key; id is the office's id and stays 0 for a client
        // created here, so several rows can share id 0. Lookups by id therefore use the separate
        // index below.
        db.execSQL("CREATE TABLE IF NOT EXISTS clients (" +
                "cle INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id INTEGER NOT NULL DEFAULT 0, " +
                "uuid TEXT NOT NULL DEFAULT '', " +
                "nom TEXT NOT NULL DEFAULT '', " +
                "tel TEXT NOT NULL DEFAULT '', " +
                "adresse TEXT NOT NULL DEFAULT '', " +
                "solde REAL NOT NULL DEFAULT 0, " +
                "code TEXT NOT NULL DEFAULT '', " +
                "comptoir INTEGER NOT NULL DEFAULT 0, " +
                "nouveau INTEGER NOT NULL DEFAULT 0, " +
                "latitude REAL NOT NULL DEFAULT 0, " +
                "longitude REAL NOT NULL DEFAULT 0, " +
                "plafond REAL NOT NULL DEFAULT 0, " +
                "echeance TEXT NOT NULL DEFAULT '', " +
                "secteur TEXT NOT NULL DEFAULT '', " +
                "jour INTEGER NOT NULL DEFAULT 0, " +
                "ordre INTEGER NOT NULL DEFAULT 0, " +
                "tarif INTEGER NOT NULL DEFAULT 1, " +
                // Identité fiscale.
                "nif TEXT NOT NULL DEFAULT '', " +
                "rc TEXT NOT NULL DEFAULT '', " +
                "ai TEXT NOT NULL DEFAULT '', " +
                "nis TEXT NOT NULL DEFAULT '')")
        // Serves clientParId and the id matches used by updates.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_clients_id ON clients (id)")

        // Visites.
        db.execSQL("CREATE TABLE IF NOT EXISTS visites (" +
                "uuid TEXT PRIMARY KEY, " +
                "id_client INTEGER NOT NULL DEFAULT 0, " +
                "uuid_client TEXT NOT NULL DEFAULT '', " +
                "client_nom TEXT NOT NULL DEFAULT '', " +
                "temps INTEGER NOT NULL DEFAULT 0, " +
                "resultat TEXT NOT NULL DEFAULT '', " +
                "motif TEXT NOT NULL DEFAULT '', " +
                "latitude REAL NOT NULL DEFAULT 0, " +
                "longitude REAL NOT NULL DEFAULT 0, " +
                "etat TEXT NOT NULL DEFAULT 'A_ENVOYER', " +
                "message TEXT NOT NULL DEFAULT '')")
        // The per-day and per-state readers filter or sort visits by temps.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_visites_temps ON visites (temps)")

        // Versements.
        db.execSQL("CREATE TABLE IF NOT EXISTS versements (" +
                "uuid TEXT PRIMARY KEY, " +
                "id_client INTEGER NOT NULL DEFAULT 0, " +
                "uuid_client TEXT NOT NULL DEFAULT '', " +
                "client_nom TEXT NOT NULL DEFAULT '', " +
                "temps INTEGER NOT NULL DEFAULT 0, " +
                "montant REAL NOT NULL DEFAULT 0, " +
                "remarque TEXT NOT NULL DEFAULT '', " +
                "latitude REAL NOT NULL DEFAULT 0, " +
                "longitude REAL NOT NULL DEFAULT 0, " +
                "etat TEXT NOT NULL DEFAULT 'A_ENVOYER', " +
                "message TEXT NOT NULL DEFAULT '', " +
                "id_bon INTEGER NOT NULL DEFAULT 0)")
        // Per-day payment queries range over temps.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_versements_temps ON versements (temps)")

        // Commandes : les lignes sont en JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS commandes (" +
                "uuid TEXT PRIMARY KEY, " +
                "reference TEXT NOT NULL DEFAULT '', " +
                "id_client INTEGER NOT NULL DEFAULT 0, " +
                "uuid_client TEXT NOT NULL DEFAULT '', " +
                "client_nom TEXT NOT NULL DEFAULT '', " +
                "temps INTEGER NOT NULL DEFAULT 0, " +
                "livraison TEXT NOT NULL DEFAULT '', " +
                "remarque TEXT NOT NULL DEFAULT '', " +
                "total REAL NOT NULL DEFAULT 0, " +
                "lignes TEXT NOT NULL DEFAULT '[]', " +       // JSON
                "etat TEXT NOT NULL DEFAULT 'A_ENVOYER', " +
                "message TEXT NOT NULL DEFAULT '', " +
                "numero INTEGER NOT NULL DEFAULT 0, " +
                "statut TEXT NOT NULL DEFAULT '', " +
                "temps_statut INTEGER NOT NULL DEFAULT 0)")
        // commandes() sorts by temps DESC.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_commandes_temps ON commandes (temps)")

        // Livraisons, conservées en JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS livraisons (" +
                "uuid TEXT PRIMARY KEY, " +
                "numero INTEGER NOT NULL DEFAULT 0, " +
                "json TEXT NOT NULL DEFAULT '{}')")

        // Preuves (signature, photo) par vente.
        db.execSQL("CREATE TABLE IF NOT EXISTS preuves (" +
                "uuid_vente TEXT PRIMARY KEY, " +
                "signature TEXT NOT NULL DEFAULT '', " +
                "photo TEXT NOT NULL DEFAULT '')")

        // uuid is generated on the device. etat starts at A_ENVOYER, and rows are moved by
        // venteRepondue or renvoyerVente.
        db.execSQL("CREATE TABLE IF NOT EXISTS ventes (" +
                "uuid TEXT PRIMARY KEY, " +
                "reference TEXT NOT NULL DEFAULT '', " +
                "temps INTEGER NOT NULL DEFAULT 0, " +
                "id_client INTEGER NOT NULL DEFAULT 0, " +
                "uuid_client TEXT NOT NULL DEFAULT '', " +
                "client_nom TEXT NOT NULL DEFAULT '', " +
                "mode TEXT NOT NULL DEFAULT 'especes', " +
                "remise REAL NOT NULL DEFAULT 0, " +
                "versement REAL NOT NULL DEFAULT 0, " +
                "rendu REAL NOT NULL DEFAULT 0, " +
                "total REAL NOT NULL DEFAULT 0, " +
                "nb_lignes INTEGER NOT NULL DEFAULT 0, " +
                "etat TEXT NOT NULL DEFAULT 'A_ENVOYER', " +
                "id_bon INTEGER NOT NULL DEFAULT 0, " +
                "code TEXT NOT NULL DEFAULT '', " +
                "message TEXT NOT NULL DEFAULT '', " +
                "envoye INTEGER NOT NULL DEFAULT 0, " +
                "imprime INTEGER NOT NULL DEFAULT 0, " +
                "timbre REAL NOT NULL DEFAULT 0, " +
                "latitude REAL NOT NULL DEFAULT 0, " +
                "longitude REAL NOT NULL DEFAULT 0, " +
                // Chèque : numéro, banque, échéance.
                "cheque_numero TEXT NOT NULL DEFAULT '', " +
                "cheque_banque TEXT NOT NULL DEFAULT '', " +
                "cheque_echeance TEXT NOT NULL DEFAULT '', " +
                "commande TEXT NOT NULL DEFAULT '')")

        // Serves the per-day and recent-sales ranges.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ventes_temps ON ventes (temps)")

        // Shared by sales and customer returns: uuid_vente holds either a sale's uuid or a
        // customer return's own uuid, since creerRetourClient stores its lines here under the
        // return's uuid.
        db.execSQL("CREATE TABLE IF NOT EXISTS ventes_lignes (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uuid_vente TEXT NOT NULL, " +
                "id_produit INTEGER NOT NULL DEFAULT 0, " +
                "designation TEXT NOT NULL DEFAULT '', " +
                "quantite REAL NOT NULL DEFAULT 0, " +
                "prix REAL NOT NULL DEFAULT 0, " +
                "promotion INTEGER NOT NULL DEFAULT 0, " +
                "tva REAL NOT NULL DEFAULT 0, " +
                "num_series TEXT NOT NULL DEFAULT '', " +
                "gratuit REAL NOT NULL DEFAULT 0)")
        // Line reads and the deletes in viderVentes look lines up by their owning uuid.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ventes_lignes ON ventes_lignes (uuid_vente)")

        // Transferts entre dépôts.
        db.execSQL("CREATE TABLE IF NOT EXISTS transferts (" +
                "id INTEGER PRIMARY KEY, " +
                "temps INTEGER NOT NULL DEFAULT 0, " +
                "id_produit INTEGER NOT NULL DEFAULT 0, " +
                "designation TEXT NOT NULL DEFAULT '', " +
                "quantite REAL NOT NULL DEFAULT 0, " +
                "remarque TEXT NOT NULL DEFAULT '', " +
                "depuis TEXT NOT NULL DEFAULT '', " +
                "accepte INTEGER NOT NULL DEFAULT 0, " +
                "accuse INTEGER NOT NULL DEFAULT 0, " +
                "recu INTEGER NOT NULL DEFAULT 0)")

        // Retours au dépôt : les lignes sont en JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS retours (" +
                "uuid TEXT PRIMARY KEY, " +
                "temps INTEGER NOT NULL DEFAULT 0, " +
                "lignes TEXT NOT NULL DEFAULT '[]', " +       // JSON
                "nb INTEGER NOT NULL DEFAULT 0, " +
                "etat TEXT NOT NULL DEFAULT 'A_ENVOYER', " +
                "message TEXT NOT NULL DEFAULT '', " +
                "depot INTEGER NOT NULL DEFAULT 0, " +
                "depot_nom TEXT NOT NULL DEFAULT '')")

        // Retours clients, liés à une vente.
        db.execSQL("CREATE TABLE IF NOT EXISTS retours_clients (" +
                "uuid TEXT PRIMARY KEY, " +
                "uuid_vente TEXT NOT NULL DEFAULT '', " +
                "reference TEXT NOT NULL DEFAULT '', " +
                "id_bon INTEGER NOT NULL DEFAULT 0, " +
                "client_nom TEXT NOT NULL DEFAULT '', " +
                "terme INTEGER NOT NULL DEFAULT 0, " +
                "temps INTEGER NOT NULL DEFAULT 0, " +
                "total REAL NOT NULL DEFAULT 0, " +
                "nb_lignes INTEGER NOT NULL DEFAULT 0, " +
                "etat TEXT NOT NULL DEFAULT 'A_ENVOYER', " +
                "id_retour INTEGER NOT NULL DEFAULT 0, " +
                "message TEXT NOT NULL DEFAULT '', " +
                "imprime INTEGER NOT NULL DEFAULT 0)")

        // Used by retoursClientsDeVente, quantitesRendues and the join in toutesEnAttente.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_retours_clients_vente " +
                "ON retours_clients (uuid_vente)")

        // Situations des clients, conservées en JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS situations (" +
                "id_client INTEGER PRIMARY KEY, " +
                "json TEXT NOT NULL DEFAULT '{}', " +
                "heure INTEGER NOT NULL DEFAULT 0, " +
                "recu INTEGER NOT NULL DEFAULT 0)")
    }

    /** Identifiant unique aléatoire. */
    fun uuid(): String = UUID.randomUUID().toString()

    /** Début du jour [jour] en secondes epoch, dans le fuseau du système. */
    fun debutJour(jour: LocalDate = LocalDate.now()): Long =
        jour.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
}

// --- clients ---

/**
 * Clients connus de ce poste, avec le total de leurs effets encore en attente de réponse du serveur.
 */
fun BaseLocale.clients(filtre: String = ""): List<Client> {
    // Pending effects are gathered once for all clients rather than once per client. With nothing
    // pending anywhere, the plain list is returned as read.
    val enAttente = toutesEnAttente()
    if (enAttente.isEmpty()) return clientsDuPoste(filtre)
    // The pending effects of each client (by id and by uuid) are summed and rounded into attente.
    return clientsDuPoste(filtre).map { c ->
        val attente = attenteDe(enAttente, c)
        // A client with nothing pending keeps the `attente` value read from its row.
        if (attente.isEmpty()) c
        else c.copy(attente = Ventes.arrondir(attente.sumOf { it.effet }))
    }
}

/**
 * The filter is matched anywhere in name, phone or code. Counter clients sort first (comptoir
 * DESC), then clients by name.
 */
private fun BaseLocale.clientsDuPoste(filtre: String): List<Client> {
    val resultat = mutableListOf<Client>()
    val terme = filtre.trim()
    val sql = "SELECT * FROM clients" +
        (if (terme.isEmpty()) "" else " WHERE nom LIKE ? OR tel LIKE ? OR code LIKE ?") +
        " ORDER BY comptoir DESC, nom"
    // The same "%term%" pattern is bound for each of the three LIKE placeholders.
    val args = if (terme.isEmpty()) null else arrayOf("%$terme%", "%$terme%", "%$terme%")
    readableDatabase.rawQuery(sql, args).use { c ->
        while (c.moveToNext()) resultat += client(c)
    }
    return resultat
}

/**
 * Blank input returns null. The LIKE filter narrows candidates, then the trimmed code must equal
 * the term ignoring case, so "c12" finds " C12 " but not "C123". The counter client is never
 * returned.
 */
fun BaseLocale.clientParCode(code: String): Client? {
    val terme = code.trim()
    if (terme.isEmpty()) return null
    return clients(terme).firstOrNull { !it.comptoir && it.code.trim().equals(terme, true) }
}

/** Retrouve un client par son uuid. */
fun BaseLocale.clientParUuid(uuid: String): Client? =
    readableDatabase.rawQuery("SELECT * FROM clients WHERE uuid = ? LIMIT 1", arrayOf(uuid))
        .use { if (it.moveToFirst()) client(it) else null }

/** Retrouve un client par son identifiant. */
fun BaseLocale.clientParId(id: Int): Client? =
    readableDatabase.rawQuery("SELECT * FROM clients WHERE id = ? LIMIT 1", arrayOf(id.toString()))
        .use { if (it.moveToFirst()) client(it) else null }

/**
 * Falls back to an unsaved counter client with id 1 when no row is flagged comptoir.
 */
fun BaseLocale.clientComptoir(): Client =
    clientsDuPoste("").firstOrNull { it.comptoir }
        ?: Client(1, "", "COMPTOIR", "", "", 0.0, "", comptoir = true, nouveau = false)

/**
 * Columns added by later upgrades are read tolerantly so older rows still load.
 */
private fun client(c: Cursor) = Client(
    id = c.getInt(c.getColumnIndexOrThrow("id")),
    uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
    nom = c.getString(c.getColumnIndexOrThrow("nom")),
    tel = c.getString(c.getColumnIndexOrThrow("tel")),
    adresse = c.getString(c.getColumnIndexOrThrow("adresse")),
    solde = c.getDouble(c.getColumnIndexOrThrow("solde")),
    code = c.getString(c.getColumnIndexOrThrow("code")),
    comptoir = c.getInt(c.getColumnIndexOrThrow("comptoir")) == 1,
    nouveau = c.getInt(c.getColumnIndexOrThrow("nouveau")) == 1,
    latitude = nombreOuZero(c, "latitude"),
    longitude = nombreOuZero(c, "longitude"),
    plafond = nombreOuZero(c, "plafond"),
    echeance = texteOuVide(c, "echeance"),
    secteur = texteOuVide(c, "secteur"),
    jour = nombreOuZero(c, "jour").toInt(),
    ordre = nombreOuZero(c, "ordre").toInt(),
    // Hors de 1..3, on retombe sur le tarif par défaut.
    tarif = nombreOuZero(c, "tarif").toInt().takeIf { it in 1..3 } ?: 1,
    nif = texteOuVide(c, "nif"),
    rc = texteOuVide(c, "rc"),
    ai = texteOuVide(c, "ai"),
    nis = texteOuVide(c, "nis"),
)

// Colonne absente ou nulle : valeur neutre, sans empêcher la lecture.
private fun nombreOuZero(c: Cursor, colonne: String): Double {
    // A missing column (index -1) or a NULL value reads as 0.0.
    val i = c.getColumnIndex(colonne)
    return if (i < 0 || c.isNull(i)) 0.0 else c.getDouble(i)
}

/**
 * A missing column or a NULL value reads as "".
 */
private fun texteOuVide(c: Cursor, colonne: String): String {
    val i = c.getColumnIndex(colonne)
    return if (i < 0 || c.isNull(i)) "" else c.getString(i)
}

/**
 * Remplace le catalogue clients par une liste venue du serveur. Les clients créés sur place sont
 * conservés, sauf si la liste reçue porte le même uuid. Une localisation déjà connue ici est
 * reportée sur le client reçu quand celui-ci n'en a pas.
 */
fun BaseLocale.remplacerClients(recus: List<Client>) {
    // Runs in one transaction. Steps, in order: remember known positions, delete, then insert the
    // received list.
    val db = writableDatabase
    db.beginTransaction()
    try {
        // Blank uuids are dropped so the IN clause below never matches clients without a uuid.
        val uuids = recus.map { it.uuid }.filter { it.isNotEmpty() }.toSet()
        // Only positions of office clients (id > 0) that are not 0/0 are remembered, keyed by id.
        val localisations = HashMap<Int, Pair<Double, Double>>()
        db.rawQuery(
            "SELECT id, latitude, longitude FROM clients WHERE id > 0 AND (latitude <> 0 OR longitude <> 0)",
            null,
        ).use { c -> while (c.moveToNext()) localisations[c.getInt(0)] = Pair(c.getDouble(1), c.getDouble(2)) }
        // Un client créé sur place n'est effacé que si la liste reçue le contient.
        val where = buildString {
            append("nouveau = 0")
            // Each uuid is quoted with single quotes doubled, so the list forms valid SQL string
            // literals. A local new client whose uuid is received is deleted and re-inserted from
            // the received data; one not received survives.
            if (uuids.isNotEmpty()) append(" OR (uuid <> '' AND uuid IN (${uuids.joinToString(",") { "'" + it.replace("'", "''") + "'" }}))")
        }
        // Deletes every office client (nouveau = 0) plus the local new clients the list now
        // carries.
        db.delete("clients", where, null)
        recus.forEach { client ->
            val loc = localisations[client.id]
            // A received client without a position gets the one remembered for its id; a received
            // position always wins.
            val aConserver = if (!client.localise && loc != null) client.copy(latitude = loc.first, longitude = loc.second) else client
            db.insert("clients", null, valeursClient(aConserver))
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}

/**
 * cle is not set, so each insert receives a new local key.
 */
private fun valeursClient(client: Client) = ContentValues().apply {
    put("id", client.id)
    put("uuid", client.uuid)
    put("nom", client.nom)
    put("tel", client.tel)
    put("adresse", client.adresse)
    put("solde", client.solde)
    put("code", client.code)
    put("comptoir", if (client.comptoir) 1 else 0)
    put("nouveau", if (client.nouveau) 1 else 0)
    put("latitude", client.latitude)
    put("longitude", client.longitude)
    put("plafond", client.plafond)
    put("echeance", client.echeance)
    put("secteur", client.secteur)
    put("jour", client.jour)
    put("ordre", client.ordre)
    put("tarif", client.tarif)
    put("nif", client.nif)
    put("rc", client.rc)
    put("ai", client.ai)
    put("nis", client.nis)
}

/**
 * A state name that is not an EtatVente constant reads as A_ENVOYER.
 */
private fun versement(c: Cursor) = Versement(
    uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
    idClient = c.getInt(c.getColumnIndexOrThrow("id_client")),
    uuidClient = c.getString(c.getColumnIndexOrThrow("uuid_client")),
    clientNom = c.getString(c.getColumnIndexOrThrow("client_nom")),
    temps = c.getLong(c.getColumnIndexOrThrow("temps")),
    montant = c.getDouble(c.getColumnIndexOrThrow("montant")),
    remarque = c.getString(c.getColumnIndexOrThrow("remarque")),
    latitude = nombreOuZero(c, "latitude"),
    longitude = nombreOuZero(c, "longitude"),
    etat = runCatching { EtatVente.valueOf(c.getString(c.getColumnIndexOrThrow("etat"))) }
        .getOrDefault(EtatVente.A_ENVOYER),
    message = c.getString(c.getColumnIndexOrThrow("message")),
    idBon = c.getInt(c.getColumnIndexOrThrow("id_bon")),
)

/**
 * Note un versement reçu d'un client, à envoyer au serveur.
 */
fun BaseLocale.noterVersement(
    c: Client,
    montant: Double,
    remarque: String,
    point: Position.Point = Position.Point.AUCUNE,
): Versement {
    // The amount is rounded with Ventes.arrondir, and the remark is trimmed and cut to 200
    // characters. With the default point, the position stays at whatever Position.Point.AUCUNE
    // holds.
    val v = Versement(
        uuid = BaseVentes.uuid(), idClient = c.id, uuidClient = c.uuid, clientNom = c.nom,
        temps = System.currentTimeMillis() / 1000,
        montant = Ventes.arrondir(montant), remarque = remarque.trim().take(200),
        latitude = point.latitude, longitude = point.longitude, etat = EtatVente.A_ENVOYER,
        message = "", idBon = 0,
    )
    writableDatabase.insert("versements", null, ContentValues().apply {
        put("uuid", v.uuid); put("id_client", v.idClient); put("uuid_client", v.uuidClient); put("client_nom", v.clientNom)
        put("temps", v.temps); put("montant", v.montant); put("remarque", v.remarque)
        put("latitude", v.latitude); put("longitude", v.longitude)
        put("etat", v.etat.name); put("message", ""); put("id_bon", 0)
    })
    return v
}

/**
 * Half-open range [debut, fin) on the local day; both ends come from atStartOfDay, so a
 * daylight-saving change gives a 23- or 25-hour day.
 */
fun BaseLocale.versementsDuJour(jour: LocalDate = LocalDate.now()): List<Versement> {
    val debut = BaseVentes.debutJour(jour)
    val fin = BaseVentes.debutJour(jour.plusDays(1))
    val resultat = mutableListOf<Versement>()
    readableDatabase.rawQuery(
        "SELECT * FROM versements WHERE temps >= ? AND temps < ? ORDER BY temps DESC",
        arrayOf(debut.toString(), fin.toString()),
    ).use { c -> while (c.moveToNext()) resultat += versement(c) }
    return resultat
}

/**
 * State names are written straight into the IN list; results are oldest first.
 */
fun BaseLocale.versementsParEtat(vararg etats: EtatVente): List<Versement> {
    val resultat = mutableListOf<Versement>()
    val liste = etats.joinToString(",") { "'${it.name}'" }
    readableDatabase.rawQuery("SELECT * FROM versements WHERE etat IN ($liste) ORDER BY temps", null)
        .use { c -> while (c.moveToNext()) resultat += versement(c) }
    return resultat
}

/** Le bureau a répondu pour ce versement. */
fun BaseLocale.versementRepondu(uuid: String, etat: EtatVente, message: String = "", idBon: Int = 0) {
    // The message is overwritten on every call, while id_bon is changed only when a positive one
    // is given.
    writableDatabase.update("versements", ContentValues().apply {
        put("etat", etat.name); put("message", message)
        if (idBon > 0) put("id_bon", idBon)
    }, "uuid = ?", arrayOf(uuid))
}

// --- visites ---

private fun visite(c: Cursor) = Visite(
    uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
    idClient = c.getInt(c.getColumnIndexOrThrow("id_client")),
    uuidClient = c.getString(c.getColumnIndexOrThrow("uuid_client")),
    clientNom = c.getString(c.getColumnIndexOrThrow("client_nom")),
    temps = c.getLong(c.getColumnIndexOrThrow("temps")),
    resultat = c.getString(c.getColumnIndexOrThrow("resultat")),
    motif = c.getString(c.getColumnIndexOrThrow("motif")),
    latitude = nombreOuZero(c, "latitude"),
    longitude = nombreOuZero(c, "longitude"),
    etat = runCatching { EtatVente.valueOf(c.getString(c.getColumnIndexOrThrow("etat"))) }
        .getOrDefault(EtatVente.A_ENVOYER),
    message = c.getString(c.getColumnIndexOrThrow("message")),
)

/**
 * Note une visite chez un client : son résultat et, s'il y a lieu, un motif. Elle reste à envoyer
 * au serveur.
 */
fun BaseLocale.noterVisite(
    c: Client,
    resultat: String,
    motif: String,
    point: Position.Point = Position.Point.AUCUNE,
): Visite {
    // The motif is trimmed and cut to 255 characters; resultat is stored as given.
    val v = Visite(
        uuid = BaseVentes.uuid(), idClient = c.id, uuidClient = c.uuid, clientNom = c.nom,
        temps = System.currentTimeMillis() / 1000,
        resultat = resultat, motif = motif.trim().take(255),
        latitude = point.latitude, longitude = point.longitude, etat = EtatVente.A_ENVOYER,
        message = "",
    )
    writableDatabase.insert("visites", null, ContentValues().apply {
        put("uuid", v.uuid); put("id_client", v.idClient); put("uuid_client", v.uuidClient); put("client_nom", v.clientNom)
        put("temps", v.temps); put("resultat", v.resultat); put("motif", v.motif)
        put("latitude", v.latitude); put("longitude", v.longitude)
        put("etat", v.etat.name); put("message", "")
    })
    return v
}

/**
 * Same half-open local-day range as versementsDuJour.
 */
fun BaseLocale.visitesDuJour(jour: LocalDate = LocalDate.now()): List<Visite> {
    val debut = BaseVentes.debutJour(jour)
    val fin = BaseVentes.debutJour(jour.plusDays(1))
    val resultat = mutableListOf<Visite>()
    readableDatabase.rawQuery(
        "SELECT * FROM visites WHERE temps >= ? AND temps < ? ORDER BY temps DESC",
        arrayOf(debut.toString(), fin.toString()),
    ).use { c -> while (c.moveToNext()) resultat += visite(c) }
    return resultat
}

/**
 * Oldest first, which is the order the visits were recorded in.
 */
fun BaseLocale.visitesParEtat(vararg etats: EtatVente): List<Visite> {
    val resultat = mutableListOf<Visite>()
    val liste = etats.joinToString(",") { "'${it.name}'" }
    readableDatabase.rawQuery("SELECT * FROM visites WHERE etat IN ($liste) ORDER BY temps", null)
        .use { c -> while (c.moveToNext()) resultat += visite(c) }
    return resultat
}

/** Le bureau a répondu pour cette visite. */
fun BaseLocale.visiteRepondue(uuid: String, etat: EtatVente, message: String = "") {
    // The message is replaced, so the default "" clears a previous one.
    writableDatabase.update("visites", ContentValues().apply {
        put("etat", etat.name); put("message", message)
    }, "uuid = ?", arrayOf(uuid))
}

// --- commandes ---

private fun commande(c: Cursor) = Commande(
    uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
    reference = c.getString(c.getColumnIndexOrThrow("reference")),
    idClient = c.getInt(c.getColumnIndexOrThrow("id_client")),
    uuidClient = c.getString(c.getColumnIndexOrThrow("uuid_client")),
    clientNom = c.getString(c.getColumnIndexOrThrow("client_nom")),
    temps = c.getLong(c.getColumnIndexOrThrow("temps")),
    livraison = c.getString(c.getColumnIndexOrThrow("livraison")),
    remarque = c.getString(c.getColumnIndexOrThrow("remarque")),
    total = c.getDouble(c.getColumnIndexOrThrow("total")),
    lignes = Ventes.lignesCommande(c.getString(c.getColumnIndexOrThrow("lignes"))),
    etat = runCatching { EtatVente.valueOf(c.getString(c.getColumnIndexOrThrow("etat"))) }
        .getOrDefault(EtatVente.A_ENVOYER),
    message = c.getString(c.getColumnIndexOrThrow("message")),
    numero = c.getInt(c.getColumnIndexOrThrow("numero")),
    statut = c.getString(c.getColumnIndexOrThrow("statut")),
    tempsStatut = c.getLong(c.getColumnIndexOrThrow("temps_statut")),
)

/** Un numéro de suite propre à ce poste pour les commandes : il s'efface quand le poste est vidé entièrement. */
fun BaseLocale.prochainNumeroCommande(): Int = writableDatabase.run {
    // The read, the increment and the write form one transaction. The first call returns 1, and
    // viderVentes(false) deletes the key so numbering restarts at 1.
    beginTransaction()
    try {
        val prochain = (meta("compteur_commande")?.toIntOrNull() ?: 0) + 1
        insertWithOnConflict("meta", null, ContentValues().apply {
            put("cle", "compteur_commande"); put("valeur", prochain.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        setTransactionSuccessful()
        prochain
    } finally {
        endTransaction()
    }
}

/**
 * Note une commande passée chez un client ; elle reste à envoyer au serveur.
 */
fun BaseLocale.creerCommande(
    reference: String,
    c: Client,
    lignes: List<LigneVente>,
    livraison: String,
    remarque: String,
): Commande {
    // The total comes from Ventes.montant over the lines, and the remark is trimmed and cut to 500
    // characters. numero stays 0 until the office assigns one.
    val commande = Commande(
        uuid = BaseVentes.uuid(), reference = reference, idClient = c.id, uuidClient = c.uuid, clientNom = c.nom,
        temps = System.currentTimeMillis() / 1000, livraison = livraison, remarque = remarque.trim().take(500),
        total = Ventes.montant(lignes), lignes = lignes, etat = EtatVente.A_ENVOYER,
        message = "", numero = 0, statut = "", tempsStatut = 0L,
    )
    writableDatabase.insert("commandes", null, ContentValues().apply {
        put("uuid", commande.uuid); put("reference", commande.reference)
        put("id_client", commande.idClient); put("uuid_client", commande.uuidClient); put("client_nom", commande.clientNom)
        put("temps", commande.temps); put("livraison", commande.livraison); put("remarque", commande.remarque)
        // Lines are stored as JSON text; commande() parses them back with Ventes.lignesCommande.
        put("total", commande.total); put("lignes", Ventes.lignesCommandeJson(lignes).toString())
        put("etat", commande.etat.name); put("message", "")
        put("numero", 0); put("statut", ""); put("temps_statut", 0)
    })
    return commande
}

/** Les commandes, les plus récentes d'abord, refusées comprises. */
fun BaseLocale.commandes(limite: Int = 200): List<Commande> {
    // Newest first, capped at limite rows, rejected ones included.
    val resultat = mutableListOf<Commande>()
    readableDatabase.rawQuery(
        "SELECT * FROM commandes ORDER BY temps DESC LIMIT ?",
        arrayOf(limite.toString()),
    ).use { c -> while (c.moveToNext()) resultat += commande(c) }
    return resultat
}

/**
 * Oldest first; the states are inlined as quoted enum names.
 */
fun BaseLocale.commandesParEtat(vararg etats: EtatVente): List<Commande> {
    val resultat = mutableListOf<Commande>()
    val liste = etats.joinToString(",") { "'${it.name}'" }
    readableDatabase.rawQuery("SELECT * FROM commandes WHERE etat IN ($liste) ORDER BY temps", null)
        .use { c -> while (c.moveToNext()) resultat += commande(c) }
    return resultat
}

/**
 * Returns null for an unknown uuid.
 */
fun BaseLocale.commandeParUuid(uuid: String): Commande? =
    readableDatabase.rawQuery("SELECT * FROM commandes WHERE uuid = ?", arrayOf(uuid))
        .use { if (it.moveToFirst()) commande(it) else null }

/** Le bureau a répondu pour cette commande, avec éventuellement son numéro. */
fun BaseLocale.commandeRepondue(uuid: String, etat: EtatVente, message: String = "", numero: Int = 0) {
    // A numero of 0 or below keeps any number already stored.
    writableDatabase.update("commandes", ContentValues().apply {
        put("etat", etat.name); put("message", message)
        if (numero > 0) put("numero", numero)
    }, "uuid = ?", arrayOf(uuid))
}

/**
 * Reprend le suivi des commandes reçu du serveur (numéro, statut et son heure). Les commandes encore
 * à envoyer ne sont pas touchées ; les autres passent à VERSEE. Une commande absente du suivi garde
 * son statut.
 */
fun BaseLocale.suivreCommandes(suivi: JSONArray?) {
    // A null array changes nothing. All updates share one transaction.
    if (suivi == null) return
    val db = writableDatabase
    db.beginTransaction()
    try {
        for (i in 0 until suivi.length()) {
            // Entries that are not objects, or that lack a uuid, are skipped.
            val o = suivi.optJSONObject(i) ?: continue
            val uuid = o.optString("uuid").takeIf { it.isNotEmpty() } ?: continue
            // The etat <> A_ENVOYER condition leaves unsent orders alone; an unknown uuid updates
            // no row.
            db.update(
                "commandes", ContentValues().apply {
                    // Missing fields default to 0, "" and 0, so they overwrite what was stored.
                    put("numero", o.optInt("numero", 0))
                    put("statut", o.optString("statut"))
                    put("temps_statut", o.optLong("temps_statut", 0L))
                    put("etat", "VERSEE")
                },
                "uuid = ? AND etat <> ?",
                arrayOf(uuid, EtatVente.A_ENVOYER.name),
            )
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}

// --- clients nouveaux ---

/**
 * Note un nouveau client créé sur ce poste : il reçoit un uuid et apparaît aussitôt dans la liste.
 */
fun BaseLocale.creerClient(
    nom: String, tel: String, adresse: String,
    point: Position.Point = Position.Point.AUCUNE,
): Client {
    // id 0 and nouveau true mark it as local until clientLie gives it the office's id; the fresh
    // uuid is what links the two.
    val c = Client(
        id = 0, uuid = BaseVentes.uuid(), nom = nom.trim(), tel = tel.trim(), adresse = adresse.trim(),
        solde = 0.0, code = "", comptoir = false, nouveau = true,
        latitude = point.latitude, longitude = point.longitude,
    )
    // valeursClient writes every column, including the given position.
    writableDatabase.insert("clients", null, valeursClient(c))
    return c
}

/** Les clients créés sur ce poste et pas encore liés au bureau. */
fun BaseLocale.clientsNouveaux(): List<Client> = clientsDuPoste("").filter { it.nouveau }

/**
 * Pose la position d'un client qui n'en a pas encore. Sans effet si le client est déjà localisé, si
 * c'est le comptoir, ou si la position est inconnue. Le client est marqué nouveau, pour repartir vers
 * le bureau. Retourne vrai si la position a été posée.
 */
fun BaseLocale.localiserClient(c: Client, point: Position.Point): Boolean {
    // Refuses when the position is unknown, the client already has one, or the client is the
    // counter.
    if (!point.connue || c.localise || c.comptoir) return false
    // A client without a uuid gets one here, so it can be sent as a new client.
    val uuid = c.uuid.ifBlank { BaseVentes.uuid() }
    // Matches by uuid when there is one, otherwise by id: an office client 42 without a uuid is
    // found by id = 42, gets a new uuid and is set back to nouveau = 1.
    val modifies = writableDatabase.update(
        "clients", ContentValues().apply {
            put("latitude", point.latitude)
            put("longitude", point.longitude)
            put("uuid", uuid)
            put("nouveau", 1)
        },
        if (c.uuid.isNotBlank()) "uuid = ?" else "id = ?",
        arrayOf(if (c.uuid.isNotBlank()) c.uuid else c.id.toString()),
    )
    // True only when at least one row was updated.
    return modifies > 0
}

// --- solde d'un client ---

/**
 * Le solde d'un client sur ce poste : le solde reçu du bureau, auquel s'ajoute l'effet de tout ce
 * que ce poste a posé et que le bureau n'a pas encore confirmé. Zéro pour le comptoir.
 */
fun BaseLocale.soldeClient(c: Client): Double {
    // The counter client always has 0. A stored balance of 1000 with a pending payment of 300
    // (effect -300) gives 700, rounded by Ventes.arrondir.
    if (c.comptoir) return 0.0
    return Ventes.arrondir(c.solde + mouvementsEnAttente(c).sumOf { it.effet })
}

// --- ventes ---

private fun cleClient(idClient: Int, uuidClient: String): String =
    if (idClient > 0) "i$idClient" else "u$uuidClient"

/**
 * Tous les effets encore en attente sur le poste, rangés par client en un seul passage.
 */
private fun BaseLocale.toutesEnAttente(): Map<String, List<MouvementClient>> {
    // Three passes build one map from client key to pending movements: sales, payments and
    // customer returns. Rows with id_client 1, or with id 0 and no uuid, are left out.
    val tout = mutableMapOf<String, MutableList<MouvementClient>>()

    readableDatabase.rawQuery(
        "SELECT * FROM ventes WHERE etat IN ('A_ENVOYER','DEPOSEE') " +
            "AND (id_client > 1 OR (id_client = 0 AND uuid_client <> ''))",
        null,
    ).use { c ->
        while (c.moveToNext()) {
            // The key is "i<id>" for an id above 0, otherwise "u<uuid>".
            val v = vente(c)
            // The balance effect of a sale comes from Soldes.effetVente(total, versement).
            tout.getOrPut(cleClient(v.idClient, v.uuidClient)) { mutableListOf() } +=
                MouvementClient(
                    v.temps, "vente", 0, v.total, v.versement, 0.0, 0.0, v.reference, 0.0,
                    Soldes.effetVente(v.total, v.versement), reference = v.reference, enAttente = true,
                )
        }
    }
    readableDatabase.rawQuery(
        "SELECT * FROM versements WHERE etat IN ('A_ENVOYER','DEPOSEE') " +
            "AND (id_client > 1 OR (id_client = 0 AND uuid_client <> ''))",
        null,
    ).use { c ->
        while (c.moveToNext()) {
            // A pending payment lowers the balance by its full amount.
            val v = versement(c)
            tout.getOrPut(cleClient(v.idClient, v.uuidClient)) { mutableListOf() } +=
                MouvementClient(
                    v.temps, "versement", 0, 0.0, v.montant, 0.0, 0.0, v.remarque, 0.0, -v.montant,
                    uuid = v.uuid, enAttente = true,
                )
        }
    }

    // Retours : le cumul des dettes des retours antérieurs de la même vente s'accumule en mémoire.
    val dejaMisParVente = HashMap<String, Double>()
    // Every non-rejected return is read, sorted by sale and then time, so the running total per
    // sale covers all earlier returns of that sale, confirmed or not.
    readableDatabase.rawQuery(
        "SELECT r.uuid, r.uuid_vente, r.temps, r.total, r.etat, v.id_client, v.uuid_client, v.versement, v.reference " +
            "FROM retours_clients r JOIN ventes v ON v.uuid = r.uuid_vente " +
            "WHERE r.etat <> 'REFUSEE' AND (v.id_client > 1 OR (v.id_client = 0 AND v.uuid_client <> '')) " +
            "ORDER BY r.uuid_vente, r.temps",
        null,
    ).use { c ->
        while (c.moveToNext()) {
            // Columns by position: 0 return uuid, 1 sale uuid, 2 time, 3 total, 4 state, 5 client
            // id, 6 client uuid, 7 sale payment, 8 sale reference.
            val uuidVente = c.getString(1)
            val total = c.getDouble(3)
            val dejaMis = dejaMisParVente[uuidVente] ?: 0.0
            // Accumulated before the state test, so confirmed returns still count toward later
            // ones: returns of 100 then 50 on one sale see 0 and then 100 already taken.
            dejaMisParVente[uuidVente] = dejaMis + total
            if (c.getString(4) == EtatVente.A_ENVOYER.name || c.getString(4) == EtatVente.DEPOSEE.name) {
                // Only pending returns produce a movement; the debit comes from Soldes.detteRetour
                // and lowers the balance.
                val debite = Soldes.detteRetour(total, c.getDouble(7), dejaMis)
                tout.getOrPut(cleClient(c.getInt(5), c.getString(6))) { mutableListOf() } +=
                    MouvementClient(
                        c.getLong(2), "retour", 0, 0.0, debite, 0.0, 0.0, c.getString(8), 0.0, -debite,
                        total, Ventes.arrondir(total - debite), uuid = c.getString(0), enAttente = true,
                    )
            }
        }
    }
    // Clients with nothing pending have no key in the map.
    return tout
}

/**
 * Tout ce que ce poste a posé à ce client et que le bureau n'a pas encore confirmé : ventes,
 * versements et retours.
 */
fun BaseLocale.mouvementsEnAttente(c: Client): List<MouvementClient> =
    attenteDe(toutesEnAttente(), c)

/** Les effets en attente d'un client déjà en main, cherchés dans l'inventaire tenu par [toutesEnAttente]. */
private fun attenteDe(
    enAttente: Map<String, List<MouvementClient>>,
    c: Client,
): List<MouvementClient> {
    // The counter client never has pending effects.
    if (c.comptoir) return emptyList()
    // Both keys are looked up, so movements recorded under the uuid before the client had an id
    // are also counted.
    val parId = if (c.id > 0) enAttente[cleClient(c.id, "")].orEmpty() else emptyList()
    val parUuid = if (c.uuid.isNotEmpty()) enAttente[cleClient(0, c.uuid)].orEmpty() else emptyList()
    return parId + parUuid
}

// --- situation gardée d'un client ---

/**
 * Garde la situation d'un client telle que le serveur l'a donnée, à son heure. Une situation plus
 * ancienne que celle déjà gardée ne l'écrase pas.
 */
fun BaseLocale.garderSituation(idClient: Int, json: JSONObject, heure: Long) {
    // Ids of 1 or below are ignored.
    if (idClient <= 1) return
    garderSituation(writableDatabase, idClient, json, heure)
}

/**
 * L'écriture elle-même, sur une base déjà ouverte — c'est elle que [garderReleves] reprend dans la
 * boucle.
 */
private fun garderSituation(db: SQLiteDatabase, idClient: Int, json: JSONObject, heure: Long) {
    // -1 stands for "nothing kept yet", so any heure passes the check below.
    val deja = db.rawQuery(
        "SELECT heure FROM situations WHERE id_client = ?",
        arrayOf(idClient.toString()),
    ).use { if (it.moveToFirst()) it.getLong(0) else -1L }
    // An older situation is dropped, while one at the same heure replaces the stored one.
    if (deja > heure) return
    db.insertWithOnConflict(
        "situations", null, ContentValues().apply {
            put("id_client", idClient)
            // JSONObject.put changes the caller's object too, adding the heure field before it is
            // serialised.
            put("json", json.put("heure", heure).toString())
            put("heure", heure)
            // Reception time in epoch seconds, returned by situationGardee.
            put("recu", System.currentTimeMillis() / 1000)
        }, SQLiteDatabase.CONFLICT_REPLACE,
    )
}

/** La situation gardée d'un client et l'heure de sa réception, ou null si rien de lisible n'est gardé. */
fun BaseLocale.situationGardee(idClient: Int): SituationGardee? =
    readableDatabase.rawQuery(
        "SELECT json, recu FROM situations WHERE id_client = ?",
        arrayOf(idClient.toString()),
    ).use { c ->
        if (!c.moveToFirst()) null
        else runCatching { SituationGardee(Ventes.situation(JSONObject(c.getString(0))), c.getLong(1)) }.getOrNull()
    }

/**
 * Garde la situation de chaque client apportée par le catalogue, toutes à l'heure du relevé donnée
 * par le serveur (à défaut, l'heure actuelle).
 */
@Throws(JSONException::class)
fun BaseLocale.garderReleves(catalogue: JSONObject) {
    // With no clients array the function returns before anything is written, catalogue_heure
    // included.
    val clients = catalogue.optJSONArray("clients") ?: return
    // A missing or non-positive heure falls back to the current time in seconds.
    val heure = catalogue.optLong("heure", 0L).takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000)
    // Retenue pour [heureCatalogue].
    ecrireMetaVentes("catalogue_heure", heure.toString())
    // Read once, so every client is evaluated against the same day.
    val aujourdhui = LocalDate.now()
    // All situations are written in one transaction through the private writer, which does not
    // check the id.
    writableDatabase.run {
        beginTransaction()
        try {
            for (i in 0 until clients.length()) {
                val o = clients.optJSONObject(i) ?: continue
                // Clients for which Ventes.situationDuCatalogue returns null are skipped.
                val situation = Ventes.situationDuCatalogue(o, heure, aujourdhui) ?: continue
                // optInt yields 0 when the entry has no id.
                garderSituation(this, o.optInt("id"), situation, heure)
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }
}

/**
 * L'heure du catalogue reçu la dernière fois ; à défaut, sa date de réception.
 */
fun BaseLocale.heureCatalogue(): Long =
    meta("catalogue_heure")?.toLongOrNull() ?: (dateCatalogue() / 1000)

/**
 * The BaseLocale.meta writer is private to that class, so extensions write meta entries through
 * this copy.
 */
private fun BaseLocale.ecrireMetaVentes(cle: String, valeur: String) {
    writableDatabase.insertWithOnConflict(
        "meta", null, ContentValues().apply {
            put("cle", cle); put("valeur", valeur)
        }, SQLiteDatabase.CONFLICT_REPLACE,
    )
}

/** Met à jour le solde local d'un client. */
fun BaseLocale.majSoldeClient(idClient: Int, solde: Double) {
    // Ids of 1 or below are ignored; the row is found by office id, not by local key.
    if (idClient <= 1) return
    writableDatabase.update("clients", ContentValues().apply { put("solde", solde) }, "id = ?", arrayOf(idClient.toString()))
}

/**
 * Le bureau a reconnu ce nouveau client sous un identifiant définitif : on le lui pose (nouveau = 0),
 * et l'on rattache à cet identifiant les ventes notées à son nom tant qu'il n'en avait pas.
 */
fun BaseLocale.clientLie(uuid: String, id: Int) {
    // Two separate updates with no surrounding transaction. Sales noted with id_client 0 and this
    // uuid take the new id, so their pending effects move to the "i<id>" key.
    writableDatabase.update("clients", ContentValues().apply {
        put("id", id); put("nouveau", 0)
    }, "uuid = ?", arrayOf(uuid))
    writableDatabase.update("ventes", ContentValues().apply {
        put("id_client", id)
    }, "uuid_client = ? AND id_client = 0", arrayOf(uuid))
}

/**
 * Enregistre une vente sur le poste, avec ses lignes ; elle reste à envoyer au serveur.
 */
fun BaseLocale.creerVente(
    reference: String,
    client: Client,
    mode: String,
    lignes: List<LigneVente>,
    remise: Double,
    versement: Double,
    /** Timbre fiscal de la vente, ajouté au total. */
    timbre: Double = 0.0,
    point: Position.Point = Position.Point.AUCUNE,
    cheque: Cheque? = null,
    /** L'uuid de la commande que cette vente livre, s'il y en a une. */
    commande: String = "",
): Vente {
    // The stamp is added after Ventes.total applies the discount, then the sum is rounded.
    val total = Ventes.arrondir(Ventes.total(lignes, remise) + timbre)
    // Le rendu n'existe qu'au comptoir, payé en espèces.
    val rendu = if (mode == "especes" && client.comptoir) Ventes.rendu(total, versement) else 0.0
    // The stored name comes from client.libelle rather than client.nom.
    val vente = Vente(
        uuid = BaseVentes.uuid(), reference = reference,
        temps = System.currentTimeMillis() / 1000,
        idClient = client.id, uuidClient = client.uuid, clientNom = client.libelle,
        mode = mode, remise = remise, versement = versement, rendu = rendu,
        total = total, nbLignes = lignes.size, etat = EtatVente.A_ENVOYER,
        idBon = 0, code = "", message = "", envoye = 0L, imprime = false,
        timbre = timbre,
        latitude = point.latitude, longitude = point.longitude,
        chequeNumero = cheque?.numero ?: "",
        chequeBanque = cheque?.banque ?: "",
        chequeEcheance = cheque?.echeance ?: "",
        commande = commande,
    )
    // The sale and its lines are written in one transaction, so a failure leaves neither behind.
    val db = writableDatabase
    db.beginTransaction()
    try {
        db.insert("ventes", null, ContentValues().apply {
            put("uuid", vente.uuid); put("reference", vente.reference); put("temps", vente.temps)
            put("id_client", vente.idClient); put("uuid_client", vente.uuidClient); put("client_nom", vente.clientNom)
            put("mode", vente.mode); put("remise", vente.remise); put("versement", vente.versement)
            put("rendu", vente.rendu); put("total", vente.total); put("nb_lignes", vente.nbLignes)
            put("etat", vente.etat.name); put("timbre", vente.timbre)
            put("latitude", vente.latitude); put("longitude", vente.longitude)
            put("cheque_numero", vente.chequeNumero); put("cheque_banque", vente.chequeBanque)
            put("cheque_echeance", vente.chequeEcheance)
            put("commande", vente.commande)
        })
        // Each line keeps its serial numbers as text (Ventes.numSeriesTexte) and its free
        // quantity.
        for (l in lignes) {
            db.insert("ventes_lignes", null, ContentValues().apply {
                put("uuid_vente", vente.uuid); put("id_produit", l.idProduit); put("designation", l.designation)
                put("quantite", l.quantite); put("prix", l.prix); put("promotion", if (l.promotion) 1 else 0)
                put("tva", l.tva)
                put("num_series", Ventes.numSeriesTexte(l.numSeries)); put("gratuit", l.gratuit)
            })
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
    return vente
}

/**
 * Later columns are read tolerantly. A state name that is not an EtatVente constant reads as
 * A_ENVOYER.
 */
private fun vente(c: Cursor): Vente {
    // La colonne `timbre` peut manquer sur une ancienne base.
    val i = c.getColumnIndex("timbre")
    return Vente(
        uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
        reference = c.getString(c.getColumnIndexOrThrow("reference")),
        temps = c.getLong(c.getColumnIndexOrThrow("temps")),
        idClient = c.getInt(c.getColumnIndexOrThrow("id_client")),
        uuidClient = c.getString(c.getColumnIndexOrThrow("uuid_client")),
        clientNom = c.getString(c.getColumnIndexOrThrow("client_nom")),
        mode = c.getString(c.getColumnIndexOrThrow("mode")),
        remise = c.getDouble(c.getColumnIndexOrThrow("remise")),
        versement = c.getDouble(c.getColumnIndexOrThrow("versement")),
        rendu = c.getDouble(c.getColumnIndexOrThrow("rendu")),
        total = c.getDouble(c.getColumnIndexOrThrow("total")),
        nbLignes = c.getInt(c.getColumnIndexOrThrow("nb_lignes")),
        etat = runCatching { EtatVente.valueOf(c.getString(c.getColumnIndexOrThrow("etat"))) }.getOrDefault(EtatVente.A_ENVOYER),
        idBon = c.getInt(c.getColumnIndexOrThrow("id_bon")),
        code = c.getString(c.getColumnIndexOrThrow("code")),
        message = c.getString(c.getColumnIndexOrThrow("message")),
        envoye = c.getLong(c.getColumnIndexOrThrow("envoye")),
        imprime = c.getInt(c.getColumnIndexOrThrow("imprime")) == 1,
        timbre = if (i >= 0 && !c.isNull(i)) c.getDouble(i) else 0.0,
        latitude = nombreOuZero(c, "latitude"),
        longitude = nombreOuZero(c, "longitude"),
        chequeNumero = texteOuVide(c, "cheque_numero"),
        chequeBanque = texteOuVide(c, "cheque_banque"),
        chequeEcheance = texteOuVide(c, "cheque_echeance"),
        commande = texteOuVide(c, "commande"),
    )
}

/**
 * Returns null for an unknown uuid.
 */
fun BaseLocale.vente(uuid: String): Vente? = readableDatabase
    .rawQuery("SELECT * FROM ventes WHERE uuid = ?", arrayOf(uuid))
    .use { if (it.moveToFirst()) vente(it) else null }

/**
 * Half-open local-day range, newest first.
 */
fun BaseLocale.ventesDuJour(jour: LocalDate = LocalDate.now()): List<Vente> {
    val debut = BaseVentes.debutJour(jour)
    val fin = BaseVentes.debutJour(jour.plusDays(1))
    val resultat = mutableListOf<Vente>()
    readableDatabase.rawQuery(
        "SELECT * FROM ventes WHERE temps >= ? AND temps < ? ORDER BY temps DESC",
        arrayOf(debut.toString(), fin.toString()),
    ).use { c -> while (c.moveToNext()) resultat += vente(c) }
    return resultat
}

/** Les ventes des [jours] derniers jours, les plus récentes d'abord. */
fun BaseLocale.ventesRecentes(jours: Int): List<Vente> {
    // jours = 1 starts at today's midnight, and jours = 7 at midnight six days ago; zero or
    // negative counts behave like 1. There is no upper bound on temps.
    val debut = BaseVentes.debutJour(LocalDate.now().minusDays((jours - 1).coerceAtLeast(0).toLong()))
    val resultat = mutableListOf<Vente>()
    readableDatabase.rawQuery(
        "SELECT * FROM ventes WHERE temps >= ? ORDER BY temps DESC",
        arrayOf(debut.toString()),
    ).use { c -> while (c.moveToNext()) resultat += vente(c) }
    return resultat
}

/**
 * State names are inlined into the IN list; oldest first.
 */
fun BaseLocale.ventesParEtat(vararg etats: EtatVente): List<Vente> {
    val resultat = mutableListOf<Vente>()
    val liste = etats.joinToString(",") { "'${it.name}'" }
    readableDatabase.rawQuery("SELECT * FROM ventes WHERE etat IN ($liste) ORDER BY temps", null)
        .use { c -> while (c.moveToNext()) resultat += vente(c) }
    return resultat
}

/**
 * Accepts a customer return's uuid as well, since those lines share this table. Ordered by id,
 * which is insertion order.
 */
fun BaseLocale.lignesVente(uuid: String): List<LigneVente> {
    val resultat = mutableListOf<LigneVente>()
    readableDatabase.rawQuery(
        "SELECT * FROM ventes_lignes WHERE uuid_vente = ? ORDER BY id", arrayOf(uuid),
    ).use { c ->
        while (c.moveToNext()) {
            resultat += LigneVente(
                idProduit = c.getInt(c.getColumnIndexOrThrow("id_produit")),
                designation = c.getString(c.getColumnIndexOrThrow("designation")),
                quantite = c.getDouble(c.getColumnIndexOrThrow("quantite")),
                prix = c.getDouble(c.getColumnIndexOrThrow("prix")),
                promotion = c.getInt(c.getColumnIndexOrThrow("promotion")) == 1,
                tva = c.getDouble(c.getColumnIndexOrThrow("tva")),
                numSeries = Ventes.numSeriesDepuis(
                    c.getColumnIndex("num_series").takeIf { it >= 0 && !c.isNull(it) }?.let(c::getString) ?: "",
                ),
                gratuit = nombreOuZero(c, "gratuit"),
            )
        }
    }
    return resultat
}

/** Applique la réponse du bureau à une vente. */
fun BaseLocale.venteRepondue(uuid: String, r: Ventes.Reponse) {
    // Checked in order: versee, then refusee, then deposee. A response with none of the three
    // writes nothing.
    val valeurs = ContentValues()
    when {
        r.versee -> {
            valeurs.put("etat", EtatVente.VERSEE.name)
            valeurs.put("id_bon", r.idBon)
            valeurs.put("code", r.code)
            valeurs.put("message", "")
            // Stamped in epoch seconds once the office has accepted or rejected the sale.
            valeurs.put("envoye", System.currentTimeMillis() / 1000)
        }
        r.refusee -> {
            valeurs.put("etat", EtatVente.REFUSEE.name)
            valeurs.put("message", r.message)
            valeurs.put("envoye", System.currentTimeMillis() / 1000)
        }
        r.deposee -> {
            valeurs.put("etat", EtatVente.DEPOSEE.name)
            valeurs.put("message", "")
        }
        else -> return
    }
    writableDatabase.update("ventes", valeurs, "uuid = ?", arrayOf(uuid))
}

/** Note qu'un ticket a été imprimé. */
fun BaseLocale.venteImprimee(uuid: String) {
    writableDatabase.update(
        "ventes", ContentValues().apply { put("imprime", 1) }, "uuid = ?", arrayOf(uuid),
    )
}

/** Remet une vente à envoyer. */
fun BaseLocale.renvoyerVente(uuid: String) {
    // Only the state changes; message, id_bon and envoye keep their values.
    writableDatabase.update(
        "ventes", ContentValues().apply { put("etat", EtatVente.A_ENVOYER.name) }, "uuid = ?", arrayOf(uuid),
    )
}

/** Prochain numéro de ticket propre à ce poste. */
fun BaseLocale.prochainNumeroTicket(): Int = writableDatabase.run {
    // Same transactional read-increment-write as prochainNumeroCommande, on its own key: the first
    // ticket is 1.
    beginTransaction()
    try {
        val actuel = meta("compteur_ticket")?.toIntOrNull() ?: 0
        val prochain = actuel + 1
        insertWithOnConflict("meta", null, ContentValues().apply {
            put("cle", "compteur_ticket"); put("valeur", prochain.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        setTransactionSuccessful()
        prochain
    } finally {
        endTransaction()
    }
}

/**
 * Rejected sales are left out of every sum. Cash taken is versement minus rendu, except for sales
 * whose terme is true, which count versement alone. A counter sale of 80 paid with 100 and 20
 * given back counts 80 taken and 0 owed.
 */
fun BaseLocale.resumeJour(jour: LocalDate = LocalDate.now()): ResumeJour {
    val ventes = ventesDuJour(jour).filter { it.etat != EtatVente.REFUSEE }
    // Reads the day's sales a second time to count the rejected ones.
    val refusees = ventesDuJour(jour).count { it.etat == EtatVente.REFUSEE }
    val total = ventes.sumOf { it.total }
    val encaisse = ventes.sumOf { if (it.terme) it.versement else it.versement - it.rendu }
    return ResumeJour(
        tickets = ventes.size,
        total = Ventes.arrondir(total),
        encaisse = Ventes.arrondir(encaisse),
        aTerme = Ventes.arrondir(total - encaisse),
        aEnvoyer = ventes.count { it.etat == EtatVente.A_ENVOYER || it.etat == EtatVente.DEPOSEE },
        refusees = refusees,
    )
}

// --- stock local ---

fun BaseLocale.stockLocal(idProduit: Int, stockCatalogue: Double): Double =
    ecartsStock(idProduit).stock(idProduit, stockCatalogue)

// --- transferts ---

private fun transfert(c: Cursor) = Transfert(
    id = c.getLong(c.getColumnIndexOrThrow("id")),
    temps = c.getLong(c.getColumnIndexOrThrow("temps")),
    idProduit = c.getInt(c.getColumnIndexOrThrow("id_produit")),
    designation = c.getString(c.getColumnIndexOrThrow("designation")),
    quantite = c.getDouble(c.getColumnIndexOrThrow("quantite")),
    remarque = c.getString(c.getColumnIndexOrThrow("remarque")),
    depuis = c.getString(c.getColumnIndexOrThrow("depuis")),
    accepte = c.getInt(c.getColumnIndexOrThrow("accepte")) == 1,
    accuse = c.getInt(c.getColumnIndexOrThrow("accuse")) == 1,
)

/** Ajoute les transferts reçus qui ne sont pas encore connus ici ; retourne le nombre d'ajouts. */
fun BaseLocale.fusionnerTransferts(recus: List<Transfert>): Int {
    // Transfers already known by id are skipped, so replaying the same list adds nothing. New rows
    // start not accepted and not acknowledged.
    val db = writableDatabase
    db.beginTransaction()
    try {
        var ajoutes = 0
        for (t in recus) {
            // One existence query per received transfer, inside the transaction.
            val existe = db.rawQuery("SELECT 1 FROM transferts WHERE id = ?", arrayOf(t.id.toString()))
                .use { it.moveToFirst() }
            if (existe) continue
            db.insert("transferts", null, ContentValues().apply {
                put("id", t.id); put("temps", t.temps); put("id_produit", t.idProduit)
                put("designation", t.designation); put("quantite", t.quantite); put("remarque", t.remarque)
                put("depuis", t.depuis); put("accepte", 0); put("accuse", 0)
                put("recu", System.currentTimeMillis() / 1000)
            })
            ajoutes++
        }
        db.setTransactionSuccessful()
        // Returned before endTransaction runs in finally, which commits since the transaction was
        // marked successful.
        return ajoutes
    } finally {
        db.endTransaction()
    }
}

/**
 * accepte is 0/1, so pending transfers come first, newest first within each group.
 */
fun BaseLocale.transferts(): List<Transfert> {
    val resultat = mutableListOf<Transfert>()
    readableDatabase.rawQuery("SELECT * FROM transferts ORDER BY accepte, id DESC", null)
        .use { c -> while (c.moveToNext()) resultat += transfert(c) }
    return resultat
}

/**
 * Filters in memory after loading every transfer.
 */
fun BaseLocale.transfertsEnAttente(): List<Transfert> = transferts().filter { !it.accepte }

/**
 * An empty list does nothing. The ids are Long values joined directly into the IN list.
 */
fun BaseLocale.accepterTransferts(ids: List<Long>) {
    if (ids.isEmpty()) return
    writableDatabase.update(
        "transferts", ContentValues().apply { put("accepte", 1) }, "id IN (${ids.joinToString(",")})", null,
    )
}

/**
 * Transfers accepted here but not yet reported back, oldest first.
 */
fun BaseLocale.transfertsAAccuser(): List<Long> {
    val resultat = mutableListOf<Long>()
    readableDatabase.rawQuery("SELECT id FROM transferts WHERE accepte = 1 AND accuse = 0 ORDER BY id", null)
        .use { c -> while (c.moveToNext()) resultat += c.getLong(0) }
    return resultat
}

/**
 * Empty list does nothing; marks the given ids as reported.
 */
fun BaseLocale.transfertsAccuses(ids: List<Long>) {
    if (ids.isEmpty()) return
    writableDatabase.update(
        "transferts", ContentValues().apply { put("accuse", 1) }, "id IN (${ids.joinToString(",")})", null,
    )
}

// --- retours ---

/** Note un retour de marchandise vers un dépôt ; il reste à envoyer au bureau. */
fun BaseLocale.creerRetour(lignes: List<LigneVente>, depot: Int = 0, depotNom: String = ""): Retour {
    // The lines are stored as JSON with only id, designation and quantity, so prices are not kept.
    val retour = Retour(
        uuid = BaseVentes.uuid(), temps = System.currentTimeMillis() / 1000, lignes = lignes,
        etat = EtatVente.A_ENVOYER, message = "", depot = depot, depotNom = depotNom,
    )
    val tab = JSONArray()
    for (l in lignes) {
        tab.put(JSONObject().put("id", l.idProduit).put("designation", l.designation).put("quantite", l.quantite))
    }
    writableDatabase.insert("retours", null, ContentValues().apply {
        put("uuid", retour.uuid); put("temps", retour.temps); put("lignes", tab.toString())
        put("nb", lignes.size); put("etat", retour.etat.name)
        put("depot", retour.depot); put("depot_nom", retour.depotNom)
    })
    return retour
}

/** Les retours notés sur ce poste, du plus récent au plus ancien. */
fun BaseLocale.retours(): List<Retour> {
    // Unreadable line JSON gives a return with no lines rather than an exception.
    val resultat = mutableListOf<Retour>()
    readableDatabase.rawQuery("SELECT * FROM retours ORDER BY temps DESC", null).use { c ->
        while (c.moveToNext()) {
            val lignes = mutableListOf<LigneVente>()
            val tab = runCatching {
                JSONArray(c.getString(c.getColumnIndexOrThrow("lignes")))
            }.getOrDefault(JSONArray())
            for (i in 0 until tab.length()) {
                tab.optJSONObject(i)?.let {
                    // Lines are rebuilt with price 0.0 and no promotion, because only id,
                    // designation and quantity were stored.
                    lignes += LigneVente(it.optInt("id"), it.optString("designation"), it.optDouble("quantite", 0.0), 0.0, false)
                }
            }
            resultat += Retour(
                uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
                temps = c.getLong(c.getColumnIndexOrThrow("temps")),
                lignes = lignes,
                etat = runCatching { EtatVente.valueOf(c.getString(c.getColumnIndexOrThrow("etat"))) }
                    .getOrDefault(EtatVente.A_ENVOYER),
                message = c.getString(c.getColumnIndexOrThrow("message")),
                depot = nombreOuZero(c, "depot").toInt(),
                depotNom = texteOuVide(c, "depot_nom"),
            )
        }
    }
    return resultat
}

/** Le bureau a répondu pour ce retour. */
fun BaseLocale.retourRepondu(uuid: String, etat: EtatVente, message: String = "") {
    // The message is replaced, so the default "" clears it.
    writableDatabase.update("retours", ContentValues().apply {
        put("etat", etat.name); put("message", message)
    }, "uuid = ?", arrayOf(uuid))
}

/**
 * Le nombre d'éléments de ce poste qui n'ont pas encore abouti au bureau : ventes, retours,
 * retours clients, clients nouveaux, transferts à accuser et commandes.
 */
fun BaseLocale.enAttenteDuPoste(): Int =
    ventesParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE).size +
        retours().count { it.etat != EtatVente.VERSEE } +
        retoursClientsParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE).size +
        clientsNouveaux().size +
        transfertsAAccuser().size +
        commandesParEtat(EtatVente.A_ENVOYER, EtatVente.DEPOSEE).size

/**
 * Vide les ventes et les données liées du poste. Avec [garderEnAttente], ce qui n'a pas encore été
 * confirmé par le bureau et les clients nouveaux sont conservés. Retourne le nombre de ventes en
 * attente effacées.
 */
fun BaseLocale.viderVentes(garderEnAttente: Boolean): Int {
    // With garderEnAttente, rows in A_ENVOYER or DEPOSEE, depot returns not yet VERSEE and new
    // clients survive; without it every row goes and both counters restart. The returned count is
    // 0 when pending rows are kept.
    val db = writableDatabase
    db.beginTransaction()
    try {
        val posees = if (garderEnAttente) 0
        else db.rawQuery("SELECT COUNT(*) FROM ventes WHERE etat IN ('A_ENVOYER','DEPOSEE')", null)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // "1" is an always-true condition, so the deletes below then remove every row.
        val ou = if (garderEnAttente) "etat NOT IN ('A_ENVOYER','DEPOSEE')" else "1"
        // Lines go first, because the subqueries find them through sales and customer returns that
        // must still exist.
        db.execSQL("DELETE FROM ventes_lignes WHERE uuid_vente IN (SELECT uuid FROM ventes WHERE $ou) OR uuid_vente IN (SELECT uuid FROM retours_clients WHERE $ou)")
        db.delete("retours_clients", ou, null)
        db.delete("ventes", ou, null)
        db.delete("commandes", ou, null)
        // Depot returns use their own rule: only VERSEE ones are removed when pending work is
        // kept.
        db.delete("retours", if (garderEnAttente) "etat = 'VERSEE'" else "1", null)
        db.delete("transferts", null, null)
        db.delete("situations", null, null)
        db.delete("livraisons", null, null)
        // Runs after the sales delete, so proofs of removed sales go as well.
        db.execSQL("DELETE FROM preuves WHERE uuid_vente NOT IN (SELECT uuid FROM ventes)")
        // With garderEnAttente, new clients (nouveau = 1) are kept; otherwise every client row is
        // deleted.
        db.delete("clients", if (garderEnAttente) "nouveau = 0" else "1", null)
        if (!garderEnAttente) {
            // Les compteurs de ticket et de commande repartent de zéro.
            db.delete("meta", "cle = ?", arrayOf("compteur_ticket"))
            db.delete("meta", "cle = ?", arrayOf("compteur_commande"))
        }
        db.setTransactionSuccessful()
        return posees
    } finally {
        db.endTransaction()
    }
}

// --- retours clients ---

/**
 * Note un retour client sur une vente, avec ses lignes ; il reste à envoyer au bureau.
 */
fun BaseLocale.creerRetourClient(v: Vente, lignes: List<LigneVente>): RetourClient {
    // The total is the rounded sum of line totals. terme is copied from the sale, and the return
    // starts with no id_retour.
    val retour = RetourClient(
        uuid = BaseVentes.uuid(), uuidVente = v.uuid, reference = v.reference, idBon = v.idBon,
        clientNom = v.clientNom, terme = v.terme,
        temps = System.currentTimeMillis() / 1000,
        total = Ventes.arrondir(lignes.sumOf { it.total }),
        nbLignes = lignes.size, etat = EtatVente.A_ENVOYER,
        idRetour = 0, message = "", imprime = false,
    )
    // The return and its lines are committed together.
    val db = writableDatabase
    db.beginTransaction()
    try {
        db.insert("retours_clients", null, ContentValues().apply {
            put("uuid", retour.uuid); put("uuid_vente", retour.uuidVente); put("reference", retour.reference)
            put("id_bon", retour.idBon); put("client_nom", retour.clientNom); put("terme", if (retour.terme) 1 else 0)
            put("temps", retour.temps); put("total", retour.total); put("nb_lignes", retour.nbLignes)
            put("etat", retour.etat.name)
        })
        // Lines are stored under the return's own uuid; gratuit is not written and takes its
        // default of 0.
        for (l in lignes) {
            db.insert("ventes_lignes", null, ContentValues().apply {
                put("uuid_vente", retour.uuid); put("id_produit", l.idProduit); put("designation", l.designation)
                put("quantite", l.quantite); put("prix", l.prix); put("promotion", if (l.promotion) 1 else 0)
                put("tva", l.tva); put("num_series", Ventes.numSeriesTexte(l.numSeries))
            })
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
    return retour
}

/**
 * A state name that is not an EtatVente constant reads as A_ENVOYER.
 */
private fun retourClient(c: Cursor) = RetourClient(
    uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
    uuidVente = c.getString(c.getColumnIndexOrThrow("uuid_vente")),
    reference = c.getString(c.getColumnIndexOrThrow("reference")),
    idBon = c.getInt(c.getColumnIndexOrThrow("id_bon")),
    clientNom = c.getString(c.getColumnIndexOrThrow("client_nom")),
    terme = c.getInt(c.getColumnIndexOrThrow("terme")) == 1,
    temps = c.getLong(c.getColumnIndexOrThrow("temps")),
    total = c.getDouble(c.getColumnIndexOrThrow("total")),
    nbLignes = c.getInt(c.getColumnIndexOrThrow("nb_lignes")),
    etat = runCatching { EtatVente.valueOf(c.getString(c.getColumnIndexOrThrow("etat"))) }
        .getOrDefault(EtatVente.A_ENVOYER),
    idRetour = c.getInt(c.getColumnIndexOrThrow("id_retour")),
    message = c.getString(c.getColumnIndexOrThrow("message")),
    imprime = c.getInt(c.getColumnIndexOrThrow("imprime")) == 1,
)

/**
 * condition must carry its own WHERE keyword; results are oldest first.
 */
private fun BaseLocale.retoursClients(condition: String, args: Array<String>?): List<RetourClient> {
    val resultat = mutableListOf<RetourClient>()
    readableDatabase.rawQuery("SELECT * FROM retours_clients $condition ORDER BY temps", args)
        .use { c -> while (c.moveToNext()) resultat += retourClient(c) }
    return resultat
}

/**
 * State names are inlined into the IN list.
 */
fun BaseLocale.retoursClientsParEtat(vararg etats: EtatVente): List<RetourClient> =
    retoursClients("WHERE etat IN (${etats.joinToString(",") { "'${it.name}'" }})", null)

/**
 * Rejected returns of the sale are left out.
 */
fun BaseLocale.retoursClientsDeVente(uuidVente: String): List<RetourClient> =
    retoursClients("WHERE uuid_vente = ? AND etat <> 'REFUSEE'", arrayOf(uuidVente))

/**
 * Les quantités déjà rendues pour une vente précise, par produit, retours refusés exclus.
 */
fun BaseLocale.quantitesRendues(uuidVente: String): Map<Int, Double> {
    // Joins lines stored under return uuids to their returns: two accepted returns of 1 and 2
    // units of product 7 give {7: 3.0}.
    val resultat = mutableMapOf<Int, Double>()
    readableDatabase.rawQuery(
        "SELECT l.id_produit, SUM(l.quantite) FROM ventes_lignes l JOIN retours_clients r ON r.uuid = l.uuid_vente " +
            "WHERE r.uuid_vente = ? AND r.etat <> 'REFUSEE' GROUP BY l.id_produit",
        arrayOf(uuidVente),
    ).use { c -> while (c.moveToNext()) resultat[c.getInt(0)] = c.getDouble(1) }
    return resultat
}

/**
 * Reporte sur les retours clients sans numéro de bon celui que leur vente a reçu depuis. Sans effet
 * si rien n'est à reporter.
 */
fun BaseLocale.majIdBonRetours() {
    // Copies the sale's office number only onto returns still lacking one (id_bon <= 0) whose sale
    // now has a positive id_bon.
    writableDatabase.execSQL(
        "UPDATE retours_clients SET id_bon = (SELECT v.id_bon FROM ventes v WHERE v.uuid = retours_clients.uuid_vente) " +
            "WHERE id_bon <= 0 AND EXISTS (SELECT 1 FROM ventes v WHERE v.uuid = retours_clients.uuid_vente AND v.id_bon > 0)",
    )
}

/**
 * Same priority as venteRepondue, but an accepted return stores the office number in id_retour,
 * not id_bon.
 */
fun BaseLocale.retourClientRepondu(uuid: String, r: Ventes.Reponse) {
    val valeurs = ContentValues()
    when {
        r.versee -> {
            valeurs.put("etat", EtatVente.VERSEE.name)
            valeurs.put("id_retour", r.idBon)
            valeurs.put("message", "")
        }
        r.refusee -> {
            valeurs.put("etat", EtatVente.REFUSEE.name)
            valeurs.put("message", r.message)
        }
        r.deposee -> {
            valeurs.put("etat", EtatVente.DEPOSEE.name)
            valeurs.put("message", "")
        }
        else -> return
    }
    writableDatabase.update("retours_clients", valeurs, "uuid = ?", arrayOf(uuid))
}

fun BaseLocale.retourClientImprime(uuid: String) {
    writableDatabase.update(
        "retours_clients", ContentValues().apply { put("imprime", 1) }, "uuid = ?", arrayOf(uuid),
    )
}

/** Le total des retours clients non refusés du jour. */
fun BaseLocale.remboursesDuJour(jour: LocalDate = LocalDate.now()): Double {
    // Rounded sum over the local day, with rejected returns left out; 0 when there are none.
    val debut = BaseVentes.debutJour(jour)
    val fin = BaseVentes.debutJour(jour.plusDays(1))
    return readableDatabase.rawQuery(
        "SELECT COALESCE(SUM(total), 0) FROM retours_clients WHERE temps >= ? AND temps < ? AND etat <> 'REFUSEE'",
        arrayOf(debut.toString(), fin.toString()),
    ).use { if (it.moveToFirst()) Ventes.arrondir(it.getDouble(0)) else 0.0 }
}

// --- recherche par QR ---

/** Le client désigné par un QR lu : par son identifiant, sinon par son code. */
fun BaseLocale.clientParQr(texte: String): Client? {
    // An id above 1 from Distribution.idQr selects by id among all clients; otherwise the raw text
    // is tried as a client code.
    val id = Distribution.idQr(texte)
    return if (id > 1) clients().firstOrNull { it.id == id } else clientParCode(texte)
}

// --- historique d'un client ---

/**
 * Les achats récents d'un client (ventes et commandes non refusées), du plus récent au plus ancien.
 */
fun BaseLocale.achatsClient(c: Client, limite: Int = 30): List<Distribution.Achat> {
    // The counter client has no history. Each query takes up to limite rows; the merged list is
    // then sorted and cut, so limite 30 keeps the 30 most recent of up to 60.
    if (c.comptoir) return emptyList()
    val achats = mutableListOf<Distribution.Achat>()
    // The same three arguments serve both queries: id, uuid and limit.
    val args = arrayOf(c.id.toString(), c.uuid, limite.toString())
    // Les lignes sont lues après le curseur : on ne tient jamais deux curseurs ouverts à la fois.
    val ventes = mutableListOf<Pair<String, Long>>()
    readableDatabase.rawQuery(
        "SELECT uuid, temps FROM ventes WHERE ((id_client > 1 AND id_client = ?) OR (uuid_client <> '' AND uuid_client = ?)) " +
            "AND etat <> 'REFUSEE' ORDER BY temps DESC LIMIT ?",
        args,
    ).use { c -> while (c.moveToNext()) ventes += c.getString(0) to c.getLong(1) }
    // Lines are read after the sales cursor has been closed.
    for ((uuidVente, temps) in ventes) achats += Distribution.Achat(temps, lignesVente(uuidVente))
    // Les commandes prises chez ce client s'y ajoutent.
    readableDatabase.rawQuery(
        "SELECT temps, lignes FROM commandes WHERE ((id_client > 1 AND id_client = ?) OR (uuid_client <> '' AND uuid_client = ?)) " +
            "AND etat <> 'REFUSEE' ORDER BY temps DESC LIMIT ?",
        args,
    ).use { c -> while (c.moveToNext()) achats += Distribution.Achat(c.getLong(0), Ventes.lignesCommande(c.getString(1))) }
    return achats.sortedByDescending { it.temps }.take(limite)
}

/** La dernière fois qu'on a vu ce client sur ce poste : une vente, ou une visite notée sur place. */
fun BaseLocale.dernierPassage(c: Client): Long {
    // 0 for the counter client and for a client never seen; otherwise the later of its last sale
    // and last visit.
    if (c.comptoir) return 0
    val args = arrayOf(c.id.toString(), c.uuid)
    var dernier = readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(temps), 0) FROM ventes WHERE ((id_client > 1 AND id_client = ?) OR (uuid_client <> '' AND uuid_client = ?))",
        args,
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    dernier = maxOf(dernier, readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(temps), 0) FROM visites WHERE ((id_client > 1 AND id_client = ?) OR (uuid_client <> '' AND uuid_client = ?))",
        args,
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L })
    return dernier
}

/** Remplace le tableau des livraisons en cours par celui du bureau. */
fun BaseLocale.remplacerLivraisons(tableau: JSONArray?) {
    // A null array keeps the stored deliveries; otherwise the table is rebuilt within one
    // transaction.
    if (tableau == null) return
    val db = writableDatabase
    db.beginTransaction()
    try {
        db.delete("livraisons", null, null)
        for (i in 0 until tableau.length()) {
            val o = tableau.optJSONObject(i) ?: continue
            val uuid = o.optString("uuid").trim()
            // Entries without a uuid are skipped, and a repeated uuid keeps its last occurrence.
            if (uuid.isEmpty()) continue
            db.insertWithOnConflict("livraisons", null, ContentValues().apply {
                put("uuid", uuid); put("numero", o.optInt("numero")); put("json", o.toString())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}

/**
 * Les livraisons en attente, rangées par numéro. Une livraison disparaît dès qu'une vente non
 * refusée de ce poste la porte comme commande.
 */
fun BaseLocale.livraisons(): List<Livraison> {
    // A delivery drops out as soon as a non-rejected sale names it in commande; unreadable JSON
    // rows are skipped.
    val sorties = JSONArray()
    readableDatabase.rawQuery(
        "SELECT json FROM livraisons " +
            "WHERE uuid NOT IN (SELECT commande FROM ventes WHERE commande <> '' AND etat <> 'REFUSEE') " +
            "ORDER BY numero",
        null,
    ).use { c ->
        while (c.moveToNext()) runCatching { sorties.put(JSONObject(c.getString(0))) }
    }
    return Ventes.livraisons(sorties)
}

/** Une livraison par son uuid, ou null si elle n'est pas connue ici. */
fun BaseLocale.livraison(uuid: String): Livraison? =
    readableDatabase.rawQuery("SELECT json FROM livraisons WHERE uuid = ?", arrayOf(uuid))
        .use { if (it.moveToFirst()) Ventes.livraisons(JSONArray().put(JSONObject(it.getString(0)))).firstOrNull() else null }

/**
 * Garde la preuve de livraison d'une vente jusqu'à l'envoi. Remplacer une preuve par une autre est
 * permis ; une preuve vide ne remplace jamais une renseignée.
 */
fun BaseLocale.garderPreuve(uuidVente: String, p: Preuve) {
    // An empty proof returns early, so it never replaces a filled one.
    if (p.vide) return
    writableDatabase.insertWithOnConflict("preuves", null, ContentValues().apply {
        put("uuid_vente", uuidVente); put("signature", p.signature); put("photo", p.photo)
    }, SQLiteDatabase.CONFLICT_REPLACE)
}

/** La preuve gardée pour une vente, ou null si aucune n'a été signée ni photographiée encore. */
fun BaseLocale.preuve(uuidVente: String): Preuve? =
    readableDatabase.rawQuery("SELECT signature, photo FROM preuves WHERE uuid_vente = ?", arrayOf(uuidVente))
        .use { if (it.moveToFirst()) Preuve(it.getString(0), it.getString(1)) else null }

/**
 * Oublie les preuves des ventes que le bureau a reçues, ou qui ne sont plus sur le poste.
 */
fun BaseLocale.oublierPreuvesRecues() {
    // A proof is kept only while its sale is on the device and not yet VERSEE.
    writableDatabase.execSQL(
        "DELETE FROM preuves WHERE uuid_vente NOT IN (SELECT uuid FROM ventes WHERE etat <> '${EtatVente.VERSEE.name}')",
    )
}

/**
 * Le dernier passage connu par client, ventes et visites confondues, en une seule lecture. Rangé par
 * identifiant et par uuid, comme [dernierPassage].
 */
fun BaseLocale.derniersPassages(): Map<String, Long> {
    // Each table is grouped by (id, uuid). A row updates "i<id>" when the id is above 1 and
    // "u<uuid>" when there is a uuid, keeping the maximum, so a sale at 100 and a visit at 150 for
    // client 5 give i5 = 150.
    val dernier = mutableMapOf<String, Long>()
    for (table in listOf("ventes", "visites")) {
        readableDatabase.rawQuery(
            "SELECT id_client, uuid_client, MAX(temps) FROM $table GROUP BY id_client, uuid_client",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                val temps = c.getLong(2)
                listOf(
                    if (c.getInt(0) > 1) "i${c.getInt(0)}" else "",
                    if (!c.getString(1).isNullOrEmpty()) "u${c.getString(1)}" else "",
                ).forEach { cle ->
                    if (cle.isNotEmpty() && temps > (dernier[cle] ?: 0L)) dernier[cle] = temps
                }
            }
        }
    }
    return dernier
}

/** Le dernier passage d'un client d'après la table de [derniersPassages]. */
fun dernierPassageDe(passages: Map<String, Long>, c: Client): Long =
    maxOf(if (c.id > 1) passages["i${c.id}"] ?: 0L else 0L, if (c.uuid.isNotEmpty()) passages["u${c.uuid}"] ?: 0L else 0L)
