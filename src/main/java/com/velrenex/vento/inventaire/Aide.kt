/*
 * Holds a fixed bilingual help corpus (French and Arabic) and answers three lookups over it: the
 * articles ordered for one screen, a ranked free-text search, and the article that explains an
 * error message from the poste. The `articles` list is built once when the object is initialised
 * and never changes. Every lookup walks it in declaration order, so that order decides the tail of
 * `pour`, ties in `chercher` and the winner in `pourErreur`. Search and error matching pass both
 * sides through `normaliser`, so case, accents and Arabic diacritics never block a match. Screens
 * reach articles only through the string constants stored in each article's `ecrans` set.
 */
package com.velrenex.vento.inventaire

import java.text.Normalizer
import java.util.Locale

/**
 * Aide en ligne : un corpus d'articles bilingues (français et arabe), rattachés aux écrans.
 *
 * - [pour] donne les articles d'un écran en tête, les autres derrière.
 * - [chercher] fait une recherche plein texte dans tout le corpus.
 * - [pourErreur] retrouve l'article qui explique un message d'erreur du poste.
 *
 * Tout le contenu est écrit ici, en dur, dans l'application.
 */
object Aide {

    /** Un texte en français et en arabe. */
    class T(
        val fr: String,
        val ar: String,
    ) {
        /** Le texte dans la langue demandée. */
        fun dans(arabe: Boolean): String = if (arabe) ar else fr
    }

    /** Un article d'aide, bilingue. */
    class Article(
        val id: String,
        /** Écrans où l'article apparaît en tête. */
        val ecrans: Set<String>,
        val titre: T,
        val resume: T,
        val etapes: List<T>,
        /** Mots-clés de recherche, en français et en arabe. */
        val motsCles: String,
        /** Expressions du message d'erreur du poste qui ramènent à cet article. */
        val erreurs: List<String> = emptyList(),
    )

    /** Identifiants d'écrans. */
    const val ACCUEIL = "accueil"
    /**
     * `pour` matches screen ids against each article's `ecrans` by exact string equality, so
     * callers must pass these constants and not retyped strings. An unknown or misspelled id puts
     * no article in the head, and the whole corpus comes back in declaration order with no sign of
     * the mismatch. Only the `tableau-bord` article lists this screen, so `pour(TABLEAU)` returns
     * it first, then the 31 other articles in corpus order.
     */
    const val TABLEAU = "tableau_bord"
    /**
     * Ten articles list this screen, from `vente` through `preuve-bon-livraison`. So `pour(VENTE)`
     * has ten head articles followed by the other 22. `encaisser`, `timbre`, `cartons-offerts` and
     * `cheque-virement` list this screen alone, so it is the only screen that brings them to the
     * head.
     */
    const val VENTE = "vente"
    /**
     * This screen reaches more articles than any other: 18 of the 32 list it, starting with
     * `jumelage`, `depot-vendeur` and `caisse-secours`. So `pour(VENDEUR)` moves more than half
     * the corpus to the head, and both parts keep declaration order. `objectif-vendeur` lists this
     * screen alone, so no other screen puts it at the head.
     */
    const val VENDEUR = "vendeur"
    /**
     * Only `qr-client` and `fiche-client` list this screen. So `pour(CLIENTS)` returns those two
     * in that order, then the remaining 30.
     */
    const val CLIENTS = "clients"
    /**
     * Listed by `clients-du-jour` and `qr-client`. `qr-client` lists five screens (VENDEUR,
     * CLIENTS, VISITES, RECOUVREMENT, COMMANDES), more than any other article, so it reaches the
     * head for each of them.
     */
    const val VISITES = "visites"
    /**
     * Listed by `a-encaisser` and `qr-client`. `a-encaisser` comes first at the head because it is
     * declared earlier in the corpus.
     */
    const val RECOUVREMENT = "recouvrement"
    /**
     * Listed by `commandes-clients` and `qr-client` only. The delivery article `livrer-commandes`
     * lists LIVRAISONS and not this screen, so it stays in the tail of `pour(COMMANDES)`.
     */
    const val COMMANDES = "commandes"
    /**
     * Listed by `livrer-commandes` and `preuve-bon-livraison`, so `pour(LIVRAISONS)` puts those
     * two first, in that order.
     */
    const val LIVRAISONS = "livraisons"
    /**
     * Three articles list this screen: `synchro`, `prix-refuse` and `journee`. They reach the head
     * in that order, so the article named after the screen comes third, because the head keeps
     * declaration order and not any relevance order.
     */
    const val JOURNEE = "journee"
    /**
     * Four articles list this screen: `depot-vendeur`, `stock-epuise`, `retour-depot` and
     * `mon-stock`. They appear in that order at the head of `pour(STOCK)`.
     */
    const val STOCK = "stock"
    /**
     * Only the `situation` article lists this screen.
     */
    const val SITUATION = "situation"
    /**
     * Three articles list this screen: `inventaire-tournant`, `comptage` and `achat`, and all
     * three also list ACCUEIL, which eight articles list in all. Three articles (`imprimante`,
     * `mise-a-jour`, `contact`) have an empty `ecrans` set, so whatever the screen, they always
     * stay in the tail of `pour`.
     */
    const val COMPTAGE = "comptage"

    /** Normalisation de la recherche : minuscules, sans accents ni signes diacritiques. */
    fun normaliser(s: String): String =
        Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")

    /** Articles de l'écran [ecran] en tête, les autres derrière, dans l'ordre du corpus. */
    fun pour(ecran: String): List<Article> {
        // `filter` keeps corpus order, so the head is the screen's articles in declaration order.
        // Membership is `Set.contains` on exact strings. Example: `pour(STOCK)` yields
        // `depot-vendeur`, `stock-epuise`, `retour-depot`, `mon-stock`. No article lists an empty
        // id, so the empty string that `chercher` passes by default leaves the head empty.
        val enTete = articles.filter { ecran in it.ecrans }
        // The tail is the corpus minus the head, again in declaration order, so the result always
        // holds every article exactly once and has the corpus size, 32. `Article` is a plain class
        // without its own `equals`, so `in enTete` compares instances. That works because the head
        // is built from the same list instances. Each tail check scans the head list linearly.
        return enTete + articles.filterNot { it in enTete }
    }

