/*
 * Builds the printer settings dialog, and first checks the Bluetooth connect permission: without
 * it, an explanation dialog asks for it, and resultatAutorisation reopens the main dialog once the
 * activity passes on a granted result. The main dialog lists paired devices as radio buttons. It
 * preselects the paper width from saved settings, or from the model recognised by the selected
 * device's name, and offers a preview, a plain text test and a rendered test print. Each print
 * button and Save first write the current choices into Reglages through enregistrer. Printing runs
 * on a background thread and reports back by Toast posted to the main looper.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.concurrent.Executors

/** Boîte « Imprimante » : appairée, largeur papier (détectée ou manuelle), ticket auto. */
object ImprimanteDialogue {

    /**
     * Request code for requestPermissions; the activity's onRequestPermissionsResult should match
     * it before forwarding to resultatAutorisation.
     */
    const val DEMANDE_BLUETOOTH = 7

    /**
     * When permission is missing, only the request dialog is shown and the method returns before
     * any view is inflated.
     */
    fun afficher(activite: AppCompatActivity, reglages: Reglages) {
        if (!ImprimanteBluetooth.autorise(activite)) {
            demanderAutorisation(activite, reglages)
            return
        }
        val vue = activite.layoutInflater.inflate(R.layout.dialogue_imprimante, null)
        val groupe = vue.findViewById<RadioGroup>(R.id.groupe_imprimantes)
        val aucune = vue.findViewById<TextView>(R.id.aucune_imprimante)
        val modeleInfo = vue.findViewById<TextView>(R.id.modele_info)
        val largeur = vue.findViewById<MaterialButtonToggleGroup>(R.id.groupe_largeur)
        val auto = vue.findViewById<MaterialSwitch>(R.id.switch_auto)
        val compat = vue.findViewById<MaterialSwitch>(R.id.switch_compat)
        val btnTestTexte = vue.findViewById<Button>(R.id.btn_test_texte)
        val btnApercu = vue.findViewById<Button>(R.id.btn_apercu)
        val btnEssai = vue.findViewById<Button>(R.id.btn_essai)

        val appareils = ImprimanteBluetooth.appareilsJumeles(activite)
        aucune.visibility = if (appareils.isEmpty()) View.VISIBLE else View.GONE
        // Starts from the saved address; if that is empty, the first paired device becomes the
        // selection.
        var choisiAdresse = reglages.imprimanteAdresse
        appareils.forEachIndexed { index, app ->
            RadioButton(activite).apply {
                id = View.generateViewId()
                text = "${app.nom}\n${app.adresse}"
                // The tag carries the Appareil so appareilChoisi can recover it from the checked
                // button id.
                tag = app
                setPadding(8, 16, 8, 16)
                groupe.addView(this)
                // A saved address that no paired device matches leaves nothing checked, because
                // the first-device fallback only applies when the saved address is empty.
                if (app.adresse == choisiAdresse) groupe.check(id)
                if (index == 0 && choisiAdresse.isEmpty()) {
                    groupe.check(id)
                    choisiAdresse = app.adresse
                }
            }
        }
        // Saved widths of 80 or more select the 80 mm button; anything lower, including 0, selects
        // 60 mm.
        largeur.check(if (reglages.largeurTicket >= 80) R.id.largeur_80 else R.id.largeur_60)
        auto.isChecked = reglages.imprimerAuto
        compat.isChecked = reglages.imageCompat

        // Looks up the selected device's name in ModelesImprimantes and hides the info line when
        // there is no match or no known width; the message variant depends on whether the model
        // has a cutter.
        fun majModele(forcerLargeur: Boolean) {
            val info = appareilChoisi(vue, groupe)?.let { ModelesImprimantes.reconnaitre(it.nom) }
            if (info?.largeurMm == null) {
                modeleInfo.visibility = View.GONE
                return
            }
            modeleInfo.visibility = View.VISIBLE
            modeleInfo.text = activite.getString(
                if (info.massicot) R.string.imprimante_reconnue
                else R.string.imprimante_reconnue_portable,
                info.libelle, info.largeurMm,
            )
            if (forcerLargeur) {
                largeur.check(if (info.largeurMm >= 80) R.id.largeur_80 else R.id.largeur_60)
            }
        }
        // Called with false on opening so a saved manual width is not overridden by the detected
        // one.
        majModele(false)
        // Registered after the preselection loop, so only later user changes force the width to
        // the detected model's (for example 80 mm for a recognised 80 mm model).
        groupe.setOnCheckedChangeListener { _, _ -> majModele(true) }

        btnApercu.setOnClickListener {
            // The preview uses the toggle's current width without saving anything to Reglages.
            val (contenu, px) = ticketEssai(reglages, largeur)
            val image = TicketRendu.dessiner(contenu, px)
            MaterialAlertDialogBuilder(activite)
                .setTitle("${activite.getString(R.string.apercu_ticket)} · $px px")
                .setView(ScrollView(activite).apply {
                    setPadding(24, 24, 24, 24)
                    addView(ImageView(activite).apply {
                        setImageBitmap(image)
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    })
                })
                .setPositiveButton(R.string.retour, null)
                .show()
        }

        // « Test texte » envoie du texte brut ; « Essai » imprime le ticket rendu en image.
        btnTestTexte.setOnClickListener {
            // Settings are persisted before the test, so they stay saved even if the dialog is
            // later cancelled.
            val app = enregistrer(reglages, largeur, auto, compat, vue, groupe)
            if (app == null) {
                Toast.makeText(activite, R.string.imprimante_non_choisie, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            Toast.makeText(activite, R.string.impression_en_cours, Toast.LENGTH_SHORT).show()
            val handler = Handler(Looper.getMainLooper())
            // A new executor per click; shutdown right after execute lets the queued task finish
            // and then releases the thread.
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                val message = try {
                    ImprimanteBluetooth.testTexte(activite, app.adresse)
                    activite.getString(R.string.test_texte_envoye)
                } catch (e: Exception) {
                    // A null exception message is passed as an empty string to the failure text.
                    activite.getString(R.string.impression_echec, e.message ?: "")
                }
                // The result is posted back to the main looper to show the Toast there.
                handler.post { Toast.makeText(activite, message, Toast.LENGTH_LONG).show() }
            }
            executor.shutdown()
        }

        btnEssai.setOnClickListener {
            val app = enregistrer(reglages, largeur, auto, compat, vue, groupe)
            if (app == null) {
                Toast.makeText(activite, R.string.imprimante_non_choisie, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            Toast.makeText(activite, R.string.impression_en_cours, Toast.LENGTH_SHORT).show()
            // Content and pixel width are read from the settings and the toggle on the main
            // thread; only rendering and sending happen in the background.
            val (contenu, px) = ticketEssai(reglages, largeur)
            // Le thread encaisse l'échec : l'app ne plante pas, elle explique.
            val handler = Handler(Looper.getMainLooper())
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
                val message = try {
                    val image = TicketRendu.dessiner(contenu, px)
                    // Passes the device name and the compatibility switch state along with the
                    // rendered image.
                    ImprimanteBluetooth.imprimer(
                        activite, app.adresse, image, app.nom, compat.isChecked,
                    )
                    activite.getString(R.string.impression_ok)
                } catch (e: Exception) {
                    activite.getString(R.string.impression_echec, e.message ?: "")
                }
                handler.post { Toast.makeText(activite, message, Toast.LENGTH_LONG).show() }
            }
            executor.shutdown()
        }

        MaterialAlertDialogBuilder(activite)
            .setTitle(R.string.imprimante)
            .setView(vue)
            .setPositiveButton(R.string.enregistrer) { _, _ ->
                val app = enregistrer(reglages, largeur, auto, compat, vue, groupe)
                // The message reports the width that enregistrer has just stored, so it is always
                // 60 or 80.
                Toast.makeText(
                    activite,
                    if (app == null) activite.getString(R.string.imprimante_non_choisie)
                    else activite.getString(R.string.imprimante_choisie, app.nom, reglages.largeurTicket),
                    Toast.LENGTH_LONG,
                ).show()
            }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    /**
     * Yields null when no button is checked or when the checked view's tag is not an Appareil.
     */
    private fun appareilChoisi(vue: View, groupe: RadioGroup): ImprimanteBluetooth.Appareil? =
        (vue.findViewById<RadioButton>(groupe.checkedRadioButtonId))?.tag as? ImprimanteBluetooth.Appareil

    /** Persiste le choix et les réglages ticket ; rend l'appareil choisi (ou null). */
    private fun enregistrer(
        reglages: Reglages,
        largeur: MaterialButtonToggleGroup,
        auto: MaterialSwitch,
        compat: MaterialSwitch,
        vue: View,
        groupe: RadioGroup,
    ): ImprimanteBluetooth.Appareil? {
        // Reads the checked device first; every field below is saved even when it is null.
        val app = appareilChoisi(vue, groupe)
        // Without a selection, the stored address and name are cleared to empty strings.
        reglages.imprimanteAdresse = app?.adresse.orEmpty()
        reglages.imprimanteNom = app?.nom.orEmpty()
        reglages.largeurTicket =
            if (largeur.checkedButtonId == R.id.largeur_60) 60 else 80
        reglages.imprimerAuto = auto.isChecked
        reglages.imageCompat = compat.isChecked
        return app
    }

    /** Ticket fictif et largeur en pixels pour l'aperçu et l'essai, à la largeur en cours. */
    private fun ticketEssai(
        reglages: Reglages,
        largeur: MaterialButtonToggleGroup,
    ): Pair<TicketRendu.Contenu, Int> {
        // The seller name falls back to reglages.appareil when the profile's seller is blank.
        val contenu = TicketRendu.essai(
            reglages.ticket,
            reglages.profil.vendeur.ifBlank { reglages.appareil },
            reglages.monnaie,
        )
        // Same 60/80 rule as enregistrer, turned into a pixel width by Raster.largeur.
        val px = Raster.largeur(if (largeur.checkedButtonId == R.id.largeur_60) 60 else 80)
        return contenu to px
    }

    /**
     * The first time, bluetoothDemandee is false, so the rationale message and the Authorize
     * button are shown.
     */
    private fun demanderAutorisation(activite: AppCompatActivity, reglages: Reglages) {
        // Après un refus définitif, le système n'affiche plus de boîte : on renvoie aux Réglages.
        val definitif = reglages.bluetoothDemandee &&
            !ActivityCompat.shouldShowRequestPermissionRationale(
                activite, Manifest.permission.BLUETOOTH_CONNECT,
            )
        MaterialAlertDialogBuilder(activite)
            .setTitle(R.string.imprimante)
            .setMessage(if (definitif) R.string.bluetooth_refuse_definitif
                        else R.string.bluetooth_pourquoi)
            .setNegativeButton(R.string.annuler, null)
            .apply {
                if (definitif) {
                    setPositiveButton(R.string.bt_ouvrir_parametres) { _, _ ->
                        ouvrirParametres(activite)
                    }
                } else {
                    setPositiveButton(R.string.bt_autoriser) { _, _ ->
                        reglages.bluetoothDemandee = true
                        ActivityCompat.requestPermissions(
                            activite, arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                            DEMANDE_BLUETOOTH,
                        )
                    }
                }
            }
            .show()
    }

    private fun ouvrirParametres(activite: AppCompatActivity) {
        try {
            // Opens this package's app details screen; if no activity can handle it, the permanent
            // refusal message is shown as a Toast instead.
            activite.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                       Uri.parse("package:${activite.packageName}")),
            )
        } catch (e: Exception) {
            Toast.makeText(activite, R.string.bluetooth_refuse_definitif, Toast.LENGTH_LONG).show()
        }
    }

    /** À appeler depuis onRequestPermissionsResult : rouvre la boîte si accordé. */
    fun resultatAutorisation(
        activite: AppCompatActivity,
        reglages: Reglages,
        grantResults: IntArray,
    ) {
        // An empty result array, as for an interrupted request, counts as a refusal; only the
        // first entry is checked because only one permission is requested.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            afficher(activite, reglages)
        } else {
            Toast.makeText(activite, R.string.bluetooth_refuse_explication,
                Toast.LENGTH_LONG).show()
        }
    }
}
