/*
 * Runs a point-of-sale screen in one of three modes, chosen once from intent extras: a sale, a
 * round order for an identified client, or a store return. When both the return and order extras
 * are set, the return wins. Codes from the camera scanner or the input field go through
 * ajouterParCode, which tries a product code, then a serial number, then a client QR card, as the
 * mode allows; family chips and name search reach ajouter through a choice dialog. Every cart
 * change ends in rafraichir, which rebuilds the free-gift lines outside sansStock mode and redraws
 * totals and labels. The main button leads to encaisser, enregistrerCommande or enregistrerRetour.
 * Printing and photo reduction run on the single background executor fond, which also closes the
 * base after any queued work.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.LocalDate
import java.util.concurrent.Executors

/**
 * Caisse : vente, commande de tournée ou retour magasin. Le scan ou la
 * saisie ajoute les articles au panier ; le client se choisit à part,
 * « Comptoir » par défaut pour une vente.
 */
class VenteActivity : AppCompatActivity() {

    /**
     * Every product, client, stock and save lookup goes through this base; onDestroy closes it on
     * the background executor, after queued prints and photo reductions.
     */
    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var sons: Sons
    private lateinit var profil: Profil
    /**
     * Set once in onCreate from the intent and never changed; the mode decides which checks,
     * prices and buttons apply everywhere below.
     */
    private var retour = false
    private var commande = false

    /**
     * True in return and order modes. In those modes stock checks, serial-number lookup and
     * tracking, and free-gift tiers are all skipped.
     */
    private val sansStock get() = retour || commande

    private lateinit var toolbar: com.google.android.material.appbar.MaterialToolbar
    private lateinit var apercu: androidx.camera.view.PreviewView
    private lateinit var champCode: EditText
    private lateinit var texteClient: TextView
    private lateinit var boutonClient: Button
    private lateinit var liste: RecyclerView
    private lateinit var vide: TextView
    private lateinit var total: TextView
    private lateinit var totalDetail: TextView
    private lateinit var boutonEncaisser: Button
    private lateinit var adaptateur: LignesVenteAdapter

    /**
     * Stays null until camera permission is granted, so every use goes through a safe call and
     * does nothing without a camera.
     */
    private var scanner: Scanner? = null
    /**
     * In sale mode this starts as the counter client; in order mode it stays null until one is
     * chosen; in return mode it is never assigned.
     */
    private var client: Client? = null
    /**
     * ajouter inserts new lines at index 0 and charger appends them at the end. Lines are found
     * again with indexOf, so a dialog holding an old line only updates it if an equal line is
     * still in the list.
     */
    private val panier = mutableListOf<LigneVente>()
    // Date du jour figée pour toute la durée de la vente.
    private val jour = LocalDate.now()

    /**
     * Posts work back to the UI thread from scanner and executor callbacks.
     */
    private val principal = Handler(Looper.getMainLooper())
    // Thread d'arrière-plan pour l'impression et la réduction des photos.
    private val fond = Executors.newSingleThreadExecutor()

    /**
     * Set-up order matters: base and settings first, then the mode flags, which decide the title,
     * the client row and the action of the main button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vente)
        base = BaseLocale(this)
        reglages = Reglages(this)
        sons = Sons(this)
        profil = reglages.profil
        // A missing extra means false, so a plain launch opens an ordinary sale.
        retour = intent.getBooleanExtra(EXTRA_RETOUR, false)
        // Le retour prime sur la commande si les deux arrivaient.
        commande = !retour && intent.getBooleanExtra(EXTRA_COMMANDE, false)

        // Views are bound once; the lateinit fields are read by every later method.
        toolbar = findViewById(R.id.toolbar)
        apercu = findViewById(R.id.apercu)
        champCode = findViewById(R.id.champ_code)
        texteClient = findViewById(R.id.texte_client)
        boutonClient = findViewById(R.id.btn_client)
        liste = findViewById(R.id.liste)
        vide = findViewById(R.id.vide)
        total = findViewById(R.id.total)
        totalDetail = findViewById(R.id.total_detail)
        boutonEncaisser = findViewById(R.id.btn_encaisser)

        // The title follows the mode; chargerLivraison may later replace it with the delivery
        // title, and finirLivraison resets it after the sale.
        toolbar.title = getString(when {
            retour -> R.string.retour_magasin
            commande -> R.string.nouvelle_commande
            else -> R.string.nouvelle_vente
        })
        toolbar.setNavigationOnClickListener { quitter() }
        toolbar.inflateMenu(R.menu.vente)
        // Every menu item is reported as handled, including unknown ids.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_torche -> {
                    // The item's checked state holds the torch state; with no scanner only the
                    // check mark changes.
                    item.isChecked = !item.isChecked
                    scanner?.torche(item.isChecked)
                }
                R.id.action_vider -> viderPanier()
                R.id.action_aide -> AideDialogue.ouvrir(this, "vente")
                R.id.action_stock -> ConsultationStock.ouvrir(this, base, true, reglages.monnaie)
            }
            true
        }

        // The last lambda gives the adapter each product's carton size, with 0.0 for an id the
        // base does not know.
        adaptateur = LignesVenteAdapter(
            reglages.monnaie,
            ::modifierQuantite,
            ::editerLigne
        ) { idProduit -> base.produitParId(idProduit)?.colissage ?: 0.0 }
        liste.layoutManager = LinearLayoutManager(this)
        liste.adapter = adaptateur
        liste.addItemDecoration(
            MaterialDividerItemDecoration(this, MaterialDividerItemDecoration.VERTICAL).also {
                // Only the space between rows gets a divider, not the space after the last row.
                it.isLastItemDecorated = false
            }
        )

        // OK applies the same code-or-search rule as the keyboard action.
        findViewById<Button>(R.id.btn_ok).setOnClickListener { traiterSaisie() }
        findViewById<Button>(R.id.btn_chercher).setOnClickListener {
            // The search button always searches by name, even when the text is a valid code.
            chercherParNom(champCode.text.toString())
        }
        // Accepts the Search and Done IME actions or any hardware key event. For key events only
        // ACTION_DOWN processes the input, so one Enter press (down then up) adds a single item;
        // returning true consumes both halves.
        champCode.setOnEditorActionListener { _, action, event ->
            if (action == EditorInfo.IME_ACTION_SEARCH ||
                action == EditorInfo.IME_ACTION_DONE || event != null) {
                if (event == null || event.action == KeyEvent.ACTION_DOWN) traiterSaisie()
                true
            } else {
                false
            }
        }

        // Bandeau d'accès rapide par famille.
        val familles = base.familles()
        // One chip per family name returned by the base; tapping a chip opens that family's
        // products.
        findViewById<ChipGroup>(R.id.puces_familles).apply {
            for (nom in familles) {
                addView(Chip(this@VenteActivity).apply {
                    text = nom
                    setOnClickListener { choisirDansFamille(nom) }
                })
            }
        }
        // With no families the whole chip strip is hidden.
        findViewById<View>(R.id.defile_familles).isGone = familles.isEmpty()

        // Return mode leaves client null, so pricing uses no client and the QR client branch in
        // ajouterParCode is skipped.
        if (retour) {
            // Un retour ne va au compte d'aucun client : la ligne Client
            // disparaît, le bouton enregistre le retour.
            findViewById<View>(R.id.ligne_client).visibility = View.GONE
            // The main button saves a return instead of opening the checkout.
            boutonEncaisser.text = getString(R.string.enregistrer_retour)
            boutonEncaisser.setOnClickListener { enregistrerRetour() }
        } else {
            // Une commande se prend pour un client identifié : pas de
            // comptoir par défaut.
            client = if (commande) null else base.clientComptoir()
            // Ouverture au compte d'un client précis.
            val cibleId = intent.getIntExtra(EXTRA_CLIENT_ID, 0)
            // A missing UUID extra becomes an empty string, which skips the UUID lookup.
            val cibleUuid = intent.getStringExtra(EXTRA_CLIENT_UUID) ?: ""
            val cible = (if (cibleId > 1) base.clientParId(cibleId) else null)
                ?: (if (cibleUuid.isNotEmpty()) base.clientParUuid(cibleUuid) else null)
            // A client found from the intent replaces the default and triggers the overdue and
            // ceiling warning at once.
            if (cible != null) {
                client = cible
                avertirCredit(cible)
            }
            // Transformation d'un bon en vente au compte de son client.
            val bon = intent.getStringExtra(EXTRA_LIVRAISON) ?: ""
            // A delivery note applies only in sale mode and takes precedence over resuming habits;
            // resuming needs a resolved target client.
            if (!commande && bon.isNotEmpty()) {
                chargerLivraison(bon)
            } else if (cible != null && intent.getBooleanExtra(EXTRA_REPRENDRE, false)) {
                reprendre(cible)
            }
            // Both the label and the button open the client picker.
            boutonClient.setOnClickListener { choisirClient() }
            texteClient.setOnClickListener { choisirClient() }
            if (commande) {
                boutonEncaisser.text = getString(R.string.enregistrer_commande)
                boutonEncaisser.setOnClickListener { enregistrerCommande() }
            } else {
                boutonEncaisser.setOnClickListener { encaisser() }
            }
        }

        // System back and the toolbar arrow share quitter, so a non-empty cart always asks for
        // confirmation.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = quitter()
        })

        // The camera request may start the scanner at once or wait for the permission answer.
        demanderCamera()
        surveillerClavier()
        champCode.requestFocus()
        // The first refresh shows the empty-cart text, the client label and a disabled main
        // button.
        rafraichir()
    }

    /**
     * Resuming does not wake the scanner while the soft keyboard is showing.
     */
    override fun onResume() {
        super.onResume()
        // Le scanner reste en pause tant que le clavier est ouvert.
        scanner?.actif = !clavierVisible
    }
    /**
     * The scanner stops analysing whenever the activity leaves the foreground.
     */
    override fun onPause() { super.onPause(); scanner?.actif = false }

