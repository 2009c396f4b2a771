/*
 * Holds a day's summary counts and totals as read-only values.
 */
package com.velrenex.vento.inventaire

class ResumeJour(
    val tickets: Int,
    val total: Double,
    val encaisse: Double,
    val aTerme: Double,
    val aEnvoyer: Int,
    val refusees: Int
)
