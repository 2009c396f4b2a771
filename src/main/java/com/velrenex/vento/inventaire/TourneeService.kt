package com.velrenex.vento.inventaire

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * Service de premier plan qui suit la position pendant la tournée : un relevé toutes les
 * [Tournee.ECHANTILLON_MS], gardé selon [Tournee.retenir], stocké dans [Tournee.Points] et
 * envoyé au relais toutes les [Tournee.ENVOI_MS]. La tournée se ferme à minuit ou sur
 * [terminer].
 */
class TourneeService : Service() {

    private lateinit var reglages: Reglages
    private lateinit var points: Tournee.Points
    private val principal = Handler(Looper.getMainLooper())
    private val fond = Executors.newSingleThreadExecutor()
    private var gestionnaire: LocationManager? = null
    private var ecoute: LocationListener? = null

    /** Dernier relevé retenu de cette exécution du service. */
    private var dernier: Tournee.Releve? = null

    private val envoi = object : Runnable {
        override fun run() {
            fond.execute { envoyer() }
            principal.postDelayed(this, Tournee.ENVOI_MS)
        }
    }

    private val minuit = Runnable {
        Tournee.fermer(this)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        reglages = Reglages(this)
        points = Tournee.Points(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION, n)
        }
        // Relancé à chaque retour sur l'accueil : l'écoute et les minuteries ne partent qu'une fois.
        if (ecoute == null) {
            if (!ecouter()) {
                stopSelf()
                return START_NOT_STICKY
            }
            principal.postDelayed(envoi, Tournee.ENVOI_MS)
            principal.postDelayed(minuit, Tournee.avantMinuit())
        }
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        principal.removeCallbacks(envoi)
        principal.removeCallbacks(minuit)
        ecoute?.let { e -> try { gestionnaire?.removeUpdates(e) } catch (t: SecurityException) { } }
        ecoute = null
        // Un dernier envoi de ce qui reste, puis la base se ferme.
        fond.execute {
            envoyer()
            points.close()
        }
        fond.shutdown()
    }

    /** Demande les relevés au GPS, au réseau à défaut. @return false sans fournisseur ni droit. */
    private fun ecouter(): Boolean {
        val g = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        val fournisseur = when {
            g.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            g.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return false
        }
        val e = object : LocationListener {
            override fun onLocationChanged(location: Location) = releve(location)
            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        try {
            g.requestLocationUpdates(fournisseur, Tournee.ECHANTILLON_MS, 0f, e, Looper.getMainLooper())
        } catch (t: SecurityException) {
            return false
        }
        gestionnaire = g
        ecoute = e
        return true
    }

    /** Un relevé reçu : stocké s'il mérite d'être gardé. */
    private fun releve(location: Location) {
        val nouveau = Tournee.Releve(
            quand = location.time / 1000,
            lat = location.latitude,
            lon = location.longitude,
            precision = if (location.hasAccuracy()) location.accuracy else null,
        )
        val distance = dernier?.let { d ->
            val r = FloatArray(1)
            Location.distanceBetween(d.lat, d.lon, nouveau.lat, nouveau.lon, r)
            r[0]
        }
        if (!Tournee.retenir(dernier, nouveau, distance)) return
        points.ajouter(Tournee.identifiant(this), "point", nouveau.quand, nouveau.lat, nouveau.lon, nouveau.precision)
        dernier = nouveau
        afficher()
    }

    /** Envoie au relais les points en attente ; ils ne sont marqués envoyés que sur réponse. */
    private fun envoyer() {
        val relais = reglages.relais
        if (!relais.valide) return
        val (ids, json) = points.aEnvoyer()
        if (ids.isEmpty()) return
        try {
            if (ClientRelais(relais, reglages.jeton).positions(json).ok) points.marquerEnvoyes(ids)
        } catch (e: Exception) {
            // Relais injoignable : les points restent en attente pour le prochain envoi.
        }
        principal.post { afficher() }
    }

    /** Met à jour la notification (nombre de positions en attente). */
    private fun afficher() {
        if (ecoute == null) return
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION, notification())
    }

    private fun notification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL, getString(R.string.tournee_canal), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.tournee_canal_description) }
        )
        val ouvrir = PendingIntent.getActivity(
            this, 0, Intent(this, VendeurActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val attente = points.enAttente()
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_tournee)
            .setContentTitle(getString(R.string.tournee_en_cours))
            .setContentText(getString(R.string.tournee_notification))
            .setSubText(if (attente > 0) "${getString(R.string.tournee_points_attente)} : $attente" else null)
            .setContentIntent(ouvrir)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CANAL = "tournee"
        private const val NOTIFICATION = 4207

        /**
         * Ouvre une tournée s'il n'y en a pas et lance le suivi. Relancé sans risque sur une
         * tournée active : elle continue.
         * @throws SecurityException sans autorisation de localisation, avec le message à montrer.
         */
        fun commencer(context: Context) {
            if (!Position.autorisee(context)) {
                throw SecurityException(context.getString(R.string.tournee_position_refusee))
            }
            ContextCompat.startForegroundService(context, Intent(context, TourneeService::class.java))
            if (!Tournee.active(context)) Tournee.ouvrir(context)
        }

        /** Ferme la tournée et arrête le suivi ; ce qui reste part au relais. */
        fun terminer(context: Context) {
            Tournee.fermer(context)
            context.stopService(Intent(context, TourneeService::class.java))
        }
    }
}