    /**
     * The scanner and sounds are released on the main thread before the base close is queued.
     */
    override fun onDestroy() {
        super.onDestroy()
        scanner?.arreter()
        sons.liberer()
        // Queued prints and photo reductions end before the base is closed on the same thread.
        fond.execute { base.close() }
        // shutdown accepts no new tasks but still runs those already queued, including the close
        // queued just before it.
        fond.shutdown()
    }

    /**
     * An empty cart exits at once; otherwise a mode-specific abandon message must be confirmed.
     */
    private fun quitter() {
        if (panier.isEmpty()) { finish(); return }
        MaterialAlertDialogBuilder(this)
            .setMessage(when {
                retour -> R.string.abandonner_retour
                commande -> R.string.abandonner_commande
                else -> R.string.abandonner_vente
            })
            .setPositiveButton(R.string.abandonner) { _, _ -> finish() }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    // Quand le clavier s'ouvre, l'aperçu de la caméra disparaît et le
    // scanner se met en pause.
    private var clavierVisible = false
    /**
     * The keyboard counts as open when the hidden strip below the visible frame is over a fifth of
     * the root height. For example, with a root of 2000 px and a visible bottom of 1500 px, 500 >
     * 400 gives open. The layout only changes when this state flips.
     */
    private fun surveillerClavier() {
        val racine = findViewById<View>(android.R.id.content)
        racine.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect().also { racine.getWindowVisibleDisplayFrame(it) }
            val ecran = racine.rootView.height
            val ouvert = ecran > 0 && ecran - visible.bottom > ecran / 5
            if (ouvert != clavierVisible) {
                clavierVisible = ouvert
                // The preview also stays hidden while there is no scanner, for example after
                // camera permission was refused.
                apercu.isGone = ouvert || scanner == null
                scanner?.actif = !ouvert
            }
        }
    }

