package com.velrenex.vento.inventaire

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Banc du démarrage : le poste remplaçant (stubs/) sur un port libre, l'application lancée comme
 * Android la lance (l'intent du lanceur) et jumelée par son propre écran de jumelage.
 */
object BancAccueil {
    const val CODE_MAGASIN = "482913"
    const val CODE_VENDEUR = "731546"
    const val MAGASIN = "Supérette des Oliviers"

    val app get() = RuntimeEnvironment.getApplication()
    val reglages get() = Reglages(app)

    /** Démarre le poste et y pointe la mise à jour ; pas de vérification automatique ici. */
    fun poste(port: Int = 0, graine: File = File("stubs/magasin.json")): PosteRemplacant = PosteRemplacant(graine, port = port).also {
        MiseAJour.serveur = "http://127.0.0.1:${it.port}/maj"
        reglages.dernierEssaiMaj = System.currentTimeMillis()
    }

    fun arreter(poste: PosteRemplacant) {
        runCatching { poste.arreter() }
        MiseAJour.serveur = BuildConfig.URL_MAJ
        Decouverte.adresses = emptyList()
    }

    val PosteRemplacant.adresse get() = "http://127.0.0.1:$port"

    /** L'activité du lanceur, démarrée par l'intent MAIN/LAUNCHER du manifeste. */
    fun lanceur(): AccueilActivity = oublierDemarrees().let { Robolectric.buildActivity(
        AccueilActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, AccueilActivity::class.java),
    ).setup().get() }

    /** Oublie les écrans déjà demandés (dont la demande d'accès à la caméra du jumelage). */
    fun oublierDemarrees() { while (shadowOf(app).nextStartedActivity != null) Unit }

    fun <T : Activity> ouvrir(classe: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(classe, intent).setup().get()

    fun attendre() = shadowOf(Looper.getMainLooper()).idle()

    /** Attend qu'un travail de fond ait posté son résultat. */
    fun attendre(condition: () -> Boolean) {
        repeat(600) { attendre(); if (condition()) return; Thread.sleep(50) }
        error("condition jamais remplie")
    }

    fun Activity.suivante(): Intent? = shadowOf(this).nextStartedActivity

    fun Activity.ecran(): String? = suivante()?.component?.className?.substringAfterLast('.')

    fun Activity.texte(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.saisir(id: Int, texte: String) = findViewById<EditText>(id).setText(texte)

    fun Activity.cliquer(id: Int) { findViewById<View>(id).performClick(); attendre() }

    fun Activity.menu(id: Int) {
        findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); attendre()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun vu(texte: String) = ShadowToast.showedToast(texte)

    /** Saisit adresse, code et nom puis touche « Jumeler » ; attend l'écran fermé ou un message. */
    fun JumelageActivity.jumeler(adresse: String, code: String, appareil: String = "Caisse essai") {
        saisir(R.id.champ_adresse, adresse); saisir(R.id.champ_code, code); saisir(R.id.champ_appareil, appareil)
        cliquer(R.id.btn_jumeler)
        attendre { isFinishing || texte(R.id.message).isNotEmpty() }
    }

    /** Appareil neuf jumelé au poste : du lanceur à l'écran de jumelage, première synchro comprise. */
    fun jumele(poste: PosteRemplacant, code: String) {
        val j = ouvrir(JumelageActivity::class.java, lanceur().suivante()!!)
        j.jumeler(poste.adresse, code)
        check(j.isFinishing) { j.texte(R.id.message) }
        oublierDemarrees()
    }

    /** La rangée d'une liste, après mise en page, dont un texte contient [texte]. */
    fun RecyclerView.rangee(texte: String): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return (0 until childCount).map { getChildAt(it) }.first { r -> r.vues<TextView>().any { texte in it.text } }
    }

    /** Les vues d'un arbre, la racine comprise. */
    fun View.toutes(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).toutes() } else emptyList()

    inline fun <reified T : View> View.vues(): List<T> = toutes().filterIsInstance<T>()
}
