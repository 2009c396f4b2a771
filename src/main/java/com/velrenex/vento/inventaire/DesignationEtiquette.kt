package com.velrenex.vento.inventaire

import java.text.Normalizer
import java.util.Locale

/**
 * Composition de la désignation d'un produit à partir du texte lu sur l'étiquette.
 *
 * La marque vient d'une liste fermée, la contenance est celle de plus grand poids,
 * et le nom reprend les plus grandes lignes restantes.
 */
object DesignationEtiquette {

    private const val NOMBRE = ""
    private const val UNITE = ""

    /** Marques reconnues (liste fermée, dédoublonnée après pliage ; l'ordre départage les égalités). */
    private val MARQUES = listOf(
        "Coca-Cola", "Fanta", "Sprite", "Pepsi", "Schweppes", "", "Mirinda",
        "Hamoud Boualem", "Hamoud", "Selecto", "Ifri", "Lalla Khedidja",
        "Mouzaïa", "Saïda", "Guedila", "Youkous", "Ngaous",
        "Rouiba", "Ramy", "Cristal", "Slim", "Tonic", "Red Bull",
        "Nestlé Pure Life", "Evian", "Vittel", "Volvic",
        "Cevital", "Soummam", "Candia", "Danone", "Lactel", "Président",
        "Hodna", "Giplait", "Tafat", "Jibal", "Yoplait", "Activia",
        "Nido", "Gloria", "", "Blédina",
        "Nestlé", "Nutella", "Kinder", "Ferrero", "Oreo", "Milka", "Lotus", "",
        "Bimo", "Bifa", "Amila", "Safia", "Elio", "Afia", "Fleurial",
        "Lesieur", "Oléor", "Matina", "Edima", "Sim", "Isis", "Colona", "Vitale",
        "Heinz", "Maggi", "Knorr",
        "Barilla", "Panzani", "Lipton", "Tetley", "Nescafé", "Carte Noire", "Lavazza",
        "Maxwell", "Ness", "Brooke Bond",
        "Tchina", "La Belle", "Bakour", "Dari", "Amor Benamor", "",
        "Ariel", "Persil", "Tide", "Dixan", "",
        "Rexona", "Dove", "", "", "Nivea", "Palmolive", "Colgate", "Signal",
        "Oral-B", "Pampers", "Always", "Papia", "",
        "Mr Propre", "Ajax", "Dettol", "Sunlight", "Fairy",
        "Sunsilk", "Pantene", "Garnier", "L'Oréal", "Gillette",
        "Johnson's", "Bref", "Domestos", "Harpic", "Lysol",
    ).distinctBy { plier(it) }

    /** Marques « faibles » (courtes/ambiguës) : reconnues seulement si elles SONT la ligne. */
    private val FAIBLES = setOf(
        "slim", "tonic", "cristal", "signal", "always", "bref", "lotus",
        "gloria", "vitale", "dari", "ness", "isis", "safia", "sim", "dove", "total",
    )

    /** Plier (décomposition NFD + minuscules) pour comparer sans se soucier de la forme. */
    fun plier(s: String): String {
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        return nfd.replace(Regex(""), "").replace('’', '\'').lowercase()
    }

    /** Lignes à NE PAS prendre (étiquette nutritionnelle, composition, date, origine…). */
    private val BRUIT = Regex(
        "ingredient|composition|valeurs?\\b|nutri|energ|kcal|kj\\b|proteine|glucide|lipide|graisse|" +
            "conserv|consommer|\\bdlc\\b|\\bdluo\\b|\\bddm\\b|\\blot\\b|fabrique|made in|origine|" +
            "importe|distribue|embal|www\\.|\\.com|\\.dz|\\.fr|@|\\btel\\b|\\bgsm\\b|" +
            "\\bean\\b|recyclable|point vert|apres ouverture|agiter|refermer|contenu net|poids net|\\bnet\\b"
    )

    // Motifs de contenance.
    private val MULTI_A = Regex("", RegexOption.IGNORE_CASE)
    private val MULTI_B = Regex("", RegexOption.IGNORE_CASE)
    private val SIMPLE  = Regex("", RegexOption.IGNORE_CASE)
    private val PIECES  = Regex("(?<![\\d.,])(\\d{1,4})\\s*(pcs|pieces|sachets|capsules|comprimes|rouleaux|lingettes|couches|unites|tablettes|doses)(?![a-z])", RegexOption.IGNORE_CASE)

