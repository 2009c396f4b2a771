package com.velrenex.vento.inventaire

/** Un dépôt de stock. */
data class Depot(val id: Int, val nom: String, val principal: Boolean)
