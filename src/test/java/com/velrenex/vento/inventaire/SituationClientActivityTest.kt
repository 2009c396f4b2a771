/*
 * Pairs with a PosteRemplacant loaded from stubs/magasin.json using the seller code, then runs the
 * first sync. It then checks the client statement screen in three cases. With the server up, it
 * shows the server's statement over 30, 90 and 365 days, with the payment not yet sent included.
 * When the server stops, it falls back to the statement it kept. With no kept statement and no
 * server, it uses the balance on the client card.
 */
package com.velrenex.vento.inventaire

import android.content.Intent
import android.view.View
import com.google.android.material.button.MaterialButtonToggleGroup
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SituationClientActivityTest : BancClients() {

    private lateinit var poste: PosteRemplacant
    /**
     * Tells apres whether the server still runs, since releveDuPosteEtHorsLigne stops it itself.
     */
    private var enMarche = true

    /** Un vendeur jumelé au poste remplaçant (code vendeur), catalogue et clients synchronisés. */
    @Before
    override fun avant() {
        // The database is deleted first, so pairing and sync start from an empty base instead of
        // the fixture's data.
        app.deleteDatabase("vento_inventaire.db")
        poste = PosteRemplacant(File("stubs/magasin.json"))
        val adresse = "http://127.0.0.1:${poste.port}"
        val reglages = Reglages(app)
        reglages.serveur = adresse
        // The token from the pairing reply is saved so that the first sync can authenticate.
        reglages.jeton = ClientVento(adresse, null).jumeler("731546", "Essai").json.getString("jeton")
        base().use { SynchroVentes.premiereSynchro(it, reglages) }
    }

    @After
    fun apres() { if (enMarche) poste.arreter() }

    /**
     * du(n) formats the date n − 1 days before today as dd/MM/yyyy. du(1) is today, and du(30) is
     * the first day of a 30-day window that includes today.
     */
    private fun du(jours: Int) = LocalDate.now().minusDays(jours - 1L).let {
        String.format("%02d/%02d/%d", it.dayOfMonth, it.monthValue, it.year)
    }

    /**
     * La situation d'Amrani (18 500 dus au poste) avec un versement de 500 pas encore envoyé :
     * relevé du poste sur 30, 90 et 365 jours, puis le relevé gardé quand le poste ne répond plus.
     */
    @Test
    fun releveDuPosteEtHorsLigne() {
        val amrani = client(2)
        // A payment of 500 is recorded but not sent, so the server still reports 18500.
        base().use { it.noterVersement(amrani, 500.0, "Acompte") }
        val a = ouvrir(SituationClientActivity::class.java, Intent(app, SituationClientActivity::class.java)
            .putExtra("client_id", amrani.id).putExtra("client_nom", amrani.nom).putExtra("client_tel", amrani.tel))
        // Formatting with an empty argument and trimming leaves the fixed text that marks a fresh
        // statement.
        val aJour = a.getString(R.string.situation_a_jour, "").trim()
        attendre { aJour in a.texte(R.id.texte_avant) }
        // Balance shown: 18500 from the server minus the pending 500 gives 18000.
        assertEquals(a.getString(R.string.situation_solde, Format.argent(18000.0), "DA"), a.texte(R.id.texte_solde))
        assertTrue(a.texte(R.id.texte_avant).startsWith(a.getString(R.string.situation_solde_avant, du(30), Format.argent(18500.0), "DA")))
        // The pending payment is listed as −500 within the balance.
        assertTrue(a.texte(R.id.texte_avant).contains(a.getString(R.string.situation_attente_comprise, Format.argent(-500.0), "DA")))
        assertTrue(a.lignes().single().contains(a.getString(R.string.situation_non_envoye)))
        assertTrue(a.lignes().single().contains(a.getString(R.string.situation_solde_apres, Format.argent(18000.0), "DA")))

        val periode = a.findViewById<MaterialButtonToggleGroup>(R.id.groupe_periode)
        for ((bouton, jours) in listOf(R.id.periode_90 to 90, R.id.periode_365 to 365)) {
            periode.check(bouton)
            // Each period reloads from the server. The wait needs both the new start date and the
            // fresh marker, so text left from the previous period cannot pass.
            attendre { a.texte(R.id.texte_avant).contains(du(jours)) && aJour in a.texte(R.id.texte_avant) }
        }

        poste.arreter(); enMarche = false
        periode.check(R.id.periode_30)
        // The text before "(" is the fixed part of the offline message, used because its arguments
        // are not known here.
        val horsLigne = a.getString(R.string.situation_hors_ligne, "", "").substringBefore("(")
        attendre { horsLigne in a.texte(R.id.texte_avant) }
        assertEquals(a.getString(R.string.situation_solde, Format.argent(18000.0), "DA"), a.texte(R.id.texte_solde))

        // Sans imprimante choisie, la situation se voit en aperçu.
        a.findViewById<View>(R.id.btn_imprimer).performClick(); attendre()
        assertEquals(a.getString(R.string.imprimante_non_choisie), ShadowToast.getTextOfLatestToast())
        // Le solde du poste a été repris dans la fiche ; le versement reste en attente à côté.
        assertEquals(listOf(18500.0, 18000.0), base().use { b -> b.clients().first { it.id == 2 } }.let { listOf(it.solde, it.soldeActuel) })
    }

    /** Sans relevé gardé et sans poste joignable, la situation se fait du solde de la fiche. */
    @Test
    fun sansReleveNiPoste() {
        // Without the setUp pairing, client 6 (Omar) is shown from the card alone, at 800.
        preparer()
        val a = ouvrir(SituationClientActivity::class.java, Intent(app, SituationClientActivity::class.java)
            .putExtra("client_id", 6).putExtra("client_nom", "Omar"))
        val sans = a.getString(R.string.situation_sans_releve, "", "").substringBefore("(")
        attendre { sans in a.texte(R.id.texte_avant) }
        assertEquals(a.getString(R.string.situation_solde, Format.argent(800.0), "DA"), a.texte(R.id.texte_solde))
        // With no statement, the list is empty and the empty state text is visible.
        assertEquals(a.getString(R.string.situation_vide), a.texte(R.id.texte_etat))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.texte_etat).visibility)
    }
}
