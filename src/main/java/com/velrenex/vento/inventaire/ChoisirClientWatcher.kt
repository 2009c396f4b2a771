package com.velrenex.vento.inventaire

import android.text.Editable
import android.text.TextWatcher

/** Relance la recherche de clients saisie par saisie. */
class ChoisirClientWatcher(
    private val adaptateurClients: ClientsAdapter,
    private val activity: VenteActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * A null Editable becomes an empty query, so the client list is still refreshed on every
     * change.
     */
    override fun afterTextChanged(s: Editable?) = choisirClientLister(adaptateurClients, activity, s?.toString() ?: "")
}
