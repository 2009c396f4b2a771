package com.velrenex.vento.inventaire

import java.time.LocalDate
import java.util.Locale
import kotlin.math.floor

object Distribution {

    /** Préfixe des codes QR lus par [idQr]. */
    const val PREFIXE_QR = "VC-"

    /** Nombre maximal de points repris dans un itinéraire. */
    const val ETAPES_MAX = 10

    /**
     * Habitude d'une référence pour un client (cf. [habitudes]).
     *
     * @property fois combien de commandes distinctes la contiennent.
     * @property quantiteMoyenne quantité moyenne par commande, arrondie au millième.
     * @property derniereQuantite quantité de la commande la plus récente qui la contient.
     * @property dernierTemps temps de cette commande.
     */
    data class Habitude(
        val idProduit: Int,
        val designation: String,
        val fois: Int,
        val quantiteMoyenne: Double,
        val derniereQuantite: Double,
        val dernierTemps: Long,
    )

    /** Une commande passée : son temps et ses lignes. */
    class Achat(val temps: Long, val lignes: List<LigneVente>)

    /** Répartition d'une quantité en cartons entiers et unités restantes. */
    data class Colis(val cartons: Int, val unites: Double)

    /** Répartition de [quantite] en cartons de [colissage], null si le produit ne se vend pas au carton ou si la quantité est nulle. */
    fun colis(quantite: Double, colissage: Double): Colis? {
        if (!parCarton(colissage) || quantite <= 0) return null
        /**
         * Adding TOLERANCE lets a quantity that is a floating-point hair under a whole number of
         * cartons still count them: 14 with a colissage of 6 gives 2 cartons and 2.0 units.
         */
        val cartons = floor((quantite + TOLERANCE) / colissage).toInt()
        val reste = Math.round((quantite - cartons * colissage) * 1000) / 1000.0
        /**
         * A remainder below TOLERANCE becomes 0, including the slightly negative one left when the
         * tolerance rounded the carton count up.
         */
        return Colis(cartons, if (reste < TOLERANCE) 0.0 else reste)
    }

    /** Quantité totale d'une saisie en cartons et unités (les valeurs négatives comptent pour 0). */
    fun quantite(cartons: Double, unites: Double, colissage: Double): Double =
        (if (parCarton(colissage)) cartons.coerceAtLeast(0.0) * colissage else 0.0) +
            unites.coerceAtLeast(0.0)

    /**
     * Quantité offerte pour [quantite] : celle du plus fort palier atteint,
     * 0 si aucun palier n'est atteint.
     */
    fun offerts(paliers: List<Pair<Double, Double>>, quantite: Double): Double {
        var acquis = 0.0
        for ((palier, offert) in paliers) {
            // Tiers with a non-positive threshold or quantity are ignored. Tiers do not add up:
            // with (10 to 1) and (20 to 3), a quantity of 25 gets 3.
            if (palier > 0 && offert > 0 && quantite + TOLERANCE >= palier) {
                acquis = maxOf(acquis, offert)
            }
        }
        return acquis
    }
    private const val TOLERANCE = 1e-9

    /** Quantité commandée augmentée de ce que les paliers offrent pour elle. */
    fun besoin(paliers: List<Pair<Double, Double>>, quantite: Double): Double =
        quantite + offerts(paliers, quantite)

    /**
     * Les lignes d'un panier avec leur gratuit recalculé d'après les paliers :
     * l'offert d'un produit, calculé sur sa quantité totale dans le panier,
     * revient à sa première ligne ; les autres lignes du même produit n'en ont
     * pas. Les quantités payées ne bougent jamais — l'offert est par-dessus.
     */
    inline fun avecOfferts(
        panier: List<LigneVente>, paliers: (Int) -> List<Pair<Double, Double>>,
    ): List<LigneVente> {
        val total = HashMap<Int, Double>()
        // The tiers apply to the product's combined quantity across all its lines, not line by
        // line.
        for (l in panier) total[l.idProduit] = (total[l.idProduit] ?: 0.0) + l.quantite
        val vus = HashSet<Int>()
        return panier.map { l ->
            val gratuit = if (vus.add(l.idProduit))
                offerts(paliers(l.idProduit), total[l.idProduit] ?: 0.0) else 0.0
            // Lines whose free quantity is unchanged are returned as they are, not copied.
            if (gratuit != l.gratuit) l.copy(gratuit = gratuit) else l
        }
    }

    /**
     * Identifiant lu dans un QR de la forme « VC-n » (n > 1), -1 sinon.
     * Les espaces autour du texte et après le préfixe sont ignorés, ainsi que la casse.
     */
    fun idQr(texte: String?): Int {
        val t = texte?.trim()?.uppercase() ?: return -1
        if (!t.startsWith(PREFIXE_QR)) return -1
        // Only ids above 1 are accepted, so "VC-0", "VC-1" and negatives give -1; " vc- 12 " gives
        // 12.
        return t.substring(PREFIXE_QR.length).trim().toIntOrNull()
            ?.takeIf { it > 1 } ?: -1
    }

