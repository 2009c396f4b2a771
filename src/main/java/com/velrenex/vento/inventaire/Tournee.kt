package com.velrenex.vento.inventaire

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/// Enregistre le trajet du livreur sur une journée en vue de le remonter au serveur.
///
/// Une tournée = une journée, identifiée par un UUID tiré à l'ouverture.
/// Les points sont stockés localement et préparés pour l'envoi par paquets.
object Tournee {
    /**
     * One preferences file holds the recording flag, the current id and the start time.
     */
    private const val PREFS = "tournee"

    /// Intervalle d'échantillonnage GPS (millisecondes).
    const val ECHANTILLON_MS = 20_000L
    /// Distance minimale entre deux points conservés (mètres) : un point passe
    /// dès que le livreur s'est vraiment déplacé.
    const val DISTANCE_M = 150f
    /// Écart (secondes) au-delà duquel on conserve un point même sans déplacement
    /// mesurable (arrêt prolongé devant un client).
    const val INTERVALLE_S = 120L
    /// Cadence d'envoi au serveur (millisecondes).
    const val ENVOI_MS = 300_000L

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun active(c: Context): Boolean = prefs(c).getBoolean("active", false)

    fun identifiant(c: Context): String = prefs(c).getString("id", "") ?: ""

    fun debut(c: Context): Long = prefs(c).getLong("debut", 0)

    /// L'écran explicatif n'est montré qu'une fois.
    fun explicationVue(c: Context) = prefs(c).getBoolean("explication_vue", false)

    fun marquerExplicationVue(c: Context) = prefs(c).edit().putBoolean("explication_vue", true).apply()

    /// Ouvre une nouvelle tournée : un identifiant frais, l'enregistrement part.
    fun ouvrir(c: Context): String {
        // A new random id for every opening, so points from two openings never share a tournee
        // value.
        val id = UUID.randomUUID().toString()
        // The start time is in seconds, the same unit as Releve.quand and points.quand.
        prefs(c).edit()
            .putBoolean("active", true)
            .putString("id", id)
            .putLong("debut", System.currentTimeMillis() / 1000)
            .apply()
        return id
    }

    fun fermer(c: Context) {
        // Only the flag is cleared; identifiant and debut keep their last values until the next
        // ouvrir.
        prefs(c).edit().putBoolean("active", false).apply()
    }

    /// Millisecondes restant jusqu'au prochain minuit. Fonction pure
    /// (maintenant en paramètre) pour la tester sans toucher à l'horloge.
    /// Jamais moins d'une seconde.
    fun avantMinuit(maintenant: Calendar = Calendar.getInstance()): Long {
        // The clone leaves the caller's Calendar untouched. Adding one day also rolls over the
        // month and the year.
        val demain = maintenant.clone() as Calendar
        demain.add(Calendar.DAY_OF_MONTH, 1)
        demain.set(Calendar.HOUR_OF_DAY, 0)
        demain.set(Calendar.MINUTE, 0)
        demain.set(Calendar.SECOND, 0)
        demain.set(Calendar.MILLISECOND, 0)
        // At 23:59:59.500 the gap is 500 ms, which is raised to 1000 so a timer never gets zero.
        return (demain.timeInMillis - maintenant.timeInMillis).coerceAtLeast(1000)
    }

    /// Décide si un relevé GPS mérite d'être conservé. Fonction pure (pas d'Android)
    /// pour être testée sans téléphone.
    /// [dernier] : le dernier point retenu (null au départ). [nouveau] : le candidat.
    /// [distanceM] : distance mesurée entre les deux (mètres), null si inconnue.
    fun retenir(dernier: Releve?, nouveau: Releve, distanceM: Float?): Boolean {
        // Le tout premier point de la journée est toujours bon.
        if (dernier == null) return true
        // Jamais deux points à moins de 5 secondes d'écart.
        if (nouveau.quand - dernier.quand < 5) return false
        // Arrêt prolongé : on le marque quand même.
        if (nouveau.quand - dernier.quand >= INTERVALLE_S) return true
        // Sinon, on ne retient que si l'on s'est vraiment déplacé ET si la mesure
        // est fiable (une mauvaise précision simulerait un déplacement).
        val precisBonne = nouveau.precision == null || nouveau.precision <= 200f
        // A missing precision counts as reliable, but a missing distance never passes. Between 5
        // and 119 s apart, 180 m moved with precision 50 is kept, while 180 m with precision 300
        // is dropped.
        return precisBonne && distanceM != null && distanceM >= DISTANCE_M
    }