    /**
     * Only hides the keyboard when a view has focus; otherwise nothing happens.
     */
    private fun cacherClavier() {
        val gestionnaire = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let { gestionnaire.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    // Tant qu'un dialogue de numéros de série est ouvert, les codes lus
    // lui sont envoyés.
    private var capteurSerie: ((String) -> Unit)? = null

    // ── Caméra ──────────────────────────────────────────────────────

    private fun demanderCamera() {
        // Request code 1 is the one onRequestPermissionsResult expects.
        val autorisee = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (autorisee == PackageManager.PERMISSION_GRANTED) {
            demarrerScanner()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The scanner starts only for request 1 with a first result of granted; a denial or an
        // empty result hides the preview instead.
        if (requestCode == 1 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) demarrerScanner() else apercu.isGone = true
    }

    /**
     * The preview is shown before the scanner is created on it.
     */
    private fun demarrerScanner() {
        apercu.isVisible = true
        scanner = Scanner(this, apercu) { code ->
            // L'analyseur arrive hors du thread principal ; les signaux
            // sonores et l'UI passent systématiquement par le handler.
            principal.post { ajouterParCode(code, depuisCamera = true) }
        }.also { it.demarrer() }
    }

    // ── Ajout au panier ─────────────────────────────────────────────

    /** Le champ de saisie : un code va droit au produit, le reste à la recherche. */
    private fun traiterSaisie() {
        // Surrounding spaces are dropped, and empty input is ignored.
        val saisie = champCode.text.toString().trim()
        if (saisie.isEmpty()) return
        // A serial number counts as a direct code only outside sansStock mode. Text that matches
        // neither goes to name search, so a typed client QR code never reaches the client branch
        // of ajouterParCode.
        val direct = base.produitParCode(saisie) != null ||
                (!sansStock && base.produitParSerie(saisie) != null)
        if (direct) ajouterParCode(saisie, depuisCamera = false)
        else chercherParNom(saisie)
    }

    /**
     * Lookup order: open serial dialog, product code, serial number (outside sansStock), client QR
     * card (outside return mode), then the unknown-code error.
     */
    private fun ajouterParCode(code: String, depuisCamera: Boolean) {
        // While the serial-number dialog is open, every code goes to it, whether scanned or typed,
        // and nothing is added to the cart.
        capteurSerie?.let { it.invoke(code); return }
        val produit = base.produitParCode(code)
        // Un numéro de série lu ajoute l'exemplaire précis de son produit.
        if (produit == null && !sansStock) {
            val parSerie = base.produitParSerie(code)
            if (parSerie != null) {
                ajouterParSerie(parSerie, code)
                return
            }
        }
        // Hors retour, un code inconnu peut être la carte QR d'un client.
        if (produit == null && !retour) {
            val clientScanne = base.clientParQr(code)
            if (clientScanne != null) {
                val precedent = client
                client = clientScanne
                // Repricing compares each line with the previous client's tariff, so prices set by
                // hand are kept.
                retarifer(precedent)
                sons.ok()
                toast(getString(R.string.client_scanne, clientScanne.nom))
                champCode.setText("")
                rafraichir()
                avertirCredit(clientScanne)
                return
            }
        }
        // The error sound always plays, but the toast only appears for typed input, so camera
        // misreads do not stack toasts.
        if (produit == null) {
            sons.erreur()
            if (!depuisCamera) toast(getString(R.string.produit_inconnu_vente, code))
            return
        }
        // Each product code read adds one unit, merged into the product's line if one exists.
        ajouter(produit, quantite = 1.0, numero = null)
        champCode.setText("")
    }

    /**
     * Needs at least two characters after trimming; shorter input only shows a hint.
     */
    private fun chercherParNom(texte: String) {
        val motif = texte.trim()
        if (motif.length < 2) {
            toast(getString(R.string.rechercher_par_nom))
            return
        }
        // The search returns at most 30 products.
        val resultats = base.rechercher(motif, 30)
        when {
            resultats.isEmpty() -> {
                sons.erreur()
                toast(getString(R.string.aucun_resultat, motif))
            }
            else -> montrerChoix(getString(R.string.resultats_pour, motif), resultats)
        }
    }

    /**
     * An empty family opens nothing and gives no feedback.
     */
    private fun choisirDansFamille(famille: String) {
        val produits = base.produitsDeFamille(famille)
        if (produits.isNotEmpty()) montrerChoix(famille, produits)
    }

    /**
     * Each label shows the price for one unit for the current client on the frozen sale date, a
     * promo mark, and the local stock, not reduced by what is already in the cart.
     */
    private fun montrerChoix(titre: String, resultats: List<Produit>) {
        val libelles = resultats.map { produit ->
            val (prix, promo) = Ventes.prixPour(produit, client, 1.0, jour)
            val promoMarque = if (promo) " (promo)" else ""
            val stockCourt = getString(R.string.stock_court,
                Format.qte(base.stockLocal(produit.id, produit.stock)))
            // The per-carton size appears only when Distribution.parCarton accepts the product's
            // carton size.
            val carton = if (Distribution.parCarton(produit.colissage))
                "  ·  ${getString(R.string.par_carton, Format.qte(produit.colissage))}" else ""
            "${produit.designation}  ·  ${Format.argent(prix)}$promoMarque  ·  $stockCourt$carton"
        }.toTypedArray()
        // Picking a row adds one unit through ajouter, with the usual stock check, and clears the
        // input field.
        MaterialAlertDialogBuilder(this)
            .setTitle(titre)
            .setItems(libelles) { _, i ->
                ajouter(resultats[i], 1.0, null)
                champCode.setText("")
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    private fun ajouter(p: Produit, quantite: Double, numero: String?) {
        // Outside sansStock mode a refused stock check stops here; stockPermet has already shown
        // the message.
        if (!sansStock && !stockPermet(p.id, quantite, p.designation)) return
        // Lines are merged per product id, so one product never has two lines from this path.
        val existant = panier.indexOfFirst { it.idProduit == p.id }
        // Un produit déjà au panier voit sa ligne grossir, numéro compris.
        val numeros = if (numero.isNullOrEmpty()) emptyList() else listOf(numero)
        // Merging adds the quantity and appends the serial number, then reprices through
        // retarifee. For example, with 2 units at the tariff for 2, adding 1 gives the tariff for
        // 3, unless the price was set by hand.
        if (existant >= 0) {
            val ligne = panier[existant]
            panier[existant] = retarifee(
                ligne.copy(quantite = ligne.quantite + quantite,
                    numSeries = ligne.numSeries + numeros),
                ligne
            )
        } else {
            // A new line is priced for the added quantity; in a return the price is stored as 0.0.
            val (prix, promo) = Ventes.prixPour(p, client, quantite, jour)
            panier.add(
                0,
                LigneVente(
                    p.id,
                    p.designation,
                    quantite,
                    if (retour) 0.0 else prix,
                    promo,
                    p.tva,
                    numeros
                )
            )
        }
        // The success sound plays only after the line is in the cart.
        sons.ok()
        rafraichir()
    }

    // ── Numéros de série ────────────────────────────────────────────

    private fun moduleSeries(): Boolean = profil.moduleSeries || base.moduleSeries()

    /** Exemplaires attendus pour une quantité, arrondie à l'unité supérieure. */
    private fun unites(quantite: Double): Int = Math.ceil(quantite - 1e-9).toInt()

    /** Ligne d'un produit suivi à laquelle il manque des numéros de série. */
    private fun ligneIncomplete(l: LigneVente): Boolean {
        // Serials are never required in sansStock mode or with the serial module off in both the
        // profile and the base.
        if (sansStock || !moduleSeries()) return false
        // unites rounds up with a 1e-9 tolerance: 2.5 needs 3 serials, and 3.0000000001 still
        // needs 3 rather than 4.
        if (l.numSeries.size >= unites(l.quantite)) return false
        // A product missing from the base counts as not tracked, so its line is never incomplete.
        return base.produitParId(l.idProduit)?.suivi == true
    }

    /**
     * Serials are compared in trimmed upper case, both here and in the serial dialog.
     */
    private fun ajouterParSerie(p: Produit, numero: String) {
        val s = numero.trim().uppercase()
        // Un numéro déjà au panier est refusé.
        if (panier.any { s in it.numSeries }) {
            sons.erreur()
            toast(getString(R.string.serie_deja_panier, s))
            return
        }
        // One unit goes through ajouter, so the stock check and the merge into an existing line
        // apply as for any scan.
        ajouter(p, 1.0, s)
        champCode.setText("")
    }

    /** Demande les numéros manquants ligne après ligne, puis lance [suite]. */
    private fun completerSeries(suite: () -> Unit) {
        // Works line by line: it finds the first incomplete line, asks for its serials, stores
        // them, then calls itself again. suite runs only when no incomplete line is left; a cancel
        // stops the chain with a toast and suite never runs.
        val l = panier.firstOrNull { ligneIncomplete(it) } ?: run { suite(); return }
        demanderSeries(l) { numeros ->
            if (numeros == null) {
                toast(getString(R.string.serie_manque, l.designation))
                return@demanderSeries
            }
            // If the line was changed while the dialog was open, indexOf misses it and the new
            // serials are dropped; the recursion then asks again.
            val i = panier.indexOf(l)
            if (i >= 0) panier[i] = l.copy(numSeries = numeros)
            rafraichir()
            completerSeries(suite)
        }
    }

    /**
     * Saisie des numéros de série d'une ligne, au scan ou au clavier : le
     * compte s'affiche au fur et à mesure et le champ se vide à chaque numéro.
     */
    private fun demanderSeries(l: LigneVente, apres: (List<String>?) -> Unit) {
        // Expected count comes from the rounded-up quantity; serials already on the line are kept
        // as a starting point.
        val attendus = unites(l.quantite)
        val numeros = l.numSeries.toMutableList()
        val corps = layoutInflater.inflate(R.layout.dialogue_series, null)
        val compte = corps.findViewById<TextView>(R.id.serie_compte)
        val liste = corps.findViewById<TextView>(R.id.serie_liste)
        val champ = corps.findViewById<EditText>(R.id.champ_serie)
        // lateinit lets the nested rafraichir below refer to the dialog before create() assigns
        // it; it is only called once the dialog exists.
        lateinit var dialogue: AlertDialog

        // This local rafraichir hides the activity's own within this method. OK stays disabled
        // until the count reaches the expected number.
        fun rafraichir() {
            compte.text = getString(R.string.serie_compte, numeros.size, attendus)
            liste.text = numeros.joinToString("\n")
            dialogue.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                numeros.size >= attendus
        }

        // Checks run in order: empty, duplicate here or on another line, list already full, then
        // serial known for another product.
        fun accepter(brut: String) {
            val s = brut.trim().uppercase()
            if (s.isEmpty()) return
            // Une série n'entre qu'une fois dans toute la vente : un numéro
            // déjà placé sur une autre ligne serait vendu deux fois.
            val ailleurs = panier.any { it !== l && s in it.numSeries }
            if (s in numeros || ailleurs) {
                sons.erreur()
                toast(getString(R.string.serie_deja_panier, s))
                return
            }
            // A full list rejects further serials with only the error sound.
            if (numeros.size >= attendus) { sons.erreur(); return }
            // Une série connue doit appartenir à l'article de la ligne ;
            // une inconnue passe avec un avertissement.
            val connu = base.serieConnue(s)
            // serieConnue returns a product id, and 0 means the serial is not known locally; a
            // serial known for another product is refused.
            if (connu != 0 && connu != l.idProduit) {
                sons.erreur()
                toast(getString(R.string.serie_autre_article, s))
                return
            }
            // An unknown serial is still accepted, with a warning toast.
            if (connu == 0) toast(getString(R.string.serie_inconnue_locale, s))
            numeros += s
            sons.ok()
            rafraichir()
        }

        // Any editor action, whatever its id, submits the field and clears it for the next serial.
        champ.setOnEditorActionListener { _, _, _ -> accepter(champ.text.toString()); champ.setText(""); true }

        // OK passes a copy of the list; Cancel passes null, which completerSeries treats as
        // abandon.
        dialogue = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.serie_titre, l.designation))
            .setView(corps)
            .setPositiveButton(R.string.ok) { _, _ -> apres(numeros.toList()) }
            .setNegativeButton(R.string.annuler) { _, _ -> apres(null) }
            .create()
        // Button state can only be set once the dialog is shown, hence the refresh here.
        dialogue.setOnShowListener {
            rafraichir()
            champ.requestFocus()
        }
        // Closing the dialog sends scanner codes back to the cart.
        dialogue.setOnDismissListener { capteurSerie = null }
        // Tant que le dialogue est ouvert, tout scan du terminal va ici.
        capteurSerie = { accepter(it) }
        dialogue.show()
    }

    // ── Prix des lignes ──────────────────────────────────────────────

    // Paliers de gratuités du produit (aucun en retour ou en commande).
    private fun paliersOfferts(productId: Int): List<Pair<Double, Double>> =
        if (sansStock) emptyList() else base.produitParId(productId)?.gratuits ?: emptyList()

    /**
     * Distribution.besoin turns the product's total cart quantity into the units taken from stock,
     * free units included under the product's tiers.
     */
    private fun quantiteAuPanier(productId: Int): Double =
        Distribution.besoin(paliersOfferts(productId),
            panier.filter { it.idProduit == productId }.sumOf { it.quantite })

    /** Exemplaires à prélever pour ajouter [delta] unités (offerts compris). */
    private fun besoinAjout(productId: Int, delta: Double): Double {
        // The need for the added units is the difference between the need for the new total and
        // the need for the current total, so a tier crossed by this addition is counted in full.
        val actuel = panier.filter { it.idProduit == productId }.sumOf { it.quantite }
        val offerts = paliersOfferts(productId)
        return Distribution.besoin(offerts, actuel + delta) -
            Distribution.besoin(offerts, actuel)
    }

    // Stock local diminué de ce qui est déjà au panier ; produit inconnu :
    // aucune limite.
    private fun stockDisponible(productId: Int): Double {
        // An unknown product gets no limit, so its additions are never refused.
        val p = base.produitParId(productId) ?: return Double.MAX_VALUE
        return base.stockLocal(p.id, p.stock) - quantiteAuPanier(productId)
    }

    /** Refuse l'ajout quand le stock ne suffit pas et propose l'article
     *  d'aide correspondant. */
    private fun stockPermet(productId: Int, quantite: Double, designation: String): Boolean {
        // A tolerance of 0.0001 absorbs floating-point error in decimal quantities.
        val dispo = stockDisponible(productId)
        if (dispo + 0.0001 >= besoinAjout(productId, quantite)) return true
        // Stock at or below 0.0001 counts as exhausted; otherwise the message shows what is left.
        val message = if (dispo <= 0.0001) getString(R.string.stock_epuise, designation)
        else getString(R.string.stock_limite, Format.qte(dispo), designation)
        AideDialogue.proposerArticle(this, message, "vente", "stock-epuise")
        return false
    }

    /**
     * Called by the adapter's plus and minus controls with a signed delta.
     */
    private fun modifierQuantite(l: LigneVente, delta: Double) {
        val i = panier.indexOf(l)
        if (i < 0) return
        // Only increases are checked against stock; decreases always pass.
        if (!sansStock && delta > 0 && !stockPermet(l.idProduit, delta, l.designation)) return
        val nouvelle = l.quantite + delta
        // Reaching zero or below removes the line, serials included.
        if (nouvelle <= 0.0) {
            panier.removeAt(i)
        } else {
            // Les numéros en trop sont retirés.
            panier[i] = retarifee(
                l.copy(quantite = nouvelle, numSeries = l.numSeries.take(unites(nouvelle))),
                l
            )
        }
        rafraichir()
    }

    /** Quantité retouchée : la ligne suit le tarif du nouveau palier, sauf
     *  si son prix ne correspond plus au tarif de l'ancienne quantité. */
    private fun retarifee(nouvelle: LigneVente, ancienne: LigneVente): LigneVente {
        // Return lines stay at the price they have.
        if (retour) return nouvelle
        val p = base.produitParId(nouvelle.idProduit) ?: return nouvelle
        // A line counts as at tariff only if its price equals the tariff for its old quantity; any
        // other price was set by hand and is kept.
        val (prixEnCours, _) = Ventes.prixPour(p, client, ancienne.quantite, jour)
        if (!Ventes.memeMontant(ancienne.prix, prixEnCours)) return nouvelle
        val (prix, promo) = Ventes.prixPour(p, client, nouvelle.quantite, jour)
        // The promo flag is taken from the new tier along with the price.
        return nouvelle.copy(prix = prix, promotion = promo)
    }

    /** Changement de client : chaque ligne au tarif suit le nouveau tarif. */
    private fun retarifer(avant: Client?) {
        // In return mode prices never change.
        if (retour) return
        panier.forEachIndexed { i, l ->
            val p = base.produitParId(l.idProduit) ?: return@forEachIndexed
            // Each line is compared with the previous client's tariff, so only lines that followed
            // the tariff take the new client's price; hand-set prices are kept.
            val (prixEnCours, _) = Ventes.prixPour(p, avant, l.quantite, jour)
            if (!Ventes.memeMontant(l.prix, prixEnCours)) return@forEachIndexed
            val (prix, promo) = Ventes.prixPour(p, client, l.quantite, jour)
            panier[i] = l.copy(prix = prix, promotion = promo)
        }
    }

    /**
     * Edits the quantity, and the price when the profile allows it; Remove deletes the line.
     */
    private fun editerLigne(l: LigneVente) {
        val corps = layoutInflater.inflate(R.layout.dialogue_ligne_vente, null)
        val champQuantite = corps.findViewById<EditText>(R.id.champ_quantite)
        val champPrix = corps.findViewById<EditText>(R.id.champ_prix)
        val boitePrix = corps.findViewById<View>(R.id.boite_prix)
        val produit = base.produitParId(l.idProduit)
        val colissage = produit?.colissage ?: 0.0
        // Products sold by the carton edit cartons plus units; the others edit a single quantity
        // field.
        val cartonne = Distribution.parCarton(colissage)
        val champCartons = corps.findViewById<EditText>(R.id.champ_cartons)
        val champUnites = corps.findViewById<EditText>(R.id.champ_unites)
        corps.findViewById<View>(R.id.boite_quantite).isVisible = !cartonne
        corps.findViewById<View>(R.id.boite_colis).isVisible = cartonne
        if (cartonne) {
            // When no carton split is possible, the whole quantity is shown as units with zero
            // cartons.
            val decompte = Distribution.colis(l.quantite, colissage) ?: Distribution.Colis(0, l.quantite)
            champCartons.setText(decompte.cartons.toString())
            champUnites.setText(Format.champ(decompte.unites))
            corps.findViewById<TextView>(R.id.texte_par_carton)
                .text = getString(R.string.par_carton, Format.qte(colissage))
        }
        champQuantite.setText(Format.champ(l.quantite))
        champPrix.setText(Format.champ(l.prix))
        // The price field is shown only outside return mode and only when the profile allows price
        // changes.
        boitePrix.isVisible = !retour && profil.prixModifiable
        MaterialAlertDialogBuilder(this)
            .setTitle(l.designation)
            .setView(corps)
            .setPositiveButton(R.string.ok) { _, _ ->
                val quantite = if (cartonne)
                    // In carton mode, blank or unreadable fields count as zero; in single-field
                    // mode, unreadable text keeps the old quantity.
                    Distribution.quantite(
                        Format.nombre(champCartons.text) ?: 0.0,
                        Format.nombre(champUnites.text) ?: 0.0,
                        colissage)
                else
                    Format.nombre(champQuantite.text) ?: l.quantite
                // Même contrôle de stock que pour un ajout, sur la seule
                // augmentation.
                if (!sansStock && quantite > l.quantite &&
                    !stockPermet(l.idProduit, quantite - l.quantite, l.designation)) return@setPositiveButton
                // Without price permission the typed price is ignored even if the field holds one.
                val prix = if (profil.prixModifiable)
                    Format.nombre(champPrix.text) ?: l.prix
                else l.prix
                // The line is found again by equality when OK is pressed; if it is no longer in
                // the cart, nothing changes.
                val i = panier.indexOf(l)
                if (i >= 0) {
                    // A quantity of zero or less removes the line.
                    if (quantite <= 0.0) panier.removeAt(i)
                    else if (Ventes.memeMontant(prix, l.prix)) {
                        // Prix inchangé : on laisse la tarification suivre
                        // le nouveau palier.
                        panier[i] = retarifee(
                            l.copy(quantite = quantite, numSeries = l.numSeries.take(unites(quantite))),
                            l
                        )
                    }
                    else panier[i] = l.copy(quantite = quantite, prix = prix.coerceAtLeast(0.0),
                        promotion = false, numSeries = l.numSeries.take(unites(quantite)))
                }
                rafraichir()
            }
            .setNeutralButton(R.string.retirer) { _, _ -> panier.remove(l); rafraichir() }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /**
     * Asks for confirmation before emptying a non-empty cart.
     */
    private fun viderPanier() {
        if (panier.isEmpty()) return
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.vider_panier_confirmation)
            .setPositiveButton(R.string.vider) { _, _ -> panier.clear(); rafraichir() }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /**
     * Outside sansStock mode the cart is rebuilt with Distribution.avecOfferts on each refresh, so
     * free lines follow the current quantities.
     */
    private fun rafraichir() {
        if (!sansStock) {
            // Lignes offertes recalculées à chaque rafraîchissement.
            val avecOfferts = Distribution.avecOfferts(panier) { paliersOfferts(it) }
            panier.clear()
            panier.addAll(avecOfferts)
        }
        // The return flag is passed so the adapter can show return lines differently.
        adaptateur.remplacer(panier, retour)
        vide.isVisible = panier.isEmpty()
        val articles = panier.sumOf { it.quantite }
        if (retour) {
            // A return shows the total unit count instead of an amount.
            total.text = Format.qte(articles)
            // The detail counts cart lines, not units.
            totalDetail.text = Pluriels.articles(this, panier.size)
        } else {
            total.text = "${Format.argent(Ventes.montant(panier))} ${reglages.monnaie}"
            totalDetail.text = Pluriels.articles(this, panier.size)
            // Without a client, an order asks for one and a sale shows the counter label.
            texteClient.text = client?.libelle ?: getString(
                if (commande) R.string.choisir_client else R.string.comptoir)
        }
        // The main button is enabled only while the cart has at least one line.
        boutonEncaisser.isEnabled = panier.isNotEmpty()
    }

    // ── Client ───────────────────────────────────────────────────────

    private fun choisirClient() {
        // New-client creation is offered only when the profile allows it.
        val corps = layoutInflater.inflate(R.layout.dialogue_client, null)
        val recherche = corps.findViewById<EditText>(R.id.champ_recherche)
        val liste = corps.findViewById<RecyclerView>(R.id.liste_clients)
        val boutonNouveau = corps.findViewById<Button>(R.id.btn_nouveau_client)
        boutonNouveau.isVisible = profil.clientsCreables

        val dialogue = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.client)
            .setView(corps)
            .setNegativeButton(R.string.annuler, null)
            .create()

        // Choosing a client reprices lines that were at the old client's tariff, closes the picker
        // and runs the credit warning.
        val adaptateurClients = ClientsAdapter(reglages.monnaie) { choisi ->
            val precedent = client
            client = choisi
            retarifer(precedent)
            rafraichir()
            dialogue.dismiss()
            avertirCredit(choisi)
        }
        liste.layoutManager = LinearLayoutManager(this)
        liste.adapter = adaptateurClients

        // In order mode the counter client is filtered out of the list.
        fun lister(filtre: String) = adaptateurClients.remplacer(
            base.clients(filtre).filter { !commande || !it.comptoir })
        lister("")
        // Each text change runs a new query through base.clients.
        recherche.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                lister(s?.toString() ?: "")
            }
        })

        // The text typed in the search field becomes the proposed name.
        boutonNouveau.setOnClickListener {
            dialogue.dismiss()
            nouveauClient(recherche.text.toString())
        }
        // Appui long = localisation GPS du client (interdit sur « Comptoir »).
        adaptateurClients.surLongClic = { c ->
            dialogue.dismiss()
            localiser(c)
        }

        dialogue.show()
    }

