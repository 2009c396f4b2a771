/*
 * Seeds the local base with four sales, then checks the day screen. One sale is refused by the
 * server and one is moved back in time. The test covers the day's totals, the detail dialog of a
 * sale, resending the refused sale, and the switch to the 30-day list. Seeding is done in
 * base().use before ouvrir, so the rows exist when the screen first reads them.
 */
package com.velrenex.vento.inventaire

import android.content.DialogInterface
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JourneeActivityTest : BancClients() {

    /** Tuile « Ma journée » : totaux du jour, détail d'une vente, renvoi d'une refusée, 30 jours. */
    @Test
    fun totauxDetailEtRenvoi() {
        val eau = listOf(LigneVente(1, "Eau", 2.0, 40.0, false))
        base().use { b ->
            b.creerVente("M-000001", b.clientComptoir(), "especes", listOf(LigneVente(2, "Savon", 4.0, 25.0, false)), 0.0, 150.0)
            b.creerVente("M-000002", client(5), "terme", eau, 0.0, 20.0)
            val refusee = b.creerVente("M-000003", client(6), "especes", eau, 0.0, 80.0)
            // M-000003 gets the server answer "refusee". From then on it counts as refused, not as
            // a sale of the day, until it is sent again.
            b.venteRepondue(refusee.uuid, Ventes.reponse(JSONObject("""{"etat":"refusee","message":"Client bloqué"}""")))
            b.creerVente("M-000004", client(7), "especes", eau, 0.0, 80.0)
            // Moving M-000004 back by 864000 takes it out of today's list (three rows) but keeps
            // it in the 30-day list (four rows).
            b.writableDatabase.execSQL("UPDATE ventes SET temps = temps - 864000 WHERE reference = ?", arrayOf("M-000004"))
        }
        val a = ouvrir(JourneeActivity::class.java)
        // Worked sum: 2 tickets and 180, which is M-000001 (4 × 25 = 100) plus M-000002 (2 × 40 =
        // 80). The refused and the back-dated sales are left out.
        assertEquals(a.getString(R.string.journee_resume, Pluriels.tickets(a, 2), Format.argent(180.0), "DA"), a.texte(R.id.texte_resume))
        // Au comptoir, 150 versés pour 100 rendent 50 ; à terme, seul l'acompte de 20 est encaissé.
        assertEquals(a.getString(R.string.journee_detail, Format.argent(120.0), "DA", Format.argent(60.0), "DA", 2, 1),
            a.texte(R.id.texte_detail))
        assertEquals(3, a.lignes().size)

        a.toucher("M-000002")
        val detail = dialogue().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(detail.startsWith("Eau  2 × ${Format.argent(40.0)} = ${Format.argent(80.0)}"))
        assertTrue(detail.contains(a.getString(R.string.acompte, Format.argent(20.0))))
        dialogue().dismiss()

        a.toucher("M-000003")
        // The neutral button resends the refused sale. Its state goes back to A_ENVOYER, and the
        // detail becomes 200 collected (120 + 80), 3 sales and 0 refused.
        bouton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(EtatVente.A_ENVOYER, base().use { b -> b.ventesDuJour().first { it.reference == "M-000003" }.etat })
        assertEquals(a.getString(R.string.journee_detail, Format.argent(200.0), "DA", Format.argent(60.0), "DA", 3, 0),
            a.texte(R.id.texte_detail))

        a.menu(R.id.action_periode)
        assertEquals(a.getString(R.string.ventes_recentes), a.texte(R.id.titre_liste))
        assertEquals(4, a.lignes().size)
    }
}
