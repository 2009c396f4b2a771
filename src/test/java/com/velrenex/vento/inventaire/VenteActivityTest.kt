/*
 * Drives the sale screen against a local base that BancVente prepares before each test. caisse
 * opens the screen with optional extras (commande, livraison, client_id, reprendre, retour),
 * saisir feeds it a code, and dialogue returns the newest dialog, whose views are read through
 * vue. The first tests walk the screen flows: counter sale with printing, tour order, delivery of
 * a note, reorder, return to depot and stock lookup. The rules section checks rounding, stamp
 * duty, credit limits, serial numbers and stock caps. Results are read back from the base after
 * each validation. Prices seen below: Eau minérale 40, Jus orange 120, Savon 25.5.
 */
package com.velrenex.vento.inventaire

import android.app.Dialog
import android.media.ToneGenerator
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.chip.ChipGroup
import com.velrenex.vento.inventaire.BancVente.attendre
import com.velrenex.vento.inventaire.BancVente.avecTexte
import com.velrenex.vento.inventaire.BancVente.bouton
import com.velrenex.vento.inventaire.BancVente.textes
import com.velrenex.vento.inventaire.BancVente.base
import com.velrenex.vento.inventaire.BancVente.caisse
import com.velrenex.vento.inventaire.BancVente.choisir
import com.velrenex.vento.inventaire.BancVente.dialogue
import com.velrenex.vento.inventaire.BancVente.imprimante
import com.velrenex.vento.inventaire.BancVente.preparer
import com.velrenex.vento.inventaire.BancVente.rangee
import com.velrenex.vento.inventaire.BancVente.saisir
import com.velrenex.vento.inventaire.BancVente.vue
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONArray
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class VenteActivityTest {

    /**
     * Returned by preparer before each test. Tests set fields such as destinations on it before
     * opening the screen.
     */
    private lateinit var reglages: Reglages

    @Before
    fun avant() {
        reglages = preparer()
    }

    private fun VenteActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Money as the screen shows it: Format.argent followed by the " DA" suffix.
     */
    private fun argent(v: Double) = "${Format.argent(v)} DA"

    @Test
    fun venteAuComptoirEncaisseeEtImprimee() {
        // Collects the bytes sent to the printer during this test; they are read once the sale is
        // marked printed.
        val recu = imprimante(reglages)
        val caisse = caisse()
        // Code 111 adds one Eau minérale, which the plus button later raises to 2.
        caisse.saisir("111")
        caisse.findViewById<TextView>(R.id.champ_code).text = "jus"
        // Searching "jus" lists matching products, and choisir picks Jus orange from them.
        caisse.findViewById<View>(R.id.btn_chercher).performClick(); attendre()
        choisir("Jus orange")
        val puces = caisse.findViewById<ChipGroup>(R.id.puces_familles)
        (0 until puces.childCount).map { puces.getChildAt(it) as TextView }
            .first { it.text == "Hygiène" }.performClick(); attendre()
        choisir("Savon")
        caisse.findViewById<RecyclerView>(R.id.liste).rangee("Eau minérale")
            .findViewById<View>(R.id.btn_plus).performClick(); attendre()
        // 2 × 40 + 120 + 25,5
        assertEquals(argent(225.5), caisse.texte(R.id.total))

        caisse.findViewById<View>(R.id.btn_encaisser).performClick(); attendre()
        val feuille = dialogue()
        // Paying 300 on 225.5 must show change of 300 − 225.5 = 74.5.
        feuille.vue<TextView>(R.id.champ_versement).text = "300"
        assertEquals(caisse.getString(R.string.rendu_de, Format.argent(74.5), "DA"),
            feuille.vue<TextView>(R.id.encaissement_rendu).text.toString())
        // btn_valider saves the sale and prints a ticket; the tests that skip printing use
        // btn_valider_sans_ticket instead.
        feuille.vue<View>(R.id.btn_valider).performClick(); attendre()

        base().use { b ->
            val v = b.ventesDuJour().single()
            // First counter sale of the day, so reference 1; it waits in A_ENVOYER until a sync
            // sends it.
            assertEquals("M-000001", v.reference)
            assertEquals(EtatVente.A_ENVOYER, v.etat)
            assertEquals(225.5, v.total, 0.001)
            assertEquals(74.5, v.rendu, 0.001)
            assertEquals(3, b.lignesVente(v.uuid).size)
            // Printing completes after the sale is saved, so the imprime flag is awaited rather
            // than asserted once.
            attendre { b.vente(v.uuid)!!.imprime }
        }
        // The captured output is read under recu's own monitor while a print may still be writing.
        val octets = synchronized(recu) { recu.toByteArray() }
        // ESC @ is the ESC/POS initialise command, so the ticket starts with a printer reset.
        assertEquals(listOf(0x1B, '@'.code), octets.take(2).map { it.toInt() })
        // Le panier est vide, prêt pour la vente suivante au comptoir.
        assertTrue(caisse.findViewById<View>(R.id.vide).visibility == View.VISIBLE)
        assertFalse(caisse.findViewById<View>(R.id.btn_encaisser).isEnabled)
        assertEquals(caisse.getString(R.string.comptoir), caisse.texte(R.id.texte_client))
    }

    private fun VenteActivity.rangee(texte: String) = findViewById<RecyclerView>(R.id.liste).rangee(texte)

    /** Retouche une ligne du panier par son dialogue. */
    private fun VenteActivity.retoucher(texte: String, quantite: String) {
        rangee(texte).performClick(); attendre()
        dialogue().vue<TextView>(R.id.champ_quantite).text = quantite
        bouton(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Opens the payment sheet and returns it, so callers can act on its views.
     */
    private fun VenteActivity.encaisser(): Dialog {
        findViewById<View>(R.id.btn_encaisser).performClick(); attendre(); return dialogue()
    }

    private fun Dialog.clic(id: Int) { vue<View>(id).performClick(); attendre() }

    @Test
    fun commandeDeTourneeSansControleDeStock() {
        // Order mode: the test sets Jus orange to 5, although in normal selling the till caps it
        // at 3 (see limitesDeStock).
        val caisse = caisse("commande" to true)
        caisse.saisir("222")
        caisse.retoucher("Jus orange", "5")
        // Pas de client au comptoir : il faut le choisir, ici le créer.
        caisse.findViewById<View>(R.id.btn_encaisser).performClick(); attendre()
        // The first attempt to pay opens the client picker, because an order cannot go to the
        // counter client; a client is created from there.
        dialogue().clic(R.id.btn_nouveau_client)
        dialogue().vue<TextView>(R.id.champ_nom).text = "Nadia"
        dialogue().vue<TextView>(R.id.champ_tel).text = "0661"
        bouton(AlertDialog.BUTTON_POSITIVE)
        // With Nadia now chosen, the same button opens the order dialog carrying the remark.
        caisse.findViewById<View>(R.id.btn_encaisser).performClick(); attendre()
        dialogue().vue<TextView>(R.id.champ_remarque).text = "Avant midi"
        bouton(AlertDialog.BUTTON_POSITIVE)
        val c = base().use { b ->
            assertEquals("0661", b.clientsNouveaux().single { it.nom == "Nadia" }.tel)
            b.commandes().single()
        }
        // First order, so number 1 with the CM- prefix; the screen closes once the order is saved.
        assertEquals("CM-000001", c.reference)
        assertEquals("Nadia", c.clientNom)
        assertEquals("Avant midi", c.remarque)
        assertEquals(5.0, c.lignes.single().quantite, 0.0)
        assertTrue(caisse.isFinishing)
    }

    @Test
    fun livraisonDUnBonAvecManque() {
        // The note asks for 5 Jus orange and 2 Eau minérale, 5 × 110 + 2 × 38 = 626 in all.
        base().use { it.remplacerLivraisons(JSONArray("""[{"uuid":"L1","numero":12,
            "client":{"id":5,"uuid":"u5","nom":"Ali"},"total":626,"lignes":[
            {"id_produit":2,"designation":"Jus orange","quantite":5,"prix":110},
            {"id_produit":1,"designation":"Eau minérale","quantite":2,"prix":38}]}]""")) }
        val caisse = caisse("livraison" to "L1")
        // Only 3 Jus orange are in stock, so the missing 5 − 3 = 2 are announced when the screen
        // opens.
        assertEquals(caisse.getString(R.string.livraison_manque, "2 × Jus orange"),
            dialogue().vue<TextView>(android.R.id.message).text.toString())
        assertEquals(caisse.getString(R.string.livraison_titre, 12),
            caisse.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())
        // Les prix du bon sont gardés : 3 × 110 + 2 × 38.
        assertEquals(argent(406.0), caisse.texte(R.id.total))
        caisse.encaisser().clic(R.id.btn_valider_sans_ticket)
        val v = base().use { it.ventesDuJour().single() }
        // The sale keeps the note's uuid and client 5, so the note can be closed once the sale is
        // sent.
        assertEquals("L1", v.commande)
        assertEquals(5, v.idClient)
    }

    @Test
    fun repriseDeLaDerniereCommandeAuPrixDuJour() {
        // An earlier sale to client 5 at 35 each; reopening it with reprendre uses today's price,
        // so 4 × 40 = 160 instead of 140.
        base().use { b ->
            b.creerVente("M-000009", b.clientParId(5)!!, "especes",
                listOf(LigneVente(1, "Eau minérale", 4.0, 35.0, false)), 0.0, 140.0)
        }
        val caisse = caisse("client_id" to 5, "reprendre" to true)
        assertEquals("Ali", caisse.texte(R.id.texte_client))
        assertEquals(argent(160.0), caisse.texte(R.id.total))
    }

    @Test
    fun retourAuDepotParTransfert() {
        reglages.destinations = listOf(Destination(7, "Dépôt Nord"))
        val caisse = caisse("retour" to true)
        // Two scans of the same code give one line of quantity 2.
        caisse.saisir("111"); caisse.saisir("111")
        caisse.findViewById<View>(R.id.btn_encaisser).performClick(); attendre()
        // Paying in return mode asks for the destination, taken from reglages.destinations.
        choisir("Dépôt Nord")
        bouton(AlertDialog.BUTTON_POSITIVE)
        val r = base().use { it.retours().single() }
        assertEquals(7, r.depot)
        assertEquals(2.0, r.quantite, 0.0)
        assertTrue(caisse.isFinishing)
    }

    @Test
    fun consultationDuStockDepuisLeMenu() {
        // Records a sale of 4 Eau minérale before the screen opens, so the stock dialog subtracts
        // it.
        base().use { b ->
            b.creerVente("M-000009", b.clientComptoir(), "especes",
                listOf(LigneVente(1, "Eau minérale", 4.0, 40.0, false)), 0.0, 160.0)
        }
        val caisse = caisse()
        caisse.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_stock, 0)
        attendre()
        val boite = dialogue()
        boite.vue<TextView>(R.id.champ_recherche).text = "Eau"
        val eau = boite.vue<RecyclerView>(R.id.liste_clients).rangee("Eau minérale")
        // Ce que le vendeur peut encore vendre : 10 reçus − 4 vendus.
        assertEquals(Format.qte(6.0), eau.findViewById<TextView>(R.id.quantite).text.toString())
        // The value column shows the unit price, 40, not 6 × 40.
        assertEquals(argent(40.0), eau.findViewById<TextView>(R.id.valeur).text.toString())
        boite.vue<TextView>(R.id.champ_recherche).text = ""
        // Clears the search and then filters by the Hygiène chip. Finding the Savon row is itself
        // the check.
        boite.window!!.decorView.avecTexte("Hygiène").performClick(); attendre()
        boite.vue<RecyclerView>(R.id.liste_clients).rangee("Savon")
    }

    // ── Règles ──────────────────────────────────────────────────────────

    @Test
    fun totauxArrondisEtTimbreFiscal() {
        // A discount of 100 on a line worth 2 × 40 = 80 gives 0, never a negative total.
        assertEquals(0.0, Ventes.total(listOf(LigneVente(1, "a", 2.0, 40.0, false)), 100.0), 0.0)
        // Change is payment minus total (100 − 75 = 25) and is 0 when the payment is short.
        assertEquals(25.0, Ventes.rendu(75.0, 100.0), 0.0)
        assertEquals(0.0, Ventes.rendu(100.0, 50.0), 0.0)
        // These values fix the stamp limits: 300 gives nothing, 300.01 already gives 5, and
        // 1,000,000.01 gives nothing again.
        assertEquals(0.0, Timbre.calculer(300.0), 0.0)
        assertEquals(5.0, Timbre.calculer(300.01), 0.0)
        assertEquals(13.0, Timbre.calculer(1234.0), 0.0)
        assertEquals(451.5, Timbre.calculer(30_000.01), 0.0)
        assertEquals(2002.0, Timbre.calculer(100_000.01), 0.0)
        assertEquals(0.0, Timbre.calculer(1_000_000.01), 0.0)

        val caisse = caisse()
        caisse.saisir("111")
        caisse.retoucher("Eau minérale", "10")
        val feuille = caisse.encaisser()
        // Ten Eau minérale make 400, and the stamp adds 5, so the total is 405.
        feuille.vue<MaterialSwitch>(R.id.switch_timbre).isChecked = true; attendre()
        assertEquals(argent(405.0), feuille.vue<TextView>(R.id.encaissement_total).text.toString())
        // Le timbre ne vaut qu'en espèces.
        feuille.clic(R.id.mode_cheque)
        // Switching to cheque unchecks the stamp and brings the total back to 400. Back in cash,
        // the stamp must be turned on again.
        assertFalse(feuille.vue<MaterialSwitch>(R.id.switch_timbre).isChecked)
        assertEquals(argent(400.0), feuille.vue<TextView>(R.id.encaissement_total).text.toString())
        feuille.clic(R.id.mode_especes)
        feuille.vue<MaterialSwitch>(R.id.switch_timbre).isChecked = true; attendre()
        feuille.clic(R.id.btn_valider_sans_ticket)
        val v = base().use { it.ventesDuJour().single() }
        assertEquals(5.0, v.timbre, 0.0)
        assertEquals(405.0, v.total, 0.0)
    }

    @Test
    fun creditRefuseAuDelaDuPlafondOuApresEcheanceEtCheque() {
        // Omar : échéance passée, alerte dès l'ouverture de son compte.
        val omar = caisse("client_id" to 6)
        // Client 6 is past his due date, so opening his account raises the credit alert dialog and
        // a NACK tone.
        assertEquals(omar.getString(R.string.credit_alerte_titre),
            dialogue().vue<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().last().type())
        omar.saisir("111")
        var feuille = omar.encaisser()
        feuille.clic(R.id.mode_terme)
        assertTrue(feuille.vue<View>(R.id.encaissement_credit).isVisible)
        // A term sale is refused for this client: the credit panel shows and validation stays
        // disabled.
        assertFalse(feuille.vue<View>(R.id.btn_valider).isEnabled)
        // Payé comptant par chèque : rien ne reste dû, le chèque passe avec son numéro.
        feuille.clic(R.id.mode_cheque)
        // A cheque enables validation only once both its number and its bank are filled in.
        assertFalse(feuille.vue<View>(R.id.btn_valider).isEnabled)
        feuille.vue<TextView>(R.id.champ_cheque_numero).text = "CH123"
        feuille.vue<TextView>(R.id.champ_cheque_banque).text = "BNA"
        assertTrue(feuille.vue<View>(R.id.btn_valider).isEnabled)
        feuille.clic(R.id.btn_valider_sans_ticket)
        val cheque = base().use { it.ventesDuJour().single() }
        assertEquals("cheque" to "CH123", cheque.mode to cheque.chequeNumero)

        // Ali, choisi dans la liste : solde 1000, plafond 1200.
        val ali = caisse()
        ali.findViewById<View>(R.id.btn_client).performClick(); attendre()
        val rangee = dialogue().vue<RecyclerView>(R.id.liste_clients).rangee("Ali")
        assertTrue(textes(rangee).contains("0550  ·  C5  ·  "))
        rangee.performClick(); attendre()
        ali.saisir("111")
        ali.retoucher("Eau minérale", "6")
        // Ali has a balance of 1000 and a limit of 1200. Six at 40 is 240, and 1240 fully on
        // credit is over the limit.
        feuille = ali.encaisser()
        feuille.clic(R.id.mode_terme)
        assertFalse(feuille.vue<View>(R.id.btn_valider).isEnabled)
        // Paying 50 now leaves 1000 + 240 − 50 = 1190, within the limit, so validation is enabled.
        feuille.vue<TextView>(R.id.champ_versement).text = "50"
        assertTrue(feuille.vue<View>(R.id.btn_valider).isEnabled)
        feuille.clic(R.id.btn_valider_sans_ticket)
        base().use { b ->
            assertEquals(1190.0, b.soldeClient(b.clientParId(5)!!), 0.001)
            assertEquals("terme", b.ventesDuJour().first { it.idClient == 5 }.mode)
        }
    }

    @Test
    fun numerosDeSerieControles() {
        val caisse = caisse()
        // Code 333 is an article with serial numbers, so paying first opens the serial entry
        // dialog.
        caisse.saisir("333")
        caisse.findViewById<View>(R.id.btn_encaisser).performClick(); attendre()
        val series = dialogue()
        val champ = series.vue<TextView>(R.id.champ_serie)
        // A serial belonging to another article is refused with a toast, and OK stays disabled
        // until every serial is valid.
        champ.text = "AUTRE"; champ.onEditorAction(EditorInfo.IME_ACTION_DONE); attendre()
        assertEquals(caisse.getString(R.string.serie_autre_article, "AUTRE"), ShadowToast.getTextOfLatestToast())
        assertFalse((series as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // "sn1" typed in lower case is accepted and later shown as SN1.
        champ.text = "sn1"; champ.onEditorAction(EditorInfo.IME_ACTION_DONE); attendre()
        bouton(AlertDialog.BUTTON_POSITIVE)
        // Les numéros complets, l'encaissement reprend.
        dialogue().dismiss(); attendre()
        caisse.saisir("SN1")
        // Scanning a serial already in the basket is refused; SN2 adds a second phone on the same
        // line.
        assertEquals(caisse.getString(R.string.serie_deja_panier, "SN1"), ShadowToast.getTextOfLatestToast())
        caisse.saisir("SN2")
        val ligne = caisse.rangee("Téléphone")
        assertEquals(Format.qte(2.0), ligne.findViewById<TextView>(R.id.quantite).text.toString())
        assertTrue(textes(ligne).contains("SN1, SN2"))
    }

    @Test
    fun limitesDeStock() {
        val caisse = caisse()
        // Jus orange has 3 in stock, so the fourth scan is refused and the line stays at 3.
        repeat(4) { caisse.saisir("222") }
        assertEquals(caisse.getString(R.string.stock_epuise, "Jus orange"), caisse.snackbar())
        assertEquals(Format.qte(3.0), caisse.rangee("Jus orange").findViewById<TextView>(R.id.quantite).text.toString())
        caisse.saisir("111")
        caisse.retoucher("Eau minérale", "12")
        // Asking for 12 Eau minérale is capped, and the snackbar names the 9 allowed.
        assertEquals(caisse.getString(R.string.stock_limite, Format.qte(9.0), "Eau minérale"), caisse.snackbar())
        caisse.encaisser().clic(R.id.btn_valider_sans_ticket)
        // Vendu, le jus manque désormais au stock du vendeur.
        caisse.saisir("222")
        assertEquals(caisse.getString(R.string.stock_epuise, "Jus orange"), caisse.snackbar())
        assertTrue(caisse.findViewById<View>(R.id.vide).isVisible)
    }

    /** Le texte du dernier bandeau affiché. */
    private fun VenteActivity.snackbar(): String {
        // Walks the whole window and keeps the last snackbar text found; last() throws if no
        // snackbar is shown.
        attendre()
        val vues = mutableListOf<TextView>()
        fun parcourir(v: View) {
            if (v is TextView && v.id == com.google.android.material.R.id.snackbar_text) vues += v
            if (v is ViewGroup) (0 until v.childCount).forEach { parcourir(v.getChildAt(it)) }
        }
        parcourir(window.decorView)
        return vues.last().text.toString()
    }
}
