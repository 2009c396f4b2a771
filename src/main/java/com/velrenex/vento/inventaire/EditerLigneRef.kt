package com.velrenex.vento.inventaire

/** Référence vers le « editerLigne » du moment. */
internal class EditerLigneRef(private val receiver: VenteActivity) : (LigneVente) -> Unit {
    /**
     * Calls through the activity on each invoke, so its current editerLigne runs.
     */
    override fun invoke(ligne: LigneVente) = receiver.editerLigne(ligne)
}
