/*
 * Reads the device's location at receipt time in one of two ways: a quick lookup of the most
 * recent last-known fix across enabled providers, or a single active fix with a timeout that falls
 * back to that lookup. Both first check that fine or coarse permission is granted and yield the
 * origin point otherwise. The fresh path hands its result to the callback only once on the main
 * looper, whether it comes from the listener, the timeout or an error.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Localisation à réception.
 *
 * On lit la DERNIÈRE position connue du téléphone (GPS/réseau), ou une
 * mesure fraîche unique limitée dans le temps. La localisation n'est
 * qu'une information brute.
 */
object Position {

    /** Une localisation. [AUCUNE] = inconnue. */
    data class Point(val latitude: Double, val longitude: Double) {
        /**
         * A point is known only if it is away from the origin on some axis by more than 1e-6 and
         * within valid ranges, e.g. (0.0000005, 0.0) and (45.5, 200.0) both give false.
         */
        val connue: Boolean
            get() = (Math.abs(latitude) > 1e-6 || Math.abs(longitude) > 1e-6) &&
                latitude in -90.0..90.0 && longitude in -180.0..180.0

        /**
         * The origin, which connue reports as false.
         */
        companion object { val AUCUNE = Point(0.0, 0.0) }
    }

    /**
     * Request code passed to requestPermissions, to be matched in the activity's permission result
     * callback.
     */
    const val DEMANDE = 42

    /**
     * Either fine or coarse permission is enough.
     */
    fun autorisee(contexte: Context): Boolean =
        ContextCompat.checkSelfPermission(
            contexte, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    contexte, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

    /** Demande l'autorisation à l'utilisateur (dialogue système). */
    fun demander(activite: AppCompatActivity) {
        ActivityCompat.requestPermissions(
            activite,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            DEMANDE
        )
    }

    /**
     * Dernière position connue, la plus RÉCENTE parmi les fournisseurs
     * actifs. Sans autorisation ou sans fix : [Point.AUCUNE].
     * Rapide (pas d'écoute active ici).
     */
    fun derniere(contexte: Context): Point {
        if (!autorisee(contexte)) return Point.AUCUNE
        val gestionnaire = contexte.getSystemService(Context.LOCATION_SERVICE)
                as? LocationManager ?: return Point.AUCUNE
        var meilleure: Location? = null
        try {
            // Only enabled providers are scanned; the fix with the greatest time wins, e.g. GPS at
            // 100 and network at 250 gives the network fix.
            for (fournisseur in gestionnaire.getProviders(true)) {
                val location = gestionnaire.getLastKnownLocation(fournisseur)
                    ?: continue
                if (meilleure == null || location.time > meilleure.time)
                    meilleure = location
            }
        } catch (e: SecurityException) {
            return Point.AUCUNE
        }
        val finale = meilleure ?: return Point.AUCUNE
        return Point(finale.latitude, finale.longitude)
    }

    /**
     * Position FRAÎCHE en une mesure unique : demande un fix actif,
     * avec délai max ; à défaut retombe sur la dernière connue.
     * Le résultat n'est rendu qu'une seule fois.
     */
    fun fraiche(
        activite: AppCompatActivity,
        delaiMs: Long = 8000,
        surResultat: (Point) -> Unit
    ) {
        val contexte: Context = activite
        if (!autorisee(contexte)) {
            surResultat(Point.AUCUNE)
            return
        }
        val gestionnaire = activite.getSystemService(Context.LOCATION_SERVICE)
                as? LocationManager
        if (gestionnaire == null) {
            surResultat(Point.AUCUNE)
            return
        }
        // Listener and timeout both run on the main looper, so the rendu flag is read and set from
        // one thread.
        val handler = Handler(Looper.getMainLooper())
        var rendu = false
        fun rendre(point: Point) {
            if (rendu) return
            rendu = true
            surResultat(point)
        }
        val ecoute = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Stops any further updates once the single fix arrives.
                try { gestionnaire.removeUpdates(this) } catch (e: SecurityException) { }
                rendre(Point(location.latitude, location.longitude))
            }
            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        try {
            // GPS is preferred; network is used only when GPS is disabled.
            val fournisseur = when {
                gestionnaire.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                    LocationManager.GPS_PROVIDER
                gestionnaire.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                    LocationManager.NETWORK_PROVIDER
                else -> null
            }
            // With no active provider, the last known position is returned at once and no timeout
            // is posted.
            if (fournisseur == null) { rendre(derniere(activite)); return }
            gestionnaire.requestSingleUpdate(
                fournisseur, ecoute, Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            rendre(derniere(contexte)); return
        } catch (e: Exception) {
            rendre(derniere(contexte)); return
        }
        // After delaiMs (8000 by default), listening stops and the last known position is used; if
        // a fix was already delivered, rendre ignores this call.
        handler.postDelayed({
            try { gestionnaire.removeUpdates(ecoute) } catch (e: SecurityException) { }
            rendre(derniere(activite))
        }, delaiMs)
    }
}
