package com.velrenex.vento.inventaire

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

/**
 * Imprime des tickets a l'image sur les imprimantes thermiques bluetooth
 * qui recoivent le profil de serie (SPP). Le ticket est envoye par petits
 * blocs espaces.
 *
 * Aucune bibliotheque tierce : un simple socket bluetooth nu. L'autorisation
 * BLUETOOTH_CONNECT est verifiee avant toute lecture des appareils.
 */
object ImprimanteBluetooth {
    /** Identifiant "port serie" standard (SPP). */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    class Appareil(val nom: String, val adresse: String)

    /** L'autorisation bluetooth est-elle donnee ? */
    fun autorise(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Les appareils deja JUMELES, tries par nom, ou vide si l'autorisation
     *  manque ou si le bluetooth est indisponible. */
    fun appareilsJumeles(context: Context): List<Appareil> {
        if (!autorise(context)) return emptyList()
        val adaptateur = adaptateur(context) ?: return emptyList()
        return try {
            (adaptateur.bondedDevices ?: emptySet()).map {
                // Unnamed devices fall back to their address, so the sort key is never null.
                Appareil(it.name ?: it.address, it.address)
            }.sortedBy { it.nom.lowercase() }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    private fun adaptateur(context: Context): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /**
     * Imprime [image] avec le modele de l'imprimante reconnu d'apres [nom]
     * (nom Bluetooth, voir [ModelesImprimantes]). [bitImage] force l'envoi
     * en mode image (mode compatibilite).
     */
    @Throws(IOException::class)
    fun imprimer(
        context: Context, adresse: String, image: Bitmap,
        nom: String = "", bitImage: Boolean = false,
    ) {
        val modele = ModelesImprimantes.reconnaitre(nom)
        // Pixels noirs de l'image, puis hauteur reellement imprimee.
        val noirs = TicketRendu.noirs(image)
        val hauteurUtile = Raster.hauteurUtile(noirs, image.width, image.height)
        envoyer(
            context, adresse,
            Raster.ticket(noirs, image.width, hauteurUtile, modele.massicot, bitImage),
        )
    }

    /** Envoie un court message texte (test de l'imprimante choisie). */
    @Throws(IOException::class)
    fun testTexte(context: Context, adresse: String) {
        envoyer(
            context, adresse,
            Raster.texte(listOf(
                "COMPOS Vento", "Test imprimante : OK", "",
                "Si ce texte sort mais pas le ticket,",
                "cochez le mode compatibilite.",
            )),
        )
    }

    // 512 octets par paquet.
    private const val PAQUET = 512

    /** Envoie des octets deja prepares a l'imprimante choisie, par paquets. */
    @Throws(IOException::class)
    fun envoyer(context: Context, adresse: String, octets: ByteArray) {
        // Permission is checked before the adapter, so a refused permission is reported even when
        // Bluetooth is off.
        if (!autorise(context)) {
            throw IOException(context.getString(R.string.bluetooth_refuse_explication))
        }
        val adaptateur = adaptateur(context)
            ?: throw IOException("Bluetooth indisponible sur ce téléphone")
        if (!adaptateur.isEnabled) throw IOException(context.getString(R.string.bluetooth_eteint))
        val appareil = try {
            // A malformed address throws IllegalArgumentException. It becomes an IOException so
            // callers only ever handle one exception type.
            adaptateur.getRemoteDevice(adresse)
        } catch (exception: IllegalArgumentException) {
            throw IOException("imprimante inconnue : choisissez-la dans les réglages")
        }
        try {
            // use closes the socket only after the final wait, which is 300 ms plus 1 ms per 40
            // bytes. For example, 8000 bytes wait 500 ms, and from 108000 bytes on the wait stays
            // at 3000 ms.
            connecter(appareil).use { socket ->
                val sortie = socket.outputStream
                var offset = 0
                while (offset < octets.size) {
                    // The last packet carries whatever is left: 1300 bytes go out as 512, 512,
                    // then 276.
                    val taille = minOf(PAQUET, octets.size - offset)
                    sortie.write(octets, offset, taille)
                    sortie.flush()
                    // Petite pause entre paquets.
                    offset += taille
                    // The pause also follows the last packet. The offset is advanced before
                    // sleeping, so an interrupt here never resends a packet.
                    Thread.sleep(15)
                }
                // On laisse l'imprimante finir avant de fermer le socket :
                // 300 ms plus 1 ms par 40 octets, plafonne a 3 s.
                Thread.sleep((300L + octets.size / 40L).coerceAtMost(3000L))
            }
        } catch (exception: SecurityException) {
            throw IOException("autorisation Bluetooth refusée par Android : " + (exception.message ?: ""))
        } catch (exception: InterruptedException) {
            // Restores the interrupt flag cleared by sleep, so the caller can still see the
            // interruption behind the IOException.
            Thread.currentThread().interrupt()
            throw IOException("impression interrompue")
        }
    }

    /** Connexion a l'imprimante : d'abord SPP securise, puis, en cas d'echec,
     *  un socket RFCOMM direct sur le canal 1 (methode cachee appelee par
     *  reflexion). */
    @Throws(IOException::class)
    private fun connecter(appareil: BluetoothDevice): BluetoothSocket {
        try {
            val socket = appareil.createRfcommSocketToServiceRecord(SPP)
            socket.connect()
            return socket
        } catch (primaire: IOException) {
            try {
                @Suppress("DiscouragedPrivateApi", "PrivateApi")
                val repli = appareil.javaClass
                    .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(appareil, 1) as BluetoothSocket
                repli.connect()
                return repli
            } catch (_: Exception) {
                // The message carries the first attempt's error; the fallback's own exception is
                // dropped.
                throw IOException(
                    "imprimante injoignable : est-elle allumée et à portée ? " +
                        "(${primaire.message ?: "connexion refusée"})",
                )
            }
        }
    }

}