    /**
     * Indices d'un CONTENU (pas d'un dosage) : une ligne qui en porte donne du poids à ses
     * contenances.
     */
    private val INDICE_NET = Regex("\\bnet\\b|contenu|poids|volume|contenance|\\bqte\\b|quantite|℮")

    /** Une contenance REPÉRÉE sur l'étiquette, et son poids. */
    private class Contenance(
        val texte: String,      // forme composée au nom : « 125 ml »
        val score: Int,         // poids (indice de contenu, multipack, unité)
        val hauteur: Int,       // taille du texte
        val ligne: Int,         // index de la ligne d'origine
        val debut: Int,
        val fin: Int,           // emplacement, pour le retrait du nom
    )

    fun lire(lignes: List<LectureEtiquette.Ligne>): DesignationLue {
        val propres = lignes
            .map { LectureEtiquette.Ligne(it.texte.trim().replace(Regex(""), " "), it.hauteur, it.y) }
            .filter { it.texte.isNotEmpty() }
        val pliees = propres.map { plier(it.texte) }

        val contenance = trouverContenance(propres, pliees)
        val marque = trouverMarque(propres, pliees)

        val nom = composerNom(propres, pliees, contenance, marque)
        return DesignationLue(marque?.first, nom, contenance?.texte)
    }

    /**
     * Contenances de l'étiquette, avec leur poids, hors lignes nutritionnelles : on garde
     * celle de plus grand poids, puis de plus grande taille, puis la plus haute.
     */
    private fun trouverContenance(
        l: List<LectureEtiquette.Ligne>,
        pliees: List<String>,
    ): Contenance? {
        val tous = mutableListOf<Contenance>()
        for ((i, ligne) in l.withIndex()) {
            val t = pliees[i]
            if (t.contains(CONTEXTE_NUTRITION)) continue
            val bonusNet = if (INDICE_NET.containsMatchIn(t)) 6 else 0
            // Texte plié si ses indices restent alignés sur l'original, sinon le texte d'origine.
            val texte = if (t.length == ligne.texte.length) t else ligne.texte
            for (m in MULTI_A.findAll(texte)) {
                val v = m.groupValues[1] + "" + nombre(m.groupValues[2]) + " " + unite(m.groupValues[3])
                tous.add(Contenance(v, 3 + bonusNet + bonusUnite(m.groupValues[3]), ligne.hauteur, i,
                    m.range.first, m.range.last + 1))
            }
            for (m in MULTI_B.findAll(texte)) {
                val v = m.groupValues[3] + "" + nombre(m.groupValues[1]) + " " + unite(m.groupValues[2])
                tous.add(Contenance(v, 3 + bonusNet + bonusUnite(m.groupValues[2]), ligne.hauteur, i,
                    m.range.first, m.range.last + 1))
            }
            for (m in SIMPLE.findAll(texte)) {
                if (tous.any { it.ligne == i && m.range.first >= it.debut && m.range.last < it.fin }) continue
                val v = "${nombre(m.groupValues[1])} ${unite(m.groupValues[2])}"
                tous.add(Contenance(v, bonusUnite(m.groupValues[2]) + bonusNet, ligne.hauteur, i,
                    m.range.first, m.range.last + 1))
            }
            for (m in PIECES.findAll(texte)) {
                tous.add(Contenance("${m.groupValues[1]} ${m.groupValues[2].lowercase()}",
                    bonusNet, ligne.hauteur, i, m.range.first, m.range.last + 1))
            }
        }
        return tous.maxWithOrNull(compareBy<Contenance> { it.score }.thenBy { it.hauteur }.thenBy { -it.ligne })
    }

    /** Bonus de poids d'une unité : les contenances sont en g/ml, pas en oz/lb. */
    private fun bonusUnite(u: String): Int = when (u.lowercase()) {
        "g", "kg", "l", "cl", "ml", "liters", "liter", "litres", "litre", "gr", "lt" -> 2
        "oz", "lb", "mg", "dl" -> -1
        else -> 0
    }

    private fun nombre(s: String): String = s.replace('.', ',').let {
        if (it.contains(',')) it.trimEnd('0').trimEnd(',') else it
    }
    private fun unite(u: String): String = when (u.lowercase()) {
        "litres", "litre", "liters", "liter", "lt" -> ""
        "l" -> ""
        "gr" -> ""
        else -> u.lowercase()
    }

