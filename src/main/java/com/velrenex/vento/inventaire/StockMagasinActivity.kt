package com.velrenex.vento.inventaire

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.appbar.MaterialToolbar
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Stock du magasin : un code ou un nom, cherché dans le catalogue de l'appareil, puis demandé en
 * direct au poste pour le stock du moment.
 */
class StockMagasinActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var champ: EditText
    private lateinit var consigne: TextView
    private lateinit var resultats: LinearLayout
    private val principal = Handler(Looper.getMainLooper())
    private val fond = Executors.newSingleThreadExecutor()
    // Une réponse du poste arrivée après une nouvelle recherche est ignorée.
    private var recherche = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_magasin)
        base = BaseLocale(this)
        reglages = Reglages(this)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.stock_magasin_titre)
            subtitle = if (base.nbProduits() == 0) getString(R.string.stock_sans_catalogue)
                else getString(R.string.stock_catalogue_du, Format.date(base.dateCatalogue()))
            setNavigationOnClickListener { finish() }
        }
        champ = findViewById(R.id.champ_recherche)
        consigne = findViewById(R.id.consigne)
        resultats = findViewById(R.id.resultats)
        consigne.text = getString(R.string.stock_magasin_consigne)

        findViewById<Button>(R.id.btn_chercher).setOnClickListener { chercher() }
        champ.setOnEditorActionListener { _, action, event ->
            if (action == EditorInfo.IME_ACTION_SEARCH || event != null) { chercher(); true } else false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        fond.shutdownNow()
        base.close()
    }

    private fun chercher() {
        val texte = champ.text.toString().trim()
        if (texte.isEmpty()) return
        val parCode = base.produitParCode(texte)
        val locaux = parCode?.let { listOf(it) } ?: base.rechercher(texte)
        afficher(locaux, null)
        consigne.text = getString(R.string.aucun_resultat, texte)

        // Le poste répond pour un code : le tapé, ou celui du seul produit trouvé par son nom.
        val code = if (parCode == null && locaux.size == 1) locaux[0].codes.firstOrNull().orEmpty() else texte
        if (!reglages.jumele || code.isEmpty()) return
        val n = ++recherche
        val serveur = reglages.serveur
        val jeton = reglages.jeton
        // Dépôt : celui par défaut, sinon le principal, sinon 1.
        val depot = reglages.depotDefaut.takeIf { it > 0 } ?: base.depots().firstOrNull { it.principal }?.id ?: 1
        fond.execute {
            // Poste injoignable ou produit inconnu : le catalogue de l'appareil reste affiché.
            val direct = try {
                val reponse = ClientVento(serveur, jeton).produit(code, depot)
                if (reponse.ok) Catalogue.produit(reponse.json) else null
            } catch (e: IOException) {
                null
            }
            principal.post {
                if (isFinishing || isDestroyed || n != recherche || direct == null) return@post
                // Le produit du poste remplace sa copie du catalogue, en tête.
                afficher(listOf(direct) + locaux.filter { it.id != direct.id }, direct)
            }
        }
    }

    /** Une ligne par produit : stock et prix de vente ; [direct] vient du poste à l'instant. */
    private fun afficher(produits: List<Produit>, direct: Produit?) {
        resultats.removeAllViews()
        consigne.isVisible = produits.isEmpty()
        val dateCatalogue = getString(R.string.stock_catalogue_du, Format.date(base.dateCatalogue()))
        for (p in produits) {
            val vue = layoutInflater.inflate(R.layout.stock_item, resultats, false)
            vue.findViewById<TextView>(R.id.designation).text = p.designation
            vue.findViewById<TextView>(R.id.detail).text = listOf(
                p.codes.firstOrNull().orEmpty(), p.famille,
                if (p === direct) getString(R.string.stock_magasin) else dateCatalogue
            ).filter { it.isNotBlank() }.joinToString("  ·  ")
            vue.findViewById<TextView>(R.id.quantite).text = Format.qte(p.stock)
            vue.findViewById<TextView>(R.id.valeur).text = "${Format.argent(p.prix)} ${reglages.monnaie}"
            resultats.addView(vue)
        }
    }
}
