package com.velrenex.vento.inventaire

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps ComptageActivity.editerLigne as a (Ligne) -> Unit; the receiver must be a ComptageActivity
 * or invoke throws.
 */
internal class EditerLigneReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ComptageActivity::class.java, "editerLigne", "editerLigne(Lcom/velrenex/vento/inventaire/Ligne;)V", 0),
    (Ligne) -> Unit {
    override fun invoke(p1: Ligne): Unit = (receiver as ComptageActivity).editerLigne(p1)
}
