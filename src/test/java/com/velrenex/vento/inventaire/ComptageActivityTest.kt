/*
 * Runs the inventory and purchase flows end to end against a PosteRemplacant built from
 * stubs/magasin.json. Each test starts from a paired device and a synced catalogue. It then either
 * fills a SessionActivity or creates a session directly in BaseLocale, and scans codes and adds
 * cards in ComptageActivity. Assertions read persisted lines, states and messages back from the
 * base, not only the screen. avant() must run first because every helper uses reglages and base,
 * and apres() closes the base before stopping the terminal.
 */
package com.velrenex.vento.inventaire

import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.velrenex.vento.inventaire.BancVente.attendre
import com.velrenex.vento.inventaire.BancVente.bouton
import com.velrenex.vento.inventaire.BancVente.choisir
import com.velrenex.vento.inventaire.BancVente.dialogue
import com.velrenex.vento.inventaire.BancVente.imprimante
import com.velrenex.vento.inventaire.BancVente.rangee
import com.velrenex.vento.inventaire.BancVente.vue
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Inventaires et bons d'achat : SessionActivity puis ComptageActivity, jusqu'à l'envoi au poste. */
@RunWith(RobolectricTestRunner::class)
class ComptageActivityTest {

    /**
     * A getter, so each use fetches the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var reglages: Reglages
    private lateinit var base: BaseLocale
    private lateinit var poste: PosteRemplacant

    /** Le magasin jumelé au poste remplaçant, catalogue et réappro reçus par une synchronisation. */
    @Before
    fun avant() {
        // Started first so that its port can build the server address stored in the settings.
        poste = PosteRemplacant(File("stubs/magasin.json"))
        val adresse = "http://127.0.0.1:${poste.port}"
        reglages = Reglages(app)
        reglages.serveur = adresse
        // The jeton from the pairing reply is stored in reglages before the first catalogue
        // refresh.
        reglages.jeton = ClientVento(adresse, null).jumeler("482913", "Essai").json.getString("jeton")
        base = BaseLocale(app)
        // Fills the local base with the catalogue and restock data that the terminal serves.
        Synchro.rafraichirCatalogue(base, reglages, 1)
    }

    @After
    fun apres() {
        base.close()
        poste.arreter()
    }

    /** SessionActivity du [type], remplie par [remplir], puis « Commencer ». */
    private fun session(type: TypeSession, remplir: SessionActivity.() -> Unit): SessionActivity {
        // The session type travels as its enum name in the "type" extra.
        val intent = Intent(app, SessionActivity::class.java).putExtra("type", type.name)
        return Robolectric.buildActivity(SessionActivity::class.java, intent).setup().get().apply {
            remplir()
            // After "Commencer" the screen may start ComptageActivity or first show a dialog, as
            // the purchase test shows with its restock offer.
            findViewById<View>(R.id.btn_commencer).performClick(); attendre()
        }
    }

