"""Stand-in du site des mises à jour de MonTV (MajIsoMoteur, MàJ isolée du système LBC TV OS).

Remplace :
- GET https://montv.example/montv/api.php?action=majiso&code=<installé>&abi=<ABI> : la dernière
  version publiée (data/majiso.json), en JSON {code, nom, url, sha256, taille, abi, canal, notes} ;
- GET https://montv.example/montv/majiso/maj-<code>-<abi>.apk : l'archive de cette version, servie
  avec Range (206, 416), pour la reprise du téléchargement.

L'archive est un paquet qu'Android lit : au démarrage du stand-in, aapt (Debian) fait le manifeste
binaire (paquet fr.example.montv, versionCode/versionName de data/majiso.json) ; pour chaque ABI,
classes.dex et lib/<abi>/libmontv.so (contenu fixe pour ce couple, entre les bornes de taille de
MajIsoRegles, 5 à 400 Mio) s'y ajoutent et jarsigner le signe avec la clé de stubs/certs/majiso.p12
(certs.sh), dont l'hôte ISO du démarrage donne le certificat à l'appli installée. Son SHA-256 est
calculé sur les octets servis.
"""
import hashlib
import os
import random
import re
import shutil
import subprocess
import threading
import zipfile

from commun import ETAT, ICI, donnees, introuvable, octets_servis, rep_json

PAQUET = "fr.example.montv"
CERTS = os.path.join(os.path.dirname(ICI), "certs")
DOSSIER = os.path.join(ETAT, "majiso")
MANIFESTE = ('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s"'
             ' android:versionCode="%d" android:versionName="%s">'
             '<uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34"/><application/></manifest>\n')

_verrou = threading.Lock()
_archives = {}


def fabriquer():
    """Au démarrage : le paquet de base de la version publiée (manifeste binaire fait par aapt)."""
    d = donnees("majiso")
    os.makedirs(DOSSIER, exist_ok=True)
    manifeste = os.path.join(DOSSIER, "AndroidManifest.xml")
    with open(manifeste, "w", encoding="utf-8") as f:
        f.write(MANIFESTE % (PAQUET, d["code"], d["nom"]))
    subprocess.run(["aapt", "package", "-f", "-M", manifeste, "-I",
                    "/usr/share/android-framework-res/framework-res.apk",
                    "-F", os.path.join(DOSSIER, "base-%d.apk" % d["code"])], check=True)


def _abi_propre(abi):
    abi = (abi or "").strip()
    return abi if re.fullmatch(r"[A-Za-z0-9_-]{1,20}", abi) else "armeabi-v7a"


def archive(code, abi):
    """Octets de l'archive (code, abi), fabriqués une fois par processus."""
    with _verrou:
        cle = (code, abi)
        if cle not in _archives:
            d = donnees("majiso")
            hasard = random.Random("%d/%s" % (code, abi))
            chemin = os.path.join(DOSSIER, "maj-%d-%s.apk" % (code, abi))
            shutil.copyfile(os.path.join(DOSSIER, "base-%d.apk" % code), chemin)
            with zipfile.ZipFile(chemin, "a", zipfile.ZIP_STORED) as z:
                z.writestr("lib/%s/libmontv.so" % abi, hasard.randbytes(64 * 1024))
                z.writestr("classes.dex", hasard.randbytes(d["taille_mio"] * 1024 * 1024))
            subprocess.run(["jarsigner", "-keystore", os.path.join(CERTS, "majiso.p12"), "-storepass", "stubspass",
                            chemin, "majiso"], check=True, stdout=subprocess.DEVNULL)
            with open(chemin, "rb") as f:
                _archives[cle] = f.read()
        return _archives[cle]


def verifier(req):
    if req.params.get("action") != "majiso":
        return None   # autre action : un autre module
    d = donnees("majiso")
    abi = _abi_propre(req.params.get("abi"))
    octets = archive(d["code"], abi)
    return rep_json({
        "code": d["code"],
        "nom": d["nom"],
        "url": "https://montv.example/montv/majiso/maj-%d-%s.apk" % (d["code"], abi),
        "sha256": hashlib.sha256(octets).hexdigest(),
        "taille": len(octets),
        "abi": abi,
        "canal": d["canal"],
        "notes": d["notes"],
    })


def paquet(req, code, abi):
    if int(code) != donnees("majiso")["code"] or _abi_propre(abi) != abi:
        return introuvable(req)
    return octets_servis(req, archive(int(code), abi), "application/vnd.android.package-archive")


DEMARRER = [fabriquer]

ROUTES = [
    ("GET", "montv.example", r"/montv/api\.php", verifier),
    ("GET", "montv.example", r"/montv/majiso/maj-(\d+)-([A-Za-z0-9_-]+)\.apk", paquet),
]
