package com.velrenex.vento.inventaire

/** Situation d'un client gardée sur le poste, avec l'heure de sa réception (secondes). */
data class SituationGardee(val situation: SituationClient, val recu: Long)
