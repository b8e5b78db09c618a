"""Stand-in de Google Drive v3 (la part que DriveClient emploie), un Drive par compte.

Remplace https://www.googleapis.com/drive/v3 et /upload/drive/v3 :
  - files : list (q = clauses « name='…' », « mimeType='…' » / « mimeType!='…' », « '<id>' in parents »,
    « trashed=true|false » jointes par « and » ; pageSize / pageToken), get (métadonnées ou alt=media),
    create (métadonnées seules, ou envoi multipart / resumable), update (PATCH, ou POST avec
    X-HTTP-Method-Override: PATCH ; trashed, name, addParents / removeParents, contenu), delete, copy,
    generateIds ;
  - changes : startPageToken et la liste des changements depuis un jeton (includeRemoved).
Les jetons d'accès sont ceux de google.py (connexion appareil) ; le compte du jeton choisit le Drive.
Les fichiers sont gardés sous etat/drive/<compte>/ (index.json et un fichier par contenu), de sorte que
deux installations de l'application reliées au même compte se synchronisent par ce Drive.
"""
import hashlib
import json
import os
import re
import secrets
import threading
import time
from urllib.parse import unquote

import google
from commun import ETAT, Reponse, ecrire_sur, rep_json

HOTE = "www.googleapis.com"
DOSSIER = "application/vnd.google-apps.folder"

_verrou = threading.RLock()
_sessions = {}   # upload_id → {compte, id (None = création), meta}


# ---------- état d'un Drive ----------

def _dossier(compte):
    return os.path.join(ETAT, "drive", compte)


def _charger(compte):
    try:
        with open(os.path.join(_dossier(compte), "index.json"), encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        # Premier accès du compte : son Drive naît avec une racine à lui.
        d = {"racine": "0A" + secrets.token_hex(8), "seq": 1, "changements": [], "fichiers": {}}
        _sauver(compte, d)
        return d


def _sauver(compte, d):
    ecrire_sur(os.path.join(_dossier(compte), "index.json"), json.dumps(d).encode("utf-8"))


def _contenu_chemin(compte, fid):
    return os.path.join(_dossier(compte), "contenu", fid)


def _lire_contenu(compte, fid):
    try:
        with open(_contenu_chemin(compte, fid), "rb") as f:
            return f.read()
    except OSError:
        return b""


def _ecrire_contenu(compte, fid, octets):
    ecrire_sur(_contenu_chemin(compte, fid), octets)


def _horodatage():
    t = time.time()
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(t)) + ".%03dZ" % int((t % 1) * 1000)


def _noter(d, fid, retire=False):
    d["changements"].append([d["seq"], fid, retire])
    d["seq"] += 1
    # Le journal garde les 5000 derniers changements.
    del d["changements"][:-5000]


def _nouvel_id():
    return "1" + secrets.token_urlsafe(24).replace("-", "a").replace("_", "b")


def _vue(f):
    v = {"kind": "drive#file", "id": f["id"], "name": f["name"], "mimeType": f["mimeType"],
         "parents": list(f["parents"]), "trashed": f["trashed"],
         "createdTime": f["createdTime"], "modifiedTime": f["modifiedTime"]}
    if f["mimeType"] != DOSSIER:
        v["md5Checksum"] = f["md5Checksum"]
        v["size"] = str(f["size"])
    return v


# ---------- réponses ----------

def _erreur(code, raison, message):
    return rep_json({"error": {"code": code, "message": message,
                               "errors": [{"domain": "global", "reason": raison, "message": message}]}}, code)


def _compte(req):
    a = req.entete("Authorization") or ""
    if not a.startswith("Bearer "):
        return None
    c = google.compte_du_jeton(a[7:].strip())
    return c["sub"] if c else None


def _auth(fonction):
    def f(req, *groupes):
        compte = _compte(req)
        if compte is None:
            return _erreur(401, "authError", "Invalid Credentials")
        with _verrou:
            return fonction(req, compte, *groupes)
    return f


def _parents(d, liste):
    return [d["racine"] if p == "root" else p for p in liste]


# ---------- requêtes de liste ----------

_CLAUSE = re.compile(
    r"\s*(?:(?P<champ>name|mimeType)\s*(?P<op>!?=)\s*'(?P<val>(?:[^'\\]|\\.)*)'"
    r"|'(?P<parent>(?:[^'\\]|\\.)*)'\s+in\s+parents"
    r"|trashed\s*=\s*(?P<corb>true|false))\s*(?:and\b|$)")


