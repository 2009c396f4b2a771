/*
 * Shows a list of sales in a RecyclerView. remplacer swaps the whole backing list and redraws
 * every row. onCreateViewHolder inflates one row layout, and onBindViewHolder fills its four text
 * views from a Vente: the amount chip is tinted by credit status, and the state text is coloured
 * by the sale's state. A row click passes its Vente to surClic.
 */
package com.velrenex.vento.inventaire

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** La liste des ventes. */
class VentesAdapter(
    private val monnaie: String,
    private val surClic: (Vente) -> Unit
) : RecyclerView.Adapter<VentesAdapter.Vue>() {

    private val elements = mutableListOf<Vente>()

    /**
     * Copies the items rather than keeping the caller's list, then notifyDataSetChanged redraws
     * all rows at once.
     */
    fun remplacer(liste: List<Vente>) {
        elements.clear()
        elements.addAll(liste)
        notifyDataSetChanged()
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val type: TextView = v.findViewById(R.id.type)
        val titre: TextView = v.findViewById(R.id.titre)
        val detail: TextView = v.findViewById(R.id.detail)
        val etat: TextView = v.findViewById(R.id.etat)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Vue(LayoutInflater.from(parent.context).inflate(R.layout.session_item, parent, false))

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val vente = elements[position]
        val contexte = vue.itemView.context
        vue.type.text = Format.argent(vente.total) + " " + monnaie
        // Sales on credit (terme) get an orange chip, the others light green.
        vue.type.background.setTint(
            ContextCompat.getColor(contexte, if (vente.terme) R.color.orange_clair else R.color.vert_clair)
        )
        vue.titre.text = vente.reference + "  ·  " + vente.clientNom
        // temps is in seconds, so it is multiplied by 1000 for Date (90 gives 90000 ms). Only
        // hours and minutes are shown, and the credit suffix is added only when terme is true.
        vue.detail.text = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(vente.temps * 1000)) +
                "  ·  " + Pluriels.articles(contexte, vente.nbLignes) +
                if (vente.terme) "  ·  " + contexte.getString(R.string.a_terme_court) else ""
        vue.etat.text = etat(contexte, vente)
        vue.etat.setTextColor(
            ContextCompat.getColor(
                contexte,
                when (vente.etat) {
                    EtatVente.A_ENVOYER -> R.color.accent
                    EtatVente.DEPOSEE -> R.color.primaire
                    EtatVente.VERSEE -> R.color.vert
                    EtatVente.REFUSEE -> R.color.rouge
                }
            )
        )
        // The listener is set on every bind, so a recycled row reports its current sale.
        vue.itemView.setOnClickListener { surClic(vente) }
    }

    companion object {
        /** La situation dans laquelle se trouve une vente. */
        fun etat(c: Context, v: Vente): String = when (v.etat) {
            EtatVente.A_ENVOYER -> c.getString(R.string.etat_a_envoyer)
            EtatVente.DEPOSEE -> c.getString(R.string.etat_deposee)
            EtatVente.VERSEE -> c.getString(R.string.etat_versee, v.idBon)
            EtatVente.REFUSEE -> c.getString(R.string.etat_refusee, v.message)
        }
    }
}
