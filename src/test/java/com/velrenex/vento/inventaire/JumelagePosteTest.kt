package com.velrenex.vento.inventaire

import java.io.IOException
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JumelagePosteTest : PosteEssai() {

    @Test fun jumelageParAdresseEtCode() {
        assertEquals(200, jumeler(CODE_MAGASIN).statut)
        assertTrue(reglages.jumele)
        assertEquals("Supérette des Oliviers", reglages.magasin)
        assertTrue(reglages.profil.module("inventaire"))
        assertEquals(1, base.depots().first { it.principal }.id)
        jumeler(CODE_VENDEUR)
        assertTrue(reglages.vendeur)
        assertEquals(2, reglages.profil.depot)
    }

    @Test fun codeFauxPuisTropEssais() {
        val r = jumeler("000000")
        assertEquals(403, r.statut)
        assertFalse(reglages.jumele)
        repeat(4) { jumeler("111111") }
        assertEquals(429, jumeler(CODE_MAGASIN).statut)
    }

    @Test fun jumelageDesactive() {
        poste.jumelageActif = false
        assertEquals(404, jumeler(CODE_MAGASIN).statut)
    }

    @Test fun revocationConfirmeeSur401() {
        jumeler(CODE_VENDEUR)
        assertFalse(Revocation.confirmee(reglages))
        poste.revoquer(reglages.jeton)
        assertTrue(Revocation.confirmee(reglages))
        assertTrue(SynchroVentes.synchroniser(base, reglages).rejumelage)
    }

    @Test fun pasDeRevocationSurErreurReseau() {
        jumeler(CODE_MAGASIN)
        reglages.serveur = adresseMorte()
        assertFalse(Revocation.confirmee(reglages))
    }

    @Test fun decouverteDuPoste() {
        Decouverte.adresses = listOf(InetAddress.getLoopbackAddress())
        try {
            val trouve = Decouverte.chercher(poste.port, 3000)!!
            assertEquals("http://127.0.0.1:${poste.port}", trouve.adresse)
            assertEquals("Supérette des Oliviers", trouve.magasin)
        } finally { Decouverte.adresses = emptyList() }
    }

    @Test fun miseAJourAnnonceePuisRefusee() {
        val avant = MiseAJour.serveur
        MiseAJour.serveur = "http://127.0.0.1:${poste.port}/maj"
        try {
            val m = MiseAJour.verifier()!!
            assertTrue(m.plusRecente)
            val e = assertThrows(IOException::class.java) { MiseAJour.telechargerApk(RuntimeEnvironment.getApplication(), m) {} }
            assertEquals("signature incorrecte", e.message)
        } finally { MiseAJour.serveur = avant }
    }
}
