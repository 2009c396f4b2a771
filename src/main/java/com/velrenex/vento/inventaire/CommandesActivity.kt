/*
 * Lists stored orders from BaseLocale in a RecyclerView and rebuilds the list and summary on every
 * onResume, so orders made in VenteActivity appear on return. Tapping an order opens a dialog
 * built from its fields. A rejected order's dialog adds a button that puts it back to A_ENVOYER
 * and refreshes. The toolbar scan action opens VenteActivity in order mode for the client matched
 * by the QR code. The database is opened in onCreate and closed in onDestroy, and every use falls
 * between the two.
 */
package com.velrenex.vento.inventaire

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Liste des commandes, avec un résumé de celles qui attendent un envoi.
 *
 * On y ouvre le détail d'une commande, on en commence une nouvelle dans la caisse, ou
 * on en commence une pour un client dont on scanne le code QR.
 */
class CommandesActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var adaptateur: CommandesAdapter
    private lateinit var resume: TextView
    private lateinit var vide: TextView

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A cancelled scan (null) or a QR code that matches no client does nothing.
     */
    private val scanClient = registerForActivityResult(ScanClientActivity.Contrat()) { qr ->
        qr ?: return@registerForActivityResult
        val c = base.clientParQr(qr) ?: return@registerForActivityResult
        // Nouvelle commande pour le client scanné.
        startActivity(
            Intent(this, VenteActivity::class.java)
                .putExtra("commande", true)
                .putExtra("client_id", c.id)
                .putExtra("client_uuid", c.uuid),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commandes)

        base = BaseLocale(this)
        reglages = Reglages(this)

        val barre = findViewById<MaterialToolbar>(R.id.toolbar)
        barre.setNavigationOnClickListener { finish() }
        barre.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_scanner_client -> scanClient.launch(Unit)
                R.id.action_aide -> AideDialogue.ouvrir(this, "commandes")
            }
            // Returning true marks every menu item as handled, including ids not matched above.
            true
        }

        resume = findViewById(R.id.texte_resume)
        vide = findViewById(R.id.vide)
        // Tapping a list item calls ouvrir with that item's Commande.
        adaptateur = CommandesAdapter(::ouvrir)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@CommandesActivity)
            adapter = adaptateur
        }

        findViewById<Button>(R.id.btn_nouvelle).setOnClickListener {
            startActivity(
                Intent(this, VenteActivity::class.java)
                    .putExtra("commande", true),
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here rather than only in onCreate also picks up orders created or changed
        // while another screen was in front.
        rafraichir()
    }

    override fun onDestroy() {
        super.onDestroy()
        base.close()
    }

    /**
     * Reads the orders once and derives the counts from that list. For example, 5 orders of which
     * 2 are A_ENVOYER or DEPOSEE fill the summary with 5 and 2. The empty-state text shows only
     * when the list is empty.
     */
    private fun rafraichir() {
        val liste = base.commandes()
        resume.text = getString(
            R.string.commandes_resume,
            liste.size,
            Commandes.aEnvoyer(liste),
        )
        vide.visibility = if (liste.isEmpty()) View.VISIBLE else View.GONE
        adaptateur.remplacer(liste)
    }

    /** Détail d'une commande : lignes, total, remarque et état. */
    private fun ouvrir(c: Commande) {
        val monnaie = reglages.monnaie
        // Each line reads quantity × designation · amount. Line amounts carry no currency; only
        // the total below gets the currency from the settings.
        val lignes = c.lignes.joinToString("\n") {
            "${Format.qte(it.quantite)} × ${it.designation}  ·  ${Format.argent(it.total)}"
        }
        val corps = buildString {
            append(c.clientNom)
            append('\n')
            // The delivery date is shown only when set. texteDate shows the raw string if it
            // cannot be parsed.
            if (c.livraison.isNotEmpty()) {
                append(getString(R.string.commande_livraison, Commandes.texteDate(c.livraison)))
                append('\n')
            }
            append('\n')
            append(lignes)
            append("\n\n")
            append(Format.argent(c.total))
            append(' ')
            append(monnaie)
            if (c.remarque.isNotBlank()) {
                append("\n\n")
                append(c.remarque)
            }
            append("\n\n")
            append(CommandesAdapter.texteEtat(this@CommandesActivity, c))
        }

        val titre = buildString {
            append(c.reference)
            // A numero of 0 or less leaves the title as just the reference.
            if (c.numero > 0) {
                append("  ·  ")
                append(getString(R.string.commande_numero, c.numero))
            }
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(titre)
            .setMessage(corps)
            .setPositiveButton(android.R.string.ok, null)
            .also { d ->
                // Une commande refusée peut être remise en file d'envoi.
                if (c.etat == EtatVente.REFUSEE) {
                    // This button exists only for REFUSEE orders. Calling rafraichir after the
                    // state change puts the order back into the summary's to-send count.
                    d.setNeutralButton(R.string.commande_renvoyer) { _, _ ->
                        base.commandeRepondue(c.uuid, EtatVente.A_ENVOYER)
                        rafraichir()
                    }
                }
            }
            .show()
    }
}
