package com.velrenex.vento.inventaire

/** État d'une session. */
enum class EtatSession { EN_COURS, A_ENVOYER, DEPOSE, ENVOYE }
