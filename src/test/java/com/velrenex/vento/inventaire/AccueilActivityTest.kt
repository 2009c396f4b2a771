/*
 * Robolectric tests drive the launcher and the store home screen against a PosteRemplacant that is
 * started before each test and stopped after it. The BancAccueil helpers do the pairing, clicking,
 * waiting and toast reading. Most tests open the home screen through accueil, which pairs as a
 * store and waits until the post has answered. They then work the screen through its buttons,
 * toolbar menu, row popups and dialogs, and check the results in the shared settings, the local
 * database, the next started activity or the latest toast. Some tests change the database directly
 * and use pause/resume so the screen reloads it.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.velrenex.vento.inventaire.BancAccueil.CODE_MAGASIN
import com.velrenex.vento.inventaire.BancAccueil.CODE_VENDEUR
import com.velrenex.vento.inventaire.BancAccueil.MAGASIN
import com.velrenex.vento.inventaire.BancAccueil.adresse
import com.velrenex.vento.inventaire.BancAccueil.app
import com.velrenex.vento.inventaire.BancAccueil.attendre
import com.velrenex.vento.inventaire.BancAccueil.cliquer
import com.velrenex.vento.inventaire.BancAccueil.ecran
import com.velrenex.vento.inventaire.BancAccueil.jumele
import com.velrenex.vento.inventaire.BancAccueil.menu
import com.velrenex.vento.inventaire.BancAccueil.rangee
import com.velrenex.vento.inventaire.BancAccueil.reglages
import com.velrenex.vento.inventaire.BancAccueil.suivante
import com.velrenex.vento.inventaire.BancAccueil.texte
import com.velrenex.vento.inventaire.BancAccueil.toast
import com.velrenex.vento.inventaire.BancAccueil.vu
import com.velrenex.vento.inventaire.BancAccueil.vues
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.nio.file.Files

/** Le lanceur et l'accueil du magasin, contre le poste remplaçant. */
@RunWith(RobolectricTestRunner::class)
class AccueilActivityTest {
    private lateinit var poste: PosteRemplacant

    @Before fun demarrer() { poste = BancAccueil.poste() }
    @After fun arreter() = BancAccueil.arreter(poste)

    /**
     * Fails with a cast error if the newest dialog is not an AlertDialog.
     */
    private fun dialogue() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * attendre runs after the click so that work posted by the button finishes before the next
     * assertion.
     */
    private fun bouton(quel: Int) { dialogue().getButton(quel).performClick(); attendre() }

    /** Magasin jumelé ; le lanceur ouvre l'accueil, qui a joint le poste. */
    private fun accueil(): ActivityController<AccueilActivity> {
        // Pairing must come before the launcher is built, or the launcher routes to pairing
        // instead of opening home.
        jumele(poste, CODE_MAGASIN)
        return Robolectric.buildActivity(AccueilActivity::class.java, BancAccueil.lanceur().intent).setup()
            .also { c -> attendre { c.get().texte(R.id.texte_reseau).isNotEmpty() } }
    }

    @Test
    fun leLanceurOuvreLEcranDuProfil() {
        // Nothing is paired and there is no platform token, so the launcher goes to pairing.
        assertEquals("JumelageActivity", BancAccueil.lanceur().ecran())
        reglages.plateformeJeton = "a3f0c9e2b7d14f6a8e5c0b9d2f7a1e34"
        // A platform token takes precedence and the launcher finishes after handing off to the
        // dashboard.
        BancAccueil.lanceur().let { assertEquals("TableauBordActivity", it.ecran()); assertTrue(it.isFinishing) }
        reglages.plateformeJeton = ""
        jumele(poste, CODE_VENDEUR)
        // After the token is cleared, a seller pairing routes to VendeurActivity.
        BancAccueil.lanceur().let { assertEquals("VendeurActivity", it.ecran()); assertTrue(it.isFinishing) }
        reglages.oublierJumelage()
        jumele(poste, CODE_MAGASIN)
        val a = BancAccueil.lanceur()
        // With a store pairing, the launcher stays open as the home screen and starts nothing.
        assertNull(a.suivante())
        assertEquals("$MAGASIN · Caisse essai", a.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)
        assertTrue(a.texte(R.id.texte_catalogue).startsWith("Catalogue : 6 produits"))
    }

