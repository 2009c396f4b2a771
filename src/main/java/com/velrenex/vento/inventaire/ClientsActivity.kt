package com.velrenex.vento.inventaire

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup

/**
 * La liste des clients, avec ce qu'ils doivent et leur dernier passage.
 *
 * On y cherche un client par son nom, son téléphone ou son code, on filtre sur la tournée du jour
 * ou sur ceux qui doivent, et on ouvre sa fiche d'un tap ou en scannant son QR.
 */
class ClientsActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var adaptateur: CartesClientsAdapter
    private lateinit var recherche: EditText
    private lateinit var filtres: ChipGroup
    private lateinit var vide: TextView

    /** Un QR qui ne désigne aucun client n'ouvre rien. */
    private val scanClient = registerForActivityResult(ScanClientActivity.Contrat()) { qr ->
        if (qr != null) base.clientParQr(qr)?.let { FicheClientActivity.ouvrir(this, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clients)
        base = BaseLocale(this)
        reglages = Reglages(this)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { finish() }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_scanner_client -> scanClient.launch(Unit)
                    R.id.action_aide -> AideDialogue.ouvrir(this@ClientsActivity, "clients")
                }
                true
            }
        }

        vide = findViewById(R.id.vide)
        adaptateur = CartesClientsAdapter(reglages.monnaie) { FicheClientActivity.ouvrir(this, it) }
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@ClientsActivity)
            adapter = adaptateur
        }

        recherche = findViewById(R.id.champ_recherche)
        recherche.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { rafraichir() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        filtres = findViewById(R.id.filtres)
        filtres.setOnCheckedStateChangeListener { _, _ -> rafraichir() }
    }

    /** Rechargée à chaque retour, pour qu'une vente ou un versement se voie sur la carte. */
    override fun onResume() {
        super.onResume()
        rafraichir()
    }

    override fun onDestroy() {
        super.onDestroy()
        base.close()
    }

    private fun rafraichir() {
        // Le client générique « Comptoir » n'a pas de fiche : il reste hors de la liste.
        val trouves = base.clients(recherche.text.toString()).filter { !it.comptoir }
        val clients = when (filtres.checkedChipId) {
            R.id.filtre_jour -> TourneeJour.duJour(trouves, TourneeJour.jourSemaine())
            // Même seuil que le solde en rouge de la carte.
            R.id.filtre_doivent -> trouves.filter { it.soldeActuel > 0.005 }
            else -> trouves
        }
        vide.isVisible = clients.isEmpty()
        adaptateur.remplacer(clients, base.derniersPassages())
    }
}
