/*
 * Lists the pending delivery notes held in BaseLocale, with a summary line above them, and gives
 * each note a menu of quick actions. onCreate wires the toolbar and the RecyclerView once, and
 * onResume reloads the notes through rafraichir so the list is current each time the screen
 * returns to the front. A tap on a row comes back from LivraisonsAdapter into choisir, which
 * builds the menu from the note and the client found by clientDe. BaseLocale is opened in onCreate
 * and closed in onDestroy, and every query runs between those two calls.
 */
package com.velrenex.vento.inventaire

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * La liste des BONS DE LIVRAISON.
 */
class LivraisonsActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var adaptateur: LivraisonsAdapter
    private lateinit var resume: TextView
    private lateinit var vide: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_livraisons)
        base = BaseLocale(this)
        reglages = Reglages(this)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { finish() }
            setOnMenuItemClickListener {
                when (it.itemId) {
                    // Each delivery is mapped to its client and notes whose client cannot be found
                    // are dropped, so the route only holds resolved clients.
                    R.id.action_itineraire -> Itineraires.ouvrir(
                        this@LivraisonsActivity,
                        base.livraisons().mapNotNull { cmd -> clientDe(cmd) }
                    )
                    R.id.action_aide -> AideDialogue.ouvrir(this@LivraisonsActivity, "livraisons")
                }
                // Every menu item is reported as handled, including ids not matched above.
                true
            }
        }

        resume = findViewById(R.id.texte_resume)
        vide = findViewById(R.id.vide)
        // The adapter takes the currency once, here, while the summary line reads reglages.monnaie
        // again on each refresh.
        adaptateur = LivraisonsAdapter(reglages.monnaie, ::choisir)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@LivraisonsActivity)
            adapter = adaptateur
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than in onCreate picks up changes made on other screens, such as
        // VenteActivity, when the user comes back.
        rafraichir()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The database stays open for the whole life of the activity and is closed only here.
        base.close()
    }

    private fun rafraichir() {
        val cmds = base.livraisons()
        // With three notes whose totals sum to 45.5, the summary gets the count 3,
        // Format.argent(45.5) and the currency.
        resume.text = getString(
            R.string.livraisons_resume,
            cmds.size,
            Format.argent(cmds.sumOf { it.total }),
            reglages.monnaie
        )
        // The empty message shows only when there are no notes, and the list content is replaced
        // either way.
        vide.visibility = if (cmds.isEmpty()) View.VISIBLE else View.GONE
        adaptateur.remplacer(cmds)
    }

    /** Le vrai client derrière le bon : par son id, sinon par son uuid. */
    private fun clientDe(l: Livraison): Client? =
        (if (l.idClient > 1) base.clientParId(l.idClient) else null)
            ?: if (l.uuidClient.isNotEmpty()) base.clientParUuid(l.uuidClient) else null

    /** Action rapide : livrer (= vendre), voir le descriptif, aller chez eux, appeler, ouvrir la fiche. */
    private fun choisir(l: Livraison) {
        val client = clientDe(l)
        // Each entry pairs a label with its action, and the dialog item at index i runs choix[i],
        // so labels and actions must stay in the same order.
        val choix = mutableListOf<Pair<String, () -> Unit>>()

        // Delivering and viewing need no client and are always offered first.
        choix += getString(R.string.livrer) to {
            startActivity(Intent(this, VenteActivity::class.java).putExtra("livraison", l.uuid))
        }
        choix += getString(R.string.livraison_voir) to { voir(l) }
        // Route, call and file actions need a resolved client and are left out otherwise.
        if (client != null) {
            if (client.localise) {
                choix += getString(R.string.action_aller) to { Itineraires.allerChez(this, client) }
            }
            if (client.tel.isNotBlank()) {
                choix += getString(R.string.visites_appeler, client.tel) to {
                    // The call is wrapped so that a device with no dialer does not crash the
                    // screen.
                    runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${client.tel.trim()}"))) }
                }
            }
            choix += getString(R.string.fiche_ouvrir) to { FicheClientActivity.ouvrir(this, client) }
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("${getString(R.string.livraison_numero, l.numero)} · ${l.clientNom}")
            .setItems(choix.map { it.first }.toTypedArray()) { _, i -> choix[i].second() }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** Le descriptif de la livraison : une ligne par article (“6 × x”), puis la remarque. */
    private fun voir(l: Livraison) {
        // Two lines and a remark give two lines of "quantity × designation", a blank line, then
        // the remark, and a blank remark adds nothing.
        val texte = l.lignes.joinToString("\n") { "${Format.qte(it.quantite)} × ${it.designation}" } +
            if (l.remarque.isNotBlank()) "\n\n${l.remarque}" else ""
        MaterialAlertDialogBuilder(this)
            .setTitle("${getString(R.string.livraison_numero, l.numero)} · ${l.clientNom}")
            .setMessage(texte)
            .setPositiveButton(R.string.livrer) { _, _ ->
                startActivity(Intent(this, VenteActivity::class.java).putExtra("livraison", l.uuid))
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }
}
