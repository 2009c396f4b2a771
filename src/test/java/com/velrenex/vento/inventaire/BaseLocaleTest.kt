/*
 * Checks counting and purchase sessions on `BaseLocale`. Each test starts on a freshly deleted
 * database, creates sessions, adds lines with `cumuler` or sets them with `fixerLigne`, then reads
 * back the lines and session totals. The tests also cover loading a supplier's replenishment into
 * a session, the effective payment by payment mode, the state changes that decide what is queued
 * for sending, and deletion.
 */
package com.velrenex.vento.inventaire

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sessions de comptage et d'achat, et leurs lignes, sur la base locale. */
@RunWith(RobolectricTestRunner::class)
class BaseLocaleTest {

    private lateinit var base: BaseLocale

    @Before
    fun ouvrir() {
        // Deleting the database before each test keeps sessions and lines from leaking between
        // tests.
        RuntimeEnvironment.getApplication().deleteDatabase("vento_inventaire.db")
        base = BaseLocale(RuntimeEnvironment.getApplication())
    }

    @After
    fun fermer() = base.close()

    @Test
    fun cumulerAdditionneSurUneSeuleLigneParProduitOuCode() {
        val s = base.creerSession(TypeSession.INVENTAIRE, Depot(3, "Central", true), " A1 ", null, "", "")
        val l = base.cumuler(s.id, 10, "abc1", "Stylo", 2.0, 5.0, 40.0, prixVente = 8.0)
        // Même produit : la quantité s'ajoute ; prix nuls, désignation vide et stock ne remplacent rien.
        val l2 = base.cumuler(s.id, 10, "", "", 3.0, 0.0, 99.0)
        assertEquals(l.id, l2.id)
        // The quantity adds up, 2 + 3 = 5; the purchase price of 0 keeps 5, and the selling price
        // keeps 8.
        assertEquals(listOf(5.0, 5.0, 8.0, 40.0), listOf(l2.quantite, l2.prixAchat, l2.prixVente, l2.stock))
        assertEquals("Stylo", l2.designation)
        base.cumuler(s.id, 10, "", "Stylo bleu", 1.5, 6.0, 0.0).let {
            // 5 + 1.5 = 6.5; a non-zero purchase price of 6 replaces 5, and the selling price, not
            // passed, stays 8.
            assertEquals(listOf(6.5, 6.0, 8.0), listOf(it.quantite, it.prixAchat, it.prixVente))
            assertEquals("Stylo bleu", it.designation)
        }
        // Produit inconnu : une ligne par code, casse et espaces ignorés.
        val i = base.cumuler(s.id, 0, " xy9 ", "Inconnu", 1.0, 2.0, 0.0)
        // Product id 0 is the unknown-product case, grouped by its normalised code.
        assertEquals(i.id, base.cumuler(s.id, 0, "XY9", "", 1.0, 0.0, 0.0).id)
        assertNotEquals(i.id, base.cumuler(s.id, 0, "XY8", "", 4.0, 0.0, 0.0).id)

        val lue = base.session(s.id)!!
        // Three lines: product 10, code XY9 and code XY8.
        assertEquals(3, lue.nbLignes)
        assertEquals(6.5 + 2.0 + 4.0, lue.totalQuantite, 1e-9)
        // The amount is quantity times purchase price: 6.5 × 6 + 2 × 2 = 43. XY8 has a price of 0
        // and adds nothing; XY9 kept 2 because its second price was 0.
        assertEquals(6.5 * 6.0 + 2.0 * 2.0, lue.totalMontant, 1e-9)
    }

