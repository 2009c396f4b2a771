/*
 * Seeds two orders in the base, one followed to delivery by the terminal's tracking feed and one
 * refused, then checks how the orders screen sums them up and lists them. Touching a row opens a
 * detail dialog. Its neutral button queues the refused order again, which moves the summary from
 * (2, 0) to (2, 1). The new-order button and the client QR scan are checked only through the
 * intents the screen starts. For the scan, the result is fed back with shadowOf(a).receiveResult.
 */
package com.velrenex.vento.inventaire

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommandesActivityTest : BancClients() {

    /** Tuile « Commandes » : statuts suivis par le poste, détail, renvoi d'une refusée, scan. */
    @Test
    fun statutsRenvoiEtScan() {
        base().use { b ->
            val livree = b.creerCommande("M-C1", client(5), listOf(LigneVente(1, "Eau", 6.0, 40.0, false)), "2030-05-04", "")
            val refusee = b.creerCommande("M-C2", client(6), listOf(LigneVente(2, "Savon", 12.0, 25.0, false)), "", "Vite")
            // The delivered order is first marked DEPOSEE. The tracking JSON then gives it number
            // 31 and status LIVREE, and the row shows that number followed by "|Ali|".
            b.commandeRepondue(livree.uuid, EtatVente.DEPOSEE)
            b.suivreCommandes(JSONArray("""[{"uuid":"${livree.uuid}","numero":31,"statut":"LIVREE"}]"""))
            b.commandeRepondue(refusee.uuid, EtatVente.REFUSEE, "Client bloqué")
        }
        val a = ouvrir(CommandesActivity::class.java)
        assertEquals(a.getString(R.string.commandes_resume, 2, 0), a.texte(R.id.texte_resume))
        val rangees = a.lignes().joinToString("\n")
        assertTrue(rangees.contains(a.getString(R.string.commande_numero, 31) + "|Ali|"))
        assertTrue(rangees.contains(a.getString(R.string.commande_statut_livree)))
        assertTrue(rangees.contains(a.getString(R.string.commande_etat_refusee, "Client bloqué")))

        a.toucher("Omar")
        val detail = dialogue().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // 12 soaps at 25.0 each give the 300.0 on the detail line; the note "Vite" is shown with
        // it.
        assertTrue(detail.contains("12 × Savon  ·  " + Format.argent(300.0)))
        assertTrue(detail.contains("Vite"))
        bouton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(EtatVente.A_ENVOYER, base().use { b -> b.commandes().first { it.clientNom == "Omar" }.etat })
        assertEquals(a.getString(R.string.commandes_resume, 2, 1), a.texte(R.id.texte_resume))

        a.findViewById<View>(R.id.btn_nouvelle).performClick()
        assertTrue(a.suivante().getBooleanExtra("commande", false))

        // Un QR inconnu n'ouvre rien ; celui d'Ali ouvre une commande pour lui.
        for ((qr, attendu) in listOf("VC-99" to null, "vc-5" to 5)) {
            a.menu(R.id.action_scanner_client)
            val scan = a.suivante()
            assertEquals(ScanClientActivity::class.java.name, scan.component!!.className)
            shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(ScanClientActivity.EXTRA_CODE, qr))
            val suite = shadowOf(a).nextStartedActivity
            // nextStartedActivity is null when the scan led nowhere; otherwise the intent must
            // carry client_id and commande=true.
            if (attendu == null) assertNull(suite)
            else assertEquals(listOf(attendu, true), listOf(suite.getIntExtra("client_id", 0), suite.getBooleanExtra("commande", false)))
        }
    }
}