def _filtre(q, d):
    """La requête q en prédicat ; None si elle n'est pas comprise."""
    tests = []
    pos = 0
    q = q.strip()
    while pos < len(q):
        m = _CLAUSE.match(q, pos)
        if not m:
            return None
        pos = m.end()
        if m.group("champ"):
            champ, op = m.group("champ"), m.group("op")
            val = re.sub(r"\\(.)", r"\1", m.group("val"))
            tests.append(lambda f, c=champ, o=op, v=val: (f[c] == v) == (o == "="))
        elif m.group("parent") is not None:
            p = re.sub(r"\\(.)", r"\1", m.group("parent"))
            p = d["racine"] if p == "root" else p
            tests.append(lambda f, p=p: p in f["parents"])
        else:
            t = m.group("corb") == "true"
            tests.append(lambda f, t=t: f["trashed"] == t)
    return lambda f: all(t(f) for t in tests)


@_auth
def lister(req, compte):
    d = _charger(compte)
    pred = _filtre(req.params.get("q", ""), d)
    if pred is None:
        return _erreur(400, "invalid", "Invalid Value")
    tous = sorted((f for f in d["fichiers"].values() if pred(f)), key=lambda f: (f["createdTime"], f["id"]))
    taille = max(1, min(1000, int(req.params.get("pageSize", "100") or 100)))
    debut = int(req.params.get("pageToken", "0") or 0)
    page = tous[debut:debut + taille]
    rep = {"kind": "drive#fileList", "files": [_vue(f) for f in page]}
    if debut + taille < len(tous):
        rep["nextPageToken"] = str(debut + taille)
    return rep_json(rep)


@_auth
def generer_ids(req, compte):
    n = max(1, min(1000, int(req.params.get("count", "10") or 10)))
    return rep_json({"kind": "drive#generatedIds", "space": "drive", "ids": [_nouvel_id() for _ in range(n)]})


def _creer(d, compte, meta, octets):
    fid = meta.get("id") or _nouvel_id()
    if fid in d["fichiers"]:
        return None, _erreur(409, "fileIdInUse", "A file already exists with the provided ID.")
    maintenant = _horodatage()
    parents = _parents(d, meta.get("parents") or ["root"])
    for p in parents:
        if p != d["racine"] and p not in d["fichiers"]:
            return None, _erreur(404, "notFound", "File not found: %s." % p)
    f = {"id": fid, "name": meta.get("name") or "Untitled",
         "mimeType": meta.get("mimeType") or ("application/octet-stream" if octets is not None else "text/plain"),
         "parents": parents, "trashed": False, "createdTime": maintenant, "modifiedTime": maintenant,
         "md5Checksum": hashlib.md5(octets or b"").hexdigest(), "size": len(octets or b"")}
    if f["mimeType"] != DOSSIER:
        _ecrire_contenu(compte, fid, octets or b"")
    d["fichiers"][fid] = f
    _noter(d, fid)
    _sauver(compte, d)
    return f, None


def _maj(d, compte, f, meta, octets, req):
    if "name" in meta:
        f["name"] = meta["name"]
    if "trashed" in meta:
        f["trashed"] = bool(meta["trashed"])
    ajout = [p for p in (req.params.get("addParents") or "").split(",") if p]
    retrait = [p for p in (req.params.get("removeParents") or "").split(",") if p]
    if ajout or retrait:
        parents = [p for p in f["parents"] if p not in _parents(d, retrait)]
        for p in _parents(d, ajout):
            if p != d["racine"] and p not in d["fichiers"]:
                return _erreur(404, "notFound", "File not found: %s." % p)
            if p not in parents:
                parents.append(p)
        f["parents"] = parents
    if octets is not None:
        _ecrire_contenu(compte, f["id"], octets)
        f["md5Checksum"] = hashlib.md5(octets).hexdigest()
        f["size"] = len(octets)
    f["modifiedTime"] = _horodatage()
    _noter(d, f["id"])
    _sauver(compte, d)
    return rep_json(_vue(f))


@_auth
def creer_meta(req, compte):
    meta = req.json()
    if not isinstance(meta, dict):
        return _erreur(400, "parseError", "Parse Error")
    d = _charger(compte)
    f, err = _creer(d, compte, meta, None if meta.get("mimeType") == DOSSIER else b"")
    return err or rep_json(_vue(f))