    /**
     * Recherche plein texte bilingue : les articles dont le titre, le résumé, les étapes ou les
     * mots-clés contiennent des termes de [texte] (d'au moins deux caractères), les mieux notés
     * d'abord ; un terme trouvé dans le titre compte davantage. Une requête sans terme ramène
     * l'ordre de [pour]([ecran]).
     */
    fun chercher(texte: String, ecran: String = ""): List<Article> {
        // The whole query is normalised once: lowercased with `Locale.ROOT`, so the device
        // language cannot change the mapping, then NFD-decomposed with its marks removed. So «
        // عُدّ » and « عد » give the same term, as do « épuisé » and « epuise ». Splitting on runs
        // of whitespace can leave an empty first token when the query starts with a space. The
        // length filter drops that token and every one-letter term, such as « à », which becomes «
        // a ». Punctuation is not stripped, so « stock, » keeps its comma and matches only text
        // that has it.
        val termes = normaliser(texte).split(Regex("\\s+")).filter { it.length >= 2 }
        // With no usable term, the method does not search and returns the screen ordering instead.
        // So a blank or one-letter query with the default empty `ecran` returns the full corpus in
        // declaration order, never an empty list.
        if (termes.isEmpty()) return pour(ecran)
        // Scores every article and keeps corpus order in the pairs, so the later stable sort
        // breaks ties by declaration order. The searchable text covers the French and Arabic
        // title, résumé and each étape, plus `motsCles`. `id` and `erreurs` are not searched, so a
        // phrase that appears only in an article's `erreurs` does not find it here. Both strings
        // are rebuilt and normalised for every article on every call; nothing is cached between
        // searches.
        val notes: List<Pair<Article, Int>> = articles.map { a ->
            val corpus = normaliser(
                listOf(a.titre.fr, a.titre.ar, a.resume.fr, a.resume.ar, a.motsCles).joinToString(" ") +
                    a.etapes.joinToString(" ") { it.fr + " " + it.ar },
            )
            // The two titles are normalised on their own so that title hits can weigh more. The
            // searchable text above starts with the same two titles, so any term found here is
            // also found there. A title hit therefore scores 3 + 1 = 4, and a hit only in the
            // résumé, étapes or keywords scores 1.
            val titre = normaliser(a.titre.fr + " " + a.titre.ar)
            // Each term adds at most 4 per article, however often it occurs, and matches as a
            // plain substring. So « vend » hits « vendeur » and « vendre » alike. Terms are not
            // deduplicated, so « stock stock » counts each hit twice. Example: for « timbre fiscal
            // », the `timbre` article's title holds both words, so it scores 4 + 4 = 8. The
            // highest score any article can reach is four times the number of terms.
            a to termes.sumOf { t ->
                (if (t in titre) 3 else 0) + (if (t in corpus) 1 else 0)
            }
        }
        // Articles with no hit are dropped, so a query whose terms match nothing returns an empty
        // list and does not fall back to `pour`. The `ecran` argument only matters when there is
        // no term. `sortedByDescending` is stable, so equal scores keep corpus order. Example: «
        // stock » hits the titles of `stock-epuise` and `mon-stock` (4 each). They stay in that
        // order, ahead of articles that mention stock only in their body (1 each).
        return notes.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    }

    /** L'article qui explique un message d'erreur du poste, ou null si aucun ne le reconnaît. */
    fun pourErreur(message: String?): Article? {
        // A null, empty or whitespace-only message returns null at once, so callers can pass a
        // missing error without checking it first.
        if (message.isNullOrBlank()) return null
        // The message is normalised once, and each `erreurs` phrase is normalised when it is
        // compared. So a phrase written with accents, such as « échéance de crédit dépassée »,
        // matches a message with or without them, and « revoque » matches « Révoqué ». Case never
        // matters on either side.
        val normalise = normaliser(message)
        // Returns the first article, in declaration order, that has some phrase contained in the
        // message, so earlier articles win overlaps. Example: « client inconnu du poste » is
        // listed by both `clients-du-jour` and `commandes-clients`, and the first is returned.
        // Short phrases in `synchro`, such as « http » or « connexion », catch any message that
        // contains them. So « HTTP 500 : prix non autorisé » returns `synchro`, not `prix-refuse`.
        // Only the 14 articles with a non-empty `erreurs` list can ever be returned.
        return articles.firstOrNull { a -> a.erreurs.any { normalise.contains(normaliser(it)) } }
    }

