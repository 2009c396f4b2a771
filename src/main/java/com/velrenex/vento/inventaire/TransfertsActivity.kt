/*
 * Lists the transfers stored in BaseLocale and lets the seller accept every pending one in a
 * single confirmed step. onCreate wires the toolbar, list and button once, and each onResume
 * rebuilds the screen through rafraichir, so changes made while the activity was hidden are shown
 * on return. accepter takes the pending ids, asks for confirmation, writes the acceptance and
 * refreshes. The database handle is opened in onCreate and closed in onDestroy, so it stays open
 * across pauses.
 */
package com.velrenex.vento.inventaire

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Les transferts reçus du magasin ou d'un autre vendeur.
 *
 * Le vendeur accepte ceux qui attendent ; l'accusé de réception part au poste
 * avec la synchronisation suivante.
 */
class TransfertsActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var adaptateur: TransfertsAdapter
    private lateinit var vide: TextView
    private lateinit var boutonAccepter: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transferts)
        base = BaseLocale(this)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        vide = findViewById(R.id.vide)
        adaptateur = TransfertsAdapter()
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@TransfertsActivity)
            adapter = adaptateur
        }
        boutonAccepter = findViewById(R.id.btn_accepter)
        boutonAccepter.setOnClickListener { accepter() }
    }

    override fun onResume() {
        super.onResume()
        rafraichir()
    }

    override fun onDestroy() {
        super.onDestroy()
        base.close()
    }

    /**
     * Rebuilds the whole screen from one read of transferts(). For example, three transfers with
     * one accepted hide the empty label, show the button labelled with 2 and load all three rows.
     * An empty list shows the empty label and hides the button.
     */
    private fun rafraichir() {
        val liste = base.transferts()
        val attente = liste.count { !it.accepte }
        vide.visibility = if (liste.isEmpty()) View.VISIBLE else View.GONE
        boutonAccepter.visibility = if (attente > 0) View.VISIBLE else View.GONE
        // The count is passed as text because accepter_n takes a string argument.
        boutonAccepter.text = getString(R.string.accepter_n, attente.toString())
        adaptateur.remplacer(liste)
    }

    /** Après confirmation, tous les transferts en attente entrent dans le stock. */
    private fun accepter() {
        // Ids are captured before the dialog opens, so confirming accepts only the transfers that
        // were pending when the button was pressed, even if more arrive while the dialog is up.
        val ids = base.transfertsEnAttente().map { it.id }
        if (ids.isEmpty()) return
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.accepter_confirmation)
            .setPositiveButton(R.string.accepter) { _, _ ->
                base.accepterTransferts(ids)
                Toast.makeText(this, R.string.transferts_acceptes, Toast.LENGTH_SHORT).show()
                // Refreshing after the write hides the button, because nothing is left pending.
                rafraichir()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }
}
