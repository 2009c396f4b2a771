package com.velrenex.vento.inventaire

/** Référence vers le « modifierQuantite » du moment. */
internal class ModifierQuantiteRef(private val receiver: VenteActivity) : (LigneVente, Double) -> Unit {
    /**
     * Calls through the activity on each invoke, so its current modifierQuantite runs.
     */
    override fun invoke(ligne: LigneVente, quantite: Double) = receiver.modifierQuantite(ligne, quantite)
}
