/*
 * Covers TableauBordActivity, which shows the owner's platform in a WebView with a Bearer token,
 * or a pairing panel when it has no token. Tests set Reglages, open the screen, and read the
 * WebView through its shadow. They also use the toolbar menu, the logout dialog, pairing through
 * the store server and a link typed by hand. Pairing through the server runs off the main thread,
 * so issue() polls until the button is enabled again. A 401 from the platform records the token as
 * refused, clears it and reopens the panel.
 */
package com.velrenex.vento.inventaire

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.velrenex.vento.inventaire.BancTransferts.attendre
import com.velrenex.vento.inventaire.BancTransferts.bouton
import com.velrenex.vento.inventaire.BancTransferts.ouvrir
import com.velrenex.vento.inventaire.BancTransferts.texte
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Le tableau de bord du propriétaire : la plateforme avec son jeton, ou l'appairage. */
@RunWith(RobolectricTestRunner::class)
class TableauBordActivityTest : PosteEssai() {

    /**
     * The shadow exposes the last URL loaded and the extra headers sent with it.
     */
    private fun TableauBordActivity.web() = shadowOf(findViewById<WebView>(R.id.web))

    private fun TableauBordActivity.panneau() = findViewById<View>(R.id.panneau_appairage).visibility

    private fun TableauBordActivity.menu(id: Int) {
        // Fires the menu item as if it were tapped, then flushes the main thread.
        findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); attendre()
    }

    /** Attend l'issue de l'appairage par le poste, fait hors du fil principal. */
    private fun TableauBordActivity.issue(): String {
        val bouton = findViewById<View>(R.id.btn_jumeler)
        // Up to 200 tries 50 ms apart, about 10 s; the pair button is enabled again once the
        // attempt is over, and its status text is returned.
        repeat(200) { attendre(); if (bouton.isEnabled) return texte(R.id.etat_appairage); Thread.sleep(50) }
        error("appairage sans issue")
    }

    private fun TableauBordActivity.parPoste(): String {
        findViewById<View>(R.id.btn_jumeler).performClick(); return issue()
    }

    @Test fun plateformeAvecLeJetonDuProprietaire() {
        reglages.plateforme = "127.0.0.1:8090"
        reglages.plateformeJeton = "jeton-proprietaire"
        val a = ouvrir(TableauBordActivity::class.java)
        assertEquals(View.GONE, a.panneau())
        assertEquals("http://127.0.0.1:8090", a.web().lastLoadedUrl)
        assertEquals("Bearer jeton-proprietaire", a.web().lastAdditionalHttpHeaders["Authorization"])

        // Tirer pour actualiser recharge la page avec le jeton du moment.
        reglages.plateformeJeton = "jeton-2"
        // The swipe gesture isn't simulated, so the listener is read from the private mListener
        // field and called directly; it must reload with jeton-2.
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("Bearer jeton-2", a.web().lastAdditionalHttpHeaders["Authorization"])

        a.menu(R.id.action_inventaire)
        // The inventory action starts JumelageActivity asking it to open the home screen.
        val suite = shadowOf(a).nextStartedActivity
        assertEquals(JumelageActivity::class.java.name, suite.component!!.className)
        assertTrue(suite.getBooleanExtra(JumelageActivity.EXTRA_OUVRIR_ACCUEIL, false))

        a.menu(R.id.action_deconnexion)
        // Confirming the logout dialog clears the platform token and brings back the pairing
        // panel.
        bouton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", reglages.plateformeJeton)
        assertEquals(View.VISIBLE, a.panneau())
    }

    @Test fun appairageParLePosteEtSesRefus() {
        // Appareil pas jumelé : l'essai automatique à l'ouverture le dit.
        val a = ouvrir(TableauBordActivity::class.java)
        assertEquals(View.VISIBLE, a.panneau())
        // issue() here waits for the automatic attempt made when the screen opens.
        assertEquals(a.getString(R.string.non_appaire_message), a.issue())

        // Le poste offre un jeton que LienAppairage (littéraux vidés) ne reconnaît pas.
        jumeler(CODE_MAGASIN)
        assertEquals(a.getString(R.string.poste_sans_jeton), a.parPoste())
        val serveur = reglages.serveur
        reglages.serveur = adresseMorte()
        // An unreachable server gives poste_indisponible; the address is restored before the next
        // case.
        assertEquals(a.getString(R.string.poste_indisponible), a.parPoste())
        reglages.serveur = serveur
        // Once the server has revoked the device token, pairing through it reports
        // appairage_revoque.
        poste.revoquer(reglages.jeton)
        assertEquals(a.getString(R.string.appairage_revoque), a.parPoste())

        // Un poste sans jeton propose un jeton vide, celui qui compte comme déjà refusé.
        val graine = File.createTempFile("magasin", ".json")
        // A temporary copy of the seed without its "jeton_app" key, served by a second server.
        graine.writeText(JSONObject(File("stubs/magasin.json").readText()).apply { remove("jeton_app") }.toString())
        val autre = PosteRemplacant(graine)
        // finally stops the second server even if an assertion fails.
        try {
            val r = ClientVento("http://127.0.0.1:${autre.port}", null).jumeler(CODE_MAGASIN, "essai")
            reglages.serveur = "http://127.0.0.1:${autre.port}"
            reglages.jeton = r.json.getString("jeton")
            assertEquals(a.getString(R.string.poste_jeton_refuse), a.parPoste())
        } finally { autre.arreter() }

        // Le lien collé à la main : refusé par LienAppairage.analyser.
        a.findViewById<TextView>(R.id.saisie).text = "compos-vento://appairer?jeton=abc&plateforme=127.0.0.1"
        // The typed link is checked on validate and rejected with qr_inconnu, and no platform
        // token is stored.
        a.findViewById<View>(R.id.btn_valider).performClick()
        assertEquals(a.getString(R.string.qr_inconnu), a.texte(R.id.etat_appairage))
        assertEquals("", reglages.plateformeJeton)
    }

    @Test fun jetonRefuseParLaPlateformeEcarte() {
        reglages.plateformeJeton = "jeton-perime"
        val a = ouvrir(TableauBordActivity::class.java)
        // onReceivedHttpError needs a request; this one is for the main frame at the platform
        // address.
        val requete = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(reglages.plateforme)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Simulates the platform answering 401 to the page load.
        a.web().webViewClient.onReceivedHttpError(a.findViewById(R.id.web), requete,
            WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null))
        // The rejected token is kept in jetonRefuse and the live one is cleared, so the screen is
        // back to the unpaired state.
        assertEquals("jeton-perime", reglages.jetonRefuse)
        assertEquals("", reglages.plateformeJeton)
        assertEquals(View.VISIBLE, a.panneau())
        assertEquals(a.getString(R.string.non_appaire_message), a.issue())
    }
}
