package com.velrenex.vento.inventaire

import android.content.Context

/**
 * Les quantités affichées au vendeur, accordées selon le nombre.
 */
object Pluriels {

    /**
     * n is passed twice. The first picks the plural form and the second fills the number into the
     * text.
     */
    fun tickets(c: Context, n: Int): String =
        c.resources.getQuantityString(R.plurals.tickets_n, n, n)

    fun articles(c: Context, n: Int): String =
        c.resources.getQuantityString(R.plurals.articles_n, n, n)

    /**
     * Les phrases de synthèse d'une réception, prêtes à l'emploi pour [Charges].
     */
    fun textesReception(c: Context): Charges.TextesReception {
        // Les fonctions gardent le contexte de l'application, pas celui de l'écran.
        val app = c.applicationContext
        // The three fixed phrases are read once here, and only the counted phrases are built later
        // on each call.
        return Charges.TextesReception(
            lignes = { app.resources.getQuantityString(R.plurals.lignes_recues_n, it, it) },
            codes = { app.resources.getQuantityString(R.plurals.codes_inconnus_n, it, it) },
            suiteAchat = c.getString(R.string.reception_suite_achat),
            suiteInventaire = c.getString(R.string.reception_suite_inventaire),
            separateur = c.getString(R.string.reception_separateur),
        )
    }
}
