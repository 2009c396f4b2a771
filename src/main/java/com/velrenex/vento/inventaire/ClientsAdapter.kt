package com.velrenex.vento.inventaire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * La liste des clients d'un choix : nom (marqué s'il vient d'être créé sur l'appareil), puis
 * téléphone, code, adresse et solde. [surClic] reçoit le client touché, [surLongClic] l'appui
 * long.
 */
class ClientsAdapter(
    private val monnaie: String,
    private val surClic: (Client) -> Unit
) : RecyclerView.Adapter<ClientsAdapter.Vue>() {

    /** Appui long sur un client ; rien quand il est nul. */
    var surLongClic: ((Client) -> Unit)? = null

    private val elements = mutableListOf<Client>()

    fun remplacer(liste: List<Client>) {
        elements.clear(); elements.addAll(liste); notifyDataSetChanged()
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val titre: TextView = v.findViewById(R.id.titre)
        val detail: TextView = v.findViewById(R.id.detail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Vue(
        LayoutInflater.from(parent.context).inflate(R.layout.client_item, parent, false))

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val client = elements[position]
        val ctx = vue.itemView.context
        vue.titre.text = if (client.nouveau)
            "${client.libelle}  ·  ${ctx.getString(R.string.client_nouveau)}" else client.libelle
        // Solde : montant dû ou avoir, rien s'il est nul.
        val solde = when {
            client.soldeActuel > 0.005 ->
                ctx.getString(R.string.client_doit, Format.argent(client.soldeActuel), monnaie)
            client.soldeActuel < -0.005 ->
                ctx.getString(R.string.client_avoir, Format.argent(-client.soldeActuel), monnaie)
            else -> ""
        }
        vue.detail.text = listOf(client.tel, client.code, client.adresse, solde)
            .filter { it.isNotBlank() }.joinToString("  ·  ")
        vue.detail.visibility = if (vue.detail.text.isEmpty()) View.GONE else View.VISIBLE
        vue.itemView.setOnClickListener { surClic(client) }
        vue.itemView.setOnLongClickListener {
            val action = surLongClic ?: return@setOnLongClickListener false
            action(client)
            true
        }
    }
}
