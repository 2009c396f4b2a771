package com.velrenex.vento.inventaire

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import java.time.LocalDate

/**
 * Les clients à encaisser : leur dette, leur échéance, et ce que ce téléphone a déjà encaissé chez
 * eux aujourd'hui. Le solde est en rouge quand le client est en retard.
 */
class CreancesAdapter(private val monnaie: String, private val surClic: (Client) -> Unit) :
    RecyclerView.Adapter<CartesClientsAdapter.Vue>() {

    private val elements = mutableListOf<Client>()
    private var versements: List<Versement> = emptyList()
    private var jour: LocalDate = LocalDate.now()

    /** Remplace la liste, les versements du jour et le jour de référence, puis redessine tout. */
    fun remplacer(liste: List<Client>, versementsDuJour: List<Versement>, jour: LocalDate) {
        this.versements = versementsDuJour
        this.jour = jour
        elements.clear(); elements.addAll(liste); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CartesClientsAdapter.Vue(
        LayoutInflater.from(parent.context).inflate(R.layout.client_carte, parent, false))

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: CartesClientsAdapter.Vue, position: Int) {
        val client = elements[position]
        val ctx = vue.itemView.context
        val retard = Creances.enRetard(client, jour)
        vue.initiale.text = client.nom.trim().take(1).uppercase()
        vue.titre.text = client.nom

        // Le téléphone, sinon l'adresse ; puis l'échéance ; puis les versements du jour.
        val echeance = Credit.date(client.echeance)
        vue.detail.text = listOf(
            client.tel.ifBlank { client.adresse },
            if (echeance == null) ""
            else ctx.getString(
                if (Credit.echue(client.soldeActuel, echeance, jour)) R.string.credit_echeance_depassee
                else R.string.credit_echeance_client,
                Credit.texteDate(echeance)),
            dejaEncaisse(ctx, client),
        ).filter { it.isNotBlank() }.joinToString("\n")

        vue.solde.text = ctx.getString(R.string.client_doit, Format.argent(client.soldeActuel), monnaie) +
            if (retard) "\n" + ctx.getString(R.string.recouvrement_retard) else ""
        vue.solde.setTextColor(
            if (retard) ContextCompat.getColor(ctx, R.color.rouge)
            else MaterialColors.getColor(vue.solde, com.google.android.material.R.attr.colorOnSurfaceVariant))

        vue.itemView.setOnClickListener { surClic(client) }
    }

    /** Les versements de ce client saisis aujourd'hui sur ce téléphone, et l'état du dernier. */
    private fun dejaEncaisse(ctx: Context, c: Client): String {
        // Même appariement que partout : l'id au-dessus de 1, sinon un uuid non vide.
        val siens = versements.filter {
            (it.idClient > 1 && it.idClient == c.id) || (it.uuidClient.isNotEmpty() && it.uuidClient == c.uuid)
        }
        val dernier = siens.maxByOrNull { it.temps } ?: return ""
        val etat = when (dernier.etat) {
            EtatVente.A_ENVOYER -> R.string.versement_etat_a_envoyer
            EtatVente.DEPOSEE -> R.string.versement_etat_deposee
            EtatVente.VERSEE -> R.string.versement_etat_recu
            EtatVente.REFUSEE -> R.string.versement_etat_refuse
        }
        return "${ctx.getString(R.string.versement)} : ${Format.argent(siens.sumOf { it.montant })} $monnaie" +
            "  ·  ${ctx.getString(etat)}"
    }
}