    @Test
    fun accueilDuMagasin() {
        val c = accueil(); val a = c.get()
        assertEquals(app.getString(R.string.poste_joignable, poste.adresse), a.texte(R.id.texte_reseau))
        a.cliquer(R.id.btn_catalogue)
        // The toast reports 6 products, the same count as the catalogue line on the launcher
        // screen.
        attendre { toast() == app.getString(R.string.catalogue_recu, 6) }

        // Le comptage prévu reçu du poste est proposé, puis plus une fois commencé.
        c.pause().resume()
        val prevus = a.findViewById<LinearLayout>(R.id.bloc_prevus)
        assertEquals("Rayon crèmerie · Magasin (à l'aveugle)", (prevus.getChildAt(1) as TextView).text)
        prevus.getChildAt(1).performClick()
        // Opening a blind planned count announces that blind mode is imposed before
        // ComptageActivity starts.
        assertTrue(vu(app.getString(R.string.comptage_aveugle_impose)))
        assertEquals("ComptageActivity", a.ecran())
        c.pause().resume()
        // Once the count has started, the planned block is hidden after a reload.
        assertEquals(View.GONE, prevus.visibility)

        // Les saisies : reprendre, renvoyer, supprimer, ouvrir.
        val base = BaseLocale(app)
        val depot = base.depots().first { it.principal }
        // Sessions are written straight into the database the activity reads, and the pause/resume
        // below makes the list pick them up.
        val finie = base.creerSession(TypeSession.INVENTAIRE, depot, "Allée 2", null, "", "")
        base.cumuler(finie.id, 1, "6130000000011", "Lait UHT 1 L", 4.0, 0.0, 60.0)
        base.changerEtat(finie.id, EtatSession.A_ENVOYER)
        val vieille = base.creerSession(TypeSession.INVENTAIRE, depot, "Allée 9", null, "", "")
        c.pause().resume()
        fun etat(id: Long) = base.sessions().firstOrNull { it.id == id }?.etat
        a.menuSession("Allée 2", R.string.reprendre_saisie)
        // Resuming a session that was waiting to be sent puts it back to EN_COURS.
        assertEquals(EtatSession.EN_COURS, etat(finie.id))
        base.changerEtat(finie.id, EtatSession.ENVOYE)
        c.pause().resume()
        a.menuSession("Allée 2", R.string.renvoyer)
        attendre { toast() == app.getString(R.string.sessions_envoyees, 1) }
        // Resending an already sent session reports 1 session sent and leaves it at ENVOYE.
        assertEquals(EtatSession.ENVOYE, etat(finie.id))
        a.menuSession("Allée 9", R.string.supprimer_session)
        // Deletion only happens after the confirmation dialog is accepted.
        bouton(DialogInterface.BUTTON_POSITIVE)
        assertNull(etat(vieille.id))
        a.findViewById<RecyclerView>(R.id.liste).rangee("Allée 2").performClick()
        // The session id travels in the "session" extra, and the default of 0 would fail this
        // equality.
        assertEquals(finie.id, a.suivante()!!.getLongExtra("session", 0))
        base.close()

        a.cliquer(R.id.btn_stock_magasin)
        assertEquals("StockMagasinActivity", a.ecran())
    }

