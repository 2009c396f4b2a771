/*
 * Exercises StockMagasinActivity, which first lists matches from the device catalogue and then
 * replaces them with stock asked live of the store server. Before each test a PosteRemplacant is
 * started from stubs/magasin.json, a client is paired with it, and the address and token are saved
 * in Reglages. The catalogue is then pulled into the local base. Live rows carry the stock_magasin
 * label, so the tests wait for it. When the server is stopped, the catalogue row stays with its
 * date, and a search with no match shows the aucun_resultat hint.
 */
package com.velrenex.vento.inventaire

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velrenex.vento.inventaire.BancVente.attendre
import com.velrenex.vento.inventaire.BancVente.textes
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Le stock du magasin : le catalogue de l'appareil, puis le stock du moment demandé au poste. */
@RunWith(RobolectricTestRunner::class)
class StockMagasinActivityTest {

    /**
     * A getter, so the application is fetched again on every use rather than captured once.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var poste: PosteRemplacant
    private lateinit var client: ClientVento

    @Before
    fun avant() {
        // A new server for each test, stopped in apres, so purchases sent in one test don't reach
        // the next.
        poste = PosteRemplacant(File("stubs/magasin.json"))
        val adresse = "http://127.0.0.1:${poste.port}"
        val reglages = Reglages(app)
        reglages.serveur = adresse
        // Pairing is done by a client with no token; the token it returns is stored and then used
        // by every later call.
        reglages.jeton = ClientVento(adresse, null).jumeler("482913", "Essai").json.getString("jeton")
        client = ClientVento(adresse, reglages.jeton)
        BaseLocale(app).use { Synchro.rafraichirCatalogue(it, reglages, 1) }
    }

    @After
    fun apres() = poste.arreter()

    private fun StockMagasinActivity.chercher(texte: String) {
        findViewById<TextView>(R.id.champ_recherche).text = texte
        // Here the search runs on the button click, not on typing, so both steps are needed before
        // attendre flushes the screen.
        findViewById<View>(R.id.btn_chercher).performClick(); attendre()
    }

    /** Les résultats affichés, un texte par produit. */
    private fun StockMagasinActivity.resultats(): List<String> =
        findViewById<LinearLayout>(R.id.resultats).let { r -> (0 until r.childCount).map { textes(r.getChildAt(it)) } }

    @Test
    fun stockDuMomentDemandeAuPoste() {
        // Le magasin a reçu 10 laits depuis la synchronisation de l'appareil (60 au catalogue).
        assertTrue(client.envoyerAchat("""{"session":"b1","id_fournisseur":2,"depot":1,"versement":0,
            "lignes":[{"id":1,"code":"6130000000011","quantite":10,"prix_achat":95}]}""").ok)
        // setup runs the whole lifecycle up to resumed, so the screen is ready for input.
        val ecran = Robolectric.buildActivity(StockMagasinActivity::class.java).setup().get()
        ecran.chercher("6130000000011")
        val direct = ecran.getString(R.string.stock_magasin)
        // The first rows may still come from the catalogue; waiting for the label proves the
        // server's answer has arrived.
        attendre { ecran.resultats().single().contains(direct) }
        // 60 units in the catalogue plus the 10 just bought gives 70.
        assertEquals("Lait UHT 1 L|6130000000011  ·  Crèmerie  ·  $direct|70|120,00 DA", ecran.resultats().single())

        // Par son nom : le seul produit trouvé est demandé au poste par son code.
        ecran.chercher("eau min")
        attendre { ecran.resultats().single().contains(direct) }
        assertTrue(ecran.resultats().single().startsWith("Eau minérale 1,5 L|"))
    }

    @Test
    fun posteInjoignableOuRienTrouve() {
        // Stopping the server before the screen opens makes every live request fail.
        poste.arreter()
        val ecran = Robolectric.buildActivity(StockMagasinActivity::class.java).setup().get()
        ecran.chercher("café")
        // The sleep gives the failing background request time to finish, then attendre flushes
        // what it posted.
        Thread.sleep(300); attendre()
        // Sans le poste, le catalogue de l'appareil reste affiché, avec sa date.
        val ligne = ecran.resultats().single()
        assertTrue(ligne, ligne.startsWith("Café moulu 250 g|6130000000035  ·  Épicerie  ·  Catalogue du "))
        assertTrue(ligne.endsWith("|12|450,00 DA"))
        ecran.chercher("zzz")
        // "zzz" matches nothing in the catalogue, so there are no rows at all.
        assertTrue(ecran.resultats().isEmpty())
        assertEquals(ecran.getString(R.string.aucun_resultat, "zzz"),
            ecran.findViewById<TextView>(R.id.consigne).text.toString())
        assertTrue(ecran.findViewById<View>(R.id.consigne).visibility == View.VISIBLE)
    }
}