    /** Le corpus d'aide. */
    val articles: List<Article> = listOf(

        // ── PREMIER LANCEMENT ─────────────────────────────────────────────────────────

        Article(
            id = "jumelage",
            ecrans = setOf(ACCUEIL, VENDEUR),
            titre = T(
                "Jumeler le téléphone avec le poste",
                "ربط الهاتف بالجهاز الرئيسي",
            ),
            resume = T(
                "Le téléphone travaille pour UN magasin : il faut le jumeler une fois, avec le code du poste VENTO.",
                "يعمل الهاتف لمحل واحد: يجب ربطه مرة واحدة برمز جهاز VENTO.",
            ),
            etapes = listOf(
                T(
                    "Sur le poste : Configuration → Serveur & Cloud, cochez « Application COMPOS Vento » puis Enregistrer : le QR code s'affiche. Le profil du téléphone (magasin ou vendeur) se choisit là, AVANT de scanner.",
                    "على الجهاز: Configuration ← Serveur & Cloud، علّم « Application COMPOS Vento » ثم Enregistrer: يظهر رمز QR. ويُختار هناك ملف الهاتف (محل أو بائع) قبل المسح.",
                ),
                T("Sur le téléphone : « Jumeler », puis scannez le QR code.", "على الهاتف: «ربط»، ثم امسح رمز QR."),
                T("Le profil (vendeur, inventaire, achats) et le stock du téléphone viennent du poste.", "الملف (بائع، جرد، مشتريات) ومخزون الهاتف يأتيان من الجهاز."),
            ),
            motsCles = "jumeler jumelage qr code poste appairer ربط رمز",
            erreurs = listOf("jeton absent", "revoque", "jumelez de nouveau"),
        ),

        Article(
            id = "depot-vendeur",
            ecrans = setOf(ACCUEIL, VENDEUR, STOCK),
            titre = T("Le téléphone n'a pas de dépôt", "الهاتف بلا مستودع"),
            resume = T(
                "Seul un téléphone jumelé avec le profil VENDEUR reçoit son dépôt, son utilisateur et sa caisse. Avec le profil MAGASIN (celui par défaut), il n'en a pas : c'est voulu.",
                "لا يحصل على مستودع ومستخدم وصندوق إلا الهاتف المربوط بملف بائع. ومع ملف محل (الافتراضي) ليس له ذلك: هذا مقصود.",
            ),
            etapes = listOf(
                T("Sur le poste : Configuration → Serveur & Cloud, liste « Téléphones jumelés », sélectionnez ce téléphone, « Modifier le profil… », Vendeur, nom du vendeur, OK.", "على الجهاز: Configuration ← Serveur & Cloud، قائمة « Téléphones jumelés »، اختر هذا الهاتف، « Modifier le profil… »، بائع، اسم البائع، OK."),
                T("Ici : fermez et rouvrez l'application, ou synchronisez. Le profil vendeur et le dépôt arrivent.", "هنا: أغلق التطبيق وأعد فتحه، أو زامن. يصل ملف البائع والمستودع."),
                T("Le dépôt est vide au départ : le poste y transfère la marchandise (Dépôts et transferts).", "المستودع فارغ في البداية: الجهاز ينقل إليه البضاعة (Dépôts et transferts)."),
            ),
            motsCles = "depot vendeur profil magasin jumele مستودع بائع ملف",
            erreurs = listOf("pas de depot", "module ventes"),
        ),

        // ── ACCUEIL ───────────────────────────────────────────────────────────────────

        Article(
            id = "caisse-secours",
            ecrans = setOf(ACCUEIL, VENDEUR),
            titre = T(
                "Caisse de secours : vendre quand le poste est en panne",
                "صندوق احتياطي: البيع عند تعطل الجهاز الرئيسي",
            ),
            resume = T(
                "Un téléphone au profil VENDEUR coché « Caisse de secours » vend sur le stock du magasin, même sans le poste : les ventes attendent dans le téléphone et rentrent à la synchronisation suivante. Rien à lui transférer.",
                "هاتف بملف بائع مع خانة « Caisse de secours » يبيع من مخزون المحل حتى بدون الجهاز الرئيسي: تنتظر المبيعات في الهاتف وتدخل عند المزامنة التالية. لا شيء يُنقل إليه.",
            ),
            etapes = listOf(
                T("Avant la panne : synchronisez chaque jour sur le Wi-Fi du magasin, pour que la copie du catalogue et des prix soit à jour.", "قبل العطل: زامن كل يوم عبر Wi-Fi المحل حتى تكون نسخة الكتالوج والأسعار حديثة."),
                T("Pendant la panne : vendez normalement, imprimez les tickets sur l'imprimante mobile. L'écran dit « Poste injoignable » : c'est normal.", "أثناء العطل: بع كالمعتاد واطبع الوصولات على الطابعة المحمولة. تقول الشاشة « Poste injoignable »: هذا طبيعي."),
                T("Le poste revenu : synchronisez. Les ventes partent, le stock du magasin se met à jour, l'argent est dans la caisse du téléphone.", "بعد عودة الجهاز: زامن. تُرسل المبيعات، ويُحدَّث مخزون المحل، ويكون المال في صندوق الهاتف."),
                T("Sur le poste, Téléphones vendeurs → « Clôturer la tournée » : comptez l'argent remis, il entre dans la caisse du magasin avec un Z.", "على الجهاز، « Téléphones vendeurs » ← « Clôturer la tournée »: عُدّ المال المسلَّم، فيدخل صندوق المحل مع تقرير Z."),
            ),
            motsCles = "secours panne poste injoignable hors ligne caisse vendre احتياطي عطل بيع",
            erreurs = listOf("poste injoignable"),
        ),

        Article(
            id = "clients-du-jour",
            ecrans = setOf(VENDEUR, VISITES),
            titre = T(
                "Clients du jour : la tournée planifiée, pointée client par client",
                "زبائن اليوم: الجولة المخططة، تُسجَّل زبوناً زبوناً",
            ),
            resume = T(
                "Le poste donne à chaque client un secteur, un vendeur, un jour de passage et un ordre. Après synchronisation, « Clients du jour » liste les vôtres dans l'ordre ; chaque client se pointe : vente, visité sans vente, fermé, absent. Le pointage part au poste comme une vente.",
                "يعطي الجهاز لكل زبون قطاعاً وبائعاً ويوم مرور وترتيباً. بعد المزامنة تعرض « زبائن اليوم » زبائنك بالترتيب؛ ويُسجَّل كل زبون: بيع، زيارة بلا بيع، مغلق، غائب. يُرسل التسجيل إلى الجهاز كأي بيع.",
            ),
            etapes = listOf(
                T("Un tap sur un client : « Nouvelle vente » ouvre la vente avec ce client déjà choisi ; les trois autres choix pointent la visite, avec un motif si vous voulez.", "نقرة على زبون: « بيع جديد » يفتح البيع والزبون محدد مسبقاً؛ الخيارات الثلاثة الأخرى تسجّل الزيارة مع سبب إن شئت."),
                T("Le chiffre à gauche est l'ordre de passage voulu par le poste ; le menu « Toute la semaine » montre tous vos clients planifiés avec leur jour.", "الرقم على اليسار هو ترتيب المرور الذي قرره الجهاز؛ قائمة « كل الأسبوع » تعرض كل زبائنك المبرمجين مع يومهم."),
                T("La tuile « Ma tournée » dit « Aucune visite prévue » tant que le poste n'a planifié aucun client pour vous (Téléphones vendeurs → Tournées planifiées).", "تقول بطاقة « جولتي» « لا زيارة مبرمجة» ما دام الجهاز لم يبرمج أي زبون لك (Téléphones vendeurs ← Tournées planifiées)."),
                T("« Itinéraire du jour » (en haut) ouvre Google Maps : la route passe par les clients encore à visiter, dans l'ordre, ceux dont la porte est relevée.", "« مسار اليوم» (في الأعلى) يفتح Google Maps: يمر الطريق بالزبائن الباقين للزيارة بالترتيب، ممن سُجّل موقعهم."),
                T("Un pointage refusé par le poste (client inconnu) reste dans la liste : envoyez d'abord le client créé sur le téléphone, le pointage repart.", "تسجيل رفضه الجهاز (زبون مجهول) يبقى في القائمة: أرسل أولاً الزبون المنشأ على الهاتف، ثم يُعاد إرسال التسجيل."),
            ),
            motsCles = "clients du jour tournee planifiee pointage visite ferme absent secteur ordre زبائن اليوم جولة زيارة مغلق غائب",
            erreurs = listOf("client inconnu du poste"),
        ),

        Article(
            id = "a-encaisser",
            ecrans = setOf(VENDEUR, RECOUVREMENT),
            titre = T(
                "À encaisser : les clients en dette, encaissés sur la route",
                "للتحصيل: الزبائن المدينون، يُحصَّل منهم على الطريق",
            ),
            resume = T(
                "« À encaisser » liste les clients qui doivent quelque chose, les échéances dépassées en premier, avec ce que ce téléphone a déjà saisi. « Encaisser » enregistre le versement : il part au poste comme une vente, baisse la dette et entre dans la caisse du téléphone (il figure dans la clôture de tournée).",
                "« À encaisser » تعرض الزبائن الذين يدينون بشيء، الآجال المنقضية أولاً، مع ما سجّله هذا الهاتف. « Encaisser » يسجّل الدفعة: تُرسل إلى الجهاز كأي بيع، وتُنقص الدين، وتدخل صندوق الهاتف (تظهر في إقفال الجولة).",
            ),
            etapes = listOf(
                T("Le montant proposé est toute la dette : corrigez-le si le client ne règle qu'une partie. La remarque est facultative.", "المبلغ المقترح هو كل الدين: صحّحه إن سدّد الزبون جزءاً فقط. الملاحظة اختيارية."),
                T("Le versement reçu par le poste porte son numéro ; refusé (client inconnu du poste), envoyez d'abord le client créé sur le téléphone, il repart.", "الدفعة التي استلمها الجهاز تحمل رقمها؛ إن رُفضت (زبون مجهول) أرسل أولاً الزبون المنشأ على الهاتف، ثم تُعاد."),
                T("L'échéance et le plafond de crédit viennent de la fiche du poste (Clients → Recouvrement) : passée l'échéance, le téléphone refuse une nouvelle vente à crédit tant que le client n'a pas réglé.", "الأجل وسقف الائتمان يأتيان من بطاقة الجهاز (Clients ← Recouvrement): بعد انقضاء الأجل يرفض الهاتف بيعاً جديداً بالأجل حتى يسدّد الزبون."),
            ),
            motsCles = "encaisser creance dette echeance retard versement recouvrement تحصيل دين أجل تأخير دفعة",
            erreurs = listOf("échéance de crédit dépassée"),
        ),

        Article(
            id = "commandes-clients",
            ecrans = setOf(VENDEUR, COMMANDES),
            titre = T(
                "Commandes clients : noter ce que le client veut, sans vendre",
                "طلبيات الزبائن: تسجيل ما يريده الزبون دون بيع",
            ),
            resume = T(
                "Une commande note ce qu'un client veut recevoir plus tard : articles, quantités, prix convenus, date de livraison souhaitée. Elle ne touche ni votre stock ni votre caisse. Elle part au magasin comme une vente, et VENTO alerte le gérant dès qu'elle arrive.",
                "تسجّل الطلبية ما يريد الزبون استلامه لاحقاً: المنتجات والكميات والأسعار المتفق عليها وتاريخ التسليم المطلوب. لا تمسّ مخزونك ولا صندوقك. تُرسل إلى المحل كأي بيع، وينبّه VENTO المسيّر فور وصولها.",
            ),
            etapes = listOf(
                T("« Commandes clients » puis « Nouvelle commande » : choisissez le client (obligatoire), ajoutez les articles comme pour une vente, puis « Enregistrer la commande ».", "« طلبيات الزبائن » ثم « طلبية جديدة »: اختر الزبون (إجباري) وأضف المنتجات كما في البيع، ثم « تسجيل الطلبية »."),
                T("Avant d'enregistrer, vous pouvez donner la date de livraison souhaitée et une remarque. Le prix proposé est celui du client (tarif, promotion, palier) ; il se corrige si votre profil le permet.", "قبل التسجيل يمكنك إدخال تاريخ التسليم المطلوب وملاحظة. السعر المقترح هو سعر الزبون (التعريفة والعرض والشريحة)؛ ويمكن تعديله إن سمح ملفك بذلك."),
                T("La commande est gardée sur le téléphone puis envoyée à la prochaine synchronisation, par le Wi-Fi du magasin ou par la plateforme. Le stock n'est pas vérifié : vous pouvez noter un article que vous n'avez pas sur vous.", "تُحفظ الطلبية على الهاتف ثم تُرسل عند المزامنة القادمة، عبر Wi-Fi المحل أو عبر المنصة. لا يُتحقق من المخزون: يمكنك تسجيل منتج ليس معك."),
                T("La liste montre le sort de chaque commande : envoyée, reçue, vue, préparée, livrée ou annulée par le magasin. Une commande refusée (client inconnu du poste) reste dans la liste : touchez-la puis « Renvoyer ».", "تعرض القائمة مصير كل طلبية: مرسلة أو مستلمة أو مطّلع عليها أو جاهزة أو مسلّمة أو ملغاة من المحل. الطلبية المرفوضة (زبون مجهول لدى الجهاز) تبقى في القائمة: المسها ثم « إعادة الإرسال»."),
            ),
            motsCles = "commande commandes clients livraison bon de commande panier طلبية طلبيات زبون تسليم",
            erreurs = listOf("commande sans article", "client inconnu du poste"),
        ),

        Article(
            id = "objectif-vendeur",
            ecrans = setOf(VENDEUR),
            titre = T("Objectif du mois et commission", "هدف الشهر والعمولة"),
            resume = T(
                "Quand le poste fixe un objectif au vendeur (Téléphones vendeurs → Objectif et commission…), l'accueil montre sa progression : le réalisé, l'objectif, le pourcentage, et la commission qui en découle. Le chiffre est celui que le poste a reçu : synchronisez pour le mettre à jour.",
                "عندما يحدد الجهاز هدفاً للبائع (Téléphones vendeurs ← Objectif et commission…) تعرض الشاشة الرئيسية تقدمه: المنجز والهدف والنسبة والعمولة المترتبة. الرقم هو ما استلمه الجهاز: زامن لتحديثه.",
            ),
            etapes = listOf(
                T("La commission se calcule sur le chiffre d'affaires ou sur l'encaissé, au choix du poste ; une prime s'ajoute quand l'objectif est atteint.", "تُحسب العمولة على رقم الأعمال أو على المحصَّل حسب اختيار الجهاز؛ وتُضاف مكافأة عند بلوغ الهدف."),
                T("Une vente encore dans le téléphone ne compte pas tant qu'elle n'est pas synchronisée.", "بيع ما زال في الهاتف لا يُحتسب حتى يُزامن."),
            ),
            motsCles = "objectif commission prime mois progression هدف عمولة مكافأة شهر",
        ),

        // ── INVENTAIRE ────────────────────────────────────────────────────────────────

        Article(
            id = "inventaire-tournant",
            ecrans = setOf(ACCUEIL, COMPTAGE),
            titre = T("Comptages à faire : l'inventaire tournant", "العدّات المطلوبة: الجرد الدوري"),
            resume = T(
                "Le poste programme des rayons à compter à date fixe. Le jour venu, « Comptages à faire » apparaît sur l'accueil : un tap ouvre le comptage du rayon, à l'aveugle si le poste l'a demandé.",
                "يبرمج الجهاز أقساماً تُعدّ في تاريخ محدد. في الموعد تظهر « Comptages à faire » في الشاشة الرئيسية: نقرة تفتح عدّ القسم، عدّاً أعمى إن طلب الجهاز ذلك.",
            ),
            etapes = listOf(
                T("Synchronisez sur le Wi-Fi du magasin : les comptages à faire arrivent avec le profil.", "زامن عبر Wi-Fi المحل: تصل العدّات المطلوبة مع الملف."),
                T("Comptez le rayon ; un article hors du rayon est signalé mais compté quand même. À l'aveugle, le stock du poste n'est pas montré : c'est voulu.", "عُدّ القسم؛ يُنبَّه إلى مادة خارج القسم لكنها تُعدّ. في العدّ الأعمى لا يُعرض مخزون الجهاز: هذا مقصود."),
                T("Terminez et envoyez : le poste range vos lignes sous le nom du rayon, le gérant valide les écarts.", "أنهِ وأرسل: يرتّب الجهاز سطورك تحت اسم القسم، ويعتمد المسيّر الفوارق."),
            ),
            motsCles = "comptage prevu programme inventaire tournant rayon aveugle جرد دوري قسم أعمى",
        ),

        // ── TABLEAU DE BORD & SYNCHRONISATION ─────────────────────────────────────────

        Article(
            id = "tableau-bord",
            ecrans = setOf(TABLEAU, ACCUEIL),
            titre = T("Ouvrir le tableau de bord du propriétaire", "فتح لوحة قيادة المالك"),
            resume = T(
                "Le tableau de bord s'ouvre sans mot de passe : le poste VENTO jumelé donne le jeton du propriétaire, qu'il reçoit lui-même de la plateforme COMPOS.",
                "تُفتح لوحة القيادة دون كلمة مرور: جهاز VENTO المربوط يعطي رمز المالك الذي يتلقاه هو نفسه من منصة COMPOS.",
            ),
            etapes = listOf(
                T("Sur le Wi-Fi du magasin, ouvrez le tableau de bord : l'appairage se fait tout seul par le poste.", "عبر Wi-Fi المحل افتح لوحة القيادة: يتم الاقتران وحده عبر الجهاز."),
                T("Si le téléphone dit que le poste n'a pas encore le jeton : sur le poste serveur, Configuration → Utilisateurs, avec Internet ; le code QR du propriétaire s'y affiche. Revenez ici, ou scannez-le.", "إذا قال الهاتف إن الجهاز لا يملك الرمز بعد: على جهاز الخادم، Configuration ← Utilisateurs مع الإنترنت؛ يظهر رمز QR الخاص بالمالك. عد إلى هنا أو امسحه."),
                T("Le tableau de bord est réservé au profil MAGASIN : un téléphone VENDEUR ne le voit pas.", "لوحة القيادة مخصصة لملف محل: الهاتف بائع لا يراها."),
            ),
            motsCles = "tableau de bord proprietaire jeton appairage plateforme qr لوحة القيادة المالك اقتران",
            erreurs = listOf("jeton du proprietaire", "non appaire", "plus reconnu"),
        ),

        Article(
            id = "synchro",
            ecrans = setOf(VENDEUR, ACCUEIL, JOURNEE),
            titre = T("Synchroniser : envoyer et recevoir", "المزامنة: الإرسال والاستقبال"),
            resume = T(
                "La synchronisation envoie vos ventes, retours et clients au poste, puis reçoit le stock, les prix et les soldes des clients.",
                "المزامنة ترسل مبيعاتك ومرتجعاتك وزبائنك إلى الجهاز، ثم تستقبل المخزون والأسعار وأرصدة الزبائن.",
            ),
            etapes = listOf(
                T("Au magasin, par le Wi-Fi : le téléphone parle directement au poste.", "في المحل عبر Wi-Fi: يتصل الهاتف مباشرة بالجهاز."),
                T("En tournée, par internet : les documents passent par le relais COMPOS ; le poste les traite dans la minute s'il est allumé.", "في الجولة عبر الإنترنت: تمر الوثائق عبر خادم COMPOS؛ ويعالجها الجهاز خلال دقيقة إن كان مشغلاً."),
                T("Sans réseau, vous pouvez vendre quand même : tout part à la prochaine synchronisation.", "بدون شبكة يمكنك البيع: يُرسل كل شيء في المزامنة القادمة."),
            ),
            motsCles = "synchroniser synchro envoyer reseau wifi internet relais مزامنة إرسال شبكة",
            erreurs = listOf("http", "delai", "timeout", "connexion"),
        ),

        // ── VENTE ─────────────────────────────────────────────────────────────────────

        Article(
            id = "vente",
            ecrans = setOf(VENTE, VENDEUR),
            titre = T("Faire une vente", "إجراء بيع"),
            resume = T(
                "Scannez ou cherchez les articles, choisissez le client, puis « Encaisser ».",
                "امسح المواد أو ابحث عنها، اختر الزبون، ثم «التحصيل».",
            ),
            etapes = listOf(
                T("Le scanner ajoute l'article ; un second passage ajoute une unité.", "الماسح يضيف المادة؛ ومسح ثانٍ يضيف وحدة."),
                T("Touchez une ligne pour changer la quantité (ou le prix si votre profil le permet).", "المس سطراً لتغيير الكمية (أو السعر إن سمح ملفك بذلك)."),
                T("Sans client choisi, la vente est au comptoir : elle doit être payée entièrement.", "بدون زبون، البيع للزبون العابر: يجب دفعه كاملاً."),
            ),
            motsCles = "vente vendre panier scanner article client بيع سلة ماسح زبون",
        ),

        Article(
            id = "numero-serie",
            ecrans = setOf(VENTE, VENDEUR),
            titre = T("Numéros de série : scanner la boîte", "الأرقام التسلسلية: مسح العلبة"),
            resume = T(
                "Quand le poste suit un article par numéro de série (téléphones, électroménager), chaque unité vendue part avec son numéro : scannez la boîte, pas l'étiquette de l'article.",
                "عندما يتتبع الجهاز مادة برقمها التسلسلي (هواتف، أجهزة كهرومنزلية)، تخرج كل وحدة مباعة برقمها: امسح العلبة لا ملصق المادة.",
            ),
            etapes = listOf(
                T("Le numéro scanné ajoute l'article avec son unité ; un numéro déjà au panier est refusé.", "الرقم الممسوح يضيف المادة بوحدتها؛ ويُرفض الرقم الموجود في السلة."),
                T("Article ajouté par son code ou quantité tapée : à « Encaisser », le téléphone demande les numéros qui manquent, une boîte à la fois.", "أُضيفت المادة برمزها أو كُتبت الكمية: عند «التحصيل» يطلب الهاتف الأرقام الناقصة، علبة بعد علبة."),
                T("Un numéro inconnu du téléphone est accepté mais vérifié par le poste ; synchronisez pour recevoir les dernières unités.", "الرقم غير المعروف للهاتف يُقبل لكن يتحقق منه الجهاز؛ قم بالمزامنة لاستلام آخر الوحدات."),
                T("Le poste refuse une vente dont une unité suivie n'a pas de numéro (motif dans Journée) : refaites-la en scannant les boîtes.", "يرفض الجهاز بيعاً فيه وحدة متتبعة بلا رقم (السبب في اليومية): أعد البيع بمسح العلب."),
            ),
            motsCles = "numero de serie serie imei boite scanner unite رقم تسلسلي علبة وحدة",
            erreurs = listOf("numero de serie", "sans numero"),
        ),

        Article(
            id = "stock-epuise",
            ecrans = setOf(VENTE, STOCK),
            titre = T("« Stock épuisé » : pourquoi la vente est refusée", "«نفد المخزون»: لماذا يُرفض البيع"),
            resume = T(
                "Le téléphone ne vend que ce qu'il a dans SON stock (votre véhicule), jamais le stock du magasin.",
                "الهاتف لا يبيع إلا ما في مخزونه هو (سيارتك)، وليس مخزون المحل.",
            ),
            etapes = listOf(
                T("Son stock = le stock reçu du poste − ce que vous avez vendu ou rendu au dépôt + ce que les clients ont rapporté.", "مخزونه = المخزون المستلم من الجهاز − ما بعته أو أرجعته للمستودع + ما أرجعه الزبائن."),
                T("Une vente pas encore envoyée compte déjà : elle est retirée tout de suite.", "البيع غير المرسل بعد يُحتسب: يُخصم فوراً."),
                T("Pour recevoir de la marchandise : le magasin fait un transfert vers votre dépôt, puis synchronisez.", "لاستلام بضاعة: يقوم المحل بتحويل إلى مستودعك، ثم قم بالمزامنة."),
            ),
            motsCles = "stock epuise insuffisant zero negatif mon stock مخزون نفد",
            erreurs = listOf("stock epuise", "stock insuffisant", "il ne reste que", "stock nul"),
        ),

        Article(
            id = "encaisser",
            ecrans = setOf(VENTE),
            titre = T("Encaisser : espèces ou à terme", "التحصيل: نقداً أو بالأجل"),
            resume = T(
                "Espèces : le client paie maintenant. À terme : le reste est ajouté à son solde.",
                "نقداً: يدفع الزبون الآن. بالأجل: يُضاف الباقي إلى رصيده.",
            ),
            etapes = listOf(
                T("Le montant versé est proposé ; changez-le pour un versement partiel.", "يُقترح المبلغ المدفوع؛ غيّره لدفعة جزئية."),
                T("L'ancien et le nouveau solde du client s'affichent avant de valider.", "يظهر الرصيد القديم والجديد للزبون قبل التأكيد."),
                T("« Valider sans ticket » enregistre la vente sans imprimer.", "«تأكيد بدون تذكرة» يسجل البيع بدون طباعة."),
            ),
            motsCles = "encaisser especes terme credit versement solde rendu تحصيل نقدا أجل دفعة رصيد",
        ),

        Article(
            id = "timbre",
            ecrans = setOf(VENTE),
            titre = T("Le timbre fiscal", "حق الطابع"),
            resume = T(
                "Le timbre ne s'ajoute plus tout seul : activez « Timbre fiscal » à l'encaissement, vente par vente.",
                "لم يعد الطابع يُضاف تلقائياً: فعّل «حق الطابع» عند التحصيل، بيعاً ببيع.",
            ),
            etapes = listOf(
                T("Il ne s'applique qu'aux espèces : à terme, l'interrupteur est grisé.", "يطبق على الدفع نقداً فقط: بالأجل يكون الزر معطلاً."),
                T("Jusqu'à 300 DA : exonéré. Puis 1 DA par tranche de 100 DA (1,5 DA au-delà de 30 000, 2 DA au-delà de 100 000), 5 DA minimum.", "حتى 300 دج: معفى. ثم 1 دج لكل 100 دج (1,5 دج فوق 30 000، و2 دج فوق 100 000)، والحد الأدنى 5 دج."),
                T("Le poste refuse un timbre qui ne suit pas cette règle.", "يرفض الجهاز طابعاً لا يتبع هذه القاعدة."),
            ),
            motsCles = "timbre fiscal droit especes طابع",
            erreurs = listOf("timbre"),
        ),

        Article(
            id = "prix-refuse",
            ecrans = setOf(VENTE, JOURNEE),
            titre = T("Vente refusée : prix non autorisé", "بيع مرفوض: سعر غير مسموح"),
            resume = T(
                "Le poste vérifie chaque prix : il doit être celui de votre niveau de prix, ou la promotion du jour.",
                "يتحقق الجهاز من كل سعر: يجب أن يكون سعر مستواك أو عرض اليوم.",
            ),
            etapes = listOf(
                T("Si les prix ont changé au magasin, synchronisez avant de vendre.", "إذا تغيرت الأسعار في المحل، قم بالمزامنة قبل البيع."),
                T("Modifier un prix demande le droit « prix modifiable » dans votre profil (sur le poste).", "تعديل السعر يتطلب صلاحية «سعر قابل للتعديل» في ملفك (على الجهاز)."),
                T("Une vente refusée reste dans « Journée » avec son motif ; elle ne repart pas.", "يبقى البيع المرفوض في «اليومية» مع سببه؛ ولا يُعاد إرساله."),
            ),
            motsCles = "prix refuse autorise niveau promotion سعر مرفوض",
            erreurs = listOf("prix non autorise", "total different", "refusee"),
        ),

        // ── RETOUR ────────────────────────────────────────────────────────────────────

        Article(
            id = "retour-client",
            ecrans = setOf(VENDEUR, VENTE),
            titre = T("Retour client", "مرتجع زبون"),
            resume = T(
                "Un client rapporte de la marchandise : choisissez son ticket, puis les articles et les quantités.",
                "زبون يُرجع بضاعة: اختر تذكرته، ثم المواد والكميات.",
            ),
            etapes = listOf(
                T("Le retour rentre dans votre stock et diminue ce que le client doit.", "يعود المرتجع إلى مخزونك وينقص ما على الزبون."),
                T("Un ticket pas encore envoyé peut déjà recevoir un retour : il part juste après lui.", "يمكن إرجاع تذكرة لم تُرسل بعد: يُرسل المرتجع بعدها مباشرة."),
            ),
            motsCles = "retour client rapporte rembourser مرتجع زبون إرجاع",
        ),

        Article(
            id = "retour-depot",
            ecrans = setOf(VENDEUR, STOCK),
            titre = T("Retour au dépôt et transfert", "الإرجاع للمستودع والتحويل"),
            resume = T(
                "Rendre les invendus au magasin, ou envoyer de la marchandise à un autre vendeur : même écran, même document numéroté.",
                "إرجاع غير المباع للمحل، أو إرسال بضاعة لبائع آخر: نفس الشاشة، نفس الوصل المرقم.",
            ),
            etapes = listOf(
                T("Choisissez la destination, puis les articles.", "اختر الوجهة، ثم المواد."),
                T("Envoyer à un autre téléphone demande le droit « transfert » accordé par le poste.", "الإرسال لهاتف آخر يتطلب صلاحية «التحويل» يمنحها الجهاز."),
                T("Le vendeur qui reçoit doit accepter le transfert, puis synchroniser.", "على البائع المستلم قبول التحويل ثم المزامنة."),
            ),
            motsCles = "retour depot invendus transfert envoyer vendeur إرجاع مستودع تحويل",
        ),

        // ── STOCK & SITUATION ─────────────────────────────────────────────────────────

        Article(
            id = "mon-stock",
            ecrans = setOf(STOCK, VENDEUR),
            titre = T("Mon stock", "مخزوني"),
            resume = T(
                "Ce qu'il vous reste réellement, article par article, avec sa valeur. Lisible sans réseau, imprimable.",
                "ما تبقى لديك فعلاً، مادة بمادة، مع قيمته. يُقرأ بدون شبكة، وقابل للطباعة.",
            ),
            etapes = listOf(
                T("Il suit la même règle que la vente : ce que « Mon stock » montre, c'est ce que vous pouvez vendre.", "يتبع نفس قاعدة البيع: ما يظهره «مخزوني» هو ما يمكنك بيعه."),
                T("Un chiffre en retard ? Synchronisez : le poste renvoie le stock à jour.", "رقم غير محدث؟ قم بالمزامنة: يرسل الجهاز المخزون المحدث."),
            ),
            motsCles = "mon stock reste valeur vehicule مخزوني مخزون",
        ),

        Article(
            id = "situation",
            ecrans = setOf(SITUATION, VENDEUR),
            titre = T("Situation d'un client", "وضعية الزبون"),
            resume = T(
                "Ventes, versements, retours et solde d'un client, sur la période choisie, imprimable.",
                "مبيعات الزبون ودفعاته ومرتجعاته ورصيده، خلال الفترة المختارة، قابلة للطباعة.",
            ),
            etapes = listOf(
                T("Elle est lue sur le poste : sans réseau, la dernière situation reçue s'affiche, avec son heure.", "تُقرأ من الجهاز: بدون شبكة تظهر آخر وضعية مستلمة مع وقتها."),
                T("Vos ventes pas encore envoyées y sont ajoutées et marquées comme telles.", "تُضاف مبيعاتك غير المرسلة وتُعلَّم كذلك."),
            ),
            motsCles = "situation client solde releve versements dette وضعية زبون رصيد كشف",
        ),

        // ── JOURNÉE ───────────────────────────────────────────────────────────────────

        Article(
            id = "journee",
            ecrans = setOf(JOURNEE, VENDEUR),
            titre = T("Ma journée", "يومي"),
            resume = T(
                "Tous vos tickets du jour : envoyés, en attente ou refusés, avec le total encaissé et le reste à terme.",
                "كل تذاكر اليوم: المرسلة والمنتظرة والمرفوضة، مع إجمالي المحصل والباقي بالأجل.",
            ),
            etapes = listOf(
                T("Un ticket refusé affiche le motif donné par le poste.", "تعرض التذكرة المرفوضة السبب الذي قدمه الجهاز."),
                T("Réimprimez un ticket en le touchant.", "أعد طباعة تذكرة بلمسها."),
            ),
            motsCles = "journee jour tickets total encaisse refuse يوم تذاكر",
        ),

        // ── PÉRIPHÉRIQUES ─────────────────────────────────────────────────────────────

        Article(
            id = "imprimante",
            ecrans = emptySet(),
            titre = T("L'imprimante Bluetooth", "طابعة Bluetooth"),
            resume = T(
                "Les tickets sortent sur une imprimante thermique Bluetooth (Xprinter XP-P323B et compatibles).",
                "تُطبع التذاكر على طابعة حرارية Bluetooth (Xprinter XP-P323B والمتوافقة).",
            ),
            etapes = listOf(
                T("Appairez-la d'abord dans les réglages Bluetooth d'Android.", "اربطها أولاً في إعدادات Bluetooth في أندرويد."),
                T("Menu → Imprimante : choisissez-la, puis « Test ».", "القائمة ← الطابعة: اخترها، ثم «اختبار»."),
                T("Rien ne sort ? Essayez le mode compatibilité, et autorisez « Appareils à proximité ».", "لا شيء يُطبع؟ جرّب وضع التوافق، واسمح بـ«الأجهزة القريبة»."),
            ),
            motsCles = "imprimante bluetooth ticket imprimer test طابعة طباعة تذكرة",
            erreurs = listOf("bluetooth", "imprimante", "autorisation"),
        ),

        Article(
            id = "livrer-commandes",
            ecrans = setOf(VENDEUR, LIVRAISONS),
            titre = T("À livrer : les commandes préparées au magasin", "للتوصيل: الطلبيات المجهزة في المحل"),
            resume = T(
                "Quand le magasin a préparé une commande et l'a confiée à votre téléphone (VENTO, Commandes clients → Livreur…), elle apparaît dans « À livrer ». « Livrer » ouvre la vente avec le client et les articles de la commande, à son prix ; à l'arrivée de la vente, VENTO marque la commande « Livrée ».",
                "عندما يجهّز المحل طلبية ويسندها إلى هاتفك (VENTO، Commandes clients ← Livreur…)، تظهر في « للتوصيل». « توصيل» يفتح البيع بالزبون ومنتجات الطلبية وبسعرها؛ وعند وصول البيع يعلّم VENTO الطلبية « Livrée».",
            ),
            etapes = listOf(
                T("Si votre stock ne couvre pas toute la commande, le téléphone le dit et met au panier ce que vous avez.", "إن لم يكفِ مخزونك للطلبية كلها، ينبّهك الهاتف ويضع في السلة ما لديك."),
                T("« Itinéraire » ouvre Google Maps de votre position jusqu'aux clients à livrer, dans l'ordre de la liste (ceux dont la porte est relevée).", "« المسار» يفتح Google Maps من موقعك إلى الزبائن المطلوب التوصيل إليهم بترتيب القائمة (ممن سُجّل موقعهم)."),
                T("Une commande livrée quitte la liste tout de suite ; si le poste refuse la vente, elle revient.", "تختفي الطلبية المسلّمة من القائمة فوراً؛ وإن رفض الجهاز البيع تعود."),
            ),
            motsCles = "livrer livraison livreur commande preparee itineraire توصيل طلبية مسار",
        ),

        Article(
            id = "cartons-offerts",
            ecrans = setOf(VENTE),
            titre = T("Cartons et unités offertes", "الكراتين والوحدات المجانية"),
            resume = T(
                "Pour un article vendu au carton (colisage de la fiche VENTO), la ligne dit « 2 cartons + 6 » ; touchez-la pour taper des cartons et des unités. Les unités offertes (« 12 achetés = 1 offert », règle du poste) s'ajoutent toutes seules : la pastille « +1 offert » le montre, le total ne change pas.",
                "للمنتج المباع بالكرتونة (التعبئة في بطاقة VENTO) يعرض السطر « 2 كرتونة + 6»؛ المسه لإدخال كراتين ووحدات. وتُضاف الوحدات المجانية (« 12 مشتراة = 1 مجانًا»، قاعدة الجهاز) تلقائياً: تُظهرها الشارة « +1 مجانًا» ولا يتغير الإجمالي.",
            ),
            etapes = listOf(
                T("Les unités offertes sortent aussi de votre stock : il doit les couvrir.", "تخرج الوحدات المجانية أيضاً من مخزونك: يجب أن يغطيها."),
                T("Le poste recalcule l'offert avec sa règle à l'arrivée de la vente : c'est lui qui fait foi.", "يعيد الجهاز حساب المجاني بقاعدته عند وصول البيع: والعبرة بحسابه."),
                T("Les puces de familles, sous la recherche, ouvrent les articles d'une famille sans rien taper.", "شارات العائلات تحت البحث تفتح منتجات عائلة دون كتابة."),
            ),
            motsCles = "carton cartons colis colisage offert offerts gratuit unite famille كرتونة مجاني عائلة",
        ),

        Article(
            id = "cheque-virement",
            ecrans = setOf(VENTE),
            titre = T("Payer par chèque ou virement", "الدفع بصك أو تحويل"),
            resume = T(
                "À l'encaissement, « Chèque » demande le numéro (obligatoire), la banque et l'échéance (à vue sans date) ; « Virement » ne demande rien. L'argent va à la banque du magasin, pas dans votre caisse : le chèque arrive au portefeuille de chèques de VENTO.",
                "عند الدفع، « صك» يطلب الرقم (إجباري) والبنك والاستحقاق (عند الاطلاع دون تاريخ)؛ و« تحويل» لا يطلب شيئاً. يذهب المال إلى بنك المحل لا إلى صندوقك: ويصل الصك إلى حافظة الصكوك في VENTO.",
            ),
            etapes = listOf(
                T("Le versement ne dépasse pas le total ; pour un client nommé, le reste va à sa dette.", "لا تتجاوز الدفعة الإجمالي؛ وبالنسبة لزبون مسمّى يُضاف الباقي إلى دينه."),
                T("Au comptoir, le chèque ou le virement doit couvrir tout le total.", "عند الشباك يجب أن يغطي الصك أو التحويل الإجمالي كله."),
            ),
            motsCles = "cheque virement banque echeance paiement صك تحويل بنك استحقاق",
            erreurs = listOf("numero du cheque manquant"),
        ),

        Article(
            id = "preuve-bon-livraison",
            ecrans = setOf(VENTE, LIVRAISONS),
            titre = T("Preuve de livraison et bon de livraison", "إثبات التسليم ووصل التسليم"),
            resume = T(
                "Pour un client nommé, la feuille d'encaissement propose « Signature » (le client signe avec le doigt) et « Photo » (la marchandise déposée). Elles partent au poste avec la vente : VENTO les montre sur le bon (clic droit → Preuve de livraison).",
                "لزبون مسمّى، تقترح ورقة الدفع « التوقيع» (يوقّع الزبون بإصبعه) و« صورة» (البضاعة المسلّمة). تُرسلان إلى الجهاز مع البيع: ويعرضهما VENTO على الوصل (نقر يمين ← Preuve de livraison).",
            ),
            etapes = listOf(
                T("« Ticket » ou « Bon de livraison » choisit ce qui s'imprime ; le choix reste pour les ventes suivantes.", "« تذكرة» أو « وصل التسليم» يحدد ما يُطبع؛ ويبقى الاختيار للمبيعات التالية."),
                T("Le bon de livraison porte le client et ses identifiants fiscaux (RC, NIF, AI, NIS), les cartons, les unités offertes, le règlement et la signature du client.", "يحمل وصل التسليم الزبون ومعرفاته الجبائية (RC، NIF، AI، NIS) والكراتين والوحدات المجانية والتسديد وتوقيع الزبون."),
                T("Sans signature, le bon garde un cadre pour signer à la main.", "دون توقيع، يترك الوصل إطاراً للتوقيع باليد."),
            ),
            motsCles = "preuve signature photo bon de livraison bl imprimer إثبات توقيع صورة وصل تسليم",
        ),

        Article(
            id = "qr-client",
            ecrans = setOf(VENDEUR, CLIENTS, VISITES, RECOUVREMENT, COMMANDES),
            titre = T("Scanner le QR d'un client", "مسح رمز QR للزبون"),
            resume = T(
                "VENTO imprime le QR de chaque client (Tournées → Codes QR, ou la fiche du client → Imprimer → Code QR du client) ; collez-le dans son magasin. Le bouton QR de l'accueil, des clients, de la tournée, des commandes et d'« À encaisser » le lit et ouvre ce client. Pendant une vente, la caméra le lit comme un article et choisit le client.",
                "يطبع VENTO رمز QR لكل زبون (Tournées ← Codes QR، أو بطاقة الزبون ← Imprimer ← Code QR du client)؛ الصقه في محله. زر QR في الشاشة الرئيسية والزبائن والجولة والطلبيات و« للتحصيل» يقرؤه ويفتح هذا الزبون. وأثناء البيع تقرؤه الكاميرا كأي منتج وتختار الزبون.",
            ),
            etapes = listOf(
                T("Le QR porte le code de la carte du client, sinon « VC- » suivi de son numéro : sans caméra, « Taper le code » suffit.", "يحمل الرمز رمز بطاقة الزبون، وإلا « VC-» متبوعاً برقمه: دون كاميرا يكفي « كتابة الرمز»."),
                T("Un client créé sur le téléphone a son QR après la synchronisation, quand le poste lui a donné son numéro.", "الزبون المنشأ على الهاتف يحصل على رمزه بعد المزامنة، حين يمنحه الجهاز رقمه."),
            ),
            motsCles = "qr code client scanner carte vc مسح رمز زبون بطاقة",
        ),

        Article(
            id = "fiche-client",
            ecrans = setOf(VENDEUR, CLIENTS),
            titre = T("Clients et fiche du client", "الزبائن وبطاقة الزبون"),
            resume = T(
                "« Clients » (barre du bas) liste vos clients avec ce qu'ils doivent et leur dernier passage ; filtres « Tournée du jour » et « Doivent ». La fiche d'un client donne quatre gestes : Appeler, Aller (Google Maps jusqu'à sa porte), Vendre, Commande ; et Encaisser s'il doit.",
                "« الزبائن» (الشريط السفلي) تعرض زبائنك مع ما عليهم وآخر زيارة؛ مع مرشحي « جولة اليوم» و« عليهم دين». وتعطي بطاقة الزبون أربع حركات: اتصال، الذهاب (Google Maps إلى محله)، بيع، طلبية؛ وتحصيل إن كان عليه دين.",
            ),
            etapes = listOf(
                T("« Achète d'habitude » résume ses achats sur ce téléphone : combien de fois, la quantité moyenne et la dernière.", "« يشتري عادةً» يلخص مشترياته على هذا الهاتف: عدد المرات والكمية المتوسطة والأخيرة."),
                T("« Reprendre la dernière commande » ouvre une vente avec les mêmes articles, au prix du jour, dans la limite de votre stock.", "« إعادة آخر طلبية» يفتح بيعاً بالمنتجات نفسها وبسعر اليوم، في حدود مخزونك."),
                T("Sans porte relevée, « Aller » propose de la relever : faites-le devant le magasin du client.", "دون موقع مسجل، يقترح « الذهاب» تسجيله: افعل ذلك أمام محل الزبون."),
            ),
            motsCles = "client clients fiche appeler aller habitude reprendre derniere commande زبون بطاقة اتصال عادة إعادة",
        ),

        Article(
            id = "comptage",
            ecrans = setOf(COMPTAGE, ACCUEIL),
            titre = T("Inventaire : compter un rayon", "الجرد: عدّ رف"),
            resume = T(
                "Scannez chaque article et saisissez la quantité comptée. Le téléphone n'écrit jamais le stock lui-même.",
                "امسح كل مادة وأدخل الكمية المعدودة. الهاتف لا يعدل المخزون بنفسه.",
            ),
            etapes = listOf(
                T("Terminez la session, puis synchronisez : le comptage arrive au poste.", "أنهِ الجلسة ثم قم بالمزامنة: يصل الجرد إلى الجهاز."),
                T("Sur le poste : Inventaires → Comptages mobiles, pour l'appliquer.", "على الجهاز: الجرد ← الجرد المتنقل، لتطبيقه."),
            ),
            motsCles = "inventaire comptage compter rayon quantite جرد عد",
        ),

        Article(
            id = "achat",
            ecrans = setOf(ACCUEIL, COMPTAGE),
            titre = T("Bon d'achat au téléphone", "وصل شراء بالهاتف"),
            resume = T(
                "Saisissez un achat chez le fournisseur : articles, quantités, prix, et une photo si l'article est nouveau.",
                "سجّل شراءً عند المورد: المواد والكميات والأسعار، وصورة إن كانت المادة جديدة.",
            ),
            etapes = listOf(
                T("Touchez une ligne déjà saisie pour corriger son nom, sa quantité, ses prix, ou prendre la photo du produit.", "المس سطراً مُدخلاً لتصحيح اسمه أو كميته أو أسعاره، أو لالتقاط صورة المنتج."),
                T("À la validation, le nouveau nom et la nouvelle photo remplacent ceux de la fiche au poste.", "عند التأكيد، يحل الاسم الجديد والصورة الجديدة محل ما في بطاقة المنتج على الجهاز."),
                T("Le poste le reçoit dans Achats → Achats mobiles et le valide.", "يستلمه الجهاز في المشتريات ← المشتريات المتنقلة ويؤكده."),
                T("Le versement partiel au fournisseur est repris à la validation.", "تُحتسب الدفعة الجزئية للمورد عند التأكيد."),
            ),
            motsCles = "achat fournisseur bon photo شراء مورد وصل",
        ),

        // ── PRISE EN MAIN ─────────────────────────────────────────────────────────────

        Article(
            id = "mise-a-jour",
            ecrans = emptySet(),
            titre = T("Mettre l'application à jour", "تحديث التطبيق"),
            resume = T(
                "Le téléphone cherche une nouvelle version à chaque démarrage et la propose.",
                "يبحث الهاتف عن نسخة جديدة عند كل تشغيل ويقترحها.",
            ),
            etapes = listOf(
                T("Menu → Mise à jour pour chercher tout de suite.", "القائمة ← التحديث للبحث فوراً."),
            ),
            motsCles = "mise a jour version nouvelle telecharger تحديث نسخة",
        ),

        Article(
            id = "contact",
            ecrans = emptySet(),
            titre = T("Contacter COMPOS", "الاتصال بـ COMPOS"),
            resume = T(
                "Une question, un problème : COMPOS vous répond au 0500 00 00 00, et sur www.support.example.",
                "سؤال أو مشكلة: تجيبك COMPOS على 0500 00 00 00، وعلى www.support.example.",
            ),
            etapes = listOf(
                T("Menu → À propos : appel et site en un geste.", "القائمة ← حول: الاتصال والموقع بلمسة."),
            ),
            motsCles = "contact support telephone aide compos اتصال دعم",
        ),
    )
}