    /** L'entrée [titre] du menu d'une saisie de la liste, choisie par sa rangée. */
    private fun AccueilActivity.menuSession(zone: String, titre: Int) {
        // The popup opens on a long click. The item is matched by its title, and its listener is
        // called through the shadow, followed by attendre.
        findViewById<RecyclerView>(R.id.liste).rangee(zone).performLongClick()
        val p = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until p.menu.size()).map(p.menu::getItem).first { it.title == app.getString(titre) }
        shadowOf(p).onMenuItemClickListener.onMenuItemClick(item); attendre()
    }

    @Test
    fun imprimanteChoisieDuMenuPuisBonDAchatImprime() {
        val recu = BancVente.imprimante()
        // The Bluetooth permission is denied first, so the printer menu must request it.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val c = accueil(); val a = c.get()
        // Sans l'accès Bluetooth, la boîte vient une fois l'accès accordé.
        a.menu(R.id.action_imprimante)
        bouton(DialogInterface.BUTTON_POSITIVE)
        val demande = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // This stands in for the system reply, using the request code that the shadow recorded.
        a.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        attendre()
        // The second confirmation picks the device, and its address is saved in the settings.
        bouton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("00:11:22:AA:BB:CC", reglages.imprimanteAdresse)

        val base = BaseLocale(app)
        val achat = base.creerSession(TypeSession.ACHAT, base.depots().first { it.principal }, "", null, "Laiterie du Sahel", "F-7")
        base.cumuler(achat.id, 1, "6130000000011", "Lait UHT 1 L", 10.0, 90.0, 60.0)
        base.changerEtat(achat.id, EtatSession.A_ENVOYER)
        base.close()
        c.pause().resume()
        // The row is found by its reference F-7, because this purchase has an empty zone.
        a.menuSession("F-7", R.string.imprimer_bon_achat)
        attendre { toast() == app.getString(R.string.impression_ok) }
        // Only the first two bytes received by the printer stub are checked.
        assertEquals(listOf(0x1B, '@'.code), synchronized(recu) { recu.toByteArray() }.take(2).map { it.toInt() })
    }

    @Test
    fun reglagesAideEtAPropos() {
        val a = accueil().get()
        val menu = a.findViewById<MaterialToolbar>(R.id.toolbar).menu
        a.menu(R.id.action_scan_un); a.menu(R.id.action_aveugle)
        assertEquals(listOf(false, true), listOf(reglages.scanAjouteUn, reglages.aveugle))
        // Both settings and the checked state of the menu items follow the two toggles.
        assertEquals(listOf(false, true), listOf(R.id.action_scan_un, R.id.action_aveugle).map { menu.findItem(it).isChecked })

        a.menu(R.id.action_appareil)
        dialogue().window!!.decorView.vues<EditText>().single().setText("  Caisse 2 ")
        // The name is entered with surrounding spaces and appears trimmed in the subtitle.
        bouton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("$MAGASIN · Caisse 2", a.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)

        a.menu(R.id.action_a_propos)
        assertEquals("Vento — version 3.35", dialogue().findViewById<TextView>(R.id.a_propos_version)!!.text)
        dialogue().dismiss()

        a.menu(R.id.action_aide)
        val aide = ShadowDialog.getLatestDialog().window!!.decorView
        fun cartes() = aide.vues<com.google.android.material.card.MaterialCardView>().size
        val toutes = cartes()
        aide.vues<EditText>().single().setText("catalogue")
        // Filtering on "catalogue" keeps at least one help card but fewer than all of them.
        assertTrue(cartes() in 1 until toutes)
        aide.vues<EditText>().single().setText("zzzqqq")
        assertTrue(aide.vues<TextView>().any { it.text == app.getString(R.string.aide_rien) })
        ShadowDialog.getLatestDialog().dismiss()

        a.menu(R.id.action_langue)
        // Position 2 in the language list selects "ar".
        dialogue().listView.performItemClick(null, 2, 2); attendre()
        assertEquals("ar", Langue.actuelle())
        // Clearing the application locales keeps later tests from starting in the chosen language.
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun miseAJourProposeePuisRefuseeParSesControles() {
        val a = accueil().get()
        // Lets the package manager report that installs may be requested, so the update flow
        // reaches the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.menu(R.id.action_maj)
        attendre { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offre = dialogue().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The offer opens with the version change from 3.35 to 3.36 and size 0, followed by the
        // file's notes.
        assertTrue(offre.startsWith(app.getString(R.string.maj_message, "3.35", "3.36", 0L) + "\n\nFichier de démonstration"))
        bouton(DialogInterface.BUTTON_POSITIVE)
        attendre { toast()?.startsWith("Mise à jour impossible") == true }
        // Taille et empreinte concordent ; ce n'est pas un APK signé comme l'application.
        assertEquals(app.getString(R.string.maj_echec, "signature incorrecte"), toast())
        // The rejected download is removed from cache/maj.
        assertEquals(0, File(app.cacheDir, "maj").list()!!.size)
        // No installer activity is started for the rejected file.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun miseAJourEcritDansSonSeulDossier() {
        // Le manifeste nomme un fichier qui remonte d'un dossier.
        val dossier = Files.createTempDirectory("poste").toFile()
        File("stubs/maj.apk").copyTo(File(dossier, "maj.apk"))
        // The seed's "fichier" is rewritten to point one folder above cache/maj.
        val graine = File(dossier, "magasin.json").apply { writeText(JSONObject(File("stubs/magasin.json").readText())
            .apply { getJSONObject("maj").put("fichier", "../vento.apk") }.toString()) }
        BancAccueil.arreter(poste); poste = BancAccueil.poste(graine = graine)
        // A file is placed where that escaping name would resolve.
        val voisin = File(app.cacheDir, "vento.apk").apply { writeText("à garder") }
        val a = accueil().get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.menu(R.id.action_maj)
        attendre { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        bouton(DialogInterface.BUTTON_POSITIVE)
        attendre { toast()?.startsWith("Mise à jour impossible") == true }
        assertEquals(app.getString(R.string.maj_echec, "signature incorrecte"), toast())
        // The unchanged content shows that the download stayed inside its own folder.
        assertEquals("à garder", voisin.readText())
    }

    @Test
    fun revocationConfirmeeOublieLeJumelage() {
        val a = accueil().get()
        poste.revoquer(reglages.jeton)
        a.cliquer(R.id.btn_catalogue)
        attendre { toast() == app.getString(R.string.rejumelage) }
        // The revoked token causes the pairing to be forgotten, and both the home screen and the
        // launcher then go to pairing.
        assertFalse(reglages.jumele)
        assertEquals("JumelageActivity", a.ecran())
        assertEquals("JumelageActivity", BancAccueil.lanceur().ecran())
    }

    @Test
    fun erreurReseauGardeLeJumelage() {
        val a = accueil().get()
        poste.arreter()
        a.cliquer(R.id.btn_catalogue)
        attendre { toast()?.startsWith("Catalogue non reçu") == true }
        // With the post stopped, the failure is a network error, so the pairing is kept and no
        // activity is started.
        assertTrue(reglages.jumele)
        assertNull(a.suivante())
    }
}
