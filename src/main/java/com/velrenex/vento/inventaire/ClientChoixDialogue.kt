/*
 * Shows a modal dialog with a search field and a client list, and passes the tapped client to
 * surChoix. Each text change re-filters the list through base.clients. The adapter's click closes
 * the dialog and then calls the callback. The dialog is built last, so the click handler reaches
 * it through a lateinit variable.
 */
package com.velrenex.vento.inventaire

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Dialogue de choix d'UN client, avec recherche (mono-sélection).
 */
object ClientChoixDialogue {

    fun afficher(activite: AppCompatActivity, base: BaseLocale, monnaie: String,
                 titre: Int, surChoix: (Client) -> Unit) {
        val vue = activite.layoutInflater.inflate(R.layout.dialogue_client, null)
        val recherche = vue.findViewById<EditText>(R.id.champ_recherche)
        val liste = vue.findViewById<RecyclerView>(R.id.liste_clients)

        // On ne propose pas l'ajout de client ici : on ne fait que choisir.
        vue.findViewById<Button>(R.id.btn_nouveau_client).visibility = View.GONE

        // The adapter lambda captures this before it is assigned; it is set before show(), so no
        // row can be tapped while it is still unset.
        lateinit var dialogue: AlertDialog
        val adaptateur = ClientsAdapter(monnaie) { client ->
            dialogue.dismiss()
            surChoix(client)
        }
        liste.layoutManager = LinearLayoutManager(activite)
        liste.adapter = adaptateur

        fun filtrer(texte: String) {
            // On exclut le client "Comptoir" et les clients sans id positif.
            adaptateur.remplacer(base.clients(texte).filter { !it.comptoir && it.id > 0 })
        }
        // Fills the list before any typing, using an empty query.
        filtrer("")
        recherche.addTextChangedListener(object : TextWatcher {
            // A null Editable becomes an empty query, so filtering still runs.
            override fun afterTextChanged(s: Editable?) { filtrer(s?.toString() ?: "") }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        dialogue = MaterialAlertDialogBuilder(activite)
            .setTitle(titre)
            .setView(vue)
            .setNegativeButton(R.string.annuler, null)
            .create()
        dialogue.show()
    }
}
