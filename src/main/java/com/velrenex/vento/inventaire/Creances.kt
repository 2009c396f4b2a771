package com.velrenex.vento.inventaire

import java.time.LocalDate

/** Les créances des clients : qui doit de l'argent, et qui est en retard. */
object Creances {

    /** Les clients, hors comptoir, dont le solde est dû ; les retards d'abord. */
    fun aEncaisser(clients: List<Client>, jour: LocalDate): List<Client> =
        clients.filter { !it.comptoir && it.soldeActuel > 0.005 }
            .sortedByDescending { enRetard(it, jour) }

    /** Vrai si le crédit du client est en retard au [jour] : échéance passée ou plafond dépassé. */
    fun enRetard(client: Client, jour: LocalDate): Boolean =
        Credit.enRetard(client.soldeActuel, client.plafond, Credit.date(client.echeance), jour)
}
