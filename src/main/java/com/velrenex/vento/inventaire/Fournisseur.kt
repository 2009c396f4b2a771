package com.velrenex.vento.inventaire

/** Un fournisseur (entité) : son nom et son solde. */
data class Fournisseur(
    val id: Int,
    val nom: String,
    val solde: Double = 0.0,
)
