/*
 * Covers TourneeService, the GPS tour. Before each test the device is paired as a seller and must
 * have a valid relay. commencer() goes through TourneeService.commencer as the caller does, then
 * builds the service from the intent it started. position() feeds a fix to the shadow
 * LocationManager and runs the main looper. Kept points wait in Tournee.Points until a periodic
 * send to the store server's relay answers. terminer and destroy close the tour and send what is
 * left. The second test covers the missing permission, repeated starts and the cut at midnight.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** La tournée GPS : relevés retenus, stockés, envoyés au relais du poste, fermeture. */
@RunWith(RobolectricTestRunner::class)
class TourneeServiceTest : PosteEssai() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow lets the tests inject fixes as if the GPS provider sent them.
     */
    private val gps get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val principal get() = shadowOf(Looper.getMainLooper())
    /**
     * Taken once per test; each fix's time is this plus uptime, so it moves forward with the
     * looper's clock.
     */
    private val debut = System.currentTimeMillis()

    @Before fun vendeur() {
        jumeler(CODE_VENDEUR)
        SynchroVentes.premiereSynchro(base, reglages)
        assertTrue(reglages.relais.valide)
    }

    /** commencer comme VendeurActivity, puis le service qu'il a demandé, démarré. */
    private fun commencer(): ServiceController<TourneeService> {
        TourneeService.commencer(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(TourneeService::class.java.name, intent.component!!.className)
        // The service is created and then given one start command with start id 1.
        return Robolectric.buildService(TourneeService::class.java, intent).create().startCommand(0, 1)
    }

    private fun position(lat: Double, lon: Double, precision: Float = 10f) {
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = precision; time = debut + SystemClock.uptimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Idling delivers the fix to listeners on the main looper.
        principal.idle()
    }

    /** Les points que le relais du poste remplaçant a reçus. */
    private fun recusParLePoste() = synchronized(poste) { poste.positions.toList() }

    /**
     * Opens the point store just to count pending points, and closes it.
     */
    private fun attente() = Tournee.Points(app).use { it.enAttente() }

    private fun attendre(condition: () -> Boolean) {
        // Sends finish asynchronously, so this polls up to 200 times, 50 ms apart, idling the main
        // looper each time.
        repeat(200) { principal.idle(); if (condition()) return; Thread.sleep(50) }
        error("condition jamais remplie")
    }

    @Test fun commencerRelevesEnvoiAuRelaisEtFin() {
        // Without this permission commencer throws, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = commencer()
        assertTrue(Tournee.active(app))
        assertEquals(app.getString(R.string.tournee_en_cours),
            shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))

        position(36.470, 2.830)
        // Waits one sample interval so the next fix is eligible.
        principal.idleFor(Duration.ofMillis(Tournee.ECHANTILLON_MS))
        position(36.4701, 2.8301)                       // 14 m : pas retenu
        principal.idleFor(Duration.ofMillis(Tournee.ECHANTILLON_MS))
        position(36.480, 2.830)                         // 1,1 km : retenu
        // The first fix and the 1.1 km one: 2 pending.
        assertEquals(2, attente())

        // L'envoi périodique au relais du poste ; les points ne sont marqués qu'à sa réponse.
        principal.idleFor(Duration.ofMillis(Tournee.ENVOI_MS))
        // Points leave the pending count only after the relay has answered.
        attendre { attente() == 0 }
        val recus = recusParLePoste()
        assertEquals(listOf(36.47, 36.48), recus.map { it.getDouble("lat") })
        // Each point carries the current tour id and the device name used when pairing, "essai".
        assertTrue(recus.all { it.getString("tournee") == Tournee.identifiant(app) && it.getString("appareil") == "essai" })

        principal.idleFor(Duration.ofMillis(Tournee.ECHANTILLON_MS))
        position(36.490, 2.830)
        TourneeService.terminer(app)
        assertFalse(Tournee.active(app))
        assertEquals(TourneeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        attendre { attente() == 0 }                      // le reste part à l'arrêt
        // The two sent earlier plus the one at 36.49 sent at shutdown.
        assertEquals(3, recusParLePoste().size)
    }

    @Test fun reprisesSansSecondeTourneeMinuitEtRefus() {
        // Sans autorisation : le message que l'appelant montre.
        val refus = runCatching { TourneeService.commencer(app) }.exceptionOrNull()!!
        assertEquals(app.getString(R.string.tournee_position_refusee), refus.message)
        assertFalse(Tournee.active(app))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = commencer()
        val id = Tournee.identifiant(app)
        // Chaque retour sur l'accueil relance commencer : même tournée, une seule écoute.
        TourneeService.commencer(app)
        // A second start command with start id 2 reaches the same service instance.
        service.startCommand(0, 2)
        assertEquals(id, Tournee.identifiant(app))
        position(36.470, 2.830)
        // Only one point is stored for one fix, so the repeated start didn't add a second
        // listener.
        assertEquals(1, attente())

        // Minuit ferme la tournée et arrête le service ; la suivante a un nouvel identifiant.
        principal.idleFor(Duration.ofMillis(Tournee.avantMinuit()).plusSeconds(1))
        assertFalse(Tournee.active(app))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        commencer()
        // Starting again after midnight gives a tour with a new id.
        assertNotEquals(id, Tournee.identifiant(app))
    }
}
