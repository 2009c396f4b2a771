package com.velrenex.vento.inventaire

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Échéance et plafond de crédit (Credit), et les créances qui en découlent (Creances). */
class CreditTest {

    private val jour = LocalDate.of(2024, 5, 15)
    private val echue = jour.minusDays(1)

    @Test
    fun refusDUneVenteAuCredit() {
        // Le jour de l'échéance n'est pas échu ; le lendemain l'est, s'il reste un solde.
        assertFalse(Credit.echue(100.0, jour, jour))
        assertTrue(Credit.echue(100.0, echue, jour))
        assertFalse(Credit.echue(0.004, echue, jour))
        // Une vente qui n'engage rien passe toujours, même pour un client en défaut.
        assertNull(Credit.refus(900.0, 0.005, 100.0, echue, jour))
        // Échéance dépassée : refus, avant même le plafond.
        assertEquals(Credit.Refus.Echeance(echue, 900.0), Credit.refus(900.0, 10.0, 100.0, echue, jour))
        // Plafond 100, solde 60 : 40.004 passe, 40.01 est refusé.
        assertNull(Credit.refus(60.0, 40.004, 100.0, jour, jour))
        assertEquals(Credit.Refus.Plafond(60.0, 40.01, 100.0), Credit.refus(60.0, 40.01, 100.0, null, jour))
        // Plafond 0 : pas de contrôle ; échéance échue mais rien de dû : pas de refus.
        assertNull(Credit.refus(60.0, 1e6, 0.0, null, jour))
        assertNull(Credit.refus(0.0, 50.0, 0.0, echue, jour))
    }

    @Test
    fun creancesAEncaisserLesRetardsDabord() {
        fun client(id: Int, solde: Double, plafond: Double = 0.0, echeance: String = "", attente: Double = 0.0) =
            Client(id, "u$id", "C$id", "", "", solde, "", id == 1, false, attente = attente, plafond = plafond, echeance = echeance)
        val clients = listOf(
            client(1, 500.0), client(2, 50.0), client(3, 0.0), client(4, 80.0, echeance = "2024-05-10"),
            client(5, 100.0, plafond = 100.0, attente = 20.0), client(6, 30.0, attente = -30.0),
        )
        // Hors comptoir (1) et soldes nuls, attente comprise ; l'échu et le plafond dépassé (solde +
        // attente) d'abord ; le plafond 0 n'est pas un plafond.
        assertEquals(listOf(4, 5, 2), Creances.aEncaisser(clients, jour).map { it.id })
        assertFalse(Creances.enRetard(clients[3], LocalDate.of(2024, 5, 10)))
    }
}
