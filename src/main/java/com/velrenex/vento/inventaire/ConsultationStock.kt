package com.velrenex.vento.inventaire

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

/**
 * Consultation du stock sans quitter l'écran : recherche par code ou nom, et par famille.
 * En vente ([vente] vrai), le stock que le vendeur peut encore vendre et le prix de vente ;
 * sinon le stock du catalogue et le dernier achat.
 */
object ConsultationStock {

    fun ouvrir(activite: AppCompatActivity, base: BaseLocale, vente: Boolean, monnaie: String) {
        // Même boîte que le choix d'un client, sans bouton de création, plus une barre de familles.
        val vue = activite.layoutInflater.inflate(R.layout.dialogue_client, null) as LinearLayout
        val saisie = vue.findViewById<EditText>(R.id.champ_recherche)
        val liste = vue.findViewById<RecyclerView>(R.id.liste_clients)
        vue.findViewById<Button>(R.id.btn_nouveau_client).visibility = View.GONE
        vue.findViewById<TextInputLayout>(R.id.boite_recherche)
            .setHint(activite.getString(R.string.stock_tapez))
        val consigne = TextView(activite).apply {
            setPadding(8, 16, 8, 16)
            text = activite.getString(R.string.stock_tapez)
        }

        val adaptateur = Adaptateur(base, vente, monnaie)
        liste.layoutManager = LinearLayoutManager(activite)
        liste.adapter = adaptateur

        // "" = toutes les familles.
        var famille = ""
        fun lister() {
            val texte = saisie.text.toString().trim()
            val produits = when {
                texte.length >= 2 -> base.rechercher(texte, 50)
                    .filter { famille.isEmpty() || it.famille == famille }
                famille.isNotEmpty() -> base.produitsDeFamille(famille)
                else -> emptyList()
            }
            adaptateur.remplacer(produits)
            consigne.visibility = if (produits.isEmpty()) View.VISIBLE else View.GONE
            consigne.text = activite.getString(
                if (texte.length < 2 && famille.isEmpty()) R.string.stock_tapez else R.string.stock_rien)
        }

        val familles = base.familles()
        if (familles.isNotEmpty()) {
            val puces = ChipGroup(activite).apply {
                isSingleLine = true; isSingleSelection = true; isSelectionRequired = true
            }
            for (nom in listOf("") + familles) {
                puces.addView(Chip(activite).apply {
                    text = nom.ifEmpty { activite.getString(R.string.familles_tout) }
                    isCheckable = true
                    isChecked = nom.isEmpty()
                    setOnClickListener { famille = nom; lister() }
                })
            }
            vue.addView(HorizontalScrollView(activite).apply {
                isHorizontalScrollBarEnabled = false
                addView(puces)
            }, 1)
        }
        vue.addView(consigne, vue.indexOfChild(liste))

        saisie.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = lister()
        })
        lister()

        MaterialAlertDialogBuilder(activite)
            .setTitle(if (vente) R.string.stock_consulter_vente else R.string.stock_consulter_achat)
            .setView(vue)
            .setNegativeButton(R.string.retour, null)
            .show()
    }

    /** Les produits trouvés, sur stock_item : désignation, code, stock et prix. */
    internal class Adaptateur(
        private val base: BaseLocale,
        private val vente: Boolean,
        private val monnaie: String,
    ) : RecyclerView.Adapter<Adaptateur.Vue>() {

        private val elements = mutableListOf<Produit>()

        fun remplacer(liste: List<Produit>) {
            elements.clear(); elements.addAll(liste); notifyDataSetChanged()
        }

        class Vue(v: View) : RecyclerView.ViewHolder(v) {
            val designation: TextView = v.findViewById(R.id.designation)
            val detail: TextView = v.findViewById(R.id.detail)
            val quantite: TextView = v.findViewById(R.id.quantite)
            val valeur: TextView = v.findViewById(R.id.valeur)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Vue(
            LayoutInflater.from(parent.context).inflate(R.layout.stock_item, parent, false))

        override fun getItemCount() = elements.size

        override fun onBindViewHolder(vue: Vue, position: Int) {
            val p = elements[position]
            val ctx = vue.itemView.context
            vue.designation.text = p.designation
            // En vente : ce qui reste vendable (même règle que le panier) au prix de vente.
            val stock = if (vente) base.stockLocal(p.id, p.stock) else p.stock
            val prix = if (vente) p.prix else p.dernierPrix
            vue.quantite.text = Format.qte(stock)
            vue.valeur.text = "${Format.argent(prix)} $monnaie"
            vue.detail.text = listOf(
                p.codes.firstOrNull().orEmpty(),
                ctx.getString(if (vente) R.string.stock_prix_vente else R.string.stock_dernier_achat),
                if (vente) "" else p.dernierFournisseur,
            ).filter { it.isNotBlank() }.joinToString("  ·  ")
        }
    }
}