@_auth
def fichier(req, compte, fid):
    fid = unquote(fid)
    d = _charger(compte)
    f = d["fichiers"].get(fid)
    if f is None:
        return _erreur(404, "notFound", "File not found: %s." % fid)
    methode = req.methode
    if methode == "POST" and (req.entete("X-HTTP-Method-Override") or "").upper() == "PATCH":
        methode = "PATCH"
    if methode in ("GET", "HEAD"):
        if req.params.get("alt") == "media":
            if f["mimeType"] == DOSSIER:
                return _erreur(403, "fileNotDownloadable", "Only files with binary content can be downloaded.")
            return Reponse(200, _lire_contenu(compte, fid), "application/octet-stream")
        return rep_json(_vue(f))
    if methode == "PATCH":
        meta = req.json() if req.corps else {}
        if not isinstance(meta, dict):
            return _erreur(400, "parseError", "Parse Error")
        return _maj(d, compte, f, meta, None, req)
    if methode == "DELETE":
        # Un dossier emporte ce qu'il contient.
        a_retirer = [fid]
        i = 0
        while i < len(a_retirer):
            a_retirer += [x["id"] for x in d["fichiers"].values() if a_retirer[i] in x["parents"] and x["id"] not in a_retirer]
            i += 1
        for x in a_retirer:
            d["fichiers"].pop(x, None)
            try:
                os.remove(_contenu_chemin(compte, x))
            except OSError:
                pass
            _noter(d, x, True)
        _sauver(compte, d)
        return Reponse(204, b"", None)
    return _erreur(405, "methodNotAllowed", "Method not allowed")


@_auth
def copier(req, compte, fid):
    fid = unquote(fid)
    d = _charger(compte)
    f = d["fichiers"].get(fid)
    if f is None:
        return _erreur(404, "notFound", "File not found: %s." % fid)
    meta = req.json() if req.corps else {}
    if not isinstance(meta, dict):
        return _erreur(400, "parseError", "Parse Error")
    meta.setdefault("name", "Copy of " + f["name"])
    meta.setdefault("parents", list(f["parents"]))
    meta["mimeType"] = f["mimeType"]
    g, err = _creer(d, compte, meta, _lire_contenu(compte, fid))
    return err or rep_json(_vue(g))


@_auth
def depart_changements(req, compte):
    d = _charger(compte)
    _sauver(compte, d)
    return rep_json({"kind": "drive#startPageToken", "startPageToken": str(d["seq"])})


@_auth
def changements(req, compte):
    d = _charger(compte)
    try:
        depuis = int(req.params.get("pageToken", ""))
    except ValueError:
        return _erreur(400, "invalid", "Invalid Value")
    taille = max(1, min(1000, int(req.params.get("pageSize", "100") or 100)))
    avec_retraits = req.params.get("includeRemoved", "true") != "false"
    # Un fichier changé plusieurs fois n'apparaît qu'une fois, à son dernier changement.
    derniers = {}
    for c in d["changements"]:
        if c[0] >= depuis:
            derniers[c[1]] = c
    suite = sorted((c for c in derniers.values() if avec_retraits or not c[2]), key=lambda c: c[0])
    page = suite[:taille]
    sortie = []
    for seq, fid, retire in page:
        f = d["fichiers"].get(fid)
        ch = {"kind": "drive#change", "changeType": "file", "fileId": fid, "removed": retire or f is None}
        if f is not None and not retire:
            ch["file"] = _vue(f)
        sortie.append(ch)
    rep = {"kind": "drive#changeList", "changes": sortie}
    if len(suite) > taille:
        rep["nextPageToken"] = str(page[-1][0] + 1)
    else:
        rep["newStartPageToken"] = str(d["seq"])
    return rep_json(rep)


# ---------- envois ----------

