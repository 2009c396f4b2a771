package com.velrenex.vento.inventaire

/**
 * Le détail des montants d'un encaissement
 */
class EncaisserMontants(
    val remise: Double,
    val base: Double,
    val timbre: Double,
    val total: Double,
    val versement: Double
)