    /**
     * Lien Google Maps d'une tournée en voiture : les points à (0,0) sont
     * ignorés et au plus [ETAPES_MAX] sont retenus ; le dernier est la
     * destination, les autres des étapes dans l'ordre.
     * null s'il n'y a aucun point exploitable.
     */
    fun itineraire(points: List<Pair<Double, Double>>): String? {
        val utiles = points.filterNot { it.first == 0.0 && it.second == 0.0 }
            .take(ETAPES_MAX)
        if (utiles.isEmpty()) return null
        return buildString {
            append("https://www.google.com/maps/dir/?api=1&travelmode=driving&destination=")
            append(point(utiles.last()))
            if (utiles.size > 1)
                append("&waypoints=").append(
                    utiles.dropLast(1).joinToString("%7C") { point(it) },
                )
        }
    }

    /** Lien de navigation guidée Google Maps vers un point. */
    fun navigation(latitude: Double, longitude: Double): String =
        "google.navigation:q=${point(latitude to longitude)}"

    /**
     * Locale.US forces a dot decimal separator; a comma would merge with the comma between
     * latitude and longitude.
     */
    private fun point(p: Pair<Double, Double>) =
        String.format(Locale.US, "%.6f,%.6f", p.first, p.second)

    /**
     * Habitudes d'achat d'après l'historique des commandes : pour chaque
     * produit, le nombre de commandes qui le contiennent, la quantité moyenne
     * et la quantité de la commande la plus récente. Triées par fréquence,
     * puis par récence.
     *
     * @param limite nombre de références servies.
     */
    fun habitudes(achats: List<Achat>, limite: Int = 8): List<Habitude> {
        class Cumul(var designation: String, var fois: Int = 0,
                    var quantite: Double = 0.0, var derniere: Double = 0.0,
                    var temps: Long = Long.MIN_VALUE)

        val cumuls = LinkedHashMap<Int, Cumul>()
        for (achat in achats) {
            // Chaque produit compte ses occurrences une fois par commande.
            val quantites = LinkedHashMap<Int, Double>()
            val designations = HashMap<Int, String>()
            for (ligne in achat.lignes) {
                // Skipped lines do not count the product in this order, so fois is at least 1
                // whenever a Cumul exists.
                if (ligne.idProduit <= 0 || ligne.quantite <= 0) continue
                quantites[ligne.idProduit] = (quantites[ligne.idProduit] ?: 0.0) + ligne.quantite
                designations.putIfAbsent(ligne.idProduit, ligne.designation)
            }
            for ((id, quantite) in quantites) {
                val cumul = cumuls.getOrPut(id) {
                    Cumul(designations[id] ?: "")
                }
                cumul.fois += 1
                cumul.quantite += quantite
                if (achat.temps >= cumul.temps) {   // >= : l'ordre de la liste fait foi au pair
                    cumul.temps = achat.temps
                    cumul.derniere = quantite
                    cumul.designation = designations[id] ?: cumul.designation
                }
            }
        }
        return cumuls.map { (id, c) ->
            Habitude(
                idProduit = id,
                designation = c.designation,
                fois = c.fois,
                quantiteMoyenne = Math.round(c.quantite / c.fois * 1000) / 1000.0,
                derniereQuantite = c.derniere,
                dernierTemps = c.temps,
            )
        }
            .sortedWith(compareByDescending<Habitude> { it.fois }
                .thenByDescending { it.dernierTemps })
            .take(limite)
    }

    /**
     * Lignes de la commande la plus récente, sans offert, à rejouer.
     * Vide s'il n'y a aucune commande.
     */
    fun derniereCommande(achats: List<Achat>): List<LigneVente> =
        achats.maxByOrNull { it.temps }?.lignes
            ?.filter { it.idProduit > 0 && it.quantite > 0 }
            ?.map { it.copy(gratuit = 0.0) }
            ?: emptyList()

    /**
     * Date d'échéance « AAAA-MM-JJ » si elle existe dans le calendrier,
     * chaîne vide si le texte est absent ou invalide.
     */
    fun echeance(texte: String?): String {
        val t = texte?.trim() ?: return ""
        // The pattern requires a four-digit year and exact layout; the parse then rejects
        // impossible dates such as 2023-02-30.
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(t)) return ""
        return if (runCatching { LocalDate.parse(t) }.isSuccess) t else ""
    }

    /** Vrai si le colissage permet une vente au carton (au moins 2 unités). */
    fun parCarton(colissage: Double): Boolean = colissage >= 1.999999999

}
