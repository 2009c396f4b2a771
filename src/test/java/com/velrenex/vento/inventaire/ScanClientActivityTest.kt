package com.velrenex.vento.inventaire

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanClientActivityTest : BancClients() {

    private fun ScanClientActivity.taper(code: String) {
        findViewById<View>(R.id.btn_saisir).performClick(); attendre()
        sous(dialogue().window!!.decorView).filterIsInstance<EditText>().single().setText(code)
        bouton(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Le QR depuis la liste des clients, sans caméra : un code inconnu est signalé et la lecture
     * continue ; le code tapé d'Ali revient à la liste, qui ouvre sa fiche.
     */
    @Test
    fun codeTapeEtCodeInconnu() {
        val liste = ouvrir(ClientsActivity::class.java)
        liste.menu(R.id.action_scanner_client)
        val demande = liste.suivante()
        val scan = ouvrir(ScanClientActivity::class.java, demande)

        // Le comptoir (VC-1) n'est pas un client à scanner, ni un code qui n'existe pas.
        for (inconnu in listOf("VC-1", "C99")) {
            scan.taper(inconnu)
            assertEquals(scan.getString(R.string.scan_client_inconnu, inconnu), scan.texte(R.id.texte_etat))
            assertFalse(scan.isFinishing)
        }
        scan.taper("  c6 ")
        assertTrue(scan.isFinishing)
        val retour = shadowOf(scan)
        assertEquals(Activity.RESULT_OK, retour.resultCode)
        assertEquals("c6", retour.resultIntent.getStringExtra(ScanClientActivity.EXTRA_CODE))

        shadowOf(liste).receiveResult(demande, retour.resultCode, retour.resultIntent)
        assertEquals(6, liste.suivante().getIntExtra(FicheClientActivity.EXTRA_ID, 0))
    }
}
