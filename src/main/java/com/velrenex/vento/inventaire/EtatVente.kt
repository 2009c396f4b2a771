/*
 * Payment states of a sale, each labelled by EtapesAdapter.etatPointage.
 */
package com.velrenex.vento.inventaire

enum class EtatVente { A_ENVOYER, DEPOSEE, VERSEE, REFUSEE }
