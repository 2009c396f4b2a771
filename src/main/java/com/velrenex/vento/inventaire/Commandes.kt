package com.velrenex.vento.inventaire

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Logique pure de l'écran des commandes.
 */
object Commandes {

    /**
     * Transforme une date du sélecteur de date (millisecondes, lues en UTC)
     * en date ISO `yyyy-MM-dd`.
     */
    fun dateDeSelecteur(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()

    /**
     * Date ISO `yyyy-MM-dd` en forme lisible (format moyen de la locale). Repli sur la
     * valeur brute si elle ne se lit pas.
     */
    fun texteDate(iso: String): String = runCatching {
        // parse throws on anything not strictly yyyy-MM-dd, including an empty string. runCatching
        // then returns the input unchanged, so a date written in another order is displayed as it
        // was stored.
        LocalDate.parse(iso).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }.getOrDefault(iso)

    /** Vrai si la commande est en cours : ni livrée, ni annulée. */
    fun enCours(statut: String): Boolean = statut !in setOf(Commande.LIVREE, Commande.ANNULEE)

    /** Vrai si [statut] est l'un des statuts connus. */
    fun connu(statut: String): Boolean = statut in setOf(
        Commande.NOUVELLE, Commande.VUE, Commande.PREPAREE, Commande.LIVREE, Commande.ANNULEE,
    )

    /** Nombre de commandes à l'état A_ENVOYER ou DEPOSEE. */
    fun aEnvoyer(commandes: List<Commande>): Int =
        commandes.count { it.etat == EtatVente.A_ENVOYER || it.etat == EtatVente.DEPOSEE }
}
