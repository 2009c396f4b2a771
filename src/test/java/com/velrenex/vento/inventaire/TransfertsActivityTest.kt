package com.velrenex.vento.inventaire

import android.content.DialogInterface
import android.view.View
import com.velrenex.vento.inventaire.BancClients.bouton
import com.velrenex.vento.inventaire.BancClients.lignes
import com.velrenex.vento.inventaire.BancClients.ouvrir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Les transferts entrants du vendeur, acceptés à l'écran, puis accusés au poste par la synchro. */
@RunWith(RobolectricTestRunner::class)
class TransfertsActivityTest : PosteEssai() {

    @Before fun vendeur() {
        jumeler(CODE_VENDEUR)
        SynchroVentes.premiereSynchro(base, reglages)
    }

    private fun stockLait() = base.produitParId(1)!!.stock

    private fun accepter() {
        val a = ouvrir(TransfertsActivity::class.java)
        val rangee = a.lignes().single()
        assertTrue(rangee, rangee.startsWith("Lait UHT 1 L|Magasin  ·  "))
        assertTrue(rangee, rangee.endsWith(a.getString(R.string.transfert_a_accepter) + "|+12"))
        val btn = a.findViewById<View>(R.id.btn_accepter)
        assertEquals(a.getString(R.string.accepter_n, "1"), (btn as android.widget.TextView).text.toString())
        btn.performClick()
        bouton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.lignes().single().endsWith(a.getString(R.string.transfert_accepte) + "|+12"))
        assertEquals(View.GONE, btn.visibility)
    }

    @Test fun accepterPuisSynchroniser() {
        accepter()
        assertEquals(listOf(501L), base.transfertsAAccuser())
        val b = SynchroVentes.synchroniser(base, reglages)
        assertEquals(1, b.accuses)
        assertEquals(emptyList<Long>(), base.transfertsAAccuser())
        // Le poste a fait passer les 12 unités au dépôt du vendeur ; il ne les propose plus.
        assertEquals(36.0, stockLait(), 0.0)
        assertEquals(0, ClientVento(reglages.serveur, reglages.jeton).transferts().json.getJSONArray("transferts").length())
    }

    @Test fun annulerNAccepteRienEtLeRelaisPorteLAccuse() {
        ouvrir(TransfertsActivity::class.java).findViewById<View>(R.id.btn_accepter).performClick()
        bouton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(501L), base.transfertsEnAttente().map { it.id })
        assertEquals(0, SynchroVentes.synchroniser(base, reglages).accuses)

        // Poste injoignable : l'accusé part au relais, le poste le traite en relevant le relais.
        accepter()
        reglages.serveur = adresseMorte()
        val b = SynchroVentes.synchroniser(base, reglages)
        assertEquals(SynchroVentes.Canal.RELAIS, b.canal)
        assertEquals(1, b.accuses)
        poste.traiterRelais()
        SynchroVentes.synchroniser(base, reglages)
        assertEquals(36.0, stockLait(), 0.0)
    }
}
