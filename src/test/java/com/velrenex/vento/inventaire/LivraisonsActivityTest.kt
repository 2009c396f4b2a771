/*
 * Stores one delivery note in the base and checks the "À livrer" summary and row. Choosing
 * "Livrer" must start VenteActivity with the note's uuid in the livraison extra. The sale screen
 * opened from that intent shows the note's number in its title and the note's total.
 */
package com.velrenex.vento.inventaire

import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivraisonsActivityTest : BancClients() {

    /** Tuile « À livrer » : les bons reçus du poste ; « Livrer » ouvre la caisse sur le bon. */
    @Test
    fun livrerUnBon() {
        base().use {
            // remplacerLivraisons takes the server's JSON array. The total of 80 matches the
            // single line, 2 × 40.
            it.remplacerLivraisons(JSONArray("""[{"uuid":"L12","numero":12,"client":{"id":5,"uuid":"u5","nom":"Ali"},
              "total":80,"prise_par":"Karim","lignes":[{"id_produit":1,"designation":"Eau","quantite":2,"prix":40}]}]"""))
        }
        val a = ouvrir(LivraisonsActivity::class.java)
        assertEquals(a.getString(R.string.livraisons_resume, 1, Format.argent(80.0), "DA"), a.texte(R.id.texte_resume))
        // The row's texts come joined by "|". The row starts with the note number and the client's
        // name, and ends with who took the order.
        assertTrue(a.lignes().single().startsWith(a.getString(R.string.livraison_numero, 12) + "|Ali|"))
        assertTrue(a.lignes().single().endsWith(a.getString(R.string.livraison_prise_par, "Karim")))

        a.toucher("Ali")
        choisir(a.getString(R.string.livrer))
        val intent = a.suivante()
        assertEquals("L12", intent.getStringExtra("livraison"))
        // The intent from the list is passed unchanged, so the sale screen is set up from the
        // extra alone.
        val caisse = ouvrir(VenteActivity::class.java, intent)
        assertEquals(caisse.getString(R.string.livraison_titre, 12), caisse.findViewById<MaterialToolbar>(R.id.toolbar).title)
        assertEquals("${Format.argent(80.0)} DA", caisse.texte(R.id.total))
    }
}
