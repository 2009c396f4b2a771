package com.velrenex.vento.inventaire

import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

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
        // Every column is NOT NULL with a default, so an insert may omit any of them and reads
        // never meet null; only tarif defaults to 1. This statement leaves an existing table
        // untouched, so the fiscal columns are repeated in COLONNES_19 and both definitions must
        // stay identical.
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
        // The key is cle, not id, so this index is what lets lookups by id avoid scanning the
        // table.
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
        // This index supports filtering and sorting visits by temps, and the other temps indexes
        // below do the same for their tables.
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
        // montant is REAL, so sums of payments carry floating-point rounding.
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
        // lignes defaults to '[]', so a row inserted without lines still holds a valid empty JSON
        // array.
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

        // uuid is a text key, so uuid() can create it locally. New rows start with etat
        // 'A_ENVOYER' and mode 'especes' unless these are set. The cheque and commande columns
        // also appear in COLONNES_19 and must match it.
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

        // debutJour returns epoch seconds in the system time zone, so a comparison against temps
        // assumes that temps also holds seconds.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ventes_temps ON ventes (temps)")

        // uuid_vente is the only column with neither a default nor a key, so every insert must
        // supply it. No foreign key ties lines to ventes, so deleting a sale leaves its lines
        // unless they are removed as well. gratuit must match its entry in COLONNES_19.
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
        // Reading one sale's lines filters on uuid_vente, and without this index each such read
        // scans every line.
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

        // uuid_vente is not this table's key, so this index is what finds the returns of a given
        // sale without a full scan.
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
