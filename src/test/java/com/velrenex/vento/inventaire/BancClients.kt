/*
 * Base class for the client-screen tests: before each test, `preparer` deletes the local database
 * and rebuilds it by passing a JSON catalogue through `SynchroVentes.appliquerCatalogue`, with a
 * server address and token stored in `Reglages`. The catalogue's visit days are computed from
 * today's weekday, so Omar falls on today and Zora on another day whenever the test runs. The
 * other helpers open activities through Robolectric, drain the main looper, poll for background
 * results, and drive the latest `AlertDialog`. They also lay out a `RecyclerView` so its rows can
 * be read or touched by their joined texts.
 */
package com.velrenex.vento.inventaire

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Banc des écrans clients : un vendeur jumelé dont la base est remplie par l'import du catalogue
 * du poste (SynchroVentes.appliquerCatalogue). Ali passe chaque jour et doit 1 000 (plafond
 * 1 200) ; Omar passe aujourd'hui, doit 800 et son échéance est dépassée ; Zora passe un autre
 * jour et ne doit rien.
 */
abstract class BancClients {
    @Before
    open fun avant() { preparer() }

    val app get() = RuntimeEnvironment.getApplication()

    fun catalogue(): String {
        // Zora gets `jour % 7 + 1`, so her day always differs from Omar's; for example, a value of
        // 7 gives 1 and a value of 3 gives 4.
        val jour = TourneeJour.jourSemaine().value
        return """{"magasin":"Essai","monnaie":"DA",
          "produits":[{"id":1,"designation":"Eau","famille":"Boissons","prix":40,"stock":50,"codes":["111"]},
            {"id":2,"designation":"Savon","famille":"Hygiène","prix":25,"stock":48,"codes":["222"],"colissage":12}],
          "clients":[{"id":1,"nom":"Comptoir","comptoir":true},
            {"id":5,"uuid":"u5","nom":"Ali","code":"C5","tel":"0550","adresse":"Rue 1","solde":1000,
             "plafond":1200,"jour":8,"ordre":1,"rc":"R1","nif":"N1"},
            {"id":6,"uuid":"u6","nom":"Omar","code":"C6","solde":800,"echeance":"2020-01-01","jour":$jour,"ordre":2},
            {"id":7,"uuid":"u7","nom":"Zora","code":"C7","solde":0,"jour":${jour % 7 + 1}}],
          "profil":{"modules":["ventes"],"code_depot":"M","vendeur":"Karim"}}"""
    }

    /** Jumelage vendeur, catalogue et clients, comme après une synchronisation. */
    fun preparer(serveur: String = "http://127.0.0.1:9"): Reglages {
        // Deleting first means each test sees only this catalogue; without it, rows left by an
        // earlier test would remain in the base.
        app.deleteDatabase("vento_inventaire.db")
        val reglages = Reglages(app)
        reglages.serveur = serveur
        reglages.jeton = "jeton"
        // `use` closes the database once the import is done, so later helpers open their own
        // connections.
        base().use { SynchroVentes.appliquerCatalogue(it, reglages, catalogue()) }
        return reglages
    }

    fun base() = BaseLocale(app)

    /**
     * The `!!` throws for an id absent from the catalogue.
     */
    fun client(id: Int): Client = base().use { b -> b.clientParId(id)!! }

    fun <T : Activity> ouvrir(classe: Class<T>, intent: Intent = Intent(app, classe)): T =
        Robolectric.buildActivity(classe, intent).setup().get()

    fun attendre() = shadowOf(Looper.getMainLooper()).idle()

    /** Attend qu'une condition d'un travail de fond soit remplie. */
    fun attendre(condition: () -> Boolean) {
        // The condition is checked after each looper drain, for up to 400 rounds with a 50 ms
        // sleep each, which is about 20 seconds of waiting before the test fails.
        repeat(400) { attendre(); if (condition()) return; Thread.sleep(50) }
        error("condition jamais remplie")
    }

    fun Activity.menu(id: Int) {
        findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); attendre()
    }

    fun Activity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each call consumes the next started intent from the shadow, so a second call returns the one
     * after it.
     */
    fun Activity.suivante(): Intent = shadowOf(this).nextStartedActivity

    /**
     * The cast fails if the latest dialog is not an `AlertDialog`.
     */
    fun dialogue() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Choisit dans la liste du dernier dialogue l'entrée qui contient [texte]. */
    fun choisir(texte: String) {
        val liste = dialogue().listView
        // The first entry whose `toString` contains the text is picked; `first` throws if no entry
        // matches.
        val i = (0 until liste.adapter.count).first { liste.adapter.getItem(it).toString().contains(texte) }
        liste.performItemClick(liste.adapter.getView(i, null, liste), i, i.toLong()); attendre()
    }

    /**
     * `quel` is a dialog button constant such as `BUTTON_POSITIVE`.
     */
    fun bouton(quel: Int) {
        dialogue().getButton(quel).performClick(); attendre()
    }

    /** Les rangées d'une liste après mise en page, chacune par tous ses textes. */
    fun RecyclerView.rangees(): List<View> {
        // The `RecyclerView` creates its child rows only during layout, so without this measure
        // and layout pass the list has no children. Rows below 6000 pixels are not laid out and
        // are not returned.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Each row becomes one string, built by `textes`.
     */
    fun Activity.lignes(): List<String> = findViewById<RecyclerView>(R.id.liste).rangees().map(::textes)

    fun Activity.toucher(texte: String) {
        // Matching is by substring on the joined text, so the first row containing the text
        // anywhere is clicked.
        findViewById<RecyclerView>(R.id.liste).rangees().first { texte in textes(it) }.performClick(); attendre()
    }

    /**
     * Depth-first: a row holding a `TextView` "Ali", an `ImageView` and a `TextView` "1 000" gives
     * "Ali||1 000", because non-text views still add a separator.
     */
    fun textes(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("|") { textes(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * The view itself comes first, then every descendant in depth-first order.
     */
    fun sous(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { sous(v.getChildAt(it)) } else emptyList()

    /**
     * Builds the expected amount text: `Format.argent` followed by the catalogue's currency.
     */
    fun argent(v: Double) = "${Format.argent(v)} DA"
}
