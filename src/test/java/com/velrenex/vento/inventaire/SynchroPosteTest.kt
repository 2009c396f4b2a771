/*
 * Covers what a store device sends to the server and what it reads back, with pairing done with
 * CODE_MAGASIN before each test. sessions() builds an inventory count and a purchase and marks
 * both A_ENVOYER. Synchro.envoyerSessions then sends them, and a second catalogue refresh shows
 * their effect on stock, prices and the supplier balance. When serveur points at a dead address,
 * the sessions are deposited at the relay instead. After poste.traiterRelais runs, the next send
 * reports them as sent.
 */
package com.velrenex.vento.inventaire

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Côté magasin : catalogue, réapprovisionnement, comptages et achats envoyés au poste ou au relais. */
@RunWith(RobolectricTestRunner::class)
class SynchroPosteTest : PosteEssai() {

    @Before fun jumelerMagasin() {
        jumeler(CODE_MAGASIN)
    }

    /** Un comptage (une ligne connue, un code inconnu) et un achat de lait, prêts à partir. */
    private fun sessions(): Pair<Long, Long> {
        // Both sessions use the principal depot.
        val depot = base.depots().first { it.principal }
        val comptage = base.creerSession(TypeSession.INVENTAIRE, depot, "Rayon A", null, "", "")
        // A counted line on known product 1; the one below has id 0 and code 999, which the server
        // reports as "1 code inconnu".
        base.cumuler(comptage.id, 1, "6130000000011", "Lait UHT 1 L", 58.0, 0.0, 60.0)
        base.cumuler(comptage.id, 0, "999", "?", 2.0, 0.0, 0.0)
        val fournisseur = base.fournisseurs().first { it.nom == "Laiterie du Sahel" }
        val achat = base.creerSession(TypeSession.ACHAT, depot, "", fournisseur, "", "F-12", modePaiement = 1)
        // 48 units bought at 92, with a new sale price of 125 that the refresh must bring back.
        base.cumuler(achat.id, 1, "6130000000011", "Lait UHT 1 L", 48.0, 92.0, 60.0, prixVente = 125.0)
        // Returns the two ids as a pair so tests can destructure them.
        for (s in listOf(comptage, achat)) base.changerEtat(s.id, EtatSession.A_ENVOYER)
        return comptage.id to achat.id
    }

    @Test fun catalogueEtReappro() {
        // The refresh returns the count of products it wrote, 6 here.
        assertEquals(6, Synchro.rafraichirCatalogue(base, reglages, 1))
        assertEquals(60.0, base.produitParId(1)!!.stock, 0.0)
        assertEquals(2, base.produitParCode("eau15")!!.id)
        assertEquals(45000.0, base.fournisseurs().first { it.id == 2 }.solde, 0.0)
        val reappro = base.reappro().associate { it.idProduit to it.quantite }
        // Only products 1 and 3 have reorder suggestions, keyed by product id.
        assertEquals(mapOf(1 to 42.0, 3 to 18.0), reappro)
    }

    @Test fun comptageEtAchatEnDirect() {
        Synchro.rafraichirCatalogue(base, reglages, 1)
        val (comptage, achat) = sessions()
        val bilan = Synchro.envoyerSessions(base, reglages)
        assertEquals(2, bilan.envoyees)
        assertEquals(EtatSession.ENVOYE, base.session(comptage)!!.etat)
        assertTrue(base.session(comptage)!!.message.startsWith("2 lignes reçues, 1 code inconnu"))
        assertTrue(base.session(achat)!!.message.startsWith("1 ligne reçue"))
        Synchro.rafraichirCatalogue(base, reglages, 1)
        val lait = base.produitParId(1)!!
        // 60 in the catalogue plus the 48 bought gives 108.
        assertEquals(108.0, lait.stock, 0.0)
        assertEquals(125.0, lait.prix, 0.0)
        assertEquals(92.0, lait.prixAchat, 0.0)
        // The supplier's balance rises by 48 × 92 = 4416.
        assertEquals(45000.0 + 48 * 92, base.fournisseurs().first { it.id == 2 }.solde, 0.001)
    }

    @Test fun parLeRelaisQuandLePosteEstInjoignable() {
        Synchro.rafraichirCatalogue(base, reglages, 1)
        Synchro.rafraichirProfil(reglages)
        // The profile must provide a valid relay before the server address is made unreachable.
        assertTrue(reglages.relais.valide)
        val (comptage, achat) = sessions()
        reglages.serveur = adresseMorte()
        assertEquals(2, Synchro.envoyerSessions(base, reglages).deposees)
        assertEquals(EtatSession.DEPOSE, base.session(achat)!!.etat)
        poste.traiterRelais()
        // Once the relay has been processed, the same sessions come back as sent, with the
        // server's message.
        assertEquals(2, Synchro.envoyerSessions(base, reglages).envoyees)
        assertTrue(base.session(comptage)!!.message.startsWith("2 lignes reçues, 1 code inconnu"))
        assertEquals(EtatSession.ENVOYE, base.session(achat)!!.etat)
    }
}
