/*
 * Pairs a new device with a local PosteRemplacant server through JumelageActivity, which is
 * reached as the activity the launcher starts next. Each test gets a fresh server in demarrer and
 * stops it in arreter. Pairing is tried by typed address and code, by a scanned QR payload and by
 * network discovery. Other tests cover the server's refusals, a screen closed while a request is
 * pending, and the warning shown before unsent sales are deleted. Results are read from reglages,
 * the local base, toasts and the screen the launcher would open next.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.velrenex.vento.inventaire.BancAccueil.CODE_MAGASIN
import com.velrenex.vento.inventaire.BancAccueil.CODE_VENDEUR
import com.velrenex.vento.inventaire.BancAccueil.MAGASIN
import com.velrenex.vento.inventaire.BancAccueil.adresse
import com.velrenex.vento.inventaire.BancAccueil.app
import com.velrenex.vento.inventaire.BancAccueil.attendre
import com.velrenex.vento.inventaire.BancAccueil.cliquer
import com.velrenex.vento.inventaire.BancAccueil.ecran
import com.velrenex.vento.inventaire.BancAccueil.jumeler
import com.velrenex.vento.inventaire.BancAccueil.lanceur
import com.velrenex.vento.inventaire.BancAccueil.ouvrir
import com.velrenex.vento.inventaire.BancAccueil.reglages
import com.velrenex.vento.inventaire.BancAccueil.saisir
import com.velrenex.vento.inventaire.BancAccueil.suivante
import com.velrenex.vento.inventaire.BancAccueil.texte
import com.velrenex.vento.inventaire.BancAccueil.toast
import com.velrenex.vento.inventaire.BancAccueil.vu
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Jumelage d'un appareil neuf au poste remplaçant, ouvert par le lanceur. */
@RunWith(RobolectricTestRunner::class)
class JumelageActivityTest {
    /**
     * A var because jumelageParDecouverte replaces it with a server on a fixed port; arreter stops
     * whichever instance is current.
     */
    private lateinit var poste: PosteRemplacant

    @Before fun demarrer() { poste = BancAccueil.poste() }
    @After fun arreter() = BancAccueil.arreter(poste)

    /**
     * The screen is built from the intent the launcher emits for an unpaired device. The !! makes
     * the test fail if the launcher starts nothing.
     */
    private fun ecran() = ouvrir(JumelageActivity::class.java, lanceur().suivante()!!)

    @Test
    fun jumelageParAdresseCodeEtNom() {
        val j = ecran()
        j.jumeler(poste.adresse, CODE_VENDEUR, "Camion Karim")
        assertTrue(j.isFinishing)
        val r = reglages
        // The seller code gives the seller profile: name Karim and default depot 2, saved with the
        // typed device name.
        assertEquals(listOf(poste.adresse, "Camion Karim", MAGASIN, "Karim", 2),
            listOf(r.serveur, r.appareil, r.magasin, r.profil.vendeur, r.depotDefaut))
        // Première synchro du vendeur : catalogue de son dépôt, clients et transfert entrant.
        BaseLocale(app).use { b ->
            assertEquals(app.getString(R.string.jumelage_ok, MAGASIN, b.nbProduits()), toast())
            // Six products and one pending transfer come from the seller's first sync. The toast
            // above repeats nbProduits, so both must agree.
            assertEquals(listOf(6, 1), listOf(b.nbProduits(), b.transfertsEnAttente().size))
            assertTrue(b.clients().any { it.nom == "Épicerie Amrani" })
        }
        // Once paired as a seller, the launcher routes to VendeurActivity.
        assertEquals("VendeurActivity", lanceur().ecran())
    }

