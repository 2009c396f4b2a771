package com.velrenex.vento.inventaire

/** Un chèque : numéro, banque et échéance. */
data class Cheque(val numero: String, val banque: String, val echeance: String)
