package com.velrenex.vento.inventaire

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale

/// Les clients attendus pour un livreur un jour donné — la « tournée du jour ».
object TourneeJour {
    /// Valeur du champ jour quand un client est prévu tous les jours.
    const val CHAQUE_JOUR = 8

    /**
     * 1 to 7 follow DayOfWeek.value and 8 means every day. 0, negative values and values above 8
     * are never planned.
     */
    fun prevu(jourClient: Int, jour: DayOfWeek): Boolean {
        if (jourClient == CHAQUE_JOUR) return true
        if (jourClient !in 1..7) return false
        return jourClient == jour.value // DayOfWeek.MONDAY.value == 1
    }

    /// Clients prévus pour [jour], dans l'ordre de passage.
    /// Les comptoirs sont exclus de la checklist.
    fun duJour(clients: List<Client>, jour: DayOfWeek): List<Client> =
        clients
            .filter { !it.comptoir && prevu(it.jour, jour) }
            .sortedWith(ordre())

    /// Tous les clients ayant un jour de tournée, triés par jour (« tous les jours »
    /// en tête) puis dans l'ordre de passage.
    fun semaine(clients: List<Client>): List<Client> =
        clients
            .filter { !it.comptoir && it.jour in 1..CHAQUE_JOUR }
            .sortedWith(compareBy<Client> { if (it.jour == CHAQUE_JOUR) 0 else it.jour }.then(ordre()))

    /**
     * An ordre of 0 or less means no position, so the client sorts after all positioned ones. Ties
     * sort by name with Locale.ROOT, so the order does not depend on the device language.
     */
    private fun ordre(): Comparator<Client> =
        compareBy<Client> { if (it.ordre <= 0) Int.MAX_VALUE else it.ordre }
            .thenBy { it.nom.lowercase(Locale.ROOT) }

    /// Une ligne de la checklist, croisée avec ce qui a déjà été saisi aujourd'hui.
    data class Etape(val client: Client, val vente: Vente?, val visite: Visite?) {
        /**
         * The step stays "to visit" until a sale or a visit is matched to its client.
         */
        val aVisiter get() = vente == null && visite == null
    }

    /// Croise la tournée avec les saisies du jour pour ce livreur.
    /// L'appariement se fait sur l'id serveur, sinon sur l'uuid, pour qu'un
    /// client déjà noté ne réapparaisse pas comme « à visiter ».
    fun etapes(clients: List<Client>, ventes: List<Vente>, visites: List<Visite>): List<Etape> =
        clients.map { c ->
            Etape(
                c,
                ventes.firstOrNull { memeClient(it.idClient, it.uuidClient, c) },
                visites.firstOrNull { memeClient(it.idClient, it.uuidClient, c) },
            )
        }

    /**
     * Only ids above 1 are matched. Otherwise a non-empty uuid must be equal.
     */
    private fun memeClient(id: Int, uuid: String, c: Client): Boolean =
        (id > 1 && id == c.id) || (uuid.isNotEmpty() && uuid == c.uuid)

    /// 1 = lundi … 7 = dimanche, même numérotation que le champ `jour` du client.
    fun jourSemaine(date: LocalDate = LocalDate.now()): DayOfWeek = date.dayOfWeek
}
