package com.velrenex.vento.inventaire

import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Recherche du poste « prix » sur le réseau local par UDP. Envoie une requête
 * en diffusion, attend la première réponse dans le délai imparti.
 */
object Decouverte {

    /** Poste trouvé : adresse HTTP, nom du magasin et accès à l'inventaire. */
    class Poste(val adresse: String, val magasin: String, val inventaire: Boolean)

    /** Requête de découverte émise par cet appareil. */
    private const val SIGNATURE = "VENTO_PRIX?"
    private const val PREFIXE_REPONSE = "VENTO_PRIX "

    /** Adresses où part la requête ; vide : la diffusion sur le réseau local. */
    var adresses: List<InetAddress> = emptyList()

    fun chercher(port: Int, delaiMs: Int): Poste? {
        return try {
            // Any socket error yields null, the same as no reply.
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = delaiMs

                val requete = SIGNATURE.toByteArray(Charsets.UTF_8)
                // Per-interface broadcast addresses plus the global one, with duplicates removed.
                // A failed send is skipped so the other addresses still get the request.
                for (adresse in adresses.ifEmpty { (adressesDiffusion() + InetAddress.getByName("255.255.255.255")).distinct() }) {
                    try {
                        socket.send(DatagramPacket(requete, requete.size, adresse, port))
                    } catch (_: Throwable) { }
                }

                val buf = ByteArray(1024)
                val fin = System.currentTimeMillis() + delaiMs
                // The overall deadline bounds the loop, since soTimeout limits only each receive
                // and unrelated packets could otherwise keep it waiting.
                while (System.currentTimeMillis() < fin) {
                    val pk = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(pk)
                    } catch (_: java.net.SocketTimeoutException) {
                        return null
                    }
                    // buf is reused across receives, so only the first pk.length bytes belong to
                    // this packet.
                    val texte = String(pk.data, 0, pk.length, Charsets.UTF_8)
                    if (texte.startsWith(PREFIXE_REPONSE)) {
                        // Malformed JSON after the prefix still counts as a reply: port falls back
                        // to the requested one and inventaire to false.
                        val json = try { JSONObject(texte.substring(PREFIXE_REPONSE.length)) }
                                   catch (_: Throwable) { JSONObject() }
                        val p = json.optInt("port", port)
                        // On repart de l'adresse d'où vient la réponse.
                        val hote = pk.address.hostAddress ?: continue
                        return Poste("http://$hote:$p", json.optString("magasin"),
                                     json.optBoolean("inventaire", false))
                    }
                }
                null
            }
        } catch (_: Exception) { null }
    }

    /** Adresses de diffusion des interfaces actives hors bouclage ; vide si l'énumération échoue. */
    private fun adressesDiffusion(): List<InetAddress> = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.interfaceAddresses.mapNotNull { a -> a.broadcast } }
    } catch (_: Exception) { emptyList() }
}