    /**
     * The counter client is never located, and a client already located is not overwritten.
     */
    private fun localiser(c: Client) {
        if (c.comptoir) return
        if (c.localise) {
            toast(getString(R.string.client_deja_localise, c.nom))
            return
        }
        // Without location permission the permission is requested and this attempt stops; the user
        // must long-press again.
        if (!Position.autorisee(this)) {
            Position.demander(this)
            return
        }
        toast(getString(R.string.position_en_cours))
        // The position arrives in a callback; an unknown fix only shows a toast.
        Position.fraiche(this) { p ->
            if (!p.connue) {
                toast(getString(R.string.position_introuvable))
            } else {
                base.localiserClient(c, p)
                toast(getString(R.string.client_localise, c.nom))
            }
        }
    }

    /**
     * The proposed name is pre-filled after trimming.
     */
    private fun nouveauClient(nomPropose: String) {
        val corps = layoutInflater.inflate(R.layout.dialogue_nouveau_client, null)
        val champNom = corps.findViewById<EditText>(R.id.champ_nom)
        val champTel = corps.findViewById<EditText>(R.id.champ_tel)
        val champAdresse = corps.findViewById<EditText>(R.id.champ_adresse)
        champNom.setText(nomPropose.trim())
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nouveau_client)
            .setView(corps)
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                val nom = champNom.text.toString().trim()
                // An empty name only shows a toast; no client is created.
                if (nom.isEmpty()) {
                    toast(getString(R.string.nom_client_requis))
                    return@setPositiveButton
                }
                // The new client becomes current at once, with the last known position, and lines
                // at the old client's tariff are repriced.
                val ancien = client
                client = base.creerClient(nom, champTel.text.toString(),
                    champAdresse.text.toString(), Position.derniere(this))
                retarifer(ancien)
                rafraichir()
                toast(getString(R.string.client_cree, nom))
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    // ── Encaissement ──────────────────────────────────────────────────

