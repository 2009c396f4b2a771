package com.velrenex.vento.inventaire

/**
 * Droit de timbre fiscal : un timbre (en euros TTC) dû au-delà de
 * 300 € d'achat. Seuils comparés en centimes.
 */
object Timbre {
    const val SEUIL_EXONERATION = 300.0
    const val SEUIL_1_5 = 30_000.0
    const val SEUIL_2 = 100_000.0
    const val PLAFOND_ESPECES = 1_000_000.0
    const val MINIMUM = 5.0

    /** Timbre dû pour un montant TTC (€), 0.0 s'il n'est pas dû. */
    fun calculer(montantTtc: Double): Double {
        // Rounding to cents keeps exactly 300.00 € exempt despite floating-point error.
        val c = Math.round(montantTtc * 100.0)
        if (c <= Math.round(SEUIL_EXONERATION * 100)) return 0.0
        if (c > Math.round(PLAFOND_ESPECES * 100)) return 0.0
        // For example, 30,000.01 € is 3,000,001 cents: rate 1.5, 301 started tranches, so 451.5 €.
        val taux = when {
            c <= Math.round(SEUIL_1_5 * 100) -> 1.0
            c <= Math.round(SEUIL_2 * 100) -> 1.5
            else -> 2.0
        }
        // Taux appliqué par tranche entamée de 100 € (10 000 centimes).
        return maxOf(MINIMUM, (9_999 + c) / 10_000 * taux)
    }
}
