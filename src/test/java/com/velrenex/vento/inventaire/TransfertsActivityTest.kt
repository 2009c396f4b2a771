/*
 * Exercises the seller's incoming-transfer screen under Robolectric and follows one accepted
 * transfer until the store server has applied it. BancTransferts holds the screen helpers: ouvrir
 * creates an activity through setup(), bouton presses a dialog button and then drains the main
 * looper, and lignes forces the list to lay out so its rows can be read as text. Before each test
 * the class pairs as the seller and runs a first sync, which puts transfer 501 in the local base.
 * accepter is the acceptance sequence that both tests reuse before they sync, either directly or
 * through the relay.
 */
package com.velrenex.vento.inventaire

import android.content.DialogInterface
import android.view.View
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velrenex.vento.inventaire.BancTransferts.bouton
import com.velrenex.vento.inventaire.BancTransferts.lignes
import com.velrenex.vento.inventaire.BancTransferts.ouvrir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Petits outils des essais des écrans du vendeur (transferts, stock). */
object BancTransferts {
    /**
     * setup() takes the activity through create, start and resume, so its views exist and are
     * displayed when it is returned.
     */
    fun <T : Activity> ouvrir(classe: Class<T>): T =
        Robolectric.buildActivity(classe, Intent(RuntimeEnvironment.getApplication(), classe)).setup().get()

    /**
     * In Robolectric's paused looper mode, work posted to the main thread runs only when the
     * looper is idled here, so an assertion made before this call would still see the old screen.
     */
    fun attendre() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * quel is a DialogInterface.BUTTON_* constant. The cast fails if the newest dialog is not an
     * androidx AlertDialog.
     */
    fun bouton(quel: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(quel).performClick(); attendre()
    }

    fun Activity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /** Les rangées de la liste après mise en page, chacune par tous ses textes. */
    fun Activity.lignes(): List<String> {
        val l = findViewById<RecyclerView>(R.id.liste)
        // A RecyclerView has no row views until it is measured and laid out, so childCount would
        // be 0. Width is exactly 1080 and height is capped at 6000 px, so only rows that fit in
        // that height are returned.
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        l.layout(0, 0, 1080, l.measuredHeight)
        return (0 until l.childCount).map { textes(l.getChildAt(it)) }
    }

    /**
     * Walks the views depth-first and joins a group's texts with "|". A view that is neither a
     * TextView nor a group gives "" but still takes a slot, so an image between two labels yields
     * "a||b".
     */
    private fun textes(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("|") { textes(v.getChildAt(it)) }
        else -> ""
    }
}

/** Les transferts entrants du vendeur, acceptés à l'écran, puis accusés au poste par la synchro. */
@RunWith(RobolectricTestRunner::class)
class TransfertsActivityTest : PosteEssai() {

    /**
     * The first sync fills the local base from the server, so transfer 501 is already pending when
     * each test starts.
     */
    @Before fun vendeur() {
        jumeler(CODE_VENDEUR)
        SynchroVentes.premiereSynchro(base, reglages)
    }

    private fun stockLait() = base.produitParId(1)!!.stock

    /**
     * Runs its checks every time it is called: exactly one row (single throws otherwise), the "to
     * accept" status with +12 before confirming, then the "accepted" status and a hidden button
     * after.
     */
    private fun accepter() {
        val a = ouvrir(TransfertsActivity::class.java)
        val rangee = a.lignes().single()
        assertTrue(rangee, rangee.startsWith("Lait UHT 1 L|Magasin  ·  "))
        assertTrue(rangee, rangee.endsWith(a.getString(R.string.transfert_a_accepter) + "|+12"))
        val btn = a.findViewById<View>(R.id.btn_accepter)
        assertEquals(a.getString(R.string.accepter_n, "1"), (btn as TextView).text.toString())
        // The click only opens a confirmation; the transfer is accepted by the positive button on
        // the next line.
        btn.performClick()
        bouton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.lignes().single().endsWith(a.getString(R.string.transfert_accepte) + "|+12"))
        assertEquals(View.GONE, btn.visibility)
    }

    @Test fun accepterPuisSynchroniser() {
        accepter()
        // Accepting on screen only queues 501 for acknowledgement; nothing reaches the server
        // before the sync.
        assertEquals(listOf(501L), base.transfertsAAccuser())
        val b = SynchroVentes.synchroniser(base, reglages)
        assertEquals(1, b.accuses)
        assertEquals(emptyList<Long>(), base.transfertsAAccuser())
        // Le poste a fait passer les 12 unités au dépôt du vendeur ; il ne les propose plus.
        assertEquals(36.0, stockLait(), 0.0)
        // Asks the server directly with the paired token: once the transfer is marked received, it
        // is no longer listed.
        assertEquals(0, ClientVento(reglages.serveur, reglages.jeton).transferts().json.getJSONArray("transferts").length())
    }

    @Test fun annulerNAccepteRienEtLeRelaisPorteLAccuse() {
        ouvrir(TransfertsActivity::class.java).findViewById<View>(R.id.btn_accepter).performClick()
        // The negative button leaves 501 pending and queues nothing, so the sync that follows
        // acknowledges zero.
        bouton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(501L), base.transfertsEnAttente().map { it.id })
        assertEquals(0, SynchroVentes.synchroniser(base, reglages).accuses)

        // Poste injoignable : l'accusé part au relais, le poste le traite en relevant le relais.
        accepter()
        reglages.serveur = adresseMorte()
        val b = SynchroVentes.synchroniser(base, reglages)
        // With the direct address unreachable, the sync falls back to the relay and still counts
        // the acknowledgement, which is only deposited there at this point.
        assertEquals(SynchroVentes.Canal.RELAIS, b.canal)
        assertEquals(1, b.accuses)
        // Nothing moves until the server processes the relay; the next sync then brings the stock
        // to the same 36 as the direct path.
        poste.traiterRelais()
        SynchroVentes.synchroniser(base, reglages)
        assertEquals(36.0, stockLait(), 0.0)
    }
}
