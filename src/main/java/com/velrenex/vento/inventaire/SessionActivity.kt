/*
 * Sets up a new counting session and hands it to ComptageActivity. The "type" extra decides which
 * group of fields is shown. Depots, suppliers and payment modes are loaded from BaseLocale once in
 * onCreate and kept in fields for the start button's handler. That handler stores the chosen
 * defaults in Reglages and creates the session through base.creerSession. It then opens the
 * session at once or, for a purchase whose supplier has reappro lines, first asks whether to load
 * them.
 */
package com.velrenex.vento.inventaire

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.MaterialAutoCompleteTextView

/** Configuration d'une session avant le comptage : inventaire (dépôt, zone, mode aveugle) ou achat (fournisseur, mode de paiement, n° de bon). */
class SessionActivity : AppCompatActivity() {

    /**
     * Pairs a dropdown with the index of its selected item; the index changes only when the user
     * picks an entry, so text typed by hand leaves it untouched.
     */
    private class Liste(val champ: MaterialAutoCompleteTextView, var choix: Int)

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var type: TypeSession
    private var depots: List<Depot> = emptyList()
    private var fournisseurs: List<Fournisseur> = emptyList()
    private var modes: List<ModePaiement> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session)
        base = BaseLocale(this)
        reglages = Reglages(this)
        // valueOf throws on an unknown name, and a missing extra becomes an empty string, so any
        // bad extra falls back to an inventory session.
        type = try {
            TypeSession.valueOf(intent.getStringExtra("type") ?: "")
        } catch (e: Exception) {
            TypeSession.INVENTAIRE
        }
        val inventaire = type == TypeSession.INVENTAIRE

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(if (inventaire) R.string.nouvel_inventaire else R.string.nouvel_achat)
            setNavigationOnClickListener { finish() }
        }
        findViewById<View>(R.id.groupe_inventaire).visibility =
            if (inventaire) View.VISIBLE else View.GONE
        findViewById<View>(R.id.groupe_achat).visibility =
            if (inventaire) View.GONE else View.VISIBLE

        depots = base.depots()
        // Guarantees at least one depot, so the index clamp in the start handler never works on an
        // empty list.
        if (depots.isEmpty()) depots = listOf(Depot(1, "Principal", true))
        val labelsDepots = depots.map { it.nom }
        // Picks the saved default depot, or the first principal depot if that id is absent, or
        // index 0 if none is principal. Example: ids [4, 7, 9] with saved 9 gives 2; saved 3 with
        // only 7 principal gives 1.
        val defautDepot = depots.indexOfFirst { it.id == reglages.depotDefaut }
            .takeIf { it >= 0 } ?: depots.indexOfFirst { it.principal }.coerceAtLeast(0)
        // Inventory and purchase each have their own depot field, and only the one in the visible
        // group is wired.
        val dropDepot = liste(
            if (inventaire) R.id.champ_depot else R.id.champ_depot_achat, labelsDepots, defautDepot
        )

        // Mode aveugle (inventaire).
        val swAveugle = findViewById<MaterialSwitch>(R.id.switch_aveugle)
        swAveugle.isChecked = reglages.aveugle

        // Fournisseur (achat) : liste des fournisseurs connus.
        val champFournisseur = findViewById<AutoCompleteTextView>(R.id.champ_fournisseur)
        fournisseurs = base.fournisseurs()
        champFournisseur.setAdapter(ArrayAdapter(
            this, android.R.layout.simple_dropdown_item_1line, fournisseurs.map { it.nom }
        ))

        // Mode de paiement (achat).
        modes = base.modesPaiement()
        // An empty payment-mode list still yields index 0 here, which the start handler turns into
        // mode 0 through getOrNull.
        val dropMode = liste(
            R.id.champ_mode_paiement, modes.map { it.nom },
            modes.indexOfFirst { it.id == reglages.modePaiementDefaut }.coerceAtLeast(0)
        )

        findViewById<Button>(R.id.btn_commencer).setOnClickListener {
            val depot = depots[dropDepot.choix.coerceIn(0, depots.size - 1)]
            // Stored before the supplier check below, so the depot default is kept even when a
            // purchase is refused for lacking a supplier.
            reglages.depotDefaut = depot.id

            // Création de la session, puis (achat) proposition de réappro si le fournisseur
            // en a — sinon on ouvre le comptage directement.
            val session: Session
            if (inventaire) {
                reglages.aveugle = swAveugle.isChecked
                session = base.creerSession(
                    type, depot,
                    zone = findViewById<EditText>(R.id.champ_zone).text.toString(),
                    fournisseur = null, nomFournisseur = "", reference = ""
                )
            } else {
                val saisiFournisseur = champFournisseur.text.toString().trim()
                if (saisiFournisseur.isEmpty()) {
                    Toast.makeText(this, R.string.fournisseur_requis, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Matching ignores case. A typed name that matches no known supplier gives null,
                // but the text is still stored as the session's supplier name, and reappro is
                // looked up with id 0.
                val fAchat = fournisseurs.firstOrNull {
                    it.nom.equals(saisiFournisseur, ignoreCase = true)
                }
                val mode = modes.getOrNull(dropMode.choix)?.id ?: 0
                reglages.modePaiementDefaut = mode
                session = base.creerSession(
                    type, depot, "", fournisseur = fAchat, nomFournisseur = saisiFournisseur,
                    reference = findViewById<EditText>(R.id.champ_reference).text.toString(),
                    mode
                )
                // Réappro : proposer de charger les lignes de réappro du fournisseur.
                val habituels = Reappro.pour(base, fAchat?.id ?: 0)
                // Every way out of the dialog (load, later, cancel) opens the session. The return
                // below stops the shared ouvrir call from finishing the screen before the user
                // answers.
                if (habituels.isNotEmpty()) {
                    val sessionId = session.id
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.reappro_titre)
                        .setMessage(getString(R.string.reappro_proposer, habituels.size))
                        .setPositiveButton(R.string.reappro_charger) { _, _ ->
                            val n = Reappro.charger(base, sessionId, fAchat?.id ?: 0)
                            Toast.makeText(this, getString(R.string.reappro_charge, n), Toast.LENGTH_SHORT).show()
                            ouvrir(sessionId)
                        }
                        .setNegativeButton(R.string.reappro_plus_tard) { _, _ -> ouvrir(sessionId) }
                        .setOnCancelListener { ouvrir(sessionId) }
                        .show()
                    return@setOnClickListener
                }
            }
            ouvrir(session.id)
        }
    }

    /** Configure une liste déroulante. */
    private fun liste(id: Int, labels: List<String>, defaut: Int): Liste {
        val champ = findViewById<MaterialAutoCompleteTextView>(id)
        // Clamps the default into the label range, with 0 for an empty list; for 3 labels, -1
        // becomes 0 and 5 becomes 2.
        val d = Liste(champ, defaut.coerceIn(0, (labels.size - 1).coerceAtLeast(0)))
        champ.setSimpleItems(labels.toTypedArray())
        labels.getOrNull(d.choix)?.let { champ.setText(it, false) }
        champ.setOnItemClickListener { _, _, position, _ -> d.choix = position }
        return d
    }

    /**
     * Finishing here removes the setup screen, so leaving the counting screen does not return to
     * it.
     */
    private fun ouvrir(session: Long) {
        startActivity(Intent(this, ComptageActivity::class.java).putExtra("session", session))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        base.close()
    }
}