def _multipart(req):
    """(métadonnées, contenu) d'un envoi multipart/related ; None si illisible."""
    m = re.search(r"boundary=\"?([^\";]+)\"?", req.entete("Content-Type") or "")
    if not m:
        return None
    frontiere = b"--" + m.group(1).encode("ascii")
    morceaux = req.corps.split(frontiere)
    parties = []
    for p in morceaux[1:]:
        if p.startswith(b"--"):
            break
        p = p[2:] if p.startswith(b"\r\n") else p
        entetes, _, contenu = p.partition(b"\r\n\r\n")
        if contenu.endswith(b"\r\n"):
            contenu = contenu[:-2]
        parties.append((entetes.decode("latin-1"), contenu))
    if len(parties) != 2:
        return None
    try:
        meta = json.loads(parties[0][1].decode("utf-8") or "{}")
    except ValueError:
        return None
    if not isinstance(meta, dict):
        return None
    type_ = re.search(r"(?im)^content-type:\s*([^;\r\n]+)", parties[1][0])
    if type_ and "mimeType" not in meta:
        meta["mimeType"] = type_.group(1).strip()
    return meta, parties[1][1]


def _ecrire(d, compte, fid, meta, octets, req):
    """Fin d'un envoi (multipart ou resumable) : crée le fichier, ou met à jour [fid]."""
    if fid is None:
        f, err = _creer(d, compte, meta, octets)
        return err or rep_json(_vue(f))
    f = d["fichiers"].get(fid)
    if f is None:
        return _erreur(404, "notFound", "File not found: %s." % fid)
    return _maj(d, compte, f, meta, octets, req)


@_auth
def envoi(req, compte, fid=None):
    fid = unquote(fid) if fid else None
    d = _charger(compte)
    methode = req.methode
    if methode == "POST" and (req.entete("X-HTTP-Method-Override") or "").upper() == "PATCH":
        methode = "PATCH"
    if fid is not None and methode != "PATCH":
        return _erreur(405, "methodNotAllowed", "Method not allowed")
    if fid is not None and fid not in d["fichiers"]:
        return _erreur(404, "notFound", "File not found: %s." % fid)
    genre = req.params.get("uploadType", "")
    if genre == "multipart":
        lu = _multipart(req)
        if lu is None:
            return _erreur(400, "badContent", "Malformed multipart body.")
        meta, octets = lu
        return _ecrire(d, compte, fid, meta, octets, req)
    if genre == "resumable":
        if req.params.get("upload_id"):
            return None
        meta = req.json() if req.corps else {}
        if not isinstance(meta, dict):
            return _erreur(400, "parseError", "Parse Error")
        if fid is None and meta.get("id") in d["fichiers"]:
            return _erreur(409, "fileIdInUse", "A file already exists with the provided ID.")
        if req.entete("X-Upload-Content-Type") and "mimeType" not in meta and fid is None:
            meta["mimeType"] = req.entete("X-Upload-Content-Type")
        session = secrets.token_urlsafe(24)
        _sessions[session] = {"compte": compte, "id": fid, "meta": meta,
                              "params": {k: v for k, v in req.params.items() if k in ("addParents", "removeParents")}}
        adresse = "https://%s/upload/drive/v3/files?uploadType=resumable&upload_id=%s" % (HOTE, session)
        return Reponse(200, b"", None, [("Location", adresse)])
    return _erreur(400, "invalid", "Invalid uploadType")


class _ReqParams:
    def __init__(self, params):
        self.params = params


@_auth
def envoi_suite(req, compte):
    s = _sessions.get(req.params.get("upload_id", ""))
    if s is None or s["compte"] != compte:
        return _erreur(404, "notFound", "Upload session not found")
    attendu = req.entete("Content-Length")
    if attendu is not None and int(attendu) != len(req.corps):
        return Reponse(308, b"", None, [("Range", "bytes=0-%d" % (len(req.corps) - 1))])
    del _sessions[req.params["upload_id"]]
    return _ecrire(_charger(compte), compte, s["id"], s["meta"], req.corps, _ReqParams(s["params"]))


ROUTES = [
    ("GET", HOTE, r"/drive/v3/files", lister),
    ("POST", HOTE, r"/drive/v3/files", creer_meta),
    ("GET", HOTE, r"/drive/v3/files/generateIds", generer_ids),
    ("POST", HOTE, r"/drive/v3/files/([^/]+)/copy", copier),
    ("GET,POST,PATCH,DELETE", HOTE, r"/drive/v3/files/([^/]+)", fichier),
    ("GET", HOTE, r"/drive/v3/changes/startPageToken", depart_changements),
    ("GET", HOTE, r"/drive/v3/changes", changements),
    ("POST", HOTE, r"/upload/drive/v3/files", envoi),
    ("PUT", HOTE, r"/upload/drive/v3/files", envoi_suite),
    ("POST,PATCH", HOTE, r"/upload/drive/v3/files/([^/]+)", envoi),
]
