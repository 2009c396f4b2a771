/*
 * Drives the clients screen under Robolectric on the data that BancClients provides. It checks the
 * initial list, narrows it with a phone search and then with the day and debt chips, and finally
 * opens one client's record. Every change of text or chip is followed by attendre() before rows
 * are read. The debt filter is checked after a payment is written straight to the base while the
 * screen stays open, so the list is expected to pick up that change.
 */
package com.velrenex.vento.inventaire

import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientsActivityTest : BancClients() {

    /**
     * Keeps the second pipe-separated field of each rendered row, so a row "x|Ali|…" gives "Ali";
     * every row must hold at least two fields.
     */
    private fun ClientsActivity.noms() = lignes().map { it.split("|")[1] }

    /** Barre du bas « Clients » : recherche, filtres du jour et des dettes, puis la fiche. */
    @Test
    fun rechercheFiltresEtFiche() {
        val ecran = ouvrir(ClientsActivity::class.java)
        // Le comptoir n'a pas de fiche : il n'est pas listé.
        assertEquals(listOf("Ali", "Omar", "Zora"), ecran.noms())
        assertTrue(ecran.lignes()[0].contains(ecran.getString(R.string.client_doit, Format.argent(1000.0), "DA")))
        assertTrue(ecran.lignes()[0].contains(ecran.getString(R.string.client_jamais_vu)))

        val recherche = ecran.findViewById<TextView>(R.id.champ_recherche)
        // A phone prefix keeps only Ali; clearing the field afterwards brings back the full list
        // before the chips are tested.
        recherche.text = "0550"; attendre()
        assertEquals(listOf("Ali"), ecran.noms())
        recherche.text = ""; attendre()

        val filtres = ecran.findViewById<ChipGroup>(R.id.filtres)
        filtres.check(R.id.filtre_jour); attendre()
        assertEquals(listOf("Ali", "Omar"), ecran.noms())
        // Un versement en attente compte : Omar ne doit plus rien.
        base().use { it.noterVersement(client(6), 800.0, "") }
        filtres.check(R.id.filtre_doivent); attendre()
        assertEquals(listOf("Ali"), ecran.noms())
        filtres.check(R.id.filtre_tous); attendre()
        assertEquals(3, ecran.noms().size)

        ecran.toucher("Ali")
        val fiche = ecran.suivante()
        assertEquals(FicheClientActivity::class.java.name, fiche.component!!.className)
        // The record screen gets both the numeric id and the uuid, 5 and "u5" for Ali.
        assertEquals(5, fiche.getIntExtra(FicheClientActivity.EXTRA_ID, 0))
        assertEquals("u5", fiche.getStringExtra(FicheClientActivity.EXTRA_UUID))
        assertEquals(argent(1000.0), ouvrir(FicheClientActivity::class.java, fiche).let {
            it.findViewById<TextView>(R.id.fiche_solde).text.toString()
        })
    }
}