    @Test
    fun fixerLigneEtReapproFixentLaQuantite() {
        val s = base.creerSession(TypeSession.ACHAT, null, "", Fournisseur(4, "Sonelec"), "", "F-12")
        val l = base.cumuler(s.id, 10, "abc1", "Stylo", 2.0, 5.0, 40.0, prixVente = 8.0)
        base.fixerLigne(l.id, 7.0, 6.0, null)
        val fixee = base.ligne(l.id)!!
        // Unlike `cumuler`, `fixerLigne` sets the values: quantity and price are replaced, and the
        // selling price falls to 0 here.
        assertEquals(listOf(7.0, 6.0, 0.0), listOf(fixee.quantite, fixee.prixAchat, fixee.prixVente))
        assertEquals("Stylo", fixee.designation)

        // Réappro du fournisseur 4 chargé sur la session : la ligne présente est fixée à la
        // quantité proposée et garde son prix de vente, les autres sont ajoutées.
        base.fixerLigne(l.id, 8.0, 6.0, null, 9.5)
        base.remplacerReappro(Catalogue.reappro("""{"lignes":[
            {"id":10,"code":"ABC1","designation":"Stylo","quantite":12,"prix_achat":4.5,"id_fournisseur":4},
            {"id":11,"code":"G1","designation":" Gomme ","quantite":3,"prix_achat":1,"stock":2,"id_fournisseur":4},
            {"id":12,"quantite":0,"id_fournisseur":4},
            {"id":13,"quantite":5,"id_fournisseur":9}]}"""))
        // Only 2 lines count: id 12 has a quantity of 0, and id 13 belongs to supplier 9.
        assertEquals(2, Reappro.charger(base, s.id, 4))
        val lignes = base.lignes(s.id).associateBy { it.idProduit }
        assertEquals(setOf(10, 11), lignes.keys)
        // The quantity and price come from the replenishment, while the 9.5 set by the previous
        // `fixerLigne` is kept.
        assertEquals(listOf(12.0, 4.5, 9.5), lignes[10]!!.let { listOf(it.quantite, it.prixAchat, it.prixVente) })
        assertEquals(listOf(3.0, 2.0), lignes[11]!!.let { listOf(it.quantite, it.stock) })
        // The supplier's designation " Gomme " is trimmed.
        assertEquals("Gomme", lignes[11]!!.designation)
    }

    @Test
    fun etatsEtVersementDUneSession() {
        // Payment mode 1 is the on-credit purchase that the test below checks.
        val s = base.creerSession(TypeSession.ACHAT, null, "", null, " Divers ", "", modePaiement = 1)
        val t = base.creerSession(TypeSession.INVENTAIRE, null, "", null, "", "")
        base.cumuler(s.id, 10, "abc1", "Stylo", 2.0, 50.0, 0.0)
        // Achat à terme : aucun versement, même saisi ; sinon le saisi, plafonné au total ;
        // non saisi (-1) : le total.
        base.fixerVersement(s.id, 120.0)
        // 120 was entered, but on credit the effective payment is 0.
        assertEquals(0.0, base.session(s.id)!!.versementEffectif(100.0), 0.0)
        base.fixerModePaiement(s.id, 0)
        // In mode 0, the entered 120 is capped at the total of 100.
        assertEquals(100.0, base.session(s.id)!!.versementEffectif(100.0), 0.0)
        // Session `t` never had a payment entered, so it pays its whole total.
        assertEquals(99.5, base.session(t.id)!!.versementEffectif(99.5), 0.0)

        base.changerEtat(s.id, EtatSession.A_ENVOYER, "hors ligne")
        assertEquals(listOf(s.id), base.sessionsAEnvoyer().map { it.id })
        // `A_ENVOYER` keeps the send time at 0 and stores the given message.
        base.session(s.id)!!.let { assertEquals(0L, it.envoye); assertEquals("hors ligne", it.message) }
        // Seul ENVOYE date l'envoi ; le message est remplacé (vidé par défaut).
        base.changerEtat(s.id, EtatSession.ENVOYE)
        base.session(s.id)!!.let { assertTrue(it.envoye > 0); assertEquals("", it.message) }
        assertTrue(base.sessionsAEnvoyer().isEmpty())

        // Deleting a session also removes its lines, as the last check shows.
        base.supprimerSession(s.id)
        assertEquals(null, base.session(s.id))
        assertTrue(base.lignes(s.id).isEmpty())
    }
}
