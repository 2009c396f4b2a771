package com.velrenex.vento.inventaire

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Mise à jour par téléchargement depuis le serveur.
 */
object MiseAJour {

    /** Dossier du serveur de mise à jour : le manifeste et les APK qu'il nomme. */
    var serveur: String = BuildConfig.URL_MAJ

    private val MANIFESTE: String get() = "$serveur/inventaire.txt"

    /**
     * Manifeste décrivant la version courante publiée sur le serveur.
     *
     * Format du fichier texte (une clé=valeur par ligne) :
     *   version=...
     *   code=...
     *   fichier=....apk
     *   taille=...
     *   md5=...
     *   notes=...
     */
    class Manifeste(
        val version: String,
        val code: Int,
        val fichier: String,
        val taille: Long,
        val md5: String,
        val notes: String
    ) {
        val url: String get() = "$serveur/$fichier"

        /** Le manifeste annonce-t-il une version strictement plus récente que celle installée ? */
        val plusRecente: Boolean get() = code > BuildConfig.VERSION_CODE
    }

    /**
     * Récupère le manifeste sur le serveur. SYNCHRONE, EXÉCUTER HORS UI THREAD.
     *
     * Délai de 6 s. Aucun réseau ou manifeste invalide → null.
     */
    fun verifier(): Manifeste? {
        return try {
            val texte = telecharger(MANIFESTE, 6000)
            val valeurs = HashMap<String, String>()
            for (ligne in texte.lines()) {
                val i = ligne.indexOf('=')
                if (i > 0) valeurs[ligne.substring(0, i).trim()] = ligne.substring(i + 1).trim()
            }
            val code = valeurs["code"]?.toIntOrNull() ?: return null
            val fichier = valeurs["fichier"] ?: return null
            if (fichier.isBlank() || !fichier.endsWith(".apk")) return null
            Manifeste(
                valeurs["version"] ?: "",
                code,
                fichier,
                valeurs["taille"]?.toLongOrNull() ?: 0L,
                (valeurs["md5"] ?: "").lowercase(),
                valeurs["notes"] ?: ""
            )
        } catch (e: Exception) {
            // Toute défaillance est silencieuse : pas de mise à jour proposée.
            null
        }
    }

    /** Télécharge une URL et renvoie son contenu texte. Synchrone. */
    private fun telecharger(url: String, delaiMs: Int): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = delaiMs
            c.readTimeout = delaiMs
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    /**
     * TÉLÉCHARGE l'APK annoncé et le VÉRIFIE AVANT D'EN PERMETTRE L'INSTALLATION.
     *
     * Le dossier de cache est vidé d'abord pour ne jamais accumuler d'anciennes versions.
     * La taille et l'empreinte MD5 annoncées, si présentes, sont contrôlées, ainsi que le
     * paquet et le certificat de signature de l'APK, qui doivent être ceux de l'application
     * installée ; en cas d'écart le fichier est supprimé.
     *
     * @lance IOException si téléchargement incomplet, empreinte ou signature incorrecte.
     */
    fun telechargerApk(context: Context, m: Manifeste, avancement: (Int) -> Unit): File {
        val dossier = File(context.cacheDir, "maj").apply {
            mkdirs(); listFiles()?.forEach { it.delete() }   // on purge les anciennes versions
        }
        val fichier = File(dossier, File(m.fichier).name)
        val c = URL(m.url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15000; c.readTimeout = 60000
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            val total = if (m.taille > 0) m.taille else c.contentLength.toLong()
            var fait = 0L
            c.inputStream.use { entree ->
                fichier.outputStream().use { sortie ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = entree.read(buf); if (n <= 0) break
                        sortie.write(buf, 0, n); fait += n
                        if (total > 0) avancement(((fait * 100) / total).toInt().coerceIn(0, 100))
                    }
                }
            }
        } finally { c.disconnect() }
        if (m.taille > 0 && fichier.length() != m.taille) {
            fichier.delete(); throw IOException("téléchargement incomplet")
        }
        if (m.md5.isNotEmpty() && empreinte(fichier) != m.md5) {
            fichier.delete(); throw IOException("empreinte incorrecte")
        }
        if (!memeSignature(context, fichier)) {
            fichier.delete(); throw IOException("signature incorrecte")
        }
        return fichier
    }

    /** L'APK appartient-il au même paquet, signé par les mêmes certificats que l'application installée ? */
    @Suppress("DEPRECATION")
    private fun memeSignature(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        val installe = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val a = archive.signatures?.toSet() ?: return false
        val b = installe.signatures?.toSet() ?: return false
        return a.isNotEmpty() && a == b
    }

    private fun empreinte(f: File): String {
        val md = MessageDigest.getInstance("MD5")
        f.inputStream().use { i -> val buf = ByteArray(64 * 1024); while (true) { val n = i.read(buf); if (n <= 0) break; md.update(buf, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * ANDROID BLOQUE L'INSTALLATION D'APK EN DEHORS DU PLAY STORE PAR DÉFAUT.
     * Depuis Android 8 une permission spécifique « Installer des applications inconnues »
     * doit être accordée à l'application. Vérifie l'état de cette permission ;
     * [demanderInstallation] ouvre l'écran système pour l'accorder.
     */
    fun installationPermise(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun demanderInstallation(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Ouvre l'écran système d'installation. Passe par [FileProvider] car Android interdit
     * depuis Android 7 de partager un `file://` avec une autre application.
     */
    fun installer(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".maj", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
