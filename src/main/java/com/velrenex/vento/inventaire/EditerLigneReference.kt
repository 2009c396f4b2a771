package com.velrenex.vento.inventaire

/**
 * Wraps ComptageActivity.editerLigne as a (Ligne) -> Unit; the receiver must be a ComptageActivity
 * or invoke throws.
 */
internal class EditerLigneReference(private val receiver: Any?) :
    (Ligne) -> Unit {
    override fun invoke(p1: Ligne): Unit = (receiver as ComptageActivity).editerLigne(p1)
}
