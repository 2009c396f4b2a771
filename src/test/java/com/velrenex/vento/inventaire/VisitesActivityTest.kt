/*
 * Checks the visit list of the day and of the week against clients prepared by BancClients. Ali's
 * sale today makes him count as visited, and pointing Omar closed with a reason stores a visit
 * waiting to be sent. The week view adds Zora, and a new sale on her opens VenteActivity for her.
 */
package com.velrenex.vento.inventaire

import android.content.DialogInterface
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitesActivityTest : BancClients() {

    /** Tuile « Tournée » : les clients du jour ; Omar est pointé fermé avec un motif. */
    @Test
    fun pointerUneVisite() {
        // Ali a déjà acheté aujourd'hui : il compte comme fait.
        base().use { it.creerVente("M-000001", client(5), "especes", listOf(LigneVente(1, "Eau", 2.0, 40.0, false)), 0.0, 80.0) }
        val a = ouvrir(VisitesActivity::class.java)
        // Two clients today: one done (Ali, through his sale) and one left. After Omar is pointed,
        // the summary reads 2, 2, 0.
        assertEquals(a.getString(R.string.visites_resume, 2, 1, 1), a.texte(R.id.texte_resume))
        assertTrue(a.lignes()[0].contains(a.getString(R.string.visites_vendu, "M-000001", Format.argent(80.0))))

        a.toucher("Omar")
        choisir(a.getString(R.string.visites_ferme))
        // The reason field is the only EditText under the dialog's decor view; single() fails if
        // there are none or several.
        sous(dialogue().window!!.decorView).filterIsInstance<EditText>().single().setText("Rideau baissé")
        bouton(DialogInterface.BUTTON_POSITIVE)

        val v = base().use { it.visitesDuJour() }.single()
        assertEquals(listOf(6, "u6", Visite.FERME, "Rideau baissé", EtatVente.A_ENVOYER),
            listOf(v.idClient, v.uuidClient, v.resultat, v.motif, v.etat))
        assertEquals(a.getString(R.string.visites_resume, 2, 2, 0), a.texte(R.id.texte_resume))
        assertTrue(a.lignes()[1].contains(a.getString(R.string.visites_ferme) + "  ·  Rideau baissé  ·  " +
            a.getString(R.string.visites_etat_a_envoyer)))

        // La semaine montre aussi Zora ; vendre à un client ouvre la caisse sur lui.
        a.menu(R.id.action_semaine)
        assertEquals(3, a.lignes().size)
        a.toucher("Zora")
        choisir(a.getString(R.string.visites_nouvelle_vente))
        a.suivante().let {
            assertEquals(VenteActivity::class.java.name, it.component!!.className)
            // Zora's id, 7, is passed as the client_id extra, the same extra the sale tests use to
            // open the till on a client.
            assertEquals(7, it.getIntExtra("client_id", 0))
        }
    }
}