    @Test
    fun jumelageParLeQrDuPoste() {
        // Ce que fait au démarrage le fournisseur d'init de ML Kit ; la caméra est accordée.
        MlKitContext.initializeIfNeeded(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val j = ecran()
        // The scanner and its surCode callback are read by reflection, so decoded text can be fed
        // in directly without camera frames.
        val scanner = JumelageActivity::class.java.getDeclaredField("scanner").apply { isAccessible = true }.get(j)!!
        @Suppress("UNCHECKED_CAST")
        val lu = Scanner::class.java.getDeclaredField("surCode").apply { isAccessible = true }.get(scanner) as (String) -> Unit
        // Un code-barres produit n'est pas un QR de poste : rien ne part.
        lu("6130000000011"); attendre()
        // The code field stays empty, which shows the barcode was not taken as pairing data.
        assertEquals("", j.texte(R.id.champ_code))
        // The QR payload is JSON with the server address under "vento" and the code under "code".
        // The store code gives jumele true and vendeur false.
        lu("""{"vento":"${poste.adresse}","code":"$CODE_MAGASIN"}""")
        attendre { j.isFinishing }
        assertEquals(listOf(poste.adresse, true, false), listOf(reglages.serveur, reglages.jumele, reglages.vendeur))
        assertEquals(app.getString(R.string.jumelage_ok, MAGASIN, 6), toast())
        // Le fournisseur de caméra survit d'un test à l'autre : on le referme.
        androidx.camera.lifecycle.ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    @Test
    fun jumelageParDecouverte() {
        // La découverte vise le port 9097 : le poste y répond, sur cette machine.
        BancAccueil.arreter(poste); poste = BancAccueil.poste(9097)
        // Discovery is limited to the loopback address, so the search only probes this machine.
        Decouverte.adresses = listOf(InetAddress.getLoopbackAddress())
        val j = ecran()
        j.cliquer(R.id.btn_rechercher)
        attendre { j.texte(R.id.champ_adresse).isNotEmpty() }
        assertEquals(poste.adresse, j.texte(R.id.champ_adresse))
        // After a hit, the camera status line shows the store name and the server address found.
        assertEquals(app.getString(R.string.poste_trouve, "$MAGASIN · ${poste.adresse}"), j.texte(R.id.etat_camera))
        j.jumeler(j.texte(R.id.champ_adresse), CODE_MAGASIN)
        assertTrue(reglages.jumele)
    }

    @Test
    fun refusDuPoste() {
        val j = ecran()
        // Each call makes one pairing attempt on the same activity and returns the message shown,
        // so failed attempts add up across calls.
        fun essai(adresse: String, code: String) = j.jumeler(adresse, code).let { j.texte(R.id.message) }
        // A code with a space is refused as malformed, and an address written as free text is
        // refused as invalid.
        assertEquals(app.getString(R.string.code_requis), essai(poste.adresse, "12 34"))
        assertEquals(app.getString(R.string.adresse_invalide), essai("poste du magasin", CODE_MAGASIN))
        // Five wrong codes each get code_incorrect; the attempt after them is refused even with
        // the right code.
        repeat(5) { assertEquals(app.getString(R.string.code_incorrect), essai(poste.adresse, "000000")) }
        // Après trop d'essais, même le bon code est refusé.
        assertEquals(app.getString(R.string.trop_essais), essai(poste.adresse, CODE_MAGASIN))
        poste.jumelageActif = false
        assertEquals(app.getString(R.string.service_desactive), essai(poste.adresse, CODE_MAGASIN))
        // The port is bound and then released by closing the socket, so nothing listens there and
        // the server cannot be reached.
        val ferme = java.net.ServerSocket(0).use { it.localPort }
        assertEquals(app.getString(R.string.poste_injoignable_court), essai("http://127.0.0.1:$ferme", CODE_MAGASIN))
        // After every refusal, nothing is saved, the screen stays open and the pair button can be
        // pressed again.
        assertFalse(reglages.jumele || j.isFinishing)
        assertTrue(j.findViewById<TextView>(R.id.btn_jumeler).isEnabled)
    }

    @Test
    fun ecranQuitteAvantLaFinDuJumelage() {
        // The serveur and code extras make the screen start pairing on its own.
        val amorce = Intent(app, JumelageActivity::class.java).putExtra("serveur", poste.adresse).putExtra("code", CODE_MAGASIN)
        // Quitté avant le départ du jumelage amorcé par les extras, puis pendant sa requête.
        Robolectric.buildActivity(JumelageActivity::class.java, amorce).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val c = Robolectric.buildActivity(JumelageActivity::class.java, amorce).setup()
        // The looper runs and the activity is destroyed while the test holds poste's monitor. Any
        // server code that synchronizes on poste therefore cannot answer before the screen is
        // gone.
        synchronized(poste) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); c.pause().stop().destroy() }
        // La réponse du poste arrive après la fermeture de l'écran.
        (JumelageActivity::class.java.getDeclaredField("fond").apply { isAccessible = true }.get(c.get()) as ExecutorService)
            .awaitTermination(30, TimeUnit.SECONDS)
        attendre()
        // A reply that arrives after the screen is destroyed must not save the pairing.
        assertFalse(reglages.jumele)
    }

    @Test
    fun avertissementAvantDEffacerLesVentesEnAttente() {
        // Un vendeur révoqué garde une vente non envoyée sous son ancien jeton.
        reglages.serveur = poste.adresse; reglages.jeton = "ancien"
        reglages.profil = Profil.depuis(JSONObject("""{"modules":["ventes"],"depot":2}"""))!!
        // The sales are noted under the old token before the pairing is forgotten, which leaves
        // one unsent sale belonging to the old pairing.
        reglages.noterVentes("ancien"); reglages.oublierJumelage()
        BaseLocale(app).use {
            it.creerVente("T-000001", it.clientComptoir(), "especes", listOf(LigneVente(2, "Eau", 1.0, 40.0, false)), 0.0, 40.0)
        }
        val j = ecran()
        fun dialogue() = ShadowDialog.getLatestDialog() as AlertDialog
        j.saisir(R.id.champ_adresse, poste.adresse); j.saisir(R.id.champ_code, CODE_MAGASIN)
        j.cliquer(R.id.btn_jumeler)
        // The warning gives the number of unsent sales, here 1.
        assertEquals(app.getString(R.string.jumelage_ventes_en_attente, 1), dialogue().findViewById<TextView>(android.R.id.message)!!.text)
        // Cancelling stops the pairing, and nothing is saved.
        dialogue().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); attendre()
        assertFalse(reglages.jumele)
        j.cliquer(R.id.btn_jumeler)
        // Confirming goes on with the pairing. The unsent sale is then deleted and a message with
        // the count of 1 is shown.
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { j.isFinishing }
        assertTrue(vu(app.getString(R.string.jumelage_ventes_effacees, 1)))
        BaseLocale(app).use { assertEquals(0, it.ventesParEtat(EtatVente.A_ENVOYER).size) }
    }
}
