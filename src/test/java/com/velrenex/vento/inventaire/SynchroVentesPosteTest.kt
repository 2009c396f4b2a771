/*
 * Covers a seller device's sync: what SynchroVentes.synchroniser sends to the server or to its
 * relay, and what it reads back. Before each test the device is paired with CODE_VENDEUR and given
 * its first sync. Each test records sales, payments, visits, orders, returns or transfer receipts
 * in the local base and runs synchro. It then checks the counts in the result, the states stored
 * for each record, product stock and client balances. synchro also fails the test if the server
 * asks for pairing again.
 */
package com.velrenex.vento.inventaire

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Côté vendeur : ce que la synchro dépose au poste (ou au relais) et ce qu'elle en relit. */
@RunWith(RobolectricTestRunner::class)
class SynchroVentesPosteTest : PosteEssai() {

    @Before fun jumelerVendeur() {
        jumeler(CODE_VENDEUR)
        SynchroVentes.premiereSynchro(base, reglages)
    }

    private fun client(id: Int) = base.clientParId(id)!!
    private fun stock(id: Int) = base.produitParId(id)!!.stock

    /** Une ligne au prix que l'application donne au client, sauf prix imposé. */
    private fun ligne(id: Int, q: Double, c: Client, prix: Double? = null): LigneVente {
        val p = base.produitParId(id)!!
        // Uses the first element of Ventes.prixPour for this product, client, quantity and today,
        // unless a price is forced.
        return LigneVente(id, p.designation, q, prix ?: Ventes.prixPour(p, c, q, LocalDate.now()).first, false)
    }

    private fun vendre(c: Client, vararg lignes: LigneVente, versement: Double = 0.0, commande: String = "") =
        base.creerVente(Ventes.reference(reglages.profil.codeDepot, base.prochainNumeroTicket()), c,
            Ventes.MODE_TERME, lignes.toList(), 0.0, versement, commande = commande)

    /**
     * Every sync in these tests must run without needing to pair again.
     */
    private fun synchro() = SynchroVentes.synchroniser(base, reglages).also { assertFalse(it.rejumelage) }

    @Test fun venteVerseeSortDuStockEtChargeLeClient() {
        val v = vendre(client(2), ligne(2, 6.0, client(2)), versement = 100.0)
        // 6 units at client 2's price of 38 give 228.
        assertEquals(228.0, v.total, 0.0)
        val b = synchro()
        assertEquals(SynchroVentes.Canal.WIFI, b.canal)
        assertEquals(1, b.versees)
        val recue = base.vente(v.uuid)!!
        assertEquals(EtatVente.VERSEE, recue.etat)
        assertTrue(recue.idBon > 0)
        // 48 - 6 = 42. stockLocal adds no further deduction for a sale the server has already
        // accepted.
        assertEquals(42.0, stock(2), 0.0)
        assertEquals(42.0, base.stockLocal(2, stock(2)), 0.0)
        // 18500 + 228 sold - 100 paid = 18628.
        assertEquals(18628.0, client(2).solde, 0.001)
        synchro()   // l'état, relu en tête de passage, compte maintenant la vente
        assertEquals(228.0, reglages.objectif!!.realise, 0.0)
    }

    @Test fun venteRefuseeAuMauvaisPrix() {
        // A forced price of 30 instead of 38 makes the server refuse the sale, with a message that
        // mentions the price.
        val v = vendre(client(2), ligne(2, 6.0, client(2), prix = 30.0))
        val b = synchro()
        assertEquals(1, b.refusees)
        assertEquals(EtatVente.REFUSEE, base.vente(v.uuid)!!.etat)
        assertTrue(base.vente(v.uuid)!!.message.contains("prix"))
        // A refused sale leaves stock at 48 and the balance at 18500.
        assertEquals(48.0, stock(2), 0.0)
        assertEquals(18500.0, client(2).solde, 0.001)
    }

