/*
 * Checks the seller home screen against a PosteRemplacant that is started before each test and
 * handed back afterwards. Each test pairs with the seller code and opens VendeurActivity with the
 * intent the launcher started. It then waits for the sync button to become enabled, which marks
 * the end of a sync. The first test follows a counter sale through two syncs to the monthly
 * objective, then checks the transfer banner and a route start and stop. The second test revokes
 * the token on the server and expects the screen to send the user back to pairing.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.velrenex.vento.inventaire.BancAccueil.CODE_VENDEUR
import com.velrenex.vento.inventaire.BancAccueil.app
import com.velrenex.vento.inventaire.BancAccueil.attendre
import com.velrenex.vento.inventaire.BancAccueil.cliquer
import com.velrenex.vento.inventaire.BancAccueil.ecran
import com.velrenex.vento.inventaire.BancAccueil.jumele
import com.velrenex.vento.inventaire.BancAccueil.lanceur
import com.velrenex.vento.inventaire.BancAccueil.ouvrir
import com.velrenex.vento.inventaire.BancAccueil.reglages
import com.velrenex.vento.inventaire.BancAccueil.suivante
import com.velrenex.vento.inventaire.BancAccueil.texte
import com.velrenex.vento.inventaire.BancAccueil.toast
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** L'accueil du vendeur, ouvert par le lanceur sur un appareil jumelé au poste remplaçant. */
@RunWith(RobolectricTestRunner::class)
class VendeurActivityTest {
    private lateinit var poste: PosteRemplacant

    @Before fun demarrer() { poste = BancAccueil.poste() }
    @After fun arreter() = BancAccueil.arreter(poste)

    /**
     * Presses OK on the newest dialog, then moves the paused looper clock forward by one second
     * instead of only idling it. This way, tasks posted with a delay inside that second also run.
     */
    private fun oui() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun accueilDuVendeur() {
        jumele(poste, CODE_VENDEUR)
        // Reuses the intent the launcher started as the activity's intent; `!!` fails the test if
        // the launcher started nothing.
        val v = ouvrir(VendeurActivity::class.java, lanceur().suivante()!!)
        val synchro = v.findViewById<View>(R.id.btn_synchroniser)
        // The button being enabled again is the signal this test uses that the sync has finished.
        attendre { synchro.isEnabled }
        // Une vente du jour au comptoir (2 × 40), puis « Synchroniser ».
        BaseLocale(app).use {
            // Writes a counter sale of 2 × 40 = 80 straight into the local base, closed by use, so
            // the next sync has exactly one sale to send.
            it.creerVente("T-000001", it.clientComptoir(), "especes", listOf(LigneVente(2, "Eau", 2.0, 40.0, false)), 0.0, 80.0)
        }
        v.cliquer(R.id.btn_synchroniser)
        attendre { synchro.isEnabled }
        // bilan_versees formatted with 1 must begin the toast: one sale was sent.
        assertTrue(toast()!!.startsWith(app.getString(R.string.bilan_versees, 1)))
        assertEquals("${Format.argent(80.0)} DA", v.texte(R.id.texte_ca))
        assertEquals(app.getString(R.string.synchro_wifi), v.texte(R.id.texte_reseau))
        // L'objectif du mois, que le poste recalcule sur la vente versée : lu à la synchro suivante.
        v.cliquer(R.id.btn_synchroniser)
        attendre { synchro.isEnabled }
        // The objective arrives with the second sync. realise is 80, the total of the one sale the
        // server received this month, and the screen text must match objectif.texte for that same
        // value.
        val objectif = reglages.objectif!!
        assertEquals(80.0, objectif.realise, 0.0)
        assertEquals(objectif.texte(v, "DA"), v.texte(R.id.texte_objectif))
        assertTrue(v.findViewById<LinearProgressIndicator>(R.id.progression_objectif).isShown)

        // One transfer is pending for this seller's depot, and tapping the banner must start
        // TransfertsActivity.
        assertEquals(app.getString(R.string.accueil_transferts_n, 1), v.texte(R.id.texte_transferts))
        v.cliquer(R.id.bandeau_transferts)
        assertEquals("TransfertsActivity", v.ecran())

        // Tournée : explication, puis suivi GPS ; l'arrêt se confirme.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // The permissions are granted beforehand, so starting the route shows only the explanation
        // dialog, which oui confirms. The route then counts as active and TourneeService has been
        // started.
        v.cliquer(R.id.btn_tournee); oui()
        assertTrue(Tournee.active(v))
        assertEquals(TourneeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(v.texte(R.id.btn_tournee).startsWith("Terminer la tournée (depuis"))
        // Ending the route also asks for confirmation before the label goes back to
        // tournee_commencer.
        v.cliquer(R.id.btn_tournee); oui()
        assertFalse(Tournee.active(v))
        assertEquals(app.getString(R.string.tournee_commencer), v.texte(R.id.btn_tournee))
    }

    @Test
    fun revocationConfirmeeALaSynchro() {
        jumele(poste, CODE_VENDEUR)
        val v = ouvrir(VendeurActivity::class.java, lanceur().suivante()!!)
        attendre { v.findViewById<View>(R.id.btn_synchroniser).isEnabled }
        // From now on the server answers 401 with revoque set to any request carrying this token.
        poste.revoquer(reglages.jeton)
        v.cliquer(R.id.btn_synchroniser)
        // The screen finishes instead of re-enabling the button, so the wait is on isFinishing.
        // Afterwards the pairing flag is cleared and JumelageActivity is the next screen.
        attendre { v.isFinishing }
        assertEquals(app.getString(R.string.rejumelage), toast())
        assertFalse(reglages.jumele)
        assertEquals("JumelageActivity", v.ecran())
    }
}
