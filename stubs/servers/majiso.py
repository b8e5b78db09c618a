"""Stand-in du site des mises à jour de MonTV (MajIsoMoteur, MàJ isolée du système LBC TV OS).

Remplace :
- GET https://montv.example/montv/api.php?action=majiso&code=<installé>&abi=<ABI> : la dernière
  version publiée (data/majiso.json), en JSON {code, nom, url, sha256, taille, abi, canal, notes} ;
- GET https://montv.example/montv/majiso/maj-<code>-<abi>.apk : l'archive de cette version, servie
  avec Range (206, 416), pour la reprise du téléchargement.

L'archive est un zip (forme d'un APK) fabriqué à la demande pour la version et l'ABI, de contenu
fixe pour ce couple, entre les bornes de taille de MajIsoRegles (5 à 400 Mio) ; son SHA-256 est
calculé sur les octets servis. Elle n'est pas signée : un appareil la refuse à l'installation.
"""
import hashlib
import io
import random
import re
import threading
import zipfile

from commun import Reponse, donnees, introuvable, octets_servis, rep_json

_verrou = threading.Lock()
_archives = {}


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
            flux = io.BytesIO()
            with zipfile.ZipFile(flux, "w", zipfile.ZIP_STORED) as z:
                z.writestr("AndroidManifest.xml",
                           '<manifest package="fr.alvonor.montv" versionCode="%d" versionName="%s"/>\n'
                           % (code, d["nom"]))
                z.writestr("lib/%s/libmontv.so" % abi, hasard.randbytes(64 * 1024))
                z.writestr("classes.dex", hasard.randbytes(d["taille_mio"] * 1024 * 1024))
            _archives[cle] = flux.getvalue()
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


ROUTES = [
    ("GET", "montv.example", r"/montv/api\.php", verifier),
    ("GET", "montv.example", r"/montv/majiso/maj-(\d+)-([A-Za-z0-9_-]+)\.apk", paquet),
]
