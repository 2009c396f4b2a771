package com.velrenex.vento.inventaire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Les lignes d'une vente. [remplacer] reconstruit tout, et [surClic] reçoit la ligne touchée.
 *
 * Quand [retour] est vrai, on n'affiche ni prix ni total, seulement les colis et les numéros de série.
 *
 * [colissage] rend, pour un produit donné, la valeur passée à [Distribution.colis] avec la quantité.
 * Les colis ne s'affichent que s'il y a au moins un carton.
 */
class LignesVenteAdapter(
    private val monnaie: String,
    private val surQuantite: (LigneVente, Double) -> Unit,
    private val surClic: (LigneVente) -> Unit,
    private val colissage: (idProduit: Int) -> Double = { 0.0 },
) : RecyclerView.Adapter<LignesVenteAdapter.Vue>() {

    private var retour = false
    // This is a private copy, so the caller's list can change without affecting the rows until
    // remplacer is called.
    private val elements = ArrayList<LigneVente>()

    fun remplacer(liste: List<LigneVente>, retour: Boolean) {
        this.retour = retour
        // Every row is rebound, because the retour flag changes how all rows look, not just the
        // rows whose data changed.
        elements.clear(); elements.addAll(liste); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Vue(LayoutInflater.from(parent.context).inflate(R.layout.ligne_vente_item, parent, false))

    override fun getItemCount() = elements.size

    override fun onBindViewHolder(vue: Vue, position: Int) {
        val ligne = elements[position]
        val ctx = vue.itemView.context
        vue.designation.text = ligne.designation
        vue.quantite.text = Format.qte(ligne.quantite)
        val series = if (ligne.numSeries.isEmpty()) "" else
            ctx.getString(R.string.serie_ligne, ligne.numSeries.joinToString(", "))
        // With the default colissage of 0.0, colis shows only if Distribution.colis still gives
        // cartons above zero.
        val colis = Distribution.colis(ligne.quantite, colissage(ligne.idProduit))
            ?.takeIf { it.cartons > 0 }?.let { FicheClientActivity.texteColis(ctx, it) }
            ?: ""
        // Dans une vente : prix unitaire et total à droite.
        // Dans un retour : seulement les colis et les séries, sans prix ni total.
        if (retour) {
            // Empty parts are dropped so there is no stray blank line. If there are neither colis
            // nor series, the detail is empty.
            vue.detail.text = listOf(colis, series).filter { it.isNotEmpty() }.joinToString("\n")
            // Holders are recycled, so the total is cleared or it would keep the text of an
            // earlier sale row.
            vue.total.text = ""
        } else {
            val prix = Format.argent(ligne.prix) + " " + monnaie +
                (if (ligne.promotion) "  ·  " + ctx.getString(R.string.promo) else "") +
                (if (colis.isNotEmpty()) "  ·  $colis" else "")
            vue.detail.text = if (series.isEmpty()) prix else "$prix\n$series"
            vue.total.text = Format.argent(ligne.total)
        }
        vue.offert.visibility = if (ligne.gratuit > 0) View.VISIBLE else View.GONE
        vue.offert.text = ctx.getString(R.string.offert_n, Format.qte(ligne.gratuit))
        // Listeners are set again on every bind so a recycled holder acts on this row's line, not
        // a previous one.
        vue.moins.setOnClickListener { surQuantite(ligne, -1.0) }
        vue.plus.setOnClickListener { surQuantite(ligne, +1.0) }
        vue.itemView.setOnClickListener { surClic(ligne) }
    }

    class Vue(v: View) : RecyclerView.ViewHolder(v) {
        val designation: TextView = v.findViewById(R.id.designation)
        val detail: TextView = v.findViewById(R.id.detail)
        val quantite: TextView = v.findViewById(R.id.quantite)
        val total: TextView = v.findViewById(R.id.total_ligne)
        val moins: Button = v.findViewById(R.id.btn_moins)
        val plus: Button = v.findViewById(R.id.btn_plus)
        val offert: TextView = v.findViewById(R.id.badge_offert)
    }
}
