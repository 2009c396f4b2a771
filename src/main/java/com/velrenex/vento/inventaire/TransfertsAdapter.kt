/*
 * Shows a list of Transfert rows in a RecyclerView, one transfert_item layout per entry. remplacer
 * swaps in a new snapshot of the list, and onBindViewHolder fills each row's Vue from it. Each row
 * shows the designation, a detail line joined from several optional parts, and a signed quantity
 * whose colour follows the accepted flag.
 */
package com.velrenex.vento.inventaire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TransfertsAdapter : RecyclerView.Adapter<TransfertsAdapter.Vue>() {

    private val elements = mutableListOf<Transfert>()

    /**
     * Copies into the adapter's own list, so later changes to the caller's list are not shown;
     * redraws every row.
     */
    fun remplacer(liste: List<Transfert>) {
        elements.clear()
        elements.addAll(liste)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vue {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.transfert_item, parent, false)
        return Vue(view)
    }

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val transfert = elements[position]
        val context = vue.itemView.context

        vue.titre.text = transfert.designation

        // temps est en secondes
        val cree = if (transfert.temps > 0) {
            // Date expects milliseconds, hence ×1000; a zero or negative time gives an empty
            // string, which the blank filter then drops.
            SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(Date(transfert.temps * 1000))
        } else {
            ""
        }
        val etat = context.getString(
            if (transfert.accepte) R.string.transfert_accepte else R.string.transfert_a_accepter
        )

        // Blank parts are removed before joining, so missing fields leave no doubled separators.
        vue.detail.text = listOf(transfert.depuis, cree, transfert.remarque, etat)
            .filter { it.isNotBlank() }
            .joinToString("  ·  ")

        vue.quantite.text = "+${Format.qte(transfert.quantite)}"
        // Matches the etat text: vert when accepted, accent while awaiting acceptance.
        vue.quantite.setTextColor(
            ContextCompat.getColor(
                context,
                if (transfert.accepte) R.color.vert else R.color.accent,
            )
        )
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val titre: TextView = v.findViewById(R.id.titre)
        val detail: TextView = v.findViewById(R.id.detail)
        val quantite: TextView = v.findViewById(R.id.quantite)
    }
}