    /** L'écran de comptage que la configuration a ouvert. */
    private fun SessionActivity.comptage(): ComptageActivity =
        Robolectric.buildActivity(ComptageActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()

    private fun SessionActivity.choix(id: Int, position: Int) =
        findViewById<AutoCompleteTextView>(id).onItemClickListener.onItemClick(null, null, position, 0)

    private fun ComptageActivity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ComptageActivity.taper(id: Int, texte: String) { findViewById<TextView>(id).text = texte }

    /** Un code (ou un nom) tapé puis OK, ou « Chercher ». */
    private fun ComptageActivity.saisir(texte: String, bouton: Int = R.id.btn_ok) {
        taper(R.id.champ_code, texte)
        findViewById<View>(bouton).performClick(); attendre()
    }

    /** La carte ouverte remplie et ajoutée. */
    private fun ComptageActivity.ajouter(quantite: String, prixAchat: String? = null, prixVente: String? = null) {
        taper(R.id.carte_qte, quantite)
        prixAchat?.let { taper(R.id.carte_prix_achat, it) }
        prixVente?.let { taper(R.id.carte_prix_vente, it) }
        findViewById<View>(R.id.btn_ajouter).performClick(); attendre()
    }

    private fun ComptageActivity.ligne(texte: String) = findViewById<RecyclerView>(R.id.liste).rangee(texte)

    /**
     * Keys each line by its designation, or by its code when the designation is blank, as for the
     * unknown XYZ999. Two lines with the same key would keep only the last one.
     */
    private fun lignes(id: Long) = base.lignes(id).associate { (it.designation.ifBlank { it.code }) to it.quantite }

    /** Depuis le dialogue de fin : « Envoyer », puis l'écran se ferme sur la réponse du poste. */
    private fun ComptageActivity.envoyer() {
        bouton(AlertDialog.BUTTON_POSITIVE)
        // Waits until the activity is finishing, which happens once the terminal has answered.
        attendre { isFinishing }
    }

    @Test
    fun inventaireCompteCorrigeTermineEtEnvoye() {
        val config = session(TypeSession.INVENTAIRE) {
            // Depot position 2 in the list is read back later as depot id 3.
            choix(R.id.champ_depot, 2)
            findViewById<TextView>(R.id.champ_zone).text = "Rayon A"
            findViewById<MaterialSwitch>(R.id.switch_aveugle).isChecked = true
        }
        val ecran = config.comptage()
        ecran.saisir("6130000000011")
        // À l'aveugle, la carte ne montre pas le stock du catalogue.
        assertEquals("6130000000011", ecran.texte(R.id.carte_detail))
        ecran.ajouter("12")
        ecran.saisir("eau", R.id.btn_chercher); choisir("Eau minérale")
        ecran.ajouter("5")
        // The same code scanned again adds to the line: 12 + 3 = 15 for the milk.
        ecran.saisir("6130000000011"); ecran.ajouter("3")
        ecran.saisir("XYZ999")
        // An unknown code still opens a card and can be counted.
        assertEquals(ecran.getString(R.string.produit_inconnu), ecran.texte(R.id.carte_designation))
        ecran.ajouter("2")
        assertEquals(mapOf("Lait UHT 1 L" to 15.0, "Eau minérale 1,5 L" to 5.0, "XYZ999" to 2.0),
            lignes(base.sessions().single().id))

        ecran.ligne("Lait").performClick(); attendre()
        // In the edit dialog the quantity replaces the counted total, 15 becoming 14, instead of
        // adding to it.
        dialogue().vue<TextView>(R.id.dialogue_quantite).text = "14"
        bouton(AlertDialog.BUTTON_POSITIVE)
        ecran.ligne("Eau").performClick(); attendre()
        // The neutral button on the water line removes it, which is why it is missing from the
        // final map.
        bouton(AlertDialog.BUTTON_NEUTRAL)
        ecran.findViewById<View>(R.id.btn_terminer).performClick(); attendre()
        bouton(AlertDialog.BUTTON_POSITIVE)
        ecran.envoyer()

        val s = base.sessions().single()
        assertEquals(listOf(3, "Rayon A"), listOf(s.depot, s.zone))
        // The blind switch chosen on the configuration screen is stored in the settings.
        assertTrue(reglages.aveugle)
        assertEquals(mapOf("Lait UHT 1 L" to 14.0, "XYZ999" to 2.0), lignes(s.id))
        assertEquals(EtatSession.ENVOYE, s.etat)
        // The terminal's reply counts the two lines left after the removal, one of them the
        // unknown code.
        assertEquals("2 lignes reçues, 1 code inconnu — à appliquer dans Inventaires › Comptages mobiles", s.message)
    }

    @Test
    fun comptagePrevuDuPosteAveugleEtHorsPlan() {
        // Loads the profile, whose planned counts must hold exactly one entry for single().
        Synchro.rafraichirProfil(reglages)
        // Comme l'accueil démarre un comptage prévu.
        val plan = reglages.comptagesPrevus.single()
        // Passes the plan's JSON as the last argument, the way the home screen starts a planned
        // count.
        val s = base.creerSession(TypeSession.INVENTAIRE, base.depots().first { it.id == plan.depot }, plan.nom,
            null, "", "", 0, plan.json().toString())
        val ecran = Robolectric.buildActivity(ComptageActivity::class.java,
            Intent(app, ComptageActivity::class.java).putExtra("session", s.id)).setup().get()
        assertFalse(reglages.aveugle)
        ecran.saisir("6130000000011")
        // The blind setting is off, yet the card shows only the code, so the blindness here comes
        // from the plan.
        assertEquals("6130000000011", ecran.texte(R.id.carte_detail))
        ecran.ajouter("4")
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        ecran.saisir("6130000000028")
        // A product outside the plan raises a warning toast but can still be added, as the next
        // line does.
        assertEquals(ecran.getString(R.string.hors_rayon_prevu), ShadowToast.getTextOfLatestToast())
        ecran.ajouter("1")
        assertEquals(mapOf("Lait UHT 1 L" to 4.0, "Eau minérale 1,5 L" to 1.0), lignes(s.id))
        assertEquals("Rayon crèmerie", base.session(s.id)!!.zone)
    }

    @Test
    fun bonDAchatReapproPrixVersementEnvoiEtImpression() {
        // recu gathers what the printer receives; it is read under its own lock below.
        val recu = imprimante(reglages)
        val config = session(TypeSession.ACHAT) {
            findViewById<TextView>(R.id.champ_fournisseur).text = "torréfaction atlas"
            choix(R.id.champ_mode_paiement, 0)
            findViewById<TextView>(R.id.champ_reference).text = "F-12"
        }
        // Starting the purchase offers to restock 1 product; accepting puts 18 coffees on the
        // session.
        assertEquals(config.getString(R.string.reappro_proposer, 1),
            dialogue().vue<TextView>(android.R.id.message).text.toString())
        bouton(AlertDialog.BUTTON_POSITIVE)
        val ecran = config.comptage()
        val s = base.sessions().single()
        // The supplier typed in lower case resolves to id 3, mode position 0 is stored as 0, and
        // the reference is kept.
        assertEquals(listOf(3, 0, "F-12"), listOf(s.idFournisseur, s.modePaiement, s.reference))
        assertEquals(mapOf("Café moulu 250 g" to 18.0), lignes(s.id))

        // La carte propose les prix du catalogue et la mémoire des prix payés.
        ecran.saisir("6130000000011")
        // Catalogue prices, 95 to buy and 120 to sell, fill the card, with the last and best
        // prices paid underneath.
        assertEquals(listOf("95", "120"), listOf(ecran.texte(R.id.carte_prix_achat), ecran.texte(R.id.carte_prix_vente)))
        assertEquals("${ecran.getString(R.string.paye_dernier)} : 95,00 DA (Laiterie du Sahel)\n" +
            "${ecran.getString(R.string.paye_meilleur)} : 93,00 DA (Laiterie du Sahel)", ecran.texte(R.id.carte_memoire_prix))
        // The sale price 120 equals the catalogue price, so the line stores 0.0 for it.
        ecran.ajouter("10", "90", "120")
        ecran.ligne("Café").performClick(); attendre()
        // A new sale price of 480 for coffee is kept; its purchase price of 360 comes from the
        // restock.
        dialogue().vue<TextView>(R.id.dialogue_prix_vente).text = "480"
        bouton(AlertDialog.BUTTON_POSITIVE)
        // Le prix de vente égal au catalogue n'est pas retenu ; un nouveau prix l'est.
        assertEquals(mapOf(1 to (90.0 to 0.0), 3 to (360.0 to 480.0)),
            base.lignes(s.id).associate { it.idProduit to (it.prixAchat to it.prixVente) })

        ecran.findViewById<View>(R.id.btn_terminer).performClick(); attendre()
        val fin = dialogue()
        // 18 × 360 + 10 × 90 = 7 380, payés d'emblée.
        assertEquals("7380", fin.vue<TextView>(R.id.champ_versement_achat).text.toString())
        // Paying 5000 of 7380 leaves 2380 owed to a supplier that owed nothing before.
        fin.vue<TextView>(R.id.champ_versement_achat).text = "5000"
        assertEquals(soldes(ecran, "0,00", "2 380,00"), fin.vue<TextView>(R.id.texte_soldes_achat).text.toString())
        bouton(AlertDialog.BUTTON_POSITIVE)
        // The positive button saves the session as A_ENVOYER without sending it.
        assertEquals(EtatSession.A_ENVOYER, base.session(s.id)!!.etat)
        bouton(AlertDialog.BUTTON_NEUTRAL)
        // The neutral button prints; the wait ends once the printer has received data.
        attendre { synchronized(recu) { recu.size() } > 0 }
        ecran.envoyer()

        // Le poste a versé l'achat : solde du fournisseur, prix et stock, relus au catalogue.
        Synchro.rafraichirCatalogue(base, reglages, 1)
        assertEquals(2380.0, base.fournisseurs().single { it.id == 3 }.solde, 0.001)
        val lait = base.produitParId(1)!!
        // For the milk this gives sale price 120, last purchase price 90 and stock 70.
        assertEquals(listOf(120.0, 90.0, 70.0), listOf(lait.prix, lait.dernierPrix, lait.stock))
        assertEquals(480.0, base.produitParId(3)!!.prix, 0.001)
        assertEquals(EtatSession.ENVOYE, base.session(s.id)!!.etat)
    }

    /** Un achat ouvert comme depuis la liste de l'accueil. */
    private fun achat(idFournisseur: Int, mode: Int): Pair<Session, ComptageActivity> {
        val f = base.fournisseur(idFournisseur)!!
        // Builds an ACHAT session on the first depot with the supplier and its name, then opens it
        // by id as the home list does.
        val s = base.creerSession(TypeSession.ACHAT, base.depots().first(), "", f, f.nom, "", mode)
        return s to Robolectric.buildActivity(ComptageActivity::class.java,
            Intent(app, ComptageActivity::class.java).putExtra("session", s.id)).setup().get()
    }

    @Test
    fun codeInconnuCumuleEtLigneFixee() {
        val (s, ecran) = achat(4, 0)
        ecran.saisir("abc-1")
        // An unknown code bought without a name is refused with a toast, and no line is created.
        ecran.ajouter("2", "100")
        // Un article nouveau acheté sans nom n'est pas pris.
        assertEquals(ecran.getString(R.string.designation_requise), ShadowToast.getTextOfLatestToast())
        ecran.taper(R.id.carte_designation_saisie, "Thé vert")
        ecran.ajouter("2", "100", "150")
        // Le même code, en majuscules : la même ligne, qui garde son nom et ses prix.
        ecran.saisir("ABC-1")
        assertEquals(listOf("Thé vert", "100", "150"), listOf(ecran.texte(R.id.carte_designation_saisie),
            ecran.texte(R.id.carte_prix_achat), ecran.texte(R.id.carte_prix_vente)))
        // A quantity of 0 is refused with a toast.
        ecran.ajouter("0")
        assertEquals(ecran.getString(R.string.quantite_invalide), ShadowToast.getTextOfLatestToast())
        // Empty prices keep the line's prices, and the quantity adds up: 2 + 3 = 5.
        ecran.ajouter("3", "", "")
        val l = base.lignes(s.id).single()
        assertEquals(listOf("ABC-1", "Thé vert", 5.0, 100.0, 150.0),
            listOf(l.code, l.designation, l.quantite, l.prixAchat, l.prixVente))
        // Corrigée, la quantité est fixée, pas ajoutée.
        ecran.ligne("Thé vert").performClick(); attendre()
        // The edit sets the quantity to 4 and leaves both prices unchanged.
        dialogue().vue<TextView>(R.id.dialogue_quantite).text = "4"
        bouton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(4.0, 100.0, 150.0), base.ligne(l.id)!!.let { listOf(it.quantite, it.prixAchat, it.prixVente) })
    }

