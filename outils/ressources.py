#!/usr/bin/env python3
"""Prépare la compilation Android sous Maven (phase generate-sources).

1. les AAR copiés dans target/aar : leurs classes dans target/classes (androidx.test:monitor
   dans target/test-classes), leurs ressources réécrites pour l'aapt de Debian ;
2. aapt compile le manifeste et src/main/res avec ces ressources : target/vento.ap_ et les
   classes R (de l'app et de chaque bibliothèque) dans target/generated-sources/r ;
3. target/test-classes/com/android/tools/test_config.properties pour Robolectric.
"""
import os
import re
import shutil
import subprocess
import zipfile

RACINE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CIBLE = os.path.join(RACINE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PAQUET = 'com.velrenex.vento.inventaire'
AAR_TEST = ('monitor-', 'espresso-idling-resource-')


def reecrire(texte, macros):
    """Les ressources des AAR, faites pour aapt2, ramenées à ce que lit aapt."""
    texte = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', texte)
    texte = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', texte)
    texte = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], texte)
    texte = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', texte)
    texte = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar"/>', texte)

    def styleable(m):
        vus, lignes = set(), []
        for attr in re.finditer(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', m.group(2), re.S):
            a = attr.group(0)
            nom = re.search(r'name="([^"]+)"', a).group(1)
            if nom in vus:
                continue
            vus.add(nom)
            if nom.startswith('android:'):
                a = re.sub(r'\s+format="[^"]*"', '', a)
            lignes.append(a)
        return m.group(1) + '\n'.join(lignes) + '</declare-styleable>'

    return re.sub(r'(<declare-styleable[^>/]*>)(.*?)</declare-styleable>', styleable, texte, flags=re.S)


def aar(archives):
    """Déballe les AAR ; rend les dossiers res réécrits et les paquets qui ont des ressources."""
    classes, classes_test = os.path.join(CIBLE, 'classes'), os.path.join(CIBLE, 'test-classes')
    res_libs, paquets, macros = [], [], {}
    lus = {}
    for nom in archives:
        with zipfile.ZipFile(os.path.join(CIBLE, 'aar', nom)) as z:
            dest = classes_test if nom.startswith(AAR_TEST) else classes
            for entree in z.namelist():
                if entree == 'classes.jar' or (entree.startswith('libs/') and entree.endswith('.jar')):
                    with z.open(entree) as j, zipfile.ZipFile(j) as jar:
                        for e in jar.namelist():
                            if not e.endswith('/') and not re.match(r'META-INF/.*\.(SF|RSA|DSA|MF)$', e):
                                jar.extract(e, dest)
            res = {e: z.read(e).decode('utf-8') for e in z.namelist()
                   if e.startswith('res/') and e.endswith('.xml')}
            autres = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')
                      and not e.endswith('.xml')]
            if res or autres:
                manifeste = z.read('AndroidManifest.xml').decode('utf-8')
                paquets.append(re.search(r'package="([^"]+)"', manifeste).group(1))
                lus[nom] = (res, {e: z.read(e) for e in autres})
                for texte in res.values():
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', texte):
                        macros[m.group(1)] = m.group(2)
    for nom, (res, autres) in lus.items():
        base = os.path.join(CIBLE, 'aar-res', nom[:-4])
        shutil.rmtree(base, ignore_errors=True)
        for entree, contenu in list(res.items()) + list(autres.items()):
            qualif = re.search(r'-v(\d+)(?:/|-)', entree.split('/')[1] + '/')
            if qualif and int(qualif.group(1)) >= 30:
                continue
            chemin = os.path.join(base, entree)
            os.makedirs(os.path.dirname(chemin), exist_ok=True)
            if isinstance(contenu, str):
                contenu = reecrire(contenu, macros).encode('utf-8')
            with open(chemin, 'wb') as f:
                f.write(contenu)
        res_libs.append(os.path.join(base, 'res'))
    return res_libs, paquets


def complements(dossiers):
    """lStar déclaré une fois, et chaque @id/x qu'aucune valeur ne déclare (aapt lit les @+id trop tard)."""
    definis, cites = set(), set()
    for d in dossiers:
        for dossier, _, fichiers in os.walk(d):
            for f in fichiers:
                if f.endswith('.xml'):
                    with open(os.path.join(dossier, f), encoding='utf-8') as x:
                        t = x.read()
                    definis.update(re.findall(r'<item type="id" name="([^"]+)"', t))
                    definis.update(re.findall(r'<item name="([^"]+)" type="id"', t))
                    cites.update(re.findall(r'@id/([A-Za-z0-9_.]+)', t))
    base = os.path.join(CIBLE, 'aar-res', '_complements', 'res', 'values')
    os.makedirs(base, exist_ok=True)
    ids = ''.join(f'  <item type="id" name="{i}"/>\n' for i in sorted(cites - definis))
    with open(os.path.join(base, 'complements.xml'), 'w', encoding='utf-8') as f:
        f.write(f'<resources>\n  <attr name="android_lStar" format="float"/>\n{ids}</resources>\n')
    return os.path.dirname(base)


def main():
    archives = sorted(os.listdir(os.path.join(CIBLE, 'aar')))
    res_libs, paquets = aar(archives)
    res_app = os.path.join(RACINE, 'src', 'main', 'res')
    res_libs.append(complements([res_app] + res_libs))
    gen = os.path.join(CIBLE, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifeste = os.path.join(RACINE, 'src', 'main', 'AndroidManifest.xml')
    ap = os.path.join(CIBLE, 'vento.ap_')
    commande = ['aapt', 'package', '-f', '-m', '--non-constant-id', '-J', gen, '-M', manifeste,
                '-S', res_app]
    for r in res_libs:
        commande += ['-S', r]
    commande += ['--auto-add-overlay', '-I', FRAMEWORK, '-F', ap,
                 '--extra-packages', ':'.join(sorted(set(paquets) - {PAQUET}))]
    subprocess.run(commande, check=True)
    config = os.path.join(CIBLE, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write(f'android_resource_apk={ap}\nandroid_merged_manifest={manifeste}\n'
                f'android_custom_package={PAQUET}\n')


if __name__ == '__main__':
    main()
