/*
 * Runs the entry screen for one session, which is either an inventory count or a purchase order,
 * and writes each line to the local base as it is entered. A code comes from the camera scanner,
 * from the text field or from a catalogue search. It opens a product card that holds the quantity
 * and, for a purchase, the prices and a photo. Validating the card records the line through
 * `enregistrer`, which then reloads the list and totals. The card and the scanner take turns:
 * opening the card pauses scanning, and closing it resumes scanning. Finishing sets the session to
 * "to send" and offers to send it on a single background thread, which also closes the base when
 * the screen is destroyed.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.Executors

/**
 * Saisie d'une session : comptage d'inventaire ou bon d'achat. Le scan ou la saisie d'un code
 * (ou d'un nom) ouvre la carte du produit, où se saisit la quantité et, pour un achat, les prix ;
 * la ligne s'ajoute alors à la session. « Terminer » la passe à envoyer.
 */
class ComptageActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var reglages: Reglages
    private lateinit var session: Session
    /**
     * Planned count attached to the session, or null when there is none. It feeds the blind mode
     * and the out-of-plan warnings.
     */
    private var plan: ComptagePrevu? = null
    // Inventaire à l'aveugle : le stock du catalogue n'est pas montré.
    private var aveugle = false
    /**
     * A getter, so it is read again at each use. `rafraichir` may replace `session` with a fresh
     * copy from the base.
     */
    private val achat get() = session.type == TypeSession.ACHAT

    private lateinit var toolbar: MaterialToolbar
    private lateinit var apercu: PreviewView
    private lateinit var champCode: EditText
    private lateinit var carte: View
    private lateinit var carteDesignation: TextView
    private lateinit var carteDetail: TextView
    private lateinit var carteMemoire: TextView
    private lateinit var boiteDesignation: TextInputLayout
    private lateinit var champDesignation: EditText
    private lateinit var champQuantite: EditText
    private lateinit var champPrixAchat: EditText
    private lateinit var champPrixVente: EditText
    private lateinit var cartePhoto: ImageView
    private lateinit var boutonPhoto: Button
    private lateinit var total: TextView
    private lateinit var vide: TextView
    private lateinit var boutonTerminer: Button
    private lateinit var adaptateur: LignesAdapter

    /**
     * Stays null until the camera permission is granted. Every use goes through `?.`, so without a
     * scanner the torch, photos and label reading do nothing or show a toast.
     */
    private var scanner: Scanner? = null
    /**
     * Used to bring the result of the background send back to the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())
    // Envoi au poste hors du thread principal.
    private val fond = Executors.newSingleThreadExecutor()

    // La carte ouverte : son produit (null = code inconnu), son code et sa photo.
    private var produitCarte: Produit? = null
    /**
     * Trimmed code of the open card. This is the code stored with the line, even for a product
     * found by name, where it is the product's first code or empty.
     */
    private var codeCarte = ""
    /**
     * Base64 photo taken on the open card. It is cleared on every open and close, so a photo never
     * carries over to the next product.
     */
    private var photoCarte: String? = null

    // Retour : referme d'abord la carte ouverte.
    private val retourCarte = object : OnBackPressedCallback(false) {
        // Enabled only between `ouvrirCarte` and `fermerCarte`. The rest of the time, Back falls
        // through to the normal behaviour and leaves the screen.
        override fun handleOnBackPressed() = fermerCarte()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        base = BaseLocale(this)
        reglages = Reglages(this)
        // A missing extra gives id 0. If no session matches, the screen finishes before any view
        // is set. `base` is already built, so `onDestroy` can still close it.
        session = base.session(intent.getLongExtra("session", 0)) ?: run { finish(); return }
        plan = session.planPrevu()
        // Never blind in a purchase. In an inventory, blind when either the settings or the plan
        // asks for it. For example, settings off and plan with `aveugle = true` gives blind.
        aveugle = !achat && (reglages.aveugle || plan?.aveugle == true)
        // Tablette : saisie et lignes côte à côte.
        setContentView(
            if (resources.getBoolean(R.bool.tablette)) R.layout.activity_comptage_volets
            else R.layout.activity_comptage
        )

        toolbar = findViewById(R.id.toolbar)
        apercu = findViewById(R.id.apercu)
        champCode = findViewById(R.id.champ_code)
        carte = findViewById(R.id.carte_produit)
        carteDesignation = findViewById(R.id.carte_designation)
        carteDetail = findViewById(R.id.carte_detail)
        carteMemoire = findViewById(R.id.carte_memoire_prix)
        boiteDesignation = findViewById(R.id.boite_designation_saisie)
        champDesignation = findViewById(R.id.carte_designation_saisie)
        champQuantite = findViewById(R.id.carte_qte)
        champPrixAchat = findViewById(R.id.carte_prix_achat)
        champPrixVente = findViewById(R.id.carte_prix_vente)
        cartePhoto = findViewById(R.id.carte_photo)
        boutonPhoto = findViewById(R.id.btn_photo)
        total = findViewById(R.id.total)
        vide = findViewById(R.id.vide)
        boutonTerminer = findViewById(R.id.btn_terminer)

        toolbar.title = getString(if (achat) R.string.achat else R.string.inventaire)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener { action(it) }

        // Tapping a line in the list calls `editerLigne`, which itself does nothing once the
        // session is read-only.
        adaptateur = LignesAdapter(session.type, reglages.monnaie, this::editerLigne)
        findViewById<RecyclerView>(R.id.liste).apply {
            layoutManager = LinearLayoutManager(this@ComptageActivity)
            adapter = adaptateur
        }

        findViewById<Button>(R.id.btn_ok).setOnClickListener { traiterSaisie() }
        findViewById<Button>(R.id.btn_chercher).setOnClickListener {
            chercherParNom(champCode.text.toString(), inconnuPossible = false)
        }
        // Fires on the keyboard's Search or Done action, and on any hardware key event such as a
        // scanner wedge's Enter.
        champCode.setOnEditorActionListener { _, action, event ->
            if (action == EditorInfo.IME_ACTION_SEARCH ||
                action == EditorInfo.IME_ACTION_DONE || event != null) {
                // A hardware Enter sends both a down and an up event. Only the down event runs the
                // entry, and returning true consumes both.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) traiterSaisie()
                true
            } else false
        }
        findViewById<Button>(R.id.btn_ajouter).setOnClickListener { ajouterCarte() }
        // « Terminé » sur le dernier champ de la carte ajoute la ligne.
        val valider = TextView.OnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { ajouterCarte(); true } else false
        }
        // En achat, la quantité mène aux prix ; le prix de vente ajoute la ligne.
        if (achat) champQuantite.imeOptions = EditorInfo.IME_ACTION_NEXT
        // The listener reacts only to Done. In a purchase, quantity is set to Next just above, so
        // there only the sale price field adds the line.
        champQuantite.setOnEditorActionListener(valider)
        champPrixVente.setOnEditorActionListener(valider)
        boutonPhoto.setOnClickListener {
            // The photo is only kept on the card here. It reaches the base when the card is
            // validated in `ajouterCarte`.
            photographier { photoCarte = it; montrerPhoto(cartePhoto, it) }
        }
        // A long press removes the card's photo before it is saved.
        cartePhoto.setOnLongClickListener {
            photoCarte = null
            montrerPhoto(cartePhoto, null)
            toast(getString(R.string.photo_supprimee))
            true
        }
        // The end icon on the name box reads a label photo and puts the chosen text into the name
        // field.
        boiteDesignation.setEndIconOnClickListener { lireEtiquette { champDesignation.setText(it) } }
        boutonTerminer.setOnClickListener { terminer() }
        onBackPressedDispatcher.addCallback(this, retourCarte)

        // The menu and input areas are set before the camera starts. The camera is requested only
        // for a session that can still be edited.
        montrerEtat()
        if (modifiable()) demanderCamera()
        rafraichir()
    }

    override fun onResume() {
        super.onResume()
        // Le scanner reste en pause tant que la carte attend sa quantité.
        scanner?.actif = !carte.isVisible
    }

    override fun onPause() {
        super.onPause()
        // The scanner is paused while the screen is not in the foreground.
        scanner?.actif = false
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner?.arreter()
        // Queued on the same single-thread executor as `envoyer`, so the base is closed only after
        // a send already in progress has finished. `shutdown` still lets queued tasks run.
        fond.execute { base.close() }
        fond.shutdown()
    }

    /** Seule une session en cours se modifie ; les autres s'ouvrent en lecture seule. */
    private fun modifiable() = session.etat == EtatSession.EN_COURS

    /** Sous-titre, menu et zones de saisie selon l'état de la session. */
    private fun montrerEtat() {
        // Called again by `cloturer` after the state change, which is why the menu is cleared and
        // rebuilt each time.
        val ouverte = modifiable()
        toolbar.subtitle = listOf(
            session.titre(),
            if (ouverte) "" else getString(R.string.lecture_seule)
        ).filter { it.isNotBlank() }.joinToString(" · ")
        findViewById<View>(R.id.saisie).isVisible = ouverte
        boutonTerminer.isVisible = ouverte
        if (!ouverte) {
            apercu.isGone = true
            fermerCarte()
        }
        toolbar.menu.clear()
        // Torch only while editable. Restock and stock lookup only for an open purchase. Help is
        // always added.
        if (ouverte) {
            toolbar.menu.add(0, R.id.action_torche, 0, R.string.torche).apply {
                setIcon(R.drawable.ic_torche)
                isCheckable = true
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            if (achat) {
                toolbar.menu.add(0, ACTION_REAPPRO, 0, R.string.reappro_titre)
                toolbar.menu.add(0, R.id.action_stock, 0, R.string.stock_consulter_achat)
            }
        }
        toolbar.menu.add(0, R.id.action_aide, 0, R.string.aide_menu)
    }

    private fun action(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_torche -> {
                // The checked state of the item drives the torch, so each tap switches it.
                item.isChecked = !item.isChecked
                scanner?.torche(item.isChecked)
            }
            ACTION_REAPPRO -> chargerReappro()
            R.id.action_stock -> ConsultationStock.ouvrir(this, base, false, reglages.monnaie)
            R.id.action_aide -> AideDialogue.ouvrir(this, "comptage", if (achat) "achat" else "comptage")
        }
        return true
    }

    // ── Caméra ──────────────────────────────────────────────────────

    private fun demanderCamera() {
        val autorisee = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (autorisee == PackageManager.PERMISSION_GRANTED) {
            demarrerScanner()
        } else {
            // Request code 1 is the one checked in `onRequestPermissionsResult`.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On refusal the preview is hidden and `scanner` stays null. Manual entry still works.
        if (requestCode == 1 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) demarrerScanner() else apercu.isGone = true
    }

    private fun demarrerScanner() {
        apercu.isVisible = true
        // Le scanner remonte ses codes sur le thread principal.
        scanner = Scanner(this, apercu) { code -> ajouterParCode(code, depuisScan = true) }
            .also { it.demarrer() }
    }

    /** Photo du produit, réduite, en Base64 ; rien sans capture photo disponible. */
    private fun photographier(surPhoto: (String) -> Unit) {
        val s = scanner
        if (s == null || !s.photoDisponible) {
            toast(getString(R.string.photo_impossible))
            return
        }
        // Product photos use `COTE_PHOTO` and `QUALITE_PHOTO`. A null result means the capture
        // failed.
        s.photo(COTE_PHOTO, QUALITE_PHOTO) { jpeg ->
            if (jpeg == null) toast(getString(R.string.photo_echec))
            else {
                // `NO_WRAP` gives a single-line Base64 string with no line breaks.
                surPhoto(Base64.encodeToString(jpeg, Base64.NO_WRAP))
                toast(getString(R.string.photo_prise))
            }
        }
    }

    private fun montrerPhoto(vue: ImageView, photo: String?) {
        // A null or empty photo hides the view. So does a string that `LignesAdapter.decoder`
        // cannot turn into a bitmap.
        val image = photo?.takeIf { it.isNotEmpty() }?.let { LignesAdapter.decoder(it) }
        vue.setImageBitmap(image)
        vue.isVisible = image != null
    }

    /** Désignation lue sur la photo d'une étiquette, proposée avant d'être reprise. */
    private fun lireEtiquette(surTexte: (String) -> Unit) {
        val s = scanner
        if (s == null || !s.photoDisponible) {
            toast(getString(R.string.photo_impossible))
            return
        }
        // Labels are taken with the larger `COTE_ETIQUETTE` and `QUALITE_ETIQUETTE` values, not
        // the product photo values.
        s.photo(COTE_ETIQUETTE, QUALITE_ETIQUETTE) { jpeg ->
            if (jpeg == null) {
                toast(getString(R.string.photo_echec))
                return@photo
            }
            toast(getString(R.string.etiquette_lecture))
            // The reading result comes back in a callback and is moved onto the UI thread before
            // any dialog is built.
            LectureEtiquette.lireToutes(jpeg) { lignes, erreur ->
                runOnUiThread { proposerDesignation(lignes, erreur, surTexte) }
            }
        }
    }

    private fun proposerDesignation(
        lignes: List<LectureEtiquette.Ligne>, erreur: String?, surTexte: (String) -> Unit
    ) {
        // The reading may finish after the user has left the screen, and a dialog is not shown
        // then.
        if (isFinishing || isDestroyed) return
        val candidats = LectureEtiquette.candidats(lignes)
        val lue = DesignationEtiquette.lire(lignes)
        // Checks run in this order: a reading error first, then nothing usable, then only loose
        // lines to pick from, then a composed name offered for confirmation with the loose lines
        // as an alternative.
        when {
            erreur != null -> toast(erreur)
            lue.vide && candidats.isEmpty() -> toast(getString(R.string.etiquette_rien))
            // Rien de composé : l'opérateur choisit parmi les lignes lues.
            lue.vide -> LectureEtiquette.proposer(this, candidats, surTexte)
            else -> MaterialAlertDialogBuilder(this)
                .setTitle(R.string.etiquette_lue)
                .setMessage(lue.texte)
                .setPositiveButton(R.string.ok) { _, _ -> surTexte(lue.texte) }
                .setNeutralButton(R.string.etiquette_lignes) { _, _ ->
                    LectureEtiquette.proposer(this, candidats, surTexte)
                }
                .setNegativeButton(R.string.annuler, null)
                .show()
        }
    }

    // ── Ajout ───────────────────────────────────────────────────────

    /** Le champ de saisie : un code connu va droit au produit, le reste à la recherche. */
    private fun traiterSaisie() {
        val saisie = champCode.text.toString().trim()
        if (saisie.isEmpty()) return
        // A known code opens the card, since `depuisScan` is false and typing never adds 1
        // directly. Anything else goes to the name search, which may create an unknown-code line.
        if (base.produitParCode(saisie) != null) ajouterParCode(saisie, depuisScan = false)
        else chercherParNom(saisie, inconnuPossible = true)
    }

    private fun ajouterParCode(code: String, depuisScan: Boolean) {
        val produit = base.produitParCode(code)
        // « Un scan ajoute 1 » : un produit connu scanné est compté sans passer par la carte.
        if (produit != null && depuisScan && reglages.scanAjouteUn) {
            avertirHorsPlan(produit)
            // Le prix d'achat du catalogue ne remplace pas celui d'une ligne déjà saisie.
            val existante = base.ligneExistante(session.id, produit.id, code)
            // Example: the first scan of a product bought at 250 records 250. Later scans pass 0.0
            // so that `base.cumuler` receives no new purchase price. Inventory always passes 0.0.
            val prixAchat = if (achat && existante == null) produit.prixAchat else 0.0
            val ligne = enregistrer(produit, code, produit.designation, 1.0, prixAchat, 0.0, null)
            toast("${ligne.designation} : ${Format.qte(ligne.quantite)}")
            return
        }
        ouvrirCarte(produit, code)
    }

    /**
     * Recherche dans le catalogue. Un code tapé que rien ne reconnaît ([inconnuPossible])
     * devient une ligne à part, au code inconnu.
     */
    private fun chercherParNom(texte: String, inconnuPossible: Boolean) {
        val motif = texte.trim()
        // A single character such as "a" is refused with a hint and never searched.
        if (motif.length < 2) {
            toast(getString(R.string.rechercher_par_nom))
            return
        }
        val resultats = base.rechercher(motif)
        if (resultats.isEmpty()) {
            // With no match, a typed entry opens a card for an unknown code named by the text. The
            // search button only reports that nothing was found.
            if (inconnuPossible) ouvrirCarte(null, motif)
            else toast(getString(R.string.aucun_resultat, motif))
            return
        }
        // Each choice reads like "Name · code · stock", with blank parts dropped. The stock is
        // hidden in blind mode.
        val libelles = resultats.map { p ->
            listOf(
                p.designation, p.codes.firstOrNull().orEmpty(),
                if (aveugle) "" else getString(R.string.stock_court, Format.qte(p.stock))
            ).filter { it.isNotBlank() }.joinToString("  ·  ")
        }.toTypedArray()
        val choix = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.resultats_pour, motif))
            .setItems(libelles) { _, i -> ouvrirCarte(resultats[i], resultats[i].codes.firstOrNull().orEmpty()) }
            .setNegativeButton(R.string.annuler, null)
        // The neutral button is offered only for typed entries. It keeps the text as an unknown
        // code even when products matched.
        if (inconnuPossible) choix.setNeutralButton(R.string.ligne_inconnue) { _, _ -> ouvrirCarte(null, motif) }
        choix.show()
    }

    /** Un produit hors du comptage prévu est signalé, mais compté quand même. */
    private fun avertirHorsPlan(p: Produit) {
        // Only a plan that reports the product as outside it triggers the toast. No plan means no
        // warning.
        if (plan?.horsPlan(p.id) == true) toast(getString(R.string.hors_rayon_prevu))
    }

    /** Ouvre la carte du produit [p] (null : code inconnu) pour saisir sa quantité. */
    private fun ouvrirCarte(p: Produit?, code: String) {
        if (p != null) avertirHorsPlan(p)
        produitCarte = p
        codeCarte = code.trim()
        photoCarte = null
        // Unknown codes look up an existing line with product id 0 and the trimmed code. This
        // reuses the name and prices already entered for that code in this session.
        val existante = base.ligneExistante(session.id, p?.id ?: 0, codeCarte)

        carteDesignation.text = p?.designation ?: getString(R.string.produit_inconnu)
        carteDesignation.setTextColor(
            ContextCompat.getColor(this, if (p == null) R.color.rouge else R.color.texte)
        )
        carteDetail.text = listOf(
            codeCarte.uppercase(),
            when {
                p == null -> getString(R.string.inconnu_explication)
                aveugle -> ""
                else -> getString(R.string.stock_court, Format.qte(p.stock))
            }
        ).filter { it.isNotBlank() }.joinToString("  ·  ")
        // Un code inconnu prend une désignation, tapée ou lue sur l'étiquette.
        boiteDesignation.isVisible = p == null
        // A known product shows its catalogue name and leaves the field empty. An unknown code
        // gets the name from an earlier line with the same code, if there is one.
        champDesignation.setText(if (p == null) existante?.designation.orEmpty() else "")
        // Quantity starts at 1 and is selected further down, so typing a number replaces it.
        champQuantite.setText("1")

        findViewById<View>(R.id.carte_prix).isVisible = achat
        // The photo button needs a purchase and a scanner that can take photos. Label reading only
        // needs the scanner.
        boutonPhoto.isVisible = achat && scanner?.photoDisponible == true
        boiteDesignation.isEndIconVisible = scanner?.photoDisponible == true
        carteMemoire.isVisible = false
        if (achat) {
            // The line's own price wins when above 0, then the catalogue price, then 0. `champ`
            // turns 0 into an empty field. Example: no line and catalogue at 250 shows 250.
            champPrixAchat.setText(champ(existante?.prixAchat?.takeIf { it > 0 } ?: p?.prixAchat ?: 0.0))
            champPrixVente.setText(champ(Achat.prixVenteAffiche(existante?.prixVente ?: 0.0, p?.prix ?: 0.0)))
            // The price memory is only built for known products, and its text view is hidden when
            // there is nothing to show.
            val memoire = p?.let { memoirePrix(it) }.orEmpty()
            carteMemoire.text = memoire
            carteMemoire.isVisible = memoire.isNotEmpty()
        }
        montrerPhoto(cartePhoto, null)

        carte.isVisible = true
        retourCarte.isEnabled = true
        // Scanning stops while the card is open, so a stray code cannot replace the product being
        // entered.
        scanner?.actif = false
        (if (p == null && achat) champDesignation else champQuantite).requestFocus()
        // In a purchase of an unknown code the focus goes to the name field. The quantity text is
        // still selected for when the user moves to it.
        champQuantite.selectAll()
    }

    /** Mémoire des prix : le dernier prix payé et, s'il est connu, le meilleur et chez qui. */
    private fun memoirePrix(p: Produit): String {
        val monnaie = reglages.monnaie
        val lignes = mutableListOf<String>()
        // The supplier name is added in brackets only when one is known. Example: "last paid : 240
        // (Supplier)".
        if (p.dernierPrix > 0) lignes += "${getString(R.string.paye_dernier)} : " +
            "${Format.argent(p.dernierPrix)} $monnaie" +
            (if (p.dernierFournisseur.isNotBlank()) " (${p.dernierFournisseur})" else "")
        // This line is shown only when `p.aMieuxAilleurs` is true. It then always names the
        // supplier of the best price.
        if (p.aMieuxAilleurs) lignes += "${getString(R.string.paye_meilleur)} : " +
            "${Format.argent(p.meilleurPrix)} $monnaie (${p.meilleurFournisseur})"
        return lignes.joinToString("\n")
    }

    /**
     * Clears the card state, hands the scanner back and moves focus to the code field for the next
     * entry.
     */
    private fun fermerCarte() {
        carte.isVisible = false
        produitCarte = null
        photoCarte = null
        retourCarte.isEnabled = false
        scanner?.actif = true
        champCode.requestFocus()
    }

    /** La carte validée : sa quantité s'ajoute à la ligne du produit. */
    private fun ajouterCarte() {
        val quantite = Format.nombre(champQuantite.text)
        // Empty, unreadable, zero or negative quantities are refused. The card stays open.
        if (quantite == null || quantite <= 0) {
            toast(getString(R.string.quantite_invalide))
            return
        }
        val p = produitCarte
        // Known products always keep their catalogue name. An unknown code in an inventory may be
        // saved with an empty name. Only a purchase requires one.
        val designation = p?.designation ?: champDesignation.text.toString().trim()
        // Un article nouveau acheté doit porter un nom pour entrer au catalogue.
        if (p == null && achat && designation.isEmpty()) {
            toast(getString(R.string.designation_requise))
            return
        }
        // A negative or unreadable purchase price becomes 0.
        val prixAchat = if (achat) (Format.nombre(champPrixAchat.text) ?: 0.0).coerceAtLeast(0.0) else 0.0
        val prixVente = if (achat)
            // The sale price is decided by `Achat.prixVenteRetenu`, using what was typed, the
            // catalogue price and whether the product is known.
            Achat.prixVenteRetenu(Format.nombre(champPrixVente.text) ?: 0.0, p?.prix ?: 0.0, p != null)
        else 0.0
        enregistrer(p, codeCarte, designation, quantite, prixAchat, prixVente, photoCarte)
        fermerCarte()
    }

    private fun enregistrer(
        p: Produit?, code: String, designation: String, quantite: Double,
        prixAchat: Double, prixVente: Double, photo: String?
    ): Ligne {
        // Unknown codes are stored with product id 0 and stock 0. Known products pass their
        // catalogue stock at the time of entry with the line.
        val ligne = base.cumuler(
            session.id, p?.id ?: 0, code, designation, quantite, prixAchat, p?.stock ?: 0.0,
            photo, prixVente
        )
        // Clearing the code field and reloading here covers both the direct scan path and the card
        // path.
        champCode.setText("")
        rafraichir()
        return ligne
    }

    // ── Lignes ──────────────────────────────────────────────────────

    private fun rafraichir() {
        // The session is read again so its totals and line count match the base. If it cannot be
        // found, the previous copy is kept.
        session = base.session(session.id) ?: session
        val lignes = base.lignes(session.id)
        adaptateur.remplacer(lignes)
        vide.isVisible = lignes.isEmpty()
        val inconnus = lignes.count { it.inconnu }
        // A purchase shows an amount in the currency, and an inventory shows a total quantity. The
        // second line adds the line count and, when there are any, the number of unknown codes.
        val resume = if (achat)
            "${getString(R.string.total_achat)} : ${Format.argent(session.totalMontant)} ${reglages.monnaie}"
        else "${getString(R.string.total_inventaire)} : ${Format.qte(session.totalQuantite)}"
        total.text = resume + "\n" + listOf(
            getString(R.string.lignes_n, session.nbLignes),
            if (inconnus > 0) resources.getQuantityString(R.plurals.codes_inconnus_n, inconnus, inconnus) else ""
        ).filter { it.isNotBlank() }.joinToString(" · ")
        // Finishing is blocked while the session has no lines.
        boutonTerminer.isEnabled = session.nbLignes > 0
    }

    /** Corrige une ligne (désignation, quantité, prix, photo) ou la supprime. */
    fun editerLigne(l: Ligne) {
        // Read-only sessions ignore taps on lines.
        if (!modifiable()) return
        val corps = layoutInflater.inflate(R.layout.dialogue_ligne, null)
        val champDesig = corps.findViewById<EditText>(R.id.dialogue_designation)
        val champQ = corps.findViewById<EditText>(R.id.dialogue_quantite)
        val champPA = corps.findViewById<EditText>(R.id.dialogue_prix)
        val champPV = corps.findViewById<EditText>(R.id.dialogue_prix_vente)
        val photo = corps.findViewById<ImageView>(R.id.dialogue_photo)
        val boutonPhotoLigne = corps.findViewById<Button>(R.id.btn_photo)
        // Unknown lines have no catalogue product, so sale prices are handled without a reference
        // price.
        val produit = if (l.inconnu) null else base.produitParId(l.idProduit)

        champDesig.setText(l.designation)
        champQ.setText(Format.champ(l.quantite))
        corps.findViewById<View>(R.id.ligne_prix).isVisible = achat
        corps.findViewById<View>(R.id.ligne_prix_vente).isVisible = achat
        champPA.setText(champ(l.prixAchat))
        champPV.setText(champ(Achat.prixVenteAffiche(l.prixVente, produit?.prix ?: 0.0)))
        corps.findViewById<TextInputLayout>(R.id.boite_designation_saisie).apply {
            isEndIconVisible = scanner?.photoDisponible == true
            setEndIconOnClickListener { lireEtiquette { champDesig.setText(it) } }
        }
        // La photo se prend ou s'efface tout de suite, sans attendre OK.
        montrerPhoto(photo, l.photo)
        boutonPhotoLigne.isVisible = achat && scanner?.photoDisponible == true
        boutonPhotoLigne.setOnClickListener {
            photographier {
                // The photo is written to the base at once, so Cancel on this dialog does not
                // bring the old photo back.
                base.fixerPhoto(l.id, it)
                montrerPhoto(photo, it)
                rafraichir()
            }
        }
        photo.setOnLongClickListener {
            // A long press removes the saved photo from the line at once.
            base.fixerPhoto(l.id, null)
            montrerPhoto(photo, null)
            rafraichir()
            toast(getString(R.string.photo_supprimee))
            true
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(l.designation.ifBlank { l.code })
            .setView(corps)
            .setPositiveButton(R.string.ok) { _, _ ->
                val quantite = Format.nombre(champQ.text)
                // Empty, unreadable, zero or negative quantities show a toast and nothing is
                // written.
                if (quantite == null || quantite <= 0) {
                    toast(getString(R.string.quantite_invalide))
                    return@setPositiveButton
                }
                // Une désignation inchangée n'est pas réécrite.
                val designation = champDesig.text.toString().trim().takeIf { it != l.designation }
                // In an inventory, prices are not shown and the line's stored values are written
                // back unchanged.
                val prixAchat = if (achat)
                    (Format.nombre(champPA.text) ?: 0.0).coerceAtLeast(0.0) else l.prixAchat
                val prixVente = if (achat)
                    Achat.prixVenteRetenu(Format.nombre(champPV.text) ?: 0.0, produit?.prix ?: 0.0, produit != null)
                else l.prixVente
                base.fixerLigne(l.id, quantite, prixAchat, designation, prixVente)
                rafraichir()
            }
            .setNeutralButton(R.string.supprimer) { _, _ ->
                base.supprimerLigne(l.id)
                rafraichir()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** Charge sur l'achat les lignes de réapprovisionnement du fournisseur. */
    private fun chargerReappro() {
        // `Reappro.pour` returns the supplier's usual items. With none, the user only gets a
        // toast.
        val habituels = Reappro.pour(base, session.idFournisseur)
        if (habituels.isEmpty()) {
            toast(getString(R.string.reappro_vide))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.reappro_titre)
            .setMessage(getString(R.string.reappro_proposer, habituels.size))
            .setPositiveButton(R.string.reappro_charger) { _, _ ->
                val n = Reappro.charger(base, session.id, session.idFournisseur)
                // `n` is the count returned by `Reappro.charger`, shown so the user sees how many
                // lines were loaded.
                toast(getString(R.string.reappro_charge, n))
                rafraichir()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    // ── Fin de saisie ────────────────────────────────────────────────

    private fun terminer() {
        // A purchase needs the payment dialog. An inventory only asks for confirmation.
        if (achat) {
            terminerAchat()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.terminer_confirmation)
            .setPositiveButton(R.string.terminer) { _, _ -> cloturer() }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** Fin d'un achat : payé maintenant ou à terme, et le solde du fournisseur avant et après. */
    private fun terminerAchat() {
        val corps = layoutInflater.inflate(R.layout.dialogue_terminer_achat, null)
        val montant = session.totalMontant
        corps.findViewById<TextView>(R.id.total).text =
            "${getString(R.string.total_achat)} : ${Format.argent(montant)} ${reglages.monnaie}"
        val groupe = corps.findViewById<MaterialButtonToggleGroup>(R.id.groupe_mode)
        val boiteVersement = corps.findViewById<View>(R.id.boite_versement)
        val champVersement = corps.findViewById<EditText>(R.id.champ_versement_achat)
        val texteSoldes = corps.findViewById<TextView>(R.id.texte_soldes_achat)
        val fournisseur = base.fournisseur(session.idFournisseur)

        // The cash or credit choice starts from the session's current payment mode, as judged by
        // `Soldes.achatATerme`.
        var aTerme = Soldes.achatATerme(session.modePaiement)
        // The payment field starts from the amount the session reports through `versementEffectif`
        // for this total.
        champVersement.setText(Format.champ(session.versementEffectif(montant)))
        // La veille garde le mode de son calcul : un changement de mode la remplace.
        var veille = RecalculTextWatcher(texteSoldes, fournisseur, this, montant, aTerme, champVersement)
        // Hides the payment box for credit, swaps the watcher for one built with the current mode,
        // and recomputes the balances at once.
        fun appliquerMode() {
            boiteVersement.isGone = aTerme
            champVersement.removeTextChangedListener(veille)
            veille = RecalculTextWatcher(texteSoldes, fournisseur, this, montant, aTerme, champVersement)
            champVersement.addTextChangedListener(veille)
            recalculerSoldes(texteSoldes, fournisseur, this, montant, aTerme, champVersement)
        }
        // The initial button is checked before the listener is added, so it does not trigger the
        // listener. `appliquerMode` is called by hand instead.
        groupe.check(if (aTerme) R.id.mode_terme else R.id.mode_especes)
        appliquerMode()
        groupe.addOnButtonCheckedListener { _, id, coche ->
            if (!coche) return@addOnButtonCheckedListener
            aTerme = id == R.id.mode_terme
            appliquerMode()
            // Payé maintenant : le versement reprend le total.
            if (!aTerme) champVersement.setText(Format.champ(Ventes.arrondir(montant)))
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.terminer)
            .setView(corps)
            .setPositiveButton(R.string.terminer) { _, _ ->
                // Le mode de la session reste s'il va avec le choix ; sinon celui du téléphone.
                val mode = if (Soldes.achatATerme(session.modePaiement) == aTerme) session.modePaiement
                    else ModePaiement.TELEPHONE.first { Soldes.achatATerme(it) == aTerme }
                // Credit, or an empty field, stores -1.0. A typed negative amount becomes 0.
                // Example: "-5" is stored as 0, and an empty field in cash is stored as -1.0.
                base.fixerModePaiement(session.id, mode)
                // Vide (ou à terme) : non saisi, la règle par défaut s'applique.
                base.fixerVersement(
                    session.id,
                    if (aTerme) -1.0 else Format.nombre(champVersement.text)?.coerceAtLeast(0.0) ?: -1.0
                )
                cloturer()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /** La session passe « à envoyer » ; reste à l'envoyer maintenant ou plus tard. */
    private fun cloturer() {
        // The order matters. Changing the state first makes `montrerEtat` see a read-only session,
        // hide the input areas, close the card and rebuild the menu before the send prompt
        // appears.
        base.changerEtat(session.id, EtatSession.A_ENVOYER)
        rafraichir()
        montrerEtat()
        proposerEnvoi()
    }

    private fun proposerEnvoi() {
        // The prompt cannot be dismissed by tapping outside, so the user must choose to send or
        // wait. Its message copies the totals text.
        val dialogue = MaterialAlertDialogBuilder(this)
            .setTitle(session.titre().ifBlank { getString(R.string.a_envoyer) })
            .setMessage(total.text)
            .setCancelable(false)
            .setPositiveButton(R.string.envoyer) { _, _ -> envoyer() }
            .setNegativeButton(R.string.envoi_plus_tard) { _, _ -> finish() }
        // Le bon d'achat s'imprime autant de fois que voulu avant de choisir.
        if (achat) dialogue.setNeutralButton(R.string.imprimer_bon_achat) { _, _ ->
            ImpressionAchat.imprimer(this, base, reglages, session)
            // Printing reopens the same prompt, so the user can print again or go on to send.
            proposerEnvoi()
        }
        dialogue.show()
    }

    /** Envoie les sessions prêtes au poste (ou au relais), puis ferme l'écran. */
    private fun envoyer() {
        // Texts are collected on the main thread before the background task starts.
        val textes = Pluriels.textesReception(this)
        fond.execute {
            // Sends every session that is ready, not only this one. The outcome for this session
            // is read back from the base afterwards.
            val bilan = Synchro.envoyerSessions(base, reglages, textes)
            principal.post {
                if (isFinishing || isDestroyed) return@post
                val apres = base.session(session.id)
                when {
                    // Checks run in order: this session sent, pairing needed, unreachable,
                    // sessions deposited, failures. Only the first match is shown.
                    apres?.etat == EtatSession.ENVOYE -> toast(
                        listOf(getString(R.string.envoye_ok), apres.message)
                            .filter { it.isNotBlank() }.joinToString(" ")
                    )
                    bilan.rejumelage -> toast(getString(R.string.poste_indisponible))
                    bilan.injoignable -> {
                        // Hors ligne : la session attend sur l'appareil.
                        MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.hors_ligne_titre)
                            .setMessage(R.string.hors_ligne_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok) { _, _ -> finish() }
                            .show()
                        // Offline is the only case that waits for OK before closing. Every other
                        // outcome shows at most a toast and closes at once.
                        return@post
                    }
                    bilan.deposees > 0 -> toast(getString(R.string.sessions_deposees, bilan.deposees))
                    bilan.echecs > 0 -> toast(getString(R.string.envoi_echec, bilan.messages.firstOrNull() ?: ""))
                }
                finish()
            }
        }
    }

    /** Valeur d'un champ de prix : vide plutôt que 0. */
    private fun champ(v: Double) = if (v > 0) Format.champ(v) else ""

    private fun toast(texte: String) = Toast.makeText(this, texte, Toast.LENGTH_LONG).show()

    companion object {
        // Entrée de menu locale à cet écran.
        private const val ACTION_REAPPRO = 1
        // The product photo is taken at a smaller size and quality than a label photo, which is
        // read for text.
        private const val COTE_PHOTO = 480
        private const val QUALITE_PHOTO = 70
        private const val COTE_ETIQUETTE = 1280
        private const val QUALITE_ETIQUETTE = 90

        /**
         * Solde du fournisseur avant et après l'achat de [total], selon le versement saisi :
         * rien à terme, sinon le saisi plafonné au total (vide : le total).
         */
        fun recalculerSoldes(
            texteSoldes: TextView, fournisseur: Fournisseur?, activity: ComptageActivity,
            total: Double, aTerme: Boolean, champVersement: EditText
        ) {
            // The balance text is hidden when the session has no known supplier.
            texteSoldes.isVisible = fournisseur != null
            if (fournisseur == null) return
            // Example with a total of 1000: an empty field counts as 1000, 1500 is capped at 1000,
            // 300 stays 300, and credit counts 0. The value is then rounded by `Ventes.arrondir`.
            val versement = if (aTerme) 0.0
                else Ventes.arrondir((Format.nombre(champVersement.text) ?: total).coerceIn(0.0, total))
            // Shows the supplier's current balance and the balance after this purchase, as
            // computed by `Soldes.fournisseurApres` from the total and the payment.
            texteSoldes.text = activity.getString(R.string.soldes_fournisseur) + "\n" +
                activity.getString(
                    R.string.soldes_client, Format.argent(fournisseur.solde),
                    Format.argent(Soldes.fournisseurApres(fournisseur.solde, total, versement)),
                    activity.reglages.monnaie
                )
        }
    }
}
