/*
 * Displays client cards in a RecyclerView and forwards a tapped client to the `surClic` callback.
 * `remplacer` swaps in a new client list together with the `passages` map, then redraws every row.
 * `onBindViewHolder` reads both. For each row it shows the name's initial, the name, a subtitle
 * built from the location or phone plus the last visit, and a balance line. The balance line is
 * coloured red when `Credit.enRetard` flags the client or the client owes money.
 */
package com.velrenex.vento.inventaire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import java.time.LocalDate

// ===== Liste des clients =====

class CartesClientsAdapter(private val monnaie: String, private val surClic: (Client) -> Unit) :
    RecyclerView.Adapter<CartesClientsAdapter.Vue>() {

    /**
     * Owned by the adapter and rebuilt in place by `remplacer`; positions index straight into it.
     */
    private val elements = mutableListOf<Client>()
    private var passages: Map<String, Long> = emptyMap()

    /**
     * The map is stored before `notifyDataSetChanged`, so the redraw already sees the new visits.
     */
    fun remplacer(liste: List<Client>, passages: Map<String, Long>) {
        this.passages = passages
        elements.clear(); elements.addAll(liste); notifyDataSetChanged()
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val initiale: TextView = v.findViewById(R.id.initiale)
        val titre: TextView = v.findViewById(R.id.titre)
        val detail: TextView = v.findViewById(R.id.detail)
        val solde: TextView = v.findViewById(R.id.solde)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Vue(
        LayoutInflater.from(parent.context).inflate(R.layout.client_carte, parent, false))

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val client = elements[position]
        val ctx = vue.itemView.context
        // A blank name gives an empty initial, because `take(1)` of "" is "".
        vue.initiale.text = client.nom.trim().take(1).uppercase()
        vue.titre.text = client.nom

        // Sous-titre : adresse et secteur (ou téléphone à défaut) + dernier passage.
        val passage = dernierPassageDe(passages, client)
        // Example: address "" and sector "Nord" gives "Nord"; both blank falls back to `tel`. If
        // the phone is blank too, the final filter drops that line and only the visit line
        // remains.
        vue.detail.text = listOf(
            listOf(client.adresse, client.secteur).filter { it.isNotBlank() }
                .joinToString(" · ").ifEmpty { client.tel },
            if (passage > 0) ctx.getString(R.string.client_vu_le, Format.date(passage * 1000))
            else ctx.getString(R.string.client_jamais_vu)
        ).filter { it.isNotBlank() }.joinToString("\n")

        // Solde : montant dû ou avoir, rien s'il est nul.
        vue.solde.text = when {
            // The ±0.005 band absorbs rounding, so a balance of 0.004 shows no text at all.
            client.soldeActuel > 0.005 ->
                ctx.getString(R.string.client_doit, Format.argent(client.soldeActuel), monnaie)
            client.soldeActuel < -0.005 ->
                ctx.getString(R.string.client_avoir, Format.argent(-client.soldeActuel), monnaie)
            else -> ""
        }
        val alerte = Credit.enRetard(client.soldeActuel, client.plafond,
            Credit.date(client.echeance), LocalDate.now())
        // A credit balance (negative) keeps the theme colour unless `alerte` is true.
        vue.solde.setTextColor(
            if (alerte || client.soldeActuel > 0.005) ContextCompat.getColor(ctx, R.color.rouge)
            else MaterialColors.getColor(vue.solde, com.google.android.material.R.attr.colorOnSurfaceVariant))

        // The listener is reset on every bind, so a recycled view always reports its current
        // client.
        vue.itemView.setOnClickListener { surClic(client) }
    }
}
