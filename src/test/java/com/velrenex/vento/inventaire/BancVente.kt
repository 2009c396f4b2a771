package com.velrenex.vento.inventaire

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Banc des essais de la caisse : un vendeur jumelé dont la base est remplie par l'import du
 * catalogue du poste (SynchroVentes.appliquerCatalogue), et l'imprimante Bluetooth des ombres de
 * Robolectric (un appareil appairé, un socket dont on lit la sortie).
 */
object BancVente {
    val app get() = RuntimeEnvironment.getApplication()

    private const val CATALOGUE = """{"magasin":"Essai","monnaie":"DA","module_series":true,
      "produits":[
        {"id":1,"designation":"Eau minérale","famille":"Boissons","prix":40,"prix_achat":30,"stock":10,
         "codes":["111"],"dernier_prix":28,"dernier_fournisseur":"Source"},
        {"id":2,"designation":"Jus orange","famille":"Boissons","prix":120,"stock":3,"codes":["222"]},
        {"id":3,"designation":"Téléphone","famille":"Electro","prix":500,"stock":2,"codes":["333"],"suivi":true},
        {"id":4,"designation":"Savon","famille":"Hygiène","prix":25.5,"stock":24,"codes":["444"],"colissage":12}],
      "series":[{"n":"SN1","id":3},{"n":"SN2","id":3},{"n":"AUTRE","id":1}],
      "clients":[{"id":1,"nom":"Comptoir","comptoir":true},
        {"id":5,"uuid":"u5","nom":"Ali","code":"C5","tel":"0550","solde":1000,"plafond":1200},
        {"id":6,"uuid":"u6","nom":"Omar","solde":800,"echeance":"2020-01-01"}],
      "profil":{"modules":["ventes"],"code_depot":"M","vendeur":"Karim","prix_modifiable":true,
        "remise_permise":true,"clients_creables":true,"transfert_permis":true}}"""

    /** Jumelage, profil vendeur, catalogue et clients, comme après une synchronisation. */
    fun preparer(): Reglages {
        val reglages = Reglages(app)
        reglages.serveur = "http://127.0.0.1:9"
        reglages.jeton = "jeton"
        base().use { SynchroVentes.appliquerCatalogue(it, reglages, CATALOGUE) }
        return reglages
    }

    fun base() = BaseLocale(app)

    /** La caisse ouverte avec les extras de ses appelants. */
    fun caisse(vararg extras: Pair<String, Any>): VenteActivity {
        val intent = Intent(app, VenteActivity::class.java)
        for ((cle, valeur) in extras) when (valeur) {
            is Boolean -> intent.putExtra(cle, valeur)
            is Int -> intent.putExtra(cle, valeur)
            else -> intent.putExtra(cle, valeur.toString())
        }
        return Robolectric.buildActivity(VenteActivity::class.java, intent).setup().get()
    }

    fun attendre() = shadowOf(Looper.getMainLooper()).idle()

    /** Attend (boucle principale comprise) qu'une condition d'un travail de fond soit remplie. */
    fun attendre(condition: () -> Boolean) {
        repeat(400) { attendre(); if (condition()) return; Thread.sleep(50) }
        error("condition jamais remplie")
    }

    fun dialogue(): Dialog = ShadowDialog.getLatestDialog()

    fun <T : View> Dialog.vue(id: Int): T = findViewById(id)

    /** Touche le bouton d'un dialogue (BUTTON_POSITIVE…). */
    fun bouton(quel: Int) {
        (dialogue() as AlertDialog).getButton(quel).performClick(); attendre()
    }

    /** Choisit dans la liste du dernier dialogue l'entrée qui contient [texte]. */
    fun choisir(texte: String) {
        val liste = (dialogue() as AlertDialog).listView
        val i = (0 until liste.adapter.count).first { liste.adapter.getItem(it).toString().contains(texte) }
        liste.performItemClick(liste.adapter.getView(i, null, liste), i, i.toLong()); attendre()
    }

    fun VenteActivity.saisir(code: String) {
        findViewById<TextView>(R.id.champ_code).text = code
        findViewById<View>(R.id.btn_ok).performClick(); attendre()
    }

    /** La rangée d'une liste qui montre [texte], après une mise en page. */
    fun RecyclerView.rangee(texte: String): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return (0 until childCount).map { getChildAt(it) }.first { texte in textes(it) }
    }

    /** La première vue de l'arbre qui montre exactement [texte]. */
    fun View.avecTexte(texte: String): View =
        if (this is TextView && text.toString() == texte) this
        else (this as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { runCatching { g.getChildAt(it).avecTexte(texte) }.getOrNull() }
        } ?: throw NoSuchElementException(texte)

    fun textes(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("|") { textes(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * Une imprimante appairée et allumée ; rend ce qu'elle reçoit, lu au fil de l'eau (le tube
     * de l'ombre ne tient que 1 Ko).
     */
    fun imprimante(reglages: Reglages? = null, adresse: String = "00:11:22:AA:BB:CC"): ByteArrayOutputStream {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adaptateur = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adaptateur).setEnabled(true)
        val appareil = ShadowBluetoothDevice.newInstance(adresse)
        shadowOf(appareil).setName("Imprimante")
        shadowOf(adaptateur).setBondedDevices(setOf(appareil))
        reglages?.imprimanteAdresse = adresse
        val puits = shadowOf(appareil.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val recu = ByteArrayOutputStream()
        Thread {
            val tampon = ByteArray(4096)
            runCatching {
                while (true) {
                    val n = puits.read(tampon)
                    if (n < 0) break
                    synchronized(recu) { recu.write(tampon, 0, n) }
                }
            }
        }.apply { isDaemon = true }.start()
        return recu
    }
}
