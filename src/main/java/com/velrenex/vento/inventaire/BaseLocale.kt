/*
 * Keeps the inventory side of the local SQLite store and gives typed access to it. onCreate builds
 * the whole version-19 schema in one go, and onUpgrade replays numbered steps so that an older
 * file ends up with the same tables and columns. The catalogue is replaced as a whole inside one
 * transaction, and the key/value meta table records when that happened and how many products
 * arrived. Counting sessions and their scanned lines are read through SELECT_SESSION, which
 * computes line count and totals per session. Cursor-to-object helpers fall back to defaults for
 * columns that a database may lack.
 */
package com.velrenex.vento.inventaire

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONException
import java.util.UUID

/**
 * Maps a serial number to the product that owns it. The primary key on numero lets a number belong
 * to only one product. IF NOT EXISTS lets both onCreate and the version-15 upgrade step run this
 * same statement.
 */
private const val SQL_SERIES =
    "CREATE TABLE IF NOT EXISTS series (" +
        "numero TEXT PRIMARY KEY, id_produit INTEGER NOT NULL)"

/**
 * Base de données locale de l'inventaire : catalogue, codes-barres, fournisseurs,
 * dépôts, sessions de saisie et leurs lignes.
 */
class BaseLocale(contexte: Context) :
    SQLiteOpenHelper(contexte, "vento_inventaire.db", null, 19) {

    /**
     * The column lists are shared by onCreate and onUpgrade, so a new database and an upgraded one
     * end up with identical produits columns.
     */
    companion object {
        /**
         * Only the version-6 upgrade step uses this list: onCreate already declares these five
         * columns in CREATE TABLE produits, so adding them again there would fail as duplicates.
         */
        val COLONNES_PRIX = listOf(
            "dernier_prix REAL NOT NULL DEFAULT 0",
            "dernier_fournisseur TEXT NOT NULL DEFAULT ''",
            "meilleur_prix REAL NOT NULL DEFAULT 0",
            "meilleur_fournisseur TEXT NOT NULL DEFAULT ''",
            "meilleur_quand INTEGER NOT NULL DEFAULT 0",
        )

        // Promotions : prix promotionnel et sa période.
        val COLONNES_PROMO = listOf(
            "promo_prix REAL NOT NULL DEFAULT 0",
            "promo_du TEXT NOT NULL DEFAULT ''",
            "promo_au TEXT NOT NULL DEFAULT ''",
        )

        // Distribution : colissage et articles gratuits.
        val COLONNES_DISTRIBUTION = listOf(
            "colissage REAL NOT NULL DEFAULT 0",
            "gratuits TEXT NOT NULL DEFAULT ''",
        )

        // Grossiste : deuxième et troisième prix, paliers.
        val COLONNES_GROSSISTE = listOf(
            "prix2 REAL NOT NULL DEFAULT 0",
            "prix3 REAL NOT NULL DEFAULT 0",
            // Paliers de quantité, en JSON.
            "paliers TEXT NOT NULL DEFAULT ''",
        )

        // Réapprovisionnement : les propositions de commande.
        const val SQL_REAPPRO = "CREATE TABLE IF NOT EXISTS reappro (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id_produit INTEGER NOT NULL DEFAULT 0, " +
            "code TEXT NOT NULL DEFAULT '', " +
            "designation TEXT NOT NULL DEFAULT '', " +
            "quantite REAL NOT NULL DEFAULT 0, " +
            "prix_achat REAL NOT NULL DEFAULT 0, " +
            "stock REAL NOT NULL DEFAULT 0, " +
            "id_fournisseur INTEGER NOT NULL DEFAULT 0, " +
            "fournisseur TEXT NOT NULL DEFAULT '')"
    }

    /**
     * Runs only when the database file does not exist yet. Later columns are appended with the
     * same ALTER statements the upgrade path uses, so the produits layout matches an upgraded
     * file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE produits (
                id INTEGER PRIMARY KEY,
                designation TEXT NOT NULL DEFAULT '',
                famille TEXT NOT NULL DEFAULT '',
                prix REAL NOT NULL DEFAULT 0,
                prix_achat REAL NOT NULL DEFAULT 0,
                tva REAL NOT NULL DEFAULT 0,
                poids INTEGER NOT NULL DEFAULT 0,
                stock REAL NOT NULL DEFAULT 0,
                dernier_prix REAL NOT NULL DEFAULT 0,
                dernier_fournisseur TEXT NOT NULL DEFAULT '',
                meilleur_prix REAL NOT NULL DEFAULT 0,
                meilleur_fournisseur TEXT NOT NULL DEFAULT '',
                meilleur_quand INTEGER NOT NULL DEFAULT 0
            )""")
        db.execSQL("""
            CREATE TABLE codes (
                code TEXT PRIMARY KEY,
                id_produit INTEGER NOT NULL
            )""")
        // Speeds up premierCode and the code joins, which look codes up by product.
        db.execSQL("CREATE INDEX idx_codes_produit ON codes (id_produit)")
        db.execSQL("""
            CREATE TABLE fournisseurs (
                id INTEGER PRIMARY KEY,
                nom TEXT NOT NULL,
                solde REAL NOT NULL DEFAULT 0
            )""")
        db.execSQL("""
            CREATE TABLE depots (
                id INTEGER PRIMARY KEY,
                nom TEXT NOT NULL,
                principal INTEGER NOT NULL DEFAULT 0
            )""")
        db.execSQL("""
            CREATE TABLE modes_paiement (
                id INTEGER PRIMARY KEY,
                nom TEXT NOT NULL
            )""")
        // Same statement as the version-5 upgrade step, so both paths build an identical reappro
        // table.
        db.execSQL(SQL_REAPPRO)
        // One row per key (cle is the primary key); meta() writes with CONFLICT_REPLACE, so
        // writing a key again overwrites its value.
        db.execSQL("""
            CREATE TABLE meta (
                cle TEXT PRIMARY KEY,
                valeur TEXT
            )""")
        // Une session = une saisie en cours.
        db.execSQL("""
            CREATE TABLE sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uuid TEXT NOT NULL,
                type TEXT NOT NULL,
                depot INTEGER NOT NULL DEFAULT 1,
                depot_nom TEXT NOT NULL DEFAULT '',
                zone TEXT NOT NULL DEFAULT '',
                fournisseur TEXT NOT NULL DEFAULT '',
                id_fournisseur INTEGER NOT NULL DEFAULT 0,
                reference TEXT NOT NULL DEFAULT '',
                mode_paiement INTEGER NOT NULL DEFAULT 0,
                versement REAL NOT NULL DEFAULT -1,
                cree INTEGER NOT NULL,
                etat TEXT NOT NULL,
                envoye INTEGER NOT NULL DEFAULT 0,
                message TEXT NOT NULL DEFAULT '',
                plan TEXT NOT NULL DEFAULT ''
            )""")
        // heure holds epoch seconds (see cumuler and fixerLigne); session points to sessions.id.
        db.execSQL("""
            CREATE TABLE lignes (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                session INTEGER NOT NULL,
                id_produit INTEGER NOT NULL DEFAULT 0,
                code TEXT NOT NULL DEFAULT '',
                designation TEXT NOT NULL DEFAULT '',
                quantite REAL NOT NULL DEFAULT 0,
                prix_achat REAL NOT NULL DEFAULT 0,
                prix_vente REAL NOT NULL DEFAULT 0,
                stock REAL NOT NULL DEFAULT 0,
                heure INTEGER NOT NULL DEFAULT 0,
                photo TEXT
            )""")
        // Serves lignes(), the per-session subqueries of SELECT_SESSION and the delete in
        // supprimerSession.
        db.execSQL("CREATE INDEX idx_lignes_session ON lignes (session)")
        // Added after CREATE TABLE, in the order the upgrade steps add them, so both paths put the
        // columns in the same order.
        COLONNES_PROMO.forEach { db.execSQL("ALTER TABLE produits ADD COLUMN $it") }
        db.execSQL("ALTER TABLE produits ADD COLUMN suivi INTEGER NOT NULL DEFAULT 0")
        COLONNES_GROSSISTE.forEach { db.execSQL("ALTER TABLE produits ADD COLUMN $it") }
        COLONNES_DISTRIBUTION.forEach { db.execSQL("ALTER TABLE produits ADD COLUMN $it") }
        // The sales tables come from BaseVentes.creer, which is also replayed by several upgrade
        // steps.
        db.execSQL(SQL_SERIES)
        // Tables du module ventes.
        BaseVentes.creer(db)
    }

    /**
     * Each block moves the schema past one version, and the blocks run cumulatively: a file at
     * version 14 runs the steps for 15, 16, 17, 18 and 19 in that order. ALTER statements wrapped
     * in runCatching tolerate a column that already exists. BaseVentes.creer can create a sales
     * table with its full current column set before a later step tries to add one of those
     * columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, ancien: Int, nouveau: Int) {
        // Version 1 files lack the photo column on lines; ligne() still reads it tolerantly when
        // it is missing.
        if (ancien < 2) {
            db.execSQL("ALTER TABLE lignes ADD COLUMN photo TEXT")
        }
        if (ancien < 3) {
            db.execSQL("ALTER TABLE sessions ADD COLUMN mode_paiement INTEGER NOT NULL DEFAULT 0")
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS modes_paiement (
                    id INTEGER PRIMARY KEY,
                    nom TEXT NOT NULL
                )""")
        }
        // Before this step prix_vente does not exist; ligne() then reads 0.0 for it.
        if (ancien < 4) {
            db.execSQL("ALTER TABLE lignes ADD COLUMN prix_vente REAL NOT NULL DEFAULT 0")
        }
        if (ancien < 5) {
            db.execSQL(SQL_REAPPRO)
        }
        // Version-6 price history columns, added only on the upgrade path.
        if (ancien < 6) {
            COLONNES_PRIX.forEach { db.execSQL("ALTER TABLE produits ADD COLUMN $it") }
        }
        if (ancien < 7) {
            // BaseVentes.creer is idempotent, so calling it again at later steps only creates the
            // tables added since; it never adds columns to existing tables, hence the separate
            // ALTERs.
            COLONNES_PROMO.forEach { db.execSQL("ALTER TABLE produits ADD COLUMN $it") }
            BaseVentes.creer(db)
        }
        if (ancien < 8) {
            // The ventes table may have been created by creer in the step above with timbre
            // already present, in which case this ALTER fails and is ignored.
            runCatching { db.execSQL("ALTER TABLE ventes ADD COLUMN timbre REAL NOT NULL DEFAULT 0") }
        }
        // Re-run so that sales tables introduced at this version are created.
        if (ancien < 9) {
            BaseVentes.creer(db)
        }
        if (ancien < 10) {
            // Solde fournisseur et versement de la session.
            // runCatching : la colonne peut déjà exister.
            runCatching { db.execSQL("ALTER TABLE fournisseurs ADD COLUMN solde REAL NOT NULL DEFAULT 0") }
            // versement defaults to -1, the same default as in onCreate, so existing sessions read
            // -1.
            runCatching { db.execSQL("ALTER TABLE sessions ADD COLUMN versement REAL NOT NULL DEFAULT -1") }
        }
        if (ancien < 11) {
            // Coordonnées GPS des ventes et des clients.
            arrayOf("ventes", "clients").forEach { table ->
                arrayOf("latitude", "longitude").forEach { colonne ->
                    runCatching { db.execSQL("ALTER TABLE $table ADD COLUMN $colonne REAL NOT NULL DEFAULT 0") }
                }
            }
        }
        if (ancien < 12) {
            // Retours : dépôt.
            runCatching { db.execSQL("ALTER TABLE retours ADD COLUMN depot INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE retours ADD COLUMN depot_nom TEXT NOT NULL DEFAULT ''") }
        }
        // Re-run to create the sales tables that this version introduced.
        if (ancien < 13) {
            BaseVentes.creer(db)
        }
        if (ancien < 14) {
            // Plafond et échéance, par client.
            runCatching { db.execSQL("ALTER TABLE clients ADD COLUMN plafond REAL NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE clients ADD COLUMN echeance TEXT NOT NULL DEFAULT ''") }
        }
        if (ancien < 15) {
            // Suivi par série : drapeau sur la fiche produit, table des séries
            // connues, et numéros vendus sur chaque ligne de vente.
            runCatching { db.execSQL("ALTER TABLE produits ADD COLUMN suivi INTEGER NOT NULL DEFAULT 0") }
            // Not wrapped: the IF NOT EXISTS clause already makes it harmless when the table
            // exists.
            db.execSQL(SQL_SERIES)
            runCatching { db.execSQL("ALTER TABLE ventes_lignes ADD COLUMN num_series TEXT NOT NULL DEFAULT ''") }
        }
        if (ancien < 16) {
            // Plan de la session.
            runCatching { db.execSQL("ALTER TABLE sessions ADD COLUMN plan TEXT NOT NULL DEFAULT ''") }
        }
        if (ancien < 17) {
            // Grossiste : colonnes produits ; clients : tarif, secteur, jour, ordre.
            COLONNES_GROSSISTE.forEach {
                // Each column is wrapped separately, so one that already exists does not stop the
                // others from being added.
                runCatching { db.execSQL("ALTER TABLE produits ADD COLUMN $it") }
            }
            runCatching { db.execSQL("ALTER TABLE clients ADD COLUMN tarif INTEGER NOT NULL DEFAULT 1") }
            runCatching { db.execSQL("ALTER TABLE clients ADD COLUMN secteur TEXT NOT NULL DEFAULT ''") }
            runCatching { db.execSQL("ALTER TABLE clients ADD COLUMN jour INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE clients ADD COLUMN ordre INTEGER NOT NULL DEFAULT 0") }
            // creer runs after the ALTERs so any missing table is built with its full current
            // definition.
            BaseVentes.creer(db)
        }
        // Re-run to create any sales table added at this version.
        if (ancien < 18) {
            BaseVentes.creer(db)
        }
        if (ancien < 19) {
            // Distribution : articles gratuits, colissage.
            COLONNES_DISTRIBUTION.forEach {
                runCatching { db.execSQL("ALTER TABLE produits ADD COLUMN $it") }
            }
            // Colonnes ajoutées aux tables du module ventes.
            for ((table, colonne) in BaseVentes.COLONNES_19) {
                runCatching { db.execSQL("ALTER TABLE $table ADD COLUMN $colonne") }
            }
            // Runs last so tables still missing are created with the version-19 columns included.
            BaseVentes.creer(db)
        }
    }

    /** Remplace tout le catalogue reçu. */
    @Throws(JSONException::class)
    fun remplacerCatalogue(recu: Catalogue.Recu) {
        // Everything happens in one transaction: if any insert or JSON conversion throws,
        // endTransaction runs without setTransactionSuccessful and the previous catalogue stays
        // intact.
        writableDatabase.apply {
            beginTransaction()
            try {
                delete("produits", null, null)
                delete("codes", null, null)
                delete("fournisseurs", null, null)
                delete("depots", null, null)
                // Payment modes are cleared only when the payload carries some; an empty list
                // keeps the stored ones.
                if (recu.modesPaiement.isNotEmpty()) delete("modes_paiement", null, null)
                // Compiled once and rebound for each product; the 22 placeholders follow the
                // column list in order.
                val insertProduit = compileStatement("""
                    INSERT INTO produits (id, designation, famille, prix, prix_achat, tva,
                        poids, stock, dernier_prix, dernier_fournisseur,
                        meilleur_prix, meilleur_fournisseur, meilleur_quand,
                        promo_prix, promo_du, promo_au, suivi,
                        prix2, prix3, paliers, colissage, gratuits)
                    VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""")
                // OR REPLACE means a code listed under two products ends up pointing to the last
                // one inserted.
                val insertCode = compileStatement(
                    "INSERT OR REPLACE INTO codes (code, id_produit) VALUES (?,?)")
                for (p in recu.produits) {
                    insertProduit.run {
                        // clearBindings drops the previous product's values before the new ones
                        // are bound.
                        clearBindings()
                        bindLong(1, p.id.toLong())
                        bindString(2, p.designation)
                        bindString(3, p.famille)
                        bindDouble(4, p.prix)
                        bindDouble(5, p.prixAchat)
                        bindDouble(6, p.tva)
                        // Stored as 0/1; produit() reads it back as "== 1".
                        bindLong(7, if (p.poids) 1 else 0)
                        bindDouble(8, p.stock)
                        bindDouble(9, p.dernierPrix)
                        bindString(10, p.dernierFournisseur)
                        bindDouble(11, p.meilleurPrix)
                        bindString(12, p.meilleurFournisseur)
                        bindLong(13, p.meilleurQuand)
                        bindDouble(14, p.promoPrix)
                        bindString(15, p.promoDu)
                        bindString(16, p.promoAu)
                        bindLong(17, if (p.suivi) 1 else 0)
                        bindDouble(18, p.prix2)
                        bindDouble(19, p.prix3)
                        // Tiers are kept as JSON text; produit() parses them back and falls back
                        // to an empty list on unreadable text.
                        bindString(20, Ventes.paliersJson(p.paliers))
                        bindDouble(21, p.colissage)
                        bindString(22, Ventes.paliersJson(p.gratuits))
                        executeInsert()
                    }
                    for (code in p.codes) insertCode.run {
                        clearBindings()
                        // Codes are stored uppercase because produitParCode uppercases the scanned
                        // text before matching.
                        bindString(1, code.uppercase())
                        bindLong(2, p.id.toLong())
                        executeInsert()
                    }
                }
                // Suppliers, depots and modes use CONFLICT_REPLACE, so a duplicated id in the
                // payload keeps its last occurrence.
                for (f in recu.fournisseurs) insertWithOnConflict("fournisseurs", null,
                    ContentValues().apply {
                        put("id", f.id)
                        put("nom", f.nom)
                        put("solde", f.solde)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                for (d in recu.depots) insertWithOnConflict("depots", null,
                    ContentValues().apply {
                        put("id", d.id)
                        put("nom", d.nom)
                        put("principal", if (d.principal) 1 else 0)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                for (m in recu.modesPaiement) insertWithOnConflict("modes_paiement", null,
                    ContentValues().apply {
                        put("id", m.id)
                        put("nom", m.nom)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                // Serials are cleared and refilled inside the same transaction as the products
                // they point to.
                delete("series", null, null)
                val insertSerie = compileStatement(
                    "INSERT OR REPLACE INTO series (numero, id_produit) VALUES (?,?)")
                for ((numero, id) in recu.series) insertSerie.run {
                    clearBindings()
                    bindString(1, numero)
                    bindLong(2, id.toLong())
                    executeInsert()
                }
                // Written through this same handle so the meta values commit or roll back together
                // with the catalogue.
                meta(this, "module_series", if (recu.moduleSeries) "1" else "0")
                // Milliseconds since epoch; dateCatalogue returns it, and heureCatalogue divides
                // it by 1000.
                meta(this, "catalogue_date", System.currentTimeMillis().toString())
                meta(this, "catalogue_depot", recu.depot.toString())
                // Cached so nbProduits does not have to count rows.
                meta(this, "nb_produits", recu.produits.size.toString())
                // Blank shop name or currency leaves the previously stored value in place.
                if (recu.magasin.isNotBlank()) meta(this, "magasin", recu.magasin)
                if (recu.monnaie.isNotBlank()) meta(this, "monnaie", recu.monnaie)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Takes the database explicitly so callers inside a transaction write through the same handle.
     */
    private fun meta(db: SQLiteDatabase, cle: String, valeur: String) {
        db.insertWithOnConflict("meta", null,
            ContentValues().apply { put("cle", cle); put("valeur", valeur) },
            SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Public write for callers outside a transaction.
     */
    fun ecrireMeta(cle: String, valeur: String) = meta(writableDatabase, cle, valeur)

    /**
     * Returns null when the key has never been written.
     */
    fun meta(cle: String): String? = readableDatabase.rawQuery(
        "SELECT valeur FROM meta WHERE cle = ?", arrayOf(cle)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * 0 when the key is missing or its value is not an integer.
     */
    fun nbProduits(): Int = meta("nb_produits")?.toIntOrNull() ?: 0

    /**
     * 0 until a catalogue has been received; otherwise epoch milliseconds.
     */
    fun dateCatalogue(): Long = meta("catalogue_date")?.toLongOrNull() ?: 0L

    // ---- Produits -----------------------------------------------------------

    /** Produit correspondant à un code-barres scanné (tous les codes vont en majuscules). */
    fun produitParCode(code: String): Produit? {
        // Normalised the same way as stored codes; blank input returns null without a query.
        val propre = code.trim().uppercase()
        if (propre.isEmpty()) return null
        // The scanned code is passed on to produit(), so no extra premierCode lookup is needed.
        readableDatabase.rawQuery(
            """SELECT p.* FROM produits p
               JOIN codes c ON c.id_produit = p.id
               WHERE c.code = ? LIMIT 1""",
            arrayOf(propre)
        ).use { c ->
            return if (c.moveToFirst()) produit(c, propre) else null
        }
    }

    /**
     * The product's code list carries its alphabetically first code, or is empty if it has none.
     */
    fun produitParId(id: Int): Produit? {
        readableDatabase.rawQuery(
            "SELECT * FROM produits WHERE id = ?", arrayOf(id.toString())
        ).use { c ->
            return if (c.moveToFirst()) produit(c, premierCode(id)) else null
        }
    }

    /** Article correspondant à un numéro de série scanné. */
    fun produitParSerie(numero: String): Produit? {
        // Serial numbers are matched after the same trim and uppercase normalisation as codes.
        val propre = numero.trim().uppercase()
        if (propre.isEmpty()) return null
        readableDatabase.rawQuery(
            """SELECT p.* FROM produits p
               JOIN series s ON s.id_produit = p.id
               WHERE s.numero = ? LIMIT 1""",
            arrayOf(propre)
        ).use { c ->
            return if (c.moveToFirst())
                // The code list is filled from the product id read on this same cursor.
                produit(c, premierCode(c.getInt(c.getColumnIndexOrThrow("id")))) else null
        }
    }

    /** Identifiant de l'article auquel une série appartient (0 si inconnue). */
    fun serieConnue(numero: String): Int =
        readableDatabase.rawQuery(
            "SELECT id_produit FROM series WHERE numero = ?",
            arrayOf(numero.trim().uppercase())
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Le module « suivi par série » est-il activé ? */
    fun moduleSeries(): Boolean = meta("module_series") == "1"

    /** Recherche libre sur la désignation ou un code (préfixe). */
    fun rechercher(texte: String, limite: Int = 40): List<Produit> {
        // Queries shorter than two characters return an empty list without touching the database.
        val q = texte.trim()
        if (q.length < 2) return emptyList()
        val resultats = mutableListOf<Produit>()
        // The designation matches anywhere ("%q%") while a code must start with the text ("q%").
        // DISTINCT collapses the one-row-per-code output of the LEFT JOIN. Passing "" to produit()
        // makes it look up the first code of each result separately.
        readableDatabase.rawQuery(
            """SELECT DISTINCT p.* FROM produits p
               LEFT JOIN codes c ON c.id_produit = p.id
               WHERE p.designation LIKE ? OR c.code LIKE ?
               ORDER BY p.designation LIMIT ?""",
            arrayOf("%$q%", "$q%", limite.toString())
        ).use { c ->
            while (c.moveToNext()) resultats += produit(c, "")
        }
        // Holds at most limite products, ordered by designation.
        return resultats
    }

    // ---- Catalogue par familles ---------------------------------------------

    /** Les familles du catalogue, les plus riches d'abord. */
    fun familles(limite: Int = 30): List<String> {
        // Blank families are skipped. Ties in count are broken by name, so the order is stable.
        val fam = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT famille FROM produits WHERE TRIM(famille) <> ''" +
                " GROUP BY famille ORDER BY COUNT(*) DESC, famille LIMIT ?",
            arrayOf(limite.toString())
        ).use { while (it.moveToNext()) fam += it.getString(0) }
        return fam
    }

    /** Les articles d'une famille, par ordre de désignation. */
    fun produitsDeFamille(famille: String, limite: Int = 200): List<Produit> {
        // Matches the family exactly, with no trimming or case folding.
        val resultats = mutableListOf<Produit>()
        readableDatabase.rawQuery(
            "SELECT * FROM produits WHERE famille = ? ORDER BY designation LIMIT ?",
            arrayOf(famille, limite.toString())
        ).use { c ->
            while (c.moveToNext()) resultats += produit(c, "")
        }
        return resultats
    }

    /**
     * Returns "" for a product that has no code; produit() then filters it out, leaving an empty
     * list.
     */
    private fun premierCode(id: Int): String =
        readableDatabase.rawQuery(
            "SELECT code FROM codes WHERE id_produit = ? ORDER BY code LIMIT 1",
            arrayOf(id.toString())
        ).use { if (it.moveToFirst()) it.getString(0) else "" }

    /**
     * Base columns are read with getColumnIndexOrThrow, while columns added by upgrades use the
     * tolerant readers below. codes holds at most one entry: the given code, otherwise the first
     * stored one.
     */
    private fun produit(c: Cursor, code: String) = Produit(
        id = c.getInt(c.getColumnIndexOrThrow("id")),
        designation = c.getString(c.getColumnIndexOrThrow("designation")),
        famille = c.getString(c.getColumnIndexOrThrow("famille")),
        prix = c.getDouble(c.getColumnIndexOrThrow("prix")),
        prixAchat = c.getDouble(c.getColumnIndexOrThrow("prix_achat")),
        tva = c.getDouble(c.getColumnIndexOrThrow("tva")),
        poids = c.getInt(c.getColumnIndexOrThrow("poids")) == 1,
        stock = c.getDouble(c.getColumnIndexOrThrow("stock")),
        codes = listOf(code.ifEmpty { premierCode(c.getInt(c.getColumnIndexOrThrow("id"))) })
            .filter { it.isNotEmpty() },
        dernierPrix = reel(c, "dernier_prix"),
        dernierFournisseur = texte(c, "dernier_fournisseur"),
        meilleurPrix = reel(c, "meilleur_prix"),
        meilleurFournisseur = texte(c, "meilleur_fournisseur"),
        meilleurQuand = entier(c, "meilleur_quand"),
        promoPrix = reel(c, "promo_prix"),
        promoDu = texte(c, "promo_du"),
        promoAu = texte(c, "promo_au"),
        suivi = entier(c, "suivi") == 1L,
        prix2 = reel(c, "prix2"),
        prix3 = reel(c, "prix3"),
        paliers = runCatching {
            // A blank column becomes "[]", and unparsable JSON gives an empty list instead of an
            // exception.
            Ventes.paliers(JSONArray(texte(c, "paliers").ifEmpty { "[]" }))
        }.getOrDefault(emptyList()),
        colissage = reel(c, "colissage"),
        gratuits = runCatching {
            // Free items use the same tier decoding and the same fallback as paliers.
            Ventes.paliers(JSONArray(texte(c, "gratuits").ifEmpty { "[]" }))
        }.getOrDefault(emptyList()),
    )

    // Lectures tolérantes : une colonne absente ou nulle donne la valeur par défaut.
    private fun reel(c: Cursor, nom: String): Double {
        // getColumnIndex returns -1 for a missing column; both a missing column and NULL read as
        // 0.0.
        val i = c.getColumnIndex(nom); return if (i >= 0 && !c.isNull(i)) c.getDouble(i) else 0.0
    }
    private fun texte(c: Cursor, nom: String): String {
        // Missing column or NULL reads as "".
        val i = c.getColumnIndex(nom); return if (i >= 0 && !c.isNull(i)) c.getString(i) else ""
    }
    private fun entier(c: Cursor, nom: String): Long {
        // Missing column or NULL reads as 0.
        val i = c.getColumnIndex(nom); return if (i >= 0 && !c.isNull(i)) c.getLong(i) else 0L
    }

    // ---- Fournisseurs et dépôts --------------------------------------------

    fun fournisseurs(): List<Fournisseur> {
        // Sorted by name for display.
        val resultats = mutableListOf<Fournisseur>()
        readableDatabase.rawQuery(
            "SELECT id, nom, solde FROM fournisseurs ORDER BY nom", null
        ).use { c ->
            while (c.moveToNext()) resultats += Fournisseur(c.getInt(0), c.getString(1), c.getDouble(2))
        }
        return resultats
    }

    fun fournisseur(id: Int): Fournisseur? {
        // Any id of 1 or below returns null without a query.
        if (id <= 1) return null
        readableDatabase.rawQuery(
            "SELECT id, nom, solde FROM fournisseurs WHERE id = ?", arrayOf(id.toString())
        ).use { c ->
            return if (c.moveToFirst()) Fournisseur(c.getInt(0), c.getString(1), c.getDouble(2)) else null
        }
    }

    fun depots(): List<Depot> {
        val resultats = mutableListOf<Depot>()
        // principal is 0/1, so DESC puts the principal depot first, then the rest by name.
        readableDatabase.rawQuery(
            "SELECT id, nom, principal FROM depots ORDER BY principal DESC, nom", null
        ).use { c ->
            while (c.moveToNext()) resultats += Depot(c.getInt(0), c.getString(1), c.getInt(2) == 1)
        }
        return resultats
    }

    fun modesPaiement(): List<ModePaiement> {
        val resultats = mutableListOf<ModePaiement>()
        // Ordered by id before being passed through ModePaiement.pourTelephone.
        readableDatabase.rawQuery("SELECT id, nom FROM modes_paiement ORDER BY id", null).use { c ->
            while (c.moveToNext()) resultats += ModePaiement(c.getInt(0), c.getString(1))
        }
        return ModePaiement.pourTelephone(resultats)
    }

    /**
     * An empty list leaves the stored depots untouched. Plain insert does not replace, so with a
     * duplicated id the later row fails and the first one is kept.
     */
    fun remplacerDepots(depots: List<Depot>) {
        if (depots.isEmpty()) return
        writableDatabase.apply {
            beginTransaction()
            try {
                delete("depots", null, null)
                for (d in depots) insert("depots", null, ContentValues().apply {
                    put("id", d.id); put("nom", d.nom); put("principal", if (d.principal) 1 else 0)
                })
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    // ---- Réapprovisionnement --------------------------------------------------

    fun remplacerReappro(lignes: List<LigneReappro>) {
        // Unlike remplacerDepots, an empty list still clears the table; the refresh time is
        // stamped in meta within the same transaction.
        writableDatabase.apply {
            beginTransaction()
            try {
                delete("reappro", null, null)
                for (l in lignes) insert("reappro", null, ContentValues().apply {
                    put("id_produit", l.idProduit); put("code", l.code)
                    put("designation", l.designation); put("quantite", l.quantite)
                    put("prix_achat", l.prixAchat); put("stock", l.stock)
                    put("id_fournisseur", l.idFournisseur); put("fournisseur", l.fournisseur)
                })
                meta(this, "reappro_date", System.currentTimeMillis().toString())
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /** Propositions de commande, filtrées par fournisseur si demandé. */
    fun reappro(idFournisseur: Int = 0): List<LigneReappro> {
        val resultats = mutableListOf<LigneReappro>()
        // An id of 0 or below lists every supplier's proposals.
        val condition = if (idFournisseur > 0) " WHERE id_fournisseur = ?" else ""
        val args = if (idFournisseur > 0) arrayOf(idFournisseur.toString()) else null
        readableDatabase.rawQuery(
            "SELECT * FROM reappro$condition ORDER BY designation", args
        ).use { c ->
            while (c.moveToNext()) resultats += LigneReappro(
                idProduit = c.getInt(c.getColumnIndexOrThrow("id_produit")),
                code = c.getString(c.getColumnIndexOrThrow("code")),
                designation = c.getString(c.getColumnIndexOrThrow("designation")),
                quantite = c.getDouble(c.getColumnIndexOrThrow("quantite")),
                prixAchat = c.getDouble(c.getColumnIndexOrThrow("prix_achat")),
                stock = c.getDouble(c.getColumnIndexOrThrow("stock")),
                idFournisseur = c.getInt(c.getColumnIndexOrThrow("id_fournisseur")),
                fournisseur = c.getString(c.getColumnIndexOrThrow("fournisseur")),
            )
        }
        return resultats
    }

    /**
     * 0 when no proposals have been stored yet; otherwise epoch milliseconds.
     */
    fun dateReappro(): Long = meta("reappro_date")?.toLongOrNull() ?: 0L

    // ---- Sessions (saisies en cours) ----------------------------------------

    fun creerSession(
        type: TypeSession,
        depot: Depot?,
        zone: String,
        fournisseur: Fournisseur?,
        nomFournisseur: String,
        reference: String,
        modePaiement: Int = 0,
        plan: String = ""
    ): Session {
        // The random UUID without its hyphens is 32 hex characters; only the first 24 are kept.
        val db = writableDatabase
        val uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 24)
        val id = db.insert("sessions", null, ContentValues().apply {
            put("uuid", uuid)
            put("type", type.name)
            // Without a depot the session falls back to depot 1 with an empty name.
            put("depot", depot?.id ?: 1)
            put("depot_nom", depot?.nom ?: "")
            put("zone", zone.trim())
            put("plan", plan)
            // A chosen supplier's name wins over the typed one; the stored id stays 0 for a
            // typed-only supplier.
            put("fournisseur", (fournisseur?.nom ?: nomFournisseur).trim())
            put("id_fournisseur", fournisseur?.id ?: 0)
            put("reference", reference.trim())
            put("mode_paiement", modePaiement)
            put("cree", System.currentTimeMillis())
            put("etat", "EN_COURS")
        })
        // Read back so the returned session carries the computed totals (zero lines for now); if
        // the insert failed, insert returned -1, the lookup finds nothing and !! throws.
        return session(id)!!
    }

    fun session(id: Long): Session? = readableDatabase.rawQuery(
        "$SELECT_SESSION WHERE s.id = ?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) session(it) else null }

    /**
     * Newest first, by creation time.
     */
    fun sessions(): List<Session> {
        val resultats = mutableListOf<Session>()
        readableDatabase.rawQuery(
            "$SELECT_SESSION ORDER BY s.cree DESC", null
        ).use { c -> while (c.moveToNext()) resultats += session(c) }
        return resultats
    }

    /**
     * Filters in memory after loading every session with its totals.
     */
    fun sessionsAEnvoyer() = sessions().filter { it.etat == EtatSession.A_ENVOYER }

    fun sessionsDeposees() = sessions().filter { it.etat == EtatSession.DEPOSE }

    /**
     * TypeSession.valueOf and EtatSession.valueOf throw on a stored name that is not an enum
     * constant; plan is read tolerantly because it arrived at version 16.
     */
    private fun session(c: Cursor) = Session(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
        type = TypeSession.valueOf(c.getString(c.getColumnIndexOrThrow("type"))),
        depot = c.getInt(c.getColumnIndexOrThrow("depot")),
        depotNom = c.getString(c.getColumnIndexOrThrow("depot_nom")),
        zone = c.getString(c.getColumnIndexOrThrow("zone")),
        fournisseur = c.getString(c.getColumnIndexOrThrow("fournisseur")),
        idFournisseur = c.getInt(c.getColumnIndexOrThrow("id_fournisseur")),
        reference = c.getString(c.getColumnIndexOrThrow("reference")),
        modePaiement = c.getInt(c.getColumnIndexOrThrow("mode_paiement")),
        versement = c.getDouble(c.getColumnIndexOrThrow("versement")),
        cree = c.getLong(c.getColumnIndexOrThrow("cree")),
        etat = EtatSession.valueOf(c.getString(c.getColumnIndexOrThrow("etat"))),
        envoye = c.getLong(c.getColumnIndexOrThrow("envoye")),
        message = c.getString(c.getColumnIndexOrThrow("message")),
        nbLignes = c.getInt(c.getColumnIndexOrThrow("nb_lignes")),
        totalQuantite = c.getDouble(c.getColumnIndexOrThrow("total_quantite")),
        totalMontant = c.getDouble(c.getColumnIndexOrThrow("total_montant")),
        plan = c.getColumnIndex("plan").let { if (it >= 0) c.getString(it) ?: "" else "" },
    )

    /**
     * The message is overwritten on every call, so the default "" clears it. envoye is stamped, in
     * milliseconds, only for the ENVOYE state.
     */
    fun changerEtat(id: Long, etat: EtatSession, message: String = "") {
        writableDatabase.update("sessions", ContentValues().apply {
            put("etat", etat.name)
            put("message", message)
            if (etat == EtatSession.ENVOYE) put("envoye", System.currentTimeMillis())
        }, "id = ?", arrayOf(id.toString()))
    }

    /** Versement de la session (-1 par défaut). */
    fun fixerVersement(id: Long, versement: Double) {
        // -1 is the column default for a session with no payment set.
        writableDatabase.update("sessions", ContentValues().apply {
            put("versement", versement)
        }, "id = ?", arrayOf(id.toString()))
    }

    fun fixerModePaiement(id: Long, mode: Int) {
        writableDatabase.update("sessions", ContentValues().apply {
            put("mode_paiement", mode)
        }, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Lines are deleted before their session, in two separate statements with no transaction
     * around them.
     */
    fun supprimerSession(id: Long) {
        writableDatabase.apply {
            delete("lignes", "session = ?", arrayOf(id.toString()))
            delete("sessions", "id = ?", arrayOf(id.toString()))
        }
    }

    // ---- Lignes -------------------------------------------------------------

    fun lignes(session: Long): List<Ligne> {
        // heure has one-second resolution, so id DESC orders lines scanned within the same second.
        val resultats = mutableListOf<Ligne>()
        readableDatabase.rawQuery(
            "SELECT * FROM lignes WHERE session = ? ORDER BY heure DESC, id DESC",
            arrayOf(session.toString())
        ).use { c -> while (c.moveToNext()) resultats += ligne(c) }
        return resultats
    }

    fun ligne(id: Long): Ligne? = readableDatabase.rawQuery(
        "SELECT * FROM lignes WHERE id = ?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) ligne(it) else null }

    /**
     * prix_vente and photo are read tolerantly because older files may lack them; photo stays null
     * when unset.
     */
    private fun ligne(c: Cursor) = Ligne(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        session = c.getLong(c.getColumnIndexOrThrow("session")),
        idProduit = c.getInt(c.getColumnIndexOrThrow("id_produit")),
        code = c.getString(c.getColumnIndexOrThrow("code")),
        designation = c.getString(c.getColumnIndexOrThrow("designation")),
        quantite = c.getDouble(c.getColumnIndexOrThrow("quantite")),
        prixAchat = c.getDouble(c.getColumnIndexOrThrow("prix_achat")),
        prixVente = c.getColumnIndex("prix_vente").let { i ->
            if (i >= 0) c.getDouble(i) else 0.0  // une base créée avant la version 4
        },
        stock = c.getDouble(c.getColumnIndexOrThrow("stock")),
        heure = c.getLong(c.getColumnIndexOrThrow("heure")),
        photo = c.getColumnIndex("photo").let { i -> if (i >= 0 && !c.isNull(i)) c.getString(i) else null }
    )

    /** Ligne existante pour ce produit dans cette session, s'il y en a une. */
    fun ligneExistante(session: Long, idProduit: Int, code: String): Ligne? {
        // A known product is matched by id. An unknown one (id 0) is matched by its normalised
        // code: " ab1 " looks for "AB1" among lines with id_produit 0.
        val (clause, arg) = if (idProduit > 0)
            "SELECT * FROM lignes WHERE session = ? AND id_produit = ?" to idProduit.toString()
        else
            "SELECT * FROM lignes WHERE session = ? AND id_produit = 0 AND code = ?" to
                code.trim().uppercase()
        return readableDatabase.rawQuery(clause, arrayOf(session.toString(), arg))
            .use { if (it.moveToFirst()) ligne(it) else null }
    }

    /** Ajoute une quantité : additionne si la ligne existe déjà (saisie continue). */
    fun cumuler(
        session: Long, idProduit: Int, code: String, designation: String,
        quantite: Double, prixAchat: Double, stock: Double, photo: String? = null,
        prixVente: Double = 0.0
    ): Ligne {
        // Uses the same matching as ligneExistante, so scanning a product again adds to its line
        // instead of creating a second one.
        val existante = ligneExistante(session, idProduit, code)
        // Epoch seconds, the unit stored in heure.
        val maintenant = System.currentTimeMillis() / 1000
        if (existante != null) {
            writableDatabase.update("lignes", ContentValues().apply {
                // Adds rather than replaces: an existing 2 plus a scanned 3 stores 5.
                put("quantite", existante.quantite + quantite)
                put("heure", maintenant)
                // Prices are overwritten only by positive values, a blank designation keeps the
                // stored one, and a null photo never clears one (fixerPhoto does that).
                if (prixAchat > 0) put("prix_achat", prixAchat)
                if (prixVente > 0) put("prix_vente", prixVente)
                if (designation.isNotBlank()) put("designation", designation)
                if (photo != null) put("photo", photo)
            }, "id = ?", arrayOf(existante.id.toString()))
            // Re-read so the caller gets the stored totals and timestamp.
            return ligne(existante.id)!!
        }
        val id = writableDatabase.insert("lignes", null, ContentValues().apply {
            put("session", session)
            put("id_produit", idProduit)
            // Stored normalised so the next ligneExistante lookup by code finds it.
            put("code", code.trim().uppercase())
            put("designation", designation)
            put("quantite", quantite)
            put("prix_achat", prixAchat)
            put("prix_vente", prixVente)
            put("stock", stock)
            put("heure", maintenant)
            if (photo != null) put("photo", photo)
        })
        return ligne(id)!!
    }

    /**
     * Passing null clears the photo, which cumuler never does.
     */
    fun fixerPhoto(id: Long, photo: String?) {
        writableDatabase.update("lignes", ContentValues().apply {
            if (photo == null) putNull("photo") else put("photo", photo)
        }, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Sets absolute values rather than adding. prix_vente is written on every call, so omitting it
     * resets it to 0.0; a null designation keeps the stored one.
     */
    fun fixerLigne(id: Long, quantite: Double, prixAchat: Double, designation: String?, prixVente: Double = 0.0) {
        writableDatabase.update("lignes", ContentValues().apply {
            put("quantite", quantite)
            put("prix_achat", prixAchat)
            put("prix_vente", prixVente)
            put("heure", System.currentTimeMillis() / 1000)
            if (designation != null) put("designation", designation)
        }, "id = ?", arrayOf(id.toString()))
    }

    fun supprimerLigne(id: Long) {
        writableDatabase.delete("lignes", "id = ?", arrayOf(id.toString()))
    }

    private val SELECT_SESSION = """SELECT s.*,
            (SELECT COUNT(*) FROM lignes l WHERE l.session = s.id) AS nb_lignes,
            (SELECT COALESCE(SUM(l.quantite), 0) FROM lignes l WHERE l.session = s.id) AS total_quantite,
            (SELECT COALESCE(SUM(l.quantite * l.prix_achat), 0) FROM lignes l WHERE l.session = s.id) AS total_montant
            FROM sessions s """

    /** Tous les produits du catalogue, par ordre de désignation. */
    fun produits(): List<Produit> {
        // Loads the whole catalogue, with one extra code lookup per product through produit(c,
        // "").
        val resultats = mutableListOf<Produit>()
        readableDatabase.rawQuery("SELECT * FROM produits ORDER BY designation", null).use { c ->
            while (c.moveToNext()) resultats += produit(c, "")
        }
        return resultats
    }
}
