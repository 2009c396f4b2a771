package com.velrenex.vento.inventaire

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.LocalDate

/**
 * Recalcule toute les informations de l'encaissement dès qu'un champ change
 */
class EncaisserVeilleWatcher

    (
    private val texteTotal: TextView,
    private val activity: VenteActivity,
    private val interrupteurTimbre: MaterialSwitch,
    private val boiteCheque: View,
    private val texteBanque: View,
    private val texteRendu: TextView,
    private val client: Client?,
    private val soldeAvant: Double?,
    private val texteSoldes: TextView,
    private val echeance: LocalDate,
    private val texteCredit: TextView,
    private val champNumero: EditText,
    private val boutonValider: Button,
    private val boutonSansTicket: Button,
    private val groupe: MaterialButtonToggleGroup,
    private val champRemise: EditText,
    private val champVersement: EditText
) : TextWatcher {

    // The other two callbacks stay empty, because recalculating before the edit lands would read
    // the old text.
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    // Any field change reruns the whole calculation from every field, not just from the one that
    // was edited.
    override fun afterTextChanged(s: Editable?) = encaisserRecalculer(
        texteTotal, activity, interrupteurTimbre, boiteCheque, texteBanque, texteRendu, client, soldeAvant, texteSoldes, echeance, texteCredit,
        champNumero, boutonValider, boutonSansTicket, groupe, champRemise, champVersement
    )
}
