/*
 * Shows the clients who have a balance to collect today, with a summary line, and lets the user
 * record a payment for one of them. onResume rebuilds the list from the local database through
 * rafraichir. Tapping a row or scanning a client code opens the action menu in choisir, and
 * encaisser asks for an amount and records it. The activity can also be launched straight onto a
 * client through the two extras, which opens the payment dialog on first creation.
 */
package com.velrenex.vento.inventaire

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.time.LocalDate

class RecouvrementActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and closed in onDestroy; every read and write on this screen goes through
     * it.
     */
    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages

    private lateinit var resume: TextView
    private lateinit var vide: TextView
    private lateinit var adaptateur: CreancesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recouvrement)
        base = BaseLocale(this)
        reglages = Reglages(this)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { finish() }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_aide -> AideDialogue.ouvrir(this@RecouvrementActivity, "recouvrement")
                    R.id.action_scanner_client -> scanClient.launch(Unit)
                }
                true
            }
        }

        resume = findViewById(R.id.texte_resume)
        vide = findViewById(R.id.vide)

        adaptateur = CreancesAdapter(reglages.monnaie, ::choisir)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@RecouvrementActivity)
            adapter = adaptateur
        }

        // Encaissement direct si l'activité a été ouverte sur un client (par id ou uuid).
        if (savedInstanceState == null) {
            val id = intent.getIntExtra(EXTRA_CLIENT_ID, 0)
            val uuid = intent.getStringExtra(EXTRA_CLIENT_UUID).orEmpty()
            // Lookup by id is tried first and only for ids above 1; the uuid is tried only when no
            // client matched the id.
            val cible = if (id > 1 || uuid.isNotEmpty()) {
                val liste = base.clients()
                liste.firstOrNull { id > 1 && it.id == id }
                    ?: liste.firstOrNull { uuid.isNotEmpty() && it.uuid == uuid }
            } else null
            if (cible != null) encaisser(cible)
        }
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
     * Recomputes everything from the database on each call, so it is safe to call after any write.
     * Today's date decides both which balances are due and which ones count as late; today's
     * payments are handed to the adapter with the list.
     */
    private fun rafraichir() {
        val aujourdhui = LocalDate.now()
        val clients = base.clients()
        val dus = Creances.aEncaisser(clients, aujourdhui)
        val deja = base.versementsDuJour(aujourdhui)
        val total = dus.sumOf { it.soldeActuel }
        val retard = dus.count { Creances.enRetard(it, aujourdhui) }
        resume.text = getString(
            R.string.recouvrement_resume, dus.size,
            Format.argent(total), reglages.monnaie, retard
        )
        vide.visibility = if (dus.isEmpty()) View.VISIBLE else View.GONE
        adaptateur.remplacer(dus, deja, aujourdhui)
    }

    /**
     * Menu positions are fixed: 0 is payment and 1 is the client situation. Position 2 exists only
     * when the phone number is not blank, so the dial branch is reachable only then.
     */
    private fun choisir(c: Client) {
        val options = mutableListOf(getString(R.string.recouvrement_encaisser))
        options.add(getString(R.string.recouvrement_situation))
        if (c.tel.isNotBlank()) options.add(getString(R.string.visites_appeler, c.tel))
        MaterialAlertDialogBuilder(this)
            .setTitle(c.nom)
            .setItems(options.toTypedArray()) { _, w ->
                when (w) {
                    0 -> encaisser(c)   // ouvre le champ montant
                    1 -> startActivity(Intent(this, SituationClientActivity::class.java)
                        .putExtra("client_id", c.id)
                        .putExtra("client_nom", c.nom)
                        .putExtra("client_tel", c.tel))
                    // If no app can handle the dial intent, the failure is absorbed here and the
                    // menu simply closes.
                    2 -> runCatching {
                        startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:${c.tel.trim()}"))
                        )
                    }
                }
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** Saisie du versement : le montant proposé est le solde actuel, modifiable. */
    private fun encaisser(c: Client) {
        // Converts 16 dp to pixels; for example, at a density of 2.0 this gives 32 px on the sides
        // and 16 px at the top.
        val p = (16 * resources.displayMetrics.density).toInt()
        val bloc = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p / 2, p, 0)
        }
        val champMontant = EditText(this).apply {
            hint = getString(R.string.recouvrement_montant)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // The field is pre-filled with the current balance and fully selected, so typing
            // replaces it and pressing OK with no change pays the whole balance.
            setText(Format.champ(c.soldeActuel))
            selectAll()
        }
        val champNote = EditText(this).apply {
            hint = getString(R.string.recouvrement_remarque)
            maxLines = 2
        }
        bloc.addView(champMontant)
        bloc.addView(champNote)

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.recouvrement_encaisser))
            .setMessage(
                getString(
                    R.string.recouvrement_doit,
                    Format.argent(c.soldeActuel), reglages.monnaie
                ) + " · ${c.nom}"
            )
            .setView(bloc)
            .setPositiveButton(R.string.ok) { _, _ ->
                val montant = Format.nombre(champMontant.text) ?: 0.0
                // Text that does not parse becomes 0.0 and is rejected here, together with any
                // amount up to 0.005. For example, 0.004 is refused and 0.01 is recorded.
                if (montant <= 0.005) {
                    Toast.makeText(this, R.string.recouvrement_montant_invalide, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                base.noterVersement(
                    c, montant, champNote.text.toString(), Position.derniere(this)
                )
                Toast.makeText(
                    this,
                    getString(R.string.recouvrement_enregistre, Format.argent(montant), reglages.monnaie),
                    Toast.LENGTH_LONG
                ).show()
                // A dialog does not pause the activity, so onResume will not run after it; the
                // list is refreshed by hand.
                rafraichir()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    // Scanner un client : on le retrouve par son jeton et on propose ses actions.
    private val scanClient: ActivityResultLauncher<Unit> = registerForActivityResult(ScanClientActivity.Contrat()) { ref ->
        val client = base.clientParQr(ref ?: return@registerForActivityResult) ?: return@registerForActivityResult
        choisir(client)
    }

    companion object {
        /**
         * The same key is passed as a literal to SituationClientActivity in choisir.
         */
        const val EXTRA_CLIENT_ID = "client_id"
        const val EXTRA_CLIENT_UUID = "client_uuid"
    }
}
