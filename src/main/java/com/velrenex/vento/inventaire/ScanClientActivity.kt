/*
 * Camera screen that hands a client QR code back to its caller only once the local base resolves
 * it to a client record. Camera decodes and the manual-entry dialog both go through lu, which
 * trims the code, drops empty input, and checks it with clientParQr. An unknown code plays the
 * error sound, shows the code in the status text and leaves scanning running. A known code sets
 * RESULT_OK with EXTRA_CODE and finishes. Contrat starts this screen and reads that extra back.
 */
package com.velrenex.vento.inventaire

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Lecteur du **QR du client**. La lecture ne se termine que sur un code qui
 * **résout** une fiche client ; tout autre QR est signalé et la lecture
 * continue.
 */
class ScanClientActivity : AppCompatActivity() {

    private lateinit var base: BaseLocale
    private lateinit var sons: Sons
    /**
     * Stays null until camera permission is granted and demarrer runs, so every lifecycle call
     * goes through ?. and does nothing before that.
     */
    private var scanner: Scanner? = null
    private lateinit var apercu: PreviewView
    private lateinit var etat: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_client)
        base = BaseLocale(this)
        sons = Sons(this)
        apercu = findViewById(R.id.apercu)
        etat = findViewById(R.id.texte_etat)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_saisir).setOnClickListener { saisir() }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            demarrer()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onRequestPermissionsResult(
        code: Int, perms: Array<out String>, results: IntArray,
    ) {
        super.onRequestPermissionsResult(code, perms, results)
        // The request code is not checked; an empty results array counts as a refusal and only
        // shows the no-camera message.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) demarrer()
        else etat.setText(R.string.scan_client_sans_camera)
    }

    /**
     * Pausing toggles actif instead of stopping the scanner, so onResume reuses the same instance.
     */
    override fun onPause() { super.onPause(); scanner?.actif = false }
    override fun onResume() { super.onResume(); scanner?.actif = true }

    override fun onDestroy() {
        super.onDestroy()
        scanner?.arreter()
        sons.liberer()
        base.close()
    }

    private fun demarrer() {
        scanner = Scanner(this, apercu) { code -> lu(code) }.apply { demarrer() }
    }

    private fun lu(code: String) {
        val qr = code.trim()
        if (qr.isEmpty()) return
        // After the first accepted code calls finish(), later decodes that arrive before
        // destruction are dropped, so the result is set only once.
        if (isFinishing) return // un seul retour, même si le lecteur redécode
        if (base.clientParQr(qr) == null) {
            // Code inconnu : on prévient et on continue de lire.
            sons.erreur()
            etat.text = getString(R.string.scan_client_inconnu, qr)
            return
        }
        sons.ok()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_CODE, qr))
        finish()
    }

    private fun saisir() {
        val champ = EditText(this).apply { setSingleLine(); hint = "VC-…" }
        // 20 dp converted to pixels, e.g. a density of 2.0 gives 40 px side padding and 20 px top
        // padding.
        val marge = (20 * resources.displayMetrics.density).toInt()
        val conteneur = FrameLayout(this).apply {
            setPadding(marge, marge / 2, marge, 0); addView(champ)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.scan_client_saisir)
            .setView(conteneur)
            .setPositiveButton(R.string.ok) { _, _ -> lu(champ.text.toString()) }
            .setNegativeButton(R.string.annuler, null)
            .show()
    }

    class Contrat : ActivityResultContract<Unit, String?>() {
        override fun createIntent(context: Context, input: Unit) =
            Intent(context, ScanClientActivity::class.java)

        /**
         * Back, cancel or any other result code yields null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): String? =
            if (resultCode == Activity.RESULT_OK) intent?.getStringExtra(EXTRA_CODE) else null
    }

    companion object {
        const val EXTRA_CODE = "code"
    }
}