    /**
     * Marque reconnue dans les lignes PLIÉES, hors lignes de bruit : la ligne la plus grande
     * l'emporte. Les marques faibles doivent être TOUTE la ligne.
     */
    private fun trouverMarque(
        l: List<LectureEtiquette.Ligne>,
        pliees: List<String>,
    ): Pair<String, Int>? {
        var meilleure: Triple<String, Int, Int>? = null // marque, ligne, hauteur
        for ((i, t) in pliees.withIndex()) {
            if (t.contains(BRUIT)) continue
            for (m in MARQUES) {
                if (!motif(m).containsMatchIn(t)) continue
                if (faible(m) && t.trim(*charArrayOf()) != plier(m)) continue
                if (meilleure == null || l[i].hauteur > meilleure.third) {
                    meilleure = Triple(m, i, l[i].hauteur)
                }
            }
        }
        return meilleure?.let { it.first to it.second }
    }

    private fun faible(marque: String) = plier(marque).length <= 3 || plier(marque) in FAIBLES

    /** Motif d'une marque : ses morceaux pliés, échappés puis joints. */
    private fun motif(marque: String): Regex {
        val corps = plier(marque).split(Regex("")).filter { it.isNotEmpty() }
            .joinToString("") { Regex.escape(it) }
        return Regex("" + corps + "")
    }

    /**
     * Nom du produit : les deux plus grandes lignes retenues, sans la marque ni la contenance,
     * dans l'ordre de lecture.
     */
    private fun composerNom(
        l: List<LectureEtiquette.Ligne>,
        pliees: List<String>,
        contenance: Contenance?,
        marque: Pair<String, Int>?,
    ): String {
        class Brute(val texte: String, val hauteur: Int, val y: Int)

        val motifMarque = marque?.let { motif(it.first) }
        val gardees = mutableListOf<Brute>()
        for ((i, ligne) in l.withIndex()) {
            if (pliees[i].contains(BRUIT)) continue
            var t = ligne.texte
            // La contenance retenue sort du nom si elle est sur cette ligne…
            if (contenance != null && contenance.ligne == i && contenance.debut >= 0
                && contenance.fin <= t.length) {
                t = t.removeRange(contenance.debut, contenance.fin)
            }
            // … et la marque reconnue aussi, si le pliage garde les indices.
            if (motifMarque != null) {
                val p = plier(t)
                val m = motifMarque.find(p)
                if (m != null && p.length == t.length) {
                    t = t.removeRange(m.range.first, m.range.last + 1)
                }
            }
            t = t.trim(*charArrayOf()).replace(Regex(""), " ")
            val lettres = t.count { it.isLetter() }
            val chiffres = t.count { it.isDigit() }
            if (lettres >= 3 && chiffres * 10 <= t.length * 4 && t.length <= 45
                && t.count { it == ',' } < 2) {
                gardees.add(Brute(t, ligne.hauteur, ligne.y))
            }
        }
        if (gardees.isEmpty()) return ""
        val maxHauteur = gardees.maxOf { it.hauteur }
        val significatives = gardees.filter { maxHauteur == 0 || it.hauteur * 2 >= maxHauteur }
        val haute = significatives.sortedByDescending { it.hauteur }.take(2).sortedBy { it.y }
        return majuscule(haute.joinToString(" ") { it.texte }.take(60).trim())
    }

    /**
     * Si au moins 80 % des lettres sont en majuscules, passe les mots en minuscules, sauf les
     * sigles courts (3 lettres au plus, hors mots courants) et les mots avec chiffres.
     * Met ensuite une majuscule initiale.
     */
    private fun majuscule(s: String): String {
        val lettres = s.filter { it.isLetter() }
        val resultat = if (lettres.isEmpty() || lettres.count { it.isUpperCase() } * 10 < lettres.length * 8) {
            s // casse déjà mixte : inchangé
        } else {
            s.split(*charArrayOf()).joinToString(" ") { mot ->
                val majuscules = mot.length <= 3 && mot.all { it.isLetter() }
                when {
                    majuscules && mot.lowercase() !in MOTS_COURANTS -> mot
                    mot.any { it.isDigit() } -> mot
                    else -> mot.lowercase()
                }
            }
        }
        return resultat.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    private val MOTS_COURANTS = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
    )

    /** Lignes de contexte nutritionnel : leurs quantités ne sont pas des contenances. */
    private val CONTEXTE_NUTRITION = Regex(
        "(pour|per|par)\\s*100|/\\s*100|valeurs?\\b|nutri|energ|kcal|kj\\b|proteines?|" +
            "glucides?|lipides?|graisses|sucres?\\b|\\bsel\\b|fibres?|\\bdont\\b|" +
            "ingredient|composition|apports?|portion",
    )
}
