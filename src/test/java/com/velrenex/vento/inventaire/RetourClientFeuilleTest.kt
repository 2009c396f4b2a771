/*
 * Runs a customer return from the choice of sale to the printed refund. RetourClientChoix lists
 * the sales, and tapping M-000003 opens the return sheet. Plus taps raise the quantity returned,
 * and "refund and print" records the return and prints it through ImpressionRetour. The test then
 * checks the stored return total, the quantities per product and the first byte sent to the
 * printer.
 */
package com.velrenex.vento.inventaire

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrenex.vento.inventaire.BancVente.attendre
import com.velrenex.vento.inventaire.BancVente.base
import com.velrenex.vento.inventaire.BancVente.caisse
import com.velrenex.vento.inventaire.BancVente.dialogue
import com.velrenex.vento.inventaire.BancVente.imprimante
import com.velrenex.vento.inventaire.BancVente.preparer
import com.velrenex.vento.inventaire.BancVente.rangee
import com.velrenex.vento.inventaire.BancVente.textes
import com.velrenex.vento.inventaire.BancVente.vue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetourClientFeuilleTest {

    @Test
    fun retourClientRembourseAvecTicket() {
        val reglages = preparer()
        val recu = imprimante(reglages)
        val b = base()
        val vente = b.creerVente("M-000003", b.clientComptoir(), "especes", listOf(
            LigneVente(1, "Eau minérale", 3.0, 40.0, false),
            LigneVente(2, "Jus orange", 1.0, 120.0, false)), 0.0, 240.0)
        val hote = caisse()
        // Ce que fait le volet « Plus » du vendeur.
        RetourClientChoix.afficher(hote, b, reglages) { bon, lignes, imprimer ->
            if (imprimer) ImpressionRetour.imprimer(hote, b, reglages, bon, lignes)
        }
        attendre()
        dialogue().vue<RecyclerView>(R.id.liste_clients).rangee("M-000003").performClick(); attendre()
        val feuille = dialogue()
        val lignes = feuille.vue<LinearLayout>(R.id.lignes_retour)
        // The Eau minérale row is found by its texts rather than by position.
        val eau = (0 until lignes.childCount).map { lignes.getChildAt(it) }.first { "Eau minérale" in textes(it) }
        // Two taps return 2 of the 3 bottles sold, so the total is 2 × 40 = 80.
        repeat(2) { eau.findViewById<View>(R.id.btn_plus).performClick() }
        assertEquals(hote.getString(R.string.retour_client_total, Format.argent(80.0), "DA"),
            feuille.vue<TextView>(R.id.retour_total).text.toString())
        feuille.vue<View>(R.id.btn_rembourser_imprimer).performClick()
        // The wait ends when the sale's single return is marked printed, so storing and printing
        // have both finished.
        attendre { b.retoursClientsDeVente(vente.uuid).singleOrNull()?.imprime == true }
        assertEquals(80.0, b.retoursClientsDeVente(vente.uuid).single().total, 0.0)
        // Returned quantities are keyed by product id: product 1 has 2.0 returned.
        assertEquals(mapOf(1 to 2.0), b.quantitesRendues(vente.uuid))
        // The output starts with 0x1B, the ASCII escape byte that opens a printer control
        // sequence.
        assertEquals(0x1B, synchronized(recu) { recu.toByteArray() }.first().toInt())
        // b is closed by hand because it was not opened in a use block.
        b.close()
    }
}
