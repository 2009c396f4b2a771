package com.velrenex.vento.inventaire

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Effet des ventes, achats et retours sur les soldes (Soldes). */
class SoldesTest {

    @Test
    fun venteEtAchatDeplacentLeSoldeDuResteArrondi() {
        // Vente : le reste dû s'ajoute, un trop-versé vient en déduction, au centime.
        assertEquals(1070.0, Soldes.clientApres(1000.0, 100.0, 30.0), 0.0)
        assertEquals(-20.0, Soldes.effetVente(100.0, 120.0), 0.0)
        assertEquals(6.67, Soldes.effetVente(10.0, 3.333), 0.0)
        // Achat : le reste à payer s'ajoute au solde du fournisseur.
        assertEquals(650.0, Soldes.fournisseurApres(500.0, 200.0, 50.0), 0.0)
        assertEquals(500.01, Soldes.fournisseurApres(500.0, 0.014, 0.0), 0.0)
        // Mode 1 = « à terme » : rien n'est versé ; autrement le total, arrondi.
        assertTrue(Soldes.achatATerme(1))
        assertFalse(Soldes.achatATerme(0))
        assertEquals(0.0, Soldes.versementParDefaut(1, 250.0), 0.0)
        assertEquals(100.0, Soldes.versementParDefaut(4, 99.999), 0.0)
    }

    @Test
    fun retourRembourseDabordLesEspecesPuisReduitLaDette() {
        // Vente de 100 dont 50 versés : un premier retour de 30 est rendu en espèces.
        assertEquals(0.0, Soldes.detteRetour(30.0, 50.0, 0.0), 0.0)
        // Le second (40) n'a plus que 20 d'espèces à rendre : 20 viennent sur le compte.
        assertEquals(20.0, Soldes.detteRetour(40.0, 50.0, 30.0), 0.0)
        // Vente à terme sans versement : tout le retour réduit la dette.
        assertEquals(40.0, Soldes.detteRetour(40.0, 0.0, 0.0), 0.0)
        // Retours antérieurs au-delà du versement : les espèces ne deviennent pas négatives.
        assertEquals(15.0, Soldes.detteRetour(15.0, 20.0, 35.0), 0.0)
    }
}
