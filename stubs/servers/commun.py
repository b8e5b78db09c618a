"""Outils partagés des stand-ins de stubs/servers/ (pas un serveur à lui seul).

Chaque module serveur déclare ROUTES = [(méthodes, hôte, motif de chemin, fonction)] ; serve.py
les réunit. Une fonction reçoit une Requete (et les groupes du motif) et rend une Reponse.
"""
import gzip
import json
import os
import struct
import threading
import time
import zlib
from urllib.parse import parse_qsl, urlsplit

ICI = os.path.dirname(os.path.abspath(__file__))
DONNEES = os.path.join(ICI, "data")
ETAT = os.path.join(ICI, "etat")


class Requete:
    def __init__(self, methode, hote, cible, entetes, corps, https):
        self.methode = methode
        self.hote = hote
        parties = urlsplit(cible)
        self.chemin = parties.path
        self.requete = parties.query
        # Première valeur de chaque paramètre, valeurs vides gardées (« action= » compte).
        self.params = {}
        for k, v in parse_qsl(parties.query, keep_blank_values=True):
            self.params.setdefault(k, v)
        self.entetes = entetes
        self.corps = corps
        self.https = https

    def entete(self, nom, defaut=None):
        return self.entetes.get(nom, defaut)

    def base(self):
        """Adresse du serveur telle que le client l'a jointe (schéma + Host)."""
        return ("https://" if self.https else "http://") + (self.entetes.get("Host") or self.hote)

    def json(self):
        try:
            return json.loads(self.corps.decode("utf-8") or "null")
        except (ValueError, UnicodeDecodeError):
            return None


class Reponse:
    def __init__(self, code=200, corps=b"", type_="text/plain; charset=utf-8", entetes=None):
        self.code = code
        self.corps = corps if isinstance(corps, bytes) else corps.encode("utf-8")
        self.entetes = [("Content-Type", type_)] if type_ else []
        self.entetes += list(entetes or [])
        self.fin = None   # appelé par serve.py une fois le corps envoyé


def rep_json(obj, code=200, entetes=None):
    return Reponse(code, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8", entetes)


def rep_texte(texte, code=200, type_="text/plain; charset=utf-8"):
    return Reponse(code, texte, type_)


def introuvable(req=None):
    return Reponse(404, "introuvable\n")


def redirection(adresse, code=302):
    return Reponse(code, b"", None, [("Location", adresse)])


_donnees = {}
_verrou = threading.Lock()


def donnees(nom):
    """Fichier de données du stand-in (data/<nom>.json), lu une fois."""
    with _verrou:
        if nom not in _donnees:
            with open(os.path.join(DONNEES, nom + ".json"), encoding="utf-8") as f:
                _donnees[nom] = json.load(f)
        return _donnees[nom]


def octets_servis(req, donnees_, type_):
    """Sert des octets en honorant un en-tête Range « bytes=a-b » (206, ou 416 hors bornes)."""
    total = len(donnees_)
    plage = req.entete("Range")
    base = [("Accept-Ranges", "bytes")]
    if plage and plage.strip().lower().startswith("bytes="):
        spec = plage.strip()[6:].split(",")[0].strip()
        debut_s, _, fin_s = spec.partition("-")
        try:
            if debut_s == "":
                n = int(fin_s)
                debut, fin = max(0, total - n), total - 1
            else:
                debut = int(debut_s)
                fin = int(fin_s) if fin_s else total - 1
        except ValueError:
            debut, fin = 0, total - 1
        fin = min(fin, total - 1)
        if debut >= total or debut > fin:
            return Reponse(416, b"", type_, base + [("Content-Range", "bytes */%d" % total)])
        return Reponse(206, donnees_[debut:fin + 1], type_,
                       base + [("Content-Range", "bytes %d-%d/%d" % (debut, fin, total))])
    return Reponse(200, donnees_, type_, base)


def png(largeur, hauteur, graine):
    """Petite image PNG unie (couleur tirée de la graine) avec un bandeau plus sombre."""
    h = zlib.crc32(graine.encode("utf-8"))
    r, g, b = 60 + (h & 0x7F), 60 + ((h >> 8) & 0x7F), 60 + ((h >> 16) & 0x7F)
    largeur, hauteur = max(1, min(largeur, 1000)), max(1, min(hauteur, 1500))
    clair = bytes((r, g, b)) * largeur
    sombre = bytes((r // 2, g // 2, b // 2)) * largeur
    lignes = b"".join(b"\x00" + (sombre if y > hauteur * 3 // 4 else clair) for y in range(hauteur))

    def bloc(nom, contenu):
        return (struct.pack(">I", len(contenu)) + nom + contenu
                + struct.pack(">I", zlib.crc32(nom + contenu) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + bloc(b"IHDR", struct.pack(">IIBBBBB", largeur, hauteur, 8, 2, 0, 0, 0))
            + bloc(b"IDAT", zlib.compress(lignes, 6)) + bloc(b"IEND", b""))


def ecrire_sur(chemin, octets):
    """Écrit [chemin] d'un coup (fichier temporaire puis renommage) : on ne lit jamais un fichier à moitié écrit."""
    os.makedirs(os.path.dirname(chemin), exist_ok=True)
    with open(chemin + ".tmp", "wb") as f:
        f.write(octets)
    os.replace(chemin + ".tmp", chemin)


def gz(octets):
    return gzip.compress(octets, compresslevel=6, mtime=0)


def maintenant():
    return time.time()