    private fun encaisser() {
        // An empty cart does nothing.
        if (panier.isEmpty()) return
        cacherClavier()
        // Lignes aux numéros de série incomplets : on les complète d'abord,
        // puis l'encaissement reprend.
        panier.firstOrNull { ligneIncomplete(it) }?.let {
            // encaisser runs again once every serial is filled in, then opens the checkout.
            completerSeries { encaisser() }
            return
        }
        // Without a chosen client the sale goes to the counter client.
        val c = client ?: base.clientComptoir()

        // A bottom sheet holds the whole checkout; every figure in it is recomputed from the cart
        // and the fields.
        val feuille = BottomSheetDialog(this)
        val corps = layoutInflater.inflate(R.layout.dialogue_encaissement, null)
        feuille.setContentView(corps)
        // Feuille ouverte en entier d'emblée.
        feuille.behavior.skipCollapsed = true
        feuille.behavior.state = BottomSheetBehavior.STATE_EXPANDED

        val champTotal = corps.findViewById<TextView>(R.id.encaissement_total)
        val interrupteurTimbre = corps.findViewById<MaterialSwitch>(R.id.switch_timbre)
        val texteClientVente = corps.findViewById<TextView>(R.id.encaissement_client)
        val groupeMode = corps.findViewById<MaterialButtonToggleGroup>(R.id.groupe_mode)
        val modeTerme = corps.findViewById<View>(R.id.mode_terme)
        val champRemise = corps.findViewById<EditText>(R.id.champ_remise)
        val boiteRemise = corps.findViewById<View>(R.id.boite_remise)
        val champVersement = corps.findViewById<EditText>(R.id.champ_versement)
        val texteRendu = corps.findViewById<TextView>(R.id.encaissement_rendu)
        val boutonValider = corps.findViewById<Button>(R.id.btn_valider)
        val boutonSansTicket = corps.findViewById<Button>(R.id.btn_valider_sans_ticket)
        val texteSoldes = corps.findViewById<TextView>(R.id.encaissement_soldes)
        val texteCredit = corps.findViewById<TextView>(R.id.encaissement_credit)
        val boiteCheque = corps.findViewById<View>(R.id.boite_cheque)
        val champNumero = corps.findViewById<EditText>(R.id.champ_cheque_numero)
        val champBanque = corps.findViewById<EditText>(R.id.champ_cheque_banque)
        val boutonEcheance = corps.findViewById<Button>(R.id.btn_cheque_echeance)
        val texteCompte = corps.findViewById<View>(R.id.encaissement_banque)

        val boitePreuve = corps.findViewById<View>(R.id.boite_preuve)
        val boutonSignature = corps.findViewById<Button>(R.id.btn_signature)
        val boutonPhoto = corps.findViewById<Button>(R.id.btn_photo)
        val groupeImpression = corps.findViewById<MaterialButtonToggleGroup>(R.id.groupe_impression)
        // The counter has no balance. soldeAvant stays null, which hides the balance text and skips
        // every credit check.
        val soldeAvant = if (c.comptoir) null else base.soldeClient(c)
        // The client's due date is parsed once for every credit check in this sheet.
        val echeanceCredit = Credit.date(c.echeance)

        // The balance is appended only when it is non-zero.
        texteClientVente.text = c.libelle +
            (soldeAvant?.takeIf { it != 0.0 }?.let {
                "  ·  ${getString(R.string.solde_client, Format.argent(it), reglages.monnaie)}"
            } ?: "")
        texteSoldes.isVisible = soldeAvant != null
        // Payment on account is unavailable for the counter client.
        modeTerme.isEnabled = !c.comptoir
        boiteRemise.isVisible = profil.remisePermise
        // Signature and photo are offered only for account clients.
        boitePreuve.isVisible = !c.comptoir

        // Signature et photo : optionnelles, chacune dans son propre
        // dialogue ; les boutons montrent ce qui est déjà pris.
        fun montrerPreuve() {
            // Button texts reflect whether a signature or photo is already held in the activity
            // fields.
            boutonSignature.text = getString(
                if (preuveSignature.isEmpty()) R.string.preuve_signature
                else R.string.preuve_signee)
            boutonPhoto.text = getString(
                if (preuvePhoto.isEmpty()) R.string.preuve_photo
                else R.string.preuve_photo_ok)
        }
        montrerPreuve()
        // Each capture callback refreshes the button texts.
        boutonSignature.setOnClickListener { demanderSignature { montrerPreuve() } }
        boutonPhoto.setOnClickListener { prendrePhotoPreuve { montrerPreuve() } }

        // The last chosen print type is restored, and each new choice is saved back to the
        // settings.
        groupeImpression.check(
            if (reglages.bonLivraison) R.id.impression_bl else R.id.impression_ticket)
        groupeImpression.addOnButtonCheckedListener { _, id, isChecked ->
            if (isChecked) reglages.bonLivraison = id == R.id.impression_bl
        }
        // Cash is the default payment mode.
        groupeMode.check(R.id.mode_especes)

        // Any id other than the three listed, including none, counts as cash.
        fun modeChoisi(): String = when (groupeMode.checkedButtonId) {
            R.id.mode_terme -> "terme"
            R.id.mode_cheque -> "cheque"
            R.id.mode_virement -> "virement"
            else -> "especes"
        }

        // Timbre fiscal : seulement en espèces, quand l'interrupteur est
        // coché ; il s'ajoute au total.
        fun montants(): EncaisserMontants {
            // The discount is read only when the profile allows it and is clamped at zero; the
            // payment is also clamped at zero.
            val remise = if (profil.remisePermise)
                (Format.nombre(champRemise.text) ?: 0.0).coerceAtLeast(0.0) else 0.0
            val brut = Ventes.total(panier, remise)
            val timbre = if (modeChoisi() == "especes" && interrupteurTimbre.isChecked)
                Timbre.calculer(brut) else 0.0
            val versement = (Format.nombre(champVersement.text) ?: 0.0).coerceAtLeast(0.0)
            // The payable total is the cart total after discount plus the stamp, rounded by
            // Ventes.arrondir.
            return EncaisserMontants(remise, brut, timbre, Ventes.arrondir(brut + timbre), versement)
        }

        // Empty means no due date was picked, shown with the at-sight label.
        var chequeEcheance = ""

        // Reads the mode and amounts, updates total, stamp, cheque fields, change or remaining
        // due, balances and the credit check, then decides whether the validate buttons are
        // enabled.
        fun recalculer() {
            val mode = modeChoisi()
            val especes = mode == "especes"
            val aTerme = mode == "terme"
            val cheque = mode == "cheque"
            val m = montants()
            champTotal.text = "${Format.argent(m.total)} ${reglages.monnaie}"
            interrupteurTimbre.isEnabled = especes
            // Leaving cash clears the stamp switch, whose listener recalculates again.
            if (!especes && interrupteurTimbre.isChecked) interrupteurTimbre.isChecked = false
            interrupteurTimbre.text = if (m.timbre > 0)
                getString(R.string.timbre_fiscal, Format.argent(m.timbre), reglages.monnaie)
            else getString(R.string.timbre_bouton)
            boiteCheque.isVisible = cheque
            texteCompte.isVisible = cheque || mode == "virement"
            // Versement plafonné au total sauf en espèces.
            val versement = if (especes) m.versement else m.versement.coerceAtMost(m.total)
            // Change is shown only for cash at the counter; every other case shows the amount
            // still due, never below zero.
            texteRendu.text =
                if (especes && c.comptoir)
                    getString(R.string.rendu_de, Format.argent(Ventes.rendu(m.total, m.versement)), reglages.monnaie)
                else
                    getString(R.string.reste_du, Format.argent((m.total - versement).coerceAtLeast(0.0)), reglages.monnaie)

            // Soldes avant/après, et contrôle du crédit sur le montant qui
            // reste vraiment dû.
            val refus = soldeAvant?.let {
                texteSoldes.text = getString(R.string.soldes_client,
                    Format.argent(it), Format.argent(Soldes.clientApres(it, m.total, versement)),
                    reglages.monnaie)
                Credit.refus(it, m.total - versement, c.plafond, echeanceCredit, LocalDate.now())
            }
            texteCredit.isVisible = refus != null
            if (refus != null) texteCredit.text = texteRefus(refus)

            // Au comptoir, hors terme, le versement doit couvrir le total ;
            // un chèque sans numéro ne passe pas.
            val chequeIncomplet = cheque && champNumero.text.toString().isBlank()
            // The counter must pay in full, with a 0.005 margin: 99.996 on a total of 100 passes.
            // Account clients may pay less, subject to the credit check; a cheque needs a number.
            boutonValider.isEnabled =
                (aTerme || !c.comptoir || m.versement + 0.005 >= m.total) &&
                refus == null && !chequeIncomplet
            // Both validate buttons share one state.
            boutonSansTicket.isEnabled = boutonValider.isEnabled
        }

        // The due-date button shows either the at-sight label or the chosen date.
        fun montrerEcheance() {
            boutonEcheance.text = if (chequeEcheance.isEmpty())
                getString(R.string.cheque_echeance_vue)
            else getString(R.string.cheque_echeance, Commandes.texteDate(chequeEcheance))
        }
        montrerEcheance()

        // Toute saisie se répercute sur le total et le rendu.
        val veille = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                recalculer()
            }
        }
        // Discount, payment and cheque-number fields all recalculate on every edit.
        champRemise.addTextChangedListener(veille)
        champVersement.addTextChangedListener(veille)
        champNumero.addTextChangedListener(veille)
        // The stamp changes the total, so in cash the payment field is reset to the new total.
        interrupteurTimbre.setOnCheckedChangeListener { _, _ ->
            // En espèces, le versement suit le nouveau total.
            if (modeChoisi() == "especes") champVersement.setText(Format.champ(montants().total))
            recalculer()
        }
        // Changement de mode : le versement reprend le total, ou zéro à terme.
        groupeMode.addOnButtonCheckedListener { _, id, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // The payment becomes 0 on account and the full total otherwise; setText also fires
            // the watcher.
            champVersement.setText(if (id == R.id.mode_terme) "0"
                else Format.champ(montants().total))
            recalculer()
            // En chèque, le curseur va au numéro s'il est vide.
            if (id == R.id.mode_cheque && champNumero.text.isNullOrBlank())
                champNumero.requestFocus()
        }
        // The picked UTC date is converted by Commandes.dateDeSelecteur and shown on the button.
        boutonEcheance.setOnClickListener {
            val selecteur = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.cheque_echeance_titre)
                .build()
            selecteur.addOnPositiveButtonClickListener { utc ->
                chequeEcheance = Commandes.dateDeSelecteur(utc)
                montrerEcheance()
            }
            selecteur.show(supportFragmentManager, "echeance_cheque")
        }

        // À l'ouverture : le total exact est proposé, le rendu démarre à zéro.
        champVersement.setText(Format.champ(montants().total))
        // The first pass sets every label before the sheet is shown.
        recalculer()

        // Takes the next ticket number, re-checks credit on a freshly read balance, validates the
        // cheque, saves the sale and proof, resets the screen, then prints if asked.
        fun enregistrer(imprimer: Boolean) {
            val mode = modeChoisi()
            val m = montants()
            val reference = Ventes.reference(profil.codeDepot, base.prochainNumeroTicket())
            // Built from the same calls as m.total, on the cart as it is at save time.
            val totalFinal = Ventes.arrondir(Ventes.total(panier, m.remise) + m.timbre)
            // Versement ramené au total hors espèces.
            val versement = if (mode == "especes") m.versement else m.versement.coerceAtMost(totalFinal)
            // The balance is read again at save time rather than reusing soldeAvant from when the
            // sheet opened. The credit check is repeated on these fresh figures.
            val solde = if (c.comptoir) null else base.soldeClient(c)
            // Validation défensive : le bouton est grisé en situation normale.
            if (solde != null) {
                Credit.refus(solde, totalFinal - versement, c.plafond, echeanceCredit, LocalDate.now())?.let { motif ->
                    sons.erreur()
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.credit_alerte_titre)
                        .setMessage(texteRefus(motif))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return
                }
            }
            // A second cheque-number check, in case the button was enabled without one.
            if (mode == "cheque" && champNumero.text.isNullOrBlank()) {
                toast(getString(R.string.cheque_numero_requis))
                return
            }
            // The cheque number is cut to 40 characters and the bank to 60.
            val cheque = if (mode == "cheque") Cheque(
                champNumero.text.toString().trim().take(40),
                champBanque.text.toString().trim().take(60),
                Distribution.echeance(chequeEcheance)) else null
            // Free lines are computed again for the saved lines and for the ticket.
            val offerts = Distribution.avecOfferts(panier) { paliersOfferts(it) }
            // livraisonUuid is empty for an ordinary sale and holds the delivery note's uuid when
            // converting one.
            val vente = base.creerVente(reference, c, mode, offerts,
                m.remise, versement, m.timbre,
                Position.derniere(this),
                cheque, livraisonUuid)
            // The proof is stored even when both signature and photo are empty.
            val preuve = Preuve(preuveSignature, preuvePhoto)
            base.garderPreuve(vente.uuid, preuve)
            // The screen stays open for the next sale: empty cart, counter client and no pending
            // delivery.
            panier.clear()
            client = base.clientComptoir()
            // Le bon est consommé : la prochaine vente ne lui ressemble pas.
            finirLivraison()
            rafraichir()
            toast(getString(R.string.vente_enregistree, reference,
                Format.argent(vente.total), reglages.monnaie))
            // The ticket uses the balance read at save time, not the one from when the sheet
            // opened.
            if (imprimer) imprimerTicket(vente, offerts, solde, c, preuve)
        }

        // The sheet closes after the save attempt, including when enregistrer returned early.
        boutonValider.setOnClickListener { enregistrer(imprimer = true); feuille.dismiss() }
        boutonSansTicket.setOnClickListener { enregistrer(imprimer = false); feuille.dismiss() }
        feuille.show()
    }

    /** Fin de livraison : retour à une vente ordinaire. */
    private fun finirLivraison() {
        // Clears the delivery link and both proofs so they cannot attach to the next sale.
        livraisonUuid = ""
        preuveSignature = ""
        preuvePhoto = ""
        // The title is reset only in sale mode, since other modes never show the delivery title.
        if (!retour && !commande) toolbar.title = getString(R.string.nouvelle_vente)
    }

    /** Ticket papier sur l'imprimante Bluetooth, hors thread principal. */
    private fun imprimerTicket(
        vente: Vente, lignes: List<LigneVente>, soldeAvant: Double?, c: Client,
        preuve: Preuve
    ) {
        // Without a chosen printer address nothing is printed, and the sale is not marked as
        // printed.
        if (reglages.imprimanteAdresse.isEmpty()) {
            toast(getString(R.string.imprimante_non_choisie))
            return
        }
        // The seller name falls back to the device name when blank; the balance after the sale
        // comes from the balance before plus this sale's total and payment.
        val contenu = TicketRendu.Contenu(
            reglages.ticket,
            profil.vendeur.ifBlank { reglages.appareil },
            reglages.monnaie,
            vente,
            lignes,
            soldeAvant,
            soldeAvant?.let { Soldes.clientApres(it, vente.total, vente.versement) }
        )
        val largeur = Raster.largeur(reglages.largeurTicket)
        // The print type and carton sizes are read on the main thread before the work is handed to
        // the executor.
        val aBon = reglages.bonLivraison
        val colissages = lignes.associate {
            it.idProduit to (base.produitParId(it.idProduit)?.colissage ?: 0.0)
        }
        // Rendering and printing run on fond. The sale is marked printed only after the print call
        // returns.
        fond.execute {
            try {
                val image = if (aBon)
                    TicketRendu.dessinerBonLivraison(
                        contenu, c, colissages, Preuves.image(preuve.signature), largeur)
                else TicketRendu.dessiner(contenu, largeur)
                ImprimanteBluetooth.imprimer(
                    this, reglages.imprimanteAdresse, image,
                    reglages.imprimanteNom,
                    reglages.imageCompat
                )
                base.venteImprimee(vente.uuid)
            } catch (e: Exception) {
                // Any failure is reported on the main thread, and only while the activity is not
                // finishing.
                principal.post {
                    if (!isFinishing) toast(getString(R.string.impression_echec,
                        e.message ?: ""))
                }
            }
        }
    }

    // ── Bon et signature ──────────────────────────────────────────────

    private var livraisonUuid = ""
    /**
     * Base64 strings; empty means no signature or no photo.
     */
    private var preuveSignature = ""
    private var preuvePhoto = ""
    /**
     * Callback stored by prendrePhotoPreuve and run after the photo has been processed.
     */
    private var apresPhoto: (() -> Unit)? = null

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val prisePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { pris ->
        val fichier = Preuves.fichierPhoto(this)
        // A cancelled capture or a missing file ends here, and the stored callback is not run.
        if (!pris || !fichier.exists()) return@registerForActivityResult
        // Redimensionnement hors du fil principal, comme l'impression.
        fond.execute {
            // The temporary file is deleted after reduction whether it succeeded or not.
            val jpeg = Preuves.reduirePhoto(fichier)
            fichier.delete()
            principal.post {
                // Échec du redimensionnement : pas de photo, la vente continue.
                if (jpeg == null) toast(getString(R.string.photo_echec))
                else preuvePhoto = Preuves.base64(jpeg)
                // The callback runs after success or failure, so button labels always refresh.
                apresPhoto?.invoke()
            }
        }
    }

    /**
     * OK and Clear are rebound when the dialog is shown, so Clear wipes the drawing without
     * closing the dialog.
     */
    private fun demanderSignature(apres: () -> Unit) {
        val corps = layoutInflater.inflate(R.layout.dialogue_signature, null)
        val zone = corps.findViewById<SignatureView>(R.id.signature)
        val dialogue = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.signature_titre)
            .setView(corps)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.signature_effacer, null)
            .setNegativeButton(R.string.annuler, null)
            .create()
        dialogue.setOnShowListener {
            dialogue.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { zone.effacer() }
            dialogue.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // An empty drawing, with no PNG, stores an empty signature, which removes an
                // earlier one.
                preuveSignature = zone.png()?.let { Preuves.base64(it) } ?: ""
                dialogue.dismiss()
                apres()
            }
        }
        dialogue.show()
    }

    /**
     * The callback is stored before launch because the result arrives later through prisePhoto.
     */
    private fun prendrePhotoPreuve(apres: () -> Unit) {
        apresPhoto = apres
        val fichier = Preuves.fichierPhoto(this)
        // Deleting first stops a stale photo from being taken as the new one.
        fichier.delete()
        try {
            prisePhoto.launch(Preuves.uriPhoto(this, fichier))
        } catch (e: Exception) {
            // Pas d'appareil photo disponible : la preuve existe sans photo.
            toast(getString(R.string.photo_echec))
        }
    }

    /** Ouverture d'un bon de commande : ses lignes entrent au panier aux
     *  prix du bon, au compte de son client. */
    private fun chargerLivraison(uuid: String) {
        // A note missing from the base is ignored silently.
        val bon = base.livraison(uuid) ?: return
        // The client is resolved like the intent target: an id above 1 first, then a non-empty
        // UUID.
        val cible = (if (bon.idClient > 1) base.clientParId(bon.idClient) else null)
            ?: (if (bon.uuidClient.isNotEmpty()) base.clientParUuid(bon.uuidClient) else null)
        // With no known client, nothing is loaded and the delivery link stays empty.
        if (cible == null) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.livraison_client_inconnu)
                .setPositiveButton(R.string.ok, null)
                .show()
            return
        }
        client = cible
        livraisonUuid = bon.uuid
        toolbar.title = getString(R.string.livraison_titre, bon.numero)
        // Lines keep the prices and promo flags from the note.
        charger(bon.lignes, prixDuJour = false)
        avertirCredit(cible)
    }

    /** Reprise des habitudes : la dernière commande du client, aux prix
     *  du jour. */
    private fun reprendre(c: Client) {
        // Distribution.derniereCommande picks the last order's lines from the client's purchases.
        val derniere = Distribution.derniereCommande(base.achatsClient(c))
        if (derniere.isEmpty()) {
            toast(getString(R.string.reprise_vide))
            return
        }
        // Prices are recomputed for the current client and the frozen sale date.
        charger(derniere, prixDuJour = true)
    }

    /** Remplit le panier depuis des lignes connues, en signalant ce que le
     *  stock ne couvre pas ou les produits inconnus. */
    private fun charger(lignes: List<LigneVente>, prixDuJour: Boolean) {
        // Collects the quantity and name of each line that could not be loaded in full, for one
        // message at the end.
        val manques = mutableListOf<String>()
        for (l in lignes) {
            // Products the base no longer knows are reported and skipped.
            val p = base.produitParId(l.idProduit) ?: run {
                manques += "${Format.qte(l.quantite)} × ${l.designation}"
                continue
            }
            var quantite = l.quantite
            // Stock limits apply only outside sansStock mode.
            if (!sansStock) {
                val dispo = stockDisponible(p.id)
                // Quantité ramenée à ce que le stock couvre, offerts compris.
                quantite = Math.min(quantite, dispo.coerceAtLeast(0.0))
                // Free units may raise the need above the quantity, so whole units are removed
                // until the need fits. For example, 5 wanted with 4 available starts at 4 and
                // drops to 3 if the need for 4 exceeds 4.
                while (quantite > 0.0001 && besoinAjout(p.id, quantite) > dispo + 0.0001) {
                    quantite = (quantite - 1.0).coerceAtLeast(0.0)
                }
                // Only the part that could not be loaded is reported, such as 2 of 5.
                if (quantite < l.quantite - 0.0001)
                    manques += "${Format.qte(l.quantite - quantite)} × ${p.designation}"
                if (quantite <= 0.0001) continue
            }
            val (prix, promo) = if (prixDuJour) Ventes.prixPour(p, client, quantite, jour)
                else l.prix to l.promotion
            // Lines are appended without merging into an existing line of the same product.
            panier += LigneVente(p.id, p.designation, quantite, prix, promo, p.tva)
        }
        rafraichir()
        // One dialog lists every shortfall after the cart is refreshed.
        if (manques.isNotEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.livraison_manque, manques.joinToString("\n")))
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    // ── Commande de tournée ───────────────────────────────────────────

    private fun enregistrerCommande() {
        if (panier.isEmpty()) return
        cacherClavier()
        // An order needs a real client; without one, the picker opens and nothing is saved.
        val c = client
        if (c == null || c.comptoir) {
            toast(getString(R.string.commande_choisir_client))
            choisirClient()
            return
        }
        val corps = layoutInflater.inflate(R.layout.dialogue_commande, null)
        val boutonDate = corps.findViewById<Button>(R.id.btn_date_livraison)
        val champRemarque = corps.findViewById<EditText>(R.id.champ_remarque)
        corps.findViewById<TextView>(R.id.commande_resume).text = getString(
            R.string.commande_resume, c.libelle, Pluriels.articles(this, panier.size),
            Format.argent(Ventes.montant(panier)), reglages.monnaie)

        // Empty means no delivery date chosen.
        var livraison = ""
        fun montrerDate() {
            boutonDate.text = if (livraison.isEmpty())
                getString(R.string.commande_date_aucune)
            else getString(R.string.commande_date, Commandes.texteDate(livraison))
        }
        montrerDate()
        boutonDate.setOnClickListener {
            val selecteur = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.commande_date_titre)
                .build()
            selecteur.addOnPositiveButtonClickListener { utc ->
                livraison = Commandes.dateDeSelecteur(utc)
                montrerDate()
            }
            selecteur.show(supportFragmentManager, "date_livraison")
        }

        // Saving passes the client captured when this dialog opened, even if the current client
        // changes later.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.commande_titre)
            .setView(corps)
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                validerCommande(c, livraison, champRemarque.text.toString())
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    private fun validerCommande(c: Client, livraison: String, remarque: String) {
        // The order number is taken only at save time.
        val reference = Ventes.referenceCommande(profil.codeDepot, base.prochainNumeroCommande())
        // Copie des lignes : le panier se vide juste après.
        base.creerCommande(reference, c, panier.toList(), livraison, remarque)
        panier.clear()
        toast(getString(R.string.commande_enregistree, reference))
        // After an order the screen closes.
        finish()
    }

    // ── Retour magasin ───────────────────────────────────────────────

    private fun enregistrerRetour() {
        if (panier.isEmpty()) return
        // Destination : le magasin, ou un dépôt de la liste si le transfert
        // est permis.
        val destinations = if (profil.transfertPermis) reglages.destinations else emptyList()
        if (destinations.isEmpty()) {
            confirmerRetour(0, getString(R.string.transfert_magasin))
            return
        }
        val libelles = buildList {
            add(getString(R.string.transfert_magasin))
            destinations.forEach { add(it.nom) }
        }.toTypedArray()
        // Row 0 is the store; row i maps to destinations[i - 1].
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.transfert_vers)
            .setItems(libelles) { _, i ->
                if (i == 0) confirmerRetour(0, libelles[0])
                else destinations[i - 1].let { confirmerRetour(it.id, it.nom) }
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    private fun confirmerRetour(depot: Int, nomDepot: String) {
        // Depot 0 is the store; any positive id is a transfer to that depot.
        val avecTransfert = depot > 0
        val nombre = Pluriels.articles(this, panier.size)
        val quantite = Format.qte(panier.sumOf { it.quantite })
        MaterialAlertDialogBuilder(this)
            .setTitle(if (avecTransfert) getString(R.string.transfert_titre, nomDepot)
                else getString(R.string.retour_magasin))
            .setMessage(if (avecTransfert)
                getString(R.string.transfert_confirmation, nombre, quantite, nomDepot)
                else getString(R.string.retour_confirmation, nombre, quantite))
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                base.creerRetour(panier.toList(), depot, nomDepot)
                panier.clear()
                toast(getString(if (avecTransfert) R.string.transfert_enregistre
                    else R.string.retour_enregistre))
                finish()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /**
     * The ceiling message shows the balance, the amount left unpaid, their sum and the ceiling;
     * the due-date message shows the date and the balance.
     */
    private fun texteRefus(motif: Credit.Refus): String = when (motif) {
        is Credit.Refus.Plafond -> getString(R.string.credit_refus_plafond,
            Format.argent(motif.solde), Format.argent(motif.reste),
            Format.argent(motif.solde + motif.reste),
            Format.argent(motif.plafond), reglages.monnaie)
        is Credit.Refus.Echeance -> getString(R.string.credit_refus_echeance,
            Credit.texteDate(motif.echeance),
            Format.argent(motif.solde), reglages.monnaie)
    }

    /** À l'ouverture d'un compte : alerte si l'échéance est échue ou si le
     *  plafond est dépassé. */
    private fun avertirCredit(c: Client) {
        // The counter client is never warned.
        if (c.comptoir) return
        val solde = base.soldeClient(c)
        val echeance = Credit.date(c.echeance)
        // Overdue is checked before the ceiling, so at most one alert appears. The !! assumes
        // Credit.echue returns true only when a due date exists.
        val message = when {
            Credit.echue(solde, echeance, LocalDate.now()) -> getString(R.string.credit_alerte_echeance,
                c.nom, Credit.texteDate(echeance!!),
                Format.argent(solde), reglages.monnaie)
            Credit.auDessusDuPlafond(solde, c.plafond) -> getString(R.string.credit_alerte_plafond,
                c.nom, Format.argent(solde), reglages.monnaie,
                Format.argent(c.plafond))
            else -> return
        }
        sons.erreur()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.credit_alerte_titre)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Every message uses the long duration.
     */
    private fun toast(texte: String) =
        Toast.makeText(this, texte, Toast.LENGTH_LONG).show()

    /**
     * Intent keys read in onCreate.
     */
    companion object {
        /** Mode retour magasin. */
        const val EXTRA_RETOUR = "retour"
        /** Mode commande de tournée. */
        const val EXTRA_COMMANDE = "commande"
        /** Ouverture au compte d'un client précis. */
        const val EXTRA_CLIENT_ID = "client_id"
        // Used only when EXTRA_CLIENT_ID is absent or not above 1.
        const val EXTRA_CLIENT_UUID = "client_uuid"
        /** Transformation d'un bon de commande en livraison (uuid du bon). */
        const val EXTRA_LIVRAISON = "livraison"
        /** Avec un client : reprise de ses habitudes (dernière commande). */
        const val EXTRA_REPRENDRE = "reprendre"
    }
}
