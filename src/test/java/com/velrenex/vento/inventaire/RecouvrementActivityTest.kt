/*
 * Checks the debt collection screen: the summary, overdue debtors first, a partial payment
 * recorded as waiting to be sent, and the link to the client's statement. The second test opens
 * the payment dialog straight from a client id or uuid and refuses bad amounts. Client 6 (Omar)
 * owes 800 and is overdue; client 5 owes 1000.
 */
package com.velrenex.vento.inventaire

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecouvrementActivityTest : BancClients() {

    /** Les champs montant et remarque du dialogue d'encaissement ouvert. */
    private fun champs() = sous(dialogue().window!!.decorView).filterIsInstance<EditText>()

    /**
     * The expected summary is the debtor count, the total owed with the currency, and the overdue
     * count.
     */
    private fun resume(a: RecouvrementActivity, n: Int, total: Double, retard: Int) =
        a.getString(R.string.recouvrement_resume, n, Format.argent(total), "DA", retard)

    /** Tuile « Encaisser » : les dettes, retards en tête ; un versement partiel part en attente. */
    @Test
    fun creancesEtVersement() {
        val a = ouvrir(RecouvrementActivity::class.java)
        // Two debtors, 1800 = 800 + 1000, one of them overdue.
        assertEquals(resume(a, 2, 1800.0, 1), a.texte(R.id.texte_resume))
        // Omar, échéance dépassée, d'abord et en rouge.
        assertTrue(a.lignes()[0].startsWith("O|Omar|"))
        assertTrue(a.lignes()[0].contains(a.getString(R.string.recouvrement_retard)))

        a.toucher("Omar")
        choisir(a.getString(R.string.recouvrement_encaisser))
        val (montant, note) = champs()
        // The amount is prefilled with Omar's whole debt, 800.
        assertEquals("800", montant.text.toString())
        montant.setText("300"); note.setText("  moitié  ")
        bouton(DialogInterface.BUTTON_POSITIVE)

        // A single payment of the day: client 6 / u6, 300, remark trimmed to "moitié", state
        // A_ENVOYER.
        val v = base().use { it.versementsDuJour() }.single()
        assertEquals(listOf(6, "u6", 300.0, "moitié", EtatVente.A_ENVOYER),
            listOf(v.idClient, v.uuidClient, v.montant, v.remarque, v.etat))
        assertEquals(a.getString(R.string.recouvrement_enregistre, Format.argent(300.0), "DA"), ShadowToast.getTextOfLatestToast())
        // The total drops to 1800 − 300 = 1500. Omar is still overdue, so the overdue count stays
        // 1.
        assertEquals(resume(a, 2, 1500.0, 1), a.texte(R.id.texte_resume))
        assertTrue(a.lignes()[0].contains(a.getString(R.string.versement) + " : " + Format.argent(300.0) + " DA  ·  " +
            a.getString(R.string.versement_etat_a_envoyer)))

        a.toucher("Omar")
        choisir(a.getString(R.string.recouvrement_situation))
        a.suivante().let {
            assertEquals(SituationClientActivity::class.java.name, it.component!!.className)
            assertEquals(6, it.getIntExtra("client_id", 0))
        }
    }

    /** Depuis la fiche (par id ou par uuid), le dialogue s'ouvre sur le client ; un montant nul ou illisible est refusé. */
    @Test
    fun montantRefuseDepuisLaFiche() {
        // Each triple holds the extra's name, its value and an amount to type. "0,004" is the
        // near-zero amount and "abc" the unreadable one.
        for ((extra, valeur, saisie) in listOf(Triple("client_id", 5, "0,004"), Triple("client_uuid", "u5", "abc"))) {
            val intent = Intent(app, RecouvrementActivity::class.java)
            // The putExtra overload is picked by type: Int for client_id and String for
            // client_uuid.
            if (valeur is Int) intent.putExtra(extra, valeur) else intent.putExtra(extra, valeur as String)
            ouvrir(RecouvrementActivity::class.java, intent)
            // Both lookups reach client 5, whose debt of 1000 prefills the amount.
            assertEquals("1000", champs()[0].text.toString())
            champs()[0].setText(saisie)
            bouton(DialogInterface.BUTTON_POSITIVE)
            assertEquals(app.getString(R.string.recouvrement_montant_invalide), ShadowToast.getTextOfLatestToast())
        }
        // Neither refused amount left a payment behind.
        assertEquals(0, base().use { it.versementsDuJour() }.size)
    }
}
