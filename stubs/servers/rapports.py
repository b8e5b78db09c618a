"""Stand-in des remontées de MonTV.

Remplace :
- POST https://reports.example/montv/api.php?action=plantage (CrashReport : plantages, gels,
  coupures, anomalies) : un objet JSON avec « type » et « installation », 64 Kio au plus (413
  au-delà), gardé dans etat/plantages/ ; au plus 50 rapports par installation et par jour, au-delà
  {"ok":true,"stocke":false,"plafond":true} ; une version_code absente ou nulle est refusée
  {"ok":true,"stocke":false,"raison":"version"} ;
- POST https://api.example/montv/api.php?action=diagnostic (DiagServeur) : signature X-LBC-Sig
  « v1= » + HMAC-SHA256 hexadécimal de « <X-LBC-Ts>.<corps> », avec la clé du réglage que
  CleDiagnostic lit (propriété système montv.cleDiagnostic de la JVM) : ce serveur la reçoit par la
  variable d'environnement MONTV_CLE_DIAGNOSTIC. Sans clé, rien n'est accepté (401). Horodatage à
  plus de 5 min de l'heure du serveur, ou différent du « ts » du corps : 401. Le diagnostic accepté
  est gardé dans etat/diagnostics/.
"""
import hashlib
import hmac
import json
import os
import threading
import time

from commun import ETAT, rep_json

MAX_OCTETS = 64 * 1024
PLAFOND_JOUR = 50
_verrou = threading.Lock()
_compte = {}


def _garder(dossier, nom, octets):
    d = os.path.join(ETAT, dossier)
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, nom), "wb") as f:
        f.write(octets)


def plantage(req):
    if req.params.get("action") != "plantage":
        return None
    if len(req.corps) > MAX_OCTETS:
        return rep_json({"ok": False, "erreur": "trop gros"}, 413)
    j = req.json()
    if not isinstance(j, dict) or not isinstance(j.get("type"), str) or not j.get("installation"):
        return rep_json({"ok": False, "erreur": "rapport illisible"}, 400)
    if not isinstance(j.get("version_code"), int) or j["version_code"] <= 0:
        return rep_json({"ok": True, "stocke": False, "raison": "version"})
    inst = str(j["installation"])
    jour = time.strftime("%Y%m%d", time.gmtime())
    with _verrou:
        n = _compte.get((inst, jour), 0)
        if n >= PLAFOND_JOUR:
            return rep_json({"ok": True, "stocke": False, "plafond": True})
        _compte[(inst, jour)] = n + 1
        nom = "%d-%s-%s.json" % (int(time.time() * 1000), hashlib.sha256(inst.encode()).hexdigest()[:8], j["type"])
        _garder("plantages", nom.replace("/", "_"), req.corps)
    return rep_json({"ok": True, "stocke": True})


def diagnostic(req):
    if req.params.get("action") != "diagnostic":
        return None
    cle = os.environ.get("MONTV_CLE_DIAGNOSTIC", "").encode("utf-8")
    ts = (req.entete("X-LBC-Ts") or "").strip()
    sig = (req.entete("X-LBC-Sig") or "").strip()
    if not cle or not ts.isdigit() or not sig.startswith("v1="):
        return rep_json({"ok": False, "erreur": "signature"}, 401)
    attendu = "v1=" + hmac.new(cle, ts.encode() + b"." + req.corps, hashlib.sha256).hexdigest()
    if not hmac.compare_digest(attendu, sig) or abs(time.time() - int(ts)) > 300:
        return rep_json({"ok": False, "erreur": "signature"}, 401)
    j = req.json()
    if not isinstance(j, dict) or j.get("type") != "diagnostic_liste" or j.get("ts") != int(ts):
        return rep_json({"ok": False, "erreur": "diagnostic illisible"}, 400)
    _garder("diagnostics", "%s-%s.json" % (ts, str(j.get("rapport", ""))[:12] or "sans"), req.corps)
    return rep_json({"ok": True, "rapport": j.get("rapport", "")})


ROUTES = [
    ("POST", "reports.example", r"/montv/api\.php", plantage),
    ("POST", "api.example", r"/montv/api\.php", diagnostic),
]
