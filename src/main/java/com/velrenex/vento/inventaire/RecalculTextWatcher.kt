/*
 * Recomputes the balances shown in texteSoldes whenever the watched text changes. It does this by
 * passing the values fixed at construction, together with champVersement, to
 * ComptageActivity.recalculerSoldes.
 */
package com.velrenex.vento.inventaire

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class RecalculTextWatcher(
    private val texteSoldes: TextView,
    private val fournisseur: Fournisseur?,
    private val activity: ComptageActivity,
    private val total: Double,
    private val aTerme: Boolean,
    private val champVersement: EditText
) : TextWatcher {
    /**
     * Runs after the edit is applied, so the text is final when recalculerSoldes is called.
     */
    override fun afterTextChanged(s: Editable?) {
        ComptageActivity.recalculerSoldes(texteSoldes, fournisseur, activity, total, aTerme, champVersement)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
