package com.velrenex.vento.inventaire

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrenex.vento.inventaire.poste.PosteRemplacant
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Démarrage de l'app ici : lance le poste remplaçant (stubs/), puis l'activité du lanceur sous
 * Robolectric comme Android la démarre, suit les écrans qu'elle ouvre, affiche les textes du
 * dernier et en enregistre l'image dans target/. `-Dvento.profil=vendeur` (ou `magasin`) jumelle
 * d'abord l'appareil au poste avec le code de ce profil, par les extras du lanceur.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-mdpi")
class Demarrage {

    @Test
    fun demarrer() {
        val graine = File("stubs/magasin.json")
        val poste = PosteRemplacant(graine)
        val profil = System.getProperty("vento.profil").orEmpty()
        // La recherche de mise à jour du lanceur va au poste remplaçant, pas à l'adresse fixe.
        MiseAJour.serveur = "http://127.0.0.1:${poste.port}/maj"
        val app = RuntimeEnvironment.getApplication()
        val lanceur = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (profil.isNotEmpty()) {
            val codes = JSONObject(graine.readText()).getJSONArray("codes")
            val code = (0 until codes.length()).map { codes.getJSONObject(it) }
                .first { it.optString("profil") == profil }.getString("code")
            lanceur.putExtra("serveur", "http://127.0.0.1:${poste.port}").putExtra("code", code)
                .putExtra("appareil", "Démarrage")
        }
        try {
            // Les écrans ouverts, du lanceur au dernier : un écran qui se ferme rend la main au
            // précédent, qui reprend (onResume), comme sous Android.
            val pile = mutableListOf<ActivityController<out Activity>>(
                Robolectric.buildActivity(AccueilActivity::class.java, lanceur).setup())
            repeat(30) {
                attendre()
                val haut = pile.last().get()
                val suivant = shadowOf(haut).nextStartedActivity
                if (suivant != null) {
                    // Une intention sans composant (permission, réglages système) ne s'ouvre pas ici.
                    val nom = suivant.component?.className ?: return@repeat println("(${suivant.action})")
                    @Suppress("UNCHECKED_CAST")
                    pile += Robolectric.buildActivity(Class.forName(nom) as Class<Activity>, suivant).setup()
                } else if (haut.isFinishing && pile.size > 1) {
                    pile.removeAt(pile.size - 1)
                    pile.last().pause().resume()
                }
            }
            val activite = pile.last { !it.get().isFinishing }.get()
            val vue = activite.window.decorView
            println("Écran : ${activite.javaClass.simpleName}")
            textes(vue).forEach { println("  $it") }
            val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
            vue.draw(Canvas(image))
            val fichier = File("target/ecran${if (profil.isEmpty()) "" else "-$profil"}.png")
            fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Image : ${fichier.absolutePath}")
        } finally {
            poste.arreter()
        }
    }

    /** Laisse tourner le fil principal et le travail de fond (réseau) pendant une seconde. */
    private fun attendre() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun textes(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }
}