    @Test fun versementVisiteEtSituation() {
        base.noterVersement(client(2), 500.0, "espèces")
        base.noterVisite(client(4), "absent", "fermé")
        val b = synchro()
        assertEquals(1, b.versements)
        assertEquals(1, b.visites)
        // 18500 - 500 paid.
        assertEquals(18000.0, client(2).solde, 0.001)
        val jour = LocalDate.now()
        // From 29 days ago to today, both ends included: a 30-day statement.
        val r = ClientVento(reglages.serveur, reglages.jeton).situation(2, jour.minusDays(29).toString(), jour.toString())
        val s = Ventes.situation(r.json)
        // The balance before the period excludes today's payment, which is the only movement.
        assertEquals(18500.0, s.soldeAvant, 0.0)
        assertEquals(500.0, s.totalVersements, 0.0)
        assertEquals(18000.0, s.mouvements.single().solde, 0.0)
    }

    @Test fun commandeNumeroteeEtLivraison() {
        val cmd = base.creerCommande("CC1-000001", client(4), listOf(ligne(2, 10.0, client(4))), "2026-12-20", "")
        assertEquals(1, synchro().commandes)
        assertTrue(base.commandeParUuid(cmd.uuid)!!.numero > 0)
        // Syncing the order creates a single delivery to fulfil.
        val livraison = base.livraisons().single()
        // The sale is linked to the delivery by its uuid; once accepted and synced again, the
        // delivery is no longer stored.
        vendre(client(3), ligne(2, 12.0, client(3)), commande = livraison.uuid)
        assertEquals(1, synchro().versees)
        synchro()
        assertNull(base.livraison(livraison.uuid))
    }

    @Test fun retourEtTransfert() {
        base.creerRetour(listOf(ligne(2, 6.0, client(1))))
        base.creerRetour(listOf(ligne(1, 4.0, client(1))), 3, "Réserve")
        assertEquals(2, synchro().retours)
        assertTrue(base.retours().all { it.etat == EtatVente.VERSEE })
        // Product 2 loses the 6 returned, 48 → 42; product 1 loses 4, 24 → 20.
        assertEquals(42.0, stock(2), 0.0)
        assertEquals(20.0, stock(1), 0.0)
    }

    @Test fun retourClientSurUnBonVerse() {
        val v = vendre(client(2), ligne(1, 12.0, client(2)))
        // 12 units at 112 give 1344.
        assertEquals(1344.0, v.total, 0.0)
        synchro()
        base.creerRetourClient(base.vente(v.uuid)!!, listOf(ligne(1, 2.0, client(2), prix = 112.0)))
        assertEquals(1, synchro().retoursClients)
        assertTrue(base.retoursClientsParEtat(EtatVente.VERSEE).single().idRetour > 0)
        // The client's balance takes the 1344 sale minus the 2 × 112 = 224 returned.
        assertEquals(18500.0 + 1344 - 224, client(2).solde, 0.001)
        // 24 - 12 sold + 2 taken back = 14.
        assertEquals(14.0, stock(1), 0.0)
    }

    @Test fun transfertEntrantAccuse() {
        // The first sync left incoming transfer 501 pending.
        assertEquals(501L, base.transfertsEnAttente().single().id)
        base.accepterTransferts(listOf(501L))
        assertEquals(1, synchro().accuses)
        // Accepting it adds 12 to product 1: 24 → 36.
        assertEquals(36.0, stock(1), 0.0)
    }

    @Test fun parLeRelaisQuandLePosteEstInjoignable() {
        reglages.serveur = adresseMorte()
        // The client exists only locally, so the relay pass must create it before the sale.
        val nouveau = base.creerClient("Kiosque Nour", "0551 00 00 05", "Cité")
        val v = vendre(nouveau, ligne(2, 6.0, nouveau))
        val b = synchro()
        assertEquals(SynchroVentes.Canal.RELAIS, b.canal)
        // With the server unreachable, the sale is deposited at the relay, not sent.
        assertEquals(1, b.deposees)
        poste.traiterRelais()
        val b2 = synchro()
        assertEquals(1, b2.clients)
        assertEquals(1, b2.versees)
        // After the relay is processed, the local client has the id given by the server.
        assertTrue(base.clientParUuid(nouveau.uuid)!!.id > 0)
        assertEquals(42.0, stock(2), 0.0)
    }
}
