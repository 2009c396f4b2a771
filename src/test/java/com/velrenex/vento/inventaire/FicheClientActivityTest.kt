/*
 * Opens FicheClientActivity with the client_id and client_uuid extras on the BancClients data. It
 * covers a client in debt, one past the due date, one owing nothing, and ids that lead nowhere. A
 * visit and an order written before opening supply the last-visit line and the purchase habits.
 * Each button is clicked and the intent it starts is read back with suivante(), so the test fixes
 * the extras that every target screen receives.
 */
package com.velrenex.vento.inventaire

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FicheClientActivityTest : BancClients() {

    /**
     * The uuid defaults to an empty string, which the past-due case uses.
     */
    private fun fiche(id: Int, uuid: String = ""): FicheClientActivity = ouvrir(FicheClientActivity::class.java,
        Intent(app, FicheClientActivity::class.java).putExtra("client_id", id).putExtra("client_uuid", uuid))

    /** La fiche d'Ali : solde, crédit, identifiants, passage ; chaque geste ouvre le bon écran. */
    @Test
    fun soldeCreditEtGestes() {
        base().use {
            it.noterVisite(client(5), Visite.SANS_VENTE, "")
            it.creerCommande("M-C1", client(5), listOf(LigneVente(2, "Savon", 30.0, 25.0, false)), "", "")
        }
        val f = fiche(5, "u5")
        assertEquals("Ali", f.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).title)
        assertEquals(argent(1000.0), f.texte(R.id.fiche_solde))
        // Ali's credit line shows his limit of 1200 in DA.
        assertEquals(f.getString(R.string.credit_plafond_client, Format.argent(1200.0), "DA"), f.texte(R.id.fiche_credit))
        assertEquals("RC R1  ·  NIF N1", f.texte(R.id.fiche_fiscal))
        // The visit noted just before means the last-visit line no longer reads "never".
        assertFalse(f.texte(R.id.fiche_passage) == f.getString(R.string.fiche_jamais))
        assertEquals(f.getString(R.string.fiche_encaisser, Format.argent(1000.0), "DA"), f.texte(R.id.btn_encaisser))

        // Ses habitudes : 30 savons, soit 2 cartons et 6 unités.
        val q = "30 (" + f.getString(R.string.colis_cartons_unites, 2, "6") + ")"
        assertEquals("Savon|" + f.getString(R.string.fiche_habitude_detail, 1, q, q),
            textes(f.findViewById(R.id.liste_habitudes)))
        f.findViewById<View>(R.id.btn_reprendre).performClick()
        // Resuming is offered because Ali has a past purchase, unlike Omar below.
        assertTrue(f.suivante().getBooleanExtra("reprendre", false))

        f.findViewById<View>(R.id.btn_vendre).performClick()
        f.suivante().let {
            assertEquals(VenteActivity::class.java.name, it.component!!.className)
            // Selling passes the id and uuid with commande=false, while the order button sends
            // commande=true.
            assertEquals(listOf(5, "u5", false), listOf(it.getIntExtra("client_id", 0), it.getStringExtra("client_uuid"),
                it.getBooleanExtra("commande", false)))
        }
        f.findViewById<View>(R.id.btn_commande).performClick()
        assertTrue(f.suivante().getBooleanExtra("commande", false))
        f.findViewById<View>(R.id.btn_encaisser).performClick()
        f.suivante().let {
            assertEquals(RecouvrementActivity::class.java.name, it.component!!.className)
            // Collecting passes only the numeric id, under RecouvrementActivity.EXTRA_CLIENT_ID.
            assertEquals(5, it.getIntExtra(RecouvrementActivity.EXTRA_CLIENT_ID, 0))
        }
        f.menu(R.id.action_situation)
        f.suivante().let {
            assertEquals(SituationClientActivity::class.java.name, it.component!!.className)
            // The account statement gets id, name and phone, 5, "Ali" and "0550".
            assertEquals(listOf(5, "Ali", "0550"), listOf(it.getIntExtra("client_id", 0),
                it.getStringExtra("client_nom"), it.getStringExtra("client_tel")))
        }
    }

    /** Échéance dépassée, rien à reprendre sans achat, et un client disparu ferme la page. */
    @Test
    fun retardRepriseEtClientInconnu() {
        val f = fiche(6)
        // Omar's due date has passed, so the credit line shows that date in red, and with no
        // purchase the resume button gives way to the no-purchase note.
        assertEquals(f.getString(R.string.credit_echeance_depassee, "01/01/2020"), f.texte(R.id.fiche_credit))
        assertEquals(f.getColor(R.color.rouge), f.findViewById<android.widget.TextView>(R.id.fiche_credit).currentTextColor)
        assertEquals(View.GONE, f.findViewById<View>(R.id.btn_reprendre).visibility)
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.aucun_achat).visibility)
        // Zora ne doit rien : pas d'encaissement, et pas de porte relevée pour « Y aller ».
        val z = fiche(7, "u7")
        // Zora owes nothing, so the collect button is hidden.
        assertEquals(View.GONE, z.findViewById<View>(R.id.btn_encaisser).visibility)
        z.findViewById<View>(R.id.btn_appeler).performClick()
        // Calling a client with no phone only shows a toast.
        assertEquals(z.getString(R.string.fiche_sans_tel), ShadowToast.getTextOfLatestToast())
        assertTrue(fiche(99).isFinishing)
        // Both an unknown id (99) and id 1 make the record close at once.
        assertTrue(fiche(1).isFinishing)
        // None of Zora's gestures above started a screen.
        assertEquals(null, shadowOf(z).nextStartedActivity)
    }
}
