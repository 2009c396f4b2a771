/*
 * Lets the user pick the app language among the phone default, French, Arabic and English through
 * AppCompat per-app locales. actuelle reads back the current two-letter code, choisir shows a
 * single-choice dialog preselected on it, and appliquer stores the choice.
 */
package com.velrenex.vento.inventaire

import android.app.Activity

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Choix de la langue de l'app, via les langues d'application d'AppCompat. */
object Langue {
    /** Code de langue de l'app ; vide quand on suit la langue du téléphone. */
    fun actuelle(): String =
        AppCompatDelegate.getApplicationLocales().toLanguageTags().take(2).lowercase()

    fun choisir(activite: Activity) {
        val codes = listOf("", "fr", "ar", "en")
        val libelles = arrayOf(
            activite.getString(R.string.langue_systeme), "Français", "العربية", "English"
        )
        // An unknown code gives -1 from indexOf and falls back to the phone entry at index 0.
        val index = codes.indexOf(actuelle()).coerceAtLeast(0)
        MaterialAlertDialogBuilder(activite)
            .setTitle(R.string.langue)
            .setSingleChoiceItems(libelles, index) { dialogue, choix ->
                appliquer(codes[choix])
                dialogue.dismiss()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    fun appliquer(code: String) {
        // An empty code clears the app locale list so the phone language applies.
        AppCompatDelegate.setApplicationLocales(
            if (code.isEmpty()) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(code)
        )
    }
}
