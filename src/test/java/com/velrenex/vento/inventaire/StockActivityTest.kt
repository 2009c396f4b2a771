/*
 * Drives StockActivity under Robolectric to check the seller's sellable stock list, its item count
 * and total value, the search, and the print button. Each test seeds settings with
 * BancVente.preparer and records a sale in the local base with vendre. It then opens the screen
 * through BancTransferts.ouvrir and reads each row as pipe-joined texts: designation, family and
 * unit price, quantity, value. A sale still awaiting sending lowers the stock, while a refused one
 * leaves it alone. The second test also covers an empty search, a printer not chosen, and a screen
 * opened after the local database is deleted.
 */
package com.velrenex.vento.inventaire

import android.view.View
import android.widget.TextView
import com.velrenex.vento.inventaire.BancTransferts.attendre
import com.velrenex.vento.inventaire.BancTransferts.lignes
import com.velrenex.vento.inventaire.BancTransferts.ouvrir
import com.velrenex.vento.inventaire.BancTransferts.texte
import com.velrenex.vento.inventaire.BancVente.base
import com.velrenex.vento.inventaire.BancVente.imprimante
import com.velrenex.vento.inventaire.BancVente.preparer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** « Mon stock » : le stock vendable du vendeur, sa valeur, la recherche et l'impression. */
@RunWith(RobolectricTestRunner::class)
class StockActivityTest {

    /**
     * Appends " DA" to Format.argent, so expected strings match the row, unit price and total
     * texts exactly.
     */
    private fun argent(v: Double) = "${Format.argent(v)} DA"

    /**
     * Opens the base for this single call and closes it through use. Without reponse the sale
     * stays pending; with one, venteRepondue records that answer for the sale's uuid.
     */
    private fun vendre(vararg lignes: LigneVente, reponse: String? = null) = base().use { b ->
        val v = b.creerVente("T-1", b.clientParId(1)!!, Ventes.MODE_TERME, lignes.toList(), 0.0, 0.0)
        if (reponse != null) b.venteRepondue(v.uuid, Ventes.Reponse(reponse, 0, "", "non"))
    }

    private fun StockActivity.chercher(texte: String) {
        // The list filters as the text changes, so attendre must run before rows are read.
        findViewById<TextView>(R.id.champ_recherche).text = texte; attendre()
    }

    @Test fun listeValeurRechercheEtImpression() {
        val reglages = preparer()
        // Vendu en attente d'envoi : 4 eaux et tout le jus ; le jus épuisé quitte la liste.
        vendre(LigneVente(1, "Eau minérale", 4.0, 40.0, false), LigneVente(2, "Jus orange", 3.0, 120.0, false))
        val a = ouvrir(StockActivity::class.java)
        // Values are quantity × price: water 6 × 40 = 240, soap 24 × 25.5 = 612, phone 2 × 500 =
        // 1000. Water shows 6 because 4 of its 10 were sold.
        assertEquals(listOf("Eau minérale|Boissons  ·  ${argent(40.0)}|6|${argent(240.0)}",
            "Savon|Hygiène  ·  ${argent(25.5)}|24|${argent(612.0)}",
            "Téléphone|Electro  ·  ${argent(500.0)}|2|${argent(1000.0)}"), a.lignes())
        // 3 products and 6 + 24 + 2 = 32 units.
        assertEquals(a.getString(R.string.stock_resume, "3", "32"), a.texte(R.id.texte_resume))
        // 240 + 612 + 1000 = 1852.
        assertEquals(argent(1852.0), a.texte(R.id.total))

        // Sans accents ni casse, sur la désignation ou la famille.
        a.chercher("HYGIENE")
        // Cuts each row at its first '|' so only the designation is compared.
        assertEquals(listOf("Savon"), a.lignes().map { it.substringBefore('|') })
        a.chercher("telephone")
        assertEquals(listOf("Téléphone"), a.lignes().map { it.substringBefore('|') })

        val recu = imprimante(reglages)
        a.findViewById<View>(R.id.btn_imprimer).performClick()
        // The printer stub's buffer is filled from another thread, so every read locks on it; this
        // waits for the first byte.
        BancVente.attendre { synchronized(recu) { recu.size() } > 0 }
        assertEquals(0x1B, synchronized(recu) { recu.toByteArray() }.first().toInt())
    }

    @Test fun venteRefuseeRienTrouveSansImprimanteNiCatalogue() {
        preparer()
        vendre(LigneVente(1, "Eau minérale", 4.0, 40.0, false), reponse = "refusee")
        val a = ouvrir(StockActivity::class.java)
        // The third field is the quantity, and it stays at the catalogue's 10 because the sale was
        // refused.
        assertEquals("10", a.lignes().first().split('|')[2])
        a.chercher("introuvable")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vide).visibility)
        a.findViewById<View>(R.id.btn_imprimer).performClick()
        // This test never calls imprimante, so printing only shows the printer-not-chosen toast.
        assertEquals(a.getString(R.string.imprimante_non_choisie), ShadowToast.getTextOfLatestToast())

        // With the local database gone, a fresh screen has no catalogue to list, shows the
        // no-catalogue text and its empty view.
        BancVente.app.deleteDatabase("vento_inventaire.db")
        val b = ouvrir(StockActivity::class.java)
        assertEquals(b.getString(R.string.stock_sans_catalogue), b.texte(R.id.texte_catalogue))
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.vide).visibility)
    }
}