    /**
     * quand is in seconds. precision is null when the fix gives none.
     */
    data class Releve(val quand: Long, val lat: Double, val lon: Double, val precision: Float?)

    /// Stockage local des points en attente d'envoi.
    class Points(c: Context) : SQLiteOpenHelper(c, "tournee.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                tournee TEXT NOT NULL, genre TEXT NOT NULL, quand INTEGER NOT NULL,
                lat REAL NOT NULL, lon REAL NOT NULL, precision REAL,
                envoye INTEGER NOT NULL DEFAULT 0)"""
            )
            // This index covers the pending query (envoye = 0, ordered by id).
            db.execSQL("CREATE INDEX idx_points_envoye ON points (envoye, id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, ancienne: Int, nouvelle: Int) {}

        fun ajouter(tournee: String, genre: String, quand: Long, lat: Double, lon: Double, precision: Float?) {
            writableDatabase.insert("points", null, ContentValues().apply {
                put("tournee", tournee)
                put("genre", genre)
                put("quand", quand)
                put("lat", lat)
                put("lon", lon)
                // A missing precision is stored as SQL NULL and sent later as JSON null.
                if (precision != null) put("precision", precision.toDouble()) else putNull("precision")
            })
        }

        /// Les points pas encore remontés, par paquets d'au plus [limite].
        /// Renvoie les ids à marquer envoyés + le JSON à poster.
        fun aEnvoyer(limite: Int = 1000): Pair<List<Long>, String> {
            // ids and arr are filled in the same loop, so each id matches the point at the same
            // position. Ordering by id sends the oldest points first.
            val ids = ArrayList<Long>()
            val arr = JSONArray()
            readableDatabase.rawQuery(
                "SELECT id, tournee, genre, quand, lat, lon, precision FROM points " +
                    "WHERE envoye = 0 ORDER BY id LIMIT $limite", null
            ).use { c ->
                while (c.moveToNext()) {
                    ids.add(c.getLong(0))
                    arr.put(
                        JSONObject()
                            .put("tournee", c.getString(1))
                            .put("genre", c.getString(2))
                            .put("quand", c.getLong(3))
                            .put("lat", c.getDouble(4))
                            .put("lon", c.getDouble(5))
                            .put("precision", if (c.isNull(6)) JSONObject.NULL else c.getDouble(6))
                    )
                }
            }
            // The body is {"points":[...]}. With nothing pending it is {"points":[]} and ids is
            // empty.
            return ids to JSONObject().put("points", arr).toString()
        }

        fun enAttente(): Int = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM points WHERE envoye = 0", null
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

        fun marquerEnvoyes(ids: List<Long>) {
            // Nothing to mark, and the cleanup below is skipped too.
            if (ids.isEmpty()) return
            writableDatabase.execSQL("UPDATE points SET envoye = 1 WHERE id IN (${ids.joinToString(",")})")
            // Nettoyage : ce qui est envoyé depuis plus d'un jour quitte le téléphone,
            // et tout ce qui a plus de 30 jours part aussi, envoyé ou non.
            val maintenant = System.currentTimeMillis() / 1000
            // 86400 s is one day. With maintenant = 3000000, sent points before 2913600 are
            // deleted, and every point before 408000 is deleted whether sent or not.
            writableDatabase.execSQL(
                "DELETE FROM points WHERE (envoye = 1 AND quand < ${maintenant - 86400}) " +
                    "OR quand < ${maintenant - 30 * 86400}"
            )
        }
    }
}
