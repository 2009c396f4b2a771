package com.velrenex.vento.inventaire

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar

/** Aide contextuelle : feuille basse listant les fiches d'aide avec un champ de
 *  recherche, et snackbar « J'ai besoin d'aide » proposée sur un message d'erreur. */
object AideDialogue {

    /**
     * Only the first locale of the configuration decides, and the result picks each card's text
     * through dans().
     */
    private fun Activity.arabe(): Boolean =
        resources.configuration.locales[0].language == "ar"

    /** Ouvre l'aide (feuille basse). [ecran] est transmis à la recherche ; [articleId]
     *  place cette fiche en tête, dépliée, tant que la recherche est vide. */
    fun ouvrir(a: Activity, ecran: String, articleId: String? = null) {
        val ar = a.arabe()
        // Converts dp to pixels and truncates: at a density of 1.5, dp(1) gives 1 and dp(12) gives
        // 18.
        val dp: (Int) -> Int = {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    it.toFloat(), a.resources.displayMetrics).toInt()
        }
        val dlg = BottomSheetDialog(a)

        val racine = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(8))
        }

        // En-tête.
        val titre = TextView(a).apply {
            text = a.getString(R.string.aide_titre)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        }

        // Champ de recherche.
        val saisie = EditText(a).apply {
            hint = a.getString(R.string.aide_recherche)
            isSingleLine = true
            minHeight = dp(48)
        }

        // Liste des cartes, défilante.
        val liste = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
        }

        val defil = ScrollView(a).apply {
            addView(liste)
        }

        // Assemblage.
        racine.addView(titre)
        racine.addView(saisie)
        // The fixed 460 dp height makes the list scroll inside this box instead of stretching the
        // sheet with its content.
        racine.addView(defil, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(460)))

        // Reconstruit la liste. La première carte n'est dépliée que si la recherche est vide.

        fun remplir(requeteBrute: String) {
            // This runs on every keystroke, so the previous cards are dropped and rebuilt, which
            // closes any card the user had opened.
            liste.removeAllViews()

            var fiches = Aide.chercher(requeteBrute, ecran)

            // Fiche demandée ([articleId]) en tête, seulement si la recherche est vide
            // et qu'elle figure dans la liste.
            if (requeteBrute.isBlank() && articleId != null) {
                val surligne = fiches.firstOrNull { it.id == articleId }
                if (surligne != null) {
                    // The identity comparison removes only that one object, so another entry with
                    // the same id stays in the list.
                    val autres = fiches.filter { it !== surligne }
                    fiches = listOf(surligne) + autres
                }
            }

            // When nothing matches, a single message line replaces the cards.
            if (fiches.isEmpty()) {
                val vide = TextView(a).apply {
                    text = a.getString(R.string.aide_rien)
                    setPadding(0, dp(16), 0, 0)
                }
                liste.addView(vide)
                return
            }

            fiches.forEachIndexed { i, article ->
                val surligner = requeteBrute.isBlank() && i == 0
                liste.addView(carte(a, dp, ar, article, surligner))
            }
        }

        // Filtre en direct.
        saisie.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null text counts as an empty query, which brings the requested card back to
                // the top.
                remplir(s?.toString() ?: "")
            }
        })

        // The list is filled before show(), so the sheet opens with the cards for an empty query
        // already in place.
        remplir("")

        dlg.setContentView(racine)
        dlg.show()
    }

    /** Carte d'aide : titre + résumé, étapes numérotées repliables au clic.
     *  [deplie] : les étapes sont dépliées d'emblée. */
    private fun carte(activity: Activity,
                      dp: (Int) -> Int,
                      ar: Boolean,
                      article: Aide.Article,
                      deplie: Boolean): View {
        val card = MaterialCardView(activity).apply {
            radius = dp(12).toFloat()
            cardElevation = 0f
            strokeWidth = dp(1)
            useCompatPadding = true
        }

        val contenu = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }

        val titre = TextView(activity).apply {
            text = article.titre.dans(ar)
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
        }

        val resume = TextView(activity).apply {
            text = article.resume.dans(ar)
            textSize = 14f
            setPadding(0, dp(4), 0, 0)
        }

        // Étapes numérotées, visibles seulement si la carte est ouverte.
        val etapes = TextView(activity).apply {
            text = article.etapes.mapIndexed { i, e -> "${i + 1}. ${e.dans(ar)}" }
                    .joinToString("\n")
            textSize = 14f
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, dp(8), 0, 0)
            visibility = if (deplie) View.VISIBLE else View.GONE
        }

        contenu.addView(titre)
        contenu.addView(resume)
        contenu.addView(etapes)
        card.addView(contenu)

        // Un clic sur la carte replie ou déplie les étapes.
        card.setOnClickListener {
            // The open state lives only in this view, and remplir() recreates the card in its
            // initial state.
            etapes.visibility = if (etapes.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        return card
    }

    // ---------------- « J'ai besoin d'aide » depuis un message d'erreur ----------------

    /** Si [message] correspond à une fiche connue : affiche un snackbar « J'ai besoin
     *  d'aide » qui ouvre l'aide sur cette fiche.
     *
     *  Retourne true si une fiche correspond au message. */
    fun proposer(a: Activity, message: String, ecran: String): Boolean {
        // When no article matches, nothing is shown and false tells the caller so.
        val article = Aide.pourErreur(message) ?: return false
        proposerArticle(a, message, ecran, article.id)
        return true
    }

    /** Affiche [message] dans un snackbar dont l'action ouvre l'aide sur la fiche
     *  [articleId]. Ne fait rien si la vue de contenu est absente. */
    fun proposerArticle(a: Activity,
                                message: String,
                                ecran: String,
                                articleId: String) {
        // Without the content view the snackbar has no anchor, so the call returns without showing
        // anything.
        val racine = a.findViewById<View>(android.R.id.content) ?: return
        Snackbar.make(racine, message, Snackbar.LENGTH_LONG)
            .setAction(R.string.aide_besoin) {
                ouvrir(a, ecran, articleId)
            }
            .show()
    }
}