    @Test
    fun achatATermeSoldeFournisseurEtPosteInjoignable() {
        val (s, ecran) = achat(4, 0)
        // Ten items at 90 make a total of 900.
        ecran.saisir("6130000000042"); ecran.ajouter("10", "90")
        ecran.findViewById<View>(R.id.btn_terminer).performClick(); attendre()
        val fin = dialogue()
        val soldesAffiches = { fin.vue<TextView>(R.id.texte_soldes_achat).text.toString() }
        // On-credit mode hides the payment box, and the whole 900 is added to the supplier
        // balance: 12000 becomes 12900.
        fin.vue<View>(R.id.mode_terme).performClick(); attendre()
        assertFalse(fin.vue<View>(R.id.boite_versement).isShown)
        assertEquals(soldes(ecran, "12000", "12900"), soldesAffiches())
        fin.vue<View>(R.id.mode_especes).performClick(); attendre()
        // Back in cash mode, the payment field is filled with the full 900.
        assertEquals("900", fin.vue<TextView>(R.id.champ_versement_achat).text.toString())
        // Un versement au-delà du total n'est compté que jusqu'au total.
        fin.vue<TextView>(R.id.champ_versement_achat).text = "2000"
        // A payment of 2000 is counted only up to 900, so the balance stays at 12000.
        assertEquals(soldes(ecran, "12000", "12000"), soldesAffiches())
        fin.vue<View>(R.id.mode_terme).performClick(); attendre()
        bouton(AlertDialog.BUTTON_POSITIVE)
        val finie = base.session(s.id)!!
        // On-credit mode is stored as 1, and versementEffectif(900.0) then gives 0.
        assertEquals(listOf(1, 0.0), listOf(finie.modePaiement, finie.versementEffectif(900.0)))

        // Poste injoignable : la session attend sur l'appareil.
        poste.arreter()
        bouton(AlertDialog.BUTTON_POSITIVE)
        // Waits for a new dialog, other than fin, that shows the offline message.
        attendre { (dialogue() as AlertDialog).isShowing && dialogue() !== fin &&
            ecran.getString(R.string.hors_ligne_message) in BancVente.textes(dialogue().window!!.decorView) }
        bouton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(ecran.isFinishing)
        // The session stays A_ENVOYER on the device once the screen closes.
        assertEquals(EtatSession.A_ENVOYER, base.session(s.id)!!.etat)

        // Rouverte, elle est en lecture seule.
        val relue = Robolectric.buildActivity(ComptageActivity::class.java,
            Intent(app, ComptageActivity::class.java).putExtra("session", s.id)).setup().get()
        // Reopened while waiting to be sent, the session hides the input area.
        assertFalse(relue.findViewById<View>(R.id.saisie).isShown)
        relue.ligne("Sucre").performClick(); attendre()
        // Touching a line opens no quantity dialog, so nothing can be edited.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.window!!.decorView.findViewById<View>(R.id.dialogue_quantite) != null })
    }

    /** Le texte des soldes du fournisseur, espaces des milliers ramenées à l'espace simple. */
    private fun soldes(a: ComptageActivity, avant: String, apres: String) =
        (a.getString(R.string.soldes_fournisseur) + "\n" + a.getString(R.string.soldes_client,
            Format.argent(Format.nombre(avant)!!), Format.argent(Format.nombre(apres)!!), "DA"))
}
