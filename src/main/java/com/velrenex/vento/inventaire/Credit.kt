package com.velrenex.vento.inventaire

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Règles de crédit d'un client : échéance et plafond. */
object Credit {

    private val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /** Décompose une date ISO (« yyyy-MM-dd »), null si absente ou de forme inconnue. */
    fun date(iso: String): LocalDate? = iso.trim().takeIf { it.isNotEmpty() }?.let {
        try {
            LocalDate.parse(it)
        } catch (_: Throwable) {
            null
        }
    }

    /** Libellé usuel d'une date, pour l'affichage. */
    fun texteDate(d: LocalDate): String = d.format(FORMAT)

    /** Un échéancier est échu quand la date du jour dépasse l'échéance (la date elle-même n'est pas échue). */
    fun echue(solde: Double, echeance: LocalDate?, aujourdhui: LocalDate): Boolean =
        echeance != null && aujourdhui.isAfter(echeance) && solde > 0.005

    /** Vrai si le client est en défaut : échéancier échu, ou solde au-dessus du plafond (sauf plafond désactivé à 0). */
    fun enRetard(solde: Double, plafond: Double, echeance: LocalDate?, aujourdhui: LocalDate): Boolean =
        echue(solde, echeance, aujourdhui) || auDessusDuPlafond(solde, plafond)

    /**
     * Motif du refus d'une vente au crédit, ou null si elle reste autorisée.
     *
     * N'intervient que lorsque la vente engage de l'argent ([reste] > 0).
     */
    fun refus(solde: Double, reste: Double, plafond: Double, echeance: LocalDate?, aujourdhui: LocalDate): Refus? {
        // A sale that commits no money (reste at most half a cent) is never refused, even for an
        // overdue or over-limit client.
        if (reste <= 0.005) return null
        // echue is true only when echeance is non-null, so the !! here cannot fail.
        if (echue(solde, echeance, aujourdhui)) return Refus.Echeance(echeance!!, solde)
        // The 0.005 tolerance absorbs Double rounding: with plafond 100 and solde 60, a reste of
        // 40.004 passes and 40.01 is refused. A plafond of 0 or less disables this check.
        if (plafond > 0 && solde + reste > plafond + 0.005) return Refus.Plafond(solde, reste, plafond)
        return null
    }

    /** Vrai si le seul solde existant dépasse déjà le plafond. */
    fun auDessusDuPlafond(solde: Double, plafond: Double): Boolean = plafond > 0 && solde > plafond + 0.005

    sealed class Refus {
        /** L'échéancier du client est échu. */
        data class Echeance(val echeance: LocalDate, val solde: Double) : Refus()

        /** La vente ferait dépasser le plafond du client. */
        data class Plafond(val solde: Double, val reste: Double, val plafond: Double) : Refus()
    }
}
